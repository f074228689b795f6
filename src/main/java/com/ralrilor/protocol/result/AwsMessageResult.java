/*
 * A server reply extending BaseResult with storage settings the server supplies: access key id,
 * secret key, bucket name, domain name and region, each a plain string with getter and setter,
 * null until set.
 */
package com.ralrilor.protocol.result;

public class AwsMessageResult extends BaseResult
{
	private String awsAccessKeyId;
	private String awsSecretAccessKey;
	private String awsBucketName;
	private String domainName;
	private String region;

	public String getAwsAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAwsAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}

	public String getAwsSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	public void setAwsSecretAccessKey(String awsSecretAccessKey)
	{
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAwsBucketName()
	{
		return awsBucketName;
	}

	public void setAwsBucketName(String awsBucketName)
	{
		this.awsBucketName = awsBucketName;
	}

	public String getDomainName()
	{
		return domainName;
	}

	public void setDomainName(String domainName)
	{
		this.domainName = domainName;
	}

	public String getRegion()
	{
		return region;
	}

	public void setRegion(String region)
	{
		this.region = region;
	}
}
