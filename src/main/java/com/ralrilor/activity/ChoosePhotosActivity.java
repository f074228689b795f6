/*
 * Shows the picture folders stored for one device, chosen by index from Config.deviceList, in a
 * grid. The user can open a folder, or enter edit mode to select folders and delete them from
 * disk. isEditting decides what taps and the back key do: in edit mode a tap toggles a selection,
 * otherwise it opens ImageGridActivity. ImgPATH, position and the two select-all icons are static,
 * so they belong to the class rather than to an instance. onResume reloads the folder list from
 * disk and passes it to the adapter.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.common.logging.Log;
import com.dingbell.ralrilor.R;
import com.ralrilor.adapter.ImageBucketAdapter;
import com.ralrilor.application.Config;
import com.ralrilor.bean.ImageBucket;
import com.ralrilor.util.ImageHelper;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class ChoosePhotosActivity extends SlideBackActivity {

	/**
	 * Built in onCreate as PATH_APP/<device id>/pic/, ending in a slash so a bucket name can be
	 * appended straight on; it keeps its earlier value if the device list is empty.
	 */
	public static String ImgPATH = "";// 设备对应的图片文件夹路径

	GridView gridView;
	ImageBucketAdapter adapter;// 自定义的适配器
	ImageHelper helper;
	public static final String EXTRA_IMAGE_LIST = "imagelist";
	TextView edit;
	TextView complete;
	/**
	 * Set by onEdit and cleared by onCompleted; the tap, long-press, back-key and goback handlers
	 * all read it.
	 */
	boolean isEditting = false;
	RelativeLayout hidden_buttom;
	static ImageView all_nornal;
	static ImageView all_selected;
	List<ImageBucket> dataList;
	public TextView title;
	//设备列表中的索引
	public static int position ;

	public void goback(View view) {
		if(isEditting){
			// In edit mode the back button ends edit mode instead of closing the screen.
			onCompleted(null);
		}else{
			isEditting = false;
			finish();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_image_bucket);
		helper = new ImageHelper();

		// Defaults to 0; with three devices and position 2, the path uses the third device's id.
		position = getIntent().getIntExtra("position", 0);
		if (Config.deviceList.size() > 0) {
			ImgPATH = LoginActivity.PATH_APP + "/" + Config.deviceList.get(position).getID() + "/" + "pic/";// 设备对应的图片文件夹路径
		}else{
			Toast.makeText(this, getString(R.string.getdevicelist_error), Toast.LENGTH_LONG).show();
		}
		
		// initData runs before initView so the adapter is built with the list; onResume then calls
		// initData again right after creation.
		initData();
		initView();
	}

	public void onEdit(View view) {
		// With no folders, edit mode is not entered.
		if(dataList == null || dataList.size() == 0){
			return;
		}
		isEditting = true;
		edit.setVisibility(View.GONE);
		complete.setVisibility(View.VISIBLE);
		// Slides the bottom bar up from one own height below into place over 400 ms; the posted
		// runnable runs on a later pass of the UI loop.
		final TranslateAnimation ctrlAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		ctrlAnimation.setDuration(400);

		hidden_buttom.postDelayed(new Runnable() {
			public void run() {
				hidden_buttom.setVisibility(View.VISIBLE);
				hidden_buttom.startAnimation(ctrlAnimation);
			}
		}, 0);
		all_nornal.setVisibility(View.VISIBLE);
		all_selected.setVisibility(View.GONE);
		title.setText(getString(R.string.select_item));

		adapter.setIsShow(true);
		adapter.notifyDataSetChanged();
	}
	
	public void onCompleted(View view) {
		isEditting = false;
		edit.setVisibility(View.VISIBLE);
		complete.setVisibility(View.GONE);
		final TranslateAnimation ctrlAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		ctrlAnimation.setDuration(400);
		hidden_buttom.postDelayed(new Runnable() {
			public void run() {
				hidden_buttom.setVisibility(View.GONE);
				hidden_buttom.startAnimation(ctrlAnimation);
			}
		}, 0);
		
		title.setText(getString(R.string.choose_local_pic));
		adapter.setIsShow(false);
		adapter.notifyDataSetChanged();
	}
	
	public void allSelected(View view) {
		all_nornal.setVisibility(View.GONE);
		all_selected.setVisibility(View.VISIBLE);
		// The title counts every folder; with 5 folders it reads "<chose> 5 <item>".
		title.setText(getString(R.string.chose)+ " " + dataList.size() + " " +getString(R.string.item));
		adapter.selectedAll();
		adapter.notifyDataSetChanged();
	}
	public static void cancelSelectedAll(){
		all_nornal.setVisibility(View.VISIBLE);
		all_selected.setVisibility(View.GONE);
	}
	public static void showSelectedAll(){
		all_nornal.setVisibility(View.GONE);
		all_selected.setVisibility(View.VISIBLE);
	}
	
	public void allDisselected(View view) {
		all_nornal.setVisibility(View.VISIBLE);
		all_selected.setVisibility(View.GONE);
		title.setText(getString(R.string.please_select));
		adapter.disSelectedAll();
		adapter.notifyDataSetChanged();
	}

	public void delect(View view) {
		// The confirm dialog opens on the first selected folder found; with none selected only a
		// toast is shown.
		for (int i = 0; i < dataList.size(); i++) {
			if(dataList.get(i).getIsSelected() == true){
				showDelDialog();
				return;
			}
		}
		Toast.makeText(this, getString(R.string.select_one), Toast.LENGTH_SHORT).show();
	
	}
	
	private void showDelDialog() {
		final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.getWindow().setContentView(R.layout.dialog_delete);
		((TextView) mDialog.getWindow().findViewById(R.id.del_content)).setText(getString(R.string.sure_delete) + " "+ adapter.selectedSize() + " " +getString(R.string.item));
		mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mDialog.dismiss();
			}
		});
		mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								
								edit.setVisibility(View.VISIBLE);
								complete.setVisibility(View.GONE);
								hidden_buttom.setVisibility(View.GONE);
								// The iterator's remove lets the list shrink during the walk. Each
								// selected folder leaves the list and is deleted recursively under
								// ImgPATH.
								for (Iterator<ImageBucket> iter = dataList.iterator(); iter.hasNext();) 
								{
									ImageBucket bucket = iter.next();
									if (bucket.getIsSelected() == true) 
									{
										iter.remove();									
										delete(new File(ImgPATH +bucket.bucketName));
									}
								}
								adapter.setIsShow(false);
								adapter.notifyDataSetChanged();
								mDialog.dismiss();
								// onCompleted then resets the title, the edit flag and the
								// adapter's display mode.
								onCompleted(null);
							}
						});
	}
	@Override
	protected void onResume() {
		super.onResume();
		initData();// 返回到这里时刷新图片列表
	}

	private void initData() {
		
		if(dataList != null){
			// Clearing empties the list object the adapter still holds before a new one replaces
			// it.
			dataList.clear();
		}
		
		dataList = helper.getImageBuckets(ImgPATH);// 获取设备对应的图片文件夹的列表
		if(dataList != null){
			Log.i("url", "length= "+dataList.size());
		}
		
		if (adapter != null) {
			adapter.dataList = dataList;
			adapter.notifyDataSetChanged();
		}
	}

	private void initView() {
		gridView = (GridView) findViewById(R.id.gridview);
		edit = (TextView) findViewById(R.id.edit);
		complete = (TextView) findViewById(R.id.complete);
		hidden_buttom = (RelativeLayout)findViewById(R.id.hidden_buttom);
		all_nornal = (ImageView) findViewById(R.id.all_nornal);
		all_selected = (ImageView) findViewById(R.id.all_selected);
		title = (TextView) findViewById(R.id.title);
		adapter = new ImageBucketAdapter(this, dataList);
		gridView.setAdapter(adapter);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Outside edit mode only non-empty folders open, with request code 100.
				if(isEditting == false){
				// 文件夹中有图片时才打开
				if (dataList.get(position).imageList.size() != 0) {

					Intent intent = new Intent(ChoosePhotosActivity.this,
							ImageGridActivity.class);
					intent.putExtra(EXTRA_IMAGE_LIST,
							(Serializable) dataList.get(position).imageList);
					intent.putExtra("IMAGEPATH", ImgPATH
							+ dataList.get(position).bucketName);
					intent.putExtra("bucketName", dataList.get(position).bucketName);
					startActivityForResult(intent, 100);
				}
				}else{
					// In edit mode a tap flips the folder's selection.
					if(adapter.dataList.get(position).getIsSelected()){
						adapter.disSelectedOne(position);
					}else{
						adapter.selectedOne(position);
					}
				}
			}

		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// A long press outside edit mode enters it and selects the pressed folder.
				// Returning true consumes the event, so no normal click follows.
				if(isEditting == false){
					onEdit(arg1);
					adapter.selectedOne(position);
				}
				return true;
			}
		});

	}

	/**
	 * 递归删除文件和文件夹
	 * 
	 * @param file
	 *            要删除的根目录
	 */
	public static void delete(File file) {
		// Files are deleted directly. A directory's children are deleted depth first and then the
		// directory itself, because File.delete does not remove a non-empty directory. A path that
		// is neither a file nor a directory is left alone.
		if (file.isFile()) {
			file.delete();
			return;
		}

		if (file.isDirectory()) {
			File[] childFiles = file.listFiles();
			if (childFiles == null || childFiles.length == 0) {
				file.delete();
				return;
			}

			for (int i = 0; i < childFiles.length; i++) {
				delete(childFiles[i]);
			}
			file.delete();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// In edit mode the back key only ends edit mode and is reported as handled.
		if(isEditting  && keyCode == KeyEvent.KEYCODE_BACK){
			onCompleted(null);
		}else{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
