/*
 * Calls CheckVersionAsyncTask's background step against a local store server whose published
 * version each case sets. A version is offered only when, compared part by part as numbers, it is
 * greater than the installed one.
 */
package com.ralrilor.component;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StoreServer;

/** The store check: which published version counts as newer than the one installed. */
@RunWith(RobolectricTestRunner.class)
public class CheckVersionAsyncTaskTest {

	private static final String PAGE = "https://play.google.com/store/apps/details?id=com.dingbell.ralrilor";

	@Test
	public void comparesVersionsNumberByNumber() throws Exception {
		// "1.10" beats "1.9" because 10 > 9 as numbers. "1.0" against "1.0.0" gives null while
		// "1.0.1" beats "1.0", so a missing part counts as zero. No published version gives null.
		String[][] cases = { // published, installed, offered
				{ "1.10", "1.9", "1.10" }, { "1.0.1", "1.0", "1.0.1" }, { "2.0", "1.9.9", "2.0" },
				{ "1.0.0", "1.0.0", null }, { "1.0", "1.0.0", null }, { "0.9.9", "1.0.0", null }, { "1.2", "1.10", null },
				{ null, "1.0.0", null } };
		StoreServer store = StoreServer.start(null);
		try {
			for (String[] c : cases) {
				store.version = c[0];
				// doInBackground is called directly on the test thread, with no context.
				assertEquals(c[0] + " over " + c[1], c[2], new CheckVersionAsyncTask(null, c[1]).doInBackground(PAGE));
			}
		} finally {
			// The server is stopped even when an assertion fails.
			store.stop();
		}
	}
}
