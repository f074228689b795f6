/*
 * Robolectric tests of the update SDK's check, dialog, download and install flow against a local
 * UpdateServer. Each test starts with the SDK's singletons cleared, a Wi-Fi network and a server
 * offering version 2.0. checkUpdate repeats the app's setup and waits for the listener's result
 * code. acceptUpdate then presses the dialog's positive button and waits for the install-complete
 * broadcast. waitFor plays the system's part by running the main looper and each service the SDK
 * starts, so the download can advance on its threads.
 */
package com.iflytek.autoupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dingbell.ralrilor.R;
import com.iflytek.autoupdate.app.AppInfo;
import com.iflytek.autoupdate.app.UpdateChecker;
import com.iflytek.autoupdate.download.DownloadController;
import com.iflytek.autoupdate.download.DownloadManager;
import com.iflytek.autoupdate.download.DownloadTask;
import com.iflytek.autoupdate.download.DownloadTaskStore;
import com.iflytek.autoupdate.download.InstallActions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.UpdateServer;

/** The update SDK as HomeActivity.IFlytekcheckUpdateApp starts it, against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	private Application app;
	private Activity home;
	private UpdateServer server;
	private IFlytekUpdate updManager;
	/**
	 * Null until the listener runs; checkUpdate resets it, so each wait is for a fresh callback.
	 */
	private Integer code;
	private UpdateInfo info;
	/**
	 * Every intent the DownloadController listener receives, in order of arrival; last picks from
	 * these.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Built on the first service start and reused for later ones, so one service instance gets all
	 * start commands, each with the next startId.
	 */
	private ServiceController<IFlytekDownloadService> service;
	private int startId;

	/** HomeActivity's listener: shows the update when there is one */
	private final IFlytekUpdateListener updateListener = (errorcode, result) -> {
		code = errorcode;
		info = result;
		// A dialog is shown only for result code 0 with an update type other than NoNeed, so
		// resultCodes expects none for a server offering 1.0.
		if (errorcode == 0 && result != null && result.getUpdateType() != UpdateType.NoNeed) {
			updManager.showUpdateInfo(home, result);
		}
	};

	@Before
	public void setUp() throws Exception {
		// Cleared before every test, so no SDK object from an earlier test is reused.
		newProcess();
		app = RuntimeEnvironment.getApplication();
		home = Robolectric.buildActivity(Activity.class).setup().get();
		network(ConnectivityManager.TYPE_WIFI);
		server = new UpdateServer(2, "2.0");
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** the SDK's singletons live as long as the process */
	private static void newProcess() throws Exception {
		// Sets the static field named instance to null in each of these classes by reflection, so
		// the next getInstance builds a new object, as after a restart; a class without that field
		// makes this throw NoSuchFieldException.
		for (Class<?> c : new Class<?>[] { IFlytekUpdate.class, AppInfo.class, UpdateChecker.class,
				DownloadController.class, DownloadManager.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	private void network(int type) {
		NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		// The result of the check depends on the active network type, since update_wifi is set to
		// true; resultCodes switches it to mobile.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(net);
	}

	/** HomeActivity.IFlytekcheckUpdateApp */
	private void checkUpdate() {
		code = null;
		updManager = IFlytekUpdate.getInstance(home.getApplicationContext());
		updManager.setDebugMode(false);
		updManager.setParameter("update_wifi", "true");
		updManager.setParameter("update_icon", "true");
		updManager.setParameter("update_style", "dialog");
		updManager.autoUpdate(home, updateListener);
		// autoUpdate answers on other threads through the main looper, so the test waits for the
		// listener to set code.
		waitFor(() -> code != null);
	}

	/** runs the main looper and the services the app started until done */
	private void waitFor(BooleanSupplier done) {
		// After 20 seconds the loop stops and the assertion fails with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Intent started;
			// Takes every service start queued since the last round, before the looper runs, so a
			// download started by a click or broadcast begins in the same round.
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				if (service == null) {
					service = Robolectric.buildService(IFlytekDownloadService.class, started).create();
				}
				service.withIntent(started).startCommand(0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep gives worker threads, such as the download, time to post their
				// next step.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** check, accept the dialog, wait until the package is downloaded and the installer opened */
	private DownloadTask acceptUpdate() {
		checkUpdate();
		// Taken before the listener is added and the button is clicked, so no download broadcast
		// is missed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		DownloadController.getInstance(app).addListener("test", new DownloadController.DownloadListener() {
			public void onDownloadStatus(Intent intent) {
				broadcasts.add(intent);
			}

			public void onInstallStatus(Intent intent) {
				broadcasts.add(intent);
			}

			public void onError(int error, Intent intent) {
				broadcasts.add(intent);
			}
		});
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> last(InstallActions.INSTALL_COMPLETE_ACTION) != null);
		// The stored task for the offered URL, read once installation has been reported.
		return DownloadController.getInstance(app).queryDownloadTask(info.getDownloadUrl());
	}

	/**
	 * Returns the latest intent with the action, or null when there is none.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent i : broadcasts) {
			if (action.equals(i.getAction())) {
				found = i;
			}
		}
		return found;
	}

	@Test
	public void checkShowsTheOfferedUpdateAndAcceptStartsTheDownload() {
		checkUpdate();
		assertEquals(0, (int) code);
		assertEquals(UpdateType.Need, info.getUpdateType());
		assertEquals("2.0", info.getUpdateVersion());
		assertEquals("http://update.example/files/ralrilor-2.0.apk", info.getDownloadUrl());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.update_title, "2.0"), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// No waitFor follows, so the service start stays queued and can be inspected: action extra
		// 1, the offered URL and a path ending in the APK name.
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(IFlytekDownloadService.class.getName(), start.getComponent().getClassName());
		assertEquals(1, start.getIntExtra("com.iflytek.download.action", 0));
		assertEquals(info.getDownloadUrl(), start.getStringExtra("url"));
		assertTrue(start.getStringExtra("file_path").endsWith("/ralrilor-2.0.apk"));
	}

	@Test
	public void downloadKeepsTheFileAndTheTaskReportsProgressAndOpensTheInstaller() throws Exception {
		DownloadTask task = acceptUpdate();
		// After a full download from the start, status is 3, the file equals the package, no Range
		// was sent and the last progress intent shows the whole length.
		assertEquals(3, task.getStatus());
		assertArrayEquals(server.getPackage(), Files.readAllBytes(new File(task.getFilePath()).toPath()));
		assertNull(server.lastRange);
		Intent running = last("com.iflytek.download.running");
		assertEquals(task.getTotalLength(), running.getLongExtra("current_length", 0));
		assertNotNull(last("com.iflytek.download.finished"));
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The installer is opened as ACTION_VIEW on a file URI with the APK MIME type.
		assertEquals("file://" + task.getFilePath(), view.getDataString());
		assertEquals("application/vnd.android.package-archive", view.getType());
		Intent complete = last(InstallActions.INSTALL_COMPLETE_ACTION);
		assertEquals(0, complete.getIntExtra("install_result", -1));
		assertEquals(task.getFilePath(), complete.getStringExtra("file_path"));
		// The notification is looked up under the task id.
		Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification((int) task.getId());
		assertEquals(app.getString(R.string.update_install_started), shadowOf(shown).getContentText());
	}

	@Test
	public void resultCodes() throws Exception {
		// With update_wifi set to true, a mobile network gives 20002.
		network(ConnectivityManager.TYPE_MOBILE);
		checkUpdate();
		assertEquals(20002, (int) code);
		network(ConnectivityManager.TYPE_WIFI);

		server.stop();
		server = new UpdateServer(1, "1.0");
		server.start();
		checkUpdate();
		assertEquals(0, (int) code);
		assertEquals(UpdateType.NoNeed, info.getUpdateType());
		// No dialog is found, because this test shows none and getLatestAlertDialog holds none
		// from earlier tests.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		server.stop();
		server = new UpdateServer(0, "none");
		server.start();
		checkUpdate();
		// A server created with 0 and "none" gives 20103.
		assertEquals(20103, (int) code);

		server.stop();
		// With the server stopped the result is 20102; the server is started again before tearDown
		// stops it.
		checkUpdate();
		assertEquals(20102, (int) code);
		server.start();
	}

	@Test
	public void anAppWithoutMetaDataReportsItsOwnVersion() {
		PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// The app's own package gets versionCode 2 and no metadata; the check still works and,
		// against the server's 2.0, finds no update.
		own.versionCode = 2;
		own.applicationInfo.metaData = null;
		checkUpdate();
		assertEquals(0, (int) code);
		assertEquals(UpdateType.NoNeed, info.getUpdateType());
	}

	@Test
	public void aDownloadCutOffByTheProcessEndResumesWithARange() throws Exception {
		DownloadTask task = acceptUpdate();
		File file = new File(task.getFilePath());
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			// Cuts the finished file to half and stores the task with status 2, then clears the
			// singletons, service and broadcasts, so the next accept runs as a new process would.
			f.setLength(file.length() / 2);
		}
		task.setStatus(2);
		new DownloadTaskStore(app).update(task);
		newProcess();
		service = null;
		broadcasts.clear();
		task = acceptUpdate();
		// A package of 1001 bytes leaves a file of 500, so the request must carry "bytes=500-" and
		// still end with the full file.
		assertEquals("bytes=" + server.getPackage().length / 2 + "-", server.lastRange);
		assertEquals(3, task.getStatus());
		assertArrayEquals(server.getPackage(), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aFinishedTaskWhoseFileIsShortIsDownloadedAgain() throws Exception {
		DownloadTask task = acceptUpdate();
		File file = new File(task.getFilePath());
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			// The file is cut to 100 bytes while the task stays finished; the next accept must
			// report the task removed and download the whole file again without a Range.
			f.setLength(100);
		}
		broadcasts.clear();
		task = acceptUpdate();
		assertNotNull(last("com.iflytek.download.removed"));
		assertNull(server.lastRange);
		assertArrayEquals(server.getPackage(), Files.readAllBytes(file.toPath()));
	}
}
