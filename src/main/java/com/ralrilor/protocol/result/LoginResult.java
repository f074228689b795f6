/*
 * A login reply: BaseResult plus the user's id and a device list that starts empty, is never null
 * and has no setter, so it is filled through getDevices.
 */
package com.ralrilor.protocol.result;

import com.ralrilor.application.Device;

import java.util.ArrayList;
import java.util.List;

public class LoginResult extends BaseResult
{
	private String userId;
	private List<Device> devices = new ArrayList<Device>();

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public List<Device> getDevices()
	{
		return devices;
	}
}
