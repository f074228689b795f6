/*
 * Fills a list of video buckets, one row per bucket, with a thumbnail, a date-formatted name and a
 * pair of selection icons that show only while isShow is on. getView builds or reuses a Holder,
 * stores it in mHodlers under its position, and binds a MyListner to that position. Tapping an
 * icon runs selectedOne or disSelectedOne, which flip the bucket's selected flag, put the selected
 * count in the activity title and redraw. Selection lives in each VideoBucket rather than in the
 * views, and any getView call made while isShow is off clears every bucket's flag.
 */
package com.ralrilor.adapter;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dingbell.ralrilor.R;
import com.ralrilor.activity.ChooseVideoActivity;
import com.ralrilor.bean.VideoBucket;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoBucketAdapter extends BaseAdapter {
	public List<VideoBucket> videoBucketList;
	private boolean isShow = false;
	/**
	 * Holders keyed by position as a string, such as "3". selectedOne and disSelectedOne read from
	 * it, so getView must have drawn a position before its icons are toggled.
	 */
	Map mHodlers = new HashMap();
	ChooseVideoActivity act;
	MyListner myListner;

	public VideoBucketAdapter(ChooseVideoActivity act, List<VideoBucket> mList) {
		this.act = act;
		this.videoBucketList = mList;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (videoBucketList != null) {
			count = videoBucketList.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so callers read buckets from videoBucketList directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class Holder {
		public ImageView iv;
		public TextView name;
		ImageView img_nornal;
		ImageView img_selected;
		Boolean isSelected = false;
		boolean isNowClick = false;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Each call makes a new listener bound to the current position, so the icons of a recycled
		// row report the row it now shows rather than the one it was built for.
		this.myListner = new MyListner(position);
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(act, R.layout.item_video_bucket, null);
			holder.iv = (ImageView) convertView.findViewById(R.id.image);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.img_nornal = (ImageView) convertView
					.findViewById(R.id.del_normal);
			holder.img_selected = (ImageView) convertView
					.findViewById(R.id.del_pressed);
			convertView.setTag(holder);

		} else {
			holder = (Holder) convertView.getTag();
		}
		// Alpha is reset first because a recycled view may still carry the 0.6 dimming from a row
		// that was selected.
		holder.iv.setAlpha(1F);
		holder.img_nornal.setOnClickListener(myListner);
		holder.img_selected.setOnClickListener(myListner);
		if (getisShow()) {
			holder.img_nornal.setVisibility(View.VISIBLE);
			holder.img_selected.setVisibility(View.GONE);
			holder.iv.setAlpha(1F);
			if (videoBucketList.get(position).getIsSelected()) {

				holder.img_nornal.setVisibility(View.GONE);
				holder.img_selected.setVisibility(View.VISIBLE);
				holder.iv.setAlpha(0.6F);

			}
		} else {
			holder.img_nornal.setVisibility(View.GONE);
			holder.img_selected.setVisibility(View.GONE);
			holder.iv.setAlpha(1F);
			// Outside selection mode every bucket is deselected, so leaving the mode drops all
			// earlier picks.
			disSelectedAll();
		}
		final VideoBucket bucket = videoBucketList.get(position);
		holder.name.setText(formatDate(bucket.bucketName));

		if (bucket.videoList == null || bucket.videoList.size() <= 0) {
			// A bucket with no videos shows a placeholder icon instead of a thumbnail.
			holder.iv.setImageResource(R.drawable.icon_addpic_unfocused);
		} else {
			// Both loads target the same ImageView, and Glide replaces an earlier request on a
			// view. The thumbnail load below is therefore the one that settles, falling back to
			// z_cover if that file fails.
			Glide.with(act)
					.load(Uri.fromFile(new File(bucket.videoList.get(0).videoPath)))
					.error(io.vov.vitamio.R.drawable.ic_launcher).into(holder.iv);
			// Drops the last four characters of the first video's path and appends a suffix, so
			// /x/clip.mp4 becomes /x/clip-thumbnail.png.
			String thumbnailPath = bucket.videoList.get(0).videoPath
					.substring(0,
							bucket.videoList.get(0).videoPath.length() - 4)
					+ "-thumbnail.png";

			  Glide.with(act).load(Uri.fromFile(new File(thumbnailPath)))
			  .error(R.drawable.z_cover).into(holder.iv);
		}
		holder.isNowClick = false;
		mHodlers.put(position + "", holder);
		return convertView;
	}
	
	public boolean getisShow() {
		return isShow;
	}

	public void setIsShow(boolean isShow) {
		this.isShow = isShow;
	}

	public void selectedAll() {
		for (int i = 0; i < videoBucketList.size(); i++) {
			videoBucketList.get(i).setIsSelected(true);
		}
	}

	// 日期格式化
	public String formatDate(String name) {
		// Names of eight or more characters split into year, month and the rest, so 20240315 gives
		// 2024-03-15. Shorter names come back unchanged.
		if (name.length() >= 8) {
			String year = name.substring(0, 4);
			String month = name.substring(4, 6);
			String day = name.substring(6, name.length());
			name = year + "-" + month + "-" + day;

		}
		return name;

	}
	class MyListner implements View.OnClickListener {
		public int position;
		public MyListner(int position) {
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.del_normal) {
				selectedOne(position);
			} else if (v.getId() == R.id.del_pressed) {
				disSelectedOne(position);
			}
		}
	};
	public int selectedSize() {
		int temp = 0;
		for (int i = 0; i < videoBucketList.size(); i++) {

			if (videoBucketList.get(i).getIsSelected()) {
				temp++;
			}
		}

		return temp;
	}

	public void disSelectedAll() {
		for (int i = 0; i < videoBucketList.size(); i++) {
			videoBucketList.get(i).setIsSelected(false);
		}
	}

	/**
	 * An empty list also returns true, since no bucket fails the check.
	 */
	public boolean isSelectedAll() {
		for (int i = 0; i < videoBucketList.size(); i++) {
			if (!videoBucketList.get(i).getIsSelected())
				return false;
		}
		return true;
	}

	/**
	 * Updates the stored holder's icons at once, then sets the flag and calls notifyDataSetChanged
	 * so getView redraws from that flag. The select-all control is reset first and shown again
	 * only when every bucket is selected.
	 */
	public void selectedOne(int position) {
		Holder mHodler = (Holder) mHodlers.get(position + "");
		mHodler.img_nornal.setVisibility(View.GONE);
		mHodler.img_selected.setVisibility(View.VISIBLE);
		videoBucketList.get(position).setIsSelected(true);
		act.setTitle(selectedSize() + "");
		notifyDataSetChanged();
		act.cancelSelectedAll();
		if (isSelectedAll()) {
			act.showSelectedAll();
		}
	}

	/**
	 * Mirror of selectedOne: it clears one bucket's flag and keeps the title and select-all
	 * control in step.
	 */
	public void disSelectedOne(int position) {
		Holder mHodler = (Holder) mHodlers.get(position + "");
		mHodler.img_selected.setVisibility(View.GONE);
		mHodler.img_nornal.setVisibility(View.VISIBLE);
		videoBucketList.get(position).setIsSelected(false);
		act.setTitle(selectedSize() + "");
		notifyDataSetChanged();
		act.cancelSelectedAll();
		if (isSelectedAll()) {
			act.showSelectedAll();
		}
	}
}
