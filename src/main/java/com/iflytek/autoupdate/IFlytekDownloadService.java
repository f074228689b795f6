/*
 * Runs downloads as an Android service driven by start intents: the extra
 * com.iflytek.download.action picks a new download (1), a resume of a stored task by id (2) or a
 * removal by id (4). Each started task gets an HttpTransferThread. Its listener writes the body
 * into the task's file. On each status change it updates the task row in DownloadTaskStore, sends
 * a com.iflytek.download.* broadcast and refreshes the notification through DownloadPostprocessor.
 * The transfers map holds the running threads by task id. A transfer leaves it when it completes,
 * fails or is cancelled, and the service stops itself once the map is empty.
 */
package com.iflytek.autoupdate;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.iflytek.autoupdate.app.AppInfo;
import com.iflytek.autoupdate.download.DownloadPostprocessor;
import com.iflytek.autoupdate.download.DownloadTask;
import com.iflytek.autoupdate.download.DownloadTaskStore;
import com.iflytek.autoupdate.transport.HttpTransListener;
import com.iflytek.autoupdate.transport.HttpTransferThread;
import com.iflytek.autoupdate.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 下载服务。action 1 新建下载，2 继续下载（id），4 删除任务（id）；
 * 状态变化以 com.iflytek.download.* 广播发出
 */
public class IFlytekDownloadService extends Service {

	/** 写文件出错 */
	private static final int ERROR_FILE = 20306;

	private DownloadTaskStore taskStore;
	private DownloadPostprocessor postprocessor;
	/**
	 * Running transfers keyed by task id. The map is concurrent because the listener callbacks
	 * remove entries from transfer threads while onStartCommand reads and changes it on the main
	 * thread.
	 */
	private Map<Long, HttpTransferThread> transfers = new ConcurrentHashMap<Long, HttpTransferThread>();

	@Override
	public IBinder onBind(Intent intent) {
		// The service is start-only, so binding returns no interface.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// InstallActions 的广播名取自 AppInfo.packageName
		AppInfo.getInstance(getApplicationContext());
		taskStore = new DownloadTaskStore(this);
		postprocessor = new DownloadPostprocessor(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no action, so nothing is started.
		if (intent == null) {
			return START_NOT_STICKY;
		}
		DownloadTask task;
		switch (intent.getIntExtra("com.iflytek.download.action", 0)) {
		case 1:
			task = new DownloadTask();
			task.setType(intent.getIntExtra("type", 0));
			task.setUrl(intent.getStringExtra("url"));
			task.setTitle(intent.getStringExtra("title"));
			task.setFilePath(intent.getStringExtra("file_path"));
			task.setVisible(intent.getBooleanExtra("visibility", true));
			task.setRange(intent.getBooleanExtra("range", true));
			// insert writes the new row id into the task before start, so the transfers key, the
			// notification id and every broadcast use the stored id.
			taskStore.insert(task);
			start(task);
			break;
		case 2:
			task = taskStore.findById(intent.getLongExtra("id", -1));
			// A task that is already transferring is skipped, so one task never has two threads
			// writing the same file.
			if (task != null && !transfers.containsKey(task.getId())) {
				start(task);
			}
			break;
		case 4:
			long id = intent.getLongExtra("id", -1);
			// Any running transfer is stopped before its row, file and notification are removed.
			HttpTransferThread transfer = transfers.remove(id);
			if (transfer != null) {
				transfer.cancel();
			}
			task = taskStore.findById(id);
			if (task != null) {
				taskStore.delete(id);
				new File(task.getFilePath()).delete();
				postprocessor.cancelNotification(id);
				broadcast("com.iflytek.download.removed", task);
			}
			break;
		default:
			break;
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Every transfer is cancelled before the store closes. DownloadTaskStore reopens itself if
		// a late callback still uses it.
		for (HttpTransferThread transfer : transfers.values()) {
			transfer.cancel();
		}
		taskStore.close();
		super.onDestroy();
	}

	private void broadcast(String action, DownloadTask task) {
		sendBroadcast(newIntent(action, task));
	}

	/**
	 * Every broadcast carries id, url, file_path, status and both lengths; onError adds error_code
	 * on top.
	 */
	private Intent newIntent(String action, DownloadTask task) {
		Intent intent = new Intent(action);
		intent.putExtra("id", task.getId());
		intent.putExtra("url", task.getUrl());
		intent.putExtra("file_path", task.getFilePath());
		intent.putExtra("status", task.getStatus());
		intent.putExtra("total_length", task.getTotalLength());
		intent.putExtra("current_length", task.getCurrentLength());
		return intent;
	}

	/** 保存状态，发广播，更新通知 */
	private void setStatus(DownloadTask task, int status, String action) {
		task.setStatus(status);
		taskStore.update(task);
		broadcast(action, task);
		postprocessor.updateNotification(task);
	}

	private void start(final DownloadTask task) {
		final File file = new File(task.getFilePath());
		// Sets the resume offset. When range is allowed and a partial file exists, the request
		// starts at the file's length, so a 3000-byte file resumes at byte 3000. Otherwise the
		// offset is 0.
		final long rangeStart = task.isRange() && file.exists() ? file.length() : 0;
		HttpTransferThread transfer = new HttpTransferThread(this, new HttpTransListener() {

			private FileOutputStream out;
			private String errorMessage;
			private int percent = -1;

			@Override
			public int onStart(long contentLength, String contentType, String url, String etag,
					String contentDisposition, String contentLocation) {
				try {
					file.getParentFile().mkdirs();
					// The stream appends only when resuming, so a fresh download truncates any old
					// file at that path.
					out = new FileOutputStream(file, rangeStart > 0);
				} catch (IOException e) {
					errorMessage = e.toString();
					return ERROR_FILE;
				}
				task.setTotalLength(contentLength);
				// currentLength restarts from the resume offset, so the percentage counts the
				// bytes already on disk.
				task.setCurrentLength(rangeStart);
				// The ETag is stored with the task and passed back with the offset on the next
				// start.
				task.setEtag(etag);
				return 0;
			}

			@Override
			public int onData(byte[] buffer, int length) {
				try {
					out.write(buffer, 0, length);
				} catch (IOException e) {
					errorMessage = e.toString();
					return ERROR_FILE;
				}
				task.setCurrentLength(task.getCurrentLength() + length);
				// A status update goes out only when the whole percent changes. For example,
				// 512000 of 1024000 bytes gives 50, and further chunks still at 50 send nothing.
				// percent starts at -1, so the first chunk always reports.
				int now = (int) (task.getCurrentLength() * 100 / task.getTotalLength());
				if (now != percent) {
					percent = now;
					setStatus(task, 2, "com.iflytek.download.running");
				}
				return 0;
			}

			@Override
			public String getErrorMessage() {
				return errorMessage;
			}

			@Override
			public void onComplete() {
				// finish() closes the file first. A failed close turns the completion into a file
				// error, so the file is not handed to autoInstall.
				if (finish()) {
					setStatus(task, 3, "com.iflytek.download.finished");
					postprocessor.autoInstall(task);
				} else {
					onError(ERROR_FILE, errorMessage);
				}
			}

			@Override
			public void onError(int errorCode, String errorMsg) {
				Logger.error("IFlytekDownloadService", "download error " + errorCode + " " + errorMsg);
				finish();
				// Error status 5 is set here directly rather than through setStatus, so the error
				// broadcast can carry error_code.
				task.setStatus(5);
				taskStore.update(task);
				Intent intent = newIntent("com.iflytek.download.error", task);
				intent.putExtra("error_code", errorCode);
				sendBroadcast(intent);
				postprocessor.updateNotification(task);
			}

			@Override
			public void onCancel() {
				finish();
				// 删除任务时取消的，任务已不在表里
				if (taskStore.findById(task.getId()) != null) {
					setStatus(task, 4, "com.iflytek.download.stopped");
				}
			}

			/** 关闭文件，移出下载表；返回文件是否完好写完 */
			private boolean finish() {
				// Complete, error and cancel all run this, so the map entry is dropped and the
				// service stops after its last transfer.
				transfers.remove(task.getId());
				if (transfers.isEmpty()) {
					stopSelf();
				}
				try {
					if (out != null) {
						out.close();
					}
					return true;
				} catch (IOException e) {
					errorMessage = e.toString();
					return false;
				}
			}
		});
		// The transfer is registered before the pending status and the thread start, so a resume
		// request arriving meanwhile sees the task as running.
		transfers.put(task.getId(), transfer);
		setStatus(task, 1, "com.iflytek.download.pendding");
		transfer.startDownload(task.getUrl(), rangeStart, task.getEtag(), 8192);
	}
}
