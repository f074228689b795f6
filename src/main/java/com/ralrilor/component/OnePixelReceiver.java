/*
 * Starts OnePixelActivity when the screen turns off. When the screen turns on or the user unlocks,
 * it broadcasts "OnePixelActivityFinish" so that activity finishes itself.
 */
package com.ralrilor.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 1像素接收广播
 * 
 */
public class OnePixelReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			// 接收到息屏广播，弹出OnePixelActivity
			try {
                Intent it = new Intent(context, OnePixelActivity.class);
                // The context here is not an Activity, and starting an activity from such a
                // context requires FLAG_ACTIVITY_NEW_TASK. Any exception from startActivity is
                // discarded.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(it);
                
            } catch (Exception e) {}
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			// 接收到亮屏广播，给OnePixelActivity发广播让其finish
			context.sendBroadcast(new Intent("OnePixelActivityFinish"));
		} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			// 接收到解锁广播，给OnePixelActivity发广播finish
			context.sendBroadcast(new Intent("OnePixelActivityFinish"));
		}
	}

}
