package com.ralrilor.protocol.result;

/**
 * Holds a TMS IP string, null until set, along with the result code.
 */
public class SelCountryResult extends BaseResult
{
	private String tmsIP;

	public String getTmsIP()
	{
		return tmsIP;
	}

	public void setTmsIP(String tmsIP)
	{
		this.tmsIP = tmsIP;
	}
}
