/*
 * A see-through screen that PlayCallActivity opens when a call comes while the screen is off: it
 * turns the screen on over the lock screen and answers "tag" = true, so that the call screen shows
 * itself over the lock screen too.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

public class PlayAlphaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		setResult(RESULT_OK, new Intent().putExtra("tag", true));
		finish();
	}
}
