/*
 * Builds the device part of the update request header as JSON: model, OS release, SDK level and
 * package name.
 */
package com.iflytek.autoupdate.util;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class HeaderBuilder {

	/**
	 * 请求头里的设备信息
	 */
	public static JSONObject getDeviceInfo(Context context) {
		JSONObject info = new JSONObject();
		try {
			info.put("model", Build.MODEL);
			info.put("os", Build.VERSION.RELEASE);
			info.put("sdk", Build.VERSION.SDK_INT);
			info.put("package", context.getPackageName());
		} catch (JSONException e) {
			// A failed put is logged, and the partly filled object is still returned.
			Logger.error("HeaderBuilder", e.toString());
		}
		return info;
	}

	/**
	 * 下载类别限制：没有配置任何限制，都允许
	 */
	public static boolean isCategoryAllowed(int type, String category) {
		return true;
	}
}
