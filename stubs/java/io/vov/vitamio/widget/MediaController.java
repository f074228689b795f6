/*
 * Stand-in for Vitamio's io.vov.vitamio.widget.MediaController: a bar laid into the given container
 * with a play/pause button and a full-screen button (OnControllerClick type 0).
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class MediaController extends FrameLayout {

	public interface OnControllerClick {
		void OnClick(int type);
	}

	private OnControllerClick onControllerClick;
	private VideoView player;
	private final Button playPause;

	public MediaController(Context context, boolean fromXml, View container) {
		super(context);
		LinearLayout bar = new LinearLayout(context);
		playPause = new Button(context);
		playPause.setText("Pause");
		playPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player == null) {
					return;
				}
				if (player.isPlaying()) {
					player.pause();
				} else {
					player.start();
				}
				playPause.setText(player.isPlaying() ? "Pause" : "Play");
			}
		});
		Button fullScreen = new Button(context);
		fullScreen.setText("Full screen");
		fullScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onControllerClick != null) {
					onControllerClick.OnClick(0);
				}
			}
		});
		bar.addView(playPause);
		bar.addView(fullScreen);
		addView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		if (container instanceof ViewGroup) {
			((ViewGroup) container).addView(this, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public void setOnControllerClick(OnControllerClick l) {
		onControllerClick = l;
	}

	void setPlayer(VideoView player) {
		this.player = player;
	}
}
