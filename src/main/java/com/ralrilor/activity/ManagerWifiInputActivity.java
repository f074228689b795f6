/*
 * Collects the Wi-Fi name and password for device setup and passes them on to
 * ManagerWiFiConfigActivity, together with the device extras this screen received. On start, the
 * name field is filled from the current Wi-Fi connection. A drop-down scans nearby networks on a
 * worker thread and posts the results to a main-thread handler, which builds the list; tapping a
 * row copies its name into the name field. On Android 6.0 and above, the scan first requires
 * location services to be on, and an empty or refused scan opens a dialog that leads to the app's
 * settings page. Leaving while isFirst is set asks for confirmation first.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dingbell.ralrilor.R;

import java.util.ArrayList;
import java.util.List;

/*
 Wifi界面 获取wifi名称和密码
 */
public class ManagerWifiInputActivity extends Activity {

	/**
	 * Handler message codes: a finished scan carries the filtered list in msg.obj, while the
	 * location hint carries no payload.
	 */
	private static final int MSG_SEARCH_WIFI_OK = 1;
	private static final int MSG_LOCATION_HINT = 2;
	/**
	 * Both fields are static, so they are shared by every instance of this screen; each tap on the
	 * next button overwrites them.
	 */
	private static String SSID = null;
	private static String PWD = null;
	private WifiManager wifiManager = null;
	private String devType;
	private String devid;
	/**
	 * configWifi and isFirst are passed through unchanged to the next screen; isFirst also decides
	 * whether leaving asks for confirmation.
	 */
	private boolean configWifi;
	private boolean isFirst;
	private ArrayList<WiFiItem> wifiList;
	private ListView mListView;
	private ApWifiAdapter apAdapter;
	private EditText ssidEdit;
	private EditText pwdEdit;
	private Button startbtn;  // 下一步按钮
	private TextView wifiReqText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_manager_wifi_config);
		Intent intent = getIntent();
		// devType and devid are only read here and forwarded; this screen never uses them itself.
		devType = intent.getExtras().getString("devType");
		devid = intent.getStringExtra("devid");
		configWifi = intent.getBooleanExtra("configWifi", false);
		isFirst = intent.getBooleanExtra("isFirst", false);
		Log.i("url", "devType= " + devType);
		initView();
	}

	private void initView() {
		ssidEdit = (EditText) findViewById(R.id.ssid_edit);  // wifi name
		pwdEdit = (EditText) findViewById(R.id.pwd_edit);    // wifi password
		mListView = (ListView) findViewById(R.id.ap_wifi_search_listview);
		startbtn = (Button) findViewById(R.id.confg_btn);   // 下一步按钮
		wifiReqText = (TextView) findViewById(R.id.wifi_request);  // 需求

		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// When Wi-Fi is not connected, only a hint is shown, so the user must type the name or
		// pick it from the scanned list.
		if (!isWifiConnected(this)) {
			ssidEdit.setHint(getString(R.string.apwifipwd_xml_input_name));
		} else {
			// The system reports a readable SSID wrapped in double quotes, which are stripped
			// below: for example, "Home" with quotes has length 6, and substring(1, 5) gives Home.
			SSID = wifiInfo.getSSID();
			//去除首尾的双引号
			if (SSID.startsWith("\"") && SSID.endsWith("\""))
				SSID = SSID.substring(1, wifiInfo.getSSID().length() - 1);
			ssidEdit.setText(SSID);
			ssidEdit.setTextSize(16);
			// The cursor goes to the end of the prefilled name and focus moves to the password,
			// since the name is already known.
			ssidEdit.setSelection(SSID.length());
			pwdEdit.requestFocus();
		}
		//启动设置 wifi页面
		startbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ManagerWifiInputActivity.this,
                        ManagerWiFiConfigActivity.class);
				// An empty name only shows a toast and keeps the user here; an empty password is
				// allowed and is sent as an empty string.
				SSID = ssidEdit.getText().toString();
                if (SSID.equals("")) {
					Toast.makeText(ManagerWifiInputActivity.this, getString(R.string.apwifipwd_input2),
							Toast.LENGTH_SHORT).show();
				} else {
					PWD = pwdEdit.getText().toString();
					if (PWD == null || PWD.equals("")) {
						PWD = "";
					}
					//PWD为wifi密码
					intent.putExtra("PWD", PWD);
					intent.putExtra("SSID", SSID);     // SSID为wifi名称
					intent.putExtra("devType", devType);
					intent.putExtra("devid", devid);
					intent.putExtra("configWifi", configWifi);
					intent.putExtra("isFirst", isFirst);
					startActivity(intent);
					// Finishing here means that Back on the next screen does not return to this
					// one.
					finish();
				}
			}
		});

		// Shows the network requirements in a dialog that only its own button closes, because
		// touching outside does not cancel it.
		wifiReqText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				final AlertDialog mDialog = new AlertDialog.Builder(ManagerWifiInputActivity.this).create();
				mDialog.show();
				mDialog.setCanceledOnTouchOutside(false);
				// The custom layout is set after show(), so the dialog's window already exists
				// when its content is replaced.
				mDialog.getWindow().setContentView(R.layout.dialog_wifi_request);
				mDialog.getWindow().findViewById(R.id.login_txv_set).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						mDialog.dismiss();
					}
				});
			}
		});
	}
	
	/**
	 * Toggles the scanned list. If the list is visible, it is hidden whether or not Wi-Fi is
	 * connected. If it is hidden and Wi-Fi is connected, a scan starts. If it is hidden and Wi-Fi
	 * is not connected, a toast asks the user to connect first.
	 */
	public void onDropDown(View view){
		// 获取wifi状态
		if (isWifiConnected(this)) {
			if (findViewById(R.id.dropdown_wifilist).getVisibility() == View.GONE) {
				Log.i("url","Integer.parseInt(VERSION.SDK) ="+Integer.parseInt(VERSION.SDK));
				// VERSION.SDK is the API level as a string; from level 23 (M), location services
				// must be on before scanning.
				if (Integer.parseInt(VERSION.SDK)>= VERSION_CODES.M) {
					initGPS();
				}else {
					searchWiFiList();// 搜索Wi-Fi列表
				}
			} else {
				findViewById(R.id.dropdown_wifilist).setVisibility(View.GONE);
			}
		} else if (findViewById(R.id.dropdown_wifilist).getVisibility()== View.VISIBLE){
			findViewById(R.id.dropdown_wifilist).setVisibility(View.GONE);
		}else {
			Toast.makeText(this, getString(R.string.apwifipwd_xml_uncon_wifi),
					Toast.LENGTH_SHORT).show();
		}

	}

	// 获取wifi状态
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Reports only whether the Wi-Fi network itself is connected, not whether it has internet
		// access.
		return wifiNetworkInfo.isConnected();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing() || isDestroyed())
				return;
			switch (msg.what) {
			case MSG_SEARCH_WIFI_OK:
				// Each scan result replaces the list and builds a new adapter, so rows from the
				// previous scan never remain.
				wifiList = (ArrayList<WiFiItem>) msg.obj;
				findViewById(R.id.dropdown_wifilist).setVisibility(View.VISIBLE);
				apAdapter = new ApWifiAdapter(ManagerWifiInputActivity.this,
						wifiList);
				mListView.setAdapter(apAdapter);
				if (apAdapter != null)
					apAdapter.notifyDataSetChanged();
				break;
			case MSG_LOCATION_HINT:
				locationPermissionHint();// 地理位置权限设置 提示
				break;
			default:
				break;
			}
		}

	};

	// 获取wifi名称列表
	public void searchWiFiList() {
		// Runs off the UI thread. startScan() only requests a scan, so getScanResults() returns
		// the system's latest cached results, which may come from an earlier scan.
		new Thread() {
			@Override
			public void run() {
				try {
					WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
					ArrayList<WiFiItem> wifiList = new ArrayList<WiFiItem>();
					wifiManager.startScan();
					List<ScanResult> list = wifiManager.getScanResults();
					Log.i("url","list=" + list.size());
					// No results at all is treated as missing location permission or disabled
					// location, so the hint dialog is shown instead of an empty list.
					if (list.size() == 0) {
						handler.sendMessage(handler.obtainMessage(MSG_LOCATION_HINT));
					} else {
						if (list.size() > 0) {
							for (int i = 0; i < list.size(); i++) {
								WiFiItem scan = new WiFiItem();
								scan.setSsid(list.get(i).SSID);
								scan.setLevel(list.get(i).level);
								// Skips entries named IBELL and hidden networks with an empty
								// name; the same name seen from several access points stays as
								// separate rows.
								if (scan.getSsid().equals("IBELL") || scan.getSsid().equals(""))
									continue;
								wifiList.add(scan);
							}
						}
						handler.sendMessage(handler.obtainMessage(MSG_SEARCH_WIFI_OK, wifiList));
					}
				} catch (SecurityException e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(MSG_LOCATION_HINT));
				}
			}
		}.start();
	}

	// wifi列表适配器
	private class ApWifiAdapter extends BaseAdapter {
		/**
		 * Adapter over the list posted by the scan thread; it reads the list without copying it.
		 */
		private Context context;
		private List<WiFiItem> apList;
		LayoutInflater inflater;

		public ApWifiAdapter(Context context, List<WiFiItem> aplist) {
			this.context = context;
			this.apList = aplist;
			if (this.context != null) {
				inflater = LayoutInflater.from(this.context);
			}
		}

		class ViewHolder {
			public TextView txtWifiName;
			public ImageView imgLevel;

		}

		@Override
		public int getCount() {
			// A null list is shown as empty rather than failing.
			return apList == null ? 0 : apList.size();
		}

		@Override
		public Object getItem(int position) {
			return apList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows reuse the ViewHolder stored in their tag, which avoids repeated
			// findViewById calls.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_wifi_list, null);
				holder = new ViewHolder();
				holder.txtWifiName = (TextView) convertView.findViewById(R.id.txt_wifi_name);
				holder.imgLevel = (ImageView) convertView.findViewById(R.id.txt_wifi_qiangdu);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			WiFiItem wiFiItem = apList.get(position);
			// Names longer than 20 characters are cut to their first 20 for display only; tapping
			// the row still copies the full name.
			if (wiFiItem.getSsid().length() > 20) {
				holder.txtWifiName.setText(wiFiItem.getSsid().substring(0, 20));
			} else {
				holder.txtWifiName.setText(wiFiItem.getSsid());
			}
			// 获取wifi信号强弱
			int level = wiFiItem.getLevel();
			// Level is the signal strength in dBm. For example, -65 falls in the -50 to -70 band
			// and gets png_wifi3. Positive values or values below -100 get png_wifi0.
			if ((level <= 0) && (level >= -50)) {
				holder.imgLevel.setImageResource(R.drawable.png_wifi4);
			} else if ((level < -50) && (level >= -70)) {
				holder.imgLevel.setImageResource(R.drawable.png_wifi3);
			} else if ((level < -70) && (level >= -80)) {
				holder.imgLevel.setImageResource(R.drawable.png_wifi2);
			} else if ((level < -80) && (level >= -100)) {
				holder.imgLevel.setImageResource(R.drawable.png_wifi1);
			} else {
				holder.imgLevel.setImageResource(R.drawable.png_wifi0);
			}
			// The listener is set again on every bind, so a recycled row copies the name at its
			// current position.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ssidEdit.setText(apList.get(position).getSsid());
					findViewById(R.id.dropdown_wifilist).setVisibility(View.GONE);
					ssidEdit.setSelection(apList.get(position).getSsid()
							.length());
					pwdEdit.requestFocus();
				}
			});

			return convertView;
		}
	}

	// 地理位置权限设置提示
	private void locationPermissionHint() {
				// Explains that location access is needed to scan. Below API 23 the settings
				// button opens the general settings, and otherwise it opens this app's details
				// page; if that screen cannot be opened, a toast appears and this activity closes.
				final AlertDialog mDialog = new AlertDialog.Builder(ManagerWifiInputActivity.this).create();
				mDialog.show();
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.getWindow().setContentView(
						R.layout.dialog_location_permission_hint);
				mDialog.getWindow().findViewById(R.id.login_txv_set)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								mDialog.dismiss();
								Intent intent;
								// Same API level string as in onDropDown, parsed with
								// Integer.valueOf here.
								int apiLevel = Integer.valueOf(VERSION.SDK);
								try {
									if (apiLevel < VERSION_CODES.M) {
										intent = new Intent(
												Settings.ACTION_SETTINGS);
										startActivity(intent);
									} else {
										Uri packageURI = Uri
												.parse("package:"
														+ getPackageName());
										intent = new Intent(
												Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
												packageURI);
										startActivity(intent);
									}
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(
											ManagerWifiInputActivity.this,
											getString(R.string.dialog_location_permission_hint_err),
											Toast.LENGTH_SHORT).show();
									finish();
								}
							}
						});
				mDialog.getWindow().findViewById(R.id.login_txv_cancel)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								mDialog.dismiss();
							}
						});
			}

	@Override
	public void onBackPressed() {
		// Back and the on-screen back control behave the same way: during the first setup they ask
		// before leaving, and otherwise they close at once.
		if (isFirst) {
			WifiFinishNotice();
		} else {
			finish();
		}
	}

	public void goBack(View view) {
		if(isFirst){
		WifiFinishNotice();
		}else{
		finish();	
		}
	}

	/**
	 * 中断wifi配置提示
	 */
	public void WifiFinishNotice() {
		// Unlike the other dialogs here, touching outside cancels it, which keeps the user on this
		// screen.
		final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.getWindow().setContentView(R.layout.dialog_exit_wificonfig);
		mDialog.getWindow().findViewById(R.id.login_txv_cancel)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						mDialog.dismiss();
					}
				});
		mDialog.getWindow().findViewById(R.id.login_txv_sure)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Confirming closes this screen.
						finish();
						mDialog.dismiss();
					}
				});
	}

	/**
	 * One scan entry: the network name and its signal level in dBm, copied from ScanResult.
	 */
	public class WiFiItem {
		String ssid;
		int level;

		public String getSsid() {
			return ssid;
		}

		public void setSsid(String ssid) {
			this.ssid = ssid;
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * 判断 gps是否打开
	 */
	public static final boolean isOPen(final Context context) {
		// Location counts as on if either the GPS or the network provider is enabled; any
		// exception leaves the result false.
		boolean isOpen = false;
		try {
			LocationManager locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			// gps
			boolean gps = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// network
			boolean network = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (gps || network) {
				isOpen = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOpen;
	}

	/**
	 * 手机 安卓6.0 以上系统，搜索wifi时先判断 gps是否打开
	 */
	private void initGPS() {
		// Location services are only checked here, not the runtime permission; a refused
		// permission surfaces later as the SecurityException or empty result in searchWiFiList.
		boolean isOpenGPS = isOPen(this);
		Log.i("url", "isOpenGPS= " + isOpenGPS);

		// 判断是否为gps是否打开
		if (!isOpenGPS) {
			// When location is off, no scan starts from this dialog; after turning location on,
			// the user must open the drop-down again.
			final AlertDialog mDialog = new AlertDialog.Builder(this).create();
			mDialog.show();
			mDialog.getWindow().setContentView(R.layout.dialog_open_gps);
			mDialog.getWindow().findViewById(R.id.login_txv_cancel)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							mDialog.dismiss();
						}
					});
			mDialog.getWindow().findViewById(R.id.login_txv_sure)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							mDialog.dismiss();
							Intent intent;
							try {
								intent = new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(ManagerWifiInputActivity.this,
										getString(R.string.dlg_open_gps_err),
										Toast.LENGTH_SHORT).show();
								// If the location settings screen cannot be opened, the activity
								// closes after the toast.
								finish();
							}
						}
					});
		} else {
			searchWiFiList();
		}
	}

}
