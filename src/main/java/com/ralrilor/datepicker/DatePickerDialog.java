/*
 * A dialog showing a DatePicker above an OK button. OK first closes the dialog, then, only if a
 * listener was set, reports the picked year, the month counted from 0 (January is 0) and the day;
 * without a listener OK just closes.
 */
package com.ralrilor.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

/**
 * 日期选择对话框: 点击确定后回调 onOKClick(年, 月(从0开始), 日)
 */
public class DatePickerDialog extends Dialog {

	public interface OnOKClickListener {
		void onOKClick(int year, int month, int day);
	}

	private OnOKClickListener onOKClickListener;
	private DatePicker datePicker;

	public DatePickerDialog(Context context, int theme) {
		super(context, theme);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		datePicker = new DatePicker(context);
		layout.addView(datePicker);
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (onOKClickListener != null) {
					onOKClickListener.onOKClick(datePicker.getYear(), datePicker.getMonth(),
							datePicker.getDayOfMonth());
				}
			}
		});
		layout.addView(ok);
		setContentView(layout);
	}

	public void setOnOKClickListener(OnOKClickListener onOKClickListener) {
		this.onOKClickListener = onOKClickListener;
	}
}
