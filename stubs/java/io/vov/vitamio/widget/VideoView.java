/*
 * Stand-in for Vitamio's io.vov.vitamio.widget.VideoView: hands on to android.widget.VideoView,
 * taking Vitamio's listener types and controller; a tap shows or hides the controller.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends android.widget.VideoView {

	private MediaController controller;
	private MediaPlayer.OnPreparedListener preparedListener;
	private MediaPlayer.OnBufferingUpdateListener bufferingListener;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(android.media.MediaPlayer mp) {
				final MediaPlayer player = new MediaPlayer(mp);
				mp.setOnBufferingUpdateListener(new android.media.MediaPlayer.OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(android.media.MediaPlayer m, int percent) {
						if (bufferingListener != null) {
							bufferingListener.onBufferingUpdate(player, percent);
						}
					}
				});
				if (preparedListener != null) {
					preparedListener.onPrepared(player);
				}
			}
		});
	}

	public void setMediaController(MediaController controller) {
		this.controller = controller;
		controller.setPlayer(this);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		preparedListener = l;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		bufferingListener = l;
	}

	public void setOnInfoListener(final MediaPlayer.OnInfoListener l) {
		super.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
				return l.onInfo(new MediaPlayer(mp), what, extra);
			}
		});
	}

	public void seekTo(long msec) {
		super.seekTo((int) msec);
	}

	/** Vitamio's layout modes all fit the picture into the view again after its size changed. */
	public void setVideoLayout(int layout, float aspectRatio) {
		// Both arguments are ignored here, whereas Vitamio's VideoView uses the layout mode and
		// the aspect ratio to size the picture.
		requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The stub toggles the controller on every lifted finger, even before playback starts;
		// Vitamio toggles it only in a playback state.
		if (controller != null && ev.getActionMasked() == MotionEvent.ACTION_UP) {
			controller.setVisibility(controller.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
		return true;
	}
}
