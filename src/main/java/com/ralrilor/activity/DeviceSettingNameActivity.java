/*
 * Lets the user rename one device from the shared Config.deviceList, chosen by the "position"
 * extra. onCreate loads the current name into the edit box. Confirming encodes the text, checks
 * its encoded length, shows a loading dialog and calls UserEngine.modifyDeviceName on a background
 * thread. The outcome is posted as a message to the handler, which runs on the main thread,
 * dismisses the dialog, shows a toast and, on success, updates the list entry and closes the
 * screen.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.android.common.logging.Log;
import com.dingbell.ralrilor.R;
import com.ralrilor.application.Config;
import com.ralrilor.engine.UserEngine;
import com.ralrilor.protocol.result.BaseResult;
import com.ralrilor.util.BeanFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DeviceSettingNameActivity extends SlideBackActivity implements View.OnClickListener {

	private View vBack;
	private EditText mEdtName;
	private Button mBtnSure;
	private UserEngine userEngine;
	/**
	 * Message codes sent from the worker thread: MSG_ERR_LON when no result came back, MSG_ERR for
	 * a nonzero result code, MSG_OK for code 0.
	 */
	private static final int MSG_ERR_LON = 2;
	private static final int MSG_ERR = 3;
	private static final int MSG_OK = 4;
	private String strNewName;
	private String devid;
	private int position;

	private LoadingDialog loadingDlg;

	/**
	 * Created while the activity is constructed on the main thread, so it is bound to that thread;
	 * this lets the worker thread trigger dialog and toast changes.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ERR_LON:
				if (loadingDlg != null) {
					try {
						loadingDlg.dismiss();
					} catch (Exception e) {
					}
				}
				showMsg(getString(R.string.network_connect_err));
				break;
			case MSG_ERR:
				if (loadingDlg != null) {
					try {
						loadingDlg.dismiss();
					} catch (Exception e) {
					}
				}
				showMsg(getString(R.string.modify_device_nameERR));
				break;
			case MSG_OK:
				if (loadingDlg != null) {
					try {
						loadingDlg.dismiss();
					} catch (Exception e) {
					}
				}
				// Writes the new name into the same list entry that onCreate and init_ui read
				// from.
				Config.deviceList.get(position).setNAME(strNewName);
				showMsg(getString(R.string.modify_device_nameOK));
				DeviceSettingNameActivity.this.finish();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_setting_name);
		userEngine = BeanFactory.getEngineImpl(UserEngine.class, this);
		Intent intent = getIntent();
		// Index into Config.deviceList, used both to fetch the device id here and to update the
		// entry after a successful rename.
		position = intent.getExtras().getInt("position");
		devid = Config.deviceList.get(position).getID();
		init_ui();
	}

	private void init_ui() {
		vBack = findViewById(R.id.alteripcname_v_back);
		mEdtName = (EditText) findViewById(R.id.alteripcname_edit);
		mBtnSure = (Button) findViewById(R.id.alteripcname_btn_sure);
		String oldName = Config.deviceList.get(position).getNAME();
		mEdtName.setText(oldName);
		mEdtName.setSelection(oldName.length());
		mBtnSure.setOnClickListener(this);
		vBack.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alteripcname_v_back:
			DeviceSettingNameActivity.this.finish();
			break;
		case R.id.alteripcname_btn_sure:
			strNewName = mEdtName.getText().toString();
			if (strNewName == null) {
				showMsg(getString(R.string.input_new_device_name));
				break;
			}
			try {
				// Length rules below apply to the URL-encoded GB2312 form, not to the visible
				// text. Each Chinese character is two bytes and becomes "%XX%XX", six characters,
				// so "ab" is 2 long and rejected, while two Chinese characters give 12.
				strNewName = URLEncoder.encode(strNewName.trim(), "gb2312");

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			System.out.println(strNewName);
			// With six characters per Chinese character, at most five fit (30); a sixth makes 36
			// and is rejected.
			if (strNewName.length() > 31) {
				showMsg(getString(R.string.device_length));
				break;

			}

			if (strNewName.length() < 4) {
				showMsg(getString(R.string.device_length_short));
				break;

			}
			Log.i("url", "转码后的= " + strNewName);
			Log.i("url", "转码后的long= " + strNewName.length());
			showLoading("");
			// The network call stays off the main thread, and every outcome reaches the UI only
			// through the handler.
			new Thread() {
				@Override
				public void run() {
					BaseResult result = userEngine.modifyDeviceName(devid, strNewName);
					if (result == null) {
						handler.sendMessage(handler.obtainMessage(MSG_ERR_LON));
						return;
					}
					int ret = result.getResultCode();
					if (ret == 0) {
						handler.sendMessage(handler.obtainMessage(MSG_OK));
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_ERR));
					}
				}
			}.start();

			break;

		default:
			break;
		}

	}

	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		// Any key, including back, dismisses the dialog; returning false lets the event continue.
		// The worker thread keeps running, and its message still arrives later.
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				loadingDlg.dismiss();
				return false;
			}
		});
	}

	private void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
