/*
 * Plays the stream URL from the "path" extra in a Vitamio VideoView, with a spinner and rate
 * labels while it buffers. A controller button and the back key switch between a 300dp portrait
 * frame and a landscape full-screen frame, with isPortrait tracking which one is active. The pause
 * and resume callbacks keep the playback position across pauses. On destroy, playback stops and a
 * "vitamiofail" flag is stored as false.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dingbell.ralrilor.R;
import com.ralrilor.util.DensityUtil;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

public class VideoActivity extends Activity implements MediaPlayer.OnInfoListener,
		MediaPlayer.OnBufferingUpdateListener {

	private TextView downloadRateView, loadRateView;
	private VideoView mVideoView;
	private ProgressBar pb;
	private String path;
	private MediaController mc;
	private FrameLayout fl_controller;
	private Uri uri;
	/**
	 * True while the controller frame has its portrait layout; the controller click and the back
	 * key both flip it.
	 */
	boolean isPortrait = true;
	/**
	 * Playback position in milliseconds saved in onPause; 0 means there is nothing to restore.
	 */
	private long mPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("vitamio", "onCreate");
		setContentView(R.layout.activity_vitamio);
		Vitamio.isInitialized(this);
		init();
	}

	private void init() {
		path = getIntent().getStringExtra("path");
		mVideoView = (VideoView) findViewById(R.id.buffer);
		fl_controller = (FrameLayout) findViewById(R.id.fl_controller);
		pb = (ProgressBar) findViewById(R.id.probar);
		downloadRateView = (TextView) findViewById(R.id.download_rate);
		loadRateView = (TextView) findViewById(R.id.load_rate);

		// With no path, no URI, controller or listeners are set up.
		if (path != null && !path.isEmpty()) {
			uri = Uri.parse(path);
			mVideoView.setVideoURI(uri);
			mc = new MediaController(this, true, fl_controller);
			mc.setOnControllerClick(new MediaController.OnControllerClick() {

				@Override
				public void OnClick(int type) {
					if (type == 0) {
						if (isPortrait) {
							int resourceId = getResources()
									.getIdentifier("status_bar_height",
											"dimen", "android");
							if (resourceId > 0) {
								getResources()
										.getDimensionPixelSize(resourceId);
							}

							// Width and height are swapped because the screen is about to rotate.
							// Example: a 1080×1920 portrait display gives a frame 1920 wide and
							// 1080 high for landscape.
							LinearLayout.LayoutParams fl_lp = new LinearLayout.LayoutParams(
									getHeightPixel(VideoActivity.this),
									getWidthPixel(VideoActivity.this));
							fl_controller.setLayoutParams(fl_lp);
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							mVideoView.setVideoLayout(1, 0);
							isPortrait = false;
						} else {
							LinearLayout.LayoutParams fl_lp = new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									DensityUtil.dip2px(300, VideoActivity.this));
							fl_lp.gravity = Gravity.CENTER_VERTICAL;
							fl_controller.setLayoutParams(fl_lp);
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							mVideoView.setVideoLayout(1, 0);
							isPortrait = true;
						}
					}
				}
			});
			mVideoView.setMediaController(mc);
			mc.setVisibility(View.GONE);
			mVideoView.requestFocus();

			mVideoView.setOnInfoListener(this);
			mVideoView.setOnBufferingUpdateListener(this);
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					// 设置播放速度
					mediaPlayer.setPlaybackSpeed(1.0f);
				}
			});
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			// Pauses only if already playing, so a buffering start before playback begins does not
			// show the spinner.
			if (mVideoView.isPlaying()) {
				mVideoView.pause();
				pb.setVisibility(View.VISIBLE);
				downloadRateView.setText("");
				loadRateView.setText("");
				downloadRateView.setVisibility(View.VISIBLE);
				loadRateView.setVisibility(View.VISIBLE);
			}
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			// Resumes unconditionally when buffering ends and hides all the buffering indicators.
			mVideoView.start();
			pb.setVisibility(View.GONE);
			downloadRateView.setVisibility(View.GONE);
			loadRateView.setVisibility(View.GONE);
			break;

		case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
			// Shows extra as the download rate, for example 250 becomes "250kb/s  ".
			downloadRateView.setText("" + extra + "kb/s" + "  ");
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In landscape, back restores the portrait frame and is consumed, so the activity stays
		// open; in portrait it is handled as usual and finishes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (isPortrait == false)) {
			LinearLayout.LayoutParams fl_lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					DensityUtil.dip2px(300, VideoActivity.this));
			fl_lp.gravity = Gravity.CENTER_VERTICAL;
			fl_controller.setLayoutParams(fl_lp);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			mVideoView.setVideoLayout(1, 0);
			isPortrait = true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		loadRateView.setText(percent + "%");
	}

	@Override
	protected void onPause() {
		Log.i("vitamio", "onPause");

		mPosition = mVideoView.getCurrentPosition();
		mVideoView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.i("vitamio", "onResume");

		// Seeks only when a position was saved, then clears it so a later resume without a pause
		// does not jump back.
		if (mPosition > 0) {
			mVideoView.seekTo(mPosition);
			mPosition = 0;
		}
		mVideoView.start();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Log.i("vitamio", "onDestroy");

		mVideoView.stopPlayback();

		SharedPreferences sp = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("vitamiofail", false);
		// commit writes the flag synchronously, before the activity is torn down.
		edit.commit();
		super.onDestroy();
	}

	/**
	 * Reads the default display's current metrics, so the value follows the present orientation.
	 */
	@SuppressWarnings("deprecation")
	public int getHeightPixel(Activity context) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		return displayMetrics.heightPixels;
	}

	@SuppressWarnings("deprecation")
	public int getWidthPixel(Activity context) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);

		return displayMetrics.widthPixels;
	}

	/**
	 * Uses the top edge of the window's visible frame, which is the space the status bar takes
	 * above it.
	 */
	public int getStatusBarHeight(Activity context) {
		Rect frame = new Rect();
		context.getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;

		return statusBarHeight;
	}

}
