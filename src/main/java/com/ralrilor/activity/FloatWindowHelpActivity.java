/*
 * Shows four brand images and opens FloatWindowGuideActivity with the matching brand id when one
 * is clicked. Each image loads through Glide and falls back to the launcher icon on error. The
 * back bar closes the screen.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.dingbell.ralrilor.R;

public class FloatWindowHelpActivity extends Activity {
	private ImageView image1;
	private ImageView image2;
	private ImageView image3;
	private ImageView image4;

	private LinearLayout titleback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_float_window_help);
		image1 = (ImageView) findViewById(R.id.huawei_floatwindow);
		// Any failed load shows the launcher icon instead of leaving an empty view.
		Glide.with(this).load(R.drawable.huawei).error(io.vov.vitamio.R.drawable.ic_launcher).into(image1);
		

		image2 = (ImageView) findViewById(R.id.meizu_floatwindow);
		Glide.with(this).load(R.drawable.meizu).error(io.vov.vitamio.R.drawable.ic_launcher).into(image2);

		image3 = (ImageView) findViewById(R.id.xiaomi_floatwindow);
		Glide.with(this).load(R.drawable.xiaomi).error(io.vov.vitamio.R.drawable.ic_launcher).into(image3);


		image4 = (ImageView) findViewById(R.id.other_floatwindow);
		Glide.with(this).load(R.drawable.other).error(io.vov.vitamio.R.drawable.ic_launcher).into(image4);

		titleback = (LinearLayout) findViewById(R.id.v_back);
		titleback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * The id sent depends on the clicked view, not on case order here: huawei 1, xiaomi 2, meizu
	 * 3, other 4. These must stay in step with the cases in FloatWindowGuideActivity. Clicks from
	 * any other view start nothing.
	 */
	public void click(View v) {
		Intent intent = new Intent(FloatWindowHelpActivity.this,FloatWindowGuideActivity.class);
		switch (v.getId()) {
		case R.id.huawei_floatwindow:
			intent.putExtra("id", 1);
			startActivity(intent);
			break;
		case R.id.meizu_floatwindow:
			intent.putExtra("id", 3);
			startActivity(intent);
			break;
		case R.id.xiaomi_floatwindow:
			intent.putExtra("id", 2);
			startActivity(intent);
			break;
		case R.id.other_floatwindow:
			intent.putExtra("id", 4);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
