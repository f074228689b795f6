/*
 * Tells which phone maker's system runs the app, where that changes how permissions are granted.
 */
package com.ralrilor.permission;

import android.os.Build;

public class RomUtils {

	/**
	 * 是否魅族Flyme系统
	 */
	public static boolean checkIsMeizuRom() {
		return Build.DISPLAY.toLowerCase().contains("flyme") || "meizu".equalsIgnoreCase(Build.MANUFACTURER);
	}
}
