/*
 * Runs the app's home screen, a three-page ViewPager of device, message and settings fragments
 * with a bottom tab bar kept in step with it. onCreate wires the tabs before the pager, then
 * starts a version check, probes storage write access and device-id access, and registers a
 * receiver that closes the screen when the Home key is pressed. Each failed probe posts a message
 * to mHandler, which shows a reusable hint dialog leading to system settings. The isClick flag is
 * shared between tab clicks and the page listener so a tapped tab is not highlighted twice.
 * Pressing Back twice within four seconds finishes the activity.
 */
package com.ralrilor.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.common.logging.Log;
import com.dingbell.ralrilor.R;
import com.ralrilor.application.Config;
import com.ralrilor.application.MyApplication;
import com.ralrilor.component.CheckVersionAsyncTask;
import com.ralrilor.fragment.FragmentDevice;
import com.ralrilor.fragment.FragmentMessage;
import com.ralrilor.fragment.FragmentSettings;
import com.ralrilor.permission.FloatWindowManager;
import com.ralrilor.util.MyUtils;
import com.iflytek.autoupdate.IFlytekUpdate;
import com.iflytek.autoupdate.IFlytekUpdateListener;
import com.iflytek.autoupdate.UpdateInfo;
import com.iflytek.autoupdate.UpdateType;

import java.io.File;
import java.util.ArrayList;

public class HomeActivity extends FragmentActivity implements View.OnClickListener {

	private ViewPager mPager;
	private IFlytekUpdate updManager;
	private ArrayList<Fragment> fragmentList;
	public FragmentDevice fragDevice;
	public FragmentMessage fragMessage;
	public FragmentSettings fragSetting;
	private MyFragmentPagerAdapter adapter;
	/**
	 * Time of the last Back press that showed the exit toast; starting at 0 makes the first press
	 * always show the toast, since the current time minus 0 is far above 4000.
	 */
	private long exitTime = 0;

	//悬浮窗代码
	public static int OVERLAY_PERMISSION_REQ_CODE = 1234;


	IFlytekUpdateListener updateListener = new IFlytekUpdateListener() {

		@Override
		public void onResult(int errorcode, UpdateInfo result) {

			if (errorcode == 0 && result != null) {
				if (result.getUpdateType() != UpdateType.NoNeed) {
					updManager.showUpdateInfo(HomeActivity.this, result);
				}
			} else {
				Log.i("test", "\u95ba\u56e7\u74e8\u93cc\u5a43\u5f84\u6748\ue0a5\u0415" + errorcode);
			}
		}
	};



	private TextView txvDevice, txvMessage, txvSetting;
	private ImageView imgDevice, imgMessage, imgSetting;
	private View vDevice, vMessage, vSetting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Log.i("url", "home   onCreate");
		Log.i("url", "Config=" + Config.password);

		setContentView(R.layout.activity_home);

		
		// Must run before InitViewPager, because InitViewPager calls setTabSelection, which uses
		// the text and image views found here.
		init_ui();
		MyApplication.getInstance().addActivity(this);
		InitViewPager();

		String release = android.os.Build.VERSION.RELEASE;
		System.out.println("release " + release);



		// The two probes below only post messages, so their dialogs appear after onCreate returns,
		// in posting order; if both fail, idPermissionHint dismisses the storage hint and only the
		// device-id hint stays visible.
		checkVersion();
		tryRAWPermission();
		tryIDPermission();

		FloatWindowManager.getInstance().applyOrShowFloatWindow(this);

		//监听Home键
		//新建IntentFilter
		IntentFilter mHomeKeyEventFilter = new IntentFilter();
		//添加动作，监听Home建
		mHomeKeyEventFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		//注册广播
		registerReceiver(receiver, mHomeKeyEventFilter);

	}

	/**
	 * 版本更新检查
	 */
	private void checkVersion() {


		checkUpdateApp();

	}

	private void IFlytekcheckUpdateApp() {

		updManager = IFlytekUpdate.getInstance(getApplicationContext());

		updManager.setDebugMode(false);

		// 开启wifi环境下检测更新

		updManager.setParameter("update_wifi", "true");

		updManager.setParameter("update_icon", "true");

		// 设置更新提示方式为对话框提示

		updManager.setParameter("update_style",
				"dialog");

		updManager.autoUpdate(HomeActivity.this, updateListener);
		FloatWindowManager.getInstance().applyOrShowFloatWindow(this);

	}

	/**
	 * Builds the Play store details URL from this package name and hands it to
	 * CheckVersionAsyncTask together with the installed versionName; for package com.x the URL
	 * ends in "?id=com.x". If the package lookup throws NameNotFoundException, the trace is
	 * printed and no check starts.
	 */
	private void checkUpdateApp() {
		String contentURL;


		try {

		    String packageName = getPackageName();
			contentURL = "https://play.google.com/store/apps/details?id=" + packageName;
			PackageManager packageManager = getPackageManager();

			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			CheckVersionAsyncTask checkVersionAsyncTask = new CheckVersionAsyncTask(HomeActivity.this, packageInfo.versionName);
			checkVersionAsyncTask.execute(contentURL);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Shows the permission hints from message codes rather than directly, so dialogs are built
	 * after the current callback such as onCreate finishes. Returning false lets the Handler's own
	 * handleMessage run too; unknown codes are ignored.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
				case MSG_READ_PERMISSION:
					readPermissionHint();
					break;
				case MSG_ID_PERMISSION:
					idPermissionHint();
					break;
			}
			return false;
		}
	});
	/**
	 * Message code for the storage hint; it must differ from MSG_ID_PERMISSION, which is 1.
	 */
	private static final int MSG_READ_PERMISSION = 0;
	public AlertDialog mReadPermissionDialog = null;

	/**
	 * Tests storage write access by creating LoginActivity.PATH_APP/testRAW and then deleting it.
	 * A failed mkdirs posts the hint and returns early. If the directory already existed it is
	 * deleted here, and File.delete fails on a non-empty directory, which also posts the hint. A
	 * SecurityException posts the same hint.
	 */
	public void tryRAWPermission() { //判断app是否有读写手机存储的权限,没有则提示用户
		try {
			File testRawDir = new File(LoginActivity.PATH_APP + "/testRAW");
			if (!testRawDir.exists()) {
				boolean ret = testRawDir.mkdirs();
				Log.i("url", "ret =" + ret);
				if (!ret) {
					mHandler.sendMessage(mHandler.obtainMessage(MSG_READ_PERMISSION));
					return;
				}
			}
			if (testRawDir.exists()) {
				boolean ret = testRawDir.delete();
				if (!ret) {
					mHandler.sendMessage(mHandler.obtainMessage(MSG_READ_PERMISSION));
				}
			}

		} catch (SecurityException e) {
			e.printStackTrace();
			mHandler.sendMessage(mHandler.obtainMessage(MSG_READ_PERMISSION));
		}
	}

	/**
	 * Keeps one dialog instance: an existing one is dismissed and shown again, so repeated
	 * failures never stack dialogs.
	 */
	private void readPermissionHint() {
		if (mReadPermissionDialog != null) {
			mReadPermissionDialog.dismiss();
		} else {
			mReadPermissionDialog = new AlertDialog.Builder(this).create();
		}
		mReadPermissionDialog.show();
		mReadPermissionDialog.setCanceledOnTouchOutside(false);
		// Set after show() so the custom layout replaces the default alert content that is
		// installed when the dialog is first shown; the click handlers below are looked up in this
		// layout.
		mReadPermissionDialog.getWindow().setContentView(
				R.layout.dialog_read_permission_hint);

		mReadPermissionDialog.getWindow().findViewById(R.id.login_txv_set)
				.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mReadPermissionDialog.dismiss();
								int currentapiVersion = android.os.Build.VERSION.SDK_INT;
								try {
									// Below API 23 there are no per-app runtime permissions, so
									// the general settings screen opens; from 23 on, this app's
									// details page opens, where its permissions can be granted.
									if (currentapiVersion < 23) {
										Intent intent = new Intent(Settings.ACTION_SETTINGS);
										startActivity(intent);
									} else {
										Uri packageURI = Uri.parse("package:" + getPackageName());
										Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
										startActivityForResult(intent, 0);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
		mReadPermissionDialog.getWindow().findViewById(R.id.login_txv_cancel)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mReadPermissionDialog.dismiss();
					}
				});
	}

	private static final int MSG_ID_PERMISSION = 1;
	public AlertDialog mIDPermissionDialog = null;

	/**
	 * Reads the device id through TelephonyManager. A null id, the fixed zero string compared
	 * here, or a SecurityException each post the device-id hint. Any other id is stored as
	 * "szImei" in the "sanzhonghuichuang" preferences, and commit() writes it synchronously.
	 */
	public void tryIDPermission() { //判断app是否能读取设备信息,没有则提示用户
		try {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String imei = telephonyManager.getDeviceId();
			if (imei != null) {
				if (imei.equals("000000000000000")) {
					mHandler.sendMessage(mHandler.obtainMessage(MSG_ID_PERMISSION));
				} else {
					Log.i("url", "\u9420\u56ea\ue1e7\u8930\u5651zImei= " + imei);
					SharedPreferences share = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
					SharedPreferences.Editor editor = share.edit();
					editor.putString("szImei", imei);
					editor.commit();
				}
			} else {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_ID_PERMISSION));
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			mHandler.sendMessage(mHandler.obtainMessage(MSG_ID_PERMISSION));
		}
	}

	private void idPermissionHint() {
		// Closes a visible storage hint first, so at most one of the two hint dialogs is on
		// screen.
		if (mReadPermissionDialog != null) {
			mReadPermissionDialog.dismiss();
		}
		if (mIDPermissionDialog != null) {
			mIDPermissionDialog.dismiss();
		} else {
			mIDPermissionDialog = new AlertDialog.Builder(this).create();
		}
		mIDPermissionDialog.show();
		mIDPermissionDialog.setCanceledOnTouchOutside(false);
		mIDPermissionDialog.getWindow().setContentView(
				R.layout.dialog_permission_hint);
		mIDPermissionDialog.getWindow().findViewById(R.id.login_txv_set)
				.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mIDPermissionDialog.dismiss();
								int currentapiVersion = android.os.Build.VERSION.SDK_INT;
								try {
									if (currentapiVersion < 23) {
										Intent intent = new Intent(Settings.ACTION_SETTINGS);
										startActivity(intent);
									} else {
										Uri packageURI = Uri.parse("package:" + getPackageName());
										Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
										startActivityForResult(intent, 0);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

		mIDPermissionDialog.getWindow().findViewById(R.id.login_txv_cancel)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mIDPermissionDialog.dismiss();
					}
				});
	}


	@Override
	protected void onResume() {
		super.onResume();
		Log.i("url", "home   onResume");

		// Exceptions from requestBattery are swallowed so onResume always goes on to the
		// do-not-disturb toast.
		try {
			MyUtils.requestBattery(this);
		} catch (Exception e) {
		}

		// Toast提示当前门铃是否处于免打扰状态
		SharedPreferences share = getSharedPreferences("sanzhonghuichuang",
				Context.MODE_MULTI_PROCESS);
		// Missing key defaults to false, so the toast shows only after "isDisturbOpen" has been
		// stored as true.
		Boolean isDisturbOpen = share.getBoolean("isDisturbOpen", false);
		if (isDisturbOpen) {
			Toast.makeText(HomeActivity.this, getString(R.string.hint_disturb), Toast.LENGTH_SHORT).show();
		}


	}

	@Override
	protected void onDestroy() {
		Log.i("url", "HomeActivity onDestroy");
		super.onDestroy();

		// Dialogs still showing when the activity is destroyed are dismissed here so their windows
		// are not leaked.
		if (FloatWindowManager.getInstance().dialog != null && FloatWindowManager.getInstance().dialog.isShowing()) {
			FloatWindowManager.getInstance().dialog.dismiss();
		}

		if (mReadPermissionDialog != null && mReadPermissionDialog.isShowing()) {
			mReadPermissionDialog.dismiss();
		}
		if (mIDPermissionDialog != null && mIDPermissionDialog.isShowing()) {
			mIDPermissionDialog.dismiss();
		}
		// Pairs with the registerReceiver call in onCreate; each registration must be unregistered
		// exactly once.
		unregisterReceiver(receiver);
	}

	public void InitViewPager() {
		mPager = (ViewPager) findViewById(R.id.home_viewpager);
		fragmentList = new ArrayList<Fragment>();


		fragDevice = new FragmentDevice();
		fragMessage = new FragmentMessage();
		fragSetting = new FragmentSettings();
		// List order fixes the page indices: 0 device, 1 message, 2 settings, matching
		// setTabSelection and onClick.
		fragmentList.add(fragDevice);
		fragmentList.add(fragMessage);
		fragmentList.add(fragSetting);

		adapter = new MyFragmentPagerAdapter(getSupportFragmentManager(),
				fragmentList);
		mPager.setAdapter(adapter);
		// The tab is highlighted directly because the page listener is attached only afterwards
		// and would not fire for this first page.
		setTabSelection(0);
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());

	}

	private void init_ui() {
		vDevice = findViewById(R.id.home_v_device);
		vMessage = findViewById(R.id.home_v_message);
		vSetting = findViewById(R.id.home_v_setting);

		imgDevice = (ImageView) findViewById(R.id.home_img_device);
		imgMessage = (ImageView) findViewById(R.id.home_img_message);
		imgSetting = (ImageView) findViewById(R.id.home_img_setting);

		txvDevice = (TextView) findViewById(R.id.home_txv_device);
		txvMessage = (TextView) findViewById(R.id.home_txv_message);
		txvSetting = (TextView) findViewById(R.id.home_txv_setting);
		vDevice.setOnClickListener(this);
		vMessage.setOnClickListener(this);
		vSetting.setOnClickListener(this);
	}

	/**
	 * Colours one tab blue and the other two black, both in text and icon; an index outside 0 to 2
	 * leaves the tab bar unchanged.
	 */
	private void setTabSelection(int index) {

		switch (index) {
			case 0:
				txvDevice.setTextColor(getResources().getColor(R.color.my_blue));
				txvMessage.setTextColor(getResources().getColor(R.color.my_black_word));
				txvSetting.setTextColor(getResources().getColor(R.color.my_black_word));
				imgDevice.setImageResource(R.drawable.home_ipc_blue);
				imgMessage.setImageResource(R.drawable.home_message_black);
				imgSetting.setImageResource(R.drawable.home_settings_black);
				break;
			case 1:
				txvDevice.setTextColor(getResources().getColor(R.color.my_black_word));
				txvMessage.setTextColor(getResources().getColor(R.color.my_blue));
				txvSetting.setTextColor(getResources().getColor(R.color.my_black_word));
				imgDevice.setImageResource(R.drawable.home_ipc_black);
				imgMessage.setImageResource(R.drawable.home_message_blue);
				imgSetting.setImageResource(R.drawable.home_settings_black);
				break;
			case 2:
				txvDevice.setTextColor(getResources().getColor(R.color.my_black_word));
				txvMessage.setTextColor(getResources().getColor(R.color.my_black_word));
				txvSetting.setTextColor(getResources().getColor(R.color.my_blue));
				imgDevice.setImageResource(R.drawable.home_ipc_black);
				imgMessage.setImageResource(R.drawable.home_message_black);
				imgSetting.setImageResource(R.drawable.home_settings_blue);
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.home_v_device:
				setTabSelection(0);
				mPager.setCurrentItem(0);
				break;
			case R.id.home_v_message:
				setTabSelection(1);
				// The page listener would highlight again after the switch, so isClick tells it to
				// skip once. If the pager is already on page 1, setCurrentItem fires no
				// onPageSelected, so the flag stays false; otherwise it would swallow the next
				// swipe. Device and settings taps leave the flag unset, so the listener repeats
				// the same highlight.
				isClick = mPager.getCurrentItem() != 1;
				mPager.setCurrentItem(1);
				break;
			case R.id.home_v_setting:
				setTabSelection(2);
				mPager.setCurrentItem(2);
				break;
		}
	}

	/**
	 * 构造适配器
	 *
	 */
	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		ArrayList<Fragment> list;

		public MyFragmentPagerAdapter(FragmentManager fm,
									  ArrayList<Fragment> list) {
			super(fm);
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Fragment getItem(int position) {
			return list.get(position);
		}


	}

	/**
	 * 页面变化监听器
	 *
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// A swipe updates the tab bar here; after a message-tab tap this call is skipped once
			// and the flag is cleared.
			if (isClick == false) {
				setTabSelection(position);
			} else {
				isClick = false;
			}

		}
	}

	// 是否被点击
	private boolean isClick = false;


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: a press at 10000 ms shows the toast; a press at 12500 ms is 2500 ms later,
			// which is within 4000, so the activity finishes; a press at 15000 ms instead would
			// show the toast again.
			if ((System.currentTimeMillis() - exitTime) > 4000) {
				Toast.makeText(this, getString(R.string.more_exit_app),
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// ACTION_CLOSE_SYSTEM_DIALOGS is sent for several reasons; only the "homekey" reason
			// finishes the activity, and others are ignored.
			if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra("reason");
				if ("homekey".equals(reason)) {

					HomeActivity.this.finish();
				}
			}
		}
	};


}
