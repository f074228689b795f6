/*
 * Converts dp to whole pixels for the screen density, rounding half up: 3 dp at density 1.5 gives
 * 5.
 */
package com.ralrilor.util;

import android.content.Context;

public class DensityUtil {

	/**
	 * dp 转为 px
	 */
	public static int dip2px(float dpValue, Context context) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
