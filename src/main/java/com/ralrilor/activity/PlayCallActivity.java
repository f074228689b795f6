/*
 * Runs one incoming doorbell call from ringing to hang-up. First a welcome screen rings, vibrates
 * and offers slide-to-answer and slide-to-decline controls; answering switches to a live P2P video
 * view with snapshot, recording, mute, push-to-talk and settings. onCreate builds the views and
 * starts InitThread, which connects the native P2P session and then starts the link-check, video,
 * stream-receive and audio-output workers. InitPlay then waits for isInitReady before sending its
 * audio and battery commands. Worker threads never touch views; they post MSG_* codes to the
 * main-thread handler, and onDestroy stops everything in a fixed order: disconnect, deinit, join
 * each worker, then release audio, recording and decoder.
 */
package com.ralrilor.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dingbell.ralrilor.R;
import com.ralrilor.application.Aout;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.bean.Refuse;
import com.ralrilor.component.Net_Service;
import com.ralrilor.engine.CommonEngine;
import com.ralrilor.engine.DeviceEngine;
import com.ralrilor.protocol.result.CheckDeviceVersionResult;
import com.ralrilor.protocol.result.OpenTheftResult;
import com.ralrilor.protocol.result.QueryDeviceVersionResult;
import com.ralrilor.util.BeanFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.xmlpull.v1.XmlPullParser;

public class PlayCallActivity extends Activity implements View.OnClickListener,View.OnTouchListener{

	private static final String TAG = "PlayCallActivity";
	/**
	 * Message codes for the main-thread handler, posted by worker threads, timers and dialogs;
	 * handleMessage switches on them, so every value must stay distinct.
	 */
	private static final int MSG_P2P_FAIL_SHUT_DOWN= 1;
	private static final int MSG_SHUT_DOWN= 2;
	private static final int MSG_ERCV_SUCCESS = 3;
	private static final int MSG_AUDIO_STOP = 4;
	private static final int MSG_AUDIO_PLAY= 5;
	private static final int MSG_DIMISS_TOAST = 6;
	private static final int MSG_RECORD_SUCCESS = 7;
	private static final int MSG_WELOCME_HUNGUP = 8;
	private static final int MSG_SNAP_SUCCESS = 9;
	private static final int MSG_SNAP_FAILED  = 10;
	private static final int MSG_BATTERY_CHANGE = 11;
	private static final int MSG_BATTERY_NOTE = 12;
	private static final int MSG_BATTERY_NOTE_SHUT_DOWN = 13;
	private static final int MSG_P2P_SUCCESS = 14;
	private static final int MSG_WAIT_BEAT = 15;
	private static final int MSG_WAIT_TIMEOUT = 16;
	private static final int MSG_SHOW_LAYOUT = 17;
	private static final int MSG_RECORD_FAILED = 18;
	private static final int MSG_CON_P2P_ERR = 19;
	private static final int MSG_SET_ON_OK = 20;
	
	private IntentFilter intentFilter = null;
	private BroadcastReceiver broadcastReceiver=null;
	/**
	 * Portrait size of the video frame, captured in initView from the layout params, so it can be
	 * the MATCH_PARENT or WRAP_CONTENT constant rather than pixels; onConfigurationChanged
	 * restores it when returning to portrait.
	 */
	private int portraitWidth,portraitHeight;
	/**
	 * Current surface size, written by surfaceChanged on the main thread and read by the video
	 * loop, both under lock; it stays 0 until the surface first reports a size.
	 */
	private int pixelW,pixelH;
	/**
	 * Default frame size, replaced by the native frame size when the first frame arrives; the
	 * record button passes these to JNI.initRecord.
	 */
	private int BMP_HD_WIDTH = 640;
	private int BMP_HD_HEIGHT = 480;
	/**
	 * Native P2P session handle; -1 means not connected, and onDestroy calls P2PDisconnect only
	 * for values of 0 or more.
	 */
	private int Session = -1;
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	/**
	 * Snapshot request flag: set by the snap or record button, read by the video loop on every
	 * frame, and cleared by the handler on MSG_SNAP_SUCCESS or MSG_SNAP_FAILED.
	 */
	private boolean capture = false;
	/**
	 * Cleared in onDestroy so the waiting thread started by InitPlay stops polling isInitReady and
	 * returns.
	 */
	private boolean isAlive = true;
	/**
	 * Whether device audio is on; chooses between command 50 (off) and 49 (on), both when muting
	 * and when re-applying state after settings.
	 */
	private boolean isAudio = true;
	private boolean isRecord = false;
	private boolean videoCapture = false;
	/**
	 * True when the call is already answered; it comes from the launch extras and is set by
	 * InitPlay, and onStop posts the ongoing notification only when it is true.
	 */
	private boolean isPlayActivityAtive = false;
	private boolean isAntiThieft = false;//是否是防盗报警
	/**
	 * True while PlaySettingActivity is open, so leaving for settings does not post the
	 * notification.
	 */
	private boolean isSetting = false;
	/**
	 * Set only on InitThread's success path; InitPlay's background thread polls it before sending
	 * commands.
	 */
	private boolean isInitReady = false;
	/**
	 * Set by InitPlay before registering the speed receiver; it decides whether onDestroy
	 * unregisters that receiver and whether the video loop passes every frame.
	 */
	private boolean isPlayStarted = false;
	
	private int screenWidth;
	// P2P init string
	private String INITSTRING = "EFGBFFBJKDJAGMJDEGGAFCENHBNLHMNAHAFKBFCHABJGLILGDKAGCEPMGDLBIBLGADNJKKDHOMNMBJCNJNMJ";
	/**
	 * Per-device base folder under LoginActivity.PATH_APP, built in initView; it holds
	 * thumbnail.png and the video/ and pic/ subfolders.
	 */
	private String PATH_SNAP_PHONE="";
	private String PATH_CAPTURE_PHONE="";
	private String PATH_VIDEO_PHONE="";
	private String DID = "";
	private String DEVNAME = "";
	private String DEVID = "";
	private String DevType = "";
	private String DevModel = "";  
	private String TIME = "";
	private String cloudStr = "";
	/**
	 * Path of the current recording without extension; savePhotoImage appends "-thumbnail.png" to
	 * it when a recording starts.
	 */
	private String PATH_VIDEO_TEMP="";
	/**
	 * yyyyMMdd subfolder name, computed once in initView, so a call that spans midnight keeps the
	 * start date.
	 */
	private String date;
	private String picStr = "";
	private String videoStr = "";
	private LoadingDialog loadingDlg=null;
	private Aout mAout = null;
	private RecordThread recordThread = null;
	private InitThread initThread = null;
	private P2PCheckThread checkThread = null;
	private VideoLoopThread videoLoop = null;
	private recvVenc recvLoop = null;
	private Threadwait waitLoop = null;
	private boolean isPermission = false;
	private RelativeLayout myRelativeLayout;
	private LinearLayout LinearLayout_buttom;
	private LinearLayout buttonBar;
	private FrameLayout videoFrame;
	
	private Chronometer tv_timer;
	/**
	 * One id is used both to post and to cancel the notification, so each post replaces the
	 * previous one and onDestroy removes it.
	 */
	int notifyId = 100;    
	NotificationCompat.Builder mBuilder;
	
	private ProgressBar progressBar;
	private TextView speedView,mTitle,countDownText,lastCount;
	private ImageView btnSnap,btnSpeak,btnRecord,btnSetting,btnExit,
	mImgScreen,btnAudio,pick_move,cancle_move,pick,cancle,l1,l2,l3,l4,l5,l6;
	private ViewGroup welcomeLayout,playLayout;
	/**
	 * 120-second call limit; it is started when the first frame arrives and again after settings
	 * returns, and its onFinish hangs up.
	 */
	private MyCountDownTimer countDownPick;
	private String pushType;
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	private MediaPlayer mp=null;
	private MediaPlayer mp_wel=null;
	private Vibrator vibrator=null;
	private final static String REMDBNAME = "play.db";
	private ImageView battery0;
	private boolean updateFlag = false;
	private boolean isUpdate = false;
	/**
	 * Stays 100 until the device reports a level, so AutoUpdate's check for at least 30 passes if
	 * no reading arrived.
	 */
	private int battery = 100;
	/**
	 * Three phase offsets (0, 1, 2) into Green and Red, advanced together on each MSG_WAIT_BEAT to
	 * animate the arrow lights.
	 */
	private int timer1=0;
	private int timer2=1;
	private int timer3=2;
	int[] Green= new int[]{R.drawable.light1,R.drawable.light2,R.drawable.light3};
	int[] Red= new int[]{R.drawable.light4,R.drawable.light5,R.drawable.light6};
	/**
	 * Repeat index 0 loops the pattern forever: wait 100 ms, buzz 400, wait 800, buzz 1200, wait
	 * 1600, then start over. Only stop_wel_media's cancel ends it.
	 */
	private void wel_virbate(){
		 vibrator =  (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE); 
		    long[] pattern = {100, 400, 800, 1200,1600}; 
		    vibrator.vibrate(pattern,0);  
	}
	
	/**
	 * Rings for a normal doorbell call. The null check keeps a second call from creating a second
	 * player. The ringtone URI comes from the preference mCustomRingtone, and the default ringtone
	 * URI is used when that key is absent.
	 */
	private void startAlarm(){
		Log.i(TAG, "startAlarm");
		if(mp_wel == null){
			wel_virbate();
			SharedPreferences mPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
			String mUri = mPreferences.getString("mCustomRingtone",RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
			Uri uri_temp = Uri.parse(mUri); 
			mp_wel= new MediaPlayer();  
			try{
				mp_wel.setDataSource(this,uri_temp);  
		         mp_wel.setLooping(true); 
		         mp_wel.prepare(); 
		         // Starts playback only if the prepared player is still mp_wel, so a player that
		         // stop_wel_media has released and nulled is not started.
		         mp_wel.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { 
		             @Override
		             public void onPrepared(MediaPlayer mp){ 
		                 if(mp_wel == mp){ 
		                	 mp_wel.start();
		                 }                
		             } 
		         }); 
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Same as startAlarm, but plays a packaged resource URI for the anti-theft alarm instead of
	 * the chosen ringtone.
	 */
	private void startTheftAlarm(){
		if(mp_wel == null){
			wel_virbate();
			SharedPreferences mPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
			String mUri = mPreferences.getString("mCustomRingtone",RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
			Uri uri_temp = Uri.parse(mUri); 
			mp_wel= new MediaPlayer();  
			try{
				Uri alarmUri=Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm);
				mp_wel.setDataSource(this,alarmUri);  
		         mp_wel.setLooping(true); 
		         mp_wel.prepare(); 
		         mp_wel.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { 
		             @Override
		             public void onPrepared(MediaPlayer mp){ 
		                 if(mp_wel == mp){ 
		                	 mp_wel.start();
		                 }                
		             } 
		         }); 
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Stops the welcome vibration and ringtone and nulls both fields, so repeat calls do nothing
	 * and startAlarm could start again. It is called on answer and in onDestroy.
	 */
	private void stop_wel_media(){
		if(vibrator != null){
			vibrator.cancel();
			vibrator = null;
		}
		if(mp_wel != null){
			mp_wel.stop();
			mp_wel.release();
			mp_wel = null;
		}
	}
	
	private DeviceEngine deviceEngine;
	private CommonEngine commonEngine;
	
	/**
	 * 获取版本信息请求
	 * @param devid
	 * @return
	 */
	public static String getStrOfversion(String devid) {
		String os = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><appType>%s</appType></REQ>";
		return String.format(os, devid, Config.apptype);
	}
	
	
	/**
	 * Order matters here: setContentView comes before initView's lookups, the engines exist before
	 * InitThread uses them, DecodeInit runs before the video loop pulls frames, and InitThread
	 * starts after initView has read DID from the extras.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_play_call);
		deviceEngine = BeanFactory.getEngineImpl(DeviceEngine.class, this);
		commonEngine = BeanFactory.getEngineImpl(CommonEngine.class, this);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		MyApplication.getInstance().addPlayActivity(this);
		initView();
		JNI.DecodeInit();
		progressBar.setVisibility(View.VISIBLE);
		initThread = new InitThread();
		initThread.start();
		// With the screen off, PlayAlphaActivity is launched with request code 1; onActivityResult
		// case 1 then adds the lock-screen and wake flags if it returns tag=true.
		if(!isScreenOn()){
			Intent intent = new Intent(this, PlayAlphaActivity.class);
			startActivityForResult(intent, 1);
		}
	}
	
	/**
	 * Resets the native stream buffer on every resume and puts both drag handles back over their
	 * buttons; a NullPointerException from a missing view is logged so resume still completes.
	 */
	protected void onResume() {
		Log.i(TAG, "onResume");
		JNI.initVencBuf();
		try {
			if(pick_move != null){
				pickMove(pick_move, pick.getX(), pick.getY());
			}
			if(cancle_move != null){
				cancleMove(cancle_move, cancle.getX(), cancle.getY());
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		super.onResume();
	}
	
	/**
	 * InitPlay sets isPlayActivityAtive and creates mBuilder and mNotificationManager, which
	 * showIntentActivityNotify needs.
	 */
	public void onStop(){
		Log.i(TAG, "onStop");
		if(isPlayActivityAtive && !isSetting){
			showIntentActivityNotify();
		}
		super.onStop();
	}
	public void onRestart(){
		Log.i(TAG, "onRestart");
		super.onRestart();
	}
	
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		stop_wel_media();
		
		if (mNotificationManager != null) {
			 mNotificationManager.cancel(notifyId);
		 }
		
		isAlive = false;
		if(Session >= 0){
			JNI.P2PDisconnect(Session);
		}
		JNI.P2PDeinit();
		if(waitLoop != null){
			waitLoop.isRunning = false;
			try {
				waitLoop.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			waitLoop = null;
		}
		if(initThread != null){
			try {
				initThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			initThread = null;
		}
		Log.i("url", "Play onDestroy initThread");
		if(checkThread != null){
			checkThread.isRunning = false;
			try {
				checkThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			checkThread = null;
		}
		Log.i("url", "Play onDestroy checkThread");
		if(videoLoop != null){
			videoLoop.isRunning = false;
			try {
				videoLoop.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			videoLoop = null;
		}
		Log.i("url", "Play onDestroy videoLoop");
		if(recvLoop != null){
			try {
				recvLoop.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			recvLoop = null;
		}
		Log.i("url", "Play onDestroy recvLoop");
		if(mAout != null){
			mAout.release();
		}
		Log.i("url", "Play onDestroy mAout");
		if(isRecord){
			isRecord = false;
			JNI.stopRecord();
		}
		Log.i("url", "Play onDestroy isRecord");
		JNI.DecodeRelease();
		// The speed receiver and Net_Service exist only if InitPlay ran, which is recorded by
		// isPlayStarted.
		if(isPlayStarted){
			unregisterReceiver(broadcastReceiver); 
			stopService(new Intent(PlayCallActivity.this, Net_Service.class));
		}
		if(loadingDlg != null && loadingDlg.isShowing())
			loadingDlg.dismiss();
		if(countDownPick != null)
			countDownPick.cancel();
		if(mp != null)
			mp.release();
		super.onDestroy();
	}

	@Override  
    public void onConfigurationChanged(Configuration newConfig){  
   
	super.onConfigurationChanged(newConfig);  
   
    System.out.println("PlayActivity onConfigurationChanged");  
    String selLanguage = getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS).getString("Language", "DEFAULT");
	
	Resources resource = getResources(); // 获得res资源对象
	Configuration config = resource.getConfiguration(); // 获得设置对象
	Log.i("url", "push-selLanguage:" + selLanguage);
	if(selLanguage.equals("DEFAULT")){
	config.locale = Locale.getDefault();
	getResources().updateConfiguration(config, null);
	}
	else if(selLanguage.equals("SIMPLIFIED_CHINESE")){
	config.locale= Locale.SIMPLIFIED_CHINESE;
	getResources().updateConfiguration(config, null);
	}
	else{
	config.locale= Locale.ENGLISH;
	getResources().updateConfiguration(config, null);
	}
	int SCREEN_WIDTH = this.getWindowManager().getDefaultDisplay().getWidth();   
    int SCREEN_HEIGHT = this.getWindowManager().getDefaultDisplay().getHeight();  
    if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){  
        ViewGroup.LayoutParams pp = videoFrame.getLayoutParams();  
        pp.width = SCREEN_WIDTH;  
        pp.height = SCREEN_HEIGHT;  
        videoFrame.setLayoutParams(pp);  
        LinearLayout_buttom.setVisibility(View.GONE);
        myRelativeLayout.setVisibility(View.GONE);
        findViewById(R.id.id_buttom_three).setVisibility(View.VISIBLE);
    }  
    else if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){  
        ViewGroup.LayoutParams pp = videoFrame.getLayoutParams();  
        pp.width = portraitWidth;  
        pp.height = portraitHeight;  
        videoFrame.setLayoutParams(pp);  
        LinearLayout_buttom.setVisibility(View.VISIBLE);
        myRelativeLayout.setVisibility(View.VISIBLE); 
        findViewById(R.id.id_buttom_three).setVisibility(View.INVISIBLE);
    }  
    }
	
	/**
	 * Uses isInteractive on API 20 and later and isScreenOn before that; any exception counts as
	 * screen off, which makes onCreate launch PlayAlphaActivity.
	 */
	private boolean isScreenOn(){
	boolean isScreenOn = false;
	
	try {
		PowerManager manager = ((PowerManager) (getSystemService(Context.POWER_SERVICE)));
		if(Build.VERSION.SDK_INT>= 20){
			isScreenOn = manager.isInteractive();
		}else{
			isScreenOn =  manager.isScreenOn();
		}
	} catch (Exception localException) {
		isScreenOn = false;
	}
	
	return isScreenOn;
	}
	
	/**
	 * Connects the call in the background. P2Pinit may return 0 or -2; anything else, a negative
	 * session, or a null reply to command 48 on channel 4 posts MSG_P2P_FAIL_SHUT_DOWN and
	 * returns. In every failure case isInitReady stays false. After connecting it starts the
	 * check, video and receive workers and 8000 Hz audio output, then runs the anti-theft and
	 * firmware checks.
	 */
	public class InitThread extends Thread{
		public void run() {
			int ret = JNI.P2Pinit(INITSTRING);
			if((ret != 0) && (-2 != ret)){
				handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL_SHUT_DOWN));
				return;
			}
			Session = JNI.P2Pconnect(DID);
			Log.i("url", "Session:"+Session);
			if(Session < 0){
				handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL_SHUT_DOWN));
				return;
			}
			checkThread = new P2PCheckThread();
			checkThread.start();
			videoLoop = new VideoLoopThread();
			videoLoop.start();
			recvLoop = new recvVenc();
			recvLoop.start();
			mAout = new Aout();
			mAout.init(8000,Session);
			// mAout was just assigned, so this always starts playback.
			if(mAout != null){
		            	mAout.playBuffer();
		        }
		       
				int cmd = 48;
				int channel = 4;
				String result = JNI.cmdFromP2P(Session, channel, cmd, "0", "0".length());
				
				if(result == null){
					handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL_SHUT_DOWN));
					return;
				}
				
				Log.i("url", "result"+result);
			
			// The engine gets the session and channel before the openTheft and checkDeviceVersion
			// calls below.
			deviceEngine.setSession(Session);
			deviceEngine.setChannel(channel);
			// Only for models whose first 8 DEVID characters contain both "1758" and "ML". Result
			// code 1 marks an update; any other code stores theftResult, and a value of "0" later
			// makes MSG_P2P_SUCCESS offer the openTheft dialog.
			if(DEVID != null && DevModel.contains("1758") && DevModel.contains("ML")){
				OpenTheftResult otResult = deviceEngine.openTheft("0");
				if(otResult != null){
					if((otResult.getResultCode() + "").equals("1")){
						updateFlag = true;
						
					}else{
						theftResult = otResult.getTheftResult();
					}
				}
			}
			
			// Code "1" on a model outside the four excluded ones marks an update. Code "2" does
			// nothing. Every other code, including "1" on an excluded model, compares the device's
			// version with the server's.
			CheckDeviceVersionResult cdvResult = deviceEngine.checkDeviceVersion("0");
			if (null != cdvResult) {
				String code = cdvResult.getResultCode()+"";
				if (code.equals("1") && !DevModel.contains("DR") && !DevModel.contains("171G") && !DevModel.contains("1746") && !DevModel.contains("173A")) {
					updateFlag = true;
				}
				else if(!code.equals("2")){
					oldVersion = cdvResult.getVersion();
					//查询设备硬件版本
					QueryDeviceVersionResult qdvResult = commonEngine.queryDeviceVersion(DEVID);
					if(null != qdvResult && qdvResult.getResultCode() == 0){
						newVersion = qdvResult.getVersion();
						if(oldVersion == null ||  "1".equals(oldVersion)) {
						}else {
							Log.i("url", "版本号 oldVersion=" + oldVersion);
							if(newVersion!=null){
								Log.i("url", "版本号 newVersion=" + newVersion);
								// The comparison is a lexicographic String compare of the trimmed
								// strings: for example, new "V2.1" against old "V2.0" gives '1' >
								// '0', so the result is positive and an update is flagged.
								int compare = newVersion.trim().compareTo(oldVersion.trim());
								if (compare > 0){
									updateFlag = true;
								}
							}
						}
					}
				}
			}
			
			isInitReady = true;
		}
	}
	
	/**
	 * Polls link health every 500 ms and posts a shutdown once P2PCheck returns non-zero. Stopping
	 * means clearing isRunning, so a join can wait up to one sleep.
	 */
	class P2PCheckThread extends Thread{
		boolean isRunning = true;
		public void run() {
			while(isRunning){
				int ret = JNI.P2PCheck(Session);
				if(ret == 0){
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else{
					handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL_SHUT_DOWN));
					break;
				}
			}
		}
	}
	/**
	 * Guards pixelW and pixelH between surfaceChanged on the main thread and the video loop;
	 * initView creates it before InitThread can start that loop.
	 */
	private Lock lock;
	/**
	 * Pulls decoded frames from native code and draws them scaled to the surface. The bitmap is
	 * created at the native frame size once, on the first frame for which getFrameSize succeeds.
	 * Until the call is answered (isPlayStarted false), only the first frame gets past the gate;
	 * later frames are fetched and dropped every 5 ms.
	 */
	private  class VideoLoopThread extends Thread {
		Bitmap VeoBit = null;
		ByteBuffer byteBuf;
		RectF rectF;
		Canvas canvas;
		boolean isThumbnailSaved;
		boolean isFirstFrame;
		boolean beRecvFrame;
		boolean isRunning;
		@Override
		public void run() {
			// Fixed-size direct buffer that JNI.getFrame fills; copyPixelsFromBuffer reads from
			// the current position, so the position is reset to 0 after each copy.
			byteBuf = ByteBuffer
					.allocateDirect(1843200);
			rectF = new RectF();
			beRecvFrame = false;
			isRunning = true;
			isThumbnailSaved = false;
			isFirstFrame = true;
			while (isRunning) {
				int nRet = JNI.getFrame(byteBuf);

				if (nRet > 0) {
					if (VeoBit == null) {
						Integer w = new Integer(0);
						Integer h = new Integer(0);
						int ret = JNI.getFrameSize(w, h);
						if (ret == 0) {
							BMP_HD_WIDTH = w;
							BMP_HD_HEIGHT = h;
							VeoBit = Bitmap.createBitmap(BMP_HD_WIDTH,
									BMP_HD_HEIGHT, Bitmap.Config.RGB_565);
						}
					}
					if (VeoBit == null) {
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					if(!isPlayStarted)
					{
						if(!isFirstFrame)
						{
							try {
								Thread.sleep(5);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
					
						if(isFirstFrame)
							isFirstFrame = false;
					}
					

					// The first frame to pass, which arrives even before answering, posts
					// MSG_ERCV_SUCCESS; that enables the controls and starts the 120-second
					// countdown.
					if (!beRecvFrame) {
						beRecvFrame = true;
						handler.sendMessage(handler
								.obtainMessage(MSG_ERCV_SUCCESS));
					}

					// The save happens before this frame's pixels are copied in, so the file holds
					// the previously drawn frame.
					if (capture) {
						savePhotoImage(VeoBit);
					}

					long startTime = System.currentTimeMillis();
					VeoBit.copyPixelsFromBuffer(byteBuf);
					byteBuf.position(0);
					// Writes the device thumbnail once per thread run, from the first frame drawn.
					if (!isThumbnailSaved) {
						saveThumbnailImage(VeoBit);
						isThumbnailSaved = true;
					}

					lock.lock();
					rectF.set(0, 0, pixelW, pixelH);
					lock.unlock();
					
					// Drawing is skipped while the surface is invalid or lockCanvas returns null,
					// and exceptions are swallowed, so a surface torn down mid-draw only drops
					// that frame.
					synchronized (surfaceHolder)  
	                {  
	                    try  
	                    {  
	                    		if (surfaceHolder.getSurface().isValid())
	                    		{
	                    			canvas = surfaceHolder.lockCanvas();
	                    			if(canvas != null)
	                    			{
	                    				canvas.drawBitmap(VeoBit, null, rectF, null);
	                    				surfaceHolder.unlockCanvasAndPost(canvas);
	                    			}
	                    		}
	                    }  
	                    catch (Exception e)  
	                    {  
	                    }  
	            }

					long endTime = System.currentTimeMillis();
					int diffTime = (int) (endTime - startTime);
					// 每帧至少间隔约35ms
					while (diffTime <= 35 && isRunning) {
						diffTime = (int) (System.currentTimeMillis() - startTime);
						Thread.yield();
					}

				} else {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// After stopping, frames still queued in native code are drained before the bitmap is
			// recycled.
			int nRet;
			do
			{
				nRet = JNI.getFrame(byteBuf);
			}while(nRet > 0);
			if (VeoBit != null) {
				VeoBit.recycle();
			}
		}
	}
	
	/**
	 * One blocking native call that receives the stream for Session on channel 0; the thread ends
	 * when that call returns, and onDestroy joins it.
	 */
	private class recvVenc extends Thread{
		public void run(){
			 int ret = JNI.recvVencFromP2P(Session, 0);
			 Log.i("url", "JNI.recvVencFromP2P= " + ret);
		}
	}
	
	/**
	 * Only surfaceChanged does work: it records the new size under lock, and the video loop scales
	 * every frame into that rectangle.
	 */
	private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			lock.lock();
			pixelW = width;
			pixelH = height;
			lock.unlock();
		}

		public void surfaceCreated(SurfaceHolder holder) {
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
		
		}
	};
	/**
	 * Reuses the builder from initNotify, makes it auto-cancel, and points it back at this
	 * activity with SINGLE_TOP, so an instance already on top is reused rather than recreated.
	 */
	public void showIntentActivityNotify(){
		
		mBuilder.setAutoCancel(true)
        .setContentTitle(getString(R.string.notification_video))
        .setContentText(getString(R.string.notification_playing))
        .setTicker(getString(R.string.notification_playing));
		
		Intent resultIntent = new Intent(this, PlayCallActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this,0, resultIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pendingIntent);
		mNotificationManager.notify(notifyId, mBuilder.build());
	}
	
	public NotificationManager mNotificationManager;
	/**
	 * Builds the ongoing, max-priority builder once per answered call; showIntentActivityNotify
	 * replaces its placeholder content intent.
	 */
	private void initNotify(){
	        mBuilder = new NotificationCompat.Builder(this);
	        mBuilder.setContentTitle(getString(R.string.notification_video))
	                .setContentText(getString(R.string.notification_playing))
	                .setContentIntent(getDefalutIntent(Notification.FLAG_NO_CLEAR))
	                .setTicker(getString(R.string.notification_playing))
	                .setWhen(System.currentTimeMillis())
	                .setPriority(Notification.PRIORITY_MAX) 
	                .setOngoing(true)
	                .setDefaults(Notification.DEFAULT_VIBRATE)
	                .setSmallIcon(R.drawable.notification2)
	                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_large));
	}
	/**
	 * Wraps an empty Intent with request code 1 and the given flags.
	 */
	public PendingIntent getDefalutIntent(int flags){
		PendingIntent pendingIntent= PendingIntent.getActivity(this, 1, new Intent(), flags);
		return pendingIntent;
	}
	/**
	 * 保存快照失败，提示读取内存权限
	 */
	private void readPermissionHint() {
		 final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		 mDialog.show();
		 mDialog.setCanceledOnTouchOutside(false);
		 mDialog.getWindow().setContentView(R.layout.dialog_savepic_failed_hint);
		 mDialog.getWindow().findViewById(R.id.login_txv_set).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});	
	}
	/**
	 * Anti-theft state from the device, written by a worker thread and read on the main thread in
	 * MSG_P2P_SUCCESS; oldVersion and newVersion hold the device and server firmware versions.
	 */
	private String theftResult = null;
	private String oldVersion;
	private String newVersion;
	
	/**
	 * Returns null without any network call when TMS_IP is not saved. Otherwise it sends a devId
	 * request through JNI.getString with mode '1' and pull-parses the reply. It returns the text
	 * of the last initString element, or null when there is no such element or parsing throws.
	 */
	public String getInitString(String id) {
		String initString = null;
		String tms_ip = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND).getString("TMS_IP", null);

		if(null == tms_ip) {
			Log.i(TAG, "tms_ip:null");
			return null;
		}
		
		String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId></REQ>";
		String reqXml = String.format(format, id);
		String result = JNI.getString(tms_ip, '1', reqXml, reqXml.length());
		
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(result));
			int type = parser.getEventType();
			
			while (type != XmlPullParser.END_DOCUMENT) {
				String parserName = parser.getName(); 
				
				switch (parser.getEventType()) {
				case XmlPullParser.START_TAG:
					if ("initString".equals(parserName)) {
						initString = parser.nextText();
					}
					break;
					
				default:
					break;
				}
				
				type = parser.next();
			}
			return initString;
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Ringing timeout: 36 beats of 500 ms (18 s), or 80 beats (40 s) for anti-theft alarms. Each
	 * beat animates the lights; if answer or decline did not clear isRunning first, it posts
	 * MSG_WAIT_TIMEOUT, which closes the screen.
	 */
	class Threadwait extends Thread{
		private boolean isRunning;
		@Override
		public void run() {
			isRunning=true;
			int count;
			count = 36;
			if(isAntiThieft){
				count=80;
			}
			while(isRunning && count > 0){
				--count;
			try {
				sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			handler.sendMessage(handler.obtainMessage(MSG_WAIT_BEAT));
			}
			if(isRunning){
				handler.sendMessage(handler.obtainMessage(MSG_WAIT_TIMEOUT));
			}
			
		}
	}
	
	/**
	 * Exit path for the exit button. An update prompt appears only when InitPlay set isUpdate and
	 * the battery is at least 30. Confirming sends command 52 via JNI.PTZ on channel 4 and then
	 * finishes; for example, battery 25 with an update pending exits with no prompt.
	 */
	public void AutoUpdate() {
		if (isUpdate) {
			if (battery >=30) {
				final AlertDialog mDialog = new AlertDialog.Builder(PlayCallActivity.this).create();
				mDialog.show();
				mDialog.setCanceledOnTouchOutside(true);
				mDialog.getWindow().setContentView(R.layout.dialog_auto_update);
				mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int cmd = 52;
								String str = "0";
								JNI.PTZ(Session, 4, cmd, str, str.length());
								mDialog.dismiss();
								finish();
							}
						});
				mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mDialog.dismiss();
									finish();
								}
							});
			}else {
				finish();
			}
			
		}else {
			finish();
		}
	}
	
	/**
	 * Binds the views, configures the RGB_565 surface to match the frame bitmap, and reads the
	 * launch extras. Then it either answers at once or starts ringing. It requires did, DEVNAME
	 * and DEVID and finishes otherwise.
	 */
	public void initView() {
		surfaceView = (SurfaceView) this.findViewById(R.id.player_real_surfaceview);
		progressBar = (ProgressBar) this.findViewById(R.id.player_real_progressbar);
		buttonBar = (LinearLayout) this.findViewById(R.id.id_buttom);
		videoFrame = (FrameLayout) this.findViewById(R.id.player_real_video);
		LinearLayout_buttom=(LinearLayout) this.findViewById(R.id.LinearLayout_buttom);
		myRelativeLayout=(RelativeLayout) this.findViewById(R.id.my_relativeLayout);
	
		mTitle = (TextView) this.findViewById(R.id.title);
		btnSnap = (ImageView) this.findViewById(R.id.btn_snap);
		btnSpeak= (ImageView) this.findViewById(R.id.btn_speak);
		btnRecord = (ImageView) this.findViewById(R.id.btn_record);
		btnExit = (ImageView) this.findViewById(R.id.btn_exit);
		btnSetting = (ImageView) this.findViewById(R.id.btn_setting);
		mImgScreen = (ImageView) this.findViewById(R.id.full_screen);
		btnAudio = (ImageView) this.findViewById(R.id.music_mute);
		speedView = (TextView) this.findViewById(R.id.speed);
		countDownText = (TextView) this.findViewById(R.id.countDown);
		lastCount=(TextView) this.findViewById(R.id.lastCount);
		battery0 = (ImageView) this.findViewById(R.id.battery0);
 		tv_timer = (Chronometer) findViewById(R.id.tv_timer);  //Chronometer控件
		tv_timer.setBase(SystemClock.elapsedRealtime());
		surfaceView.setKeepScreenOn(true);
		surfaceHolder=surfaceView.getHolder(); 
		 //设置画面、像素
		surfaceHolder.setFormat(PixelFormat.RGB_565);
		surfaceHolder.addCallback(surfaceCallback);
		
		// Consumes every touch on the video surface so it does not reach the views beneath.
		surfaceView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		pick=(ImageView) this.findViewById(R.id.pick);
		pick_move=(ImageView) this.findViewById(R.id.pick_move);
		pickMove(pick_move, pick.getX(), pick.getY());
		cancle=(ImageView) this.findViewById(R.id.cancle);
		cancle_move=(ImageView) this.findViewById(R.id.cancle_move);
		welcomeLayout=  (ViewGroup) findViewById(R.id.relativeLayout_wlecome); 
		playLayout= (ViewGroup) findViewById(R.id.relativeLayout_play);
		l1 =(ImageView) this.findViewById(R.id.light1); 
		l2 =(ImageView) this.findViewById(R.id.light2); 
		l3 =(ImageView) this.findViewById(R.id.light3); 
		l4 =(ImageView) this.findViewById(R.id.light4); 
		l5 =(ImageView) this.findViewById(R.id.light5); 
		l6 =(ImageView) this.findViewById(R.id.light6);
		pick.setOnTouchListener(this); 
		cancle.setOnTouchListener(this);
		mImgScreen.setOnClickListener(this);
		btnExit.setOnClickListener(this);
		WindowManager wm = this.getWindowManager();
		screenWidth = wm.getDefaultDisplay().getWidth();
		lock=new ReentrantLock();
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		pushType=intent.getStringExtra("pushType"); 
		if (bundle != null) {
			DID = bundle.getString("did");
			DEVNAME = bundle.getString("DEVNAME");
			DEVID = bundle.getString("DEVID");
			// DevModel is the first 8 characters of DEVID, so DEVID must have at least 8; every
			// model check later uses contains() on this prefix.
			DevModel = DEVID != null ? DEVID.substring(0, 8) : "";
			DevType = bundle.getString("DevType");
			isPlayActivityAtive = bundle.getBoolean("isPlayActivityAtive");
			isAntiThieft = bundle.getBoolean("isAntiThieft");
			TIME=bundle.getString("time");
		}
		if(DID != null && DEVNAME != null && DEVID != null){
			Log.i("url", "防盗报警isAntiThieft:"+isAntiThieft);
			mTitle.setText(pushType+getString(R.string.idoor_notice));
			if(isAntiThieft){
				findViewById(R.id.antithieft_hint).setVisibility(View.VISIBLE);
				//防盗报警声音
				startTheftAlarm();
			}else if(!isPlayActivityAtive){
				//可视对讲声音
				startAlarm();
			}
			// Folder layout: PATH_APP/DEVID/ holding video/ and pic/, with the date subfolders
			// created on demand by the record and snap buttons. The .nomedia entry is created with
			// mkdirs, so it is a directory.
			PATH_SNAP_PHONE = LoginActivity.PATH_APP + "/" + DEVID + "/";
			File baseFolder = new File(PATH_SNAP_PHONE);
			if(!baseFolder.exists())
				baseFolder.mkdirs();
			 cloudStr = PATH_SNAP_PHONE + "/";
			 File cloudFolder = new File(cloudStr);
			if(!cloudFolder.exists())
				cloudFolder.mkdirs();
			//屏蔽媒体影像
			 File noMediaFolder = new File( cloudStr + ".nomedia");
				if(!noMediaFolder.exists())
					noMediaFolder.mkdirs();
			videoStr = PATH_SNAP_PHONE + "video/";
			File videoFolder = new File(videoStr);
			if(!videoFolder.exists())
				videoFolder.mkdirs();
			picStr = PATH_SNAP_PHONE + "pic/";
			File picFolder = new File(picStr);
			if(!picFolder.exists())
				picFolder.mkdirs();
		    SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd");
		    Date curDate = new Date(System.currentTimeMillis());
		    date = formatter.format(curDate);
		    
			// Only RECORD_AUDIO is requested, and if it is already granted a test recorder is
			// opened and released to check the microphone.
			String[] permissions = {Manifest.permission.RECORD_AUDIO};
			requestPermission(permissions);
			getResources().getDisplayMetrics();
			LinearLayout.LayoutParams pp=(android.widget.LinearLayout.LayoutParams) videoFrame.getLayoutParams();
		
			portraitWidth =pp.width;
			portraitHeight = pp.height;
			videoFrame.setLayoutParams(pp);
			
			// An already-answered call goes straight to InitPlay and saves isclick=true; otherwise
			// the ringing timeout starts.
			if(isPlayActivityAtive){
				InitPlay();
				SharedPreferences mPreferences = this.getSharedPreferences("sanzhonghuichuang", Activity.MODE_MULTI_PROCESS); 
				SharedPreferences.Editor editor = mPreferences.edit(); 
			  	editor.putBoolean("isclick", true);
			  	editor.commit();
			}else{
				waitLoop = new Threadwait();
				waitLoop.start();
			}
		}else{
		finish();
		}
	}
	
	
	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Rounds to the nearest dp: 45 px at density 2 gives 22.5 + 0.5 → 23.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
	/**
	 * Checks only permissions[0]. On API 23 and later a missing grant is requested with code 123,
	 * and onRequestPermissionsResult handles it. Otherwise, and on older APIs, it opens a test
	 * recorder, releases it, and shows record_init_err if the recorder could not be created.
	 */
	private void requestPermission(String[] permissions) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			int i = checkSelfPermission(permissions[0]);
			if (i != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(permissions, 123);
			} else {
			
				AudioRecord mRecorder = recordAudio();
				if (mRecorder != null) {
			
					mRecorder.release();
				}else {
					makeText(this, getString(R.string.record_init_err));
				}
			}
		} else {
			AudioRecord mRecorder = recordAudio();
			if (mRecorder != null) {
				mRecorder.release();
			}else {
				makeText(this, getString(R.string.record_init_err));
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 123) {
			if (Build.VERSION.SDK_INT >= 23) {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					AudioRecord mRecorder = recordAudio();
					if (null != mRecorder) {
						mRecorder.release();
					}else {
						makeText(this, getString(R.string.record_init_err));
					}
				}
			}
		}
	}
	
	TimerTask task =  new TimerTask(){  
		 public void run () {  
			 buttonBar.setVisibility(View.GONE);
		}  
	};
	
	/**
	 * stopTimer goes first because a cancelled Timer cannot schedule again; this shows the bottom
	 * bar through the handler and arms a new 5-second task.
	 */
	private void startTimer() {
		stopTimer();
		handler.sendMessage(handler.obtainMessage(MSG_SHOW_LAYOUT));
		if (null == mTimer)
			mTimer = new Timer();
		if (null == mTimerTask)
			mTimerTask = new TimerTask() {
				
				@Override
				public void run() {
				}
				
			};
		if (mTimer != null && mTimerTask != null )
			mTimer.schedule(mTimerTask, 5000);
	}
	/**
	 * 停止timer
	 */
	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}
	private int recBufSize;
	/**
	 * Rounds the minimum buffer up to the next multiple of 320 bytes, which is 160 16-bit samples
	 * or 20 ms at 8000 Hz mono. For example, a minimum of 640 gives (640/320 + 1) × 320 = 960. It
	 * returns a recorder only in STATE_INITIALIZED and null otherwise, and the caller must release
	 * it.
	 */
	public AudioRecord recordAudio() {
		recBufSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		int pcmSize = 40 * 8;
		recBufSize = (recBufSize / pcmSize + 1) * pcmSize;
		AudioRecord mRecorder=null;
		if (recBufSize != AudioRecord.ERROR_BAD_VALUE) {
			try {
			    mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
					8000, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, recBufSize);
				if (mRecorder != null) {
				    if(mRecorder.getState() == AudioRecord.STATE_INITIALIZED)  
						return mRecorder;
				}
			} catch (Exception e) {
				mRecorder = null;
				return mRecorder;
			}
		}
		return null;
	}
	
	/**
	 * Push-to-talk for both speak buttons: pressing starts a RecordThread if none is running, and
	 * releasing clears its flag and joins it on the main thread. Returning false leaves the event
	 * to other handlers.
	 */
	class ButtonListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v.getId() == R.id.btn_speak||v.getId() == R.id.id_buttom_speak){
				if (event.getAction() == MotionEvent.ACTION_UP) {
					((TextView)findViewById(R.id.hold_to_talk)).setText(getString(R.string.hold_to_talk));
					System.out.println("cansal button ---> cancel");
					if (recordThread != null) {
						recordThread.isStart = false;
						try {
							recordThread.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						recordThread = null;
					}
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((TextView) findViewById(R.id.hold_to_talk)).setText(getString(R.string.release_to_cancel));
					System.out.println("cansal button ---> down");
					if (recordThread == null) {
						recordThread = new RecordThread();
						recordThread.isStart = true;
						recordThread.start();
					}
				}
			}
			return false;
		}
	}
	
	/**
	 * bufTmp is sized from recBufSize as the last recordAudio call left it. Each loop reads one
	 * 320-byte (20 ms) chunk, and only full chunks go to JNI.encodeAudioG711 on channel 2. isStart
	 * is checked between reads, so a stop waits for the current read.
	 */
	class RecordThread extends Thread {
		boolean isStart;
		public void run() {
			byte[] bufTmp = new byte[recBufSize];
			AudioRecord mRecorder = recordAudio();
			if (null != mRecorder) {
				System.out.println("AudioRecord startRecording");		
				mRecorder.startRecording();
				while (isStart) {
					int bufferReadResult = mRecorder.read(bufTmp, 0, 40 * 8);
					System.out.println("bufferReadResult:"+bufferReadResult);
					System.out.println("recBufSize:"+recBufSize);
					if (bufferReadResult == 40 * 8) {
						System.out.println("encodeAudioG711");
						JNI.encodeAudioG711(Session,
								2, bufTmp, 40 * 8);
					}
				}
				mRecorder.stop();
				mRecorder.release();
				mRecorder = null;
			}else {
				System.out.println("AudioRecord null");
			}
		}
	}
	
	//震动
	private void virbate(){
		Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);// 获取系统震动服务
		vibrator.vibrate(200);
	}
	
	 //数据库操作方法
	public void insert(String url) {
		if (url != null) {
			try {
				SQLiteDatabase db = this.openOrCreateDatabase(REMDBNAME,
						Context.MODE_PRIVATE, null);
				Refuse refuse = new Refuse();
				refuse.time = url;
				db.execSQL("INSERT INTO receive VALUES (NULL,?)", new Object[] {
						refuse.time });
				Cursor c = db.rawQuery("SELECT * FROM receive WHERE time = ?",
						new String[] { url });
				while (c.moveToNext()) {
					@SuppressWarnings("unused")
					int _id = c.getInt(c.getColumnIndex("_id"));
					@SuppressWarnings("unused")
					String message = c.getString(c.getColumnIndex("time"));
				}
				c.close();
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	
	/**
	 * Latches the first answer or decline so later move events cannot trigger either action again.
	 */
	private boolean once = false;
	 /**
	  * Slide gesture for both buttons. Down hides the static button and its lights. Move drags the
	  * handle under the finger. Up before a decision restores everything. The pick handle answers
	  * once x + 150 passes half the screen width, for example x > 390 on a 1080-pixel-wide screen.
	  * The cancel handle declines once x is below half the width and not 0. Returning true keeps
	  * the MOVE and UP events coming.
	  */
	 public boolean onTouch(View view, MotionEvent event) {
		   int rawX = (int) event.getRawX();
		   int rawY= (int) event.getRawY();
		   switch (event.getAction() & MotionEvent.ACTION_MASK) {
		
		   case MotionEvent.ACTION_MOVE:
			   if(once){
				   pick_move.setVisibility(View.GONE);
				   return true;
			   }
			   int x= 0;
			   if(view.getId()== R.id.pick){
				   pickMove(pick_move, rawX, rawY);
				   // A handle at x 0 is treated as not yet placed and hidden, which is also why
				   // the decline test excludes x == 0.
				   if(pick_move.getX()==0){
					   pick_move.setVisibility(View.INVISIBLE);
				   }else{
					   pick_move.setVisibility(View.VISIBLE);
				   }
				   x=(int)(pick_move.getX());
			   }else if(view.getId()== R.id.cancle){
				   cancleMove(cancle_move, rawX, rawY);
				   if(cancle_move.getX()==0){
					   cancle_move.setVisibility(View.INVISIBLE);
				   }else{
					   cancle_move.setVisibility(View.VISIBLE);
				   }
				   x=(int)(cancle_move.getX());
			   }
			   if(view.getId()== R.id.pick && (x+150)>(screenWidth/2)){
				   // Answer: silence the ring, stop and join the ringing timeout so it cannot post
				   // MSG_WAIT_TIMEOUT, switch to the call UI, and record the call time.
				   if(!once){
					   stop_wel_media();
					   once = true;
					   pick.setVisibility(View.INVISIBLE);
					   l1.setVisibility(View.INVISIBLE);
					   l2.setVisibility(View.INVISIBLE);
					   l3.setVisibility(View.INVISIBLE);
					   if(waitLoop != null){
						   waitLoop.isRunning = false;
							try {
								waitLoop.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							waitLoop = null;
					   }
					   virbate();
					   InitPlay();
					   insert(TIME);
					   videoFrame.setBackgroundColor(Color.WHITE);
				   }
			   }else if(view.getId() == R.id.cancle && x < (screenWidth/2) && (x != 0)){
				   if(!once){
					   once = true;
					   l4.setVisibility(View.INVISIBLE);
					   l5.setVisibility(View.INVISIBLE);
					   l6.setVisibility(View.INVISIBLE);
					   cancle.setVisibility(View.INVISIBLE);
					   if(waitLoop != null){
						   waitLoop.isRunning = false;
							try {
								waitLoop.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							waitLoop = null;
					   }
					   virbate();
					   finish();
				   }
			   }
			   break;
		   case MotionEvent.ACTION_UP:
			   if(!once){
				   if(view.getId()== R.id.pick){
					   pick_move.setVisibility(View.GONE);
					   pick.setVisibility(View.VISIBLE);
					   l1.setVisibility(View.VISIBLE);
					   l2.setVisibility(View.VISIBLE);
					   l3.setVisibility(View.VISIBLE);
				   }else if(view.getId()== R.id.cancle){
					   cancle_move.setVisibility(View.GONE);
					   cancle.setVisibility(View.VISIBLE);
					   l4.setVisibility(View.VISIBLE);
					   l5.setVisibility(View.VISIBLE);
					   l6.setVisibility(View.VISIBLE);
				   }
			   }
			   break;
		   case MotionEvent.ACTION_DOWN:
			   if(view.getId()== R.id.pick){
				   pick.setVisibility(View.INVISIBLE);
				   l1.setVisibility(View.INVISIBLE);
				   l2.setVisibility(View.INVISIBLE);
				   l3.setVisibility(View.INVISIBLE);
			   }else if(view.getId()== R.id.cancle){
				   cancle.setVisibility(View.INVISIBLE);
				   l4.setVisibility(View.INVISIBLE);
				   l5.setVisibility(View.INVISIBLE);
				   l6.setVisibility(View.INVISIBLE);
			   }
			   virbate();
			   break;
		  }
		  welcomeLayout.invalidate();
		  return true;
	 }
	 
	 /**
	  * Switches to the call UI, registers the speed receiver, and starts Net_Service. isPlayStarted
	  * is set before registering because onDestroy relies on it to unregister. The background
	  * thread waits in 50 ms steps for InitThread and returns if the screen closes first. It then
	  * sends command 49 (audio on) and command 54 (battery level).
	  */
	 public void InitPlay(){
			isPlayActivityAtive =true;
			showLoading(getString(R.string.loading));
			intentFilter=new IntentFilter();
			intentFilter.addAction("com.weilian.fmscms.speed");
			broadcastReceiver=new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent) {
					String speed=intent.getStringExtra("speed");
			       speedView.setText(speed);
				}
			};
			this.isPlayStarted = true;
			registerReceiver(broadcastReceiver, intentFilter);
			startService(new Intent(PlayCallActivity.this, Net_Service.class));
			new Thread() {
				public void run() {
					while(isAlive && !isInitReady){
						try {
							sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if(!isAlive)
						return;
					
					int cmd = 49;
					int channel = 4;
					String result = JNI.cmdFromP2P(Session, channel, cmd, "0", "0".length());
					if(result == null){
						handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL_SHUT_DOWN));
						return;
					}
					
					Log.i("url", "result1" + result);
					// Same model exclusions as InitThread; isUpdate is what AutoUpdate checks on
					// exit.
					if(updateFlag && !DevModel.contains("DR") && !DevModel.contains("171G") && !DevModel.contains("1746") && !DevModel.contains("173A")){
						isUpdate = true;
					}
					cmd = 54;
					channel = 4;
					String strbattery = JNI.cmdFromP2P(Session, channel, cmd, "0", "0".length());
					if(strbattery == null){
						handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL_SHUT_DOWN));
						return;
					}
					Log.i("url", "dianliang= " + strbattery);
					// The battery reply must be a decimal integer string. A level of 3 to 20 shows
					// the low-battery dialog, for example 15; below 3, for example 2, it announces
					// shutdown and finishes 3 s later.
					battery  = Integer.parseInt(strbattery);
					Message message = handler.obtainMessage(MSG_BATTERY_CHANGE);
					message.arg1 = battery;
					handler.sendMessage(message);
					if(battery <= 20  && battery >= 3){
						handler.sendMessage(handler.obtainMessage(MSG_BATTERY_NOTE));
					}else if(battery < 3){
						handler.sendMessage(handler.obtainMessage(MSG_BATTERY_NOTE_SHUT_DOWN));
					}
					// Both replies are non-null here because nulls returned earlier, so success
					// always posts.
					if(strbattery != null && result!= null){
						handler.sendMessage(handler.obtainMessage(MSG_P2P_SUCCESS));
					}
					
				};
			}.start();
			welcomeLayout.setVisibility(View.GONE);
			playLayout.setVisibility(View.VISIBLE);
			playLayout.setBackgroundColor(getResources().getColor(R.color.white));
			pick_move.setVisibility(View.GONE); 
			buttonBar.setVisibility(View.VISIBLE);
			speedView.setVisibility(View.VISIBLE);
			myRelativeLayout.setBackgroundColor(getResources().getColor(R.color.my_blue));
			btnSetting.setVisibility(View.VISIBLE);
			if(!DEVNAME.equals("")){
				mTitle.setText(DEVNAME);
			}else{
				mTitle.setText(getString(R.string.app_name));
			}
			// Created here because onStop's notification needs both the manager and the builder.
			mNotificationManager = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));
			initNotify();			
	 }
	 
	    private boolean isScreenPortrait() {
	    	return this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT;
		 }
	 
	/**
	 * Uses an in-layout TextView instead of a system toast, hidden 1.5 s later by
	 * MSG_DIMISS_TOAST, which also dismisses the loading dialog.
	 */
	public void makeText(Context context, CharSequence text) {
		findViewById(R.id.toast).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.toast)).setText(text);
		handler.sendEmptyMessageDelayed(MSG_DIMISS_TOAST, 1500);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Before opening settings: stop the link check, cancel the countdown, and set isSetting so
		// onStop posts no notification. The result for request code 0 restores all of this.
		case R.id.btn_setting:
			btnSetting.setClickable(false);
			if(checkThread != null){
				checkThread.isRunning = false;
				try {
					checkThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				checkThread = null;
			}
			if(countDownPick != null)
				countDownPick.cancel();
			isSetting = true;
			Log.i("url", "PlayCallActivity Session:" + Session);
			Intent intent = new Intent(PlayCallActivity.this,PlaySettingActivity.class);
			intent.putExtra("Session", Session);
			intent.putExtra("DEVID", DEVID);
			intent.putExtra("DevType", DevType);
			intent.putExtra("isPermission", isPermission);
			startActivityForResult(intent, 0);
			break;
		// Sends command 50 to mute or 49 to unmute in the background; isAudio changes only when
		// the handler receives the reply.
		case R.id.music_mute:
			showLoading("");
			new Thread() {
				@Override
				public void run() {
					if(isAudio){
						int cmd = 50;
						int channel = 4;
						String mstr = JNI.cmdFromP2P(Session, channel, cmd, "0",
								"0".length());
						if (mstr != null) {
							handler.sendMessage(handler
									.obtainMessage(MSG_AUDIO_STOP));
						} else {
							handler.sendMessage(handler
									.obtainMessage(MSG_P2P_FAIL_SHUT_DOWN));
						}
					}else{
						int cmd = 49;
						int channel = 4;
						String mstr = JNI.cmdFromP2P(Session, channel, cmd, "0",
								"0".length());
						if (mstr != null) {
							handler.sendMessage(handler
									.obtainMessage(MSG_AUDIO_PLAY));
						} else {
							handler.sendMessage(handler
									.obtainMessage(MSG_P2P_FAIL_SHUT_DOWN));
						}
					}
				};
			}.start();
			break;
		case R.id.id_buttom_snap:
		case R.id.btn_snap:
			PATH_CAPTURE_PHONE = picStr + date + "/";
			File snapFolder = new File(PATH_CAPTURE_PHONE);
			if(!snapFolder.exists())
				snapFolder.mkdirs();
			// A snapshot still pending, or a recording thumbnail, blocks a new request. Otherwise
			// setting capture makes the video loop save the next frame, and the shutter player is
			// created once and reused.
			if(capture || videoCapture){
				makeText(this, getString(R.string.snapshoting));
			}
			else{
				capture = true;
				videoCapture = false;
				//声音
				if(mp == null)
					mp= MediaPlayer.create(PlayCallActivity.this, R.raw.camera_click);
				try {
					if(mp != null){
						mp.setLooping(false);
						mp.start();
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.id_buttom_recoed:
		case R.id.btn_record:
			PATH_VIDEO_PHONE = videoStr + date + "/";
			File file = new File(PATH_VIDEO_PHONE);
			if(!file.exists())
				file.mkdirs();
			Log.i("url", "isRecord:" + isRecord);
			// Stopping only calls stopRecord; the loopRecord thread then returns and posts
			// MSG_RECORD_SUCCESS, which clears isRecord and resets the timer and icons.
			if (isRecord) {
				JNI.stopRecord();
			} else {
				SimpleDateFormat formatter = new SimpleDateFormat ("HHmmss");
			    Date curDate = new Date(System.currentTimeMillis());
			    String str = formatter.format(curDate);
				PATH_VIDEO_TEMP = PATH_VIDEO_PHONE + str;
				// Files are named HHmmss under video/date and sized to the current frame. On
				// success capture and videoCapture make the video loop write a thumbnail beside
				// the recording, and loopRecord blocks in its own thread for the whole recording.
				int ret = JNI.initRecord(PATH_VIDEO_TEMP, BMP_HD_WIDTH, BMP_HD_HEIGHT);
				if (ret == 0) {
					capture = true;
					videoCapture = true;
					isRecord = true;
					tv_timer.setBase(SystemClock.elapsedRealtime());
					tv_timer.start();
					tv_timer.setVisibility(View.VISIBLE);
                     ((ImageView)findViewById(R.id.id_buttom_recoed)).setImageResource(R.drawable.ic_record_pressed);
					btnRecord.setImageResource(R.drawable.ic_record_pressed);
					new Thread(){
						@Override
						public void run() {
							try {
								JNI.loopRecord();
							} catch (Exception e) {
							}
							handler.sendMessage(handler.obtainMessage(MSG_RECORD_SUCCESS));
						}
					}.start();						
				} else {
					handler.sendMessage(handler.obtainMessage(MSG_RECORD_FAILED));
				}
			}
			break;
		case R.id.full_screen:
			if (isScreenPortrait()) {
				mImgScreen.setImageResource(R.drawable.screen);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}else {
				mImgScreen.setImageResource(R.drawable.full_screen);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			break;
		case R.id.btn_exit:   
			AutoUpdate();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		isSetting = false;
		switch (requestCode) {
		case 0:
			showLoading("");
			btnSetting.setClickable(true);
			checkThread = new P2PCheckThread();
			checkThread.start();
			countDownPick = new MyCountDownTimer(120000, 1000);
			countDownPick.start();
			new Thread(){
				public void run() {

					int cmd = 48;
					int channel = 4;
					String result = JNI.cmdFromP2P(Session, channel, cmd, "0",
							"0".length());
					if (result == null) {
						handler.sendMessage(handler
								.obtainMessage(MSG_P2P_FAIL_SHUT_DOWN));
						return;
					}
					Log.i("url", "resultonActivityResult" + result);

					if (isAudio) {
						cmd = 49;
						channel = 4;
					} else {
						cmd = 50;
						channel = 4;
					}
					String audioResult = JNI.cmdFromP2P(Session, channel, cmd, "0",
							"0".length());
					if (audioResult == null) {
						handler.sendMessage(handler
								.obtainMessage(MSG_P2P_FAIL_SHUT_DOWN));
						return;
					}
					deviceEngine.setSession(Session);
					deviceEngine.setChannel(channel);
					if (DEVID != null && DevModel.contains("1758") && DevModel.contains("ML")) {
						OpenTheftResult otResult = deviceEngine.openTheft("0");
						if (otResult != null) {
							if ((otResult.getResultCode() + "").equals("1")) {
								updateFlag = true;
							} else {
								theftResult = otResult.getTheftResult();
							}
						}
					}
					Log.i("url", "resultonActivityResult" + audioResult);

					if (result != null && audioResult != null) {
						handler.sendMessage(handler
								.obtainMessage(MSG_P2P_SUCCESS));
					}
				}
			}.start();
			break;
		case 1:
			if(null != data && data.getBooleanExtra("tag", false)) {
				this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
				isPermission = true;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Created while the activity is being constructed on the main thread, so every message is
	 * handled there and may touch views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// A failure shows a message and finishes 3 s later, so the user can read why the call
			// ended.
			case MSG_P2P_FAIL_SHUT_DOWN:
				showLoading(getString(R.string.device_timeout_and_shut_down));
				this.sendEmptyMessageDelayed(MSG_SHUT_DOWN, 3000);
				break;
			case MSG_SHUT_DOWN:
				dismissLoading();
				finish();
				break;
			// The first received frame enables all controls, attaches push-to-talk to both speak
			// buttons, and starts the call countdown.
			case MSG_ERCV_SUCCESS:
				speedView.setVisibility(View.VISIBLE);
				countDownText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				btnSnap.setOnClickListener(PlayCallActivity.this);
				btnRecord.setOnClickListener(PlayCallActivity.this);
				btnSetting.setOnClickListener(PlayCallActivity.this);
				btnAudio.setOnClickListener(PlayCallActivity.this);
				btnSpeak.setOnTouchListener(new ButtonListener());
				countDownPick = new MyCountDownTimer(120000, 1000);
				countDownPick.start();
				findViewById(R.id.id_buttom_speak).setOnTouchListener(new ButtonListener());
				break;
			case MSG_AUDIO_STOP:
				dismissLoading();
				isAudio = false;
				btnAudio.setImageResource(R.drawable.music_mute);
				break;
			case MSG_AUDIO_PLAY:
				dismissLoading();
				isAudio = true;
				btnAudio.setImageResource(R.drawable.music_unmute);
				break;
			case MSG_DIMISS_TOAST:
				dismissLoading();
				findViewById(R.id.toast).setVisibility(View.GONE);
				break;
			case MSG_RECORD_SUCCESS:
				Log.i("url", "MSG_RECORD_SUCCESS");
				isRecord = false;
				tv_timer.setBase(SystemClock.elapsedRealtime());
				tv_timer.setVisibility(View.GONE);
                btnRecord.setImageResource(R.drawable.ic_record_normal);
                ((ImageView)findViewById(R.id.id_buttom_recoed)).setImageResource(R.drawable.ic_record_normal);
				break;
			case MSG_WELOCME_HUNGUP://倒计时结束，挂断
				if(!isFinishing()){
					makeText(PlayCallActivity.this, getString(R.string.hungup));
					finish();
				}
				break;	
			// Only plain snapshots get a toast; a recording's thumbnail is saved silently. Both
			// flags clear so the next request can proceed.
			case MSG_SNAP_SUCCESS:
				if(!videoCapture)
					makeText(PlayCallActivity.this, getString(R.string.snapshot_ok));
				videoCapture = false;
				capture = false;
				break;
			case MSG_SNAP_FAILED:
				dismissLoading();
				videoCapture = false;
				capture = false;
				readPermissionHint();
				break;
			// Icon bands: 0–20 battery0, 21–35 battery1, 36–60 battery2, 61–80 battery3, above 80
			// battery4; for example, 50 selects battery2.
			case MSG_BATTERY_CHANGE:
				dismissLoading();
				battery0.setVisibility(View.VISIBLE);
				if(msg.arg1 <= 20){
					battery0.setImageResource(R.drawable.battery0);
				}else if(msg.arg1 <= 35 && msg.arg1 > 20){
					battery0.setImageResource(R.drawable.battery1);
				}else if(msg.arg1 <= 60 && msg.arg1 > 35){
					battery0.setImageResource(R.drawable.battery2);
				}else if(msg.arg1 <= 80 && msg.arg1 >60){
					battery0.setImageResource(R.drawable.battery3);
				}else if(msg.arg1 > 80){
					battery0.setImageResource(R.drawable.battery4);
				}
				break;
			case MSG_BATTERY_NOTE://电量过低
				dismissLoading();
				final AlertDialog mDialog = new AlertDialog.Builder(PlayCallActivity.this).create();
				mDialog.show();
				mDialog.setCanceledOnTouchOutside(true);
				mDialog.getWindow().setContentView(R.layout.dialog_low_baterry_note);
				mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mDialog.dismiss();
							}
						});
				break;
			case MSG_BATTERY_NOTE_SHUT_DOWN:
				showLoading(getString(R.string.shut_down_2s));
				this.sendEmptyMessageDelayed(MSG_SHUT_DOWN, 3000);
				break;
			case MSG_P2P_SUCCESS:
				dismissLoading();
				if(theftResult != null && theftResult.equals("0") && DevModel.contains("1758") && DevModel.contains("ML")) {
					openTheft();
				}
				break;
			// Each beat shifts the phases (0,1,2) → (1,2,0) → (2,0,1), so with one change every
			// 500 ms the lit image appears to run along the three green and three red lights.
			case MSG_WAIT_BEAT:
				timer1++;
				timer2++;
				timer3++;
				timer1 %=  3;
				timer2 %=  3;
				timer3 %=  3;
				l3.setImageResource(Green[timer1]);
				l2.setImageResource(Green[timer2]);
				l1.setImageResource(Green[timer3]);
				l6.setImageResource(Red[timer1]);
				l5.setImageResource(Red[timer2]);
				l4.setImageResource(Red[timer3]);
				break;
			// Finishes even if already finishing; the toast only appears when it is not.
			case MSG_WAIT_TIMEOUT:
				if(!isFinishing()){
					makeText(PlayCallActivity.this,getString(R.string.operation_timeout));
				}
				finish();
				break;
			case MSG_SHOW_LAYOUT:
				buttonBar.setVisibility(View.VISIBLE);
				break;
			case MSG_RECORD_FAILED:
				makeText(PlayCallActivity.this,getString(R.string.record_error));
				break;
			case MSG_CON_P2P_ERR:
				makeText(PlayCallActivity.this,getString(R.string.device_error));
				break;
			case MSG_SET_ON_OK:
				makeText(PlayCallActivity.this,getString(R.string.device_open_theft));
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Updates the on-screen countdown every second and hangs up at zero. The text is "0" + minutes
	 * + ":" + two-digit seconds, for example 95 s → "01:35", which assumes fewer than 10 minutes.
	 * From 13 to 11 s it shows the exit warning, and from 10 s down it shows the large seconds
	 * count.
	 */
	class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			Log.i("enxun", "倒计时结束");
			handler.sendMessage(handler.obtainMessage(MSG_WELOCME_HUNGUP));
		}

		@Override
		public void onTick(long millisUntilFinished) {	
			int min = 0;
			int sec = 0;
			long time = millisUntilFinished / 1000;
			if(time != 0){
				min = (int) (time / 60);
				sec = (int) (time % 60);
			}
			if(time<=13){
				lastCount.setVisibility(View.VISIBLE);
				if(time>10){
				lastCount.setText(getString(R.string.conversation_exit_time));
				}
				else{
					if(time<=10){
						lastCount.setTextSize(35);
						lastCount.setText(new StringBuilder().append(sec).toString());
					}
				}
			}
			else{
				lastCount.setVisibility(View.GONE);
			}
			StringBuffer str = new StringBuffer();
			str.append("0").append(min).append(":");
			if(sec < 10)
				str.append("0").append(sec);
			else
				str.append(sec);
			countDownText.setText(str);
		};
	}
	
	@Override
	public void finish() {
		super.finish();
		try {
			overridePendingTransition(R.anim.zoom_enter, R.anim.my_scale_action);
		} catch (Exception e) {
		}
	}
	
	
	@Override
	public void onBackPressed() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (isScreenPortrait()) {
				mImgScreen.setImageResource(R.drawable.screen);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}else {
				mImgScreen.setImageResource(R.drawable.full_screen);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}else { 
			exit();
		}
	}
	
	/**
	 * Leave-call confirmation: confirm finishes the activity, while cancel or an outside touch
	 * only closes the dialog.
	 */
	private void exit() {
		 final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		 mDialog.show();
		 mDialog.setCanceledOnTouchOutside(true);
		 mDialog.getWindow().setContentView(R.layout.dialog_exit_paly);
		 mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});
		 mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						finish();
					}
				});
		}
	/**
	 * Centres the handle horizontally on x and puts the finger three quarters of the way down it,
	 * always using pick_move's size. For example, x 300, y 500 and an 100×80 handle give left 250
	 * and top 500 − 60 = 440. Before layout, the size is 0 and the margins equal the raw
	 * coordinates.
	 */
	private void pickMove(View view, float x, float y) { 
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();  
		params.leftMargin = ((int) x) - (pick_move.getWidth() / 2);
		params.topMargin = ((int) y) - ((pick_move.getHeight() / 4) * 3);
		view.setLayoutParams(params);
	}
	
	/**
	 * Anchors from the right edge: for example, width 1080, x 800 and a 100-pixel handle give
	 * right margin 1080 − 800 − 50 = 230; the top margin follows the same rule as pickMove.
	 */
	private void cancleMove(View view, float x, float y) { 
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();  
		params.rightMargin = screenWidth  - (int) x - (cancle_move.getWidth()/ 2);
		params.topMargin = ((int) y) - ((cancle_move.getHeight() / 4) * 3);
		view.setLayoutParams(params);
	}
	/**
	 * Confirming sends command 58 with "1" on channel 4 in the background; a reply of exactly "0"
	 * shows success, and any other reply or null shows the device error.
	 */
	public void openTheft() {
		final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.getWindow().setContentView(R.layout.dialog_open_theft);
		mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});
		mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new Thread() {
							public void run() {
								int cmd = 58;
								int channel = 4;
								String str = "1";
								String ret = JNI.cmdFromP2P(Session, channel, cmd, str, str.length());
								if(ret != null){
									if(!ret.equals("0")) {
										handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
									}else{
										handler.sendMessage(handler.obtainMessage(MSG_SET_ON_OK));
									}
								}else{
									handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
								}
							}
						}.start();
						mDialog.dismiss();
					}
				});
	}
	
	/**
	 * Runs on the video thread. A plain snapshot goes to pic/date/HHmmss.png, so two in the same
	 * second share one file; during a recording it writes PATH_VIDEO_TEMP + "-thumbnail.png"
	 * instead. For PNG the quality argument is ignored because the format is lossless.
	 */
	private void savePhotoImage(Bitmap bitmap) {
		 SimpleDateFormat formatter = new SimpleDateFormat ("HHmmss");
         Date curDate = new Date(System.currentTimeMillis());
         String str = formatter.format(curDate);
		String PATH_PHOTO_TEMP = PATH_CAPTURE_PHONE + str+ ".png";
		FileOutputStream out = null;
		if(videoCapture){
			if(PATH_VIDEO_TEMP == null || PATH_VIDEO_TEMP.equals(""))
				return;
			try {
				PATH_PHOTO_TEMP = PATH_VIDEO_TEMP + "-thumbnail.png";
				out = new FileOutputStream(PATH_PHOTO_TEMP);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			    handler.sendMessage(handler.obtainMessage(MSG_SNAP_SUCCESS));
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendMessage(handler.obtainMessage(MSG_SNAP_FAILED));
			}
		}else{
			try {
				out = new FileOutputStream(PATH_PHOTO_TEMP);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			    handler.sendMessage(handler.obtainMessage(MSG_SNAP_SUCCESS));
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendMessage(handler.obtainMessage(MSG_SNAP_FAILED));
			}
		}
	}
	/**
	 * Overwrites PATH_SNAP_PHONE/thumbnail.png at 80 quality; a failure posts MSG_SNAP_FAILED,
	 * which shows the storage permission hint.
	 */
	private void saveThumbnailImage(Bitmap bitmap) {
		String PATH_PHOTO_TEMP = PATH_SNAP_PHONE + "thumbnail.png";
		FileOutputStream out = null;
		
		try {
			out = new FileOutputStream(PATH_PHOTO_TEMP);
			boolean ret = bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
			out.close();
			if(ret){
				Log.i("url", "保存图片："+PATH_PHOTO_TEMP);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendMessage(handler.obtainMessage(MSG_SNAP_FAILED));
		}
	}
	/**
	 * Creates the dialog only when none exists, so a new message is ignored while one is shown.
	 * Any key on the dialog closes it, nulls the field, and calls JNI.pauseCmd; returning true
	 * consumes the key.
	 */
	private void showLoading(String msg){
		if(loadingDlg == null){
			try {
				loadingDlg = new LoadingDialog(this, msg);
				loadingDlg.show();
				loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if(loadingDlg != null){
							try {
								loadingDlg.dismiss();								
							} catch (Exception e) {
							}
							loadingDlg = null;
						}
						JNI.pauseCmd();
						return true;
					}
				});
			} catch (Exception e) {}
		}
	}
	/**
	 * Exceptions from dismissing a dialog whose window is already gone are ignored.
	 */
	private void dismissLoading(){
		if(loadingDlg != null){
			try {
				loadingDlg.dismiss();
			} catch (Exception e) {
			}
			loadingDlg = null;
		}
	}
}
