/*
 * A server reply adding the owner string to BaseResult.
 */
package com.ralrilor.protocol.result;

public class AddShareDeviceResult extends BaseResult
{
	private String owner;

	public String getOwner()
	{
		return owner;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}
}
