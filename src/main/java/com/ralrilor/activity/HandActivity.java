/*
 * Lets the user type a device ID by hand and hands it back to the calling activity as a result.
 * The confirm button returns the text under the "deviceID" extra.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dingbell.ralrilor.R;

public class HandActivity extends Activity {
	private EditText edt;
	private LinearLayout backLayout;
	private Button sureBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_hand);
		edt = (EditText) this.findViewById(R.id.hand_edt);
		backLayout = (LinearLayout) this.findViewById(R.id.hand_v_back);
		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Finishing without setResult leaves the caller with the default canceled result.
				HandActivity.this.finish();
			}
		});
		sureBtn = (Button) findViewById(R.id.hand_btn_sure);
		sureBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String deviceID = edt.getText().toString();
				Intent i = new Intent();
				i.putExtra("deviceID", deviceID);
				// Result code 1 marks a typed entry. The text is passed as entered, with no
				// trimming or empty check.
				HandActivity.this.setResult(1, i);
				HandActivity.this.finish();
			}
		});
	}
}
