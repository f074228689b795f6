/*
 * Changes the logged-in user's password. The three fields are checked on the UI thread, then the
 * old and new passwords go to UserEngine on a background thread. The result comes back as a
 * message code to a Handler, which closes the loading dialog and shows a toast. On success the new
 * password is also written to shared preferences and the screen closes.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.android.common.logging.Log;
import com.dingbell.ralrilor.R;
import com.ralrilor.engine.UserEngine;
import com.ralrilor.protocol.result.BaseResult;
import com.ralrilor.util.BeanFactory;

public class AlterUserPwdActivity extends SlideBackActivity implements View.OnClickListener{

	private static final String TAG = "AlterUserPwd";
	private View vBack;
	private EditText edtOld;
	private EditText edtNew;
	private EditText edtNew2;
	private Button btnSure;
	private UserEngine userEngine;
	/**
	 * Created by showLoading and set back to null when any key is pressed on it, so each later
	 * dismiss checks it for null first.
	 */
	private LoadingDialog loadingDlg;
	/** 操作成功 */
	private static final int MSG_OK = 1;
	/** 操作失败 */
	private static final int MSG_ERR = 2;
	/** 网络失败 */
	private static final int MSG_NET_ERR = 3;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alter_user_pwd);
		userEngine = BeanFactory.getEngineImpl(UserEngine.class, this);
		init_ui();
	}
	
	private void init_ui(){
		vBack = findViewById(R.id.alteruserpwd_v_back);
		edtOld = (EditText)findViewById(R.id.alteruserpwd_edt_old);
		edtNew = (EditText)findViewById(R.id.alteruserpwd_edt_new);
		edtNew2 = (EditText)findViewById(R.id.alteruserpwd_edt_new2);
		btnSure = (Button)findViewById(R.id.alteruserpwd_btn_sure);
		
		vBack.setOnClickListener(this);
		btnSure.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alteruserpwd_v_back:
			finish();
			break;

		case R.id.alteruserpwd_btn_sure:
			start_alter();
			break;
		default:
			break;
		}
		
	}

	private void start_alter(){
		final String oldPwd = edtOld.getText().toString();
		final String newPwd = edtNew.getText().toString();
		String newPwd2 = edtNew2.getText().toString();
		// The checks run in order and stop at the first failure. Both new entries must be 6 to 18
		// characters, so "abc12" (5) fails the length check, and they must be exactly equal.
		if(oldPwd==null || oldPwd.equals("")){
			showMsgS(getString(R.string.foundpassword_oldpwd));
		}else if(newPwd==null || newPwd.equals("")){
			showMsgS(getString(R.string.foundpassword_pwd));
		}else if(newPwd.length()>18 || newPwd.length()<6){
			showMsgS(getString(R.string.foundpassword_pwd_length));
		}else if(newPwd2==null || newPwd2.equals("")){
			showMsgS(getString(R.string.foundpassword_xml_pwdre));
		}else if(newPwd2.length()>18 || newPwd2.length()<6){
			showMsgS(getString(R.string.foundpassword_pwd_length));
		}else if(!newPwd.equals(newPwd2)){
			showMsgS(getString(R.string.foundpassword_notsame));
		}else{
			showLoading("");
			new Thread(){
				public void run() {
					// This call runs off the UI thread. A null result means there was no reply and
					// is shown as a network error; code 0 is success, and any other code is shown
					// as a wrong old password.
					BaseResult result = userEngine.alterUserPassword(oldPwd, newPwd);
					if(result == null){
						handler.sendMessage(handler.obtainMessage(MSG_NET_ERR));
					}else{
						Log.i("url","修改密码result= "+result);
						int ret = result.getResultCode();
						// The password is stored before MSG_OK is sent, so it is already saved
						// when the handler closes the screen.
						if(ret==0){
							//保存新密码，自动登录和刷新设备列表时使用
							getSharedPreferences("sanzhonghuichuang", MODE_APPEND).edit().putString("KEY_USER_PSW", newPwd).commit();
							handler.sendMessage(handler.obtainMessage(MSG_OK));
						}else{
							handler.sendMessage(handler.obtainMessage(MSG_ERR));
						}
					}
				};
			}.start();
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
	
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_OK:	
				if(loadingDlg!=null)
					loadingDlg.dismiss();
				showMsgS (getString(R.string.foundpassword_modifyOK));
				// The screen closes only on success; on errors it stays open so the user can try
				// again.
				finish();
				break;
			case MSG_ERR:
				if(loadingDlg!=null)
					loadingDlg.dismiss();
				showMsgS (getString(R.string.foundpassword_oldpwdErr));
				break;
			case MSG_NET_ERR:
				if(loadingDlg!=null)
					loadingDlg.dismiss();
				showMsgS (getString(R.string.foundpassword_netErr));
				break;
			default:
				break;
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	private void showMsgS(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	private void showLoading(String msg){
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		// Any key, back included, dismisses the dialog and clears the field. The worker thread
		// keeps running and its message is still handled, with the null check skipping the
		// dismiss.
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(loadingDlg!=null){
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				return true;
			}
		});
	}
}
