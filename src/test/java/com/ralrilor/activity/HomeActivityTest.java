/*
 * Launches the home screen with the stub server up and a fake device id granted, then drives it as
 * a user would: tab taps and swipes on the pager, the back key, the overlay permission prompt and
 * the store update offer. The overlay check and the update check both run as the screen starts. So
 * each test sets the overlay flag in ShadowSettings, or starts the store stub, before it calls
 * home. Results are read from Robolectric's records of dialogs, toasts and started intents.
 */
package com.ralrilor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dingbell.ralrilor.R;
import com.ralrilor.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import stub.StoreServer;

/** The home screen: its tabs, leaving it, and what it checks when it starts. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	private static HomeActivity home() {
		// Host.server() is called first so that the stub server exists before the screen starts.
		Host.server();
		// the host gives the phone's IMEI, which the home screen reads when it starts
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf((android.telephony.TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		return Host.launch(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
	}

	private static int blue(HomeActivity home) {
		// The selected tab's label is drawn in this color and the others are not, which is what
		// the checks compare.
		return home.getResources().getColor(R.color.my_blue);
	}

	@Test
	public void tabsFollowTapsAndSwipesAndBackTwiceLeaves() throws InterruptedException {
		ShadowSettings.setCanDrawOverlays(true);
		HomeActivity home = home();
		ViewPager pager = (ViewPager) home.findViewById(R.id.home_viewpager);
		TextView device = (TextView) home.findViewById(R.id.home_txv_device);
		TextView setting = (TextView) home.findViewById(R.id.home_txv_setting);
		home.findViewById(R.id.home_v_setting).performClick();
		Host.run(1000);
		// The setting tab is page 2 of the pager, and its fragment is resumed once it is shown.
		assertEquals(2, pager.getCurrentItem());
		assertEquals(blue(home), setting.getCurrentTextColor());
		assertTrue(home.fragSetting.isResumed());
		// a tap on the tab already shown, then a swipe back to the devices
		home.findViewById(R.id.home_v_message).performClick();
		home.findViewById(R.id.home_v_message).performClick();
		Host.run(1000);
		// The page reached by the taps is left by a fake drag to the right of 80% of the pager's
		// width, which moves back to the devices at page 0.
		assertTrue(pager.beginFakeDrag());
		pager.fakeDragBy(pager.getWidth() * 0.8f);
		pager.endFakeDrag();
		Host.run(1000);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(blue(home), device.getCurrentTextColor());
		assertFalse(blue(home) == setting.getCurrentTextColor());

		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first back press only shows the exit hint and keeps the screen open.
		assertEquals(home.getString(R.string.more_exit_app), ShadowToast.getTextOfLatestToast());
		Thread.sleep(4100); // the code reads the wall clock
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// More than four seconds after the hint, the second press counts as a new first press and
		// again does not finish.
		assertFalse(home.isFinishing());
		Host.run(1000);
		// Pressed about a second after the previous press, so it falls inside the window and
		// leaves.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());
	}

	@Test
	public void withoutOverlayPermissionTheStartAsksForItOnTheMakersScreen() {
		ShadowSettings.setCanDrawOverlays(false);
		HomeActivity home = home();
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		// Without the overlay permission, the start shows a dialog with the hint, and its positive
		// button opens the system's overlay settings for this package.
		assertEquals(home.getString(R.string.float_window_hint), shadowOf((AlertDialog) prompt).getMessage().toString());
		((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(100);
		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
		assertEquals("package:" + home.getPackageName(), asked.getDataString());
		// Finished so that the next launch starts a fresh home screen under the next maker.
		home.finish();

		ShadowBuild.setManufacturer("Meizu");
		home = home();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(100);
		asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// For this maker, the button opens the maker's own security app and passes the app's
		// package as the packageName extra.
		assertEquals("com.meizu.safe", asked.getComponent().getPackageName());
		assertEquals(home.getPackageName(), asked.getStringExtra("packageName"));

		ShadowSettings.setCanDrawOverlays(true);
		// With the permission granted, a new start must show no further dialog, so the count of
		// shown dialogs stays the same.
		int shown = ShadowDialog.getShownDialogs().size();
		home();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aNewerVersionInTheStoreIsOfferedAndNoStoreShowsNothing() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		// The store stub reports 1.0.1, and the offer's message must carry that version.
		StoreServer store = StoreServer.start("1.0.1");
		try {
			HomeActivity home = home();
			Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertNotNull(offer);
			assertEquals(home.getString(R.string.update_app_hint, "1.0.1"), shadowOf(offer).getMessage().toString());
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.run(100);
			Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			// The positive button opens the app's store page through a plain VIEW intent.
			assertEquals("https://play.google.com/store/apps/details?id=" + home.getPackageName(), open.getDataString());
		} finally {
			// Stopped in finally so that a failed check does not leave the store running for the
			// next test.
			store.stop();
		}
		// Clears the dialog record so that only dialogs from this second start are counted.
		ShadowDialog.reset();
		home();
		// The condition never holds, so this waits the full three seconds, which gives the update
		// check time to end with no store running.
		Host.waitFor(() -> false, 3000);
		assertEquals(0, ShadowDialog.getShownDialogs().size());
	}
}
