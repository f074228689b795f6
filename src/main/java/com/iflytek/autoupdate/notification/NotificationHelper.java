/*
 * Draws one notification per download task, keyed by the task id cast to int, through the system
 * NotificationManager. The constructor registers a low-importance channel on API 26 and later, and
 * newBuilder picks the channel-aware builder there. update maps the task status to an icon, a text
 * and, while downloading, a progress bar. showInstallResult later replaces the same notification
 * with the install outcome.
 */
package com.iflytek.autoupdate.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.dingbell.ralrilor.R;
import com.iflytek.autoupdate.download.DownloadTask;

import java.util.Collection;

/**
 * 在通知栏显示下载进度和安装结果，通知 id 即任务 id
 */
public class NotificationHelper {

	private static final String CHANNEL_ID = "autoupdate";

	private Context context;
	private NotificationManager manager;

	public NotificationHelper(Context context) {
		this.context = context;
		this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			// Creating a channel that already exists only updates it, so each new helper can do
			// this.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.update_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@SuppressWarnings("deprecation")
	private Notification.Builder newBuilder(DownloadTask task, int icon, String text) {
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, CHANNEL_ID)
				: new Notification.Builder(context);
		return builder.setSmallIcon(icon).setContentTitle(task.getTitle()).setContentText(text);
	}

	public void update(DownloadTask task) {
		// Hidden tasks are skipped for every status, including finished and error.
		if (!task.isVisible()) {
			return;
		}
		Notification.Builder builder;
		switch (task.getStatus()) {
		case 2:
			// A total of zero or less shows 0 instead of dividing. For example, 250 of 1000 bytes
			// shows 25.
			int percent = task.getTotalLength() > 0 ? (int) (task.getCurrentLength() * 100 / task.getTotalLength()) : 0;
			builder = newBuilder(task, android.R.drawable.stat_sys_download,
					context.getString(R.string.update_downloading, percent)).setProgress(100, percent, false)
					.setOngoing(true);
			break;
		case 3:
			builder = newBuilder(task, android.R.drawable.stat_sys_download_done,
					context.getString(R.string.update_finished));
			break;
		case 4:
			builder = newBuilder(task, android.R.drawable.stat_sys_download_done,
					context.getString(R.string.update_stopped));
			break;
		case 5:
			builder = newBuilder(task, android.R.drawable.stat_notify_error, context.getString(R.string.update_error));
			break;
		// Covers waiting (0), preparing (1) and any other value.
		default:
			builder = newBuilder(task, android.R.drawable.stat_sys_download, context.getString(R.string.update_pending));
			break;
		}
		// The long id is cast to int for the slot. Reusing the same id replaces the task's
		// previous notification.
		manager.notify((int) task.getId(), builder.build());
	}

	public void updateAll(Collection tasks) {
		for (Object task : tasks) {
			update((DownloadTask) task);
		}
	}

	public void showInstallResult(DownloadTask task, int result) {
		// A result of 0 shows that the install started, and any other value shows failure.
		// Auto-cancel removes the notification when tapped.
		manager.notify((int) task.getId(), newBuilder(task, android.R.drawable.stat_sys_download_done,
				context.getString(result == 0 ? R.string.update_install_started : R.string.update_install_failed))
				.setAutoCancel(true).build());
	}

	public void removeNotification(DownloadTask task) {
		cancel(task.getId());
	}

	public void cancel(long id) {
		manager.cancel((int) id);
	}

	public void cancelAll() {
		manager.cancelAll();
	}
}
