/*
 * Declares the user-account calls: login, registration, password change and reset, and country
 * selection. It also covers adding, deleting and renaming devices, share users and share requests,
 * device time zone and owner change. Most return a plain BaseResult; login, selCountry, addDevice,
 * queryShareUser and newAddShareDevice return richer types. addDevice and newAddDevice both take
 * only a device id but differ in return type.
 */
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
	 SelCountryResult selCountry(String counCode,String tmsIp);
	 BaseResult register(String account,String pwd);
	 BaseResult newAddDevice(String devId);
	 AddDeviceResult addDevice(String devId);
	 BaseResult deleteDevice(String userId,String devId);
	 BaseResult modifyDeviceName(String devId,String newName);
	 BaseResult resetPassword(String account,String newPwd,String verificationCode);
	 QueryShareUserResult queryShareUser(String devId);
	 BaseResult deleteShareUser(String devId,String account);
	 BaseResult requestShareDevice(String devId,String ownerAccount);
	 AddShareDeviceResult newAddShareDevice(String devId);
	 BaseResult sendShareResult(String askAccount,String devId,String result);
	 BaseResult sendTimeZone(String devId,String utc);
	 BaseResult changeOwner(String account,String password,String devId);
}
