/*
 * Device information result that keeps free and total capacity, PIR, version and theft as strings.
 * Each one stays null until its setter is called.
 */
package com.ralrilor.protocol.result;

/**
 * 设备信息
 * 
 */
public class GetDeviceInfoResult extends BaseResult 
{
	//剩余容量
	private String freeCapacity;
	//总容量
	private String totalCapacity;
	//PIR
	private String pir; 
	//设备版本
	private String version; 
	//报警
	private String theft;
	
	public String getFreeCapacity() 
	{
		return freeCapacity;
	}
	
	public void setFreeCapacity(String freeCapacity) 
	{
		this.freeCapacity = freeCapacity;
	}
	
	public String getTotalCapacity()
	{
		return totalCapacity;
	}
	
	public void setTotalCapacity(String totalCapacity)
	{
		this.totalCapacity = totalCapacity;
	}
	
	public String getPir() 
	{
		return pir;
	}
	
	public void setPir(String pir) 
	{
		this.pir = pir;
	}
	
	public String getVersion() 
	{
		return version;
	}
	
	public void setVersion(String version) 
	{
		this.version = version;
	}

	/**
	 * The theft field is not included in this string.
	 */
	@Override
	public String toString()
	{
		return "GetDeviceInfoResult [freeCapacity=" + freeCapacity
				+ ", totalCapacity=" + totalCapacity + ", pir=" + pir
				+ ", version=" + version + "]";
	}
	
	public String getTheft()
	{
		return theft;
	}
	
	public void setTheft(String theft)
	{
		this.theft = theft;
	}
}
