/*
 * Fills a grid of video items with a thumbnail and a formatted time label, and handles both
 * playback and multi-selection from the same image. While VideoGridActivity.isEditting is false, a
 * tap opens the video and a long press enters edit mode through the activity and selects that
 * item; while it is true, a tap toggles the item. Selection state lives in each VideoItem. getView
 * draws the toggle icons from that state when isShow is on, and selectedOne and disSelectedOne
 * change it, redraw, and keep the activity's title and select-all control in step. Holders are
 * kept in mHodlers by position so those two methods can reach a row's icons.
 */
package com.ralrilor.adapter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.common.logging.Log;
import com.bumptech.glide.Glide;
import com.dingbell.ralrilor.R;
import com.ralrilor.activity.VideoActivity;
import com.ralrilor.activity.VideoGridActivity;
import com.ralrilor.bean.VideoItem;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoGridAdapter extends BaseAdapter {

	VideoGridActivity act;
	List<VideoItem> dataList;

	/**
	 * Extra key under which the video path is passed to VideoActivity.
	 */
	private static final String PATH = "path";
	private boolean isShow = false;
	Map mHodlers = new HashMap();
	Map<String, String> map = new HashMap<String, String>();
	private static final String MEDIA = "media";
	MyListner2 myListner;

	public VideoGridAdapter(VideoGridActivity act, List<VideoItem> mList) {
		this.act = act;
		this.dataList = mList;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (dataList != null) {
			count = dataList.size();
		}
		return count;
	}
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	// 时间格式化
	public String FormatTime(String s) {
		// Reads the first six characters as hhmmss, so 123045 gives 12:30:45. Characters past the
		// sixth are dropped.
		String hours = s.substring(0, 2);
		String minutes = s.substring(2, 4);
		String seconds = s.substring(4, 6);
		String time = hours + ":" + minutes + ":" + seconds;
		return time;
	}
	class Holder {
		private ImageView iv;
		ImageView img_nornal;
		ImageView img_selected;
		Boolean isSelected = false;
		TextView img_name;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A fresh listener bound to this position is attached to both toggle icons, so a recycled
		// cell acts on the item it now shows.
		this.myListner = new MyListner2(position);
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(act, R.layout.item_video_grid, null);
			holder.iv = (ImageView) convertView.findViewById(R.id.image);
			holder.img_nornal = (ImageView) convertView
					.findViewById(R.id.del_normal);
			holder.img_selected = (ImageView) convertView
					.findViewById(R.id.del_pressed);
			holder.img_name = (TextView) convertView.findViewById(R.id.name);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Resets the dimming a recycled cell may still carry from a selected item.
		holder.iv.setAlpha(1F);
		holder.img_nornal.setOnClickListener(myListner);
		holder.img_selected.setOnClickListener(myListner);
		VideoItem item = dataList.get(position);
		// Strips the last four characters of the video path and appends a suffix, so /x/a.mp4
		// looks for /x/a-thumbnail.png, with z_cover shown on failure.
		String thumbnailPath = item.videoPath.substring(0, item.videoPath.length()-4) +"-thumbnail.png";
		Glide.with(act)
		.load(Uri.fromFile(new File(thumbnailPath)))
		  .error(R.drawable.z_cover).into(holder.iv);
		Log.i("url",item.videoPath.substring(0, item.videoPath.length()-4)+"-thumbnail");
		holder.img_name.setText(FormatTime(item.videoName));
		holder.iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Outside edit mode a boolean preferences flag picks the player. If the flag is
				// already set, the file goes to any app that handles ACTION_VIEW for an AVI video
				// type. Otherwise the flag is set and committed before VideoActivity starts with
				// the path, so the in-app player is used only while the flag is unset.
				if (!VideoGridActivity.isEditting) {

					try {
						SharedPreferences sp = act
								.getSharedPreferences(
										"sanzhonghuichuang",
										act.MODE_APPEND);
						boolean vitamiofail = sp.getBoolean(
								"vitamiofail", false);
						if (vitamiofail) {
							Intent intent = new Intent(
									Intent.ACTION_VIEW);
							Uri data = Uri
									.fromFile(new File(dataList
											.get(position).videoPath));
							intent.setDataAndType(data,
									"video/x-msvideo");
							act.startActivity(intent);
						} else {
							SharedPreferences.Editor edit = sp
									.edit();
							edit.putBoolean("vitamiofail", true);
							edit.commit();
							Intent intent = new Intent(
									act,
									VideoActivity.class);
							intent.putExtra(PATH,
									dataList.get(position).videoPath);
							act.startActivity(intent);
						}
					} catch (Exception exception) {
						Toast.makeText(
								act,
								act.getString(R.string.no_videoplayer),
								Toast.LENGTH_SHORT).show();

					}

				} else {
					// In edit mode a tap flips this item's selection.
					if (dataList.get(position).getIsSelected()) {
						disSelectedOne(position);
					} else {
						selectedOne(position);
					}
				}

			}
		});
		holder.iv.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// A long press acts only outside edit mode. It returns true in both cases, so the
				// press is consumed and no tap follows it.
				if (!VideoGridActivity.isEditting) {
					act.onEdit(v);
					selectedOne(position);
				}
				return true;
			}
		});
		if (getisShow()) {
			holder.img_nornal.setVisibility(View.VISIBLE);
			holder.img_selected.setVisibility(View.GONE);

			if (dataList.get(position).getIsSelected()) {
				holder.img_nornal.setVisibility(View.GONE);
				holder.img_selected.setVisibility(View.VISIBLE);
				holder.iv.setAlpha(0.6F);

			}
		} else {
			holder.img_nornal.setVisibility(View.GONE);
			holder.img_selected.setVisibility(View.GONE);
			holder.iv.setAlpha(1F);

			// Outside selection mode every item is deselected, so leaving the mode clears all
			// earlier picks.
			disSelectedAll();
		}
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
		for (int i = 0; i < dataList.size(); i++) {
			dataList.get(i).setIsSelected(true);
		}
	}

	public void disSelectedAll() {
		for (int i = 0; i < dataList.size(); i++) {
			dataList.get(i).setIsSelected(false);
		}
	}

	/**
	 * An empty list also returns true, since no item fails the check.
	 */
	public boolean isSelectedAll() {
		for (int i = 0; i < dataList.size(); i++) {
			if (!dataList.get(i).getIsSelected())
				return false;
		}
		return true;
	}

	public int selectedSize() {
		int temp = 0;
		for (int i = 0; i < dataList.size(); i++) {

			if (dataList.get(i).getIsSelected()) {
				temp++;
			}
		}

		return temp;
	}

	/**
	 * Changes the stored holder's icons immediately, then sets the flag and redraws through
	 * notifyDataSetChanged. The title shows the new count, and the select-all control is reset and
	 * shown again only if every item is selected.
	 */
	public void selectedOne(int position) {
		Holder mHodler = (Holder) mHodlers.get(position + "");
		mHodler.img_nornal.setVisibility(View.GONE);
		mHodler.img_selected.setVisibility(View.VISIBLE);
		dataList.get(position).setIsSelected(true);
		act.setTitle(selectedSize() + "");
		notifyDataSetChanged();
		act.cancelSelectedAll();
		if (isSelectedAll()) {
			act.showSelectedAll();
		}
	}

	/**
	 * Mirror of selectedOne that clears the flag and shows the unselected icon.
	 */
	public void disSelectedOne(int position) {
		Holder mHodler = (Holder) mHodlers.get(position + "");
		mHodler.img_selected.setVisibility(View.GONE);
		mHodler.img_nornal.setVisibility(View.VISIBLE);
		dataList.get(position).setIsSelected(false);
		act.setTitle(selectedSize() + "");
		notifyDataSetChanged();
		act.cancelSelectedAll();
		if (isSelectedAll()) {
			act.showSelectedAll();
		}
	}
	class MyListner2 implements View.OnClickListener {
		public int position;
		public MyListner2(int position) {
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			// cancelSelectedAll runs both before and after the toggle, and showSelectedAll runs
			// again if every item is now selected, on top of the same steps inside selectedOne and
			// disSelectedOne.
			act.cancelSelectedAll();
			if (v.getId() == R.id.del_normal) {
				selectedOne(position);
			} else if (v.getId() == R.id.del_pressed) {
				disSelectedOne(position);
			}
			act.cancelSelectedAll();
			if (isSelectedAll()) {
				act.showSelectedAll();
			}
		}
	}

}
