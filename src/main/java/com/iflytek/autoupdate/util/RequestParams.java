/*
 * Thin wrapper over a HashMap of string keys and values with typed readers; putParam and put store
 * values the same way.
 */
package com.iflytek.autoupdate.util;

import java.util.HashMap;

/**
 * 字符串参数表
 */
public class RequestParams {

	private HashMap<String, String> params = new HashMap<String, String>();

	/**
	 * @param flag
	 *            用途不明，调用方都传 false，这里不用
	 */
	public void putParam(String key, String value, boolean flag) {
		params.put(key, value);
	}

	public void put(String key, String value) {
		params.put(key, value);
	}

	public HashMap<String, String> getAllParams() {
		// Returns the live map, so changes made by the caller affect these params.
		return params;
	}

	public String getString(String key) {
		return params.get(key);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = params.get(key);
		// parseBoolean gives true only for "true" in any letter case, so "1" reads as false.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	public int getInt(String key, int defaultValue) {
		try {
			// A missing key passes null to parseInt, which throws NumberFormatException, so absent
			// and malformed values both return the default.
			return Integer.parseInt(params.get(key));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public boolean isEmpty() {
		return params.isEmpty();
	}
}
