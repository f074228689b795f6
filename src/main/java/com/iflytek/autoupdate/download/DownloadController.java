/*
 * Front end for app downloads. startPostDownload checks the caller's params, fills in a target
 * file path, and looks up any existing task for the URL in DownloadManager. From that task it
 * decides whether to report an error, resume, restart, install or start a new download. Work goes
 * to the download service through DownloadManager. Progress comes back as broadcasts, which
 * DownloadReceiver passes to dispatchIntent, and dispatchIntent fans them out by kind to every
 * registered DownloadListener. One shared instance holds the application context and registers its
 * receiver when built.
 */
package com.iflytek.autoupdate.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;

import com.iflytek.autoupdate.util.Logger;
import com.iflytek.autoupdate.util.RequestParams;
import com.iflytek.autoupdate.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public class DownloadController {

	public interface DownloadListener {
		/**
		 * 下载状态改变时回调
		 */
		void onDownloadStatus(Intent intent);

		/**
		 * 安装状态变化时候回调
		 */
		void onInstallStatus(Intent intent);

		/**
		 * 错误回调
		 * 
		 * @param error
		 *            错误码
		 */
		void onError(int error, Intent intent);
	}

	private static DownloadController instance = null;
	private Context context;
	private DownloadManager downloadManager;
	/**
	 * Listeners keyed by a caller-chosen name; adding with an existing key replaces the old
	 * listener. Access goes through synchronized methods, so iteration and addListener do not
	 * interleave.
	 */
	private HashMap<String, DownloadListener> listeners;
	private static RequestParams defaultParams = null;
	private boolean receiverRegistered = false;
	/**
	 * 注册广播
	 */
	private DownloadReceiver receiver;

	public static DownloadController getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadController(context);
		}
		return instance;
	}

	private DownloadController(Context context) {
		super();
		// The application context is kept so the singleton and its receiver are not tied to an
		// activity's lifetime.
		this.context = context.getApplicationContext();
		this.downloadManager = DownloadManager.getInstance(context,
				context.getApplicationInfo().packageName, true);
		this.registerReceiver();
		defaultParams = new RequestParams();
		this.listeners = new HashMap<String, DownloadListener>();
	}

	private void dispatchDownload(int type, String url, RequestParams params,
			long id, boolean isExist) {
		// Types 0 and 1 behave the same: an existing task id is resumed, otherwise a new download
		// starts. Any other type is ignored.
		switch (type) {
		case 0:
			Logger.debug("DownloadController","start get download default");
			if (isExist)
				downloadManager.resumeTask(id);
			else
				downloadManager.startDownload(type, url, params);
			break;
		case 1:
			Logger.debug("DownloadController","start get download app");
			if (isExist)
				downloadManager.resumeTask(id);
			else
				downloadManager.startDownload(type, url, params);
			break;
		default:
			break;
		}
	}

	private RequestParams fillFilePath(RequestParams params) {
		String path = params.getString("file_path");
		// An explicit file_path is used as is. Otherwise the path is built from folder_path
		// (created if missing), or from the default folder, plus file_name. Example: folder_path
		// /sdcard/apps and file_name a.apk give /sdcard/apps/a.apk. With no file_name the path is
		// just the folder with a trailing separator.
		if (TextUtils.isEmpty(path)) {
			String folderPath = params.getString("folder_path");
			String name = params.getString("file_name");
			try {
				if (!TextUtils.isEmpty(folderPath)) {
					File pathFile = new File(folderPath);

					if (pathFile != null && !pathFile.exists()) {
						pathFile.mkdirs();
					}

				} else {
					folderPath = getDefaultDownloadPath();
				}

				// Ensures a separator so file_name is joined as a child, not glued onto the folder
				// name.
				if (!folderPath.endsWith(File.separator)) {
					folderPath += File.separator;
				}
				path = folderPath;
				if (name != null) {
					path += name;
				}
			} catch (Exception e) {
				Logger.error("DownloadController","getFilePath has exception!");
			}
			params.put("file_path", path);
		}
		return params;
	}

	private String getDefaultDownloadPath() {
		String ret = null;
		try {
			if (StorageUtils.isSdcardAvailable()) {
				// External storage is preferred; otherwise the app's private files directory is
				// used. Either way the folder is download/AutoUpdate, created if needed.
				ret = StorageUtils.getSdcardPath() + "/download/AutoUpdate";
			} else {
				ret = context.getFilesDir().getAbsolutePath()
						+ "/download/AutoUpdate";
			}

			File downloadLocation = new File(ret);
			if (downloadLocation != null && !downloadLocation.exists()) {
				downloadLocation.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	private void registerReceiver() {
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.iflytek.download.waiting");
			filter.addAction("com.iflytek.download.pendding");
			filter.addAction("com.iflytek.download.running");
			filter.addAction("com.iflytek.download.stopped");
			filter.addAction("com.iflytek.download.error");
			filter.addAction("com.iflytek.download.finished");
			filter.addAction("com.iflytek.download.removed");
			filter.addAction("com.iflytek.download.allstopped");
			filter.addAction("com.iflytek.download.allremoved");
			filter.addAction(InstallActions.INSTALL_START_ACTION);
			filter.addAction(InstallActions.INSTALL_COMPLETE_ACTION);
			receiver = new DownloadReceiver();
			// The install start and complete broadcasts sent by DownloadPostprocessor arrive here
			// together with the download status actions.
			context.registerReceiver(receiver, filter);
		}
	}

	private void dispatchIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// Error intents pass error_code (0 if absent) to onError. Install start and complete
			// go to onInstallStatus. Every other registered action counts as a download status
			// change.
			if (action.equals("com.iflytek.download.error")) {
				int error = intent.getIntExtra("error_code", 0);
				Logger.debug("DownloadController","ACTION_DOWNLOAD_ERROR:"
						+ error);
				notifyError(error, intent);
			} else if (action.equals(InstallActions.INSTALL_START_ACTION)
					|| action.equals(InstallActions.INSTALL_COMPLETE_ACTION)) {
				Logger.debug("DownloadController","ACTION INSTALL STATUS CHANGED");
				notifyInstallStatus(intent);
			} else {
				Logger.debug("DownloadController","ACTION DOWNLOAD STATUS CHANGED");
				notifyDownloadStatus(intent);
			}
		}
	}

	private class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug("DownloadController","BroadcastReceiver onReceive, intent's action "
					+ intent.getAction());
			dispatchIntent(intent);
		}
	}

	private void startDownloadTask(RequestParams requestParams) {
		RequestParams params;
		if (requestParams == null)
			params = new RequestParams();
		else
			params = requestParams;
		// A null params object becomes an empty one, then a file path is filled in. Without a url
		// nothing further happens.
		params = fillFilePath(params);

		String url = params.getString("url");
		if (!TextUtils.isEmpty(url)) {

			DownloadTask downloadTask = downloadManager.findTaskByUrl(url);
			// type defaults to 0; type 1 is the one installed directly once its file is complete.
			int downloadType = params.getInt("type", 0);
			Intent intent = new Intent();
			if (downloadTask != null) {
				int status = downloadTask.getStatus();
				long id;
				// Per the log text, status 1 is pending and 0 is waiting in the queue, and both
				// report an error with the url. Status 2 (running) and any unlisted status resume
				// the existing task by id.
				switch (status) {
				case 1:
					Logger.debug("DownloadController","download task already exist, download status is pendding");
					intent.putExtra("url", url);
					notifyError(20302, intent);
					break;
				case 2:
					Logger.debug("DownloadController","download task already exist, download status is running");
					id = downloadTask.getId();
					dispatchDownload(downloadType, url, params, id, true);
					break;
				case 0:
					Logger.debug("DownloadController","download task out of max download queue, waiting");
					intent.putExtra("url", url);
					notifyError(20307, intent);
					break;
				case 3:
					// For status 3 the task's file counts only if it exists and its size equals
					// the task's total length. A type 1 task is then installed directly, and other
					// types report 20308. A missing or short file gets the old task deleted and a
					// new download started. An empty file path does nothing.
					if (!TextUtils.isEmpty(downloadTask.getFilePath())) {
						File file = new File(downloadTask.getFilePath());
						if (file != null && file.exists()
								&& file.length() == downloadTask.getTotalLength()) {
							if (downloadType == 1) {
								Logger.debug("DownloadController","install application");
								installApk(context, downloadTask.getFilePath());
							} else {
								intent.putExtra("url", url);
								notifyError(20308, intent);
							}
						} else {
							downloadManager.deleteTask(downloadTask.getId());
							dispatchDownload(downloadType, url, params, -1, false);
						}
					}
					break;
				default:
					id = downloadTask.getId();
					dispatchDownload(downloadType, url, params, id, true);
					break;
				}

			} else {
				dispatchDownload(downloadType, url, params, -1, false);
			}

		}
	}

	/**
	 * 根据下载地址查询任务
	 * 
	 * @param url
	 *            下载地址
	 * @return 如果任务存在则返回DownloadTask对象，否则返回null
	 */
	public DownloadTask queryDownloadTask(String url) {
		DownloadTask downloadTask = null;
		// A null url returns null without querying.
		if (url == null) {
			Logger.debug("DownloadController","queryDownloadTask | url is null");
		} else if (downloadManager != null) {
			downloadTask = downloadManager.findTaskByUrl(url);
		}
		return downloadTask;
	}

	public ArrayList<DownloadTask> getDownloadTasks() {
		if (downloadManager != null) {
			return downloadManager.getAllTasks();
		}
		return null;
	}

	public synchronized void notifyError(int error, Intent intent) {
		// Every listener gets the same intent; with no listeners nothing happens.
		if (listeners != null && listeners.size() > 0) {
			Set<Entry<String, DownloadListener>> entrySet = listeners.entrySet();
			Iterator<Entry<String, DownloadListener>> itr = entrySet.iterator();
			while (itr.hasNext()) {
				Entry<String, DownloadListener> entry = itr.next();
				entry.getValue().onError(error, intent);
			}
		}
	}

	/**
	 * 安装apk
	 * 
	 * @param path
	 *            apk文件路径
	 */
	public void installApk(Context context, String path) {
		if (!TextUtils.isEmpty(path)) {
			// FLAG_ACTIVITY_NEW_TASK is needed because callers here pass an application context,
			// not an activity. The file URI and the package-archive MIME type let the system
			// installer handle the intent.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + path),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}

	public synchronized void notifyInstallStatus(Intent intent) {
		if (listeners != null && listeners.size() > 0) {
			Set<Entry<String, DownloadListener>> entrySet = listeners.entrySet();
			Iterator<Entry<String, DownloadListener>> itr = entrySet.iterator();
			while (itr.hasNext()) {
				Entry<String, DownloadListener> entry = itr.next();
				entry.getValue().onInstallStatus(intent);
			}
		}
	}

	public void startPostDownload(RequestParams params) {
		// Empty params are only logged; no task is started.
		if (params.isEmpty()) {
			Logger.debug("DownloadController","startPostDownload | download param is null");
		} else {
			startDownloadTask(params);
		}
	}

	public synchronized void addListener(String key, DownloadListener listener) {
		if (key != null) {
			listeners.put(key, listener);
		}
	}

	public synchronized void notifyDownloadStatus(Intent intent) {
		if (listeners != null && listeners.size() > 0) {
			Set<Entry<String, DownloadListener>> entrySet = listeners.entrySet();
			Iterator<Entry<String, DownloadListener>> itr = entrySet.iterator();
			while (itr.hasNext()) {
				Entry<String, DownloadListener> entry = itr.next();
				entry.getValue().onDownloadStatus(intent);
			}
		}
	}

}
