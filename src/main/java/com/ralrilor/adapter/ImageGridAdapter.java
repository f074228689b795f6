/*
 * Turns image items into grid cells that show the picture and a time label. Tap, long press and
 * selection marks depend on ImageGridActivity's static isEditting and isMessage flags. Outside
 * edit mode a tap opens the file in an external image viewer; in edit mode a tap toggles that
 * item's selection. When not in message mode, a long press asks the activity to enter edit mode
 * and selects the pressed item. Each ImageItem holds its own selected flag, and selectedOne and
 * disSelectedOne update the cell, the activity's title count and its select-all icon.
 */
package com.ralrilor.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dingbell.ralrilor.R;
import com.ralrilor.activity.ImageGridActivity;
import com.ralrilor.bean.ImageItem;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageGridAdapter extends BaseAdapter {
	final String TAG = getClass().getSimpleName();
	ImageGridActivity act;
	List<ImageItem> dataList;
	public ImageGridAdapter(ImageGridActivity act, List<ImageItem> list)
	{
		this.act = act;
		dataList = list;
	}
	
	@Override
	public int getCount()
	{
		int count = 0;
		if(dataList != null)
		{
			count = dataList.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) 
	{
		return null;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}
    
	Map<String, String> map = new HashMap<String, String>();
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		Holder holder = null;
		// A fresh listener for this position replaces the field on each call, so the marks on a
		// recycled cell act on the item it now shows.
		myListner = new MyListner2(position);
		if (convertView == null) 
		{
			holder = new Holder();
			convertView = View.inflate(act, R.layout.item_image_grid, null);
			holder.iv =(ImageView)convertView.findViewById(R.id.image);
			holder.img_nornal = (ImageView) convertView.findViewById(R.id.del_normal);
			holder.img_selected = (ImageView) convertView.findViewById(R.id.del_pressed);
			holder.img_name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		}else {
			holder = (Holder) convertView.getTag();
		}
		// Clears the 0.6 alpha a recycled cell may carry from an earlier selected item.
		holder.iv.setAlpha(1.0f);
		holder.img_nornal.setOnClickListener(myListner);
		holder.img_selected.setOnClickListener(myListner);
		ImageItem item = dataList.get(position);
		Glide.with(act).load(Uri.fromFile(new File(item.imagePath)))
		.error(io.vov.vitamio.R.drawable.ic_launcher)
		.into(holder.iv);
		// The first six characters of imageId become hh:mm:ss, so 123456 shows as 12:34:56; an id
		// shorter than six characters makes substring throw.
		holder.img_name.setText(FormatTime(item.imageId));
		// Message mode hides the time label.
		if(ImageGridActivity.isMessage){
			holder.img_name.setVisibility(View.GONE);
		}
		holder.iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// position is final so the listener reads the item this cell was bound to.
				if(ImageGridActivity.isEditting == false){					
					File f = new File(dataList.get(position).imagePath);
					if(f.exists()){
						Intent it = new Intent(Intent.ACTION_VIEW);
						Uri mUri = Uri.parse("file://"+f.getPath()); 
						it.setDataAndType(mUri,"image/*");
						act.startActivity(it);
					}else{
						Toast.makeText(act, R.string.no_picture2,Toast.LENGTH_SHORT).show();
					}
				}else {
					// In edit mode a tap flips the item's current flag.
					if (dataList.get(position).getIsSelected()) 
					{
						disSelectedOne(position);
					}else{
						selectedOne(position);
					}					
				}
			}
		});
		// In message mode no long-press listener is attached.
		if (!ImageGridActivity.isMessage) {
			holder.iv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if(ImageGridActivity.isEditting == false){
						// Enters edit mode through the activity and then marks the pressed item;
						// returning true consumes the press so no tap follows it.
						act.onEdit(v);
						selectedOne(position);
					}
					return true;
				}
			});
		}
		if (getisShow()) {
			holder.img_nornal.setVisibility(View.VISIBLE);
			holder.img_selected.setVisibility(View.GONE);
			if (dataList.get(position).getIsSelected()) {
				holder.img_nornal.setVisibility(View.GONE);
				holder.img_selected.setVisibility(View.VISIBLE);
				holder.iv.setAlpha(0.6f);
			}
		}else {
			holder.img_nornal.setVisibility(View.GONE);
			holder.img_selected.setVisibility(View.GONE);
			holder.iv.setAlpha(1.0f);
			// Drawing any cell outside edit mode clears every item's flag.
			disSelectedAll();
		}
		mHodlers.put(position+"", holder);
		return convertView;
	}
	
	/**
	 * Raw map keyed by position as text; values are cast back to Holder on lookup and exist only
	 * for positions getView has drawn.
	 */
	Map mHodlers = new HashMap();
	MyListner2 myListner;
	
	class Holder{
		ImageView iv;
		TextView img_name;
		ImageView img_selected,img_nornal;
		Boolean isSelected =false; 
	}

	/**
	 * Assumes at least six characters and splits them two by two; any characters after the sixth
	 * are ignored.
	 */
	public String FormatTime(String time){
		String hours = time.substring(0,2);
		String minutes = time.substring(2,4);
		String seconds = time.substring(4,6);
		
		return hours+":"+minutes+":"+seconds;
	}
	
	private boolean isShow = false;
	
	public boolean getisShow(){
		return isShow;
	}
	
	public void setIsShow(boolean isShow){
		this.isShow = isShow;
	}
	
	/**全选 */
	public void selectedAll(){
		for (int i = 0; i < dataList.size(); i++) {
			dataList.get(i).setIsSelected(true);
		}
	}
	
	/**取消全选*/
	public void disSelectedAll(){
		for (int i = 0; i < dataList.size(); i++) {
			dataList.get(i).setIsSelected(false);
		}
	}
	
	/**是否全选*/
	public boolean isSelectedAll(){
		// Returns true for an empty list, because no unselected item is found.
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
		// Fails with a null Holder if getView has not yet drawn this position.
		Holder mHodler = (Holder) mHodlers.get(position+"");
		mHodler.img_nornal.setVisibility(View.GONE);
		mHodler.img_selected.setVisibility(View.VISIBLE);
		dataList.get(position).setIsSelected(true);
		notifyDataSetChanged();
		// Hands the count as text to the activity, which chooses the wording.
		act.setTitle(selectedSize()+"");
		// Resets the select-all icon, then shows the all-selected icon only when every item is
		// flagged.
		act.cancelSelectedAll();
		if (isSelectedAll()) {
			act.showSelectedAll();
		}
	}
	
	/**单独去掉*/
	public void disSelectedOne(int position){
		Holder mHodler = (Holder) mHodlers.get(position+"");
		mHodler.img_selected.setVisibility(View.GONE);
		mHodler.img_nornal.setVisibility(View.VISIBLE);
		dataList.get(position).setIsSelected(false);
		notifyDataSetChanged();
		act.setTitle(selectedSize()+"");
		act.cancelSelectedAll();
		if (isSelectedAll()) {
			act.showSelectedAll();
		}
	}
	
	class MyListner2 implements View.OnClickListener{
		public int position ;
		public MyListner2(int position){
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			// A tap on the empty mark selects the item, and a tap on the filled mark deselects it.
			if (v.getId() ==R.id.del_normal) {
				selectedOne(position);	
			}
			else if (v.getId() ==R.id.del_pressed) {
				disSelectedOne(position);
			}
		}
	}
	
}
