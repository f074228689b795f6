/*
 * Launches the activity that the package manager reports as the launcher, passes the splash
 * screen's permission requests and checks the country list that follows. The list must hold more
 * than 100 entries in order of their sort letters, with the "#" entries last. The store and update
 * servers are started before the launch and stopped in a finally block.
 */
package com.ralrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.dingbell.ralrilor.R;
import com.ralrilor.activity.LauchActivity;
import com.ralrilor.activity.SelCountryActivity;
import com.ralrilor.sortlistview.SortModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StoreServer;
import stub.UpdateServer;

/** The start: the manifest's launcher activity, run as the host runs it (README's start command). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartGoesFromTheSplashToTheSortedCountryList() throws Exception {
		Host.server();
		// the other stand-ins: the store page and the update server, offering the installed version
		StoreServer store = StoreServer.start("1.0.0");
		UpdateServer update = new UpdateServer(1, "1.0.0");
		update.start();
		// The finally block stops both servers even when start() fails an assertion, so they do
		// not outlive a failing run.
		try {
			start();
		} finally {
			store.stop();
			update.stop();
		}
	}

	private void start() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launch intent must name LauchActivity, so if the manifest's launcher changes, the
		// test fails here before any screen runs.
		assertEquals(LauchActivity.class.getName(), launcher.getComponent().getClassName());
		Activity splash = Host.launch(LauchActivity.class, launcher);
		Host.grantAsked(splash);
		Activity countries = Host.next();
		assertTrue(countries instanceof SelCountryActivity);
		ListView list = (ListView) countries.findViewById(R.id.country_lvcountry);
		assertTrue(list.getAdapter().getCount() > 100);
		// The empty string sorts before any letter, so the first entry always passes the order
		// check.
		String last = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String letter = ((SortModel) list.getAdapter().getItem(i)).getSortLetters();
			String key = "#".equals(letter) ? "\uffff" : letter;
			// Equal neighbours give 0 and pass, so any number of entries may share a letter.
			assertTrue(letter + " after " + last, key.compareTo(last) >= 0);
			last = key;
		}
	}
}
