/*
 * Walks the phone through sending WiFi settings to a device over the device's open "IBELL"
 * hotspot, then puts the phone back on its previous network and can register the device with the
 * account. Worker threads do each blocking step and post message codes to the main-thread handler.
 * The handler updates the screen and starts the next step, so the chain runs: time zone upload,
 * join IBELL, send server address, SSID and password through JNI, rejoin the old network, then add
 * the device and log in again. The fields oldId, isOpenWiFi, isConnectedAP and cmdDevid are shared
 * by these threads and decide how the phone's WiFi is restored and whether the device is added.
 * Failures end in MSG_CONNECT_FAIL or the IBELL timeout case, which stop the animation and restore
 * the phone's WiFi state.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dingbell.ralrilor.R;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.engine.UserEngine;
import com.ralrilor.protocol.result.BaseResult;
import com.ralrilor.protocol.result.LoginResult;
import com.ralrilor.util.BeanFactory;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ManagerWiFiConfigActivity extends Activity {
	/**
	 * Static, so sendWifiInfos sends the values from the latest onCreate's intent; an empty PWD is
	 * sent as "0".
	 */
	private static String SSID = null;
    private static String PWD = null;
    private ApConnectThread mApConnectThread;
    private sendTimeZoneThread mTimeZoneThread;
    /**
     * Counts 300 ms ticks while waiting to join IBELL; reaching 100 (about 30 s) posts
     * MSG_CONNECT_IBELL_TIMEOUT.
     */
    private int connectIBELLTimeOut = 0;
    /**
     * Counts 300 ms rounds of the JNI send sequence in sendWifiInfos; at 100 (about 30 s) the send
     * gives up with MSG_CONNECT_FAIL.
     */
    private int peiziTimeOut = 0;
    /**
     * Set once a final success or failure screen is shown, so later focus changes in
     * onWindowFocusChanged don't restart the connecting animation over the result image.
     */
    private boolean isAnimSuccess = false;
    private ImageView image;
    private TextView note;
    private Button success;
    private String devType;
    private UserEngine userEngine;
    private static final int MSG_PERMISSION_HINT = 6;
    private static final int MSG_CONNECT_OK = 2;
    private static final int MSG_CONNECT_SUCCESS = 3;
    private static final int MSG_RECONNECT_WIFI_SUCCESS = 5;
    private static final int MSG_CONNECT_FAIL = 4;
    private static final int MSG_ADD_SUCCESS = 11;
    private static final int MSG_SEND_TIMEZONE_SUCCESS = 10;
    private static final int MSG_LOGIN_FAIL = 12;
    private static final int MSG_ADD_DEVICE =13;
    private static final int MSG_ADD_ERR = 14;
    private static final int MSG_HAVE_DEVICE = 15;
    private static final int MSG_CONNECT_IBELL_TIMEOUT = 9;
    /**
     * Set by the broadcast receiver on the main thread and polled by ApConnectThread; true once
     * the phone reports a connection to an SSID containing IBELL.
     */
    private boolean isConnectedAP = false;
    private WifiManager wifiManager = null;
    /**
     * The sentinel -1000 means the IBELL network hasn't been added yet, so addNetwork runs only on
     * the first pass and later passes just re-enable the same id.
     */
    private int wcgID = -1000; // 链接wifi的索引
    /**
     * Filled only when the 0xF9 reply is "1"; reConnectWiFi compares it with devid to decide
     * whether to add the device, and treats null as add.
     */
    private String cmdDevid; // 设备的devid
    private String devid;
    /**
     * The network id the phone was on before switching to IBELL; it is rejoined on failure and in
     * reConnectWiFi when WiFi was already on.
     */
    private int oldId = 0;
    /**
     * When true, the flow ends once the phone rejoins its network, and the device is not added.
     */
    private boolean configWifi = false;
    /**
     * Decides whether leaving first asks for confirmation through WifiFinishNotice.
     */
    private boolean isFirst = false;
    private static final int MSG_SEND_TIMEZONE = 17;
    private static final int MSG_DISOPEN_WIFI = 16;
    /**
     * False when this activity had to switch WiFi on itself; every exit path then turns WiFi off
     * again instead of re-enabling oldId.
     */
    private boolean isOpenWiFi = true;
    
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg) {
        	switch (msg.what) {
        	case MSG_PERMISSION_HINT:
        		wifiPermissionHint();
				break;
        	case MSG_HAVE_DEVICE:
				Toast.makeText(ManagerWiFiConfigActivity.this, R.string.send_requestErr, Toast.LENGTH_LONG ).show();
				// A device that is already bound gets its own toast, then is handled like any
				// other failure.
				handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
				break;
        	// Reached only after this activity switched WiFi on, in onCreate or onActivityResult.
        	case MSG_DISOPEN_WIFI:
				waitConnectWifi();
				break;
        	 
        	case MSG_ADD_DEVICE:
				register(devid);
				break;
				
        	case MSG_ADD_ERR:
				Toast.makeText(ManagerWiFiConfigActivity.this, R.string.add_err, Toast.LENGTH_LONG ).show();
				handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
				break;
        	case MSG_LOGIN_FAIL:
        		Toast.makeText(ManagerWiFiConfigActivity.this, R.string.login_loginERR, Toast.LENGTH_LONG ).show();
        		handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
        		break;
        	case MSG_CONNECT_IBELL_TIMEOUT:
        		// Marks the result as final and lets the button close the screen.
        		isAnimSuccess = true;
        		success.setClickable(true);
        		Log.i("url", " 手机连接IBELL超时！搜索设备超时！");
				showLoading(getString(R.string.search_device_timeout));
				success.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_back));
				//停止动画并设置失败背景图片
				try {
					// The background is an AnimationDrawable only while the connecting animation
					// is set; otherwise the cast throws, the error is just logged, and the failure
					// image is not applied.
					AnimationDrawable anim = ((AnimationDrawable)image.getBackground());
					if (anim.isRunning()) {
						anim.stop();
					}
					image.setBackgroundDrawable(getResources().getDrawable(R.drawable.connect_failed));
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
				findViewById(R.id.tv_failed_hint).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.tv_failed_hint)).setText(getString(R.string.connect_ibell_timeout_hint));
        		// Puts the phone's WiFi back as it was: off again if this activity switched it on,
        		// otherwise back onto the network recorded in oldId.
        		if (!isOpenWiFi) {
        			// 关闭WiFi
    				if (wifiManager.isWifiEnabled()) {
    					boolean ret = wifiManager.setWifiEnabled(false);
    					Log.i("url", "关闭WiFi= " + ret);
    				}
				} else {
					boolean res = wifiManager.enableNetwork(oldId, true);
					Log.i("url", "res= " + res);
				}
				
        		break;
			// Same steps as the timeout case, but with the generic failure text and without
			// setting the hint text.
			case MSG_CONNECT_FAIL:
				isAnimSuccess = true;
				success.setClickable(true);
				Log.i("url", "MSG_CONNECT_FAIL！");
				showLoading(getString(R.string.apwifipwd_setERR));
				success.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_back));
				//停止动画并设置失败背景图片
				try {
					AnimationDrawable anim = ((AnimationDrawable)image.getBackground());
					if (anim.isRunning()) {
						anim.stop();
					}
					image.setBackgroundDrawable(getResources().getDrawable(R.drawable.connect_failed));
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
				findViewById(R.id.tv_failed_hint).setVisibility(View.VISIBLE);
				if (!isOpenWiFi) {
					// 关闭WiFi
					if (wifiManager.isWifiEnabled()) {
						boolean ret = wifiManager.setWifiEnabled(false);
						Log.i("url", "关闭WiFi= " + ret);
					}
				} else {
					boolean res = wifiManager.enableNetwork(oldId, true);
					Log.i("url", "res= " + res);
				}
				break;
			// Sent even when the time zone request returned null or a non-zero code, so a failed
			// upload does not stop the flow.
			case MSG_SEND_TIMEZONE_SUCCESS:
				//开启连接IBELL线程
				mApConnectThread = new ApConnectThread();
				mApConnectThread.start();
				
				break;
			// The JNI sequence finished; the next step waits for the phone to be back on its old
			// network before any server call.
			case MSG_CONNECT_SUCCESS:
				Log.i("url", "配置设备WiFi成功！");
				//让手机重新连接原来的WiFi
				reConnectWiFi();
				break;
				
			case MSG_CONNECT_OK:
				Log.i("url", "连接IBELL成功！发送Wifi账户密码");
				//开始接口通信
				sendWifiInfos();
				
				break;
				
        	// Final success screen. It is reached directly when configWifi is set or the device
        	// isn't added, or after login has refreshed the device list.
        	case MSG_RECONNECT_WIFI_SUCCESS:
        		isAnimSuccess = true;
        		success.setClickable(true);
        		Log.i("url", "重新连接手机WiFi成功！");
				showLoading(getString(R.string.apwifipwd_setOK2));
				success.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_back));
				//成功后图片播放动画设置背景图片
				try {
					AnimationDrawable anim = ((AnimationDrawable)image.getBackground());
					if (anim.isRunning()) {
						anim.stop();
					}
					image.setBackgroundDrawable(getResources().getDrawable(R.drawable.connect_success));
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
				
        		break;
        	// The device was added; log in again to refresh the device list before showing
        	// success.
        	case MSG_ADD_SUCCESS:
        		login();
				break;
			// Reached after the 2 s wait when WiFi had to be switched on, so oldId is read only
			// after the phone had time to join a network.
			case MSG_SEND_TIMEZONE:
				oldId = wifiManager.getConnectionInfo().getNetworkId();
	    		Log.i("url", "oldId= " + oldId);
        		showLoading(getString(R.string.connecting_device));
	        	//发送时区
	        	mTimeZoneThread = new sendTimeZoneThread();
				mTimeZoneThread.start();
        		break;
			default:
				break;
			}
        };
    };
    /**
     * Reads the target SSID, password, device type and id from the intent, then starts the chain.
     * If WiFi is off it tries to switch it on and shows the permission hint if that fails;
     * otherwise it records oldId and starts the time zone upload at once.
     */
    protected void onCreate(android.os.Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.activity_manager_wifi_connect);
    	userEngine = BeanFactory.getEngineImpl(UserEngine.class, this);
    	PWD = this.getIntent().getStringExtra("PWD");
        SSID = this.getIntent().getStringExtra("SSID");
        devType = this.getIntent().getStringExtra("devType");
        devid = this.getIntent().getStringExtra("devid");
        configWifi = this.getIntent().getBooleanExtra("configWifi", false);
        isFirst = this.getIntent().getBooleanExtra("isFirst", isFirst);
    	//视图初始化
        initView();
    	//获取wifi管理器
    	wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
    	Log.i("url", "初始化wifiManager= " + wifiManager);
    	if (!wifiManager.isWifiEnabled()) {
    		isOpenWiFi = false;
    		boolean ret = wifiManager.setWifiEnabled(true);
    		Log.i("url", "开启WiFi= " + ret);
    		if (!ret) {
    			handler.sendMessage(handler.obtainMessage(MSG_PERMISSION_HINT));
    		} else {
    			handler.sendMessage(handler.obtainMessage(MSG_DISOPEN_WIFI));
    		}
    	} else {
    		oldId = wifiManager.getConnectionInfo().getNetworkId();
    		Log.i("url", "oldId= " + oldId);
    		showLoading(getString(R.string.connecting_device));
        	//发送时区
        	mTimeZoneThread = new sendTimeZoneThread();
			mTimeZoneThread.start();
		}
    }
    
    /**
     * Caches the views the handler uses; the finish button stays unclickable until a result is
     * shown, and device type "02" swaps the illustration.
     */
    private void initView(){
    	image = (ImageView) findViewById(R.id.img_connect_wifi);
        note = (TextView) findViewById(R.id.connect_note);
        success = (Button) findViewById(R.id.connect_success);
        success.setClickable(false);
        if (devType.equals("02")) {
			((ImageView)findViewById(R.id.connect_bell)).setImageResource(R.drawable.connect_bell_cateye);
		}
    }
    /**
     * Restarting the animation on each focus change keeps it playing until isAnimSuccess is set;
     * after that the result image is left in place.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!isAnimSuccess) {
        	image.setBackgroundResource(R.anim.wifi_connect);
            AnimationDrawable anim = (AnimationDrawable) image.getBackground();
            anim.setOneShot(false);
            anim.start();
		}
        
    }
    
    /**
     * While isFirst is set, back asks for confirmation instead of leaving at once.
     */
    public void onBackPressed() {
    	if (isFirst) {
    		WifiFinishNotice();
    	}else{
    		finish();
    	}
    };
    
    public void goBack(View view){
    	if (isFirst) {
    		WifiFinishNotice();
    	}else{
    		finish();
    	}
    }
    
    public void onSuccess(View view){
    	finish();
    }
    
    /**
     * 绑定设备未完成提示框
     */
	public void WifiFinishNotice(){
    	// Shown first because AlertDialog installs its own content when it is created; setting the
    	// custom layout afterwards replaces that content.
    	final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.getWindow().setContentView(R.layout.dialog_exit_wificonfig);
		mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				mDialog.dismiss();
			}
		});
    }
    
    @Override
	protected void onDestroy() {
    	// Stops the IBELL loop through its flag and waits for it, so its receiver is unregistered
    	// before the activity goes; this blocks the main thread for up to one loop pass (a 300 ms
    	// sleep plus the WiFi calls).
    	if (mApConnectThread != null) {
    		mApConnectThread.isRunning = false;
    		try {
				mApConnectThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mApConnectThread = null;
		}
    	// The time zone thread is only dropped, not stopped; it runs to its end and still posts
    	// its message.
    	if (mTimeZoneThread != null) {
			mTimeZoneThread = null;
		}
		super.onDestroy();
	}
	/**
	 * Gives the newly enabled WiFi 2 s to come up before MSG_SEND_TIMEZONE reads the current
	 * network id.
	 */
	private void waitConnectWifi() {
		new Thread(){
			public void run() {
				try {
					sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				handler.sendMessage(handler.obtainMessage(MSG_SEND_TIMEZONE));
			};
		}.start();
	}

	/**
	 * Logs in again with the credentials stored in preferences so Config.deviceList is refreshed
	 * after the add. On code 0 it stores the user id and replaces the list, then shows success;
	 * null or any other code is a login failure.
	 */
	private void login() {
		SharedPreferences sharedPreferences= getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);

		final String account = sharedPreferences.getString("KEY_USER_ID", null);
		final String password = sharedPreferences.getString("KEY_USER_PSW", null);
		new Thread(){
			public void run() {
				LoginResult result = userEngine.login(account, password);
				if (result == null) {
					handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
				}else{
					int ret=result.getResultCode();
					if (ret == 0) {
						SharedPreferences sharedPreferences=getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
						SharedPreferences.Editor editor=sharedPreferences.edit();
						editor.putString("USER_ID", result.getUserId());
						editor.commit();
						Config.deviceList.clear();
						Config.deviceList.addAll(result.getDevices());
						handler.sendMessage(handler.obtainMessage(MSG_RECONNECT_WIFI_SUCCESS));
					}else{
						handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
					}
				}
			}
		}.start();
	}
	/**
	 * Adds the device to the account on a worker thread, sending at most the first 21 characters
	 * of the id (a 25-character id is cut to 21). Code 0 goes on to login, 3 means already bound,
	 * 2 or any other code is an add error, and null counts as a login failure.
	 */
	private void register(final String resultString) {
		showLoading("");
		new Thread(){
			public void run() {
				String devId;
				if (resultString.length() > 21) {
					devId = resultString.substring(0, 21);
				}else{
					devId = resultString;
				}
				BaseResult result = userEngine.newAddDevice(devId);
				if (result == null) {
					handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
				}else{
						int ret = result.getResultCode();
						Log.i("url", "添加设备ret= " + ret);
					if (ret == 0) {
						handler.sendMessage(handler.obtainMessage(MSG_ADD_SUCCESS));
					}else if(2 == ret){
			    		handler.sendMessage(handler.obtainMessage(MSG_ADD_ERR));
			    	}else if(3 == ret){
			    		handler.sendMessage(handler.obtainMessage(MSG_HAVE_DEVICE));
			    	}else{
						handler.sendMessage(handler.obtainMessage(MSG_ADD_ERR));
					}
				}
			}
		}.start();

	}
	
	
	/**
	 * Fills the placeholders in order with userId, then devId, then Config.apptype; the values are
	 * inserted as they are, without XML escaping.
	 */
	public static String getStrOfAdd(final String devId,final String userId){
		   String format = "<?xml version=\"1.0\"?><REQ><userId>%s</userId><devId>%s</devId><appType>%s</appType></REQ>";     
	        return String.format(format, userId,devId,Config.apptype);    
	}
	 
    /**
     * Shown when WiFi can't be switched on. "Set" opens system settings (general settings below
     * API 23, this app's details page from 23 on) and the result comes back through
     * onActivityResult; cancel closes the activity.
     */
    private void wifiPermissionHint() {
    	final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.getWindow().setContentView(R.layout.dialog_wifi_permission_hint);
		mDialog.getWindow().findViewById(R.id.login_txv_set).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				 Intent intent = null;
				//跳往系统设置界面
				int SDKApi = Integer.valueOf(Build.VERSION.SDK);
				try { 
		            if (SDKApi < Build.VERSION_CODES.M) {
		                intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
		                startActivityForResult(intent,0);
		                 
		            } else {
		                //SDK版本23及以上跳往应用详情
		                Uri packageURI = Uri
		                        .parse("package:" + getPackageName()); 
		                intent = new Intent(
		                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
		                        packageURI);
		                startActivityForResult(intent,0);
		            }
		        } catch (Exception e) { 
		            e.printStackTrace();
		        }
			}
		});
		mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				finish();
			}
		});
		
    
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
		if (!wifiManager.isWifiEnabled()) {
			isOpenWiFi = false;
    		boolean ret = wifiManager.setWifiEnabled(true);
    		Log.i("url", "开启WiFi= " + ret);
    		if (!ret) {
    			handler.sendMessage(handler.obtainMessage(MSG_PERMISSION_HINT));
    		} else {
    			handler.sendMessage(handler.obtainMessage(MSG_DISOPEN_WIFI));
    		}
		} else {
			oldId = wifiManager.getConnectionInfo().getNetworkId();
    		Log.i("url", "oldId= " + oldId);
			showLoading(getString(R.string.connecting_device));
        	//发送时区
        	mTimeZoneThread = new sendTimeZoneThread();
			mTimeZoneThread.start();
		}
    }
    
	/**
	 * Returns the default time zone's current offset from UTC in hours, including daylight saving;
	 * UTC+5:30 gives 19800000 / 3600000.0 = 5.5 and UTC+8 gives 8.0. The value 8 is returned only
	 * if the lookup throws.
	 */
	private double getDateTimeZone() {
		double res = 8f;
		try {
			// 获取系统当前时间日期
			Date nowdate = new Date();
			TimeZone timeZone = TimeZone.getDefault();
			double offsetFromUtc = (timeZone.getOffset(nowdate.getTime())) / 3600000.0; // 获取时差
			Log.i("woan", "offsetFromUtc:" + offsetFromUtc);
			res = offsetFromUtc;
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return res;
	}
    
    /**
     * Asks WifiManager to join the open IBELL network every 300 ms while the receiver watches for
     * the connection. It posts MSG_CONNECT_OK or, after 100 ticks, MSG_CONNECT_IBELL_TIMEOUT, and
     * it unregisters the receiver on every exit from the loop.
     */
    class ApConnectThread extends Thread{

        /**
         * Cleared by onDestroy to end the loop; the loop also clears it when it exits on its own.
         */
        private boolean isRunning;
    	public void run() {
    		Log.i("url", "正在注册网络监听器，监听是否连接IBELL");
    		IntentFilter filter = new IntentFilter();
    		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    		// Registered before the loop so no connection broadcast is missed; broadcasts are
    		// delivered on the main thread.
    		registerReceiver(WifiReceiver, filter);
    		isRunning = true;
    		// Reset so a connection seen during an earlier run doesn't count for this one.
    		isConnectedAP = false;
    		while (isRunning) {
				
    			WifiConfiguration wifiConfig = getWifiConfiguration(wifiManager, "IBELL");
        		if (wcgID == -1000) {
        			wcgID = wifiManager.addNetwork(wifiConfig);
				}
        		Log.i("url", "wcgID="+wcgID);
        		// Re-enabled on every pass so the phone keeps being steered to IBELL until the
        		// receiver reports the connection.
        		boolean res = wifiManager.enableNetwork(wcgID, true);
        		Log.i("url", "执行连接的命令IBELL=" + res);

	        	
	        	try {
					sleep(300);
					connectIBELLTimeOut ++;
					// The count must hit exactly 100; 100 × 300 ms is about 30 s.
					if (connectIBELLTimeOut == 100) {
						handler.sendMessage(handler.obtainMessage(MSG_CONNECT_IBELL_TIMEOUT));
						isRunning = false;
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        	Log.i("url", "正在判断是否连接上IBELL。。。" +isConnectedAP );
	        	// Checked after the sleep, which gives the receiver's delayed check time to set
	        	// the flag.
	        	if (isConnectedAP) {
	        		handler.sendMessage(handler.obtainMessage(MSG_CONNECT_OK));
	        		isRunning = false;
	        		break;
	        	}
			}
    		try {
    			unregisterReceiver(WifiReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
    		
    	};
    }
	/**
	 * Reacts only to network state changes. It waits 1 s before reading the current SSID, and it
	 * sets isConnectedAP on a CONNECTED state whose SSID contains IBELL; contains is used because
	 * getSSID usually returns the name in quotes.
	 */
	private BroadcastReceiver WifiReceiver = new BroadcastReceiver(){
        
        public void onReceive(Context context, final Intent intent) {

        	String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
    			// This Handler binds to the main thread's looper, since onReceive runs there.
    			Handler handler = new Handler();
    			handler.postDelayed(new Runnable() {
    				@Override
    				public void run() {
                    	NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    	if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    		if (wifiInfo.getSSID()!=null && wifiInfo.getSSID().contains("IBELL")&&!isConnectedAP) {
                    			Log.i("url", "手机连接上IBELL");
                				isConnectedAP = true;
							}

                    	}				
    				}
    			}, 1000);
            }   
        }
    };
    
	/*
	 * 生成无密码开放热点的配置
	 */
	private WifiConfiguration getWifiConfiguration(WifiManager wifiManager,  String SSID) {
		// Builds an open-network profile for the given SSID: the name is wrapped in quotes, as
		// WifiConfiguration expects for plain-text SSIDs, and KeyMgmt.NONE with no pre-shared key
		// makes the network open.
		WifiConfiguration apConfig = new WifiConfiguration();
		apConfig.SSID = "\"" + SSID + "\"";
		apConfig.hiddenSSID = false;
		apConfig.status = WifiConfiguration.Status.ENABLED;
		apConfig.preSharedKey = null;
		apConfig.wepKeys[0] = "\"\"";
		apConfig.wepTxKeyIndex = 0;
		apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);//开放AP
		apConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		apConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		apConfig.allowedAuthAlgorithms.clear();
		apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		return apConfig;
	}
	/**
	 * Returns the saved network whose quoted SSID matches, or null when the saved list is null,
	 * empty or has no match.
	 */
	private WifiConfiguration IsExsits(String SSID) {
		List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
		if (existingConfigs == null || existingConfigs.size() == 0) {
			return null;
		}
		for (WifiConfiguration existingConfig : existingConfigs) {
			if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
				return existingConfig;
			}
		}
		return null;
		
	}
	
    /*
     * 发送给设备 TMS地址、wifi账号密码
     */
    private void sendWifiInfos() {
    	// Sends the server address, SSID and password to the device through JNI on a worker
    	// thread. When a step returns null, the whole sequence restarts from the first command on
    	// the next 300 ms round. Success posts MSG_CONNECT_SUCCESS, and 100 rounds (about 30 s)
    	// post MSG_CONNECT_FAIL.
    	showLoading(getString(R.string.apwifipwd_xml_configing));
    	new Thread(){
    		
    		public void run() {
    			boolean isRunning = true;
    			while (isRunning) {
    				try {
    					sleep(300);
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    				}
    				peiziTimeOut ++;
    				if (peiziTimeOut == 100) {
    					handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
    					
    					break;
    				}
    				String ret;
    				byte arr[] = null;
    				try {
    					// The SSID goes as UTF-8 bytes through peizhi, so non-ASCII names keep
    					// their encoding; the other values go as strings through peizhi0.
    					arr = SSID.getBytes("utf-8");
    					Log.i("url", "转码后arr= "+arr);
    				} catch (UnsupportedEncodingException e1) {
    					e1.printStackTrace();
    				}
    				String tms_ip = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND).getString("TMS_IP", null);
    				//发送tms的ip
    				char cmd = 0xF3;
    				ret = JNI.peizhi0(cmd, tms_ip, tms_ip.length());
    				if (ret == null) {
        				Log.i("url", "0xF3出错");
    					// continue skips the remaining commands; the next round starts again with
    					// the server address.
    					continue;
					}
    				//发送账号
					cmd = 0xF5;
					ret = JNI.peizhi(cmd, arr, arr.length);
					if (ret == null) {
        				Log.i("url", "0xF5出错");
						continue;
					}
					cmd = 0xF9;
					ret = JNI.peizhi0(cmd,  "0",  1);
					Log.i("url", "0xF9 ret=" +ret);
					// A null reply here is only logged, and the sequence still goes on to the
					// password.
					if (ret == null) {
						Log.i("url", "0xF9出错");
					} else if (ret.equals("1")) {
						//获取设备的devid
						cmd = 0xF2;
						// The device id is read back only when the 0xF9 reply is "1"; otherwise
						// cmdDevid keeps its previous value.
						cmdDevid = JNI.peizhi0(cmd,  "0",  1);
	    				Log.i("url", "0xF2 ret=" +cmdDevid);
						if (cmdDevid == null) {
	        				Log.i("url", "0xF2出错");
							continue;
						}
					}
					/*
					 * 发送wifi密码
					 */
					cmd = 0xF4;
					// An empty password is sent as the one-character value "0".
					if (PWD.equals("")) {
						ret = JNI.peizhi0(cmd, "0", 1);
					} else {
						ret = JNI.peizhi0(cmd, PWD, PWD.length());
					}
					
					// Only a non-null reply to the password step ends the loop with success.
					if (ret!= null) {
						handler.sendMessage(handler.obtainMessage(MSG_CONNECT_SUCCESS));
						break;
					}
					Log.i("url", "0xF4出错");
    			}
    			
    		};
    	}.start();
    }
    /**
     * Uploads the phone's UTC offset for the device, using at most the first 16 characters of
     * devid. A missing TMS_IP fails the flow; any server result, including null, moves on to
     * joining IBELL.
     */
    class sendTimeZoneThread extends Thread{
    	
    	public void run() {
    		String tms_ip = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND).getString("TMS_IP", null);
    		if (tms_ip!=null) {
    			// Produces a value such as "8.0" or "5.5".
    			String utc=getDateTimeZone()+"";
				BaseResult result = null;
				if (devid.length() > 16) {
					result = userEngine.sendTimeZone(devid.substring(0,16),utc); 
				}else{
					result = userEngine.sendTimeZone(devid,utc); 
				}
				if(result != null){
					int parseResult=result.getResultCode();
							Log.i("url", "发送时区parseResult" + parseResult);
				}
			
				handler.sendMessage(handler.obtainMessage(MSG_SEND_TIMEZONE_SUCCESS));
			} else {
				handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
			}
		}
	}
    /*
     * 让手机重新连接原来的wifi
     */
    protected void reConnectWiFi() {
		// Polls up to 50 times, 500 ms apart (about 25 s), until the phone is back on oldId or,
		// when this activity switched WiFi on, until WiFi is switched off. It then waits 10 s
		// before choosing the next step, and it posts MSG_LOGIN_FAIL if all attempts fail.
		showLoading(getString(R.string.apwifipwd_reconnect_wifi));
		new Thread(){
			private boolean res;
			private boolean ret;
			int count = 0;

			public void run() {
				do {
					// ret becomes true only when a disable call is made and succeeds; if WiFi is
					// already off, no call is made and ret stays false.
					if (!isOpenWiFi) {
						// 关闭WiFi
	    				if (wifiManager.isWifiEnabled()) {
	    					ret = wifiManager.setWifiEnabled(false);
	    					Log.i("url", "关闭WiFi= " + ret);
	    				}
					} else {
						res = wifiManager.enableNetwork(oldId, true);
						Log.i("url", "切换原来的WiFi= " + res);
					}
					
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// The condition holds when the phone is back on its old network id, or when
					// WiFi was switched off as intended.
					if ((res && oldId == wifiManager.getConnectionInfo().getNetworkId()) || ret) {
						try {
							sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// With configWifi set, only the WiFi change was wanted. Otherwise the
						// device is added when no id was read back or when devid starts with the
						// reported id: devid "ABC123" with cmdDevid "ABC" adds the device, while
						// cmdDevid "XYZ" goes straight to success.
						if (configWifi) {
							handler.sendMessage(handler.obtainMessage(MSG_RECONNECT_WIFI_SUCCESS));
						}else{
							if (cmdDevid == null) {
								handler.sendMessage(handler.obtainMessage(MSG_ADD_DEVICE));
								return;
							}
							Log.i("url", devid);
							Log.i("url", devid.startsWith(cmdDevid)+"");
							if (devid.startsWith(cmdDevid)) {
								handler.sendMessage(handler.obtainMessage(MSG_ADD_DEVICE));
							}else{
								handler.sendMessage(handler.obtainMessage(MSG_RECONNECT_WIFI_SUCCESS));
							}
						}
						return;
					}
					count ++;
				} while (count != 50);
				handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
			}
		}.start();
	}
	
    
    private void showLoading(String msg) {
        if (note != null) {
            note.setText(msg);
        }
    }
}
