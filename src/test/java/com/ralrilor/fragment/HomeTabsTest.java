/*
 * Checks the home screen's device tab and its logout against the server that Host starts. The
 * device tab fills the static Config.deviceList from the server, so setUp empties it before each
 * test. Refreshes are triggered by pull, a touch drag from the top of the list. The logout test
 * follows the flow on into a new start of LauchActivity.
 */
package com.ralrilor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dingbell.ralrilor.R;
import com.ralrilor.Host;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.LauchActivity;
import com.ralrilor.activity.LoginActivity;
import com.ralrilor.application.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The home screen's device list and its logout. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

	@Before
	public void setUp() {
		// The list is static, so entries left by an earlier test would satisfy the size waits too
		// early.
		Config.deviceList.clear();
	}

	@Test
	public void deviceListShowsOwnAndSharedDevicesAndPullToRefreshShowsTheServersChanges() {
		Host.signIn("max@list.test", "secret1");
		Host.server().backend().addUser("ned@list.test", "secret1");
		Host.server().backend().bind("ML1758AA0000000100001", "max@list.test");
		Host.server().backend().bind("ML1758AA0000000200002", "ned@list.test");
		HomeActivity home = Host.launch(HomeActivity.class, new Intent());
		// At first only the own device counts, because the other one belongs to another account
		// and is not shared.
		Host.waitFor(() -> Config.deviceList.size() == 1, 5000);

		// Sharing the second device with the account makes the next refresh add it.
		Host.server().backend().bind("ML1758AA0000000200002", "ned@list.test", "max@list.test");
		pull(home.fragDevice);
		Host.waitFor(() -> Config.deviceList.size() == 2, 5000);
		ListView rows = home.fragDevice.listView;
		// Adapter positions 1 and 2 hold the own and the shared device, and only the shared one
		// shows the share icon.
		assertEquals(View.GONE, rows.getAdapter().getView(1, null, rows).findViewById(R.id.listview_item_device_img_share).getVisibility());
		assertEquals(View.VISIBLE, rows.getAdapter().getView(2, null, rows).findViewById(R.id.listview_item_device_img_share).getVisibility());

		// Binding both devices to another owner with no sharers takes them from this account, so
		// the refresh empties the list and shows the empty view.
		Host.server().backend().bind("ML1758AA0000000100001", "ned@list.test");
		Host.server().backend().bind("ML1758AA0000000200002", "ned@list.test");
		pull(home.fragDevice);
		Host.waitFor(() -> Config.deviceList.isEmpty(), 5000);
		assertEquals(View.VISIBLE, home.findViewById(R.id.fragment_device_null).getVisibility());
		// isLoading must fall back to false once the empty answer is handled.
		assertFalse("the refresh has ended", home.fragDevice.isLoading);
	}

	@Test
	public void leavingTheHomeScreenWhileARefreshRunsDoesNotCrash() throws InterruptedException {
		Host.signIn("pia@leave.test", "secret1");
		Host.server().backend().bind("ML1758AA0000000100001", "pia@leave.test");
		List<Throwable> crashes = new ArrayList<>();
		// Exceptions thrown on any thread are collected, because a crash on a worker thread after
		// destroy would not fail the test by itself.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			for (long waited : new long[] { 0, 1500 }) {	// left before the refresh starts, and before its answer is shown
				ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
				Host.waitFor(() -> Config.deviceList.size() == 1, 5000);
				pull(home.get().fragDevice);
				Thread.sleep(waited);
				home.pause().stop().destroy();
				// Sleeping and then running Host.run gives any late answer time to reach the
				// destroyed screen.
				Thread.sleep(1500);
				Host.run(1000);
			}
		} finally {
			// Resetting the default handler keeps later tests free of this collector.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		assertEquals("[]", crashes.toString());
	}

	@Test
	public void logoutGoesBackToTheLoginScreenAndTheNextStartDoesNotLogIn() {
		Host.signIn("oli@logout.test", "secret1");
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sanzhonghuichuang", Context.MODE_PRIVATE);
		// Auto-login and remember-password are set, so the test shows that logout overrides both:
		// no password is kept and the next start stays on the login screen.
		prefs.edit().putBoolean("LOGIN_AUTO", true).putBoolean("REMEMBER_PASSWORD", true).commit();
		HomeActivity home = Host.launch(HomeActivity.class, new Intent());
		home.findViewById(R.id.home_v_setting).performClick();
		Host.run(500);
		home.fragSetting.getView().findViewById(R.id.fragment_settings_v_logoff).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.login_txv_sure).performClick();
		assertTrue(home.isFinishing());
		assertTrue(Host.next() instanceof LoginActivity);
		assertNull(prefs.getString("KEY_USER_PSW", null));

		Activity splash = Host.launch(LauchActivity.class, new Intent());
		// Host.grantAsked grants the permissions the splash screen asks for, so it can go on and
		// finish.
		Host.grantAsked(splash);
		Host.waitFor(splash::isFinishing, 5000);
		assertTrue(Host.next() instanceof LoginActivity);
	}

	/** The user pulls the list down from its top. */
	private static void pull(FragmentDevice devices) {
		long t = SystemClock.uptimeMillis();
		devices.listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// The up event comes 300 ms after the down and 1490 pixels lower, with no move events
		// between, and the list takes this as a pull.
		devices.listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 1500, 0));
	}
}
