/*
 * Shows a grid of the videos passed in by the launching intent, titled with a bucket name, and
 * offers an edit mode for selecting and deleting them. onEdit and onCompleted switch the mode:
 * they swap the edit and complete labels, slide the bottom bar in or out, and tell
 * VideoGridAdapter whether to draw selection marks. Both the back key and goback leave edit mode
 * before they close the screen. Each VideoItem holds its own selected flag, which the adapter
 * changes and delect reads. Confirming a delete removes the selected items from the shared list,
 * deletes their video and thumbnail files under the intent's path, and returns to normal mode.
 */
package com.ralrilor.activity;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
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

import com.dingbell.ralrilor.R;
import com.ralrilor.adapter.VideoGridAdapter;
import com.ralrilor.bean.VideoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class VideoGridActivity extends SlideBackActivity {
	
	
	GridView gridView;
	VideoGridAdapter adapter;
	TextView edit, complete, buckName;
	ImageView all_nornal, all_selected;
	RelativeLayout hidden_buttom;
	static String strbuckName;
	/**
	 * Static and handed straight to the adapter, so the delete loop edits the same list the grid
	 * draws from; onCreate replaces it each time.
	 */
	static ArrayList<VideoItem> videoItemList;
	/**
	 * Public and static so other classes can read the mode; onCreate resets it because a static
	 * value outlives an earlier instance of this screen.
	 */
	public static boolean isEditting = false;                     
	
	/**
	 * Back-button handler: a press in edit mode only leaves edit mode, and a press outside it
	 * closes the screen.
	 */
	public void goback(View v) {
		if (isEditting) {
			onCompleted(null);
		} else {
			isEditting = false;
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retConsume = false;
		// In edit mode the back key is consumed and leaves edit mode instead of finishing; all
		// other cases go to the default key handling.
		if (isEditting && keyCode == KeyEvent.KEYCODE_BACK) {
			onCompleted(null);
			retConsume = true;
		} else {
			retConsume = super.onKeyDown(keyCode, event);
		}
		return retConsume;
	}

	/**
	 * Folder that holds the video files, taken from the VIDEOPATH extra; the delete step builds
	 * each file path from it.
	 */
	String path;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_video_grid);
		isEditting = false;
		// onEdit refuses to enter edit mode while this list is null or empty.
		videoItemList = (ArrayList<VideoItem>) getIntent().getSerializableExtra("video");
		path = getIntent().getStringExtra("VIDEOPATH");
		buckName = (TextView) findViewById(R.id.bucketName);
		strbuckName = getIntent().getStringExtra("bucketName");
		// formatDate calls length() on the extra, so a bucketName extra is required.
		buckName.setText(formatDate(strbuckName));
		initView();
	}

	/**
	 * Splits a name of eight or more characters after the fourth and sixth characters, so 12345678
	 * becomes 1234-56-78; everything after the sixth goes into the last part, and shorter strings
	 * come back unchanged.
	 */
	public String formatDate(String str) {
		if (str.length() >= 8) {
			String year = str.substring(0, 4);
			String month = str.substring(4, 6);
			String day = str.substring(6, str.length());
			str = year + "-" + month + "-" + day;
		}
		return str;
	}

	public void onEdit(View v) {
		if (videoItemList != null && videoItemList.size() != 0) {
			isEditting = true;
			edit.setVisibility(View.GONE);
			complete.setVisibility(View.VISIBLE);
			buckName.setText(this.getString(R.string.video_select_item));
			// Moves the bottom bar from one of its own heights below its place up to its place
			// over 400 ms.
			final TranslateAnimation ctrlAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0, Animation.RELATIVE_TO_SELF, 1,
					Animation.RELATIVE_TO_SELF, 0);
			ctrlAnimation.setDuration(400);
			// A zero-delay post runs the show-and-animate step on a later pass of the main
			// thread's queue, not inside this call.
			hidden_buttom.postDelayed(new Runnable() {
				public void run() {
					hidden_buttom.setVisibility(View.VISIBLE);
					hidden_buttom.startAnimation(ctrlAnimation);
				}
			}, 0);
			all_nornal.setVisibility(View.VISIBLE);
			all_selected.setVisibility(View.GONE);
			// After the refresh the adapter draws the selection marks on every cell.
			adapter.setIsShow(true);
			adapter.notifyDataSetChanged();
		}
	}

	public void onCompleted(View v) {
		isEditting = false;
		edit.setVisibility(View.VISIBLE);
		complete.setVisibility(View.GONE);
		// Reverse slide: from its place down by one of its own heights, started just after the bar
		// is set to GONE.
		final TranslateAnimation ctrlAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1);
		ctrlAnimation.setDuration(400);
		hidden_buttom.postDelayed(new Runnable() {
			public void run() {
				hidden_buttom.setVisibility(View.GONE);
				hidden_buttom.startAnimation(ctrlAnimation);
			}
		}, 0);
		// Restores the formatted bucket name that edit mode replaced with a selection prompt or
		// count.
		buckName.setText(formatDate(strbuckName));
		adapter.setIsShow(false);
		adapter.notifyDataSetChanged();
	}

	public void allSelected(View v) {
		all_nornal.setVisibility(View.GONE);
		all_selected.setVisibility(View.VISIBLE);
		// Every item is about to be marked, so the full list size is the count shown.
		buckName.setText(this.getString(R.string.chose) + videoItemList.size()
				+ this.getString(R.string.item));
		adapter.selectedAll();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Only switches the select-all icon; the item flags and the title stay as they are.
	 */
	public void cancelSelectedAll() {
		all_nornal.setVisibility(View.VISIBLE);
		all_selected.setVisibility(View.GONE);
	}

	public void showSelectedAll() {
		all_nornal.setVisibility(View.GONE);
		all_selected.setVisibility(View.VISIBLE);
	}
	/**
	 * Takes the selected count as text: "0" shows the prompt to pick items, and any other value
	 * shows chose + count + item. A String argument resolves to this overload rather than
	 * Activity's setTitle(CharSequence).
	 */
	public void setTitle(String size){
		if (size.equals("0")) {
			buckName.setText(this.getString(R.string.video_select_item));
		}else{
			buckName.setText(this.getString(R.string.chose) + size
					+ this.getString(R.string.item));
		}
	}
	
	public void allDisselected(View v) {
		all_nornal.setVisibility(View.VISIBLE);
		all_selected.setVisibility(View.GONE);
		buckName.setText(this.getString(R.string.video_select_item));
		adapter.disSelectedAll();
		adapter.notifyDataSetChanged();
	}
	public void delect(View v) {
		boolean flag = false;
		// The loop stops at the first selected item, because it only has to know whether any item
		// is selected.
		for (int i = 0; i < videoItemList.size(); i++) {
			if (videoItemList.get(i).getIsSelected()) {
				flag = true;
				break;
			}
		}
		// 如果选中id不为空，弹出确认删除的对话框
		if (flag == true) {
			showDelDialog();
		} else {
			// 选中的为空时，弹出提示告诉用户要先选择要删除的项
			Toast.makeText(this, this.getString(R.string.select_one),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	private void showDelDialog(){
		// The custom layout goes into the dialog's window after show(), and the text and buttons
		// below are looked up in that layout.
		final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.getWindow().setContentView(R.layout.dialog_delete);		
		TextView text = (TextView)mDialog.getWindow().findViewById(R.id.del_content);
		// The count in the confirmation text comes from the adapter's count of flagged items.
		text.setText(this.getString(R.string.verify_to_delete)+adapter.selectedSize()+this.getString(R.string.verify_item));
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
				// Iterator.remove drops items during the walk; removing through the list inside a
				// for-each loop would throw ConcurrentModificationException.
				Iterator<VideoItem> iter = videoItemList.iterator();
				while (iter.hasNext()) {
					VideoItem item = iter.next();
					if (item.getIsSelected()) {
						iter.remove();
						// The catch keeps an exception from one item's file work from stopping the
						// loop over the rest. File.delete reports failure by returning false.
						try {
							Log.i("url", "删除问价= " + path+item.videoName);
							String vpath = path +"/"+ item.videoName;
							new File(vpath).delete();
							// The thumbnail path drops the last four characters, a dot and a
							// three-letter extension, and appends -thumbnail.png, so dir/a.mp4
							// gives dir/a-thumbnail.png.
							new File(vpath.substring(0,vpath.length()-4)+"-thumbnail.png").delete();
							Log.i("url", "删除问价= " + vpath.substring(0,vpath.length()-4)+"-thumbnail.png");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				adapter.setIsShow(false);
				adapter.notifyDataSetChanged();
				mDialog.dismiss();
				// Also restores the bucket title and plays the bar's hide animation.
				onCompleted(null);
			}
		});
	}

	/**
	 * 初始化view视图
	 */
	private void initView() {
		gridView = (GridView) findViewById(R.id.gridview);
		// The transparent selector hides the grid's default highlight on pressed cells.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new VideoGridAdapter(this, videoItemList);
		edit = (TextView) findViewById(R.id.edit);
		complete = (TextView) findViewById(R.id.complete);
		hidden_buttom = (RelativeLayout) findViewById(R.id.hidden_buttom);
		all_nornal = (ImageView) findViewById(R.id.all_nornal);
		all_selected = (ImageView) findViewById(R.id.all_selected);
		
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A plain tap only redraws the grid.
				adapter.notifyDataSetChanged();
			}
		});
		
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press enters edit mode when items exist, and returning true marks the
				// press as handled.
				onEdit(view);
				return true;
			}
		});
	}

}
