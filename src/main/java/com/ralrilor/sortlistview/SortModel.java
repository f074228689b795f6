/*
 * One entry of the country list: its name, its code (id) and the letter it is filed under.
 */
package com.ralrilor.sortlistview;

public class SortModel {

	private String name;
	private String id;
	/**
	 * 显示数据拼音的首字母
	 */
	private String sortLetters;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
