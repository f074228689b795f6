/*
 * Bridges download requests to IFlytekDownloadService and to the task store. Start, resume and
 * delete are sent as service intents, with the command number 1, 2 or 4 in
 * com.iflytek.download.action. Lookups query DownloadTaskStore directly and close it after each
 * query. There is one shared instance; the context-taking getInstance creates it and can clean up
 * the store, but only on that first creation.
 */
package com.iflytek.autoupdate.download;

import android.content.Context;
import android.content.Intent;
import android.util.SparseIntArray;

import com.iflytek.autoupdate.IFlytekDownloadService;
import com.iflytek.autoupdate.util.HeaderBuilder;
import com.iflytek.autoupdate.util.RequestParams;

import java.util.ArrayList;

public class DownloadManager {

	private Context context;
	private String packageName;
	private int maxTasks;
	private static DownloadManager instance;
	private DownloadTaskStore taskStore;
	private SparseIntArray maxTaskLimits;
	private boolean paused = false;
	private boolean started = false;

	/**
	 * Returns null until the other getInstance has run.
	 */
	public static DownloadManager getInstance() {
		return instance;
	}

	public static DownloadManager getInstance(Context context, String packageName,
			boolean isCleanup) {
		if (instance == null) {
			instance = new DownloadManager(context, packageName);
			if (isCleanup && instance != null)
				instance.getTaskStore().cleanUp();
		}
		return instance;
	}

	private DownloadManager(Context context, String packageName) {
		super();
		this.context = context.getApplicationContext();
		this.packageName = packageName;
		this.taskStore = new DownloadTaskStore(context);
	}

	/**
	 * Falls back to 20 when no limits are set, or when the type's entry is missing or not
	 * positive; SparseIntArray.get yields 0 for a missing key.
	 */
	public int getMaxTasksForType(int type) {
		int max = 20;
		if (this.maxTaskLimits != null) {
			max = this.maxTaskLimits.get(type);
			if (max <= 0) {
				max = 20;
			}
		}
		return max;
	}

	public int checkDownloadable(String url, String category) {
		// A category refused for type 0 returns 20212 before any task lookup.
		if (!HeaderBuilder.isCategoryAllowed(0, category)) {
			return 20212;
		}

		return getTaskErrorCode(url);

	}

	public DownloadTask findTaskByUrl(String url) {
		DownloadTask task = taskStore.findByUrl(url);
		taskStore.close();
		return task;
	}

	public void startDownload(int type, String url, RequestParams params) {
		Intent intent = new Intent(context, IFlytekDownloadService.class);
		intent.putExtra("com.iflytek.download.action", 1);
		intent.putExtra("type", type);
		intent.putExtra("url", url);
		intent.putExtra("title", params.getString("title"));
		intent.putExtra("md5", params.getString("md5"));
		intent.putExtra("file_path", params.getString("file_path"));
		intent.putExtra("file_path", params.getString("file_path"));
		// When params lack them, visibility, foreground and range default to true, and cover and
		// delete_db default to false.
		intent.putExtra("visibility", params.getBoolean("visibility", true));
		intent.putExtra("foreground", params.getBoolean("foreground", true));
		intent.putExtra("range", params.getBoolean("range", true));
		intent.putExtra("cover", params.getBoolean("cover", false));
		intent.putExtra("delete_db", params.getBoolean("delete_db", false));
		context.startService(intent);
	}

	public void resumeTask(long id) {
		Intent intent = new Intent(context, IFlytekDownloadService.class);
		intent.putExtra("com.iflytek.download.action", 2);
		intent.putExtra("id", id);
		context.startService(intent);
	}

	public int getMaxTasks() {
		// Same fallback of 20 when maxTasks is not positive.
		return (maxTasks > 0) ? maxTasks : 20;
	}

	/**
	 * 0 means no task exists for the url. Status 2 maps to 20302, statuses 4 and 5 to 20303, and
	 * any other status to 20305.
	 */
	public int getTaskErrorCode(String url) {
		DownloadTask task = findTaskByUrl(url);
		int error = 0;
		if (task != null) {
			switch (task.getStatus()) {
			case 2:
				error = 20302;
				break;
			case 4:
			case 5:
				error = 20303;
				break;
			default:
				error = 20305;
			}
		}
		return error;
	}

	public void deleteTask(long id) {
		Intent intent = new Intent(context, IFlytekDownloadService.class);
		intent.putExtra("com.iflytek.download.action", 4);
		intent.putExtra("id", id);
		context.startService(intent);
	}

	public DownloadTask findTaskById(long id) {
		DownloadTask task = taskStore.findById(id);
		taskStore.close();
		return task;
	}

	public ArrayList<DownloadTask> getAllTasks() {
		ArrayList<DownloadTask> allTasks = taskStore.findAll();
		taskStore.close();
		return allTasks;
	}

	public DownloadTaskStore getTaskStore() {
		return taskStore;
	}
}
