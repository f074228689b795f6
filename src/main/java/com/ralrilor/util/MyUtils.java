/*
 * Static helpers whose only shared state is a per-process flag for the battery prompt. The rest
 * work on the app's storage under LoginActivity.PATH_APP: they save bitmaps there, remove
 * per-device message folders chosen by name through ChoosePhotosActivity.delete, and prune empty
 * folders depth first.
 */
package com.ralrilor.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.ralrilor.activity.ChoosePhotosActivity;
import com.ralrilor.activity.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;

public class MyUtils {
	/**
	 * Static, so it resets only when the process starts again.
	 */
	private static boolean batteryAsked = false;

	/**
	 * 请求忽略电池优化(每次进程只问一次), 使推送在后台保持连接
	 */
	public static void requestBattery(Context context) {
		if (batteryAsked || Build.VERSION.SDK_INT < 23)
			return;
		// Set before the exemption check, so the check runs once per process whether or not the
		// prompt is shown.
		batteryAsked = true;
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (!pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
			Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			intent.setData(Uri.parse("package:" + context.getPackageName()));
			context.startActivity(intent);
		}
	}

	/**
	 * 移除重复项(保留第一次出现的), 原列表上修改
	 */
	public static <T> void removeDuplicate(List<T> list) {
		// LinkedHashSet keeps the first occurrence in list order, with equality from T's equals
		// and hashCode; the list must support clear and addAll.
		LinkedHashSet<T> set = new LinkedHashSet<T>(list);
		list.clear();
		list.addAll(set);
	}

	/**
	 * 把图片保存为 dir/name
	 */
	public static void saveBitmap(String dir, String name, Bitmap bitmap) throws IOException {
		File folder = new File(dir);
		if (!folder.exists())
			folder.mkdirs();
		// An existing file of the same name is overwritten, and the stream is closed even when
		// compress throws.
		FileOutputStream out = new FileOutputStream(new File(folder, name));
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} finally {
			out.close();
		}
	}

	/**
	 * 删除文件或整个文件夹
	 */
	public static void deleteFile(File file) {
		ChoosePhotosActivity.delete(file);
	}

	/**
	 * 删除 PATH_APP 下所有的空文件夹(.nomedia 除外)
	 */
	public static void deleteEmptyFolder() {
		deleteEmptyFolder(new File(LoginActivity.PATH_APP));
	}

	/**
	 * Children are handled first, so a folder that holds only empty folders is emptied and then
	 * removed in the same pass: with a/b empty, b goes, then a. Folders named .nomedia and
	 * everything in them are left alone.
	 */
	private static void deleteEmptyFolder(File folder) {
		File[] files = folder.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory() && !f.getName().equals(".nomedia")) {
				deleteEmptyFolder(f);
				String[] left = f.list();
				// A null from list() means the folder could not be read, and it is kept.
				if (left != null && left.length == 0)
					f.delete();
			}
		}
	}

	/**
	 * 删除所有设备的本地消息图片: PATH_APP/设备ID/ 下的 yyyyMMdd, IRyyyyMMdd, THEFTyyyyMMdd 文件夹
	 * (抓拍 pic、录像 video、红外 ir 和缩略图保留)
	 */
	public static void deleteAllMessage() {
		File[] devices = new File(LoginActivity.PATH_APP).listFiles();
		if (devices == null)
			return;
		for (File device : devices) {
			File[] folders = device.listFiles();
			if (folders == null)
				continue;
			for (File folder : folders) {
				// Only direct children of each device folder are matched: eight digits with an
				// optional IR or THEFT before them, so "IR12345678" matches and "pic" does not.
				if (folder.isDirectory() && folder.getName().matches("(IR|THEFT)?\\d{8}"))
					deleteFile(folder);
			}
		}
	}
}
