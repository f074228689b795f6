package com.ralrilor.protocol.result;

/**
 * Holds a theft result string, null until set, along with the result code.
 */
public class OpenTheftResult extends BaseResult 
{
	private String theftResult;

	public String getTheftResult()
	{
		return theftResult;
	}

	public void setTheftResult(String theftResult)
	{
		this.theftResult = theftResult;
	}
}
