/*
 * Declares the general calls: share check, sending and confirming verification codes, server
 * address lookup, AWS settings, device version query, and token registration for three push
 * services. Each one returns a parsed result object.
 */
package com.ralrilor.engine;

import com.ralrilor.protocol.result.AwsMessageResult;
import com.ralrilor.protocol.result.BaseResult;
import com.ralrilor.protocol.result.CheckIsShareResult;
import com.ralrilor.protocol.result.GetTmsIpResult;
import com.ralrilor.protocol.result.QueryDeviceVersionResult;

/**
 * 通用的业务逻辑层接口
 * 
 *
 */
public interface CommonEngine {
	 CheckIsShareResult checkDeviceIsShare(String devid) ;
	 BaseResult sendVerificationCode(final String account);
	 BaseResult confirmVerificationCode(final String account,final String check);
	 GetTmsIpResult getTmsIp(String company);
	 AwsMessageResult getAwsMessage(String devId) ;
	 QueryDeviceVersionResult queryDeviceVersion(String devId) ;
	 BaseResult miPushSendToken(String type);
	 BaseResult hwPushSendToken(String type ,String token);
	 BaseResult fcmPushSendToken(String type);
}
