/*
 * Reads the update server's JSON answer into a result code and an UpdateInfo.
 */
package com.iflytek.autoupdate.util;

import com.iflytek.autoupdate.UpdateInfo;
import com.iflytek.autoupdate.UpdateType;

import org.json.JSONObject;

/**
 * 解析检查更新的应答：{"code":0,"update_type":"Need","version":"..","url":"..","info":".."}
 */
public class JsonParser {

	public static int parseResultCode(String response) {
		try {
			return new JSONObject(response).getInt("code");
		} catch (Exception e) {
			Logger.error("JsonParser", "parseResultCode | " + e);
			// -1 stands for an unparseable response or a missing code.
			return -1;
		}
	}

	public static UpdateInfo parseUpdateInfo(String response) {
		try {
			JSONObject json = new JSONObject(response);
			// update_type must be exactly NoNeed or Need because valueOf is case-sensitive; any
			// other value, or a missing field, yields null. A missing version, url or info becomes
			// an empty string.
			return new UpdateInfo(UpdateType.valueOf(json.getString("update_type")),
					json.optString("version"), json.optString("url"), json.optString("info"));
		} catch (Exception e) {
			return null;
		}
	}
}
