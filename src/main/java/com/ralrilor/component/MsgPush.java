/*
 * Carries every push notification kind in one Serializable object. Each constructor fills the
 * subset of fields its kind uses, and every other field stays an empty string. All four
 * constructors take only Strings and differ just by argument count (6, 7, 5, 4), so argument order
 * alone decides where each value lands. pushType is the one field set after construction.
 */
package com.ralrilor.component;

import java.io.Serializable;

/**
 * 推送消息类 所有推送消息的类型--用这个统一类处理吧
 * 
 * 
 */
public class MsgPush implements Serializable {
	private String DevID="";
	private String DevDID="";
	private String DevType="";
	private String DevName="";
	private String TIME="";
	
	private String Account="";
	private String ShareResult="";
	
	private String DevBattery="";
	
	private String Message="";
	
	private String UserName="";
	private String KeyType="";
	
	private String pushType="";
	


	// 设备报警消息
	public MsgPush(String devID, String devDID, String devType, String devName,
			String tIME,String message) {
		// The alarm form fills the device fields, TIME and Message. Account, ShareResult,
		// DevBattery, UserName and KeyType stay empty.
		super();
		DevID = devID;
		DevDID = devDID;
		DevType = devType;
		DevName = devName;
		TIME = tIME;
		Message = message;
	}
	
	// 设备开锁消息
	public MsgPush(String devID, String devDID, String devType, String devName,
			String tIME, String userName,String keyType) {
		// The unlock form has the alarm form's device fields plus UserName and KeyType, and leaves
		// Message empty.
		super();
		DevID = devID;
		DevDID = devDID;
		DevType = devType;
		DevName = devName;
		TIME = tIME;
		UserName=userName;
		KeyType=keyType;
	}

	// 设备分享通知信息
	public MsgPush(String askAccount, String shareDevID, String shareDevName,
			String tIME, String flag) {
		// The share form takes no DID or type. The requesting account goes to Account and the flag
		// to ShareResult.
		super();		
		Account=askAccount;
		DevID = shareDevID;		
		DevName = shareDevName;
		ShareResult=flag;
		TIME = tIME;		
	}
	
	//设备低电量通知信息
	public MsgPush(String devID, String devName, String tIME,String devBattery) {
		// The low-battery form has only ID, name, time and DevBattery; DevDID and DevType stay
		// empty.
		super();		
		DevID = devID;				
		DevName = devName;		
		DevBattery=devBattery;
		TIME = tIME;		
	}

	public String getDevID() {
		return DevID;
	}

	public String getDevDID() {
		return DevDID;
	}

	public String getDevType() {
		return DevType;
	}

	public String getDevName() {
		return DevName;
	}

	public String getTIME() {
		return TIME;
	}

	public String getAccount() {
		return Account;
	}

	public String getShareResult() {
		return ShareResult;
	}
	
	public String getDevBattery() {
		return DevBattery;
	}
	
	public String getMessage() {
		return Message;
	}
	
	public String getUserName() {
		return UserName;
	}
	
	public String getKeyType() {
		return KeyType;
	}
	
	public String getPushType(){
		return pushType;
	}
	/**
	 * The only setter, so a message's kind label can be set after the object exists.
	 */
	public void setPushType(String type){
		 pushType=type;		
	}
				
}
