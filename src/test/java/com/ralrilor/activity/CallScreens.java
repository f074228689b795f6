package com.ralrilor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dingbell.ralrilor.R;
import com.ralrilor.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.Doorbell;

/** The call screens under test, each reached as the app reaches it: the call push starts the call screen. */
public abstract class CallScreens {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Doorbell bell;
	ActivityController<PlayCallActivity> call;

	@Before
	public void setUp() {
		Host.server();
		LoginActivity.PATH_APP = tmp.getRoot().getPath();
		RuntimeEnvironment.getApplication().getSharedPreferences("sanzhonghuichuang", Context.MODE_PRIVATE).edit()
				.putString("TMS_IP", "127.0.0.1").commit();
		// the host's first screen loads its classes for seconds, while the 18 s ringing time runs
		Robolectric.buildActivity(PlayAlphaActivity.class).setup();
	}

	/** The call screen with the extras of Function.createCall. */
	PlayCallActivity ring(String devId) {
		bell = Host.server().backend().device(devId);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayCallActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("DEVID", bell.id).putExtra("did", bell.did)
				.putExtra("DevType", bell.type).putExtra("DEVNAME", bell.name).putExtra("flag", 0)
				.putExtra("time", "20240101120000").putExtra("pushType", "");
		call = Robolectric.buildActivity(PlayCallActivity.class, intent).setup();
		Host.grantAsked(call.get());
		return call.get();
	}

	/** Slides the answer button over half the screen, as a finger would. */
	static void answer(PlayCallActivity screen) {
		View pick = screen.findViewById(R.id.pick);
		for (int x : new int[] { 200, 240 }) {
			long t = SystemClock.uptimeMillis();
			pick.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 400, 0));
			Host.run(20);
		}
	}

	PlayCallActivity answered(String devId) {
		PlayCallActivity screen = ring(devId);
		answer(screen);
		Host.waitFor(() -> screen.findViewById(R.id.battery0).getVisibility() == View.VISIBLE, 5000);
		return screen;
	}

	/** The screen that the one on top started last, as the system would open it. */
	<T extends Activity> ActivityController<T> open(Class<T> screen) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	static int image(Activity screen, int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static String toast(Activity screen) {
		TextView toast = screen.findViewById(R.id.toast);
		return toast.getVisibility() == View.VISIBLE ? toast.getText().toString() : "";
	}
}
