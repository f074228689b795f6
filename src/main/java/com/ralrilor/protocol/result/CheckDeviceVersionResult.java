/*
 * A server reply adding one version string to BaseResult.
 */
package com.ralrilor.protocol.result;

public class CheckDeviceVersionResult extends BaseResult
{
	private String version;

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}
}
