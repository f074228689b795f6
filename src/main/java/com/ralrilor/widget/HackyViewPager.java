/*
 * ViewPager that catches the IllegalArgumentException super.onInterceptTouchEvent can throw and
 * answers false, so the touch is not intercepted.
 */
package com.ralrilor.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager: 页面里的缩放手势可使 onInterceptTouchEvent 抛出 IllegalArgumentException, 这里忽略它
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
