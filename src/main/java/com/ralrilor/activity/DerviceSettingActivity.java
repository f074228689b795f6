/*
 * Screen for one entry of the shared device list Config.deviceList, chosen by the int "position"
 * extra, with actions to rename the device, browse its photos and videos, set up its Wi-Fi, manage
 * shared users, show a sharing QR code and delete it. Deletion asks for confirmation, then calls
 * UserEngine.deleteDevice on a worker thread, which reports back through the handler; on success
 * the handler removes the entry and closes the screen. A separate path scans for an access point
 * whose SSID contains "IBELL" (ApConnectThread), then joins an open network of that name
 * (ApConnectThread0), and WifiReceiver sets the isConnectedAP flag that the join thread polls.
 * Both worker threads stop through their isRunning flags when the loading dialog gets a key or the
 * activity is destroyed. Most actions first check that the list is non-empty and show a toast
 * otherwise.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dingbell.ralrilor.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralrilor.application.Config;
import com.ralrilor.application.MyApplication;
import com.ralrilor.engine.UserEngine;
import com.ralrilor.protocol.result.BaseResult;
import com.ralrilor.util.BeanFactory;

import java.util.Hashtable;
import java.util.List;

public class DerviceSettingActivity extends Activity implements OnClickListener {
	private String TAG = "IPCSettingsActivity";

	private View vBack, vWifi, vShare, vDelete;
	private View txvName;

	private LoadingDialog loadingDlg;
	private UserEngine userEngine;

	private Intent intent;
	/**
	 * Index into Config.deviceList for this screen; the code only checks that the list is
	 * non-empty, so the caller must pass an index that is valid for the current list.
	 */
	private int position;
	private TextView devname;
	private TextView txvId;

	/**
	 * Codes sent by the delete thread: MSG_ERR_LON when deleteDevice returns null, MSG_ERR when
	 * there is no stored user id or the result code is non-zero, MSG_OK when the result code is 0.
	 */
	private static final int MSG_OK = 4;
	private static final int MSG_ERR = 3;
	private static final int MSG_ERR_LON = 2;
	private static final int MSG_CONNECT_OK = 10;
	private static final int MSG_SEARCH_OK = 9;
	private static final int MSG_WIFI_OK = 11;
	private static final int MSG_WIFI_ERR = 12;

	private String devid;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (loadingDlg != null)
				loadingDlg.dismiss();
			switch (msg.what) {
			case MSG_ERR_LON:
				showMsg(getString(R.string.network_connectERR));
				break;

			case MSG_ERR:
				showMsg(getString(R.string.deleteERR));
				break;

			case MSG_OK:
				// Removing the entry shifts the indices of all later entries in the shared list,
				// so the screen finishes right after instead of going on using position.
				Config.deviceList.remove(position);
				showMsg(getString(R.string.deleteOk));
				finish();
				break;
			case MSG_SEARCH_OK:
				// The scan found the access point: the search dialog is replaced by a connecting
				// dialog, whose key listener can also stop the join thread started next.
				loadingDlg.dismiss();
				showLoading(getString(R.string.connecting_device));
				connectThread = new ApConnectThread0();
				connectThread.start();
				break;
			case MSG_CONNECT_OK:
				// The dialog was already dismissed above, so a successful join needs no other
				// action here.
				loadingDlg.dismiss();
				break;
			case MSG_WIFI_OK:
				Toast.makeText(DerviceSettingActivity.this, getString(R.string.wifi_ok), Toast.LENGTH_SHORT).show();
				break;
			case MSG_WIFI_ERR:
				Toast.makeText(DerviceSettingActivity.this, getString(R.string.wifi_err), Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
	private ApConnectThread scanThread;
	private ApConnectThread0 connectThread;
	/**
	 * Set by WiFiSetting to the saved configuration of the network the phone is connected to.
	 */
	private WifiConfiguration mWifiConfiguration;
	/**
	 * Written by WifiReceiver on the main thread and polled by ApConnectThread0; ApConnectThread0
	 * resets it to false before each join attempt.
	 */
	private boolean isConnectedAP = false;
	private static final int MSG_Update_en = 5;
	private static final int MSG_Update = 6;
	private static final int MSG_Update_SUCCESS = 7;
	private static final int MSG_Update_FAILED = 8;

	// 二维码相关
	public ImageView qrView;
	public AlertDialog mQRDialog;

	public void checkQR(View view) {
		// show() runs before setContentView so the custom layout replaces the default AlertDialog
		// content instead of being overwritten when the dialog is first shown.
		mQRDialog = new AlertDialog.Builder(this).create();
		mQRDialog.show();
		mQRDialog.getWindow().setContentView(R.layout.dialog_checkqr);
		mQRDialog.setCanceledOnTouchOutside(true);
		qrView = (ImageView) mQRDialog.getWindow().findViewById(R.id.img_qr);
		if (Config.deviceList.size() > 0) {
			// The payload is the device ID, then the device key, then "SHARE", joined with no
			// separator.
			StringBuffer sb = new StringBuffer();
			sb.append(Config.deviceList.get(position).getID())
					.append(Config.deviceList.get(position).getDevKey()).append("SHARE");
			createQRImage(sb.toString(), qrView);
		} else {
			Toast.makeText(this, getString(R.string.getdevicelist_error), Toast.LENGTH_LONG).show();
		}
	}

	// 生成二维码
	public void createQRImage(String url, ImageView sweepIV) {
		Log.i("url", url);
		// Encodes the text as a black and white QR bitmap sized from the screen. Width is 3/4 of
		// the screen width and height 1/3 of the screen height, raised to the width when smaller.
		// For example, a 1080x1920 screen gives 810 and 640, so the image is 810x810. Encoding
		// errors are only logged and leave the view unchanged.
		final int SCREEN_WIDTH = this.getWindowManager().getDefaultDisplay().getWidth();
		final int SCREEN_HEIGHT = this.getWindowManager().getDefaultDisplay().getHeight();
		final int QR_WIDTH = SCREEN_WIDTH * 3 / 4;
		int QR_HEIGHT = SCREEN_HEIGHT / 3;

		try {
			if (QR_WIDTH > QR_HEIGHT)
				QR_HEIGHT = QR_WIDTH;
			// 判断URL合法性
			if (url == null || "".equals(url) || url.length() < 1) {
				return;
			}
			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,以防模糊导致识别失败
			BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
			int width = QR_WIDTH;
			int height = QR_HEIGHT;

			// 二维矩阵转为一维像素数组,也就是一直横着排了
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (matrix.get(x, y)) {
						// Row-major index: pixel (x, y) is at y * width + x, with opaque black for
						// a set module and opaque white otherwise.
						pixels[y * width + x] = 0xff000000;
					} else {
						pixels[y * width + x] = 0xffffffff;
					}
				}
			}

			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			sweepIV.setImageBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private BroadcastReceiver WifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
					WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();

					if (wifiInfo.getSSID().contains("IBELL")) {
						Log.i(TAG, "isConnectedAP = true");
						isConnectedAP = true;
					}
				}

			}
		}
	};

	/*
	 * 生命周期
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dervice_setting);
		userEngine = BeanFactory.getEngineImpl(UserEngine.class, this);
		MyApplication.getInstance().addActivity(this);
		Intent intent = getIntent();
		// The launching intent must carry extras; a missing "position" key gives 0.
		position = intent.getExtras().getInt("position");
		Log.i(TAG, "position= " + position);
		initUi();
		setListener();
	}

	/**
	 * 界面控件初始化
	 */
	private void initUi() {
		vBack = findViewById(R.id.ipc_setting_v_back);
		txvName = findViewById(R.id.ipc_setting_txv_ipc_name);
		devname = (TextView) findViewById(R.id.ipc_dev_name);
		txvId = (TextView) findViewById(R.id.ipc_dev_id);
		// When the list is empty, devid stays null and the ID label shows the prefix followed by
		// "null".
		if (Config.deviceList.size() > 0) {
			devid = Config.deviceList.get(position).getID();
		} else {
			Toast.makeText(DerviceSettingActivity.this, getString(R.string.getdevicelist_error), Toast.LENGTH_LONG).show();
		}
		txvId.setText(getString(R.string.device_id) + devid);
		vShare = findViewById(R.id.ipc_setting_v_share);
		vDelete = findViewById(R.id.ipc_setting_v_delete);
		vWifi = findViewById(R.id.ipc_setting_v_wifi);
		if (Config.deviceList.size() > 0) {
			// An OWN value of "0" hides the share-code, shared-user and rename controls; any other
			// value shows them.
			if (Config.deviceList.get(position).getOWN().equals("0")) {
				/* 是共享用户 */
				findViewById(R.id.ipc_setting_code_share).setVisibility(View.GONE);
				vShare.setVisibility(View.GONE);
				txvName.setVisibility(View.GONE);
			} else {
				findViewById(R.id.ipc_setting_code_share).setVisibility(View.VISIBLE);
				vShare.setVisibility(View.VISIBLE);
				txvName.setVisibility(View.VISIBLE);
			}
		}

	}

	private void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onResume() {
		// The name is reloaded on every resume, so a change made to the entry while this screen
		// was hidden shows on return. An open QR dialog is also closed.
		if (Config.deviceList.size() > 0) {
			String name = (getString(R.string.devicesname)) + Config.deviceList.get(position).getNAME();
			System.out.println("name:" + name);
			devname.setText(name);
		} else {
			Toast.makeText(DerviceSettingActivity.this, getString(R.string.getdevicelist_error), Toast.LENGTH_LONG).show();
		}
		if (mQRDialog != null) {
			mQRDialog.dismiss();
		}
		super.onResume();
	}

	/**
	 * 为按钮设置监听器
	 */
	private void setListener() {
		// Every control routes to this activity's onClick, which dispatches on the view id.
		vBack.setOnClickListener(this);
		txvName.setOnClickListener(this);

		findViewById(R.id.video).setOnClickListener(this);
		findViewById(R.id.picture).setOnClickListener(this);

		vShare.setOnClickListener(this);
		vDelete.setOnClickListener(this);
		vWifi.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ipc_setting_v_back:
			finish();
			break;
		case R.id.ipc_setting_txv_ipc_name:
			if (Config.deviceList.size() > 0) {
				Intent intent1 = new Intent();
			    // Child screens get only the list index and read the device from Config.deviceList
			    // themselves.
			    intent1.putExtra("position",position);
				intent1.setClass(this,DeviceSettingNameActivity.class);
				startActivity(intent1);
			} else {
				Toast.makeText(DerviceSettingActivity.this, getString(R.string.getdevicelist_error), Toast.LENGTH_LONG).show();
			}
			break;

		// 查看图片
		case R.id.picture:
			if (Config.deviceList.size() > 0) {
				intent = new Intent();
				intent.putExtra("position", position);
				intent.setClass(this, ChoosePhotosActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(DerviceSettingActivity.this, getString(R.string.getdevicelist_error), Toast.LENGTH_LONG).show();
			}
			break;
		// 查看录影
		case R.id.video:
			if (Config.deviceList.size() > 0) {
				String VIDEOPATH = LoginActivity.PATH_APP + "/" + Config.deviceList.get(position).getID() + "/" + "video/";
				System.out.println(VIDEOPATH);
				intent = new Intent();
				intent.putExtra("position", position);
				intent.setClass(this, ChooseVideoActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(DerviceSettingActivity.this, getString(R.string.getdevicelist_error), Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.ipc_setting_v_wifi:
			if (Config.deviceList.size() > 0) {

				Intent intent = new Intent(this, ManagerWiFiPromptActivity.class);
				intent.putExtra("devType", Config.deviceList.get(position).getTYPE());
				intent.putExtra("devid", devid);
				// The Wi-Fi screen gets the device type and id directly, plus a flag marking this
				// as a configuration request.
				intent.putExtra("configWifi", true);
				startActivity(intent);
			} else {
				Toast.makeText(DerviceSettingActivity.this, getString(R.string.getdevicelist_error), Toast.LENGTH_LONG).show();
			}
			break;

		// 共享用户
		case R.id.ipc_setting_v_share:
			if (Config.deviceList.size() > 0) {
				intent = new Intent();
				intent.putExtra("position", position);
				intent.setClass(this, SharedUserActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(DerviceSettingActivity.this, getString(R.string.getdevicelist_error), Toast.LENGTH_LONG).show();
			}
			break;
		// 删除
		case R.id.ipc_setting_v_delete:
			if (Config.deviceList.size() > 0) {
				delete();
			} else {
				Toast.makeText(DerviceSettingActivity.this, getString(R.string.getdevicelist_error), Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}

	private void delete() {
		// Opens a confirmation dialog. Confirming shows a loading dialog, closes the confirmation
		// and starts a thread for the server call, because network work cannot run on the main
		// thread. The outcome arrives later as a handler message.
		final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.getWindow().setContentView(R.layout.dialog_del_device);
		mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mDialog.dismiss();
			}
		});

		mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showLoading2("");
				new Thread() {
					public void run() {
						// A missing USER_ID reports MSG_ERR without calling the server.
						SharedPreferences sp = getSharedPreferences("sanzhonghuichuang", MODE_MULTI_PROCESS);
						String userId = sp.getString("USER_ID", null);

						if (userId == null)
							handler.sendMessage(handler.obtainMessage(MSG_ERR));
						else {
							BaseResult baseResult = userEngine.deleteDevice(userId, devid);

							if (baseResult == null) {
								handler.sendMessage(handler.obtainMessage(MSG_ERR_LON));
							} else {
								int ret = baseResult.getResultCode();
								// Result code 0 means the server deleted the device; any other
								// code is shown as a delete error.
								if (ret == 0)
									handler.sendMessage(handler.obtainMessage(MSG_OK));
								else
									handler.sendMessage(handler.obtainMessage(MSG_ERR));
							}
						}
					};
				}.start();
				mDialog.dismiss();
			}
		});
	}

	void WiFiSetting() {
		// Looks for the saved configuration whose SSID matches the current connection. Both
		// strings are in quoted form, and if several match, the last one wins. From API 23 on, a
		// Wi-Fi scan needs location to be enabled, so those versions go through the location check
		// before scanning.
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		List<WifiConfiguration> wcgList = wifiManager.getConfiguredNetworks();
		if (wcgList != null && wcgList.size() > 0) {
			for (int j = 0; j < wcgList.size(); j++) {
				if (wcgList.get(j).SSID.equals(wifiInfo.getSSID())) {
					mWifiConfiguration = wcgList.get(j);
				}
			}
		}
		if (Integer.parseInt(Build.VERSION.SDK) >= 23) {
			initGPS(); // GPS开启
		} else {
			showLoading(getString(R.string.search_device));
			scanThread = new ApConnectThread();
			scanThread.start();
		}
	}

	/**
	 * True when either the GPS provider or the network location provider is enabled.
	 */
	public static final boolean isOPen(final Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (gps || network) {
			return true;
		}

		return false;
	}

	/** 添加指定wifi 设定好添加好wifi的关键信息，返回WifiConfiguration */
	private WifiConfiguration set_wifi_params(String ssid) {
		// 封装wifi数据并且加入到wifiConfiguration对象内部
		WifiConfiguration wifiConfig = new WifiConfiguration();
		// WifiConfiguration expects a plain-text SSID wrapped in double quotes.
		wifiConfig.SSID = "\"" + ssid + "\"";

		wifiConfig.hiddenSSID = false;
		wifiConfig.status = WifiConfiguration.Status.ENABLED;
		wifiConfig.preSharedKey = null;
		wifiConfig.wepKeys[0] = "\"\"";
		wifiConfig.wepTxKeyIndex = 0;
		// Key management NONE with a null preSharedKey describes an open network; the protocol and
		// cipher bits set below do not add a password.
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		wifiConfig.allowedAuthAlgorithms.clear();
		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

		return wifiConfig;
	}

	private void initGPS() {
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// When location is off, the dialog sends the user to the location settings. Coming back
		// only reaches onActivityResult, which logs the codes, so the scan does not start until
		// this flow runs again.
		if (!isOPen(this)) {
			final AlertDialog mDialog = new AlertDialog.Builder(this).create();
			mDialog.show();
			mDialog.getWindow().setContentView(R.layout.dialog_open_gps);
			mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mDialog.dismiss();
				}
			});
			mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, 0);
					mDialog.dismiss();
				}
			});

		} else {
			showLoading(getString(R.string.search_device));
			scanThread = new ApConnectThread();
			scanThread.start();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("url", "" + requestCode + resultCode);
	};

	/**
	 * Loading dialog for deletion: any key only closes it. The delete thread keeps running, and
	 * its result still arrives through the handler.
	 */
	private void showLoading2(String msg) {
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		loadingDlg.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				loadingDlg.dismiss();
				return true;
			}
		});
	}

	/**
	 * Loading dialog for the Wi-Fi flow: any key clears the isRunning flag of each live worker
	 * thread and joins it on the main thread. The main thread blocks until the worker finishes its
	 * current sleep of up to 300 or 500 ms, or its current Wi-Fi call.
	 */
	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		loadingDlg.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (scanThread != null) {
					scanThread.isRunning = false;
					try {
						scanThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					scanThread = null;
				}
				if (connectThread != null) {
					connectThread.isRunning = false;
					try {
						connectThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					connectThread = null;
				}
				loadingDlg.dismiss();

				return true;
			}

		});
	}

	@Override
	protected void onDestroy() {
		if (scanThread != null) {
			scanThread.isRunning = false;
			try {
				scanThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			scanThread = null;
		}
		if (connectThread != null) {
			connectThread.isRunning = false;
			try {
				connectThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			connectThread = null;
		}
		super.onDestroy();
	}

	/**
	 * Turns Wi-Fi on, then requests a scan about every 300 ms. startScan is asynchronous, so each
	 * pass reads the latest cached results. The first SSID containing "IBELL" posts MSG_SEARCH_OK
	 * and ends the thread. Clearing isRunning ends the loop with no message.
	 */
	class ApConnectThread extends Thread {
		boolean isRunning;

		@Override
		public void run() {
			System.out.println("ApConnectThread");
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(true);
			isRunning = true;
			while (isRunning) {
				wifiManager.startScan();
				List<ScanResult> scanList = wifiManager.getScanResults();
				if (scanList.size() > 0) {
					for (int j = 0; j < scanList.size(); j++) {
						Log.i("scanList", scanList.get(j).SSID);
						if (scanList.get(j).SSID.contains("IBELL")) {
							handler.sendMessage(handler.obtainMessage(MSG_SEARCH_OK));
							return;
						}
					}
				}
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Registers WifiReceiver, then adds an open "IBELL" network and enables it with disableOthers
	 * set to true. If enabling fails, it waits 300 ms and adds the network again. If enabling
	 * succeeds, it polls isConnectedAP every 500 ms. Every exit path unregisters the receiver
	 * exactly once: the early return after MSG_CONNECT_OK, or the line after the loop when
	 * isRunning is cleared.
	 */
	class ApConnectThread0 extends Thread {
		boolean isRunning;

		@Override
		public void run() {
			System.out.println("ApConnectThread0");
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(WifiReceiver, filter);
			isRunning = true;
			isConnectedAP = false;
			while (isRunning) {
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				WifiConfiguration wifiConfig = set_wifi_params("IBELL");
				// addNetwork returns -1 on failure, and enableNetwork then returns false, so that
				// case takes the retry branch.
				int networkId = wifiManager.addNetwork(wifiConfig);
				Log.i("scanList", "networkId:" + networkId);
				boolean res = wifiManager.enableNetwork(networkId, true);
				Log.i("scanList", "res:" + res);
				if (res) {
					while (isRunning) {
						if (isConnectedAP) {
							handler.sendMessage(handler.obtainMessage(MSG_CONNECT_OK));
							unregisterReceiver(WifiReceiver);
							return;
						} else {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// Reached only after isRunning was cleared while waiting. The outer loop is
					// left so the receiver is unregistered below.
					break;
				} else {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			unregisterReceiver(WifiReceiver);
		}
	}

}
