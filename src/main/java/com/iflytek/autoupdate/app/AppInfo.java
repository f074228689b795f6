/*
 * Collects the host app's identity for update requests. The constructor reads the version name,
 * version code, package name and a PRODUCT_NAME meta-data entry from PackageManager. Channel and
 * IMEI are fetched from CommonUtil only when first asked for, then cached. getInstance keeps one
 * shared object, built from the first context passed in.
 */
package com.iflytek.autoupdate.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.iflytek.autoupdate.util.CommonUtil;
import com.iflytek.autoupdate.util.Logger;

/**
 * 获取设备信息
 * 
 */
public class AppInfo {

	public static String TAG = "AutoUpdate_SDK";

	/**
	 * Static and set only by the constructor, so it stays null until some AppInfo is built.
	 * InstallActions reads it to prefix its action strings.
	 */
	public static String packageName;

	public Context context = null;

	private static AppInfo instance = null;

	private String versionName;

	private String channel;

	private String versionCode;

	private String imei;

	private String deviceId;

	private String productName;

	private String model;

	public static String getUpdateUrl() {
		return "http://update.example/get_version.php?version=1";
	}

	public static String getPackageName() {
		return packageName;
	}

	public AppInfo(Context context) {

		this.context = context;
		this.deviceId = "";
		PackageManager packageManager;
		try {
			packageManager = this.context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
			versionCode = "" + packageInfo.versionCode;
			packageName = packageInfo.packageName;
			Bundle metaData = packageManager.getApplicationInfo(this.context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			// metaData is null when the manifest declares none. If it exists but lacks the key,
			// getString yields null rather than UNKNOWN.
			this.productName = metaData == null ? "UNKNOWN" : metaData.getString("PRODUCT_NAME");
		} catch (Exception e) {
			// Any failure above leaves these fallbacks in place. Setting imei here means getImei
			// later returns UNKNOWN without asking CommonUtil.
			this.versionName = "1.1.1XXX";
			this.versionCode = "1";
			this.imei = "UNKNOWN";
			this.productName = "UNKNOWN";
			this.model = "UNKNOWN";
			Logger.error(TAG, e.toString());
		}
	}

	public static AppInfo getInstance(Context context) {
		if (instance == null) {
			instance = new AppInfo(context);
		}
		return instance;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getChannel(Context context) {
		// Cached after the first non-empty value; an empty result is queried again on the next
		// call.
		if (TextUtils.isEmpty(channel)) {
			channel = CommonUtil.getChannel(context);
		}
		return channel;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public String getImei(Context context) {
		if (TextUtils.isEmpty(imei)) {
			imei = CommonUtil.getImei(context);
		}
		return imei;
	}
}
