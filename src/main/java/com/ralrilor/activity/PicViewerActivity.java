/*
 * Shows the pictures of a message full screen, starting at "position". The pictures are the
 * local copies (PATH_APP/<key>) of the keys in "urls", which DetailImageActivity saves as it
 * shows them; the pager itself is PicActivity's.
 */
package com.ralrilor.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ralrilor.bean.ImageItem;

import java.util.ArrayList;

public class PicViewerActivity extends PicActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		ArrayList<ImageItem> list = new ArrayList<ImageItem>();
		for (String key : intent.getStringArrayListExtra("urls")) {
			ImageItem item = new ImageItem();
			item.imageId = key.substring(key.lastIndexOf('/') + 1);
			item.imagePath = LoginActivity.PATH_APP + "/" + key;
			list.add(item);
		}
		intent.putExtra("List", list);
		intent.putExtra("Position", intent.getIntExtra("position", 0));
		super.onCreate(savedInstanceState);
	}
}
