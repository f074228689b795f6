/*
 * Declares the camera operations: void setters for session and channel, then video, voice,
 * firmware, anti-theft, network, PIR, battery, SD card and device info calls. Most return a raw
 * String. checkDeviceVersion, openTheft, openSDcard and getDeviceInfo return typed results, and
 * updateDeviceVersion returns nothing.
 */
package com.ralrilor.engine;

import com.ralrilor.protocol.result.CheckDeviceVersionResult;
import com.ralrilor.protocol.result.GetDeviceInfoResult;
import com.ralrilor.protocol.result.OpenSDcardResult;
import com.ralrilor.protocol.result.OpenTheftResult;

/**
 * 摄像机相关的业务逻辑层接口
 * 
 *
 */
public interface DeviceEngine {
	 void setSession(int session);
	 void setChannel(int ch);
	 String openVideo(String id);
	 String closeVideo(String id);
	 String openVoice(String id);
	 String closeVoice(String id);
	 void updateDeviceVersion(String url);
	 String getDeviceVersion(String id);
	 String setAntithieft(String id);
	 String setDeviceTmsIp(String tmsIp);
	 String setDeviceWifiPassword(String password);
	 String setDeviceSSID(byte[] id);
	 CheckDeviceVersionResult checkDeviceVersion(String id);
	 String setPIR(String id);
	 OpenTheftResult openTheft(String id);
	 String getBatteraryInfo(String id);
	 OpenSDcardResult openSDcard(String date, String type);
	 String formatSdCard(String id);
	 String showSDcardPic(String id);
	 GetDeviceInfoResult getDeviceInfo(String id);
}
