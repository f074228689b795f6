/*
 * Drawn over the camera preview: darkens all but a centred square where the code should be held,
 * frames it and moves a scanning line through it.
 */
package com.ralrilor.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * The frame is recomputed from the view size on each draw, so it follows size changes without
 * extra state.
 */
public final class ViewfinderView extends View {

	private final Paint paint = new Paint();
	/**
	 * -1 is above any frame top, so the first draw starts the line at the top.
	 */
	private int slideTop = -1;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// For 1080 × 1920 the side is 675 and the frame is left 202, top 622, right 877, bottom
		// 1297.
		int side = Math.min(width, height) * 5 / 8;
		Rect frame = new Rect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x60000000);
		// Four rectangles that do not overlap cover the area outside the frame, so the dimming is
		// even.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(Color.GREEN);
		canvas.drawRect(frame, paint);

		// The line wraps to the top after passing the bottom.
		if (slideTop < frame.top || slideTop >= frame.bottom) {
			slideTop = frame.top;
		}
		canvas.drawLine(frame.left, slideTop, frame.right, slideTop, paint);
		slideTop += 5;
		// Each draw schedules the next one 20 ms later, redrawing only the frame, so the line
		// moves 5 px per step while the view is drawn.
		postInvalidateDelayed(20, frame.left, frame.top, frame.right, frame.bottom);
	}

	/**
	 * Redraws the whole view, not only the frame area.
	 */
	public void drawViewfinder() {
		invalidate();
	}
}
