/*
 * Warns that a device's battery is low. It alerts like the share timeout screen, whose layout and
 * behaviour it takes.
 */
package com.ralrilor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.dingbell.ralrilor.R;

public class AltDlgLowBatteryInfoActivity extends AltDlgRequestShareActivityTIMEOUT {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		((TextView) findViewById(R.id.dialog_text)).setText(getString(R.string.low_battery_info,
				intent.getStringExtra("DevName"), intent.getStringExtra("DevID"), intent.getStringExtra("devBattery")));
	}
}
