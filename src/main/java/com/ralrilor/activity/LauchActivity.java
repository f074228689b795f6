/*
 * Runs the splash screen and decides where the app goes next: to country selection, the login
 * screen or the home screen. onCreate ensures a local table exists and asks for storage write
 * access. The permission outcome comes from a direct check, from onRequestPermissionsResult, or,
 * on older platforms, from a background file probe that posts MSG_READ_PERMISSION or
 * MSG_READ_PERMISSION_OK. Every screen change goes through mhandler on the main thread, and worker
 * threads only post messages to it. initData reads the stored flags and server address, and
 * MSG_GET_TMS_OK fades the layout in and then attempts an automatic login with the stored
 * credentials.
 */
package com.ralrilor.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.android.common.logging.Log;
import com.bumptech.glide.Glide;
import com.dingbell.ralrilor.R;
import com.ralrilor.application.Config;
import com.ralrilor.component.pushService;
import com.ralrilor.engine.UserEngine;
import com.ralrilor.protocol.result.LoginResult;
import com.ralrilor.util.BeanFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class LauchActivity extends Activity {

	/**
	 * 登录失败
	 */
	private static final int MSG_LOGIN_ERR =1;

	/**
	 * 登录成功
	 */
	private static final int MSG_LOGIN_SUCCESS =2;

	/**
	 * 登录服务器失败
	 */
	private static final int MSG_LOGIN_FAIL =3;

	private static final int MSG_GET_TMS_OK = 4;

	private static final int MSG_GET_TMS_ERR =5;
	/**
	 * 第一次登陆
	 */
	private static final int MSG_FIRST_START = 6;

	/**
	 * 关闭
	 */
	private static final int MSG_SHUT_DOWN = 7;

	private static final int MSG_CHECK_TMS_ISOK =8 ;

	private UserEngine userEngine;

	private LinearLayout         root;

	/**
	 * Loaded from LOGIN_AUTO in initData; automatic login happens only when this and isRemberPwd
	 * are both true.
	 */
	private boolean              isLoginAuto          = false;

	private boolean isRemberPwd            = false;

	/**
	 * Candidate addresses, checked against mPingSuccess in MSG_CHECK_TMS_ISOK; the index of the
	 * largest entry in mTTLS picks which one is saved.
	 */
	private String[] mTms;

	private int[] mTTLS;

	/**
	 * Count of successful pings; it must equal mTms.length before an address is saved.
	 */
	private int mPingSuccess=0;

	private ImageView imageLauch;

	private LoadingDialog loadingDlg;
	
	private static final int MSG_READ_PERMISSION=9;
	
	private static final int MSG_READ_PERMISSION_OK=10;
	
	public AlertDialog mReadPermissionDialog =null;
	
	
	@SuppressLint("HandlerLeak")
	private Handler mhandler          = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The login call returned no result at all.
			case MSG_LOGIN_ERR:
				//登录失败
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), LoginActivity.class);
				startActivity(intent);
				Toast.makeText(LauchActivity.this, R.string.login_loginERR, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_LOGIN_SUCCESS:
				//登陆成功，打开物联网推送
				Intent pushIntent = new Intent(LauchActivity.this, pushService.class);
				stopService(pushIntent);
				startService(pushIntent);
				//跳转首页
				Intent intent2 = new Intent();
				intent2.setClass(getApplicationContext(), HomeActivity.class);
				startActivity(intent2);
				finish();
				break;
			case MSG_LOGIN_FAIL:
				Intent intent1 = new Intent();
				intent1.setClass(getApplicationContext(), LoginActivity.class);
				startActivity(intent1);
				Toast.makeText(LauchActivity.this, R.string.login_loginFail, Toast.LENGTH_SHORT).show();
				finish(); 
				break;
			case MSG_GET_TMS_OK:
				// The fade runs from fully transparent to opaque over 800 ms, and the next screen
				// is chosen only when the fade ends.
				AlphaAnimation animation = new AlphaAnimation(0, 1);
				animation.setDuration(800);
				root.startAnimation(animation);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override public void onAnimationStart(Animation animation) {}

					@Override public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Automatic login needs both flags; otherwise the user goes to the manual
						// login screen. A missing stored account or password also falls back to
						// it, and the return keeps the login thread from starting.
						if(isLoginAuto&&isRemberPwd){
							SharedPreferences sharedPreferences =getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
							final String account = sharedPreferences.getString("KEY_USER_ID", null);
							if(account == null){
								Intent intent = new Intent();
								intent.setClass(getApplicationContext(), LoginActivity.class);
								startActivity(intent);
								finish();
								return;
							}
							final String password = sharedPreferences.getString("KEY_USER_PSW", null);
							if(password == null){
								Intent intent = new Intent();
								intent.setClass(getApplicationContext(), LoginActivity.class);
								startActivity(intent);
								finish();
								return;
							}
							// The network login runs off the main thread. The result is sent back
							// as a message because only the handler starts activities.
							new Thread(){
								public void run() {
									LoginResult result = userEngine.login(account, password);
									if (null == result) {
										mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_ERR));
									} else {
										int ret = result.getResultCode();
										switch (ret) {
										//登录成功
										case 0:
											// The list is cleared before the new devices are
											// added, so it holds only the devices from this login.
											Config.deviceList.clear();
											SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
											final SharedPreferences.Editor editor = sharedPreferences.edit();
											editor.putString("USER_ID", result.getUserId());
											editor.commit();
											Config.deviceList.addAll(result.getDevices());
											mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_SUCCESS));
											break;
											//登陆失败
										default:
											mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_FAIL));
											break;
										}
									}
								}
							}.start();

						}else{
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(), LoginActivity.class);
							startActivity(intent);
							finish();
						}
					}
				});
				break;
			case MSG_GET_TMS_ERR:
				if(loadingDlg!=null){
					loadingDlg.dismiss();
				}
				Toast.makeText(LauchActivity.this, R.string.login_loginERR, Toast.LENGTH_SHORT).show();
				// Leaves the toast visible for 2000 ms, then MSG_SHUT_DOWN finishes the activity.
				mhandler.sendEmptyMessageDelayed(MSG_SHUT_DOWN, 2000);
				break;
			case MSG_FIRST_START:
				if(loadingDlg!=null){
					loadingDlg.dismiss();
				}
				Intent selIntent = new Intent();
				selIntent.setClass(getApplicationContext(), LoginActivity.class);
				startActivity(selIntent);
				finish();
				break;
			case MSG_CHECK_TMS_ISOK:
				if(loadingDlg!=null){
					loadingDlg.dismiss();
				}
				Log.i("url", "CHECK mPingSuccess="+mPingSuccess);
				//对比数组
				if(mPingSuccess==mTms.length){
					SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
					final SharedPreferences.Editor editor = sharedPreferences.edit();
					int position = getMax(mTTLS);
					editor.putString("TMS_IP",
							mTms[position]);
					editor.commit();
					Intent loginIntent = new Intent();
					loginIntent.setClass(getApplicationContext(), LoginActivity.class);
					startActivity(loginIntent);
					finish();
				}else{
					getTMSIPHint();
				}



				break;
			case MSG_SHUT_DOWN:
				finish();
				break;
			case MSG_READ_PERMISSION:
				readPermissionHint();
				break;
			// Posted by the file probe on its worker thread; initData then runs on the main
			// thread.
			case MSG_READ_PERMISSION_OK:
			     // 获取成功
			     initData();
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_lauch);
		imageLauch = (ImageView) findViewById(R.id.lauch_image);
		Glide.with(this).load(R.drawable.icon_launcher).into(imageLauch);

		userEngine = BeanFactory.getEngineImpl(UserEngine.class,LauchActivity.this);
		// Raw byte counts divided twice by 1024 give whole megabytes, for example 268435456 bytes
		// logs as 256M.
		int maxMemory = ((int) Runtime.getRuntime().maxMemory()) /1024/1024; 
		long totalMemory = ((int) Runtime.getRuntime().totalMemory()) /1024/1024; 
		long freeMemory = ((int) Runtime.getRuntime().freeMemory()) /1024/1024;
		Log.i("url", "内存大小= --->"+" maxMemory="+maxMemory+"M"+",totalMemory="+totalMemory+"M"+",freeMemory="+freeMemory+"M");
		root = (LinearLayout) findViewById(R.id.root);
		try {
			// Creates play.db and its receive table on first launch. Later launches leave the
			// existing table alone, and a SQLException is only printed, so startup continues.
			SQLiteDatabase db = this.openOrCreateDatabase("play.db", this.MODE_PRIVATE, null);
			db.execSQL("CREATE TABLE IF NOT EXISTS receive (_id INTEGER PRIMARY KEY AUTOINCREMENT, time VARCHAR)");
			db.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}


		//申请SD卡读写权限
		String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
 		// Every path after this leads to initData, to readPermissionHint, or to the request
 		// dialog.
 		requestPermission(permissions);
	}

	private void initData() {
		SharedPreferences sharedPreferences =
				getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
		// Both flags default to false, so a fresh install never logs in automatically.
		isLoginAuto = sharedPreferences.getBoolean("LOGIN_AUTO", false);
		isRemberPwd = sharedPreferences.getBoolean("REMEMBER_PASSWORD", false);
		String tms_ip = sharedPreferences.getString("TMS_IP", null);
		//如果是第一次启动
		if(tms_ip==null){
			Intent intent = new Intent(this,SelCountryActivity.class);
			startActivity(intent);
			finish();
		}else{
			mhandler.sendMessage(mhandler.obtainMessage(MSG_GET_TMS_OK));
		}
	}

	private void requestPermission(String[] permissions) {
	    // Only permissions[0] is checked. Request code 123 must match the check in
	    // onRequestPermissionsResult. Below API 23 there is no runtime permission, so access is
	    // tested by writing a file instead.
	    if (Build.VERSION.SDK_INT >= 23) {
		    int i = checkSelfPermission(permissions[0]);
		    if (i != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 123);
		    } else {
		    	initData();
		    }
		} else {
			tryPermissions();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		   super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		   if (requestCode==123&&Build.VERSION.SDK_INT >= 23) {
				// An empty grantResults array, which happens when the request is interrupted,
				// counts as a denial.
				if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					readPermissionHint();
				} else {
					initData();
				}
			}
	}
	
	 private void readPermissionHint(){
	    	// The one dialog instance is reused. An existing one is dismissed and shown again, so
	    	// repeated denials never stack dialogs.
	    	if(mReadPermissionDialog!=null){
	    		mReadPermissionDialog.dismiss();
	    	}else{
	    		mReadPermissionDialog = new  AlertDialog.Builder(LauchActivity.this).create();
	    	}
	    	mReadPermissionDialog.show();
	    	mReadPermissionDialog.setCanceledOnTouchOutside(false);
	    	// The custom layout is set after show(), once the dialog has created its window. The
	    	// button lookups below depend on this layout.
	    	mReadPermissionDialog.getWindow().setContentView(R.layout.dialog_read_permission_hint);
	    	mReadPermissionDialog.getWindow().findViewById(R.id.login_txv_set).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					mReadPermissionDialog.dismiss();
					finish();
					////////////////////////////////////////跳到当前应用所在的设置界面
					int sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
					try {
						if(sdkVersion < 23){
						Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
						startActivity(intent);
						}else{
						  Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
						  Uri uri = Uri.parse("package:" +getPackageName());
						  localIntent.setData(uri);
						  startActivityForResult(localIntent, 0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
	    	mReadPermissionDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mReadPermissionDialog.dismiss();
					finish();
				}
			});
	    }
	
		public void tryPermissions(){
				  // The file probe runs off the main thread, and its outcome returns as a handler
				  // message.
				  new Thread() {
					public void run() {
						tryRAWPermission();
					}
				}.start();		
		}
	
		 //通过创建并删除测试目录判断是否有读写权限
		 public void tryRAWPermission(){
			 try {
				 File dir = new File(LoginActivity.PATH_APP+"/testRAW");
				 if(!dir.exists()){
				   boolean ret = dir.mkdirs();
					Log.i("url", "ret ="+ret);
					if(!ret){
						mhandler.sendMessage(mhandler.obtainMessage(MSG_READ_PERMISSION));
						return;
					}
				 }
				 if(dir.exists()){
					 boolean ret = dir.delete();
						if(!ret){
							mhandler.sendMessage(mhandler.obtainMessage(MSG_READ_PERMISSION));
							return;
						}
				 }
				 mhandler.sendMessage(mhandler.obtainMessage(MSG_READ_PERMISSION_OK));
			} catch (SecurityException e) {
				   e.printStackTrace();
				   mhandler.sendMessage(mhandler.obtainMessage(MSG_READ_PERMISSION));
			}
		 }
		 
		 
	/**
	 * Returns the index of the first largest element. Starting at Integer.MIN_VALUE lets any value
	 * win the first comparison. The strict > keeps earlier ties, so {3, 7, 7} gives 1, and an
	 * empty array gives 0.
	 */
	public static int getMax(int[] arr) {   
	    int max = Integer.MIN_VALUE;   
	    int pos = 0;   
	    for (int i = 0; i < arr.length; i++) {   
	        if (arr[i] > max) { 
	        	pos = i;
	            max = arr[i];   
	        }   
	    }   
	    return pos;   
	}

	/**
	 * Confirming closes the splash and sends the user back to country selection to choose another
	 * server.
	 */
	private void getTMSIPHint() {
		final AlertDialog mDialog = new  AlertDialog.Builder(LauchActivity.this).create();
		mDialog.show();
		mDialog.getWindow().setContentView(R.layout.dialog_tms_error_hint);
		mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				finish();
				startActivity(new Intent(LauchActivity.this, SelCountryActivity.class));
			}
		});


	}

	/**
	 * RGB_565 uses 2 bytes per pixel instead of 4, so a 100x100 image decodes to 20000 bytes. The
	 * raw stream is closed after decoding, and a failed close is only printed.
	 */
	public BitmapDrawable compressPic(int drawableId){
		  BitmapFactory.Options opt = new BitmapFactory.Options();
		  opt.inPreferredConfig = Bitmap.Config.RGB_565; 
		  opt.inPurgeable = true;
		  opt.inInputShareable = true;
		  // 获取资源图片
		  InputStream is = getResources().openRawResource(drawableId);
		  Bitmap bitmap = BitmapFactory.decodeStream(is,null,opt);
		  Log.i("url", "bitmap= "+bitmap.getByteCount());
		  try {
			  is.close();
		  } catch (IOException e) {
			  e.printStackTrace();
		  }
		  return new BitmapDrawable(getResources(), bitmap);
	}

}
