/*
 * Shows local image files full screen in a ViewPager, taking a serialized ImageItem list and a
 * start "Position" from the launching Intent. It copies each imagePath into imagePaths, shows a title
 * derived from imageId and an "n/total" counter, and decodes each file only when the pager creates
 * that page. A background thread posts message 0 every two seconds to hide the counter, and
 * selecting a page shows the counter again.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.android.common.logging.Log;
import com.dingbell.ralrilor.R;
import com.ralrilor.bean.ImageItem;
import com.ralrilor.util.ZoomOutPageTransformer;
import com.ralrilor.widget.PhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PicActivity extends Activity {//图片放大展示

	private ViewPager mPager;
	private TextView name;
	/**
	 * 图片序列位置标记
	 */
	private TextView picPosition;
	int nowPosition;
	RelativeLayout top;
	public boolean isGone=false;
	private List<String> imagePaths=new ArrayList<String>();
	List<ImageItem> dataList;
	private Bitmap bm;
	/**
	 * Message 0 comes from the timer thread in initView; it hides the counter and records that in
	 * isGone.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				picPosition.setVisibility(View.GONE);
				isGone=true;
				break;
			}
		}
	};

	public void goBack(View view)
	{
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题
		setContentView(R.layout.activity_pic);
		// 获得用户要查看图片的位置
		Intent i=getIntent();
		// Used directly as an index into dataList in initView, so it must lie within the passed
		// list.
		nowPosition=i.getIntExtra("Position", 0);
		// The "List" extra must be present, because the loop below calls size() on it.
		dataList=(List<ImageItem>) i.getSerializableExtra("List");
		
		for(int j=0;j<dataList.size();j++){
			imagePaths.add(dataList.get(j).imagePath);
		}
		initView();
	}
	@Override
	protected void onDestroy() {
		// Only the bitmap held in bm is recycled here, which is the one decoded most recently.
		if(bm!=null && !bm.isRecycled())
		{
			bm.recycle();
			System.gc();
		}
		Log.i("url","提醒系统及时回收bm=null-- "+(bm==null));
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		mPager = (ViewPager) findViewById(R.id.viewPager);
		picPosition = (TextView) findViewById(R.id.position);
		top = (RelativeLayout) findViewById(R.id.top);
		name = (TextView) findViewById(R.id.name);
		
		String name1 = dataList.get(nowPosition).imageId;
		String value;
		// Names of 25 or more characters lose their last 11; for example a 30-character imageId
		// shows its first 19.
		if (name1.length() >= 25) {
			value = name1.substring(0, name1.length() - 11);
			this.name.setText(value);
		} else {
			this.name.setText(name1);
		}
		// The counter is 1-based, so index 2 of 5 images reads "3/5".
		picPosition.setText((nowPosition+1) + "/" + imagePaths.size());
			//设置定时
			new Thread(){

				@Override
				public void run() {
					// isGone is tested only once, before the loop starts; after that the thread
					// keeps posting message 0 every 2000 ms until the screen is destroyed.
					if(!isGone){
						while(!isDestroyed()){
							try {
								sleep(2000);
								mHandler.sendEmptyMessage(0);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
	
			}.start();
		
		mPager.setPageTransformer(true, new ZoomOutPageTransformer());
		mPager.setAdapter(new PagerAdapter() {

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				PhotoView imageView = new PhotoView(PicActivity.this);
				File file= new File(imagePaths.get(position));
				// A missing file still adds an empty PhotoView, so the page count always matches
				// imagePaths.
				if (file.exists()) {//文件存在
					BitmapFactory.Options opt = new BitmapFactory.Options();
					// RGB_565 stores 2 bytes per pixel instead of the 4 used by ARGB_8888, which
					// halves the decoded size.
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					opt.inPurgeable = true;
					opt.inInputShareable = true;
					// bm is overwritten on each page creation and keeps only the latest decoded
					// bitmap.
					bm = BitmapFactory.decodeFile(imagePaths.get(position), opt);
					imageView.setImageBitmap(bm);
				}
				
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page object is the view itself, so identity is enough to match them.
				return view == object;
			}

			@Override
			public int getCount() {
				return imagePaths.size();
			}

		});

		// Set after the adapter is attached so that the start index exists.
		mPager.setCurrentItem(nowPosition);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Shows the counter again; the timer thread's next message hides it within two
				// seconds.
				picPosition.setVisibility(View.VISIBLE);
				isGone=true;
				picPosition.setText((position+1) + "/" + imagePaths.size());
				// The same 25-character trimming as in initView keeps the title consistent while
				// the user swipes.
				String name1 = dataList.get(position).imageId;
				String value;
				if (name1.length() >= 25) {
					value = name1.substring(0, name1.length() - 11);
					PicActivity.this.name.setText(value);
				} else {
					PicActivity.this.name.setText(name1);
				}
				// On every selection, each PhotoView the pager currently holds gets a new
				// PhotoViewAttacher set to FIT_CENTER.
				int childCount = mPager.getChildCount();
				for(int x=0;x<childCount;x++){
					View childAt = mPager.getChildAt(x);
					if(childAt!=null){
						try{
							if(childAt instanceof PhotoView){//判断类型后转换
								PhotoView photoview=(PhotoView)childAt;
								PhotoViewAttacher mAttacher = new PhotoViewAttacher(photoview);
								mAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					}
			}
		});
	}

}
