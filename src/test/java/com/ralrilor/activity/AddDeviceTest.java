package com.ralrilor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dingbell.ralrilor.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralrilor.Host;
import com.ralrilor.application.Config;
import com.ralrilor.application.Device;
import com.ralrilor.engine.UserEngine;
import com.ralrilor.util.BeanFactory;
import com.ralrilor.zxing.CameraManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.nio.file.Files;
import java.util.Arrays;

import stub.StubServer;

/** Adding a device (scanned or typed id, set up through its hotspot), setting up its Wi-Fi again, asking for a share. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
	/**
	 * Three ids of the same 21-character form. NEW is bound to nobody, MINE is bound to the test's
	 * own user by loadDevices, and OTHERS is either bound to another user or put in the local
	 * list, depending on the test.
	 */
	private static final String NEW = "ML1758AA0000000300003", MINE = "ML1758AA0000000200002", OTHERS = "ML1758AA0000000100001";
	private StubServer server;
	private Context app;
	private WifiManager wifi;
	/**
	 * Network id that addNetwork returned for HomeNet, compared after a failed set-up to check
	 * that the phone was handed back to it.
	 */
	private int home;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		app = RuntimeEnvironment.getApplication();
		// A fresh temporary directory is used as the app's file root in each run.
		LoginActivity.PATH_APP = Files.createTempDirectory("app").toString();
		Config.deviceList.clear();
		// Gives every media source a blank MediaInfo, so the beep played on a successful scan can
		// be prepared under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());	// the scan's beep
		// the phone is on its home network
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration net = new WifiConfiguration();
		// WifiConfiguration SSIDs carry quotes; follow() strips them again before it connects.
		net.SSID = "\"HomeNet\"";
		home = wifi.addNetwork(net);
		connect(home, "HomeNet");
	}

	@Test
	public void aScannedDeviceIsSetUpThroughItsHotspotAndShowsInTheList() throws Exception {
		logIn("adder");
		server.backend().bind(NEW, null);
		// Built with a controller rather than Host.launch, so the same home screen can be paused,
		// stopped and later restarted around the scan.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		home.get().findViewById(R.id.btn_add).performClick();
		// Home goes to the background while the scanner is in front, and the restart at the end is
		// what the list check relies on.
		home.pause().stop();
		scan((MipCaptureActivity) Host.next(), qr(NEW));
		Activity prompt = Host.next();
		assertTrue(prompt instanceof ManagerWiFiPromptActivity);
		assertEquals(app.getString(R.string.apwifipwd_setOK2), setUpWifi(prompt, NEW, "secret"));
		// Set-up also records a time zone on the backend, which is checked only for presence.
		assertTrue(server.backend().timeZone(NEW) != null);
		assertEquals("HomeNet", server.backend().device(NEW).ssid);
		assertEquals("secret", server.backend().device(NEW).wifiPassword);
		assertEquals("adder", server.backend().device(NEW).owner().account);
		home.restart().start().resume();
		// Gives the restarted home screen 100 ms to fill its device list before its texts are
		// read.
		Host.run(100);
		assertTrue(Host.texts(home.get().findViewById(R.id.fragment_device_listview)).toString().contains("Doorbell 0003"));
	}

	@Test
	public void theWifiOfAnAddedDeviceIsSetUpAgainFromItsSettings() throws Exception {
		loadDevices(logIn("rewirer"), MINE);
		// Position 0 is the only device, the one loadDevices put in deviceList.
		Activity settings = Host.launch(DerviceSettingActivity.class, new Intent().putExtra("position", 0));
		settings.findViewById(R.id.ipc_setting_v_wifi).performClick();
		assertEquals(app.getString(R.string.apwifipwd_setOK2), setUpWifi(Host.next(), MINE, "newpass"));
		assertEquals("newpass", server.backend().device(MINE).wifiPassword);
		assertTrue(server.backend().device(MINE).online);
		assertEquals("rewirer", server.backend().device(MINE).owner().account);
	}

	@Test
	public void theSetUpGoesOnWhenWifiCanBeTurnedOnAfterTheSettings() throws Exception {
		loadDevices(logIn("switcher"), MINE);
		// The device is put into set-up mode first, because this test enters the set-up screen
		// directly without the prompt that setUpWifi would use.
		server.command("setup " + MINE);
		wifi.setWifiEnabled(false);
		// With Wi-Fi off and not switchable, the set-up screen shows a dialog that sends the user
		// to the system settings.
		shadowOf(wifi).setWifiModifiable(false);
		Activity config = Host.launch(ManagerWiFiConfigActivity.class, new Intent().putExtra("SSID", "HomeNet")
				.putExtra("PWD", "pass2").putExtra("devType", "01").putExtra("devid", MINE).putExtra("configWifi", true));
		ShadowDialog.getLatestDialog().findViewById(R.id.login_txv_set).performClick();
		// Wi-Fi becomes switchable again, and the settings screen comes back with RESULT_CANCELED,
		// as pressing back would; the set-up must carry on from there.
		shadowOf(wifi).setWifiModifiable(true);
		shadowOf(config).receiveResult(shadowOf(config).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(app.getString(R.string.apwifipwd_setOK2), configure(config));
		assertEquals("pass2", server.backend().device(MINE).wifiPassword);
	}

	@Test
	public void aScannedShareCodeAsksItsOwnerForAShare() throws Exception {
		// the owner's phone shows the share code of a device whose id differs from another's only after 16 characters
		String twin = "ML1758AA0000000299999";
		// loadDevices binds twin to owner6 and lists it, so settings position 0 is twin.
		loadDevices(logIn("owner6"), twin);
		Activity settings = Host.launch(DerviceSettingActivity.class, new Intent().putExtra("position", 0));
		settings.findViewById(R.id.ipc_setting_code_share).performClick();
		ImageView code = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.img_qr);
		Bitmap shown = ((BitmapDrawable) code.getDrawable()).getBitmap();
		// The owner's push link is opened before the request is made, so the message pushed for it
		// can be read afterwards.
		DataInputStream ownersLink = Host.pushLink(server.backend().user("owner6").userId);
		// another user scans it on this phone
		logIn("asker6");
		// Cleared so that the asker's list does not already hold twin, which would be refused as
		// already listed.
		Config.deviceList.clear();
		MipCaptureActivity capture = Host.launch(MipCaptureActivity.class, new Intent());
		// The bitmap taken from the owner's share dialog is scanned, not a freshly encoded code,
		// so the image the app draws is what gets decoded.
		scan(capture, shown);
		Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text) != null, 5000);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) ask.findViewById(R.id.dialog_text)).getText().toString().contains("owner6"));
		ask.findViewById(R.id.altdlgrequestshare_txv_sure).performClick();
		Host.waitFor(capture::isFinishing, 5000);
		assertEquals(app.getString(R.string.send_requestOk), ShadowToast.getTextOfLatestToast());
		String pushed = Host.pushed(ownersLink, 140);
		// The full 21-character id of twin must appear, so a request naming MINE, which shares its
		// first 16 characters, would fail here.
		assertTrue(pushed, pushed.contains("<askAccount>asker6</askAccount><devId>" + twin + "</devId>"));
		ownersLink.close();
	}

	@Test
	public void idsOfTheWrongFormOrAlreadyListedAreRefused() throws Exception {
		logIn("checker");
		// OTHERS is only put in the local list and is not bound on the server, so the refusals
		// below come from the already-listed check.
		Device listed = new Device();
		listed.setID(OTHERS);
		Config.deviceList.add(listed);
		// 16 characters instead of 21 is refused as the wrong form, with no next screen.
		assertNull(typed("ML1758AA00000003"));
		assertEquals(app.getString(R.string.scan_input_deviceid), ShadowToast.getTextOfLatestToast());
		// The right length with a different two-letter start is refused the same way.
		assertNull(typed("XY1758AA0000000300003"));
		assertEquals(app.getString(R.string.scan_input_deviceid), ShadowToast.getTextOfLatestToast());
		// An id already in deviceList is refused with send_requestErr, both typed and scanned.
		assertNull(typed(OTHERS));
		assertEquals(app.getString(R.string.send_requestErr), ShadowToast.getTextOfLatestToast());
		scan(Host.launch(MipCaptureActivity.class, new Intent()), qr(OTHERS));
		assertEquals(app.getString(R.string.send_requestErr), ShadowToast.getTextOfLatestToast());
		// This 16-character code starting "MY" gets the gateway toast rather than the wrong-form
		// one.
		scan(Host.launch(MipCaptureActivity.class, new Intent()), qr("MY1760CC00000001"));
		assertEquals(app.getString(R.string.scan_gateway_qr), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDeviceBoundToAnotherUserIsRefusedAfterItsSetUp() throws Exception {
		logIn("late");
		server.backend().addUser("first", "pw");
		server.backend().bind(OTHERS, "first");
		// Typing an id bound to another user still reaches the prompt; the refusal only comes once
		// set-up has run, and the binding stays with the first owner.
		Activity prompt = typed(OTHERS);
		assertEquals(app.getString(R.string.apwifipwd_setERR), setUpWifi(prompt, OTHERS, "secret"));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.send_requestErr)));
		assertEquals("first", server.backend().device(OTHERS).owner().account);
	}

	@Test
	public void theSetUpFailsWithoutAServerAddressOrAnAnswerOnTheHotspot() throws Exception {
		logIn("failer");
		Intent setUp = new Intent(app, ManagerWiFiConfigActivity.class).putExtra("SSID", "HomeNet").putExtra("PWD", "")
				.putExtra("devType", "01").putExtra("devid", NEW);
		// no server address: it ends at once, the phone never leaves its network
		app.getSharedPreferences("sanzhonghuichuang", Context.MODE_PRIVATE).edit().remove("TMS_IP").commit();
		// With TMS_IP removed, the screen shows the error text straight away.
		assertEquals(app.getString(R.string.apwifipwd_setERR), configure(Host.launch(ManagerWiFiConfigActivity.class, setUp)));
		assertEquals(home, wifi.getConnectionInfo().getNetworkId());
		// no device in set-up mode on the hotspot: the rounds run out (the first 97 of 300 ms pass as the last ones do)
		logIn("failer");
		Activity config = Host.launch(ManagerWiFiConfigActivity.class, setUp);
		// The field is set by reflection after launch and before configure() focuses the window,
		// so the shorter value is used in every round.
		ReflectionHelpers.setField(config, "peiziTimeOut", 97);
		assertEquals(app.getString(R.string.apwifipwd_setERR), configure(config));
		// After the failure, the network the app enabled last is home again, so the phone is
		// handed back.
		assertEquals(home, (int) shadowOf(wifi).getLastEnabledNetwork().first);
	}

	/** A user of the stand-in server, logged in on this phone. */
	private String logIn(String account) {
		// Every account uses the same password "pw", which loadDevices repeats in its own login
		// call.
		Host.signIn(account, "pw");
		return account;
	}

	/** The user owns the device; the device list is the one the login gives. */
	private void loadDevices(String account, String devId) {
		server.backend().bind(devId, account);
		// Logs in through the UserEngine from BeanFactory and appends the devices it returns, so
		// settings position 0 refers to devId.
		Config.deviceList.addAll(BeanFactory.getEngineImpl(UserEngine.class, app).login(account, "pw").getDevices());
	}

	/** The id typed on the manual-entry screen; returns the screen that follows (null if none). */
	private Activity typed(String id) {
		MipCaptureActivity capture = Host.launch(MipCaptureActivity.class, new Intent());
		// The hand view opens the manual-entry screen, taken next as an activity.
		capture.findViewById(R.id.hand).performClick();
		Activity hand = Host.next();
		((EditText) hand.findViewById(R.id.hand_edt)).setText(id);
		hand.findViewById(R.id.hand_btn_sure).performClick();
		// Robolectric does not pass a finished activity's result back by itself, so the manual
		// screen's result code and intent are delivered to the capture screen here.
		shadowOf(capture).receiveResult(hand.getIntent(), shadowOf(hand).getResultCode(), shadowOf(hand).getResultIntent());
		// After 100 ms, whatever the capture screen started is returned, or null when the typed id
		// was refused.
		Host.run(100);
		return Host.next();
	}

	/** The user puts the device into set-up mode and goes through the prompt and the network screen; returns the outcome. */
	private String setUpWifi(Activity prompt, String devId, String password) {
		server.command("setup " + devId);
		Host.run(6000);
		prompt.findViewById(R.id.config_btn).performClick();
		Activity input = Host.next();
		// The network screen is prefilled with the SSID the phone is on, HomeNet from setUp.
		assertEquals("HomeNet", ((EditText) input.findViewById(R.id.ssid_edit)).getText().toString());
		((EditText) input.findViewById(R.id.pwd_edit)).setText(password);
		input.findViewById(R.id.confg_btn).performClick();
		return configure(Host.next());
	}

	/** The set-up screen, focused, runs with the phone joining the networks it enables; returns the outcome it shows. */
	private String configure(Activity config) {
		// Window focus is given by a direct call; the wait below then polls follow() until an
		// outcome shows.
		config.onWindowFocusChanged(true);
		TextView note = (TextView) config.findViewById(R.id.connect_note);
		String ok = app.getString(R.string.apwifipwd_setOK2), err = app.getString(R.string.apwifipwd_setERR);
		// follow() runs on every poll and always returns true, so the phone keeps joining each
		// network the screen enables, first the hotspot and then home. The wait ends on either
		// outcome text, or after 20 s.
		Host.waitFor(() -> follow() && (ok.equals(note.getText().toString()) || err.equals(note.getText().toString())), 20000);
		return note.getText().toString();
	}

	/** The camera sees the code in one preview frame. */
	private static void scan(MipCaptureActivity capture, Bitmap code) {
		Dialog shown = ShadowDialog.getLatestDialog();
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
		// Robolectric's fake surface holder only collects callbacks, so the creation of the
		// preview surface is reported to each of them here.
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(preview.getHolder());
		}
		// The camera permission is granted only after the surface exists, and the camera is then
		// read from CameraManager.
		Host.grantAsked(capture);
		// The camera field is read from CameraManager's instance by reflection, to reach its
		// shadow's preview callback and its preview size.
		Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An NV21 frame is width*height luminance bytes followed by half as many chroma bytes; for
		// example, 640x480 gives 307200 + 153600 = 460800.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// 0xff makes the whole luminance plane white. Only that plane is then written, with the
		// low byte of each ARGB pixel: black 0xff000000 becomes 0x00 and white 0xffffffff becomes
		// 0xff.
		Arrays.fill(nv21, (byte) 0xff);
		// Centres the code in the frame; for example, a 300-wide code in a 640-wide frame starts
		// at x = 170. This assumes the code fits inside the preview.
		int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				// Row-major luminance index: row (top + y) times the frame width, plus the column.
				nv21[(top + y) * size.width + left + x] = (byte) code.getPixel(x, y);
			}
		}
		shadowOf(camera).invokePreviewCallback(nv21);
		// Done when the capture screen finishes or when a dialog other than the one shown before
		// the scan appears, up to 5 s.
		Host.waitFor(() -> capture.isFinishing() || ShadowDialog.getLatestDialog() != shown, 5000);
	}

	private static Bitmap qr(String text) throws Exception {
		// QRCodeWriter returns a 300x300 matrix, quiet margin included, which is copied into
		// opaque black and white pixels.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 300; x++) {
				b.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
			}
		}
		return b;
	}

	/** The phone's Wi-Fi as the system runs it: it joins the network the app enabled last. Always true. */
	private boolean follow() {
		Pair<Integer, Boolean> last = shadowOf(wifi).getLastEnabledNetwork();
		// Acts only when the last enabled network differs from the current one, so repeated polls
		// do not broadcast again. last.first is unboxed for the != comparison.
		if (last != null && last.first != wifi.getConnectionInfo().getNetworkId()) {
			String ssid = shadowOf(wifi).getWifiConfiguration(last.first).SSID;
			// Strips the quotes that WifiConfiguration keeps, so "\"HomeNet\"" becomes "HomeNet".
			connect(last.first, ssid.substring(1, ssid.length() - 1));
		}
		return true;
	}

	/**
	 * Sets both WifiManager's connection info and ConnectivityManager's Wi-Fi state to connected,
	 * then broadcasts NETWORK_STATE_CHANGED_ACTION, so receivers see the switch to the given
	 * network.
	 */
	private void connect(int id, String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setNetworkId(id);
		shadowOf(wifi).setConnectionInfo(info);
		NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, net));
	}
}
