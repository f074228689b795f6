/*
 * Stand-in for Baidu's logging class com.baidu.android.common.logging.Log (Baidu push SDK):
 * only i(String, String), handed on to android.util.Log.
 */
package com.baidu.android.common.logging;

public class Log {

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}
