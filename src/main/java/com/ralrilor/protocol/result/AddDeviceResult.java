/*
 * A server reply adding an account string to BaseResult.
 */
package com.ralrilor.protocol.result;

public class AddDeviceResult extends BaseResult
{
	private String account;

	public void setAccount(String account)
	{
		this.account = account;
	}
}
