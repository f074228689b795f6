/*
 * Singleton entry point for app updates. setParameter collects string options into one
 * RequestParams, which autoUpdate hands to UpdateChecker along with the caller's
 * IFlytekUpdateListener. When an update is found, the caller can pass the UpdateInfo to
 * showUpdateInfo. That method asks the user and, on confirmation, starts the package download
 * through DownloadController.
 */
package com.iflytek.autoupdate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import com.dingbell.ralrilor.R;
import com.iflytek.autoupdate.app.AppInfo;
import com.iflytek.autoupdate.app.UpdateChecker;
import com.iflytek.autoupdate.download.DownloadController;
import com.iflytek.autoupdate.util.Logger;
import com.iflytek.autoupdate.util.RequestParams;

/**
 * 自动更新入口：检查更新，对话框提示，确认后下载并安装
 */
public class IFlytekUpdate {

	private static IFlytekUpdate instance = null;
	private Context context;
	private RequestParams params = new RequestParams();

	private IFlytekUpdate(Context context) {
		// Only the application context is kept, so the singleton holds no activity.
		this.context = context.getApplicationContext();
	}

	public static IFlytekUpdate getInstance(Context context) {
		// Only the first call's context is used; later calls return the same instance.
		if (instance == null) {
			instance = new IFlytekUpdate(context);
		}
		return instance;
	}

	public void setDebugMode(boolean debug) {
		Logger.setDebugMode(debug);
	}

	/**
	 * 设置检查更新的参数，如 update_wifi（仅 wifi 下自动检查）
	 */
	public void setParameter(String key, String value) {
		params.put(key, value);
	}

	/**
	 * 自动检查更新，结果回调 listener（主线程）
	 */
	public void autoUpdate(Context context, IFlytekUpdateListener listener) {
		AppInfo appInfo = AppInfo.getInstance(this.context);
		UpdateChecker checker = UpdateChecker.getInstance(listener, appInfo);
		// The listener is also set explicitly, so each call's listener is the one in effect.
		checker.setListener(listener);
		checker.checkUpdate(context, false, params);
	}

	/**
	 * 对话框提示新版本，确认后下载安装包并安装
	 */
	public void showUpdateInfo(final Context context, final UpdateInfo info) {
		new AlertDialog.Builder(context).setTitle(context.getString(R.string.update_title, info.getUpdateVersion()))
				.setMessage(info.getUpdateDetail())
				.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						RequestParams p = new RequestParams();
						p.put("url", info.getDownloadUrl());
						p.put("type", "1");
						p.put("title", context.getApplicationInfo().loadLabel(context.getPackageManager()) + " "
								+ info.getUpdateVersion());
						// The file name is the URL's last path segment: a URL ending in
						// /app-2.1.apk gives app-2.1.apk.
						p.put("file_name", Uri.parse(info.getDownloadUrl()).getLastPathSegment());
						DownloadController.getInstance(context).startPostDownload(p);
					}
				}).setNegativeButton(R.string.update_later, null).show();
	}
}
