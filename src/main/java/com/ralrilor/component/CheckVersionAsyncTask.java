/*
 * Looks up the version of the app published on its store page and, if it is newer than the one
 * running, offers to open the store page. The page gives the version as
 * itemprop="softwareVersion">1.2.3<. Any failure (no network, no such text) ends quietly.
 */
package com.ralrilor.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.dingbell.ralrilor.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Run with execute(pageUrl): doInBackground fetches and compares off the main thread and returns
 * the newer version or null; onPostExecute then runs on the main thread and shows the offer only
 * for a non-null result.
 */
public class CheckVersionAsyncTask extends AsyncTask<String, Void, String> {

	/**
	 * Group 1 captures the digits and dots after the tag, spaces around them allowed, e.g.
	 * "1.2.3".
	 */
	private static final Pattern VERSION = Pattern.compile("itemprop=\"softwareVersion\">\\s*([0-9][0-9.]*)\\s*<");

	private Activity activity;
	private String currentVersionName;
	private String url;

	public CheckVersionAsyncTask(Activity activity, String currentVersionName) {
		this.activity = activity;
		this.currentVersionName = currentVersionName;
	}

	@Override
	protected String doInBackground(String... urls) {
		// Kept in a field so the OK button in onPostExecute opens the same page that was read.
		url = urls[0];
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// The whole page is read into memory before matching, since the version text may lie
			// anywhere in it.
			for (int len; (len = in.read(buf)) != -1;) {
				out.write(buf, 0, len);
			}
			in.close();
			conn.disconnect();
			Matcher matcher = VERSION.matcher(out.toString("UTF-8"));
			return matcher.find() && isNewer(matcher.group(1), currentVersionName) ? matcher.group(1) : null;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String version) {
		// The task can finish after the screen starts closing; no dialog is shown then.
		if (version == null || activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.update_app_hint, version))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * 按数字逐段比较版本号，如1.10比1.9新
	 */
	private static boolean isNewer(String version, String current) {
		String[] a = version.split("\\.");
		// The running version is split on any run of non-digits, so "1.2.3-beta" gives 1, 2, 3;
		// missing or empty segments count as 0.
		String[] b = current == null ? new String[0] : current.split("[^0-9]+");
		for (int i = 0; i < a.length; i++) {
			int x = a[i].length() == 0 ? 0 : Integer.parseInt(a[i]);
			int y = i < b.length && b[i].length() > 0 ? Integer.parseInt(b[i]) : 0;
			// The first differing segment decides: "1.10" against "1.9" gives 10 > 9, newer; "1.2"
			// against "1.2.1" runs out equal and returns false.
			if (x != y) {
				return x > y;
			}
		}
		return false;
	}
}
