/*
 * Holds the integer result code shared by every result type; it is 0 until set.
 */
package com.ralrilor.protocol.result;

/**
 * 结果基类
 * 
 */
public class BaseResult 
{
	public int resultCode;

	public int getResultCode() 
	{
		return resultCode;
	}

	public void setResultCode(int resultCode) 
	{
		this.resultCode = resultCode;
	}

}
