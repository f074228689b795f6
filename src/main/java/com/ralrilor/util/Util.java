/*
 * Builds an S3 client from the key pair, region and endpoint held in Constants, with path-style
 * access.
 */
package com.ralrilor.util;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

public class Util {

	/**
	 * S3客户端: 服务器(0x3B)给出的密钥、区域与存储主机(AWS_URL_HEAD, 图片也从这里读取), 路径式访问
	 */
	public static AmazonS3Client getS3Client(Context context) {
		AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(Constants.AWS_ID, Constants.AWS_KEY));
		s3.setRegion(Region.getRegion(Constants.BUCKET_REGION));
		s3.setEndpoint(Constants.AWS_URL_HEAD);
		// With path-style access the bucket name goes in the URL path, so the AWS_URL_HEAD host is
		// used as it is.
		s3.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
		return s3;
	}
}
