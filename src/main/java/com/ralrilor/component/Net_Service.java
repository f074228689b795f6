/*
 * While a call plays, measures every second how fast data arrives over the network and broadcasts
 * it ("com.weilian.fmscms.speed", String extra "speed", e.g. "35KB/s") for the call screen.
 */
package com.ralrilor.component;

import android.app.Service;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;

public class Net_Service extends Service {

	private Handler handler = new Handler();
	private long lastRxBytes;

	private Runnable task = new Runnable() {
		@Override
		public void run() {
			long rxBytes = TrafficStats.getTotalRxBytes();
			Intent intent = new Intent("com.weilian.fmscms.speed");
			intent.setPackage(getPackageName());
			intent.putExtra("speed", Math.max(rxBytes - lastRxBytes, 0) / 1024 + "KB/s");
			sendBroadcast(intent);
			lastRxBytes = rxBytes;
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		lastRxBytes = TrafficStats.getTotalRxBytes();
		handler.postDelayed(task, 1000);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(task);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
