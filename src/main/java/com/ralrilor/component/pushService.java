/*
 * Runs a long-lived foreground service that keeps a socket connection to a push server and turns
 * incoming messages into notifications or actions. onCreate takes a Wi-Fi lock, starts the
 * receiving thread, registers screen and heartbeat receivers and schedules a repeating wake alarm.
 * onDestroy clears the thread's loop flags, closes the native socket and joins the thread, then
 * undoes the other setup. The thread reads the user id, token and server address from shared
 * preferences, connects through JNI and sends a heartbeat, then dispatches each received message
 * by its numeric code through command. A main-thread Handler replays an IR push after a delay.
 */
package com.ralrilor.component;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;

public class pushService extends Service{
    private static final String TAG = "component";

	/**
	 * Notification id passed to startForeground on every start command.
	 */
	public static final int SERVICE_ID = 9880;


	private Configuration config;
	private PowerManager.WakeLock wl;
	private WifiManager.WifiLock wifiLock;
	/**
	 * Created in onCreate; onDestroy clears its flags, joins it and sets this back to null.
	 */
	private threadRecvData thread = null;

	private OnePixelReceiver mOnepxReceiver = null;


	/**
	 * The what value command posts for the delayed IR message, and the only case handler acts on.
	 */
	private static final int MSG_CHANGE_PINTENT_MSG_IR = 1;

	/**
	 * Target of the repeating alarm set in onCreate; it only logs each reflashBeat broadcast it
	 * receives.
	 */
	private BroadcastReceiver cloudHeartBeat = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("reflashBeat")){
				Log.i("MonitorReceiver", "reflashBeat");
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG,"MonitorReceiver:pushService onBind");
		return null;
	}

	@Override
    public void onCreate() {
		Log.i(TAG,"MonitorReceiver:pushService onCreate");
		super.onCreate();

		// The Wi-Fi lock is taken before the thread starts connecting.
		myTakeWifiLock();

		thread = new threadRecvData();
		thread.start();

		mOnepxReceiver =new OnePixelReceiver();
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentfilter.addAction(Intent.ACTION_SCREEN_ON);
		intentfilter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(mOnepxReceiver, intentfilter);

		IntentFilter intentProxy = new IntentFilter();
		intentProxy.addAction("reflashBeat");
		registerReceiver(cloudHeartBeat,intentProxy);

		// The PendingIntent is built from this action with request code 0 and flags 0, so
		// onDestroy can rebuild an equal one to cancel the alarm.
		Intent in = new Intent("reflashBeat");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this,0,in,0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The first alarm fires now, then every 2*60*1000 = 120000 ms; RTC_WAKEUP wakes the device
		// if it is asleep.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(),2*60*1000,pendingIntent);

    }
	
	@Override
	public void onDestroy() {
		Log.i(TAG,"MonitorReceiver:pushService onDestroy");

        // All three flags are cleared so each loop in run can exit, and the native socket is
        // closed before join, which waits for run to return.
        if(thread != null){
            try {
                thread.isConnect=false;
                thread.isReceive=false;
                thread.isRunning=false;
				JNI.closeSocket();
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        thread = null;
		Log.i("MonitorReceiver", "threadRecvData is close");
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(this,0,new Intent("reflashBeat"),0));

		myReleaseWifiLock();

		if (cloudHeartBeat != null) {
			unregisterReceiver(cloudHeartBeat);
		}

		if(mOnepxReceiver!=null){unregisterReceiver(mOnepxReceiver);}

        super.onDestroy();
    }


	/**
	 * The lock is created once and is not reference-counted, so one release frees it however many
	 * times acquire ran; acquire runs on each call.
	 */
	@SuppressLint("NewApi")
	private void myTakeWifiLock() {
		if (wifiLock == null) {
			WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			String packageName = getPackageName();
			wifiLock = wm.createWifiLock(packageName);
			wifiLock.setReferenceCounted(false);
		}

		if (wifiLock != null) {
			wifiLock.acquire();
		}
	}

	/**
	 * Releases only a held lock and then drops it, so the next take creates a fresh one.
	 */
	private void myReleaseWifiLock() {
		if (wifiLock != null && wifiLock.isHeld() == true) {
			wifiLock.release();
			wifiLock = null;
		}
	}

	@SuppressLint("NewApi")
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG,"MonitorReceiver:pushService onStartCommand");
		Log.i(TAG,"Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);

		// Both branches enter the foreground with the same id; only SDK 18 and above also start
		// GuardService.
		if(Build.VERSION.SDK_INT < 18) {
			startForeground(SERVICE_ID, new Notification());
		}else {
			startForeground(SERVICE_ID, new Notification());

			Intent sendIntent = new Intent(this, GuardService.class);
			startService(sendIntent);
		}

		// Re-enables this component without killing the app; any failure is only logged.
		try {
			ComponentName com = new ComponentName(getPackageName(), pushService.class.getName());
			PackageManager pm = getPackageManager();
			pm.setComponentEnabledSetting(com, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,PackageManager.DONT_KILL_APP);
		}catch (Exception e){
			Log.e(TAG, "e:" + e);
		}

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
    }

	/**
	 * Connection loop and message dispatcher; its three volatile flags are written by onDestroy on
	 * the main thread and read here by run.
	 */
	class threadRecvData extends Thread {
		private volatile boolean isConnect = true;
		private volatile boolean isReceive = true;
		private volatile boolean isRunning = true;

		/**
		 * Returns 0 when a message is handled or skipped, and -1 for an unknown code or a parser
		 * that returned null, which makes run drop the connection. Example: ret 57 with parseable
		 * text shows the IR item and posts it to handler for 13000 ms later.
		 */
		public int command(int ret,String res){

			// When isLogoff is true every message is skipped yet 0 is returned, so run still
			// counts it as a reply.
			SharedPreferences shareSet = pushService.this.getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
			boolean isLogOff = shareSet.getBoolean("isLogoff", false);
			if(!isLogOff){
				// The antitheft text check comes before the code switch, so such text is handled
				// whatever ret is, and 0 is returned even if parsing fails.
				if(res.contains("antitheft")){
					final MsgPush msgPush = Function.parseAntitheft(res);
					if (msgPush != null) {
						Log.i(TAG, "msgPush is not null");
						Function.createAntitheft(msgPush,pushService.this.getApplicationContext());
					} else {
						Log.i(TAG, "msgPush null");
					}
				}else {
					switch (ret) {
						case 50: {
							final MsgPush msgPush = Function.parseCall(res);
							if (msgPush != null) {
								Log.i(TAG, "msgPush is not null");
								Function.createCall(msgPush, pushService.this.getApplicationContext());
							} else {
								Log.i(TAG, "msgPush null");
								return -1;
							}
							break;
						}
						case 46: {

							break;
						}
						case 56: {
							final MsgPush msgPush = Function.parseBattery(res);
							if (msgPush != null) {
								Log.i(TAG, "msgPush is not null");
								Function.createDevBattery(msgPush,pushService.this.getApplicationContext());
							} else {
								Log.i(TAG, "msgPush null");
								return -1;
							}
							break;
						}
						case 57: {
							final MsgPush msgPush = Function.parseIR(res);
							if (msgPush != null) {
								Log.i(TAG, "msgPush is not null");
								Function.createIR(msgPush,pushService.this.getApplicationContext());

								Message msg = new Message();
								msg.what = MSG_CHANGE_PINTENT_MSG_IR;
								msg.obj = msgPush;
								// After 13 s the handler calls the one-argument createIR with this
								// same object on the main thread.
								handler.sendMessageDelayed(msg, 13000);
							} else {
								Log.i(TAG, "msgPush null");
								return -1;
							}
							break;
						}
						case 140:{
							final MsgPush msgPush = Function.parseShare(res);
							if (msgPush != null) {
								Log.i(TAG, "msgPush is not null");
								Function.createShare(msgPush,pushService.this.getApplicationContext());
							} else {
								Log.i(TAG, "msgPush null");
								return -1;
							}
							break;
						}
						case 143:{
							final MsgPush msgPush = Function.parseShareFail(res);
							if (msgPush != null) {
								Log.i(TAG, "msgPush is not null");
								Function.createShareFail(msgPush,pushService.this.getApplicationContext());
							} else {
								Log.i(TAG, "msgPush null");
								return -1;
							}
							break;
						}
						case 142:{
							final MsgPush msgPush = Function.parseShareResult(res);
							if (msgPush != null) {
								Log.i(TAG, "msgPush is not null");
								Function.createShareResult(msgPush,pushService.this.getApplicationContext());
							} else {
								Log.i(TAG, "msgPush null");
								return -1;
							}
							break;
						}
						default:
							return -1;
					}
				}
			}

			return 0;
        }

		/**
		 * Alternates a connect phase and a receive phase until isRunning is cleared or no server
		 * address is stored.
		 */
		public void run() {

			JNI.initService();

			long last = 0;
			boolean isSuccessRecv = true;

			while (isRunning) {
				while (isConnect) {
					try {
						Log.i("MonitorReceiver", "connect");
						// Polls every 3 s until the user id, token and server address are all
						// stored.
						while (isConnect && getUserData() != 0) {
							sleep(3000);
						}

						// Closes any earlier socket before reconnecting.
						JNI.closeSocket();
						SharedPreferences shareSet = pushService.this.getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
						String tms_ip = shareSet.getString("TMS_IP", null);
						// A missing address ends run entirely, not only this attempt.
						if (tms_ip == null) {
							return;
						}

						int ret = JNI.connectService(tms_ip);
						// A result of 0 or less counts as a failed connect; retry after 3 s.
						if (ret <= 0) {
							sleep(3000);
							continue;
						}

						// A failed first heartbeat retries the connect at once, without sleeping.
						if(sendHeartBeat() == -1){
							continue;
						}

						// isSuccessRecv false marks a heartbeat as unanswered; last records when
						// it was sent.
						isSuccessRecv = false;
						last = System.currentTimeMillis();
						break;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// On EAGAIN/EINTR no data arrived: after a minute send another heartbeat,
				// or reconnect if the previous one was never answered
				while (isReceive) {
					Integer p = new Integer(0);
					String res = JNI.recvBuff(p);
					int ret = p;
					// An ERROR text or a -1 code ends the receive phase, and the outer loop
					// reconnects.
					if (res.contains("ERROR") || ret == -1) {
						Log.i("MonitorReceiver", "res:" + res);
						break;
					} else if (res.contains("EAGAIN") && ret == 0) {
						// Example: a heartbeat sent 70000 ms ago that got a reply leads to a new
						// heartbeat and a reset of last; with no reply since, the phase ends and a
						// reconnect follows.
						int diff = (int) (System.currentTimeMillis() - last);
						if (diff > 1 * 60 * 1000) {
							Log.i("MonitorReceiver", "diff:" + diff + " isSuccessRecv:" + isSuccessRecv);
							if (isSuccessRecv == true && sendHeartBeat() != -1) {
								last = System.currentTimeMillis();
								isSuccessRecv = false;
							} else {
								break;
							}
						}
					} else if (res.contains("EINTR") && ret == 0) {
						Log.i("MonitorReceiver", "EINTR");
						int diff = (int) (System.currentTimeMillis() - last);
						if (diff > 1 * 60 * 1000) {
							Log.i("MonitorReceiver", "diff:" + diff + " isSuccessRecv:" + isSuccessRecv);
							if (isSuccessRecv == true && sendHeartBeat() != -1) {
								last = System.currentTimeMillis();
								isSuccessRecv = false;
							} else {
								break;
							}
						}
					} else {
						Log.i("MonitorReceiver", "res:" + res);
						// Any message command accepts counts as the reply to the pending
						// heartbeat; -1 drops the connection.
						if (-1 != command(ret, res))
							isSuccessRecv = true;
						else
							break;
					}
				}
			}
		}
	}

	/**
	 * Each of length characters is picked uniformly from 36 lowercase letters and digits; a length
	 * of 0 gives an empty string.
	 */
	public static String getRandomString(int length) {
		String str = "abcdefghijklmnopqrstuvwxyz0123456789";
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int number = random.nextInt(str.length());
			sb.append(str.charAt(number));
		}
		return sb.toString();
	}

	/**
	 * The user id and token are inserted as given into a fixed XML request along with
	 * Config.apptype.
	 */
	public String getStrOfheartbeat(String userId,String szImei){
		String xmlFmt="<?xml version=\"1.0\"?><REQ><userId>%s</userId><token>%s</token><appType>%s</appType></REQ>";
		return String.format(xmlFmt, userId, szImei, Config.apptype);
	}

	/**
	 * Returns 0 only when USER_ID, a non-empty szImei and TMS_IP are all stored, otherwise -1; run
	 * polls this before each connect.
	 */
	public int getUserData(){
		SharedPreferences shareSet = getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
		final String userId = shareSet.getString("USER_ID", null);
		if(userId == null){
			Log.i(TAG, "USER_ID:" + "null");
			return -1;
		}
		Log.i(TAG, "USER_ID:" + userId);

		shareSet = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
		String szImei = shareSet.getString("szImei", "");
		if(szImei == null || szImei.equals("")){
			Log.i(TAG, "szImei:" + "null");
			return -1;
		}
		Log.i(TAG, "szImei:" + szImei);

		shareSet = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
		final String tms_ip = shareSet.getString("TMS_IP", null);
		if(tms_ip == null){
			Log.i(TAG, "tms_ip:" + "null");
			return -1;
		}
		Log.i(TAG, "tms_ip:" + tms_ip);

		return 0;
	}

	/**
	 * Makes the same user and token checks as getUserData, but not the address check; returns -1
	 * on missing data, otherwise the JNI result, which callers compare only against -1.
	 */
	public int sendHeartBeat(){
        Log.i("myNet", "enter sendHeartBeat");
		Log.i(TAG, "enter sendHeartBeat");
        SharedPreferences shareSet = getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
        final String userId = shareSet.getString("USER_ID", null);
        if (userId == null) {
            Log.i("myNet", "USER_ID:" + "null");
			Log.i(TAG, "USER_ID:" + "null");
            return -1;
		}

        shareSet = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
        final String szImei = shareSet.getString("szImei", "");
        if (szImei == null || szImei.equals("")) {
            Log.i("myNet", "szImei:" + "null");
			Log.i(TAG, "szImei:" + "null");
            return -1;
		}

        final String xml = getStrOfheartbeat(userId, szImei);

		// The length passed is the character count of the XML string.
		return JNI.heartBeat('.', xml, xml.length());
	}

	/**
	 * Opens the file in append mode, creating it if needed, writes the string and closes it; an
	 * IOException is only printed.
	 */
	public static void save2(String mPath,String mEncodeStr){
		try (FileWriter fl = new FileWriter(mPath,true)) {
			fl.write(mEncodeStr);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Built with no looper, so it runs on the thread that constructs the service; it only handles
	 * MSG_CHANGE_PINTENT_MSG_IR and ignores any other what value.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			MsgPush data = (MsgPush) msg.obj;
			switch (msg.what) {
				case MSG_CHANGE_PINTENT_MSG_IR: {
					Function.createIR(data);
					break;
				}
			}
		}
	};


}
