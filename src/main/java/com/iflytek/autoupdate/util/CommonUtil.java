/*
 * Small device and app lookups: the channel from manifest meta-data, the telephony device id, and
 * whether a permission is held. The two string lookups catch every exception and fall back to an
 * empty string, so callers always get a non-null value.
 */
package com.iflytek.autoupdate.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

public class CommonUtil {

	public static final String PERMISSION_WAKE_LOCK = "android.permission.WAKE_LOCK";

	/**
	 * 渠道号：清单里的 meta-data CHANNEL，没有则为空串
	 */
	public static String getChannel(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get("CHANNEL") != null) {
				// Meta-data can hold any type; String.valueOf turns an integer channel 1001 into
				// "1001".
				return String.valueOf(info.metaData.get("CHANNEL"));
			}
		} catch (Exception e) {
			Logger.error("CommonUtil", "getChannel | " + e);
		}
		return "";
	}

	/**
	 * 设备号，拿不到（无权限或无电话模块）时为空串
	 */
	public static String getImei(Context context) {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId throws a SecurityException without the phone-state permission, and the
			// catch turns that into an empty result.
			imei = tm.getDeviceId();
		} catch (Exception e) {
			Logger.error("CommonUtil", "getImei | " + e);
		}
		return imei == null ? "" : imei;
	}

	public static boolean checkPermission(Context context, String permission) {
		// This counts permissions held by this app itself, not only those of a calling process.
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
