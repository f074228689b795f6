/*
 * Lists countries from the country_code_list string array, sorted by pinyin letter, with a side
 * bar that jumps to each letter, and lets the user confirm one. Confirming calls selCountry, which
 * shows a loading dialog and runs UserEngine.selCountry on a new thread against Config.serverip.
 * On success the thread stores the returned TMS IP in shared preferences, then posts a message to
 * mhandler. On the main thread the handler dismisses the dialog and either toasts a network error
 * or returns to LoginActivity. userEngine is set in onCreate before initViews, so it exists before
 * any item can be tapped.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dingbell.ralrilor.R;
import com.ralrilor.application.Config;
import com.ralrilor.engine.UserEngine;
import com.ralrilor.protocol.result.SelCountryResult;
import com.ralrilor.sortlistview.CharacterParser;
import com.ralrilor.sortlistview.PinyinComparator;
import com.ralrilor.sortlistview.SideBar;
import com.ralrilor.sortlistview.SortAdapter;
import com.ralrilor.sortlistview.SortModel;
import com.ralrilor.util.BeanFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelCountryActivity extends Activity {
	private ListView sortListView;
	private SideBar sideBar;
	private TextView dialog;
	private SortAdapter adapter;

	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;
	/**
	 * Built and sorted once in initViews; both the adapter and filterData start from this list.
	 */
	private List<SortModel> sourceDataList;
	private LoadingDialog loadingDlg;
	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;
	private  static final int MSG_SEL_ERR=1;
	private  static final int MSG_SEL_SUCCESS=2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sel_country);
		userEngine = BeanFactory.getEngineImpl(UserEngine.class, this);
		initViews();
	}
     
	public  void  back(View view){
		finish();
	}
	private void initViews() {
		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();

		pinyinComparator = new PinyinComparator();

		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				// A result of -1 means no entry carries that letter, and the list is left where it
				// is.
				if (position != -1) {
					sortListView.setSelection(position);
				}

			}
		});

		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Code and name are copied into finals so the confirm listener can still use them
				// after this callback returns.
				final String countryCode=((SortModel) adapter.getItem(position)).getId();
				final String countryName=((SortModel) adapter.getItem(position)).getName();
				final AlertDialog mDialog = new AlertDialog.Builder(
						SelCountryActivity.this).create();
				mDialog.show();
				mDialog.setCanceledOnTouchOutside(true);

				// Content is set after show() because the dialog installs its own layout when
				// first shown; the cancel and sure views are then looked up in that window.
				mDialog.getWindow().setContentView(
						R.layout.dialog_del_device);
				TextView tvContent = (TextView) mDialog.getWindow()
						.findViewById(R.id.del_content);
				TextView tvTitle = (TextView) mDialog.getWindow()
						.findViewById(R.id.delete_title);
				tvContent.setText(getString(R.string.selcountry_name1) +"\n"+countryName+"\n"+ getString(R.string.selcountry_name2));
				tvTitle.setText(R.string.dlg_notice);

				mDialog.getWindow()
						.findViewById(R.id.login_txv_cancel)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mDialog.dismiss();
							}
						});
				mDialog.getWindow()
						.findViewById(R.id.login_txv_sure)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								selCountry(countryCode);
								mDialog.dismiss();
							}
						});
			}
		});

		sourceDataList = filledData(getResources().getStringArray(
				R.array.country_code_list));

		// 根据a-z进行排序源数据
		Collections.sort(sourceDataList, pinyinComparator);
		adapter = new SortAdapter(this, sourceDataList);
		sortListView.setAdapter(adapter);
	}
	
	private UserEngine userEngine;
	/**
	 * Created in a field initializer while the activity is constructed on the main thread, so
	 * messages posted from the worker thread are handled on the main thread, where dialogs and
	 * activities may be touched.
	 */
	private Handler mhandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEL_ERR:{
				Toast.makeText(getApplicationContext(),
						getString(R.string.network_connectERR),
						Toast.LENGTH_SHORT).show();
				if (loadingDlg != null)
					loadingDlg.dismiss();
			 } break;
			 case MSG_SEL_SUCCESS:{
					// 停止加载圈
					if (loadingDlg != null)
						loadingDlg.dismiss();

					// 跳转界面
					Intent intent = new Intent();
					intent.setClass(SelCountryActivity.this,
							LoginActivity.class);
					// FLAG_ACTIVITY_CLEAR_TOP reuses an existing LoginActivity in the task and
					// closes the activities above it; finish() also closes this one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
			 } break;
			
			}
		}
	};
	public void selCountry(final String countryCode) {
		showLoading(getString(R.string.initializing));
		new Thread() {
			public void run() {
				SelCountryResult result = userEngine.selCountry(countryCode,
						Config.serverip);
				// A null result, or a result with no TMS IP, ends the thread with MSG_SEL_ERR
				// and writes nothing to preferences.
				if (result == null) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_SEL_ERR));

					return;
				}

				if (result.getTmsIP() != null) {
					String tmsIP = result.getTmsIP();
					
					if (tmsIP == null) {
						mhandler.sendMessage(mhandler.obtainMessage(MSG_SEL_ERR));
						return;
					}
					Log.i("url", "国家选择的tmsIP："+ tmsIP);

					SharedPreferences sp = getSharedPreferences(
							"sanzhonghuichuang", MODE_APPEND);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("TMS_IP", tmsIP);
					// commit() writes synchronously on this worker thread, so TMS_IP is saved
					// before the success message reaches the handler.
					editor.commit();

					mhandler.sendMessage(mhandler.obtainMessage(MSG_SEL_SUCCESS));

				} else {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_SEL_ERR));

					return;
				}

			};
		}.start();

	}
	
	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		// Any key event while the dialog is up dismisses it and is consumed. The worker thread
		// keeps running, and its message still reaches the handler afterwards.
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				loadingDlg.dismiss();
				return true;
			}
		});
	}

	/**
	 * 为ListView填充数据
	 */
	private List<SortModel> filledData(String[] data) {
		List<SortModel> mSortList = new ArrayList<SortModel>();

		for (int i = 0; i < data.length; i++) {
			SortModel sortModel = new SortModel();
			// Each entry is split on the plus sign into name and id. For example, "Name+12" gives
			// name "Name" and id "12", so every entry needs a plus sign followed by text.
			String[] str = data[i].split("[+]");
			sortModel.setName(str[0]);
			sortModel.setId(str[1]);
			// The entry named 中国 is filed under A without its pinyin being looked up.
			if (str[0].trim().equals("中国")) {
				sortModel.setSortLetters("A");
				mSortList.add(sortModel);
				continue;
			}
			String pinyin = characterParser.getSpelling(str[0]);
			// The uppercased first pinyin letter becomes the section; a name whose pinyin starts
			// with anything other than A to Z goes under #.
			String sortString = pinyin.substring(0, 1).toUpperCase();
			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}

			mSortList.add(sortModel);
		}
		return mSortList;

	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 */
	private void filterData(String filterStr) {
		List<SortModel> filterDataList = new ArrayList<SortModel>();

		if (TextUtils.isEmpty(filterStr)) {
			// An empty filter reuses sourceDataList itself, so the sort below reorders the source
			// list in place.
			filterDataList = sourceDataList;
		} else {
			filterDataList.clear();
			for (SortModel sortModel : sourceDataList) {
				String name = sortModel.getName();
				// A name matches if it contains the filter text or its pinyin starts with it; both
				// checks are case-sensitive.
				if (name.indexOf(filterStr) != -1
						|| characterParser.getSpelling(name).startsWith(
								filterStr)) {
					filterDataList.add(sortModel);
				}
			}
		}
		Collections.sort(filterDataList, pinyinComparator);
		adapter.updateListView(filterDataList);
	}

}
