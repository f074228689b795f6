/*
 * Companion of pushService: it takes pushService's foreground notification id, then stops and
 * takes the notification away with it, so pushService keeps its foreground priority (it is less
 * likely to be killed) without a notification showing.
 */
package com.ralrilor.component;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class GuardService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(pushService.SERVICE_ID, new Notification());
		stopForeground(true);
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
