/*
 * Shows a 1x1 window in the top-left corner while the screen is off and finishes itself once the
 * screen is on. OnePixelReceiver starts it on screen-off and broadcasts "OnePixelActivityFinish"
 * on screen-on or unlock. This activity listens for that action through endReceiver and also
 * checks the screen itself at creation and on every resume.
 */
package com.ralrilor.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * 1像素显示在左上角
 * 
 */
public class OnePixelActivity extends Activity {
	private BroadcastReceiver endReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("MonitorReceiver", "OnePixelActivity onCreate");

		// Left|top gravity with x and y at 0 pins the window's origin to the corner, and a width
		// and height of 1 shrink it to a single pixel.
		Window window = this.getWindow();
		window.setGravity(Gravity.LEFT | Gravity.TOP);
		WindowManager.LayoutParams params = window.getAttributes();
		params.x = 0;
		params.y = 0;
		params.height = 1;
		params.width = 1;
		window.setAttributes(params);

		// 注册广播接收器，用来finish当前activity
		endReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				OnePixelActivity.this.finish();
			}
		};
		// The action string must match the one OnePixelReceiver broadcasts. The receiver
		// registered here is unregistered in onDestroy.
		registerReceiver(endReceiver, new IntentFilter(
				"OnePixelActivityFinish"));
		// If the screen is already on, the activity finishes right away. endReceiver is already
		// set, so onDestroy still unregisters it.
		checkScreen();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("MonitorReceiver", "OnePixelActivity onResume()");
		// Rechecks each time the activity returns to the foreground, so a screen that is on closes
		// it even without the finish broadcast.
		checkScreen();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("MonitorReceiver", "OnePixelActivity onDestroy");
		if (endReceiver != null) {
			unregisterReceiver(endReceiver);
		}
	}

	/**
	 * 检测屏幕是否亮屏，是的话finish Activity
	 */
	private void checkScreen() {
		PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
		boolean isScreenOn = pm.isScreenOn();
		if (isScreenOn) {
			finish();
		}
	}
}
