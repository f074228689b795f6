/*
 * Groups the VideoItems of one folder under its name, with a selected flag starting false.
 */
package com.ralrilor.bean;

import java.util.List;

/**
 * 一个日期文件夹里的录像
 */
public class VideoBucket {
	public String bucketName;
	public List<VideoItem> videoList;
	private boolean isSelected = false;

	public boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
