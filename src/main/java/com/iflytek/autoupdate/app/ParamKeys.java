/*
 * Constant key names for the version, channel, device id and check-mode values sent with an update
 * check.
 */
package com.iflytek.autoupdate.app;

/**
 * 检查更新请求头里的参数名
 */
public class ParamKeys {

	public static final String VERSION_NAME = "version_name";
	public static final String VERSION_CODE = "version_code";
	public static final String CHANNEL = "channel";
	public static final String IMEI = "imei";
	/** 1 自动检查，0 手动检查 */
	public static final String CHECK_MODE = "check_mode";
}
