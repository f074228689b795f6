/*
 * Static logging helpers that write the given text plus the caller object's class under the tag
 * "--> ". RecordShow picks the destination from one shared debug level, which starts at LOG_INFO
 * and applies to the whole process.
 */
package com.ralrilor.util;

import android.util.Log;

/**
 * Description：记录管理
 * 
 */
public class MyRecord {
    private static DebugLevel mDebugLevel = DebugLevel.LOG_INFO;

    
    public static DebugLevel getDebugLevel() {
        return mDebugLevel;
    }

    public static void setDebugLevel(DebugLevel level) {
        MyRecord.mDebugLevel = level;
    }

    public static void RecordShow(String text,Object obj)
    {
        // NONE and any unmatched level print nothing; LOG_WARNING writes through Log.w inline.
        switch(mDebugLevel)
        {
        case SYSTEM_OUT:
            RecordPrint(text,obj); break;
        case LOG_INFO:
            RecordInfo(text,obj); break;
        case LOG_WARNING:
            Log.w("--> ", text + ".@" + (obj == null?"":obj.getClass().toString())); break;
        case LOG_ERROR:
            RecordError(text,obj); break;
        default:
            break;
        }
        
    }
    
    public static void RecordPrint(String text,Object obj)
    {
        // For RecordPrint("start", manager) the output reads --> start.@class
        // com.ralrilor.util.MyNetManager, and a null object leaves just start.@. The Log methods
        // use the same body after the tag.
        System.out.println("--> " + text + ".@" + (obj == null?"":obj.getClass().toString()));
    }

    public static void RecordInfo(String text,Object obj)
    {
        Log.i("--> ", text + ".@" + (obj == null?"":obj.getClass().toString()));
    }
    
    public static void RecordDebug(String text,Object obj)
    {
        Log.d("--> ", text + ".@" + (obj == null?"":obj.getClass().toString()));
    }
    
    public static void RecordWarning(String text,Object obj){
    }

    public static void RecordError(String text,Object obj){
        Log.e("--> ", text + ".@" + (obj == null?"":obj.getClass().toString()));
    }
    
    

    public enum DebugLevel{
        NONE,
        SYSTEM_OUT,
        LOG_INFO,
        LOG_WARNING,
        LOG_ERROR 
    }
}
