/*
 * Plain holder of a record's name and type strings, both null until their setters are called.
 */
package com.ralrilor.bean;

/**
 * SD卡中的一条记录: 名称与类型(ir / theft / 录像)
 */
public class Picture {
	private String name;
	private String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
