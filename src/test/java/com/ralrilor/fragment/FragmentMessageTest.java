/*
 * Exercises the home screen's message page from end to end. Events are created in the backend's
 * picture store, the user logs in through LoginActivity, and the tests read the list rows, the
 * downloaded files, the detail and viewer screens and the delete dialogs. A picture's key has the
 * form device/folder/name, and the app's copy lands at the same relative path under
 * LoginActivity.PATH_APP, which setUp points at a temporary folder and tearDown restores. Lists
 * and downloads finish on other threads, so most checks wait through Host.waitFor with a time
 * limit.
 */
package com.ralrilor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dingbell.ralrilor.R;
import com.ralrilor.Host;
import com.ralrilor.activity.DetailImageActivity;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.LoginActivity;
import com.ralrilor.activity.PicActivity;
import com.ralrilor.activity.PicViewerActivity;
import com.ralrilor.util.Constants;
import com.ralrilor.util.MyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import stub.Backend;

/** The message list (issue 8): the cloud store's pictures by day and kind, the detail, the viewer, deleting. */
@RunWith(RobolectricTestRunner.class)
public class FragmentMessageTest {
	/**
	 * A is owned by the logged-in account and B is shared with it, as accounts() binds them. The
	 * rows show them as Doorbell 0001 and Doorbell 0002.
	 */
	static final String A = "ML1758AA0000000100001", B = "ML1758AA0000000200002";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Backend b;
	/**
	 * The static path is kept here before setUp replaces it, so tearDown can put it back for the
	 * classes that run later.
	 */
	String appFolder = LoginActivity.PATH_APP;

	@Before
	public void setUp() {
		LoginActivity.PATH_APP = tmp.getRoot().getAbsolutePath();
		Constants.AWS_URL_HEAD = "";	/* a new process asks the server for the store again (0x3B) */
		// the country chosen before (SelCountryActivity) named this server
		RuntimeEnvironment.getApplication().getSharedPreferences("sanzhonghuichuang", 0).edit()
				.putString("TMS_IP", "127.0.0.1").commit();
		// Deleting every key under the empty prefix clears pictures left by earlier tests. Users
		// and bindings are left as they are.
		b = Host.server().backend();
		for (String key : b.keys(""))
			b.delete(key);
	}

	@After
	public void tearDown() {
		LoginActivity.PATH_APP = appFolder;
	}

	/** A owned by the account, B owned by another and shared with it. */
	void accounts(String account) {
		b.addUser(account, "pw");
		b.addUser(account + "o", "pw");
		b.bind(A, account);
		b.bind(B, account + "o", account);
	}

	/** Logs in from the login screen; the home screen's message page lists as it starts. */
	static HomeActivity login(String account) {
		// login(null) calls the button's handler directly. The login screen finishing marks
		// success before the next started activity is taken as the home screen.
		LoginActivity login = Host.launch(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.login_edt_account)).setText(account);
		((EditText) login.findViewById(R.id.login_edt_pwd)).setText("pw");
		login.login(null);
		Host.waitFor(login::isFinishing, 5000);
		return (HomeActivity) Host.next();
	}

	static ListView list(HomeActivity home) {
		return (ListView) home.fragMessage.getView().findViewById(R.id.fragment_message_listview);
	}

	/** The rows' texts once the list shows n rows. */
	static List<String> rows(HomeActivity home, int n) {
		ListView list = list(home);
		// The wait also needs exactly n row views, so callers can index getChildAt safely. Only
		// lists whose n rows all fit on screen can pass it.
		Host.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
				&& list.getAdapter().getCount() == n && list.getChildCount() == n, 10000);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(String.join(" ", Host.texts(list.getChildAt(i))));
		return rows;
	}

	static String hint(HomeActivity home) {
		return ((TextView) home.fragMessage.getView().findViewById(R.id.fragment_message_hint)).getText().toString();
	}

	/** "HH:mm:ss" of a key <devId>/<folder>/<HHmmss>0n.jpg. */
	static String clock(String key) {
		// The third part of the key gives the clock. For example, a name of 10203001.jpg yields
		// 10:20:30.
		String t = key.split("/")[2];
		return t.substring(0, 2) + ":" + t.substring(2, 4) + ":" + t.substring(4, 6);
	}

	/** The long-press dialog's choice (R.id.long_detlete: one, long_detlete_all: the day). */
	static void longDelete(HomeActivity home, int row, int choice) {
		// The long click on the row view opens the dialog, and the choice button is clicked by id
		// in the newest dialog.
		list(home).getChildAt(row).performLongClick();
		ShadowDialog.getLatestDialog().getWindow().findViewById(choice).performClick();
	}

	@Test
	public void listShowsTheChosenDayAndKindOfEveryDeviceNewestFirstWithThumbnailsAndAnsweredMarks() {
		accounts("msg1");
		b.event(A, "call", null);
		b.event(B, "call", null);
		b.event(A, "motion", null);
		// The call pictures are found under the date folder, whose prefix begins with 2, and the
		// motion pictures under a folder beginning with IR.
		String callA = b.keys(A + "/2").get(0), callB = b.keys(B + "/2").get(0);
		String date = callA.split("/")[1];
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("play.db", 0, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS receive (_id INTEGER PRIMARY KEY AUTOINCREMENT, time VARCHAR)");
		// A receive row whose time is the date folder followed by the call's clock without colons
		// marks A's call as answered. B's call has no such row and shows Missed.
		db.execSQL("INSERT INTO receive (time) VALUES (?)", new Object[] { date + clock(callA).replace(":", "") });
		HomeActivity home = login("msg1");

		// Calls are the default kind. B's call was made after A's, so it is the newest and comes
		// first.
		List<String> rows = rows(home, 2);
		assertTrue(rows.get(0), rows.get(0).contains("Doorbell 0002") && rows.get(0).contains(clock(callB))
				&& rows.get(0).endsWith("Missed"));
		assertTrue(rows.get(1), rows.get(1).contains("Doorbell 0001") && rows.get(1).contains(clock(callA))
				&& rows.get(1).endsWith("Answered"));
		for (String key : new String[] { callA, callB }) {
			// Each thumbnail must be downloaded to PATH_APP under its store key and must not be
			// empty.
			File thumb = new File(LoginActivity.PATH_APP, key);
			Host.waitFor(thumb::exists, 10000);
			assertTrue(key, thumb.length() > 0);
		}

		// ir_rb switches to the motion kind, whose row carries no answered or missed mark.
		home.fragMessage.getView().findViewById(R.id.ir_rb).performClick();
		rows = rows(home, 1);
		assertTrue(rows.get(0), rows.get(0).contains(clock(b.keys(A + "/IR").get(0))) && !rows.get(0).contains("Missed"));

		home.fragMessage.getView().findViewById(R.id.fragment_message_date).performClick();
		View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -1);
		// Yesterday has no events, so the list hides and the hint shows the chosen day followed by
		// No records.
		Host.find(picker, DatePicker.class).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		Host.find(picker, Button.class).performClick();
		Host.waitFor(() -> list(home).getVisibility() == View.GONE, 10000);
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + "\nNo records", hint(home));
	}

	@Test
	public void quickTabChangesListOnlyTheLastChosenKind() throws InterruptedException {
		accounts("msg8");
		b.event(A, "call", null);
		b.event(B, "call", null);
		b.event(A, "motion", null);
		HomeActivity home = login("msg8");
		rows(home, 2);
		synchronized (b) {	// the store answers slowly: the user changes the kind twice before its first answer
			home.fragMessage.getView().findViewById(R.id.ir_rb).performClick();
			Thread.sleep(500);
			home.fragMessage.getView().findViewById(R.id.record_rb).performClick();
			Thread.sleep(500);
		}
		// The plain wait lets any late answer arrive. Two Missed rows then mean the list shows
		// calls, the kind chosen last, and no motion list from the earlier tap replaced it.
		Host.waitFor(() -> false, 3000);
		List<String> rows = rows(home, 2);
		assertEquals(rows.toString(), 2, rows.size());
		assertTrue(rows.toString(), rows.get(0).endsWith("Missed") && rows.get(1).endsWith("Missed"));
	}

	@Test
	public void aMessageOpensItsPicturesAndATapShowsOneFullScreen() {
		accounts("msg2");
		b.event(A, "call", null);
		List<String> keys = b.keys(A + "/");
		HomeActivity home = login("msg2");
		rows(home, 1);
		// Tapping the row opens DetailImageActivity, which downloads the message's three pictures
		// to their keys under PATH_APP and shows them in img1 to img3.
		list(home).getChildAt(0).performClick();
		DetailImageActivity detail = (DetailImageActivity) Host.next();
		int[] views = { R.id.img1, R.id.img2, R.id.img3 };
		for (int i = 0; i < 3; i++) {
			File copy = new File(LoginActivity.PATH_APP, keys.get(i));
			Host.waitFor(copy::exists, 10000);
			assertTrue(copy.getPath(), copy.length() > 0);
			assertTrue(((ImageView) detail.findViewById(views[i])).getDrawable() instanceof BitmapDrawable);
		}
		detail.findViewById(R.id.img2).performClick();
		Activity viewer = Host.next();
		assertTrue(viewer instanceof PicViewerActivity);
		// The viewer counts from 1, so the second picture reads 2/3 while the pager's item index
		// is 1. The name text is the file part of the key.
		assertEquals("2/3", ((TextView) viewer.findViewById(R.id.position)).getText().toString());
		assertEquals(keys.get(1).split("/")[2], ((TextView) viewer.findViewById(R.id.name)).getText().toString());
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewPager);
		assertEquals(1, pager.getCurrentItem());
		for (int i = 0; i < pager.getChildCount(); i++)
			assertTrue(((ImageView) pager.getChildAt(i)).getDrawable() instanceof BitmapDrawable);
	}

	/** The viewer's timer that hides its counter ends with the viewer. */
	@Test
	public void closingTheViewerEndsItsCounterTimer() throws Exception {
		accounts("msg8");
		b.event(A, "call", null);
		HomeActivity home = login("msg8");
		rows(home, 1);
		list(home).getChildAt(0).performClick();
		DetailImageActivity detail = (DetailImageActivity) Host.next();
		Host.waitFor(() -> new File(LoginActivity.PATH_APP, b.keys(A + "/").get(0)).exists(), 10000);
		// Threads alive before the tap are recorded, so the viewer's timer can be found as the new
		// thread whose class is nested in PicActivity.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		detail.findViewById(R.id.img1).performClick();
		ActivityController<?> viewer = Host.open();
		Thread timer = Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t)
				&& t.getClass().getName().startsWith(PicActivity.class.getName() + "$")).findFirst().get();
		// Pausing, stopping and destroying the viewer must end that thread within three seconds.
		viewer.pause().stop().destroy();
		timer.join(3000);
		assertFalse(timer.isAlive());
	}

	@Test
	public void detailWithoutTheSecondPictureOpensTheThirdInTheViewer() {
		accounts("msg7");
		b.event(A, "call", null);
		List<String> keys = b.keys(A + "/");
		// With the middle picture gone from the store, the detail hides img2 and the viewer
		// numbers only the remaining two, so the third picture reads 2/2.
		b.delete(keys.get(1));
		HomeActivity home = login("msg7");
		rows(home, 1);
		list(home).getChildAt(0).performClick();
		DetailImageActivity detail = (DetailImageActivity) Host.next();
		assertEquals(View.GONE, detail.findViewById(R.id.img2).getVisibility());
		File third = new File(LoginActivity.PATH_APP, keys.get(2));
		Host.waitFor(third::exists, 10000);
		detail.findViewById(R.id.img3).performClick();
		Activity viewer = Host.next();
		assertEquals("2/2", ((TextView) viewer.findViewById(R.id.position)).getText().toString());
		assertEquals(keys.get(2).split("/")[2], ((TextView) viewer.findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void longPressDeletesOneMessageEvenUncachedThenTheDayOfTheOwnedDevices() throws Exception {
		accounts("msg3");
		b.event(A, "call", null);
		b.event(B, "call", null);
		b.event(A, "call", null);
		b.event(A, "motion", null);
		// Each call stores three pictures, so index 3 of A's date folder is the first picture of
		// A's second call, the newest message.
		String date = b.keys(A + "/").get(0).split("/")[1], newest = b.keys(A + "/" + date).get(3);
		HomeActivity home = login("msg3");
		// The three rows are A's two calls and B's call. A's motion pictures are of another kind
		// and are not listed.
		List<String> rows = rows(home, 3);
		assertTrue(rows.get(0), rows.get(0).contains(clock(newest)));
		// A's pictures are no longer kept on this phone
		for (String key : new String[] { newest, b.keys(A + "/" + date).get(0) })
			Host.waitFor(() -> new File(LoginActivity.PATH_APP, key).exists(), 10000);
		// A's local copies are removed after being downloaded, so the single delete must work on
		// the store without them.
		MyUtils.deleteFile(new File(LoginActivity.PATH_APP, A));

		longDelete(home, 0, R.id.long_detlete);
		rows = rows(home, 2);
		// One message is three keys, so three of A's six keys remain.
		assertEquals(3, b.keys(A + "/" + date).size());
		assertFalse(rows.toString(), rows.toString().contains(clock(newest)));

		ShadowToast.reset();
		// Deleting the day removes A's remaining call because A is owned, but keeps B's pictures
		// and A's two motion keys under IR. A toast notes that shared messages were left.
		longDelete(home, 0, R.id.long_detlete_all);
		rows = rows(home, 1);
		assertTrue(rows.get(0), rows.get(0).contains("Doorbell 0002"));
		assertEquals(0, b.keys(A + "/" + date).size());
		assertEquals(3, b.keys(B + "/").size());
		assertEquals(2, b.keys(A + "/IR").size());
		assertEquals("Messages of shared devices can only be deleted by their owners", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLongPressOpensOnlyTheDeleteChoice() {
		accounts("msg9");
		b.event(A, "call", null);
		HomeActivity home = login("msg9");
		rows(home, 1);
		Host.waitFor(() -> false, 2000);	// the lists asked for at the start have all come
		// Clearing the started activities lets the final check catch any screen the press opens.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		long t = SystemClock.uptimeMillis();
		// A real down and up pair held past the long-press timeout is used instead of
		// performLongClick, so a tap's click handling could also fire. The test requires the
		// dialog and no new activity.
		list(home).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Host.run(ViewConfiguration.getLongPressTimeout() + 200);
		list(home).dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		Host.run(500);
		assertTrue(ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.long_detlete).isShown());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void settingsDeletesAllMessagesOfTheOwnedDevicesHereAndInTheCloud() throws Exception {
		accounts("msg5");
		b.event(A, "call", null);
		b.event(A, "motion", null);
		b.event(A, "theft", null);
		b.event(B, "call", null);
		// old sits in a THEFT folder of A and snap in A's pic folder. The delete-all must remove
		// the former's folder and keep the latter.
		File old = new File(LoginActivity.PATH_APP, A + "/THEFT20200101/10000001.jpg"),
				snap = new File(LoginActivity.PATH_APP, A + "/pic/snap.jpg");
		for (File f : new File[] { old, snap }) {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[] { 1 });
		}
		HomeActivity home = login("msg5");
		rows(home, 2);
		home.findViewById(R.id.home_v_setting).performClick();
		Host.run(500);
		home.fragSetting.getView().findViewById(R.id.fragment_settings_v_delete).performClick();
		// The delete row asks for confirmation first, and login_txv_sure confirms it.
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.login_txv_sure).performClick();
		// The test waits until the store holds no keys of A, while B's three keys stay.
		Host.waitFor(() -> b.keys(A).isEmpty(), 10000);
		assertEquals(0, b.keys(A).size());
		assertEquals(3, b.keys(B).size());
		List<String> rows = rows(home, 1);
		assertTrue(rows.get(0), rows.get(0).contains("Doorbell 0002"));
		assertFalse(old.getParentFile().exists());
		assertTrue(snap.exists());
		assertEquals("Messages of shared devices can only be deleted by their owners", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSharerCannotDeleteAndHasNoDeleteAllSetting() {
		b.addUser("msg4", "pw");
		b.addUser("msg4o", "pw");
		// Both devices belong to the other account and are only shared with msg4, so msg4 owns
		// nothing.
		b.bind(A, "msg4o", "msg4");
		b.bind(B, "msg4o", "msg4");
		b.event(A, "call", null);
		HomeActivity home = login("msg4");
		rows(home, 1);
		ShadowToast.reset();
		longDelete(home, 0, R.id.long_detlete);
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals("Only the owner of the device can delete this message", ShadowToast.getTextOfLatestToast());
		assertEquals(3, b.keys(A).size());
		home.findViewById(R.id.home_v_setting).performClick();
		Host.run(500);
		// With no owned device, the settings hide the delete-all row.
		assertEquals(View.GONE, home.fragSetting.getView().findViewById(R.id.fragment_settings_v_delete).getVisibility());
	}

	@Test
	public void localCopiesJoinTheCloudsMessagesOnceAndAllGoNewestFirst() throws Exception {
		accounts("msg6");
		b.event(A, "call", null);
		b.event(B, "call", null);
		b.event(A, "call", null);
		String first = b.keys(A + "/").get(0), date = first.split("/")[1];
		// copy duplicates the store's first picture of A, and kept is an extra file in the same
		// date folder that exists only on the phone. Both are written with the store's bytes.
		File copy = new File(LoginActivity.PATH_APP, first), kept = new File(LoginActivity.PATH_APP, A + "/" + date + "/00000101.jpg");
		for (File f : new File[] { copy, kept }) {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), b.object(first));
		}
		HomeActivity home = login("msg6");
		// The copy of first must not add a second row, while kept adds one at 00:00:01, which is
		// the oldest and therefore last.
		List<String> rows = rows(home, 4);
		String[] clocks = { clock(b.keys(A + "/").get(3)), clock(b.keys(B + "/").get(0)), clock(first), "00:00:01" };
		for (int i = 0; i < 4; i++)
			assertTrue(i + " " + rows, rows.get(i).contains(clocks[i]));
	}
}
