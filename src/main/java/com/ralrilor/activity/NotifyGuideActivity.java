/*
 * Shows a swipeable series of guide images chosen by the integer "id" extra, with a matching label
 * set in phoneText. Ids 1 to 4 each fill dataList with drawable resource ids; any other value
 * leaves the list empty, so the pager shows no pages. The anonymous PagerAdapter builds one
 * ImageView per page and loads the drawable into it with Glide.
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

public class NotifyGuideActivity extends Activity {

    private LinearLayout titleback;
    private HackyViewPager viewPager;
    private List<Integer> dataList = new ArrayList<Integer>();
    private int id;
    private TextView phoneText;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify_guide);

        titleback = (LinearLayout) findViewById(R.id.v_back);
        viewPager = (HackyViewPager) findViewById(R.id.viewpager);
        phoneText = (TextView) findViewById(R.id.phonebrand);

		titleback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
        // The default of 0 for a missing extra matches no case.
        id = getIntent().getIntExtra("id", 0);
        switch (id) {
            case 1:
                phoneText.setText(R.string.floatwindow_huawei);
                dataList.add(R.drawable.huawei_notify1);
                dataList.add(R.drawable.huawei_notify2);
                dataList.add(R.drawable.huawei_notify3);
                // Case 1 yields three pages when the locale's country is "CN" and four otherwise.
                if (!getResources().getConfiguration().locale.getCountry().equals("CN")) {
                    dataList.add(R.drawable.huawei_notify4);
                }
                break;
            case 2:
                phoneText.setText(R.string.floatwindow_xiaomi);
                dataList.add(R.drawable.xiaomi_notify1);
                dataList.add(R.drawable.xiaomi_notify2);
                break;
            case 3:
                phoneText.setText(R.string.floatwindow_meizu);
                dataList.add(R.drawable.meizu_notify1);
                dataList.add(R.drawable.meizu_notify2);
                dataList.add(R.drawable.meizu_notify3);
                dataList.add(R.drawable.meizu_notify4);
                break;
            case 4:
                phoneText.setText(R.string.floatwindow_other);
                dataList.add(R.drawable.other_notify1);
                dataList.add(R.drawable.other_notify2);
                dataList.add(R.drawable.other_notify3);
                dataList.add(R.drawable.other_notify4);
                break;
        }

        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page object is the ImageView itself, so an identity comparison identifies
                // the page.
                return view == object;
            }

            @Override
            public int getCount() {
                return dataList.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
                // Pages the pager drops are removed here and are created again by instantiateItem
                // when needed.
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(NotifyGuideActivity.this);
                // With both the memory cache and the disk cache turned off, every instantiation
                // decodes the drawable again.
                Glide.with(NotifyGuideActivity.this).load(dataList.get(position)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(image);
                container.addView(image);
                return image;
            }
        });
	}

}
