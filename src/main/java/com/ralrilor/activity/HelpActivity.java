/*
 * Help menu that opens a detail screen for each help item clicked. Most items start
 * SolutionActivity, telling it which item was chosen. The float-window, notification and
 * protection items open their own help activities. onCreate also registers the activity with
 * MyApplication.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.dingbell.ralrilor.R;
import com.ralrilor.application.MyApplication;

public class HelpActivity extends Activity{
	
	/**
	 * Reused for each click; it holds only the most recent intent built.
	 */
	private Intent intent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help);
		MyApplication.getInstance().addActivity(this);
	}
	
	public void helpProblem(View v) {
		switch (v.getId()) {
		case R.id.help_problem1:
			intent = new Intent(this, SolutionActivity.class);
			// The extra carries the clicked view's own resource id, so the receiving screen has to
			// compare against the same R.id constants.
			intent.putExtra("help_problem", R.id.help_problem1);
			startActivity(intent);
			break;
		case R.id.help_problem2:
			intent = new Intent(this, SolutionActivity.class);
			intent.putExtra("help_problem", R.id.help_problem2);
			startActivity(intent);
			break;
		case R.id.help_problem3:
			intent = new Intent(this, SolutionActivity.class);
			intent.putExtra("help_problem", R.id.help_problem3);
			startActivity(intent);
			break;
		case R.id.help_problem4:
			intent = new Intent(this, SolutionActivity.class);
			intent.putExtra("help_problem", R.id.help_problem4);
			startActivity(intent);
			break;
		case R.id.help_problem5:
			intent = new Intent(this, SolutionActivity.class);
			intent.putExtra("help_problem", R.id.help_problem5);
			startActivity(intent);
			break;
		case R.id.help_problem6:
			intent = new Intent(this, SolutionActivity.class);
			intent.putExtra("help_problem", R.id.help_problem6);
			startActivity(intent);
			break;

		case R.id.help_problem8:
			intent = new Intent(this, SolutionActivity.class);
			intent.putExtra("help_problem", R.id.help_problem8);
			startActivity(intent);
			break;
		// These last three entries open dedicated screens and pass no extras.
		case R.id.help_floatwindow:
			intent = new Intent(this, FloatWindowHelpActivity.class);
			startActivity(intent);
			break;
		case R.id.help_notify:
			intent = new Intent(this, NotifyHelpActivity.class);
			startActivity(intent);
			break;
		case R.id.help_protection:
			intent = new Intent(this, ProtectHelpActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	public void goback(View view){
		this.finish();
	}

}
