/*
 * One picture's file name and full path, serializable so a list of them can travel in an Intent
 * extra.
 */
package com.ralrilor.bean;

import java.io.Serializable;

/**
 * 一张本地图片: 文件名与路径
 */
public class ImageItem implements Serializable {
	public String imageId;
	public String imagePath;
	private boolean isSelected = false;

	public boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
