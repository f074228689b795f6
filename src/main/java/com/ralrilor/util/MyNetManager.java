/*
 * Wraps the platform WifiManager and ConnectivityManager behind one eagerly created shared
 * instance, which callers obtain with getInstance. setContext must run first: it stores the
 * context and fetches the WifiManager that getWifiList, openWifi, isWifiOpen and getConnecteApSSID
 * use without a null check. isNetworkAvailable also reads the stored context directly.
 * Connectivity queries ask the system service on each call instead of caching state, and the
 * check-over flag is read and written only through synchronized private accessors.
 */
package com.ralrilor.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Description：网络管理 
 * 
 */
public class MyNetManager { 
    private Context mContext;
    private boolean mCheckOverFlag;
    private Handler mHandler;
    private WifiManager mWifiManager;
    private int mCheckTimes; 
    private final int AP_OPEN_SUCCESS = 3;
    private final int AP_OPEN_SUCCESS_SDK10 = 13;
    private final int MAX_CHECK_AP_TIMES = 30;
    /**
     * Created when the class loads, so every getInstance call returns this same object and the
     * stored context is shared by all callers.
     */
    private static MyNetManager mNetManager = new MyNetManager();
    private MyNetManager(){
     
    } 
    /**
     * Must be called before the WifiManager-based methods; a later call replaces both the stored
     * context and the manager.
     */
    public void setContext(Context context){
        mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        mContext = context;
    }
    
    public static MyNetManager getInstance(){
        return mNetManager;
    } 
    
    /**
     * Builds a fresh list on each call from the last scan results, keeping only each SSID with its
     * quotes removed. Two access points with the same name give two entries with that name, and a
     * null scan result gives an empty list.
     */
    public List<MyWifiAP> getWifiList(){
        List<ScanResult> scanRes = mWifiManager.getScanResults();
        List<MyWifiAP> mApList = new ArrayList<MyWifiAP>();
        if(scanRes != null){
	        Iterator<ScanResult> it = scanRes.iterator();
	        while(it.hasNext()){
	            ScanResult sr = it.next();
	            MyWifiAP ap = new MyWifiAP(sr.SSID);
	            mApList.add(ap);
	        }
        }
        
        return mApList;
    }
    
    public void openWifi(){
        mWifiManager.setWifiEnabled(true);
    }
    
    public boolean isWifiOpen(){
        return mWifiManager.isWifiEnabled();
    }
    
    /**
     * 判断网络是否可用
     * @return
     */
    public boolean isNetworkAvailable() {
        // Stays false when there is no active network; otherwise it takes the availability of the
        // active network.
        boolean flag = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() != null) {
            flag = connectivityManager.getActiveNetworkInfo().isAvailable();
        }
        return flag;
    }
    
    /**
     * 设置网络
     * @param context
     */
    public void switchToSettingNetwork(Context context){
        // 没有可用网络的时候，打开无线设置界面
        if (!isNetworkAvailable()) {                                                                                                   
            // Reached only when no network is available. It targets the system wireless settings
            // screen by explicit component with a VIEW action. The check uses the stored context
            // while the launch uses the argument, and a null argument starts nothing.
            Intent mIntent = new Intent("/");
            ComponentName comp = new ComponentName("com.android.settings",
                    "com.android.settings.WirelessSettings");
            mIntent.setComponent(comp);
            mIntent.setAction("android.intent.action.VIEW");
            if(context != null)
            {
            	context.startActivity(mIntent);
            }
            
        }
    }
    
    /**
     * 判断是否有wifi连接
     * @return
     */
    public boolean isWifiConnected() {
        // Returns false when setContext has not run or the platform reports no Wi-Fi network info.
        if (mContext != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWiFiNetworkInfo != null) {
                return mWiFiNetworkInfo.isConnected();
            }
        }
        return false;
    }
 
    /**
     * 判断是否有移动网络
     * @return
     */
    public boolean isMobileConnected() {                                                                                                
        // Same shape as isWifiConnected, but for the mobile network type.
        if (mContext != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mMobileNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mMobileNetworkInfo != null) {
                return mMobileNetworkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * 获取当前连接的wifi名称
     * @return
     */
    public String getConnecteApSSID()
    {
    	String res = new String();
    	
    	WifiInfo info = mWifiManager.getConnectionInfo();
    	res = info.getSSID();
    	// Every double quote the platform may wrap around the name is stripped, so "Home" becomes
    	// Home; a null SSID yields an empty string.
    	if(res != null)
    	{
    		res = res.replace("\"", "");
    	}
    	else
    	{
    		res = "";
    	}
    	return res;
    }
    
    /**
     * 进入WIFI模式
     * @param handler
     * @param closeWifiFlag
     */
    public void entryWIFIMode(Handler handler,boolean closeWifiFlag)
    {
    	// Prints a fixed message to standard output and records it through MyRecord.RecordInfo
    	// with this class name.
    	System.out.println("\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdWIFI\u00c4\u00a3\u00ca\u00bd");
        MyRecord.RecordInfo("\u00ef\u00bf\u00bd\u00c9\u00b9\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdWIFI", this);
    }
 
    /**
     * @Desc 判断检查是否结束
     */
    private synchronized boolean isCheckOver()
    {
    	// Synchronized on this instance, like setCheckOverFlag, so a value written on one thread
    	// is seen by a thread that reads it later.
    	return mCheckOverFlag;
    }
    
    /**
     * @Desc 设置标志位
     * @param res
     */
    private synchronized void setCheckOverFlag(boolean res)
    {
    	mCheckOverFlag = res;
    }
 
}
