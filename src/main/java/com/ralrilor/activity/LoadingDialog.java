/*
 * A small dialog with a turning progress indicator and a message, shown while a request runs.
 */
package com.ralrilor.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.dingbell.ralrilor.R;

public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, String msg) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_loading);
		setCanceledOnTouchOutside(false);
		((TextView) findViewById(R.id.loading_txv_msg)).setText(msg);
	}
}
