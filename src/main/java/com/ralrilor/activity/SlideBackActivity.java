/*
 * Base of the secondary screens: a swipe to the right that starts at the left edge closes the
 * screen, like the back key. It only watches touches, so subclasses set up their window and
 * content as usual.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.view.MotionEvent;

public class SlideBackActivity extends Activity {

	/**
	 * 手指按下的横坐标，-1表示不是从左边缘开始
	 */
	private float downX = -1;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int width = getWindow().getDecorView().getWidth();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX() < width / 10 ? ev.getX() : -1;
			break;
		case MotionEvent.ACTION_UP:
			if (downX >= 0 && ev.getX() - downX > width / 3) {
				downX = -1;
				finish();
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
