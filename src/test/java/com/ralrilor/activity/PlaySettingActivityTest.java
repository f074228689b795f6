/*
 * Drives the settings screen opened from a call, from start to finish. The test sets a backend
 * doorbell's motion, anti-theft and firmware fields, answers a call from it with the CallScreens
 * helpers and opens the settings from the call screen. It then clicks each control and checks both
 * what the screen shows and the doorbell fields the app writes back. The screen fills itself
 * asynchronously, so each step waits with Host.waitFor before asserting. Last, it returns to the
 * call and checks that the call takes up sound again and stays open.
 */
package com.ralrilor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dingbell.ralrilor.R;
import com.ralrilor.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import stub.Doorbell;

/** The device settings, opened during a call. */
@RunWith(RobolectricTestRunner.class)
public class PlaySettingActivityTest extends CallScreens {

	@Test
	public void theSettingsDuringACallShowTheDeviceAndSwitchPirSensitivityAntiTheftFormatAndUpgrade() {
		Doorbell d = Host.server().backend().device("ML1758AA0000000200002");
		// With theft and pir at "1", both switches start on. A firmware file older than latest
		// gives the screen a version to show, V1.0.4, cut from the file name, and an upgrade to
		// offer.
		d.theft = "1";
		d.pir = "1";
		d.firmware = "ML_1758_V1.0.4.bin";
		d.latest = "ML_1758_V1.0.5.bin";
		PlayCallActivity screen = answered(d.id);
		screen.findViewById(R.id.btn_setting).performClick();
		ActivityController<PlaySettingActivity> settings = open(PlaySettingActivity.class);
		PlaySettingActivity set = settings.get();
		TextView version = set.findViewById(R.id.tv_play_setting_version);
		// The version text is the sign that the device's settings have arrived; without this wait
		// the assertions below would read empty views.
		Host.waitFor(() -> version.getText().length() > 0, 3000);
		Host.print(set);
		assertEquals("V1.0.4", version.getText().toString());
		assertTrue(((TextView) set.findViewById(R.id.tv_play_setting_capacity)).getText().toString().endsWith("14.8GB"));
		// img_switch follows pir and img_switch2 follows theft, as the clicks below confirm.
		assertEquals(R.drawable.switch_on, image(set, R.id.img_switch));
		assertEquals(R.drawable.switch_on, image(set, R.id.img_switch2));
		assertEquals(View.VISIBLE, set.findViewById(R.id.clear_sd_card).getVisibility());

		// Turning motion off writes "0" and hides the sensitivity choices, and turning it on
		// writes "1" again; picking high_sense then makes pir "3".
		set.findViewById(R.id.img_switch).performClick();
		Host.waitFor(() -> image(set, R.id.img_switch) == R.drawable.switch_off, 3000);
		assertEquals("0", d.pir);
		assertEquals(View.GONE, set.findViewById(R.id.play_setting_sensitivity).getVisibility());
		set.findViewById(R.id.img_switch).performClick();
		Host.waitFor(() -> image(set, R.id.img_switch) == R.drawable.switch_on, 3000);
		assertEquals("1", d.pir);
		set.findViewById(R.id.high_sense).performClick();
		// High sensitivity changes no switch image, so the wait is on the backend field.
		Host.waitFor(() -> "3".equals(d.pir), 3000);
		set.findViewById(R.id.img_switch2).performClick();
		Host.waitFor(() -> image(set, R.id.img_switch2) == R.drawable.switch_off, 3000);
		assertEquals("0", d.theft);

		set.findViewById(R.id.clear_sd_card).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.login_txv_sure).performClick();
		// The success toast is the only visible result of clearing the card.
		Host.waitFor(() -> toast(set).equals(set.getString(R.string.clear_success)), 3000);

		set.findViewById(R.id.play_setting_update).performClick();
		// The upgrade confirmation is awaited because it may not be shown yet when the click
		// returns.
		Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.login_txv_sure) != null, 3000);
		ShadowDialog.getLatestDialog().findViewById(R.id.login_txv_sure).performClick();
		assertEquals("ML_1758_V1.0.5.bin", d.firmware);

		// back to the call, which takes up the picture and sound again
		d.sound = false;
		// Robolectric does not carry the result back by itself, so after settings finishes the
		// test hands the call screen the canceled result.
		set.goBack(null);
		assertTrue(set.isFinishing());
		shadowOf(screen).receiveResult(new Intent(screen, PlaySettingActivity.class), Activity.RESULT_CANCELED, null);
		// sound was set to false before leaving, so its turning true shows that the call asked for
		// sound again after the result.
		Host.waitFor(() -> d.sound, 3000);
		assertFalse(screen.isFinishing());
		// Both controllers are torn down so no activity outlives the test.
		settings.pause().stop().destroy();
		call.pause().stop().destroy();
	}
}
