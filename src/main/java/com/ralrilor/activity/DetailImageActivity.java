/*
 * Shows up to three pictures handed over in the launching intent and titles the screen with a
 * reformatted date string. onCreate reads paired extras "urlN" and "keyN" for each slot. A slot
 * first tries the local file at LoginActivity.PATH_APP plus "/" plus its key. Failing that, it
 * downloads the URL through the shared Universal Image Loader instance and writes the loaded
 * bitmap to that same path, so the next visit takes the file branch. Tapping a picture opens
 * PicViewerActivity with the collected keys.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dingbell.ralrilor.R;
import com.ralrilor.util.MyUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;

import java.io.File;
import java.util.ArrayList;

public class DetailImageActivity extends Activity {

	private String url01, url02, url03;
	private String key1, key2, key3;
	/**
	 * Keys of the slots that were shown, appended in slot order during onCreate and passed whole
	 * to PicViewerActivity on every tap.
	 */
	private ArrayList<String> keys;

	protected ImageLoader imageLoader;
	private DisplayImageOptions options;

	public void goBack(View v) {
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detail_image);

		url01 = this.getIntent().getStringExtra("url01");
		url02 = this.getIntent().getStringExtra("url02");
		url03 = this.getIntent().getStringExtra("url03");

		key1 = this.getIntent().getStringExtra("key1");
		key2 = this.getIntent().getStringExtra("key2");
		key3 = this.getIntent().getStringExtra("key3");

		keys = new ArrayList<String>();

		((TextView) this.findViewById(R.id.title)).setText(formatDate(this
				.getIntent().getStringExtra("date")));

		imageLoader = ImageLoader.getInstance();

		// Shared by all three slots: a placeholder while loading, the launcher icon for an empty
		// URI or a failure, disk caching on, and ImageScaleType.NONE so bitmaps are not
		// downscaled.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img)
				.showImageForEmptyUri(io.vov.vitamio.R.drawable.ic_launcher)
				.showImageOnFail(io.vov.vitamio.R.drawable.ic_launcher)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.NONE).build()

		;

		// A slot is used when either its URL or its key is present; unlike slots 2 and 3, slot 1
		// is never hidden when both are absent.
		if (url01 != null || key1 != null) {
			keys.add(key1);
			// The local copy is addressed by the key itself, so the key doubles as a relative path
			// under PATH_APP.
			File file = new File(LoginActivity.PATH_APP + "/" + key1);
			if (file.exists()) {
				imageLoader.displayImage(Scheme.FILE.wrap(file
						.getAbsolutePath()), (ImageView) this
						.findViewById(R.id.img1), options);
			} else {
				imageLoader.displayImage(url01,
						(ImageView) this.findViewById(R.id.img1), options,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								super.onLoadingComplete(imageUri, view,
										loadedImage);
								// Expects at least three slash-separated parts: key "a/b/c.jpg"
								// saves into directory PATH_APP/a/b as "c.jpg", which is exactly
								// the file checked before downloading. Save failures are
								// swallowed, so a failed save only means the next visit downloads
								// again.
								String[] strs = key1.split("/");
								String name = strs[2];
								String path = LoginActivity.PATH_APP + "/"
										+ strs[0] + "/" + strs[1];
								try {
									MyUtils.saveBitmap(path, name, loadedImage);
								} catch (Exception e) {
								}
							}
						});
			}

		}

		if (url02 != null || key2 != null) {
			keys.add(key2);
			File file2 = new File(LoginActivity.PATH_APP + "/" + key2);
			if (file2.exists()) {
				imageLoader.displayImage(Scheme.FILE.wrap(file2
						.getAbsolutePath()), (ImageView) this
						.findViewById(R.id.img2), options);
			} else {
				imageLoader.displayImage(url02,
						(ImageView) this.findViewById(R.id.img2), options,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								super.onLoadingComplete(imageUri, view,
										loadedImage);
								String[] strs = key2.split("/");
								String name = strs[2];
								String path = LoginActivity.PATH_APP + "/"
										+ strs[0] + "/" + strs[1];
								try {
									MyUtils.saveBitmap(path, name, loadedImage);
								} catch (Exception e) {
								}
							}
						});
			}
		} else {
			// Removed from layout entirely, so the remaining pictures close up.
			this.findViewById(R.id.img2).setVisibility(View.GONE);
		}

		if (url03 != null || key3 != null) {
			keys.add(key3);
			File file3 = new File(LoginActivity.PATH_APP + "/" + key3);
			if (file3.exists()) {
				imageLoader.displayImage(Scheme.FILE.wrap(file3
						.getAbsolutePath()), (ImageView) this
						.findViewById(R.id.img3), options);
			} else {
				imageLoader.displayImage(url03,
						(ImageView) this.findViewById(R.id.img3), options,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								super.onLoadingComplete(imageUri, view,
										loadedImage);
								String[] strs = key3.split("/");
								String name = strs[2];
								String path = LoginActivity.PATH_APP + "/"
										+ strs[0] + "/" + strs[1];
								try {
									MyUtils.saveBitmap(path, name, loadedImage);
								} catch (Exception e) {
								}
							}
						});
			}
		} else {
			this.findViewById(R.id.img3).setVisibility(View.GONE);
		}

	}

	/**
	 * Each image view maps to its position in the keys list (slot 3 is the last one, also when slot 2
	 * is absent); every case sends the same list.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img1:
			Intent intent1 = new Intent(this, PicViewerActivity.class);
			intent1.putExtra("position", 0);
			intent1.putExtra("urls", keys);
			this.startActivity(intent1);
			break;
		case R.id.img2:
			Intent intent2 = new Intent(this, PicViewerActivity.class);
			intent2.putExtra("position", 1);
			intent2.putExtra("urls", keys);
			this.startActivity(intent2);
			break;
		case R.id.img3:
			Intent intent3 = new Intent(this, PicViewerActivity.class);
			intent3.putExtra("position", keys.size() - 1);
			intent3.putExtra("urls", keys);
			this.startActivity(intent3);
			break;
		}
	}

	/**
	 * Inserts dashes after the first four and six characters when the string has at least eight:
	 * "12345678" becomes "1234-56-78", and "1234567890" becomes "1234-56-7890" because the tail
	 * keeps everything from index 6. Shorter strings come back unchanged.
	 */
	public String formatDate(String str) {
		if (str.length() >= 8) {
			String y = str.substring(0, 4);
			String m = str.substring(4, 6);
			String d = str.substring(6, str.length());
			str = y + "-" + m + "-" + d;
		}
		return str;
	}

}
