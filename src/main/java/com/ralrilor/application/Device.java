/*
 * A plain holder for one device's identifiers, owner, type, binding, gateway, status and key, all
 * kept as strings. Only setNAME transforms its input; every other setter stores the value
 * unchanged.
 */
package com.ralrilor.application;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Device {
	private String id;
	private String name;
	private String did;
	private String own;
	private String devtype;
	
	private String bind;
	private String gateway;
	private String devstatus;
	
	private  String devKey ;
	
	
	public void setID(String id)
	{
		this.id=id;
	}
	public String getDevKey()
	{
		return this.devKey;
	}
	
	public void setDevKey(String devKey)
	{
		this.devKey=devKey;
	}
	
	
	public void setNAME(String name)
	{
		try {
			// URL-decodes the name as gb2312, so "a+b" becomes "a b" and %xx escapes become bytes.
			// A malformed % escape throws IllegalArgumentException out of this setter. An
			// unsupported charset keeps the raw name.
			name=URLDecoder.decode(name,"gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		this.name=name;
	}
	
	public void setDID(String did)
	{
		this.did=did;
	}
	
	public void setOWN(String own)
	{
		this.own=own;
	}
	public void setTYPE(String devtype)
	{
		this.devtype=devtype;
	}
	
	public void setBIND(String bind)
	{
		this.bind=bind;
	}	
	
	public void setGATE(String gateway)
	{
		this.gateway=gateway;
	}
	
	public void setSTATUS(String devstatus)
	{
		this.devstatus=devstatus;
	}
	
	
	public String getNAME()
	{
		return this.name;
	}
	
	
	public String getID()
	{
		return this.id;
	}
	public String getDID()
	{
		return this.did;
	}
	public String getTYPE()
	{
		return this.devtype;
	}	
	
	public String getBIND()
	{
		return this.bind;
	}
	public String getGATE()
	{
		return this.gateway;
	}	
	public String getSTATUS()
	{
		return this.devstatus;
	}
	public String getOWN()
	{
		return this.own;
	}
}
