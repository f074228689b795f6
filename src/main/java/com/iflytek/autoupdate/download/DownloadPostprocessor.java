/*
 * Handles what follows a finished download. autoInstall clears the task's notification, broadcasts
 * install start, and hands type 1 packages to DownloadController.installApk. It then shows an
 * install result notification if the task is visible and broadcasts install complete. Both
 * broadcasts use InstallActions names, and DownloadController's receiver forwards them to its
 * listeners. The remaining methods pass notification work to NotificationHelper.
 */
package com.iflytek.autoupdate.download;

import android.content.Context;
import android.content.Intent;

import com.iflytek.autoupdate.notification.NotificationHelper;
import com.iflytek.autoupdate.util.Logger;

import java.util.Collection;

public class DownloadPostprocessor {

	private Context context = null;

	private NotificationHelper notificationHelper;

	public DownloadPostprocessor(Context context) {
		this.context = context;
		this.notificationHelper = new NotificationHelper(this.context);
	}

	private void showInstallNotification(DownloadTask downloadTask, int result) {
		this.notificationHelper.showInstallResult(downloadTask, result);
	}

	private void notifyInstallResult(DownloadTask downloadInfo, int result) {
		if (downloadInfo.isVisible()) {
			this.showInstallNotification(downloadInfo, result);
		}
		this.broadcastInstallComplete(downloadInfo, result);
	}

	private void removeNotification(DownloadTask downloadInfo) {
		this.notificationHelper.removeNotification(downloadInfo);
	}

	/**
	 * Only type 1 tasks launch the system installer, using the application context; other types do
	 * nothing here.
	 */
	private int installApplication(DownloadTask downloadInfo) {
		String filePath;

		filePath = downloadInfo.getFilePath();
		switch (downloadInfo.getType()) {
		case 1:
			// application install
			Logger.debug("DownloadPostprocessor","install application");
			DownloadController downloadController = DownloadController
					.getInstance(this.context.getApplicationContext());
			downloadController.installApk(
					this.context.getApplicationContext(), filePath);
			return 0;
		}
		return 0;
	}

	public void cancelAllNotifications() {
		Logger.debug("DownloadPostprocessor","cancelAllNotification");
		this.notificationHelper.cancelAll();
	}

	public void cancelNotification(long downloadId) {
		Logger.debug("DownloadPostprocessor","cancelNotification");
		this.notificationHelper.cancel(downloadId);
	}

	/**
	 * Sent before the installer activity is launched. It carries only id and type, unlike the
	 * completion broadcast.
	 */
	public void broadcastInstallStart(DownloadTask downloadInfo) {
		Intent intent = new Intent();
		intent.setAction(InstallActions.INSTALL_START_ACTION);
		intent.putExtra("id", downloadInfo.getId());
		intent.putExtra("type", downloadInfo.getType());
		context.sendBroadcast(intent);
	}

	public void broadcastInstallComplete(DownloadTask downloadInfo, int result) {
		Intent intent = new Intent();
		intent.setAction(InstallActions.INSTALL_COMPLETE_ACTION);
		intent.putExtra("install_result", result);
		intent.putExtra("install_type", downloadInfo.getType());
		intent.putExtra("id", downloadInfo.getId());
		intent.putExtra("file_path", downloadInfo.getFilePath());
		intent.putExtra("url", downloadInfo.getUrl());
		context.sendBroadcast(intent);
	}

	public void updateNotifications(Collection downloadInfos) {
		Logger.debug("DownloadPostprocessor","updateNotifications");
		this.notificationHelper.updateAll(downloadInfos);
	}

	public void updateNotification(DownloadTask task) {
		Logger.debug("DownloadPostprocessor","updateNotification | info getstatus = "
				+ task.getStatus());
		this.notificationHelper.update(task);
	}

	public void autoInstall(DownloadTask downloadInfo) {
		// A null task is only logged.
		if (downloadInfo == null) {
			Logger.debug("DownloadPostprocessor","install info is null!");
		} else {
			Logger.debug("DownloadPostprocessor","start auto install");
			// Visible tasks that are not applications have their notification removed through the
			// helper. Application tasks and hidden ones are cancelled by id instead.
			if (downloadInfo.isVisible()
					&& downloadInfo.getType() != 1) {
				this.removeNotification(downloadInfo);
			} else {
				cancelNotification(downloadInfo.getId());
			}

			broadcastInstallStart(downloadInfo);
			int installResult = installApplication(downloadInfo);
			Logger.info("DownloadPostprocessor","installResult : " + installResult + " , type : "
					+ downloadInfo.getType());
			// installApplication returns 0 in every branch, so this step always runs; the result
			// notification appears only for visible tasks.
			if (installResult == 0) {
				notifyInstallResult(downloadInfo, installResult);
			}
		}
	}

}
