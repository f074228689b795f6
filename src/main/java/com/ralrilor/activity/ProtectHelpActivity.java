/*
 * Shows four tappable images and opens ProtectGuideActivity with an id chosen by which image was
 * tapped; the title bar's back view finishes the activity.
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

public class ProtectHelpActivity extends Activity {
	private ImageView image1;
	private ImageView image2;
	private ImageView image3;
	private ImageView image4;
	private LinearLayout titleback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_protect_help);
		image1 = (ImageView) findViewById(R.id.huawei_protect);
		// Glide loads each drawable asynchronously into its view and shows the vitamio library's
		// ic_launcher if loading fails.
		Glide.with(this).load(R.drawable.huawei).error(io.vov.vitamio.R.drawable.ic_launcher).into(image1);
		image2 = (ImageView) findViewById(R.id.meizu_protect);
		Glide.with(this).load(R.drawable.meizu).error(io.vov.vitamio.R.drawable.ic_launcher).into(image2);
		image3 = (ImageView) findViewById(R.id.xiaomi_protect);
		Glide.with(this).load(R.drawable.xiaomi).error(io.vov.vitamio.R.drawable.ic_launcher).into(image3);
		image4 = (ImageView) findViewById(R.id.other_protect);
		Glide.with(this).load(R.drawable.other).error(io.vov.vitamio.R.drawable.ic_launcher).into(image4);
		
		titleback = (LinearLayout) findViewById(R.id.v_back);
		titleback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Maps each image's view id to the guide's id extra, and the numbers must match the cases in
	 * ProtectGuideActivity's switch. This is why the second and third images send 3 and 2. A view
	 * with any other id starts nothing.
	 */
	public void click(View v) {
		Intent intent = new Intent(this, ProtectGuideActivity.class);
		switch (v.getId()) {
		case R.id.huawei_protect:
			intent.putExtra("id", 1);
			startActivity(intent);
			break;
		case R.id.meizu_protect:
			intent.putExtra("id", 3);
			startActivity(intent);
			break;
		case R.id.xiaomi_protect:
			intent.putExtra("id", 2);
			startActivity(intent);
			break;
		case R.id.other_protect:
			intent.putExtra("id", 4);
			startActivity(intent);
			break;
		}
	}
}
