/*
 * About screen: shows the app's name and version, and leads to the help topics and to the
 * permission settings.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dingbell.ralrilor.R;

/**
 * goBack, onHelp and onPermission take a View, matching the signature Android requires for
 * android:onClick handlers.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);
		try {
			// If the app's own package lookup fails, the version text keeps its layout default.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.about_txv_version)).setText(getString(R.string.about_version, versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void goBack(View view) {
		// Closes this screen and returns to the one beneath it.
		finish();
	}

	public void onHelp(View view) {
		startActivity(new Intent(this, HelpActivity.class));
	}

	public void onPermission(View view) {
		startActivity(new Intent(this, PermissionSetActivity.class));
	}
}
