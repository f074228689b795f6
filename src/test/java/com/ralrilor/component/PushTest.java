/*
 * Tests the push channel service and the alert screens it starts, running the app under
 * Robolectric against the server from Host.server(). login() goes through the login screen so that
 * the app itself starts the service, then waits until the server holds the IMEI as the user's
 * token. event() has the server push an event and waits until the app stores a new time for it in
 * preferences before collecting any screen it started. Every opened screen is kept in screens and
 * torn down in close(), along with the service. The last tests build the service directly and feed
 * threadRecvData.command codes and XML to check dispatch without a network.
 */
package com.ralrilor.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.dingbell.ralrilor.R;
import com.ralrilor.Host;
import com.ralrilor.activity.AltDlgLowBatteryInfoActivity;
import com.ralrilor.activity.AltDlgRequestShareActivity;
import com.ralrilor.activity.AltDlgRequestShareActivityREQ;
import com.ralrilor.activity.AltDlgRequestShareActivityTIMEOUT;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.LoginActivity;
import com.ralrilor.activity.PlayCallActivity;
import com.ralrilor.application.JNI;
import com.ralrilor.engine.UserEngine;
import com.ralrilor.util.BeanFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import stub.Backend;

/** The push channel and the alerts it brings, against the stand-in server (the other phone is played here). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * DEV is bound to each logged-in user. IMEI must end up as that user's token on the server.
	 * HOST is written as TMS_IP so the app connects to the local server.
	 */
	static final String DEV = "ML1758AA0000000100001", IMEI = "356938035643809", HOST = "127.0.0.1";
	private final Application app = RuntimeEnvironment.getApplication();
	private final Backend backend = Host.server().backend();
	/**
	 * Each screen collected by open() is kept here so close() can destroy it.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	/**
	 * Set by login() or built directly by a test; null when a test starts no service.
	 */
	private ServiceController<? extends android.app.Service> push;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Screens are destroyed before the service, so nothing started in one test carries into the
	 * next.
	 */
	@After
	public void close() {
		for (ActivityController<? extends Activity> c : screens)
			c.pause().stop().destroy();
		if (push != null)
			push.destroy();
	}

	/**
	 * The app's preferences, where it keeps the event times that event() watches, TMS_IP and
	 * isLogoff.
	 */
	SharedPreferences prefs() {
		return app.getSharedPreferences("sanzhonghuichuang", Context.MODE_PRIVATE);
	}

	/** Opens the screen the app started (waiting for a worker thread up to ms), as the system would; null when none. */
	Activity open(long ms) {
		// The intent is only peeked, so it stays queued for Host.open(). The wait covers screens
		// started from a worker thread.
		Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, ms);
		Intent intent = shadowOf(app).peekNextStartedActivity();
		// An intent without a component has no screen to build. It is consumed and the search runs
		// again with the same wait, so several in a row are skipped one by one.
		if (intent != null && intent.getComponent() == null) {
			shadowOf(app).getNextStartedActivity();
			return open(ms);	// 系统界面(如电池优化设置)，宿主不运行
		}
		ActivityController<? extends Activity> c = Host.open();
		if (c == null)
			return null;
		screens.add(c);
		return c.get();
	}

	/** The user logs in on the login screen of a phone whose IMEI can be read; the app starts the channel. */
	HomeActivity login(String account) {
		// The device is bound before login so the account has a device whose events it receives.
		backend.addUser(account, "pw");
		backend.bind(DEV, account);
		// Saved pictures go under PATH_APP, so a per-test temporary folder keeps them apart.
		LoginActivity.PATH_APP = tmp.getRoot().getPath();
		prefs().edit().putString("TMS_IP", HOST).commit();
		// The app reads the IMEI only with this permission granted; the value set here is the
		// token the server must later hold.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		LoginActivity login = Host.launch(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.login_edt_account)).setText(account);
		((EditText) login.findViewById(R.id.login_edt_pwd)).setText("pw");
		login.login(null);
		// The service starts asynchronously after login, so its start is awaited before
		// Host.service() takes it.
		Host.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 5000);
		push = Host.service();
		assertTrue(push.get() instanceof pushService);
		// open(0) does not wait; the home screen is expected to be queued already.
		HomeActivity home = (HomeActivity) open(0);
		// The token changes only once the channel has connected and registered, so this wait can
		// take up to 10 s.
		Host.waitFor(() -> IMEI.equals(backend.user(account).token), 10000);
		assertEquals(IMEI, backend.user(account).token);
		return home;
	}

	/** The stand-in's user sets off an event of the device; returns the screen the app opened for it, or null. */
	Activity event(String kind, String timeKey) {
		return event(DEV, kind, timeKey);
	}

	Activity event(String dev, String kind, String timeKey) {
		// String.valueOf turns a missing time into "null", so the comparison also works before any
		// event of this kind.
		String before = String.valueOf(prefs().getString(timeKey, null));
		// The server reports how many links it pushed to; exactly one link must carry the event.
		assertEquals("pushed to 1 link(s)", Host.server().command("event " + dev + " " + kind));
		Host.waitFor(() -> !before.equals(prefs().getString(timeKey, null)), 10000);
		// Motion events start no screen, so null is a valid result here.
		return open(1000);
	}

	/** The player that PlayCallActivity rings with, and the sound it was given. */
	static DataSource sound(Activity call) {
		// mp_wel is private, so it is read by reflection.
		return shadowOf((MediaPlayer) ReflectionHelpers.getField(call, "mp_wel")).getDataSource();
	}

	@Test
	public void channelComesUpAfterLoginAndReconnectsWhenDropped() {
		login("push1");
		// Login also leaves GuardService as the next started service.
		assertTrue(Host.service().get() instanceof GuardService);
		// The token is cleared so that seeing IMEI again proves a fresh registration after the
		// kick.
		backend.user("push1").token = null;
		assertEquals("closed 1 link(s)", Host.server().command("kick push1"));
		Host.waitFor(() -> IMEI.equals(backend.user("push1").token), 10000);
		assertEquals(IMEI, backend.user("push1").token);
		// 屏幕关闭时一像素界面保活，亮屏后关闭
		PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		// The power manager is set to off as well as the broadcast sent, so both agree that the
		// screen is off.
		shadowOf(power).turnScreenOn(false);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Activity pixel = open(1000);
		assertTrue(pixel instanceof OnePixelActivity);
		assertFalse(pixel.isFinishing());
		shadowOf(power).turnScreenOn(true);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// The main looper must handle the screen-on broadcast before the pixel screen can be
		// finishing.
		Host.run(100);
		assertTrue(pixel.isFinishing());
	}

	@Test
	public void doorbellPressRingsUnlessDoNotDisturb() {
		HomeActivity home = login("call1");
		Activity call = event("call", "CALL_TIME");
		assertTrue(call instanceof PlayCallActivity);
		assertEquals(DEV, call.getIntent().getStringExtra("DEVID"));
		// Ringing includes vibration.
		assertTrue(shadowOf((Vibrator) call.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// The setting switch on home turns do-not-disturb on. The next call push is still
		// recorded, since event() waits for CALL_TIME to change, but it opens no screen.
		home.findViewById(R.id.home_v_setting).performClick();
		Host.run(100);
		home.findViewById(R.id.img_switch).performClick();
		assertNull(event("call", "CALL_TIME"));
	}

	/** The motion notifications: titled with the device. */
	List<Notification> irNotes() {
		List<Notification> notes = new ArrayList<>();
		// Only notifications titled with DEV are counted, so those of other kinds are left out.
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (DEV.equals(n.extras.getString(Notification.EXTRA_TITLE)))
				notes.add(n);
		return notes;
	}

	@Test
	public void motionLowBatteryAndTheftAlarms() {
		login("alarm1");
		// Motion opens no screen; it posts one notification and saves a png under PATH_APP/DEV/ir/
		// and today's yyyyMMdd.
		assertNull(event("motion", "IR_TIME"));
		assertEquals(1, irNotes().size());
		File day = new File(LoginActivity.PATH_APP + "/" + DEV + "/ir/" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
		Host.waitFor(() -> day.list() != null && day.list().length == 1, 10000);
		assertTrue(day.list()[0].endsWith(".png"));
		// 13秒后未点击的通知改为打开保存的图片
		Host.run(13000);
		// The notification is read again after the delay; its intent now carries the saved file's
		// path as data.
		Intent view = shadowOf(irNotes().get(0).contentIntent).getSavedIntent();
		assertEquals(new File(day, day.list()[0]).getPath(), view.getData().getPath());

		// The battery event carries level 15, which the alert shows as "15%".
		Activity battery = event("battery 15", "DevBattery_TIME");
		assertTrue(battery instanceof AltDlgLowBatteryInfoActivity);
		assertTrue(String.join(" ", Host.texts(battery.getWindow().getDecorView())).contains("15%"));

		Uri alarm = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.alarm);
		// Robolectric's MediaPlayer needs media info registered for a source before it can play
		// it: 5000 ms long, with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarm), new ShadowMediaPlayer.MediaInfo(5000, 0));
		Activity theft = event("theft", "Antitheft_TIME");
		assertTrue(theft instanceof PlayCallActivity);
		assertTrue(Host.texts(theft.getWindow().getDecorView()).contains(app.getString(R.string.idoor_notice)));
		// A theft call rings with the raw alarm sound.
		assertEquals(DataSource.toDataSource(app, alarm), sound(theft));
	}

	@Test
	public void eachMotionNotificationOpensItsOwnDoorbell() {
		String other = "MY1760CC0000000100001";
		login("alarm2");
		// The second device is bound after login, to the same account.
		backend.bind(other, "alarm2");
		assertNull(event("motion", "IR_TIME"));
		// Both motion events share IR_TIME, so each waits for a newer time.
		assertNull(event(other, "motion", "IR_TIME"));
		List<String> opened = new ArrayList<>();
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			String title = n.extras.getString(Notification.EXTRA_TITLE);
			if (!DEV.equals(title) && !other.equals(title))
				continue;
			// Each notification's intent must name the device in its own title, so the two pushes
			// do not end up opening one doorbell.
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(title, open.getStringExtra("DEVID"));
			// The text is push_ir, then the device name, then a newline.
			assertEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(),
					app.getString(R.string.push_ir) + open.getStringExtra("DEVNAME") + "\n");
			opened.add(open.getStringExtra("DEVID"));
		}
		// Sorted so the check does not depend on notification order.
		Collections.sort(opened);
		assertEquals(List.of(DEV, other), opened);
	}

	/** A request of the other phone (the leaves after userId) to the stand-in server. */
	static String request(int cmd, String userId, String leaves) {
		// JNI.getString sends the XML with the code as a char and the payload length, and returns
		// the reply text.
		String xml = "<?xml version=\"1.0\"?><REQ><userId>" + userId + "</userId>" + leaves + "</REQ>";
		return JNI.getString(HOST, (char) cmd, xml, xml.length());
	}

	@Test
	public void shareRequestReachesTheOwnerWhoseAnswersReachTheServer() throws Exception {
		Function.userEngine = null;	// 进程刚启动，还没有接受过
		login("own4");
		String asker = backend.addUser("ask4", "pw");
		// The asker's push link receives the answers sent by the owner's app.
		DataInputStream askerLink = Host.pushLink(asker);
		String ask = "<devId>" + DEV + "</devId><ownerAccount>own4</ownerAccount>";
		assertTrue(request(0x8B, asker, ask).contains("<result>0</result>"));
		// 应用不在前台：通知栏，拒绝
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The app is not in front, so the request arrives as notification 0.
		Host.waitFor(() -> shadowOf(nm).getNotification(0) != null, 10000);
		// The custom view is inflated so its refuse button can be clicked as a user would.
		android.view.View note = shadowOf(nm).getNotification(0).contentView.apply(app, null);
		assertTrue(Host.texts(note).get(0).contains("ask4"));
		note.findViewById(R.id.btn_refuse).performClick();
		Host.run(100);
		assertNull(shadowOf(nm).getNotification(0));
		// Refusing sends the asker result 0 and removes the notification; accepting below sends
		// result 1.
		assertTrue(Host.pushed(askerLink, 142).contains("<result>0</result>"));
		// 应用在前台：弹窗，接受
		ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
		front.topActivity = new ComponentName(app, HomeActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(front));
		assertTrue(request(0x8B, asker, ask).contains("<result>0</result>"));
		Activity dialog = open(10000);
		assertTrue(dialog instanceof AltDlgRequestShareActivity);
		dialog.findViewById(R.id.altdlgrequestshare_txv_sure).performClick();
		assertTrue(Host.pushed(askerLink, 142).contains("<result>1</result>"));
		// The asker logs in with code 0x80 and gets its device list, which must now include DEV,
		// so the server recorded the share.
		String devices = request(0x80, "", "<account>ask4</account><password>pw</password>");
		assertTrue(devices.contains("<devId>" + DEV + "</devId><devName>Doorbell+0001</devName>"));
	}

	@Test
	public void theAskerIsToldTheAnswerOrTheTimeout() throws Exception {
		String owner = backend.addUser("own5", "pw");
		login("ask5");
		// Rebinding DEV to own5 after login() makes own5 the owner who is asked.
		backend.bind(DEV, "own5");
		UserEngine engine = BeanFactory.getEngineImpl(UserEngine.class, app);
		assertEquals(0, engine.requestShareDevice(DEV, "own5").getResultCode());
		// The owner answers with result 0, which the asker's screen reports as a refusal.
		request(0x8D, owner, "<devId>" + DEV + "</devId><askAccount>ask5</askAccount><result>0</result>");
		Activity told = open(10000);
		assertTrue(told instanceof AltDlgRequestShareActivityREQ);
		assertTrue(Host.texts(told.getWindow().getDecorView()).contains("own5 refused your request to share device " + DEV));
		// A 300 ms timeout makes the server time out the second request quickly; finally restores
		// 60000 for later tests.
		backend.shareTimeoutMs = 300;
		try {
			assertEquals(0, engine.requestShareDevice(DEV, "own5").getResultCode());
		} finally {
			backend.shareTimeoutMs = 60000;
		}
		assertTrue(open(10000) instanceof AltDlgRequestShareActivityTIMEOUT);
	}

	@Test
	public void theTimeoutAlertGivesBackTheRingerModeAndTheScreenLock() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The ringer is set to silent first, so the check shows the alert leaves the mode as it
		// found it.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		push = Robolectric.buildService(pushService.class).create();
		assertEquals(0, ((pushService) push.get()).new threadRecvData().command(143,
				"<PUSH><account>own7</account><devId>" + DEV + "</devId><time>1</time></PUSH>"));
		Activity alert = open(0);
		assertTrue(alert instanceof AltDlgRequestShareActivityTIMEOUT);
		alert.findViewById(R.id.altdlgrequestshare_txv_sure).performClick();
		// The alert is the only screen opened, so it is at index 0; it is destroyed before the
		// ringer mode and keyguard are checked.
		screens.remove(0).pause().stop().destroy();
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertTrue(shadowOf(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("")).isEnabled());
	}

	@Test
	public void dispatchDropsRepeatsAndAnswersUnknownCodesWithReconnect() {
		push = Robolectric.buildService(pushService.class).create();
		pushService.threadRecvData link = ((pushService) push.get()).new threadRecvData();
		String call = "<PUSH><devName>Door</devName><devId>" + DEV + "</devId><devDID>D</devDID><devType>01</devType>"
				+ "<event>call</event><time>1</time></PUSH>";
		// The same call with the same time is sent twice; the repeat is dropped and only one
		// PlayCallActivity starts.
		assertEquals(0, link.command(50, call));
		assertEquals(0, link.command(50, call));
		assertEquals(PlayCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedActivity());
		// 各类推送的时间分开去重；文本含antitheft即为防盗，不论推送码
		assertEquals(0, link.command(58, call.replace("call", "antitheft")));
		assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("isAntiThieft", false));
		assertEquals(0, link.command(46, "<PUSH><result>0</result></PUSH>"));
		// Code 99 gets -1, and so does the call payload sent under 56.
		assertEquals(-1, link.command(99, "<PUSH/>"));
		assertEquals(-1, link.command(56, call));
		// With isLogoff set, a new call (time 2, not a repeat) still returns 0 but starts no
		// screen.
		prefs().edit().putBoolean("isLogoff", true).commit();
		assertEquals(0, link.command(50, call.replace("<time>1", "<time>2")));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
