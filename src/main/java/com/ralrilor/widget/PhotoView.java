/*
 * ImageView with only a Context constructor, so not inflatable from layout XML.
 */
package com.ralrilor.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * 大图浏览的图片控件, 缩放由 PhotoViewAttacher 负责
 */
public class PhotoView extends ImageView {

	public PhotoView(Context context) {
		super(context);
	}
}
