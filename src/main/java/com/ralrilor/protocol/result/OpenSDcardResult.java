/*
 * Both lists start empty and are never replaced. Callers fill them through the references the
 * getters return.
 */
package com.ralrilor.protocol.result;

import com.ralrilor.bean.Picture;

import java.util.ArrayList;

public class OpenSDcardResult extends BaseResult 
{
	private ArrayList<Picture> pictures = new ArrayList<Picture>();
	private ArrayList<ArrayList<String>> childData = new ArrayList<ArrayList<String>>();
	       
	/**
	 * Returns the pictures list itself, not a copy, so adding to it changes this result.
	 */
	public ArrayList<Picture> getMessageList()
	{
		return pictures;
	}
	
	public ArrayList<ArrayList<String>> getChildData()
	{
		return childData;
	}
}
