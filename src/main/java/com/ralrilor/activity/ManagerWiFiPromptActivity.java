/*
 * Shows a Wi-Fi setup prompt whose Next button stays disabled for a six-second countdown. The
 * button label shows the seconds left, and when the timer finishes, normally or from onDestroy,
 * the button is enabled and relabeled. onNext passes devType, devid, configWifi and isFirst on to
 * ManagerWifiInputActivity and closes this screen. When isFirst is set, leaving by the back key or
 * the back view first asks for confirmation.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dingbell.ralrilor.R;

public class ManagerWiFiPromptActivity extends Activity {

	private String devType;
	private Button next;
	private TimeCount timeCount;
	//是否配置wifi
	private boolean configWifi;
	private String devid;
	private boolean isFirst;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_manager_wifi_config_prompt);
		Intent intent = getIntent();
		configWifi = intent.getBooleanExtra("configWifi", false);
		Bundle bundle = intent.getExtras();
		isFirst = intent.getBooleanExtra("isFirst", false);
		// devType is read from the extras bundle, and "02" switches the picture and note to the
		// cat-eye variant.
		devType = bundle.getString("devType");
		devid = intent.getStringExtra("devid");
		Log.i("url", "devType= "+devType);
		next = (Button) findViewById(R.id.config_btn);
		// Counts down 6000 ms and ticks every 1000 ms.
		timeCount = new TimeCount(6000, 1000);
		timeCount.start();
		//猫眼设置提示字体
		if(devType.equals("02")){
			((ImageView)findViewById(R.id.press_wifi_config)).setImageResource(R.drawable.press_wifi_config_cateye);
			((TextView)findViewById(R.id.config_note)).setText(R.string.wifi_config_note_cateye);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(timeCount!=null){
			timeCount.cancel();
			// Calls onFinish directly after cancel so the button ends in its enabled state.
			timeCount.onFinish();
			timeCount = null;
		}
	}

	@Override
	public void onBackPressed() {
		if(isFirst){
			WifiFinishNotice();
		}else{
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
	    * Tapping outside or cancel only closes the dialog; confirm finishes the activity.
	    */
	   public void WifiFinishNotice(){
		   final AlertDialog mDialog = new  AlertDialog.Builder(ManagerWiFiPromptActivity.this).create();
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

	public void onNext(View view) {
		Intent intent = new Intent(this, ManagerWifiInputActivity.class);
		intent.putExtra("devType", devType);
		intent.putExtra("devid", devid);
		intent.putExtra("configWifi", configWifi);
		intent.putExtra("isFirst", isFirst);
		startActivity(intent);
		finish();
	}

	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			next.setClickable(true);
			next.setBackgroundResource(R.drawable.selector_back);
			next.setText(getString(R.string.next_step));
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			next.setClickable(false);
			// Integer division rounds down, so 4500 ms left shows 4 seconds.
			next.setText(millisUntilFinished / 1000+getString(R.string.register_second));
		}
	}
}
