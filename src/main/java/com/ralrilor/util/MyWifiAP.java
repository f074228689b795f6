/*
 * Holds an access point name. The constructor removes double quotes, while setmName stores its
 * argument unchanged.
 */
package com.ralrilor.util;

/**
 * Description： AP实体信息
 * 
 */
public class MyWifiAP {
    private String mName;
    
    public MyWifiAP(String ssid){
        mName = ssid.replace("\"", "");
    }
    
    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

}
