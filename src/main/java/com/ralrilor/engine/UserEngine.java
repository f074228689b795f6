package com.ralrilor.engine;

import com.ralrilor.protocol.result.AddDeviceResult;
import com.ralrilor.protocol.result.AddShareDeviceResult;
import com.ralrilor.protocol.result.BaseResult;
import com.ralrilor.protocol.result.LoginResult;
import com.ralrilor.protocol.result.QueryShareUserResult;
import com.ralrilor.protocol.result.SelCountryResult;

/**
 * 用户相关的业务逻辑层接口
 * 
 *
 */
public interface UserEngine {
	 LoginResult login(String account,String pwd);
	 BaseResult alterUserPassword(String oldPwd,String newPwd);
	 SelCountryResult selCountry(String zone,String countryNum);
	 BaseResult register(String account,String pwd);
	 BaseResult newAddDevice(String nickName);
	 AddDeviceResult addDevice(String devId);
	 BaseResult deleteDevice(String devId,String userId);
	 BaseResult modifyDeviceName(String devId,String newName);
	 BaseResult resetPassword(String account,String verificationCode,String newPwd);
	 QueryShareUserResult queryShareUser(String devId);
	 BaseResult deleteShareUser(String devId,String phone_no);
	 BaseResult requestShareDevice(String shareAccount,String devId);
	 AddShareDeviceResult newAddShareDevice(String inviteCode);
	 BaseResult sendShareResult(String inviteCode,String DevId,String account);
	 BaseResult sendTimeZone(String timeZone,String deviceId);
	 BaseResult changeOwner(String account,String oldPhone,String newPhone);
}
