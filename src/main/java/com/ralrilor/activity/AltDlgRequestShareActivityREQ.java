/*
 * Tells the user who asked to share a device what its owner answered ("Result" "1" = accepted).
 * It alerts like the share timeout screen, whose layout and behaviour it takes.
 */
package com.ralrilor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.dingbell.ralrilor.R;

public class AltDlgRequestShareActivityREQ extends AltDlgRequestShareActivityTIMEOUT {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		int textId = "1".equals(intent.getStringExtra("Result")) ? R.string.share_accepted : R.string.share_refused;
		((TextView) findViewById(R.id.dialog_text)).setText(getString(textId,
				intent.getStringExtra("Account"), intent.getStringExtra("mshareDevId")));
	}
}
