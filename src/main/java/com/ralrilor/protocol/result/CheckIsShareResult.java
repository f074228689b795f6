package com.ralrilor.protocol.result;

/**
 * Adds the integer own to the result code; it is 0 until set.
 */
public class CheckIsShareResult extends BaseResult
{
	public int own;

	public int getOwn() 
	{
		return own;
	}

	public void setOwn(int own) 
	{
		this.own = own;
	}
}
