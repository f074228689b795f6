/*
 * The login screen. It logs in with account and password (UserEngine.login on a worker thread,
 * as LauchActivity does for the automatic login); on success it stores the user and the
 * "remember password" and "log in automatically" choices that LauchActivity and the settings read,
 * fills Config.deviceList, starts pushService and opens HomeActivity. From here the user also
 * registers an account, resets a forgotten password with a verification code (both in a small
 * dialog) and changes the country, which picks the server.
 * PATH_APP is the app's folder on external storage, used by every screen that keeps files.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.dingbell.ralrilor.R;
import com.ralrilor.application.Config;
import com.ralrilor.component.pushService;
import com.ralrilor.engine.CommonEngine;
import com.ralrilor.engine.UserEngine;
import com.ralrilor.protocol.result.BaseResult;
import com.ralrilor.protocol.result.LoginResult;
import com.ralrilor.util.BeanFactory;

/**
 * Every network call on this screen runs on a new worker thread and reports back only through
 * mhandler, so views are touched only on the main thread; the login thread does write the
 * preferences and Config.deviceList itself.
 */
public class LoginActivity extends Activity {

	/**
	 * 应用在SD卡上的文件夹
	 */
	public static String PATH_APP;

	static {
		// Set when the class is first used, so any read of PATH_APP, such as PicViewerActivity's,
		// already sees the full path under the external storage root.
		PATH_APP = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ralrilor";
	}

	/**
	 * 登录成功
	 */
	private static final int MSG_LOGIN_SUCCESS = 1;

	/**
	 * 提示，arg1为字符串id
	 */
	private static final int MSG_TOAST = 2;

	/**
	 * 注册或重置密码成功，obj为账号
	 */
	private static final int MSG_ACCOUNT_OK = 3;

	private UserEngine userEngine;
	private CommonEngine commonEngine;
	private EditText edtAccount, edtPwd;
	private CheckBox cbRemember, cbAuto;
	/**
	 * Holds the dialog from the latest showLoading call; handleMessage dismisses it on every
	 * message, whatever its kind, so any reply ends the waiting state.
	 */
	private LoadingDialog loadingDlg;
	/**
	 * A new dialog is made on each showAccountDialog call; MSG_ACCOUNT_OK is sent only from that
	 * dialog's confirm button, so the field is set when that message dismisses it.
	 */
	private Dialog accountDlg;

	/**
	 * Created with the activity on the main thread, so handleMessage runs there; what is the
	 * message kind, arg1 a string resource id and obj the account for MSG_ACCOUNT_OK.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (loadingDlg != null) {
				loadingDlg.dismiss();
			}
			switch (msg.what) {
			case MSG_LOGIN_SUCCESS:
				//登陆成功，打开物联网推送
				Intent pushIntent = new Intent(LoginActivity.this, pushService.class);
				// Stopped first, then started, so the start comes after any instance still running
				// from an earlier login has been asked to stop.
				stopService(pushIntent);
				startService(pushIntent);
				//跳转首页
				startActivity(new Intent(LoginActivity.this, HomeActivity.class));
				// Finishing means Back on the home screen does not lead back to login.
				finish();
				break;
			case MSG_ACCOUNT_OK:
				accountDlg.dismiss();
				// The account just registered or reset is put into the login form and the password
				// cleared, so the user types the new one; the case then falls through to show arg1
				// as a toast.
				edtAccount.setText((String) msg.obj);
				edtPwd.setText("");
				// 继续提示
			case MSG_TOAST:
				// arg1 is passed as a string resource id, so makeText loads the text itself.
				Toast.makeText(LoginActivity.this, msg.arg1, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		userEngine = BeanFactory.getEngineImpl(UserEngine.class, this);
		commonEngine = BeanFactory.getEngineImpl(CommonEngine.class, this);
		edtAccount = (EditText) findViewById(R.id.login_edt_account);
		edtPwd = (EditText) findViewById(R.id.login_edt_pwd);
		cbRemember = (CheckBox) findViewById(R.id.login_cb_remember);
		cbAuto = (CheckBox) findViewById(R.id.login_cb_auto);

		// The same preference file is written on login success and read by MyApplication for the
		// language.
		SharedPreferences sp = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
		// KEY_USER_ID is the account as typed; USER_ID, written on login, is the id the server
		// returned.
		edtAccount.setText(sp.getString("KEY_USER_ID", ""));
		cbRemember.setChecked(sp.getBoolean("REMEMBER_PASSWORD", false));
		cbAuto.setChecked(sp.getBoolean("LOGIN_AUTO", false));
		// The password is saved on every successful login but only filled in here when remember
		// was chosen.
		if (cbRemember.isChecked()) {
			edtPwd.setText(sp.getString("KEY_USER_PSW", ""));
		}
		// 自动登录需要记住密码
		cbAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					cbRemember.setChecked(true);
				}
			}
		});
		cbRemember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					cbAuto.setChecked(false);
				}
			}
		});
	}

	public void login(View view) {
		// The account is trimmed but the password is taken exactly as typed; both are copied into
		// finals for the worker thread.
		final String account = edtAccount.getText().toString().trim();
		final String pwd = edtPwd.getText().toString();
		final boolean isRemberPwd = cbRemember.isChecked();
		final boolean isLoginAuto = cbAuto.isChecked();
		if (account.length() == 0 || pwd.length() == 0) {
			Toast.makeText(this, R.string.login_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		showLoading();
		new Thread() {
			public void run() {
				// Blocking network call: null means no answer (login_loginERR), result code 0
				// means success, any other code a refused login (login_loginFail).
				LoginResult result = userEngine.login(account, pwd);
				if (null == result) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_TOAST, R.string.login_loginERR, 0));
				} else if (result.getResultCode() == 0) {
					//登录成功
					Config.deviceList.clear();
					SharedPreferences.Editor editor = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND).edit();
					editor.putString("USER_ID", result.getUserId());
					editor.putString("KEY_USER_ID", account);
					editor.putString("KEY_USER_PSW", pwd);
					editor.putBoolean("REMEMBER_PASSWORD", isRemberPwd);
					editor.putBoolean("LOGIN_AUTO", isLoginAuto);
					editor.putBoolean("isLogoff", false);
					// commit writes synchronously on this worker thread, so the choices are saved
					// before HomeActivity opens.
					editor.commit();
					Config.deviceList.addAll(result.getDevices());
					mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_SUCCESS));
				} else {
					//账号或密码错误
					mhandler.sendMessage(mhandler.obtainMessage(MSG_TOAST, R.string.login_loginFail, 0));
				}
			}
		}.start();
	}

	public void register(View view) {
		showAccountDialog(false);
	}

	public void forgetPassword(View view) {
		showAccountDialog(true);
	}

	public void selCountry(View view) {
		startActivity(new Intent(this, SelCountryActivity.class));
	}

	/**
	 * 注册或重置密码的对话框；重置密码时先获取并校验验证码
	 */
	private void showAccountDialog(final boolean isReset) {
		accountDlg = new Dialog(this);
		accountDlg.setTitle(isReset ? R.string.login_forget : R.string.login_register);
		accountDlg.setContentView(R.layout.dialog_account);
		final EditText edtAcc = (EditText) accountDlg.findViewById(R.id.account_edt_account);
		final EditText edtCode = (EditText) accountDlg.findViewById(R.id.account_edt_code);
		final EditText edtNewPwd = (EditText) accountDlg.findViewById(R.id.account_edt_pwd);
		edtAcc.setText(edtAccount.getText());
		// The verification code row appears only when resetting; registering needs just account
		// and password.
		accountDlg.findViewById(R.id.account_v_code).setVisibility(isReset ? View.VISIBLE : View.GONE);
		if (isReset) {
			edtNewPwd.setHint(R.string.login_new_password);
		}
		accountDlg.findViewById(R.id.account_txv_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String account = edtAcc.getText().toString().trim();
				if (account.length() == 0) {
					Toast.makeText(LoginActivity.this, R.string.login_fill_all, Toast.LENGTH_SHORT).show();
					return;
				}
				// No loading dialog is shown for sending a code; the outcome comes back only as a
				// toast: network error when null, sent on code 0, otherwise send failed.
				new Thread() {
					public void run() {
						BaseResult result = commonEngine.sendVerificationCode(account);
						int text = result == null ? R.string.network_connectERR
								: result.getResultCode() == 0 ? R.string.login_code_sent : R.string.login_code_send_fail;
						mhandler.sendMessage(mhandler.obtainMessage(MSG_TOAST, text, 0));
					}
				}.start();
			}
		});
		accountDlg.findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accountDlg.dismiss();
			}
		});
		accountDlg.findViewById(R.id.login_txv_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String account = edtAcc.getText().toString().trim();
				final String code = edtCode.getText().toString().trim();
				final String pwd = edtNewPwd.getText().toString();
				// The code is required only for a reset.
				if (account.length() == 0 || pwd.length() == 0 || (isReset && code.length() == 0)) {
					Toast.makeText(LoginActivity.this, R.string.login_fill_all, Toast.LENGTH_SHORT).show();
					return;
				}
				showLoading();
				new Thread() {
					public void run() {
						BaseResult result;
						int fail;
						// A reset needs two steps: the code is confirmed first, and only if that
						// returns code 0 is resetPassword called, with fail switched to
						// login_reset_fail. A wrong code ends with login_code_wrong; no answer at
						// either step ends with network_connectERR.
						if (isReset) {
							result = commonEngine.confirmVerificationCode(account, code);
							fail = R.string.login_code_wrong;
							if (result != null && result.getResultCode() == 0) {
								// key为新密码，check为验证码
								result = userEngine.resetPassword(account, pwd, code);
								fail = R.string.login_reset_fail;
							}
						} else {
							result = userEngine.register(account, pwd);
							fail = R.string.login_register_fail;
						}
						if (result == null) {
							mhandler.sendMessage(mhandler.obtainMessage(MSG_TOAST, R.string.network_connectERR, 0));
						} else if (result.getResultCode() == 0) {
							// arg1 picks the success text for the falling-through toast and obj
							// carries the account back to the login form.
							mhandler.sendMessage(mhandler.obtainMessage(MSG_ACCOUNT_OK,
									isReset ? R.string.login_reset_ok : R.string.login_register_ok, 0, account));
						} else {
							mhandler.sendMessage(mhandler.obtainMessage(MSG_TOAST, fail, 0));
						}
					}
				}.start();
			}
		});
		accountDlg.show();
	}

	private void showLoading() {
		// Each call makes a new dialog and replaces the reference, so only the latest one is
		// dismissed by the handler.
		loadingDlg = new LoadingDialog(this, getString(R.string.loading));
		loadingDlg.show();
		// Any key, Back included, closes the dialog and is consumed; the worker thread keeps
		// running and its reply still arrives through mhandler.
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				loadingDlg.dismiss();
				return true;
			}
		});
	}
}
