/*
 * Shows four bundled guide images, each loaded with Glide, and opens NotifyGuideActivity with an
 * integer "id" extra telling which image was tapped. Nothing in this class registers click(View)
 * on the images; its public signature is the one a layout onClick attribute needs. The back bar
 * only finishes the activity.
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

public class NotifyHelpActivity extends Activity {

	private ImageView image1;
	private ImageView image2;
	private ImageView image3;
	private ImageView image4;
	private LinearLayout titleback;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify_help);
		image1=(ImageView)findViewById(R.id.huawei_notify);
		// Each image comes from a bundled drawable, and if Glide fails to load it, the launcher
		// icon drawable is shown in its place.
		Glide.with(NotifyHelpActivity.this).load(R.drawable.huawei)
        .error(io.vov.vitamio.R.drawable.ic_launcher).into(image1);
		image2=(ImageView)findViewById(R.id.meizu_notify);
		Glide.with(NotifyHelpActivity.this).load(R.drawable.meizu)
        .error(io.vov.vitamio.R.drawable.ic_launcher).into(image2);
		image3=(ImageView)findViewById(R.id.xiaomi_notify);
		Glide.with(NotifyHelpActivity.this).load(R.drawable.xiaomi)
        .error(io.vov.vitamio.R.drawable.ic_launcher).into(image3);
		image4=(ImageView)findViewById(R.id.other_notify);
		Glide.with(NotifyHelpActivity.this).load(R.drawable.other)
        .error(io.vov.vitamio.R.drawable.ic_launcher).into(image4);
		titleback=(LinearLayout)findViewById(R.id.v_back);
		// Only the back bar gets a listener in code, and tapping it just closes this screen.
		titleback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NotifyHelpActivity.this.finish();
			}
		});
	}
	
	/**
	 * The extra values follow the case order, not the order the images are bound in onCreate, so
	 * the second and third bound images send 3 and 2. Any other view reaches default and starts
	 * nothing.
	 */
	public void click(View v){
		// The intent is built before the switch and is simply discarded when the view id matches
		// no case.
		Intent intent=new Intent(NotifyHelpActivity.this,NotifyGuideActivity.class);
		switch(v.getId()){
		case R.id.huawei_notify:
			intent.putExtra("id", 1);
			startActivity(intent);
			break;
		case R.id.xiaomi_notify:
			intent.putExtra("id", 2);
			startActivity(intent);
			break;
		case R.id.meizu_notify:
			intent.putExtra("id", 3);
			startActivity(intent);
			break;
		case R.id.other_notify:
			intent.putExtra("id", 4);
			startActivity(intent);
			break;
		default:	
			break;
		}
	}
}
