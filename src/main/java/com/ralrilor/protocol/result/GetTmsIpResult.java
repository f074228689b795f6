/*
 * Holds one TMS IP string, null until setTmsIp is called, along with the inherited result code.
 */
package com.ralrilor.protocol.result;

/**
 * 获取设备的TMS IP
 * 
 */
public class GetTmsIpResult extends BaseResult 
{
	
	private String tmsIp;
	
	
	public String getTmsIp() 
	{
		return tmsIp;
	}
	
	public void setTmsIp(String tmsIp) 
	{
		this.tmsIp = tmsIp;
	}
}
