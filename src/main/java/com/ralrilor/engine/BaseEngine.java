/*
 * Base class for the engine implementations. The constructor loads the shared preferences, reads
 * the stored TMS_IP once and creates the req builder that subclasses use. getBaseResult parses a
 * response XML string into a BaseResult holding its result code.
 */
package com.ralrilor.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import com.ralrilor.protocol.request.Req;
import com.ralrilor.protocol.result.BaseResult;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * 是所有Engine的父类，主要是提供一个Xml解析方法
 * 简单的业务逻辑层
 * 
 *
 */
public class BaseEngine {
	public SharedPreferences sp ;
	public String TMS_IP ;
	public Req req ;
	public BaseEngine(Context context){
		sp = context.getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND) ;
		// TMS_IP is read only here, so a value saved later is not seen by this instance; it is
		// null if unset.
		TMS_IP = sp.getString("TMS_IP", null) ;
		
		req = new Req() ;
	}
	
	/**
	 * 解析出RES的值,并且获取result的值
	 * @param resultXml
	 * @return
	 */
	public BaseResult getBaseResult(String resultXml){
		try {
			XmlPullParser xp = Xml.newPullParser() ;
			xp.setInput(new StringReader(resultXml)) ;
			int eventType = xp.getEventType() ;		
			BaseResult baseResult = null ;
			
			String currentTag ;
			while(eventType!=XmlPullParser.END_DOCUMENT){
				currentTag = xp.getName() ;
				switch (xp.getEventType()) {
				case XmlPullParser.START_TAG:
					if("RES".equals(currentTag)){
						baseResult = new BaseResult() ;
						break ;
					}
					
					// This needs RES first, since it writes into that object. Otherwise, or on
					// non-numeric text, the exception is caught and the method returns null.
					if("result".equals(currentTag)){
						baseResult.setResultCode(Integer.parseInt(xp.nextText()));
					}
					
					break;
				
				default:
					break;
				}			
				eventType = xp.next() ;
			}
			return baseResult ;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null ;
	}
}
