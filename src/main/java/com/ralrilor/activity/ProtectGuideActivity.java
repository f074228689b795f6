/*
 * Shows a swipeable series of guide images chosen by the integer extra "id" (1 to 4), with a
 * button that opens system settings. onCreate stores the id in a field and fills dataList with
 * drawable ids for that case. It then hands the list to a PagerAdapter that builds one ImageView
 * per page. The page listener reveals btnSet only on the last page, and onQuickSet later uses the
 * same stored id to choose how settings are opened.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dingbell.ralrilor.R;
import com.ralrilor.permission.MeizuUtils;
import com.ralrilor.permission.RomUtils;
import com.ralrilor.widget.HackyViewPager;

import java.util.ArrayList;
import java.util.List;

public class ProtectGuideActivity extends Activity {

	private HackyViewPager viewPager;
	private List<Integer> dataList = new ArrayList<Integer>();
	private Button btnSet;
	private TextView phoneText;
	private int id;
	private LinearLayout titleback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_protect_guide);
		
		titleback = (LinearLayout) findViewById(R.id.v_back);
		viewPager = (HackyViewPager) findViewById(R.id.viewpager);
		phoneText = (TextView) findViewById(R.id.phonebrand);
		btnSet = (Button) findViewById(R.id.btnSet);
		
		titleback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		// Any value other than 1 to 4, including the default 0 when the extra is absent, matches
		// no case: the list stays empty, the pager has no pages and the label is never set here.
		id = getIntent().getIntExtra("id", 0);
		switch (id) {
		case 1:
			phoneText.setText(R.string.floatwindow_huawei);
			//7.0
			if(Build.VERSION.SDK_INT>=24){
				dataList.add(R.drawable.huawei_protect1);
				dataList.add(R.drawable.huawei_protect2);
				dataList.add(R.drawable.huawei_protect3);
				dataList.add(R.drawable.huawei_protect4);
				dataList.add(R.drawable.huawei_protect5);

			}else {
				dataList.add(R.drawable.huawei_protect6);
				dataList.add(R.drawable.huawei_protect7);
			}
			break;
		case 2:
			phoneText.setText(R.string.floatwindow_xiaomi);
			dataList.add(R.drawable.xiaomi_protect1);
			dataList.add(R.drawable.xiaomi_protect2);
			dataList.add(R.drawable.xiaomi_protect3);
			break;
		case 3:
			phoneText.setText(R.string.floatwindow_meizu);
			dataList.add(R.drawable.meizu_protect1);
			dataList.add(R.drawable.meizu_protect2);
			dataList.add(R.drawable.meizu_protect3);
			dataList.add(R.drawable.meizu_protect4);
			break;
		case 4:
			phoneText.setText(R.string.floatwindow_oppo);
			dataList.add(R.drawable.oppo_protect1);
			dataList.add(R.drawable.oppo_protect2);
			dataList.add(R.drawable.oppo_protect3);
			dataList.add(R.drawable.oppo_protect4);
			break;
		}

		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				// The count reads the list live, so the list must not change after the adapter is
				// attached unless notifyDataSetChanged is called.
				return dataList.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView((View) object);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {	
				// The new ImageView is both added to the container and returned as the page key,
				// which is why isViewFromObject compares by identity and destroyItem casts the key
				// back to a View.
				ImageView image = new ImageView(ProtectGuideActivity.this);
				Glide.with(ProtectGuideActivity.this)
				.load(dataList.get(position))
				// 禁用内存缓存功能
				.skipMemoryCache(true)
				// 禁用磁盘缓存功能
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.into(image);
				container.addView(image);
				return image;
			}
		});
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int index) {
				// For example, with five images index 4 shows the button and 0 to 3 hide it. The
				// listener fires only on a page change, so before any swipe the button's state
				// comes from the layout.
				if (index == dataList.size() - 1) {
					btnSet.setVisibility(View.VISIBLE);
				}else {
					btnSet.setVisibility(View.GONE);
				}
			}
		});
		
	}
	
	/**
	 * Ids 1, 2 and 4 always go to enterSetting. Id 3 uses MeizuUtils.applyPermission when RomUtils
	 * reports a matching ROM, and enterSetting otherwise. Any other id does nothing.
	 */
	public void onQuickSet(View v) {
		switch (id) {
		case 1:
			enterSetting();
			break;
		case 2:
			 enterSetting();
			break;
		case 3:
			if (RomUtils.checkIsMeizuRom()) {
			    MeizuUtils.applyPermission(this);
			} else {
			    enterSetting();
			}
			break;
		case 4:
			enterSetting();
			break;
		}
	}

	private void enterSetting() {
		// Build.VERSION.SDK holds the API level as a string. Below 23 the general settings screen
		// opens; otherwise this app's details page opens, addressed by a package: URI.
		int apiLevel = Integer.valueOf(android.os.Build.VERSION.SDK);
		try {
			if (apiLevel < 23) { // 6.0以前
				Intent intent = new Intent("android.settings.SETTINGS");
				startActivity(intent);
			} else {
				Uri packageURI = Uri.parse("package:" + getPackageName());
				Intent intent = new Intent(
						Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						packageURI);
				startActivityForResult(intent, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this,
					getString(R.string.dialog_permission_disc_err),
					Toast.LENGTH_SHORT).show();
		}
	}
}
