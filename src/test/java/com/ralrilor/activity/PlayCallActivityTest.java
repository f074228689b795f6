/*
 * Drives incoming calls on the call screen against the stub server's doorbells. It uses the
 * CallScreens helpers to ring and answer, and Robolectric shadows for the power state, audio,
 * vibration and started intents. Each test first arranges a doorbell's fields, such as battery,
 * delay, firmware or anti-theft. It then checks the screen, the doorbell record and the files the
 * call writes under the temporary folder. Every test ends by taking the controller through pause,
 * stop and destroy, and two of them time that teardown.
 */
package com.ralrilor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dingbell.ralrilor.R;
import com.ralrilor.Host;
import com.ralrilor.component.Net_Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;

import stub.Doorbell;

/** An incoming call as a call push starts it: ringing, answering, the live view and its controls, hanging up, a lost link. */
@RunWith(RobolectricTestRunner.class)
public class PlayCallActivityTest extends CallScreens {

	@Test
	public void aCallWhileTheScreenIsOffRingsAndOnceAnsweredShowsThePictureAndBatteryThenHangsUp() throws Exception {
		PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
		// The screen is reported off before ringing and back on right after, so the call starts
		// the see-through screen, which then finds the phone awake when it runs.
		shadowOf(power).setIsInteractive(false);
		boolean[] heard = {false};
		// The listener flags any audio written to an AudioTrack, which is how the doorbell's sound
		// is detected later.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard[0] = true);
		PlayCallActivity screen = ring("MY1760CC0000000100001");
		shadowOf(power).setIsInteractive(true);
		// the screen is off: the see-through screen wakes it and answers tag=true
		ShadowActivity.IntentForResult alphaAsked = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(PlayAlphaActivity.class.getName(), alphaAsked.intent.getComponent().getClassName());
		// The see-through screen is built from the exact intent the call asked for and finishes at
		// once. Its result is handed back by hand because Robolectric does not deliver it.
		Activity alpha = Robolectric.buildActivity(PlayAlphaActivity.class, alphaAsked.intent).setup().get();
		assertTrue(alpha.isFinishing());
		shadowOf(screen).receiveResult(alphaAsked.intent, shadowOf(alpha).getResultCode(), shadowOf(alpha).getResultIntent());
		// Once the result arrives, the call window shows over the lock screen, and the welcome
		// area stays visible while it rings.
		assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.relativeLayout_wlecome).getVisibility());
		Vibrator buzz = (Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE);
		// A repeat of 0 means the vibration pattern restarts from its first entry until it is
		// stopped.
		assertTrue(shadowOf(buzz).isVibrating() && shadowOf(buzz).getRepeat() == 0);

		answer(screen);
		// The battery icon becomes visible only once the answer has reached the device and its
		// state has come back, so it marks the call as connected.
		Host.waitFor(() -> screen.findViewById(R.id.battery0).getVisibility() == View.VISIBLE, 5000);
		Host.print(screen);
		assertEquals(View.GONE, screen.findViewById(R.id.relativeLayout_wlecome).getVisibility());
		// The doorbell's battery of 80, the level the low-battery test restores, shows as
		// battery3.
		assertEquals(R.drawable.battery3, shadowOf(((ImageView) screen.findViewById(R.id.battery0)).getDrawable()).getCreatedFromResId());
		assertTrue(bell.sound);
		// the doorbell's sound reaches the speaker
		Host.waitFor(() -> heard[0], 3000);
		assertTrue(heard[0]);
		// the live picture: the first frame drawn, kept as the device's thumbnail
		File thumb = new File(tmp.getRoot(), bell.id + "/thumbnail.png");
		Host.waitFor(thumb::exists, 3000);
		Bitmap first = BitmapFactory.decodeFile(thumb.getPath());
		assertEquals(320, first.getWidth());
		assertEquals(240, first.getHeight());
		// the network rate, from the service the call started
		Intent speed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Net_Service.class.getName(), speed.getComponent().getClassName());
		Robolectric.buildService(Net_Service.class, speed).create();
		Host.run(1100);
		assertTrue(((TextView) screen.findViewById(R.id.speed)).getText().toString().endsWith("KB/s"));

		screen.findViewById(R.id.btn_exit).performClick();
		assertTrue(screen.isFinishing());
		long start = System.currentTimeMillis();
		call.pause().stop().destroy();
		// Teardown must end within three seconds, so closing the link cannot block on the device.
		assertTrue("teardown took " + (System.currentTimeMillis() - start) + " ms", System.currentTimeMillis() - start < 3000);
	}

	@Test
	public void aLostLinkEndsTheCallWithItsMessage() {
		PlayCallActivity screen = answered("MY1760CC0000000100001");
		// The stub drops the link, and the screen shows a loading dialog with the timeout message.
		// It stays open for three more seconds and then finishes.
		Host.server().command("drop " + bell.id);
		Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoadingDialog && ShadowDialog.getLatestDialog().isShowing(), 3000);
		TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.loading_txv_msg);
		assertEquals(screen.getString(R.string.device_timeout_and_shut_down), msg.getText().toString());
		assertFalse(screen.isFinishing());
		Host.run(3000);
		assertTrue(screen.isFinishing());
		call.pause().stop().destroy();
	}

	@Test
	public void theCallControlsSnapRecordMuteTalkGoFullScreenGuardAndUpgradeOnExit() throws Exception {
		ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					// The sleep is size / 16 ms, which is 16000 bytes a second, so a 1600-byte
					// read sleeps 100 ms.
					Thread.sleep(size / 16);	// 8000 samples of 2 bytes a second, as a microphone gives them
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		Doorbell d = Host.server().backend().device("ML1758AA0000000100001");
		// With anti-theft off and a newer latest firmware than the installed one, the call raises
		// two prompts: turn anti-theft on during the call, and upgrade on leaving.
		d.theft = "0";
		d.firmware = "ML_1758_V1.0.3.bin";
		d.latest = "ML_1758_V1.0.4.bin";
		PlayCallActivity screen = answered(d.id);
		// Snapshots and recordings go into folders named by today's date, under the device id.
		String date = new SimpleDateFormat("yyyyMMdd").format(new Date());

		// anti-theft is off on this model: the call offers to turn it on
		Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.login_txv_sure) != null, 3000);
		ShadowDialog.getLatestDialog().findViewById(R.id.login_txv_sure).performClick();
		Host.waitFor(() -> toast(screen).equals(screen.getString(R.string.device_open_theft)), 3000);
		assertEquals("1", d.theft);

		screen.findViewById(R.id.btn_snap).performClick();
		File pics = new File(tmp.getRoot(), d.id + "/pic/" + date);
		Host.waitFor(() -> toast(screen).equals(screen.getString(R.string.snapshot_ok)), 3000);
		assertEquals(1, pics.list().length);
		// A snapshot is a single PNG named by six digits, at the 320-pixel frame width.
		assertTrue(pics.list()[0].matches("\\d{6}\\.png"));
		assertEquals(320, BitmapFactory.decodeFile(pics.listFiles()[0].getPath()).getWidth());

		screen.findViewById(R.id.btn_record).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_timer).getVisibility());
		File videos = new File(tmp.getRoot(), d.id + "/video/" + date);
		FilenameFilter aviName = (dir, name) -> name.matches("\\d{6}\\.avi");
		// recording until the file holds more than one frame
		Host.waitFor(() -> videos.listFiles(aviName) != null && videos.listFiles(aviName).length == 1
				&& videos.listFiles(aviName)[0].length() > 320 * 240 * 3 * 2, 10000);
		screen.findViewById(R.id.btn_record).performClick();
		Host.waitFor(() -> screen.findViewById(R.id.tv_timer).getVisibility() == View.GONE, 3000);
		// Stopping leaves two files in the folder: the avi and its -thumbnail.png.
		assertEquals(2, videos.list().length);
		File avi = videos.listFiles(aviName)[0];
		assertTrue(avi.length() > 320 * 240 * 3 * 2);
		assertTrue(new File(avi.getPath().replace(".avi", "-thumbnail.png")).exists());

		screen.findViewById(R.id.music_mute).performClick();
		// The first mute tap turns the doorbell's sound off, and the second turns it back on.
		Host.waitFor(() -> !d.sound, 3000);
		screen.findViewById(R.id.music_mute).performClick();
		Host.waitFor(() -> d.sound, 3000);

		long talked = d.talkBytes;
		View speak = screen.findViewById(R.id.btn_speak);
		long t = SystemClock.uptimeMillis();
		speak.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(screen.getString(R.string.release_to_cancel), ((TextView) screen.findViewById(R.id.hold_to_talk)).getText().toString());
		// At 16000 bytes a second from the fake microphone, 800 bytes take about 50 ms of holding,
		// so the wait shows that talk audio reaches the device while the button is held.
		Host.waitFor(() -> d.talkBytes > talked + 800, 3000);
		speak.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(d.talkBytes > talked + 800);

		screen.findViewById(R.id.full_screen).performClick();
		// Full screen asks for landscape. The configuration is changed by hand because Robolectric
		// does not rotate on request, and after that the bottom bar gives way to the landscape
		// controls. Back then returns to portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+land");
		call.configurationChange();
		assertEquals(View.GONE, screen.findViewById(R.id.LinearLayout_buttom).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.id_buttom_three).getVisibility());
		screen.onBackPressed();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+port");
		call.configurationChange();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.LinearLayout_buttom).getVisibility());

		// the server has newer firmware: leaving offers the upgrade, which the device starts
		screen.findViewById(R.id.btn_exit).performClick();
		// With newer firmware on the server, exit shows a dialog instead of finishing; confirming
		// it finishes the screen, and the doorbell records the new firmware.
		assertFalse(screen.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.login_txv_sure).performClick();
		assertTrue(screen.isFinishing());
		assertEquals("ML_1758_V1.0.4.bin", d.firmware);
		call.pause().stop().destroy();
	}

	@Test
	public void hangingUpWhileTheDeviceIsSlowToAnswerDoesNotHang() {
		Doorbell d = Host.server().backend().device("MY1760CC0000000100001");
		// The doorbell holds its replies for five seconds, longer than the three-second teardown
		// limit below, so a teardown that waited on the reply would fail the check.
		d.delayMs = 5000;
		try {
			PlayCallActivity screen = ring(d.id);
			View cancel = screen.findViewById(R.id.cancle);
			// Sliding the cancel button left, from 100 to 80, hangs up while the answer is still
			// pending.
			for (int x : new int[] { 100, 80 }) {
				long t = SystemClock.uptimeMillis();
				cancel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 400, 0));
				Host.run(20);
			}
			assertTrue(screen.isFinishing());
			long start = System.currentTimeMillis();
			call.pause().stop().destroy();
			assertTrue("teardown took " + (System.currentTimeMillis() - start) + " ms", System.currentTimeMillis() - start < 3000);
		} finally {
			// Restored in finally because the doorbell record is shared with later tests.
			d.delayMs = 0;
		}
	}

	@Test
	public void aLowBatteryWarnsAndAnAlmostEmptyOneEndsTheCall() {
		Doorbell d = Host.server().backend().device("MY1760CC0000000100001");
		try {
			// At 15, the battery icon is battery0 and a warning dialog appears, but the call stays
			// on.
			d.battery = 15;
			PlayCallActivity screen = answered(d.id);
			assertEquals(R.drawable.battery0, image(screen, R.id.battery0));
			assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.login_txv_sure) != null);
			assertFalse(screen.isFinishing());
			call.pause().stop().destroy();

			// At 2, the call connects and then ends by itself after three seconds.
			d.battery = 2;
			PlayCallActivity second = answered(d.id);
			assertFalse(second.isFinishing());
			Host.run(3000);
			assertTrue(second.isFinishing());
			call.pause().stop().destroy();
		} finally {
			// 80 is restored so that later tests see the usual battery level.
			d.battery = 80;
		}
	}
}
