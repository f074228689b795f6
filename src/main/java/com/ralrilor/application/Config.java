/*
 * Holds app-wide mutable settings as public statics: the server address, app type, login
 * credentials, a shared device list and push provider identifiers.
 */
package com.ralrilor.application;

import java.util.ArrayList;

public class Config {
	 
	
	public static String serverip = "203.0.113.10"; 
	public static String apptype = "enxun";
	
	public static String account = "";	
	public static String password = "";
	
	/**
	 * A single list shared by every caller, with no copying or locking here.
	 */
	public static ArrayList<Device> deviceList= new ArrayList<Device>();
	

	public static String APP_ID = "YOUR_APP_ID";
	public static String APP_KEY = "YOUR_APP_KEY";
	public static String PUSH_TYPE1 ="XM";
	public static String PUSH_TYPE2 ="HW";
	public static String  PUSH_TYPE3 ="GCM";
	public static String  PUSH_NAME1 ="XM";
	public static String PUSH_NAME2 ="HW";
	public static String PUSH_NAME3 ="SELF";
	public static String PUSH_NAME4 ="GOOGLE";
	public static String REPLY_SHARE_ACCEPT ="1";
	public static String REPLY_SHARE_REFUSE ="0";
}
