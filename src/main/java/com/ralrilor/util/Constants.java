/*
 * Holds AWS settings in mutable static fields: a Cognito pool id and region, bucket name, access
 * id and key, URL prefix, and bucket region.
 */
package com.ralrilor.util;

import com.amazonaws.regions.Regions;

public class Constants {

    public static String COGNITO_POOL_ID = "CHANGE_ME"; 
    public static String COGNITO_POOL_REGION = "CHANGE_ME";
    public static String BUCKET_NAME = "";
    public static String AWS_ID = "";
    public static String AWS_KEY = "";
    public static String AWS_URL_HEAD = "";

    /**
     * Uses the AWS SDK Regions enum and is set to CN_NORTH_1.
     */
    public static Regions BUCKET_REGION = Regions.CN_NORTH_1;
}
