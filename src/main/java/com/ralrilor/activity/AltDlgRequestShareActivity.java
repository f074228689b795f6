/*
 * Asks the owner of a device whether the user who scanned its share code may use it. The answer
 * goes to the server (UserEngine.sendShareResult, 0x8D) on a worker thread, as the notification's
 * accept and refuse buttons send it, and the screen closes.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dingbell.ralrilor.R;
import com.ralrilor.application.Config;
import com.ralrilor.engine.UserEngine;
import com.ralrilor.util.BeanFactory;

public class AltDlgRequestShareActivity extends Activity {

	private UserEngine userEngine;
	private String askAccount;
	private String shareDevId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alt_dlg_request_share);
		setFinishOnTouchOutside(false);
		userEngine = BeanFactory.getEngineImpl(UserEngine.class, this);

		Intent intent = getIntent();
		askAccount = intent.getStringExtra("askAccount");
		shareDevId = intent.getStringExtra("shareDevId");
		((TextView) findViewById(R.id.dialog_text)).setText(getString(R.string.user) + ":" + askAccount
				+ getString(R.string.request_for_share) + intent.getStringExtra("shareDevName"));
		findViewById(R.id.altdlgrequestshare_txv_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reply(Config.REPLY_SHARE_ACCEPT);
			}
		});
		findViewById(R.id.altdlgrequestshare_txv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reply(Config.REPLY_SHARE_REFUSE);
			}
		});
	}

	/**
	 * 发送共享结果并关闭
	 */
	private void reply(final String reply) {
		new Thread() {
			public void run() {
				userEngine.sendShareResult(askAccount, shareDevId, reply);
			}
		}.start();
		finish();
	}
}
