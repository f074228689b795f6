/*
 * Shows the title and answer for one help topic, chosen by the view ID passed in the
 * "help_problem" extra. For one topic it also offers a button that opens a player download link in
 * whatever app handles the URL.
 */
package com.ralrilor.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.dingbell.ralrilor.R;

public class SolutionActivity extends SlideBackActivity {

	/**
	 * Holds the view ID of the help entry that opened this screen; 0 when the extra is absent.
	 */
	public int help_problem;

	public void goback(View view) {
		finish();

	}

	/**
	 * startActivity throws if no installed app can view the URL; the catch turns that into a toast
	 * instead of a crash.
	 */
	public void download(View view) {
		try {
			Uri uri = Uri
					.parse("http://w.gdown.baidu.com/data/wisegame/7e5fe95c6741aa39/MXPlayer_1310000118.apk?f=m1101&"
							+ "source=aladdin@wise_app_11@button&ala=wise_app@weak@mx");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.no_downloader),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_solution);
		help_problem = getIntent().getIntExtra("help_problem", 0);
		// Each case writes the same topic title into both title views and the matching answer into
		// help_solution. An ID not listed, including the default 0, leaves the layout's own text.
		switch (help_problem) {
		case R.id.help_problem1:
			((TextView) findViewById(R.id.help_title1))
					.setText(getString(R.string.problem1));
			((TextView) findViewById(R.id.help_title2))
					.setText(getString(R.string.problem1));
			((TextView) findViewById(R.id.help_solution))
					.setText(getString(R.string.problem1_solution));
			break;
		case R.id.help_problem2:
			((TextView) findViewById(R.id.help_title1))
					.setText(getString(R.string.problem2));
			((TextView) findViewById(R.id.help_title2))
					.setText(getString(R.string.problem2));
			((TextView) findViewById(R.id.help_solution))
					.setText(getString(R.string.problem2_solution));
			break;
		case R.id.help_problem3:
			((TextView) findViewById(R.id.help_title1))
					.setText(getString(R.string.problem3));
			((TextView) findViewById(R.id.help_title2))
					.setText(getString(R.string.problem3));
			((TextView) findViewById(R.id.help_solution))
					.setText(getString(R.string.problem3_solution));
			break;
		case R.id.help_problem4:
			((TextView) findViewById(R.id.help_title1))
					.setText(getString(R.string.problem4));
			((TextView) findViewById(R.id.help_title2))
					.setText(getString(R.string.problem4));
			((TextView) findViewById(R.id.help_solution))
					.setText(getString(R.string.problem4_solution));
			break;
		case R.id.help_problem5:
			((TextView) findViewById(R.id.help_title1))
					.setText(getString(R.string.problem5));
			((TextView) findViewById(R.id.help_title2))
					.setText(getString(R.string.problem5));
			((TextView) findViewById(R.id.help_solution))
					.setText(getString(R.string.problem5_solution));
			break;
		case R.id.help_problem6:
			// Only this topic reveals the download button that calls download().
			findViewById(R.id.download).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.help_title1))
					.setText(getString(R.string.problem6));
			((TextView) findViewById(R.id.help_title2))
					.setText(getString(R.string.problem6));
			((TextView) findViewById(R.id.help_solution))
					.setText(getString(R.string.problem6_solution));
			break;
		case R.id.help_problem8:
			((TextView) findViewById(R.id.help_title1))
					.setText(getString(R.string.problem8));
			((TextView) findViewById(R.id.help_title2))
					.setText(getString(R.string.problem8));
			((TextView) findViewById(R.id.help_solution))
					.setText(getString(R.string.problem8_solution));
			break;
		}
	}

}
