/*
 * Callback delivering a loaded bitmap together with its path and target view.
 */
package com.ralrilor.bean;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface OnImageDownload {
	public void onDownloadSucc(Bitmap bmp,String path,ImageView imageview);
}
