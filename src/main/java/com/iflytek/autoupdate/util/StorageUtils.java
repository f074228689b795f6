/*
 * Checks whether external storage is mounted and gives its root path. Availability should be
 * checked before the path is used.
 */
package com.iflytek.autoupdate.util;

import android.os.Environment;

public class StorageUtils {

	public static boolean isSdcardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getSdcardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
