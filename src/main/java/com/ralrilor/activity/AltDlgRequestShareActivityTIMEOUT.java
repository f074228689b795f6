/*
 * Shows a dialog saying that a request to a device timed out, and draws attention to it. It sets
 * the ringer to normal, plays the default notification sound once, vibrates for two seconds, wakes
 * the screen and turns off the keyguard. onCreate takes all of these and saves the earlier ringer
 * mode. onDestroy gives each one back, so finishing through the confirm text also restores the
 * phone's state.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.dingbell.ralrilor.R;

import java.io.IOException;

public class AltDlgRequestShareActivityTIMEOUT extends Activity{

	private TextView mtextview;
	private TextView sure;
	/**
	 * Both fields are static, so every instance shares them and they keep the last intent's values
	 * after the activity is gone.
	 */
	private static String account = null;
	private static String timeoutDevId = null;
	private MediaPlayer mMediaPlayer = null;
	private Vibrator vibrator;
	private PowerManager.WakeLock m_wakeObj;
	private KeyguardManager.KeyguardLock mKeyguardLock;
	private int ringerMode;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alt_dlg_request_share_timeout);
		
		mtextview = (TextView)findViewById(R.id.dialog_text);
		sure = (TextView)findViewById(R.id.altdlgrequestshare_txv_sure);
		sure.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 从intent中取得用户信息
		Intent intent =getIntent();
		account = intent.getStringExtra("account");
		timeoutDevId = intent.getStringExtra("timeoutDevId");
		String text = "";
		// Without a device id the dialog text stays empty instead of showing only the fixed
		// phrases.
		if(timeoutDevId != null){
			text = getString(R.string.to_device) + timeoutDevId + getString(R.string.request_timeout);
		}
		mtextview.setText(text);
		
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// The earlier ringer mode is saved so onDestroy can restore it; forcing normal mode lets
		// the sound be heard even on a silent phone.
		ringerMode = am.getRingerMode();
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		PlaySound(this);
		
		vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(2*1000);
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// With these flags the screen turns on when the lock is acquired and stays lit a while
		// after release in onDestroy.
		m_wakeObj = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK 
				| PowerManager.ACQUIRE_CAUSES_WAKEUP 
				| PowerManager.ON_AFTER_RELEASE,"");
						
		//点亮屏幕   
        m_wakeObj.acquire();
        
        //屏锁
        KeyguardManager kMn = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		mKeyguardLock = kMn.newKeyguardLock("");
		mKeyguardLock.disableKeyguard();//从newKeyguardLock中传入的参数来禁用/重新启用键盘锁。
	}
	
	@Override
	public void onDestroy() 
	{
		m_wakeObj.release();
		mKeyguardLock.reenableKeyguard();
		((AudioManager)getSystemService(Context.AUDIO_SERVICE)).setRingerMode(ringerMode);
		// The player is null here if PlaySound hit an IOException, because that path already
		// released it.
		if(mMediaPlayer != null){
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}
		if(vibrator != null){
			vibrator.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Reuses the existing player or creates one. Only an IOException releases and clears it; after
	 * the other caught exceptions the player stays set and onDestroy stops and releases it.
	 */
	public void PlaySound(Context ctx) {
			Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			}
	
			try {
				mMediaPlayer.setDataSource(ctx, ringtoneUri);
				mMediaPlayer.setLooping(false);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
	}

}
