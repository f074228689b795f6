/*
 * Shows and changes the settings of one connected device over an existing session: its firmware
 * version, an IR switch with two sensitivity levels, an anti-theft switch, SD card capacity and
 * clearing, and a firmware update check. Each device call runs on a short-lived worker thread. The
 * worker writes its result into fields and posts an MSG_ code to the handler, which updates the
 * views and closes the loading dialog on the UI thread. A P2PCheckThread polls the session every
 * 500 ms and starts the app exit when the connection drops. The checker is stopped before the SD
 * card screen opens and restarted when that screen returns. A notification is posted on stop
 * unless the user left with back or went to the SD card screen.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dingbell.ralrilor.R;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.engine.CommonEngine;
import com.ralrilor.engine.DeviceEngine;
import com.ralrilor.protocol.result.GetDeviceInfoResult;
import com.ralrilor.protocol.result.QueryDeviceVersionResult;
import com.ralrilor.util.BeanFactory;

public class PlaySettingActivity extends Activity {
	/**
	 * Message codes for the handler below; they only need to be distinct. Worker threads post most
	 * of them. MSG_TIME_OUT and MSG_DIMISS_TOAST are posted as delayed messages from this activity
	 * itself.
	 */
	public static final int MSG_LOGIN_FAIL = 0;
	public static final int MSG_VERSION_ERR = 1;
	public static final int MSG_VERSION_OK = 2;
	public static final int MSG_CON_P2P_ERR = 3;
	public static final int MSG_QUERY_OK = 4;
	public static final int MSG_CHANGE_SWITCH_CLOSE = 5;
	public static final int MSG_CHANGE_SWITCH_OPEN = 6;
	public static final int MSG_SHOW_VERSION = 7;
	public static final int MSG_SET_OFF_OK = 8;
	public static final int MSG_SET_ON_OK = 9;
	public static final int MSG_DIMISS_TOAST = 10;
	public static final int MSG_CHANGE_SWITCH_CLOSE2 = 11;
	public static final int MSG_CHANGE_SWITCH_OPEN2 = 12;
	public static final int MSG_SET_OFF_OK2 = 13;
	public static final int MSG_SET_ON_OK2 = 14;
	public static final int MSG_SD_CAPACITY = 15;
	public static final int MSG_P2PCHECK_ERR = 16;
	
	public static final int MSG_SHUT_DOWN = 17;
	public static final int MSG_TIME_OUT = 18;
	public static final int MSG_CON_P2P_ERR_FINISH = 19;
	public static final int MSG_RED_ERR = 20;
	public static final int MSG_WARN_ERR = 21;
	public static final int MSG_CON_P2P_ERR_CONNECT = 22;
	public static final int MSG_CLEAR_SD_OK = 23;
	public static final int MSG_SET_SENSE_OK = 24;
	public static final int MSG_CHANGE_SWITCH_OPEN1 = 25;
	public static final int MSG_NO_SDCARD = 26;
	public static final int MSG_EXIST_SDCARD = 27;
	RelativeLayout sdLayout;
	RelativeLayout clearLayout;
	/**
	 * Session id taken from the launching intent; -1 when the extra is absent. It is passed
	 * unchanged to every engine and JNI call and forwarded to SDcardActivity.
	 */
	private int Session = -1;
	private String DEVID = "";
	private String DevType = "";
	/**
	 * The first eight characters of DEVID. A match on "DR", "171G", "1746" or "173A" picks the
	 * query path at startup and hides the anti-theft and capacity rows.
	 */
	private String DevModel="";
	ImageView mSwitch;
	ImageView mSwitch2;
	private RadioButton high_sense, low_sense;
	/**
	 * Mirrors the IR switch. Only the handler sets it, after a device reply, and onSwitch reads it
	 * to decide whether to send the off or the on value.
	 */
	boolean isON = false;
	/**
	 * Mirrors the anti-theft switch in the same way, for onSwitch2.
	 */
	boolean isON2 = false;
	/**
	 * Firmware version string reported by the device. The startup thread writes it, and the
	 * handler and the update check read it; it stays null until the device answers.
	 */
	private String oldVersion = null;
	private String newVersion;
	private LoadingDialog loadingDlg;
	/**
	 * True while SDcardActivity is open, so that onStop posts no notification for that transition;
	 * onActivityResult clears it.
	 */
	private boolean isPlaySetting = false;
	/**
	 * Set by goBack and onBackPressed, so that leaving with back also posts no notification in
	 * onStop.
	 */
	private boolean isUserback = false;
	private RelativeLayout play_setting_sensitivity;

	/**
	 * Capacity text built by the startup thread and shown by MSG_SD_CAPACITY.
	 */
	private String sdCapacity = null;
	/**
	 * When true, the window gets lock-screen flags, and the flag is passed on to SDcardActivity.
	 */
	private boolean isPermission = false;
	RelativeLayout updateLayout;
	
	NotificationCompat.Builder mBuilder;  
    public NotificationManager mNotificationManager;  
    /**
     * The same id is used to post and to cancel, so at most one such notification exists and each
     * post replaces the last.
     */
    int notifyId  = 100; 
    
    /**
     * Raw IR and anti-theft values from getDeviceInfo; they are mapped to switch messages in
     * onCreate's worker.
     */
    private String qPIR = null;
    private String qTHEFT = null;
    
   
    private DeviceEngine deviceEngine;
    private CommonEngine commonEngine;

    /**
     * Marks the exit as user-initiated before finishing, so onStop skips the notification.
     */
    public void goBack(View view){
		isUserback = true;
		finish();
	}
    
    @Override  
    public void onBackPressed(){  
        // Same flag as goBack, for the hardware back key; it must be set before super, which
        // finishes the activity.
        isUserback = true;  
        super.onBackPressed();  
    } 
    private String total = null;
	private String free = null;
	/**
	 * Created while the activity is constructed, so handleMessage runs on the UI thread and may
	 * touch views. Worker threads only send codes. Most cases dismiss loadingDlg and re-enable the
	 * switches, but only when a dialog exists.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 获取固件版本错误
			case MSG_VERSION_ERR:
				// Covers a failed version read at startup, an unusable version, and an update
				// check that finds nothing newer. In every case the label shows the latest-version
				// text.
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
					updateLayout.setClickable(true);
				}
				((TextView) findViewById(R.id.tv_play_setting_version))
						.setText(getString(R.string.lastest_version));
				
				makeText(PlaySettingActivity.this, getString(R.string.lastest_version));
				break;
			// Shows the text the startup thread stored in sdCapacity, either the free/total
			// figures or the empty-card text.
			case MSG_SD_CAPACITY:
				((TextView) findViewById(R.id.tv_play_setting_capacity))
				.setText(sdCapacity);
				break;
			// The update check found a newer version; the update row is re-enabled and the
			// confirmation dialog opens.
			case MSG_VERSION_OK:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
					updateLayout.setClickable(true);
				}
				showUpdateDialog();
				break;
			// Generic command failure. It also re-enables the sensitivity radios, which onSwitch1
			// disables.
			case MSG_CON_P2P_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
					high_sense.setClickable(true);
					low_sense.setClickable(true);
				}
				makeText(PlaySettingActivity.this, getString(R.string.device_error));
				break;
			case MSG_QUERY_OK:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
				}
				break;
			// Startup query said the IR switch is off ("0"). Only the icon and isON change here.
			case MSG_CHANGE_SWITCH_CLOSE:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
				}
				mSwitch.setImageResource(R.drawable.switch_off);
				isON = false;
				break;
			// Startup query said on ("1"). The sensitivity row and IR hint appear, and the radios
			// are left as they are.
			case MSG_CHANGE_SWITCH_OPEN:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
				}
				mSwitch.setImageResource(R.drawable.switch_on);
				play_setting_sensitivity.setVisibility(View.VISIBLE);
				findViewById(R.id.ir_hint).setVisibility(View.VISIBLE);
				isON = true;
				break;
			// Startup value "3" means on with high sensitivity. That is the same value onSwitch1
			// sends for high_sense, so the high radio is checked.
			case MSG_CHANGE_SWITCH_OPEN1:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
				}
				mSwitch.setImageResource(R.drawable.switch_on);
				play_setting_sensitivity.setVisibility(View.VISIBLE);
				findViewById(R.id.ir_hint).setVisibility(View.VISIBLE);
				high_sense.setChecked(true);
				isON = true;
				break;
			case MSG_SHOW_VERSION:
				// Expects at least three "_"-separated parts and drops the last four characters of
				// the third. For example, "A_B_C1234.bin" gives "C1234".
				if (oldVersion != null && !oldVersion.trim().equals("")) {
					String[] trs = oldVersion.trim().split("_");
					((TextView) findViewById(R.id.tv_play_setting_version))
							.setText(trs[2].substring(0, trs[2].length() - 4));
				}
				break;
			// 关闭
			case MSG_SET_OFF_OK:
				// User turned IR off. The row is hidden and low_sense is checked again, which
				// matches onSwitch: it turns IR on with "1", the same value low_sense sends.
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
				}
				findViewById(R.id.ir_hint).setVisibility(View.GONE);
				play_setting_sensitivity.setVisibility(View.GONE);
				mSwitch.setImageResource(R.drawable.switch_off);
				low_sense.setChecked(true);
				isON = false;
				break;
			case MSG_SET_SENSE_OK:
				// The radio's checked state already changed on the tap; this case only re-enables
				// the radios.
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
					high_sense.setClickable(true);
					low_sense.setClickable(true);
				}
				break;
			case MSG_SET_ON_OK:
				// User turned IR on; the sensitivity row and IR hint are shown.
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
				}
				mSwitch.setImageResource(R.drawable.switch_on);
				findViewById(R.id.ir_hint).setVisibility(View.VISIBLE);
				play_setting_sensitivity.setVisibility(View.VISIBLE);
				isON = true;
				break;
			// 防盗关闭
			case MSG_SET_OFF_OK2:
				// Anti-theft off. theft_hint is shown while the feature is off and hidden while it
				// is on, here and in the three cases below.
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
				}
				mSwitch2.setImageResource(R.drawable.switch_off);
				isON2 = false;
				findViewById(R.id.theft_hint).setVisibility(View.VISIBLE);
				break;
			case MSG_SET_ON_OK2:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
				}
				mSwitch2.setImageResource(R.drawable.switch_on);
				findViewById(R.id.theft_hint).setVisibility(View.GONE);
				isON2 = true;
				break;
			case MSG_CHANGE_SWITCH_CLOSE2:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
				}
				mSwitch2.setImageResource(R.drawable.switch_off);
				isON2 = false;
				findViewById(R.id.theft_hint).setVisibility(View.VISIBLE);
				break;
			case MSG_CHANGE_SWITCH_OPEN2:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
				}
				mSwitch2.setImageResource(R.drawable.switch_on);
				findViewById(R.id.theft_hint).setVisibility(View.GONE);
				isON2 = true;

				break;
			case MSG_DIMISS_TOAST:
				// Hides the in-layout toast view that makeText showed.
				findViewById(R.id.toast).setVisibility(View.GONE);
				break;

			case MSG_SHUT_DOWN:
				// Posted three seconds after a connection loss. After the dialog closes, control
				// passes to MyApplication.playExit, the same application object this activity
				// registered with in onCreate.
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				MyApplication.getInstance().playExit();
				break;
			case MSG_TIME_OUT:
				// Posted five seconds after each showLoading. It closes the dialog even while a
				// worker is still waiting; a reply that arrives later is still handled by its own
				// case.
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
				}
				break;
			case MSG_CON_P2P_ERR_FINISH:
				// Startup failure: the dialog closes and device_error is shown.
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				makeText(PlaySettingActivity.this, getString(R.string.device_error));
				break;
			case MSG_RED_ERR:
				// The device reported an IR value other than "0", "1" or "3". The IR switch is
				// made unclickable.
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(false);
				}
				makeText(PlaySettingActivity.this, getString(R.string.red_error));
				break;
			case MSG_WARN_ERR:
				// The device reported an anti-theft value other than "0" or "1". The anti-theft
				// switch is made unclickable.
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch2.setClickable(false);
				}
				makeText(PlaySettingActivity.this,
						getString(R.string.warn_error));
				break;
			case MSG_CON_P2P_ERR_CONNECT:
				showLoading("");
				break;
			case MSG_CLEAR_SD_OK:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
				}
				makeText(PlaySettingActivity.this, getString(R.string.clear_success));
				break;
			case MSG_NO_SDCARD:
				// Without a card, both the capacity row and the clear row are hidden;
				// MSG_EXIST_SDCARD shows them.
				sdLayout.setVisibility(View.GONE);
				clearLayout.setVisibility(View.GONE);
				break;
			case MSG_EXIST_SDCARD:
				sdLayout.setVisibility(View.VISIBLE);
				clearLayout.setVisibility(View.VISIBLE);
				break;
			case MSG_LOGIN_FAIL:
				// Update-check failures (no result, non-zero result code, or no local version) end
				// here and also re-enable the update row.
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
					updateLayout.setClickable(true);
				}
				makeText(PlaySettingActivity.this, getString(R.string.netErr));
				break;
			case MSG_P2PCHECK_ERR:
				Log.i("url", "plays MSG_P2PCHECK_ERR");
				// Shows the disconnected text in a loading dialog, then posts MSG_SHUT_DOWN three
				// seconds later. That comes before the five-second timeout that showLoading
				// schedules.
				showLoading(getString(R.string.p2p_unconnect));
				new Thread() {
					public void run() {
						try {
							sleep(3000);
							
							handler.sendMessage(handler
									.obtainMessage(MSG_SHUT_DOWN));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}.start();
				break;
			}
		}
	};

	/**
	 * At most one checker runs. It is started in onCreate, stopped before SDcardActivity opens,
	 * started again in onActivityResult and stopped in onDestroy.
	 */
	private P2PCheckThread checkThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("url", "plays onCreate");
		
		// The Android window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_play_setting);
		
		deviceEngine=BeanFactory.getEngineImpl(DeviceEngine.class,PlaySettingActivity.this);
		commonEngine=BeanFactory.getEngineImpl(CommonEngine.class,PlaySettingActivity.this);
		isPermission = getIntent().getBooleanExtra("isPermission", false);
		if(isPermission){
			// Lets the screen show over the lock screen, turn the display on and stay on, only
			// when the caller passed isPermission.
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// Registers this activity with the application object, whose playExit runs after a
		// connection loss.
		MyApplication.getInstance().addPlayActivity(this);
		Intent intent = getIntent();
		Session = intent.getIntExtra("Session", -1);
		DEVID = intent.getStringExtra("DEVID");
		DevType = intent.getStringExtra("DevType");
		if (DEVID != null)
			DevModel=DEVID.substring(0, 8);
		if (DevType == null)
			DevType = "";
		Log.i("url", "DevType:" + DevType);
		Log.i("url", "Session:" + Session);
		mSwitch = (ImageView) findViewById(R.id.img_switch);
		mSwitch2 = (ImageView) findViewById(R.id.img_switch2);
		updateLayout = (RelativeLayout) findViewById(R.id.play_setting_update);
		sdLayout = (RelativeLayout) findViewById(R.id.play_setting_sd);
		clearLayout = (RelativeLayout) findViewById(R.id.clear_sd_card);
		high_sense = (RadioButton) findViewById(R.id.high_sense);
		low_sense = (RadioButton) findViewById(R.id.low_sense);
		play_setting_sensitivity = (RelativeLayout) findViewById(R.id.play_setting_sensitivity);
		// Both switches stay disabled until the first device reply or a timeout is handled.
		mSwitch.setClickable(false);
		mSwitch2.setClickable(false);
		showLoading(getString(R.string.loading));
		// Startup query. It runs off the UI thread because the engine and JNI calls block until
		// the device answers.
		new Thread() {
			public void run() {
				/***
				 * 查询版本，容量
				 * ***/
				deviceEngine.setChannel(4);
				deviceEngine.setSession(Session);
				if (DEVID == null) {
					handler.sendMessage(handler
							.obtainMessage(MSG_CON_P2P_ERR_FINISH));
				} else if(DevModel.contains("DR") || DevModel.contains("171G") || DevModel.contains("1746") || DevModel.contains("173A")){
					String stopVedio=deviceEngine.closeVideo("0");
					if (stopVedio == null) {
						Log.i("url", " 0x29 连接失败");
						handler.sendMessage(handler
								.obtainMessage(MSG_CON_P2P_ERR_FINISH));
					} else {
						String stopVoice=deviceEngine.closeVoice("0");
						if (stopVoice == null) {
							Log.i("url", " 0x32 连接失败");
							handler.sendMessage(handler
									.obtainMessage(MSG_CON_P2P_ERR_FINISH));
						} else {
							oldVersion = deviceEngine.getDeviceVersion("0");
							if (oldVersion == null) {
								Log.i("url", " 0x35 连接失败");
								handler.sendMessage(handler
										.obtainMessage(MSG_VERSION_ERR));
							}else{
								// Only versions longer than eleven characters are sent on for
								// parsing by MSG_SHOW_VERSION.
								if (oldVersion.trim().length() > 11) {
									Log.i("url", "oldVersion= "+oldVersion);
									handler.sendMessage(handler
											.obtainMessage(MSG_SHOW_VERSION));
								}
							String ret = null;
							String substr = "0";
							// Command 0x38 with "0" returns the IR state: "0" is off, "1" is on,
							// other text is an error, and null is a startup failure. This path
							// never reports capacity, and the capacity row is hidden for these
							// models.
							ret = JNI.cmdFromP2P(Session, 4, 0x38, substr,
									substr.length());
							if (ret != null) {
								if (ret.equals("0")) {
									handler.sendMessage(handler
											.obtainMessage(MSG_CHANGE_SWITCH_CLOSE));
								} else if (ret.equals("1")) {
									handler.sendMessage(handler
											.obtainMessage(MSG_CHANGE_SWITCH_OPEN));
								} else {
									handler.sendMessage(handler
											.obtainMessage(MSG_CON_P2P_ERR));
								}
							} else {
								handler.sendMessage(handler
										.obtainMessage(MSG_CON_P2P_ERR_FINISH));
							}
							}
						}
					}
				} else {
					// Other models get version, capacity, IR and anti-theft values from a single
					// getDeviceInfo call.
					GetDeviceInfoResult result=deviceEngine.getDeviceInfo("0");
					if (result == null) {
						Log.i("url", " 0x38 连接失败");
						handler.sendMessage(handler
								.obtainMessage(MSG_CON_P2P_ERR_FINISH));
					} else {
						Log.i("url", " 0x38 ret");
						oldVersion = result.getVersion();
						free = result.getFreeCapacity();
						sdCapacity = getString(R.string.sd_free)
								+ free + "GB";
						total = result.getTotalCapacity();
						sdCapacity = sdCapacity + "/" + getString(R.string.sd_total)
								+ total + "GB";
						qPIR=result.getPir();
						qTHEFT=result.getTheft();
						Log.i("url", "版本号 oldVersion=" + oldVersion);
						// A version of "1" is treated like no version.
						if (oldVersion == null || oldVersion.equals("1")) {
							handler.sendMessage(handler
									.obtainMessage(MSG_VERSION_ERR));
						} else {
							if (oldVersion.trim().length() > 11) {
								handler.sendMessage(handler
										.obtainMessage(MSG_SHOW_VERSION));
							}
						}
						Log.i("url", "红外 qPIR:" + qPIR);
						// A null qPIR posts nothing, so the IR switch is left as set in onCreate.
						if (qPIR != null) {
							if (qPIR.equals("0")) {
								handler.sendMessage(handler
										.obtainMessage(MSG_CHANGE_SWITCH_CLOSE));
							} else if (qPIR.equals("1")) {
								handler.sendMessage(handler
										.obtainMessage(MSG_CHANGE_SWITCH_OPEN));
							}else if (qPIR.equals("3")){
								handler.sendMessage(handler
										.obtainMessage(MSG_CHANGE_SWITCH_OPEN1));
							}else {
								handler.sendMessage(handler
										.obtainMessage(MSG_RED_ERR));
							}
						}

						Log.i("url", "防盗 qTHEFT:" + qTHEFT);
						// Same mapping for anti-theft, but with no high-sensitivity value; a null
						// qTHEFT also posts nothing.
						if (qTHEFT != null) {
							if (qTHEFT.equals("0")) {
								handler.sendMessage(handler
										.obtainMessage(MSG_CHANGE_SWITCH_CLOSE2));
							} else if (qTHEFT.equals("1")) {
								handler.sendMessage(handler
										.obtainMessage(MSG_CHANGE_SWITCH_OPEN2));
							} else {
								handler.sendMessage(handler
										.obtainMessage(MSG_WARN_ERR));
							}
						}
						Log.i("url", "容量 free:" + free + "---total:" + total);
						// A null capacity or a value of "1" means no card. The capacity text is
						// replaced by sd_empty, and MSG_SD_CAPACITY below still shows it.
						if(free==null|| total==null||free.equals("1") || total.equals("1")){
							sdCapacity = getString(R.string.sd_empty);
							handler.sendMessage(handler
									.obtainMessage(MSG_NO_SDCARD));
						}else{
							handler.sendMessage(handler
									.obtainMessage(MSG_EXIST_SDCARD));
						}

						if (sdCapacity != null) {
							handler.sendMessage(handler
									.obtainMessage(MSG_SD_CAPACITY));
						}
					}
				}
			}
		}.start();
		
		// The connection checker runs alongside the startup query from the start.
		checkThread = new P2PCheckThread();
		checkThread.start();
		
		// The manager and builder are prepared here, so onStop can post the notification later.
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    initNotify();
	    
	    // Device type "02" has no anti-theft row.
	    if (DevType != null && DevType.equals("02")) {
			findViewById(R.id.antithieft).setVisibility(View.GONE);
			findViewById(R.id.theft_hint).setVisibility(View.GONE);
		}
	    if (DEVID != null && (DevModel.contains("DR") || DevModel.contains("171G") || DevModel.contains("1746") || DevModel.contains("173A"))) {
			findViewById(R.id.antithieft).setVisibility(View.GONE);
			findViewById(R.id.theft_hint).setVisibility(View.GONE);
			findViewById(R.id.play_setting_capacity).setVisibility(View.GONE);
		}
	}
	
	public void showIntentActivityNotify(){

		// Reuses the builder from initNotify and replaces its tap action with an Intent that
		// brings this activity back as single top.
		mBuilder.setAutoCancel(true).setContentTitle(
				getString(R.string.notification_video)).setContentText(
				getString(R.string.notification_playing)).setTicker(
				getString(R.string.notification_playing));

		Intent resultIntent = new Intent(this, PlaySettingActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent and updates its extras
		// instead of creating another.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(pendingIntent);
		mNotificationManager.notify(notifyId,mBuilder.build());
	}
	
	private void initNotify() {
		// Builds an ongoing, max-priority notification with vibration. Its first content intent
		// comes from getDefalutIntent and has no target; showIntentActivityNotify replaces it
		// before posting.
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentTitle(getString(R.string.notification_video))
		.setContentText(getString(R.string.notification_playing))
		.setContentIntent(getDefalutIntent(0))
		.setTicker(getString(R.string.notification_playing))
		.setWhen(System.currentTimeMillis())
		.setPriority(Notification.PRIORITY_MAX)
		.setOngoing(true)
		.setDefaults(Notification.DEFAULT_VIBRATE)
		.setSmallIcon(R.drawable.notification2)
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_large));
	}
	
	public PendingIntent getDefalutIntent(int flags){
		 // Uses request code 1 with an empty Intent and the caller's flags; the only call passes
		 // 0.
		 PendingIntent pendingIntent= PendingIntent.getActivity(this, 1, new Intent(), flags);
		 return pendingIntent;
	}

	@Override
	protected void onResume(){
		Log.i("url", "plays onResume");
		super.onResume();
		// Re-enables the SD row, which onClick disables to stop a second launch while
		// SDcardActivity opens.
		sdLayout.setClickable(true);
	}
	
	@Override
	protected void onStop() {
		Log.i("url", "plays onStop");
		super.onStop();
		// Posts the notification only when the activity stops for another reason than back or the
		// SD screen, for example the Home key.
		if (!isPlaySetting && !isUserback) {
			showIntentActivityNotify();
		}
	}

	/**
	 * Sends command 0x37 with "0" when isON is true, otherwise with "1"; a reply of "0" means
	 * success. isON changes only in the handler after success, so a failed command leaves the
	 * switch as it was.
	 */
	public void onSwitch(View view) {
		showLoading(getString(R.string.loading));
		if (isON) {
			new Thread() {
				public void run() {
					String ret = null;
					String substr = "0";
					ret = JNI.cmdFromP2P(Session, 4, 0x37, substr,
							substr.length());
					if (ret != null) {
						if (ret.equals("0")) {
							handler.sendMessage(handler
									.obtainMessage(MSG_SET_OFF_OK));
						} else {
							handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
						}
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
					}

				}
			}.start();
		} else {
			new Thread() {
				public void run() {
					String ret = null;
					String substr = "1";
					ret = JNI.cmdFromP2P(Session, 4, 0x37, substr,
							substr.length());
					if (ret != null) {
						if (ret.equals("0")) {
							handler.sendMessage(handler
									.obtainMessage(MSG_SET_ON_OK));
						} else {
							handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
						}
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
					}
				}
			}.start();
		}
	}

	/**
	 * Both sensitivity values use the same command 0x37 as the IR switch: low_sense sends "1" and
	 * high_sense sends "3". Both radios stay disabled until MSG_SET_SENSE_OK or MSG_CON_P2P_ERR
	 * arrives.
	 */
	public void onSwitch1(View view) {
		showLoading(getString(R.string.loading));
		switch (view.getId()) {
		case R.id.low_sense:

			high_sense.setClickable(false);
			low_sense.setClickable(false);
			new Thread() {
				public void run() {
					String ret = null;
					String substr = "1";
					ret = JNI.cmdFromP2P(Session, 4, 0x37, substr,
							substr.length());
					if (ret != null) {
						if (ret.equals("0")) {
							handler.sendMessage(handler
									.obtainMessage(MSG_SET_SENSE_OK));
						} else {
							handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
						}
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
					}
				}
			}.start();
			break;

		case R.id.high_sense:

			high_sense.setClickable(false);
			low_sense.setClickable(false);
			new Thread() {
				public void run() {
					String ret = null;
					String substr = "3";
					ret = JNI.cmdFromP2P(Session, 4, 0x37, substr,
							substr.length());
					if (ret != null) {
						if (ret.equals("0")) {
							handler.sendMessage(handler
									.obtainMessage(MSG_SET_SENSE_OK));
						} else {
							handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
						}
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
					}
				}
			}.start();
			break;
		}
	}

	/**
	 * Same pattern as onSwitch, with command 0x3A and isON2, for the anti-theft switch.
	 */
	public void onSwitch2(View view) {
		showLoading(getString(R.string.loading));
		if (isON2) {
			new Thread() {
				public void run() {
					String ret = null;
					String substr = "0";
					ret = JNI.cmdFromP2P(Session, 4, 0x3A, substr,
							substr.length());
					if (ret != null) {
						if (ret.equals("0")) {
							handler.sendMessage(handler
									.obtainMessage(MSG_SET_OFF_OK2));
						} else {
							handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
						}
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
					}
				}
			}.start();
		} else {
			new Thread() {
				public void run() {
					String ret = null;
					String substr = "1";
					ret = JNI.cmdFromP2P(Session, 4, 0x3A, substr,
							substr.length());
					if (ret != null) {
						if (ret.equals("0")) {
							handler.sendMessage(handler
									.obtainMessage(MSG_SET_ON_OK2));
						} else {
							handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
						}
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
					}
				}
			}.start();
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.play_setting_update:
			// The update row stays disabled until a version or login message re-enables it.
			updateLayout.setClickable(false);
			showLoading("");
			new Thread() {
				public void run() {
					// Needs the version reported at startup. A missing result, a non-zero result
					// code or a null oldVersion all lead to MSG_LOGIN_FAIL.
					QueryDeviceVersionResult result=commonEngine.queryDeviceVersion(DEVID);
					if (result == null) {
						handler.sendMessage(handler
								.obtainMessage(MSG_LOGIN_FAIL));
					} else if(result.getResultCode()!=0){
						handler.sendMessage(handler
								.obtainMessage(MSG_LOGIN_FAIL));
					}else{
						newVersion=result.getVersion();
						if (oldVersion == null) {
							handler.sendMessage(handler
									.obtainMessage(MSG_LOGIN_FAIL));
						} else {
							Log.i("url", "固件升级oldVersion=" + oldVersion);
							if (newVersion == null) {
								handler.sendMessage(handler
										.obtainMessage(MSG_VERSION_ERR));
							} else {
								// Compares the trimmed strings character by character. For
								// example, "V1.3" against "V1.2" differs first at '3' versus '2',
								// which is positive, so the update dialog is offered.
								if (newVersion.trim().compareTo(oldVersion.trim()) > 0) {
									handler.sendMessage(handler
											.obtainMessage(MSG_VERSION_OK));
								} else {
									handler.sendMessage(handler
											.obtainMessage(MSG_VERSION_ERR));

								}
							}
						}
					}
				}
			}.start();
			break;
		case R.id.play_setting_sd:
			// Stops the checker and waits at most one second for it before opening SDcardActivity;
			// onActivityResult starts a new checker.
			sdLayout.setClickable(false);
			if (checkThread != null) {
				checkThread.isRunning = false;
				try {
					checkThread.join(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				checkThread = null;
			}
			// Set before launching, because onStop runs once the new screen covers this one.
			isPlaySetting = true;
			Intent i = new Intent(this, SDcardActivity.class);
			i.putExtra("Session", Session);
			i.putExtra("isPermission", isPermission);
			startActivityForResult(i, 0);
			break;
		case R.id.clear_sd_card:
			  // Clearing happens only after the dialog's confirm button is pressed; cancel or a
			  // touch outside just closes the dialog.
			  final AlertDialog mDialog = new AlertDialog.Builder(this).create();
				mDialog.show();
				mDialog.setCanceledOnTouchOutside(true);
				mDialog.getWindow().setContentView(R.layout.dialog_clear_sdcard);
				mDialog.getWindow().findViewById(R.id.login_txv_cancel)
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View arg0) {
								mDialog.dismiss();
							}
						});
				mDialog.getWindow().findViewById(R.id.login_txv_sure)
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View arg0) {
								clearSDCard();
								mDialog.dismiss();
							}
						});
			break;
		}

	}
	public void clearSDCard() {
		// Sends command 0x45 with "0"; a reply of "0" means the card was cleared, and anything
		// else shows device_error.
		showLoading("");
		new Thread() {
			public void run() {
				String ret = null;
				String substr = "0";
				ret = JNI.cmdFromP2P(Session, 4, 0x45, substr,
						substr.length());
				if (ret != null) {
					if (ret.equals("0")) {
						handler.sendMessage(handler
								.obtainMessage(MSG_CLEAR_SD_OK));
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
					}
				} else {
					handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
				}
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for any request or result code, and the SD card screen is the only activity started
		// for a result. A fresh checker replaces the one stopped before the launch.
		super.onActivityResult(requestCode, resultCode, data);
		checkThread = new P2PCheckThread();
		checkThread.start();
		isPlaySetting = false;
	}
	
	// 弹出版本更新的对话框
	public void showUpdateDialog() {
		try {
			// On confirm, sends command 0x34 through JNI.PTZ and closes the dialog. Any exception
			// while the dialog is built is ignored, and no dialog remains on screen.
			final AlertDialog mDialog = new AlertDialog.Builder(this).create();

			mDialog.show();
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.getWindow().setContentView(R.layout.dialog_update);
			mDialog.getWindow().findViewById(R.id.login_txv_cancel)
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							mDialog.dismiss();
						}
					});
			mDialog.getWindow().findViewById(R.id.login_txv_sure)
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							JNI.PTZ(Session, 4, 0x34, "0", 1);
							mDialog.dismiss();
						}
					});
		} catch (Exception e) {
		}
	}
	@Override
	protected void onDestroy() {
		Log.i("url", "Plays onCreate");
		// Stops the checker (waiting up to one second), cancels the notification and closes any
		// loading dialog before the activity is destroyed.
		if (checkThread != null) {
			checkThread.isRunning = false;
			try {
				checkThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			checkThread = null;
		}
		if (mNotificationManager != null)
	        mNotificationManager.cancel(notifyId); // 取消notification
		if (loadingDlg != null) {
			loadingDlg.dismiss();
			loadingDlg = null;
		}
		super.onDestroy();
	}
	private void showLoading(String msg) {
		// Replaces any open loading dialog. Any key on it closes the dialog, calls JNI.pauseCmd
		// and drops the pending timeout.
		try {
			if (loadingDlg != null) {
				loadingDlg.dismiss();
			}
			loadingDlg = new LoadingDialog(this, msg);
			loadingDlg.show();
			loadingDlg
					.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							if (loadingDlg != null) {
								loadingDlg.dismiss();
							}
							JNI.pauseCmd();
							handler.removeMessages(MSG_TIME_OUT);
							return true;
						}
					});

			// Clearing first keeps only one timeout pending, so each new dialog gets a full five
			// seconds.
			handler.removeMessages(MSG_TIME_OUT);
			handler.sendEmptyMessageDelayed(MSG_TIME_OUT, 5000);
		} catch (Exception e) {

		}
	}
	
	public void makeText(Context context, CharSequence text) {
		// Uses the toast view in the layout instead of a system toast and hides it three seconds
		// later through MSG_DIMISS_TOAST.
		findViewById(R.id.toast).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.toast)).setText(text);
		handler.sendEmptyMessageDelayed(MSG_DIMISS_TOAST, 3000);
	}
	/**
	 * Calls JNI.P2PCheck every 500 ms while isRunning is true. The first non-zero result posts
	 * MSG_P2PCHECK_ERR once and ends the loop. The flag is volatile because the UI thread clears
	 * it.
	 */
	class P2PCheckThread extends Thread {

		volatile boolean isRunning = true;

		public void run() {
			while (isRunning) {
				int ret = JNI.P2PCheck(Session);
				if (ret == 0) {
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				} else {
					handler.sendMessage(handler.obtainMessage(MSG_P2PCHECK_ERR));
					break;
				}
			}
		}
	}
}
