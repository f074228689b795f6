/*
 * Scans a QR code with the camera, or takes a device ID from the manual-entry screen, and turns
 * the text into one of two flows. A 21-character ID with a known prefix goes to the Wi-Fi setup
 * screen, while scanned text ending in "SHARE" asks the server to add a shared device. The camera
 * starts only after the preview surface exists and the camera permission is granted:
 * surfaceCreated requests the permission, and initCamera opens the driver and creates the
 * CaptureActivityHandler that leads back to handleDecode. Network calls run on plain threads and
 * report only by posting message codes to mhandler, which updates the UI and usually finishes the
 * activity.
 */
package com.ralrilor.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dingbell.ralrilor.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.ralrilor.engine.UserEngine;
import com.ralrilor.protocol.result.AddShareDeviceResult;
import com.ralrilor.protocol.result.BaseResult;
import com.ralrilor.util.BeanFactory;
import com.ralrilor.zxing.CameraManager;
import com.ralrilor.zxing.CaptureActivityHandler;
import com.ralrilor.zxing.InactivityTimer;
import com.ralrilor.zxing.ViewfinderView;

import java.io.IOException;
import java.util.Vector;

/**
 * Scans a device QR code with the camera, or takes a device ID entered by hand,
 * and then starts adding the device or requesting a share of it.
 */
public class MipCaptureActivity extends Activity implements Callback {
	/**
	 * Message codes that the worker threads post to mhandler; both handleDecode overloads also
	 * post MSG_LOGIN_SUCCESS directly once an ID passes validation.
	 */
	private static final int MSG_ADD_SUCCESS = 1;
	private static final int MSG_ADD_ERR = 2;
	private static final int MSG_ADD_ERR0 = 3;
	private static final int MSG_LOGIN_ERR = 4;
	private static final int MSG_LOGIN_SUCCESS = 5;
	private static final int MSG_LOGIN_FAIL = 6;
	private static final int MSG_SHARE_SUCCESS = 7;
	private static final int MSG_SHARE_FAIL = 8;
	private static final int MSG_SHARE_OVER = 9;
	private static final int MSG_NO_ADMIN = 10;
	private static final int MSG_HAVE_DEVICE = 11;

	private InactivityTimer inactivityTimer;
	protected Object camera;
	/**
	 * "00" means no recognized prefix, and both handleDecode overloads reject a result while
	 * devType is still "00".
	 */
	private String devType = "00";

	public void back(View view) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_capture);
		userEngine = BeanFactory.getEngineImpl(UserEngine.class, this);

		// 初始化 CameraManager
		CameraManager.init(getApplication());
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);

		// hasSurface starts false, so the first onResume installs the surface callback instead of
		// opening the camera before a surface exists.
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are bound again on every resume; the manual-entry screen uses request code 1,
		// and its ID returns through onActivityResult as the "deviceID" extra.
		handImage = findViewById(R.id.hand);
		handImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivityForResult(new Intent(MipCaptureActivity.this,
						HandActivity.class), 1);
			}
		});
		flashImage = findViewById(R.id.flashlight);
		flashImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_CAMERA_FLASH)) {
					// 判断设备是否支持闪光灯
					Toast.makeText(getApplicationContext(),
							getString(R.string.no_flashlight),
							Toast.LENGTH_SHORT).show();
				} else if (CameraManager.get().IsLight()) {
					// 关闭闪光灯
					CameraManager.get().closeLight();
					((ImageView) findViewById(R.id.flashlight_img))
							.setImageResource(R.drawable.falsh_light_off);
				} else {
					// 开启闪光灯
					CameraManager.get().openLight();
					((ImageView) findViewById(R.id.flashlight_img))
							.setImageResource(R.drawable.falsh_light_on);
				}
			}
		});

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. 如果是显示过的将直接 调用 initCamera()
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The beep plays only in normal ringer mode; silent or vibrate mode leaves playBeep false,
		// so initBeepSound creates no player, but vibration stays on.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The decode handler stops before the camera driver closes, and it is nulled so that
		// initCamera builds a new one after the next resume.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	public void goback(View view) {
		finish();
	}

	private UserEngine userEngine;

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// With no returned Intent the scanner simply keeps running.
		if (data != null) {
			String deviceID = data.getStringExtra("deviceID");
			handleDecode(deviceID);
		}
	}

	/**
	 * Validates a manually entered ID. First it rejects any text that contains, anywhere, the ID
	 * of a device already in Config.deviceList. It then requires 21 characters and an "ML" or "MY"
	 * prefix. Example: "ML" plus 19 more characters sets devType to "01" and posts
	 * MSG_LOGIN_SUCCESS, while a 16-character ID finishes with a toast. Unlike the scan overload,
	 * this path has no "SHARE" branch.
	 */
	public void handleDecode(String result) {
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();
		this.resultString = result;
		for (int i = 0; i < com.ralrilor.application.Config.deviceList.size(); i++) {
			if (resultString.contains(com.ralrilor.application.Config.deviceList
					.get(i).getID())) {
				Toast.makeText(this, R.string.send_requestErr,
						Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}
		// 判断结果是否有效     必须为设置ID    且为指定设备
		if (TextUtils.isEmpty(resultString)) {
			Toast.makeText(this, R.string.scan_input_deviceid,
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			if (resultString.startsWith("ML")) {
				devType = "01";
			} else if (resultString.startsWith("MY")) {
				devType = "02";
			}
			Log.i("url", resultString);
			if (resultString.length() == 21 && !devType.equals("00")) {
				mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_SUCCESS));
			} else {
				Toast.makeText(this, R.string.scan_input_deviceid,
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	/**
	 * Handler scan result
	 * 
	 * @param result
	 */
	public void handleDecode(Result result, Bitmap barcode) {
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();
		// For a scan, format is checked before duplicates. A 21-character text with a known prefix
		// is matched against the device list and then sent to setup. Any other text with a known
		// prefix that ends in "SHARE" goes to register2. Example: a 21-character ID followed by
		// "SHARE" is 26 characters long, so it fails the length test and reaches register2, which
		// keeps the first 21 characters.
		resultString = result.getText();
		// 判断结果是否有效     必须为设置ID    且为指定设备
		if (TextUtils.isEmpty(resultString)) {
			Toast.makeText(this, R.string.scan_gateway_qr, Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {
			if (resultString.startsWith("ML")) {
				devType = "01";
			} else if (resultString.startsWith("MY")) {
				devType = "02";
			}
			Log.i("url", resultString);
			if (resultString.length() == 21 && !devType.equals("00")) {
				for (int i = 0; i < com.ralrilor.application.Config.deviceList
						.size(); i++) {
					if (resultString
							.contains(com.ralrilor.application.Config.deviceList
									.get(i).getID())) {
						Toast.makeText(this, R.string.send_requestErr,
								Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
				}
				mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_SUCCESS));
			} else if (resultString.endsWith("SHARE")
					&& !devType.equals("00")) {
				register2(resultString);
			} else {
				Toast.makeText(this, R.string.scan_gateway_qr,
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	// 处理后台线程返回的结果
	@SuppressLint("HandlerLeak")
	private Handler mhandler = new Handler() {
		// The handler is created with the activity, so it handles messages on the main thread, and
		// all dialogs, toasts and navigation happen here. Every case dismisses any loading dialog.
		// All cases except MSG_ADD_ERR0 and MSG_LOGIN_SUCCESS show a toast and finish.
		// MSG_ADD_ERR0 follows result code 0 from register2 and keeps the activity open to offer a
		// share request to owner.
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case MSG_ADD_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this, R.string.add_err,
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_ADD_ERR0:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				check_share_tips();
				break;
			case MSG_LOGIN_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this, R.string.connect_err,
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_LOGIN_FAIL:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this,
						R.string.login_loginERR, Toast.LENGTH_SHORT).show();
				finish();
				break;
			// The full accepted text is passed as devid, together with devType and isFirst true,
			// and the activity then finishes so that back does not return to the scanner.
			case MSG_LOGIN_SUCCESS:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Intent intent2 = new Intent(MipCaptureActivity.this,
						ManagerWiFiPromptActivity.class);
				intent2.putExtra("devid", resultString);
				intent2.putExtra("devType", devType);
				intent2.putExtra("isFirst", true);
				startActivity(intent2);
				finish();

				break;
			case MSG_SHARE_SUCCESS:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this, R.string.send_requestOk,
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_SHARE_FAIL:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this,
						R.string.send_requestErr, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_SHARE_OVER:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this, R.string.share_over,
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_NO_ADMIN:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this, R.string.no_administrator,
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_HAVE_DEVICE:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this,
						R.string.send_requestErr, Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
		}
	};
	/**
	 * Holds the last accepted scan or entry, shared by handleDecode, the worker threads and
	 * mhandler.
	 */
	private String resultString;
	/**
	 * Written by register2's thread on result code 0 and read by check_share_tips to name who
	 * added the device.
	 */
	private String owner;

	/**
	 * The dialog cannot be cancelled, so the user must choose. Cancel finishes the activity.
	 * Confirm calls requestShareDevice on a new thread and maps result code 0 to MSG_SHARE_SUCCESS,
	 * 3 to MSG_SHARE_OVER, any other code to MSG_SHARE_FAIL, and a null result to MSG_LOGIN_ERR.
	 */
	private void check_share_tips() {
		View vDlg = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.alt_dlg_request_share, null);
		TextView mtextview = (TextView) vDlg.findViewById(R.id.dialog_text);
		mtextview.setText(getString(R.string.camera_addby_other1) + " "
				+ owner + getString(R.string.camera_addby_other2));
		final AlertDialog altDlgShare = new AlertDialog.Builder(this).create();
		altDlgShare.setCancelable(false);
		if (!isFinishing()) {
			altDlgShare.show();
		}
		// The custom layout is set only after show, so that the AlertDialog's own content setup on
		// show does not replace it.
		altDlgShare.getWindow().setContentView(vDlg);
		altDlgShare.getWindow()
				.findViewById(R.id.altdlgrequestshare_txv_cancel)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						altDlgShare.dismiss();
						finish();
					}
				});
		altDlgShare.getWindow().findViewById(R.id.altdlgrequestshare_txv_sure)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						altDlgShare.dismiss();
						showLoading("");
						new Thread() {
							public void run() {
								String devId;
								// The share request sends at most 21 characters: a 26-character
								// "...SHARE" text sends characters 0 to 20, while a shorter text
								// is sent whole.
								if (resultString.length() > 21) {
									devId = resultString.substring(0, 21);
								} else {
									devId = resultString;
								}

								BaseResult result = userEngine
										.requestShareDevice(devId, owner);
								if (result == null) {
									mhandler.sendMessage(mhandler
											.obtainMessage(MSG_LOGIN_ERR));
								} else {
									int ret = result.getResultCode();
									if (ret == 0) {
										mhandler.sendMessage(mhandler
												.obtainMessage(MSG_SHARE_SUCCESS));
									} else if (2 == ret) {
										mhandler.sendMessage(mhandler
												.obtainMessage(MSG_SHARE_FAIL));
									} else if (3 == ret) {
										mhandler.sendMessage(mhandler
												.obtainMessage(MSG_SHARE_OVER));
									} else {
										mhandler.sendMessage(mhandler
												.obtainMessage(MSG_SHARE_FAIL));
									}
								}
							}
						}.start();
					}
				});

	}

	/**
	 * The parameter shadows the field of the same name, so the thread uses the value passed in. A
	 * null result posts the connection error. Result code 0 stores owner and leads to the share
	 * prompt. Code 3 maps to MSG_HAVE_DEVICE, 4 maps to MSG_NO_ADMIN, and 2 or any other code maps
	 * to MSG_ADD_ERR.
	 */
	private void register2(final String resultString) {
		showLoading("");
		new Thread() {
			public void run() {
				String devId = resultString.length() > 21 ? resultString.substring(0, 21) : resultString;
				AddShareDeviceResult result = userEngine
						.newAddShareDevice(devId);
				if (result == null) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_ERR));
				} else {
					int ret = result.getResultCode();
					if (ret == 0) {
						owner = result.getOwner();
						mhandler.sendMessage(mhandler
								.obtainMessage(MSG_ADD_ERR0));
					} else if (2 == ret) {
						mhandler.sendMessage(mhandler.obtainMessage(MSG_ADD_ERR));
					} else if (3 == ret) {
						mhandler.sendMessage(mhandler.obtainMessage(MSG_HAVE_DEVICE));
					} else if (4 == ret) {
						mhandler.sendMessage(mhandler.obtainMessage(MSG_NO_ADMIN));
					}else {
						mhandler.sendMessage(mhandler.obtainMessage(MSG_ADD_ERR));
					}
				}

			}
		}.start();

	}

	/**
	 * 显示loading
	 * 
	 * @param msg
	 */
	private void showLoading(String msg) {
		// Each call replaces loadingDlg. Any key press, back included, dismisses it and consumes
		// the key, but the worker thread keeps running and its message still reaches mhandler.
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		loadingDlg.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				loadingDlg.dismiss();
				return true;
			}
		});
	}

	/**
	 * 初始化相机
	 * 
	 * @param surfaceHolder
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {

		// Any IOException or RuntimeException while opening the camera is treated as a permission
		// problem: the settings hint is shown and no decode handler is created.
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			permissionHint();
			return;
		} catch (RuntimeException e) {
			permissionHint();
			return;
		}
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}

	}

	/**
	 * Only permission[0] is checked. On API 23 and later, a missing grant defers initCamera to
	 * onRequestPermissionsResult; otherwise the camera opens at once. Request code 123 must match
	 * the value tested there.
	 */
	private void requestPermission(String[] permission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int requestCode = 123;
			int i = checkSelfPermission(permission[0]);
			if (i != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(permission, requestCode);
			} else {
				initCamera(surfaceHolder);
			}
		} else {
			initCamera(surfaceHolder);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 123
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			// 请求被中断时 grantResults 为空
			if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				permissionHint();

			} else {
				initCamera(surfaceHolder);
			}
		}
	}

	/**
	 * The settings choice opens the general settings screen below API 23 and this app's details
	 * page otherwise, then finishes. If starting settings throws, finish is skipped and the
	 * activity stays open.
	 */
	private void permissionHint() {
		final AlertDialog mDialog;
		mDialog = new AlertDialog.Builder(MipCaptureActivity.this).create();
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.getWindow().setContentView(R.layout.dialog_camera_permission_hint);
		mDialog.getWindow().findViewById(R.id.login_txv_set)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mDialog.dismiss();
						int apiLevel = Integer.valueOf(android.os.Build.VERSION.SDK);
						try {
							if (apiLevel < Build.VERSION_CODES.M) {
								Intent intent = new Intent(
										Settings.ACTION_SETTINGS);
								startActivity(intent);
								finish();
							} else {
								Uri packageURI = Uri.parse("package:"
										+ getPackageName());
								Intent intent = new Intent(
										Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
										packageURI);
								startActivity(intent);
								finish();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
		mDialog.getWindow().findViewById(R.id.login_txv_cancel)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mDialog.dismiss();
						finish();
					}
				});

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The hasSurface guard stops a repeated callback from asking twice. requestPermission
		// reads the surfaceHolder field already set in onResume from the same view.
		if (!hasSurface) {
			hasSurface = true;
			final String[] PermissionString = {
					Manifest.permission.CAMERA
			};
			requestPermission(PermissionString);
			surfaceHolder = holder;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * The decode handler returned here is null while paused or before the camera opens.
	 */
	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	private static final long VIBRATE_DURATION = 200L;

	private CaptureActivityHandler handler;
	private SurfaceHolder surfaceHolder;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private ViewfinderView viewfinderView;
	private boolean hasSurface;
	private boolean playBeep;
	private boolean vibrate;
	private MediaPlayer mediaPlayer;
	private View handImage;
	private View flashImage;
	private LoadingDialog loadingDlg;

	private void initBeepSound() {
		// The player is built only once, and only when beeping is allowed. If loading the raw beep
		// fails, mediaPlayer stays null and playBeepSoundAndVibrate skips the sound.
		if (playBeep && mediaPlayer == null) {
			// Play the beep on the music stream.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	private static final float BEEP_VOLUME = 0.10f;

	/**
	 * Vibration does not depend on the ringer mode and lasts VIBRATE_DURATION, 200 ms.
	 */
	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final OnCompletionListener beepListener = new OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};

}
