/*
 * Lists the video folders stored for one device in a grid and lets the user select and delete them
 * from disk. onCreate builds VIDEOPATH from the device chosen by the "position" extra, then
 * initData loads the buckets through VideoHelper and initView wires the grid to a
 * VideoBucketAdapter over that list. The isEditting flag, switched by onEdit and onCompleted,
 * decides whether a tap opens VideoGridActivity or toggles a selection, and whether back leaves
 * edit mode or closes the screen. Confirmed deletion removes the selected buckets from the list
 * and their folders through the recursive static delete.
 */
package com.ralrilor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dingbell.ralrilor.R;
import com.ralrilor.adapter.VideoBucketAdapter;
import com.ralrilor.application.Config;
import com.ralrilor.bean.VideoBucket;
import com.ralrilor.util.VideoHelper;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class ChooseVideoActivity extends SlideBackActivity {
	
	public static final String EXTRA_IMAGE_LIST = "imagelist";
	VideoBucketAdapter adapter;
	VideoHelper helper;
	/**
	 * Static and shared, so when the device list is empty it keeps whatever value it last held; it
	 * ends with "/" so a bucket name can be appended directly.
	 */
	public static String VIDEOPATH = "";
	List<VideoBucket> videoBucketList;
	GridView gridView ;
	TextView edit;
	TextView complete;
	/**
	 * True from onEdit until onCompleted; taps, long presses, back key and goback all branch on
	 * it.
	 */
	boolean isEditting = false;
	public void goback(View view){		
		if(isEditting ){
			// In edit mode the back action only leaves edit mode instead of closing the screen.
			onCompleted(null);
		}else{
			isEditting = false;
			finish();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (isEditting && keyCode == KeyEvent.KEYCODE_BACK) {
			onCompleted(null);
			// Returning true consumes the back key so the activity is not finished.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	//编辑时显示的底部操作栏
	RelativeLayout hidden_buttom;
	/**
	 * Index into Config.deviceList, 0 when the intent has no "position" extra.
	 */
	public static int position;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_video_bucket);
		helper = new VideoHelper();
		
		position = getIntent().getIntExtra("position", 0);
		if(Config.deviceList.size() > 0){
			// For a device whose ID is X this gives PATH_APP + "/X/video/".
			VIDEOPATH = LoginActivity.PATH_APP+"/"+Config.deviceList.get(position).getID()+"/"+"video/";
		}
		else{
			Toast.makeText(ChooseVideoActivity.this, getString(R.string.getdevicelist_error), Toast.LENGTH_LONG).show();
		}
		// Data is loaded before the views, so initView creates the adapter over the loaded list
		// and initData skips its adapter branch this first time.
		initData();
		initView();
	}
	
	/**
	 * 编辑按钮事件
	 * @param view
	 */
	public void onEdit(View view) {
		// With nothing to select, edit mode is never entered.
		if (videoBucketList == null || videoBucketList.size() == 0)
			return;
		isEditting = true;
		edit.setVisibility(View.GONE);
		complete.setVisibility(View.VISIBLE);
		// Y goes from 1 to 0 of the bar's own height, sliding it up into place over 400 ms.
		final TranslateAnimation ctrlAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		ctrlAnimation.setDuration(400);
		hidden_buttom.postDelayed(new Runnable() {
			@Override
			public void run() {
				hidden_buttom.setVisibility(View.VISIBLE);// 显示动画
				hidden_buttom.startAnimation(ctrlAnimation);
			}
		}, 0);
		// Each entry into edit mode starts with the select-all icon in its unselected state.
		all_nornal.setVisibility(View.VISIBLE);
		all_selected.setVisibility(View.GONE);
		title.setText(getString(R.string.video_select_item));
		adapter.setIsShow(true);
		adapter.notifyDataSetChanged();

	}
	/**完成事件
	 * 
	 * @param view
	 */
	public void onCompleted(View view) {
		isEditting = false;
		edit.setVisibility(View.VISIBLE);
		complete.setVisibility(View.GONE);
		// Reverse of onEdit: Y goes from 0 to 1 own height, sliding the bar down out of view.
		final TranslateAnimation ctrlAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
		ctrlAnimation.setDuration(400);
		hidden_buttom.postDelayed(new Runnable() {
			@Override
			public void run() {
				hidden_buttom.setVisibility(View.GONE);// 隐藏动画
				hidden_buttom.startAnimation(ctrlAnimation);
			}
		}, 0);		
		title.setText(getString(R.string.choose_local_video));
		adapter.setIsShow(false);
		adapter.notifyDataSetChanged();
	}
	/**
	 * 全选事件
	 * @param view
	 */
	ImageView  all_nornal ,  all_selected;
	public void allSelected(View view) {
		all_nornal.setVisibility(View.GONE);
		all_selected.setVisibility(View.VISIBLE);
		// Select-all counts every bucket, so the title shows the full list size.
		title.setText(getString(R.string.chose)+" " + videoBucketList.size() + " "+ getString(R.string.item));
		adapter.selectedAll();
		adapter.notifyDataSetChanged();

	}
	
	public void cancelSelectedAll() {
		all_nornal.setVisibility(View.VISIBLE);
		all_selected.setVisibility(View.GONE);
	}
	public void showSelectedAll() {
		all_nornal.setVisibility(View.GONE);
		all_selected.setVisibility(View.VISIBLE);

	}
	
	public void setTitle(final String size){
		// String.valueOf turns a null size into "null", so only the exact text "0" shows the
		// prompt.
		if(String.valueOf(size).equals("0"))
		title.setText(getString(R.string.video_select_item));
		else
			title.setText(getString(R.string.chose)+" "+size+" " + getString(R.string.item));
	}
	

	/**
	 * 取消全选事件
	 * 
	 * @param view
	 */
	public void allDisselected(View view) {
		all_nornal.setVisibility(View.VISIBLE);
		all_selected.setVisibility(View.GONE);
		title.setText(getString(R.string.video_select_item));
		adapter.disSelectedAll();
		adapter.notifyDataSetChanged();
	}

	/**
	 * 删除事件
	 * 
	 * @param view
	 */
	public void delect(View view) {
        // The confirmation dialog opens only if at least one bucket is selected; otherwise a toast
        // asks for a selection.
        for(int i=0;i<videoBucketList.size();i++){
            if(videoBucketList.get(i).getIsSelected()){
            	showDelDialog();
            	return;
    		}
        }
        Toast.makeText(ChooseVideoActivity.this, getString(R.string.select_one), Toast.LENGTH_SHORT).show();
		
	}
	
	
	private void showDelDialog(){
		
		// The custom layout is set on the dialog window after show(), and the buttons and message
		// are looked up from that window.
		final AlertDialog mDialog = new AlertDialog.Builder(ChooseVideoActivity.this).create();
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.getWindow().setContentView(R.layout.dialog_delete);
		
		((TextView) mDialog.getWindow().findViewById(R.id.del_content)).setText(getString(R.string.sure_delete)+ adapter.selectedSize()+" " +getString(R.string.verify_item));
		
		
		mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				mDialog.dismiss();
			}
		});
		
		mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				// The bar is hidden at once, before onCompleted runs its hide animation.
				edit.setVisibility(View.VISIBLE);
				complete.setVisibility(View.GONE);
				hidden_buttom.setVisibility(View.GONE);
				
				// Removing through the iterator lets selected buckets be dropped while walking the
				// list; each removed bucket's folder VIDEOPATH + bucketName is deleted from disk.
				Iterator<VideoBucket> iter = videoBucketList.iterator(); 
				while (iter.hasNext()) {  
					VideoBucket bucket = iter.next();
					if(bucket.getIsSelected()){
						iter.remove();
						delete(new File(VIDEOPATH + bucket.bucketName));
					}
				}
				adapter.setIsShow(false);
				adapter.notifyDataSetChanged();				
				mDialog.dismiss();
				// Resets the flag, title and adapter mode the same way as tapping complete.
				onCompleted(null);
			}
		});
	}
	/**
	 * Files are deleted directly; a directory's children are deleted first, because File.delete
	 * fails on a non-empty directory. A path that does not exist falls through both branches, and
	 * failed deletions are ignored.
	 */
	public static void delete(File file){		 
	    if(file.isFile()){
	        file.delete();
	        return;
	    }
	    if(file.isDirectory()){
	        File[] childFiles = file.listFiles();
	        // listFiles returns null when the directory cannot be read, and the directory itself
	        // is then tried directly.
	        if(childFiles == null || childFiles.length == 0){
	            file.delete();
	            return;
	        }	     
	        for(int i =0; i < childFiles.length; i++){
	            delete(childFiles[i]);
	        }
	        file.delete();
	    }
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume so changes made in VideoGridActivity show up when returning.
		initData();
	}
	
	private void initData() {
		// The adapter holds this same list object, so clearing it empties the grid's data until
		// the new list is assigned below.
		if (videoBucketList != null)
			videoBucketList.clear();
		
		videoBucketList = helper.getVideoBuckets(VIDEOPATH);
		if (adapter != null) {
			// The adapter reads its field directly, so it must be pointed at the new list before
			// notifying.
			adapter.videoBucketList = videoBucketList;
			adapter.notifyDataSetChanged();
		}
		
	}
	
	TextView title;
	private void initView() {
		
		gridView = (GridView) findViewById(R.id.gridview);
		edit = (TextView) findViewById(R.id.edit);
		complete = (TextView) findViewById(R.id.complete);
		hidden_buttom = (RelativeLayout) findViewById(R.id.hidden_buttom);
		all_nornal = (ImageView) findViewById(R.id.all_nornal);
		all_selected = (ImageView) findViewById(R.id.all_selected);
		
		title = (TextView) findViewById(R.id.bucketName);
		title.setText(getString(R.string.choose_local_video));
		adapter = new VideoBucketAdapter(this, videoBucketList);
		gridView.setAdapter(adapter);
		// A transparent selector removes the grid's default press highlight.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!isEditting) {
					// Empty buckets do not open.
					if (videoBucketList.get(position).videoList.size() == 0)
						return;
					Intent intent = new Intent(ChooseVideoActivity.this,
							VideoGridActivity.class);
					// The bucket's videos, its folder path and its name are passed to
					// VideoGridActivity.
					intent.putExtra("video", (Serializable) videoBucketList
							.get(position).videoList);
					intent.putExtra("VIDEOPATH", VIDEOPATH + videoBucketList.get(position).bucketName);
					intent.putExtra("bucketName",
							videoBucketList.get(position).bucketName);
					startActivityForResult(intent, 100);
				} else {
					// In edit mode a tap toggles the bucket's selection through the adapter.
					if (adapter.videoBucketList.get(position).getIsSelected()) {
						adapter.disSelectedOne(position);
					} else {
						adapter.selectedOne(position);
					}
				}
			}
		});
		
		gridView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Returning true consumes the long press so no click follows. Outside edit mode it
				// enters edit mode and selects the pressed bucket.
				if(isEditting)return true;
				onEdit(arg1);
				adapter.selectedOne(position);
				return true;
			}
		});
	}
}
