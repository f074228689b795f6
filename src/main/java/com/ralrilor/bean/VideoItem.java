/*
 * One video's file name and path, serializable so it can be put in an Intent extra, with a
 * selected flag.
 */
package com.ralrilor.bean;

import java.io.Serializable;

/**
 * 一段本地录像: 文件名与路径
 */
public class VideoItem implements Serializable {
	public String videoName;
	public String videoPath;
	private boolean isSelected = false;

	public boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
