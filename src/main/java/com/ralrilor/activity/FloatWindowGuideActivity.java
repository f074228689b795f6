/*
 * Pages through step-by-step guide images for one phone brand, chosen by the "id" extra. onCreate
 * fills dataList with drawable ids, adding extra pages depending on whether the device locale's
 * country is "CN". An inline PagerAdapter then builds one ImageView per page, and Glide loads the
 * image into it. The back bar finishes the screen.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dingbell.ralrilor.R;
import com.ralrilor.widget.HackyViewPager;

import java.util.ArrayList;
import java.util.List;

public class FloatWindowGuideActivity extends Activity {
	private int id;
	private HackyViewPager viewPager;
	private LinearLayout titleback;
	private TextView phoneText;
	private List<Integer> dataList = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_float_window_guide);
		titleback = (LinearLayout) findViewById(R.id.v_back);
		viewPager = (HackyViewPager) findViewById(R.id.viewpager);
		phoneText = (TextView) findViewById(R.id.phonebrand);
		titleback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		id = getIntent().getIntExtra("id", 0);
		// Ids 1 to 4 match the values FloatWindowHelpActivity sends; each case sets the brand
		// label and the base pages.
		switch (id) {
		case 1:
			phoneText.setText(R.string.floatwindow_huawei);
			dataList.add(R.drawable.huawei_guide1);
			dataList.add(R.drawable.huawei_guide2);
			// For id 1, a device whose country is "CN" gets 2 pages, and any other country gets 5.
			if (!getResources().getConfiguration().locale.getCountry().equals("CN")) {
				dataList.add(R.drawable.huawei_guide3);
				dataList.add(R.drawable.huawei_guide4);
				dataList.add(R.drawable.huawei_guide5);

			}
			break;
		case 2:
			phoneText.setText(R.string.floatwindow_xiaomi);
			dataList.add(R.drawable.xiaomi_guide1);
			dataList.add(R.drawable.xiaomi_guide2);
			// For id 2 the test is the other way round: only a "CN" country adds the third and
			// fourth pages.
			if (getResources().getConfiguration().locale.getCountry().equals("CN")) {
				dataList.add(R.drawable.xiaomi_guide3);
				dataList.add(R.drawable.xiaomi_guide4);

			}
			break;
		case 3:
			phoneText.setText(R.string.floatwindow_meizu);
			dataList.add(R.drawable.meizu_guide1);
			dataList.add(R.drawable.meizu_guide2);
			dataList.add(R.drawable.meizu_guide3);
			if (!getResources().getConfiguration().locale.getCountry().equals("CN")) {
				dataList.add(R.drawable.meizu_guide4);

			}
			break;
		case 4:
			phoneText.setText(R.string.floatwindow_other);
			dataList.add(R.drawable.other_guide1);
			dataList.add(R.drawable.other_guide2);
			if (!getResources().getConfiguration().locale.getCountry().equals("CN")) {
				dataList.add(R.drawable.other_guide3);

			}
			break;

		// An unknown id leaves dataList empty, so the pager shows no pages and the label keeps its
		// layout text.
		default:
			break;
		}

		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The page key returned by instantiateItem is the ImageView itself, so identity
				// comparison is enough.
				return view == object;
			}

			@Override
			public int getCount() {
				return dataList.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(FloatWindowGuideActivity.this);
				// Memory and disk caching are both off, so every page is decoded from the resource
				// each time it is created.
				Glide.with(FloatWindowGuideActivity.this).load(dataList.get(position)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(image);
				container.addView(image);
				return image;

			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

		});
	}
}
