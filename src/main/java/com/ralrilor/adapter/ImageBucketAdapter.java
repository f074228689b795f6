/*
 * Turns a list of image buckets into grid cells that show each bucket's first image, its name
 * formatted as a date and, in edit mode, selection marks. Each ImageBucket holds its own selected
 * flag. selectedOne and disSelectedOne change one flag, redraw, update the owning
 * ChoosePhotosActivity's title and switch its select-all icon. getView stores each position's
 * Holder in mHodlers so those two methods can reach the cell's views. Whenever a cell is drawn
 * outside edit mode, the flag of every bucket is cleared.
 */
package com.ralrilor.adapter;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dingbell.ralrilor.R;
import com.ralrilor.activity.ChoosePhotosActivity;
import com.ralrilor.bean.ImageBucket;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class ImageBucketAdapter extends BaseAdapter {
	final String TAG = getClass().getSimpleName();
	ChoosePhotosActivity act;
	public List<ImageBucket> dataList;
	private boolean isShow = false;
	Holder holder;
	/**
	 * Keyed by the position as text and holding the Holder last drawn there; recycled cells mean
	 * one Holder can sit under several keys.
	 */
	Map<String, Holder> mHodlers = new HashMap<String, Holder>();
	MyListner myListner;

	public ImageBucketAdapter(ChoosePhotosActivity act, List<ImageBucket> list) 
	{   
		this.act = act;
		dataList = list;
	}
	@Override
	public int getCount() 
	{
		int count = 0;
		if (dataList != null) 
		{
			count = dataList.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) 
	{
		// Returns null; the code here reads buckets from dataList by position instead.
		return null;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new listener bound to this position is made on each call, so a recycled cell answers
		// for the bucket it shows now.
		myListner = new MyListner(position);
		if (convertView == null) 
		{
			holder = new Holder();
			convertView = View.inflate(act, R.layout.item_image_bucket, null);
			holder.iv = (ImageView) convertView.findViewById(R.id.image);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.img_nornal = (ImageView) convertView.findViewById(R.id.del_normal);
			holder.img_selected = (ImageView) convertView.findViewById(R.id.del_pressed);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// A recycled cell may still carry the 0.6 alpha of a selected bucket, so full opacity is
		// restored before the state is applied.
		holder.iv.setAlpha(1.0f);
		if (getisShow()) {
			holder.img_nornal.setVisibility(View.VISIBLE);
			holder.img_selected.setVisibility(View.GONE);
			if (dataList.get(position).getIsSelected()) {
				holder.img_nornal.setVisibility(View.GONE);
				holder.img_selected.setVisibility(View.VISIBLE);
				holder.iv.setAlpha(0.6f);
			}
		} else {
			holder.img_nornal.setVisibility(View.GONE);
			holder.img_selected.setVisibility(View.GONE);
			holder.iv.setAlpha(1.0f);
			// Drawing any cell outside edit mode clears every bucket's flag, so selections never
			// survive leaving edit mode.
			disSelectedAll();
		}
		ImageBucket item = dataList.get(position);

		holder.name.setText(formatDate(item.bucketName));

		// A bucket with a null or empty image list gets the placeholder icon and a log line
		// instead of a loaded picture.
		if (item.imageList != null && item.imageList.size() > 0) {
			String sourcePath = item.imageList.get(0).imagePath;
			// 显示图片
			Glide.with(act).load(Uri.fromFile(new File(sourcePath)))
			.error(io.vov.vitamio.R.drawable.ic_launcher)
			.into(holder.iv);
		} else {
			holder.iv.setImageResource(R.drawable.icon_addpic_unfocused);
			Log.e(TAG, "no images in bucket " + item.bucketName);
		}
		holder.img_nornal.setOnClickListener(myListner);
		holder.img_selected.setOnClickListener(myListner);
		mHodlers.put(position + "", holder);
		return convertView;
	}

	public boolean getisShow() {
		return isShow;
	}

	class Holder {
		private ImageView iv;
		private TextView name;
		ImageView img_selected, img_nornal;
		Boolean isSelected = false;
	}
	
	/**
	 * Inserts dashes after the fourth and sixth characters of names eight or more characters long,
	 * so 12345678 becomes 1234-56-78; shorter names are left as they are.
	 */
	public String formatDate(String str){
		if (str.length()>=8) {
			String year = str.substring(0,4);
			String month = str.substring(4,6);
			String day = str.substring(6, str.length());
			str = year+"-"+month+"-"+day;
		}
		return str;
	}

	public void setIsShow(boolean isShow) {
		this.isShow = isShow;
	}

	/** 全选 */
	public void selectedAll() {
		for (int i = 0; i < dataList.size(); i++) {
			dataList.get(i).setIsSelected(true);
		}
	}

	/** 取消全选 */
	public void disSelectedAll() {
		for (int i = 0; i < dataList.size(); i++) {
			dataList.get(i).setIsSelected(false);
		}
	}
	
	/**是否全选*/
	public boolean isSelectedAll(){
		// An empty list counts as all selected, because the loop never finds an unselected bucket.
		for (int i = 0; i < dataList.size(); i++) {
			if (dataList.get(i).getIsSelected()==false) {
				return false;
			}
		}
		return true;
	}

	/** 已选几项 */
	public int selectedSize() {
		int temp = 0;
		for (int i = 0; i < dataList.size(); i++) {
			if (dataList.get(i).getIsSelected())
				temp++;
		}
		return temp;
	}
	
	
	/**单独选择*/
	public void selectedOne(int position){
		// Needs getView to have drawn this position already; otherwise the lookup returns null.
		Holder mHodler = mHodlers.get(position+"");
		mHodler.img_nornal.setVisibility(View.GONE);
		mHodler.img_selected.setVisibility(View.VISIBLE);	
		dataList.get(position).setIsSelected(true);
		notifyDataSetChanged();
		// The count is compared as text; zero shows the select prompt, and any other count shows
		// chose + count + item.
		if((selectedSize()+"").equals("0")){
			act.title.setText(act.getString(R.string.please_select));
		}else{
			act.title.setText(act.getString(R.string.chose)+" "+selectedSize()+" "+act.getString(R.string.item));
		}
		// Resets the icon to normal first, then shows the all-selected icon only when every bucket
		// is flagged.
		ChoosePhotosActivity.cancelSelectedAll();
		if (isSelectedAll()) {
			ChoosePhotosActivity.showSelectedAll();
		}
	}
	
	/**单独去掉*/
	public void disSelectedOne(int position){
		Holder mHodler = mHodlers.get(position+"");
		mHodler.img_selected.setVisibility(View.GONE);
		mHodler.img_nornal.setVisibility(View.VISIBLE);
		dataList.get(position).setIsSelected(false);
		notifyDataSetChanged();
		if ((selectedSize()+"").equals("0")) {
			act.title.setText(act.getString(R.string.please_select));
		}else{
			act.title.setText(act.getString(R.string.chose)+" "+selectedSize()+" "+act.getString(R.string.item));
		}
		ChoosePhotosActivity.cancelSelectedAll();
		if (isSelectedAll()) {
			ChoosePhotosActivity.showSelectedAll();
		}
	}
	
	class MyListner implements View.OnClickListener{
		public int position ;
		public MyListner(int position){
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			// A tap on the empty mark selects the bucket, and a tap on the filled mark deselects
			// it.
			if (v.getId() ==R.id.del_normal) {
				selectedOne(position);	
			}else if (v.getId() ==R.id.del_pressed) {
				disSelectedOne(position);
			}
		}	
	}
	
}
