/*
 * Wraps android.util.Log behind one static switch. error always logs; debug, verbose, info and log
 * output only after setDebugMode(true). log writes at debug level, like debug.
 */
package com.iflytek.autoupdate.util;

import android.util.Log;

/**
 * 日志，调试模式下才输出 error 以外的级别
 */
public class Logger {

	/**
	 * The flag is static, so one setting applies to every caller in the process.
	 */
	private static boolean debugMode = false;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void debug(String tag, String msg) {
		if (debugMode)
			Log.d(tag, msg);
	}

	public static void verbose(String tag, String msg) {
		if (debugMode)
			Log.v(tag, msg);
	}

	public static void info(String tag, String msg) {
		if (debugMode)
			Log.i(tag, msg);
	}

	public static void log(String tag, String msg) {
		if (debugMode)
			Log.d(tag, msg);
	}
}
