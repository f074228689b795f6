/*
 * Implements the common calls with one pattern: fill a request object's tags, serialize it with
 * the inherited req, pass the command, XML and its length to JNI.getString, then parse the
 * returned string as XML. Most calls go to the TMS_IP read in the BaseEngine constructor; getTmsIp
 * sends to Config.serverip instead. Calls whose response carries only a result code reuse
 * getBaseResult. The others run their own pull-parser loop, which creates the result object on RES
 * and fills fields from later child tags. Any exception while parsing is printed and the call
 * returns null.
 */
package com.ralrilor.engine.impl;

import android.content.Context;
import android.util.Xml;

import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.engine.BaseEngine;
import com.ralrilor.engine.CommonEngine;
import com.ralrilor.protocol.request.CheckDeviceIsShareQequest;
import com.ralrilor.protocol.request.ConfirmVerificationCodeRequest;
import com.ralrilor.protocol.request.FcmPushSendTokenRequest;
import com.ralrilor.protocol.request.GetAwsMessageRequest;
import com.ralrilor.protocol.request.GetTmsIPRequest;
import com.ralrilor.protocol.request.HwPushSendTokenRequest;
import com.ralrilor.protocol.request.MiPushSendPushTokenRequest;
import com.ralrilor.protocol.request.QueryDeviceVersionRequest;
import com.ralrilor.protocol.request.SendVerificationCodeQequest;
import com.ralrilor.protocol.result.AwsMessageResult;
import com.ralrilor.protocol.result.BaseResult;
import com.ralrilor.protocol.result.CheckIsShareResult;
import com.ralrilor.protocol.result.GetTmsIpResult;
import com.ralrilor.protocol.result.QueryDeviceVersionResult;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * 通用的业务逻辑层接口的实现
 * 
 *
 */
public class CommonEngineImpl extends BaseEngine implements CommonEngine{

	/**
	 * This delegates to BaseEngine, so sp, TMS_IP and req are ready before any method below runs.
	 */
	public CommonEngineImpl(Context context) {
		super(context);
	}

	@Override
	public CheckIsShareResult checkDeviceIsShare(String devid) {
		// The id comes from the same preferences that supply TMS_IP; it is null if nothing is
		// stored under USER_ID.
		String userId = sp.getString("USER_ID", null) ;
		
		CheckDeviceIsShareQequest request = new CheckDeviceIsShareQequest() ;
		request.getDevId().setTagValue(devid);
		request.getUserId().setTagValue(userId);
		request.getAppType().setTagValue(Config.apptype);
		String reqXml = req.getSendReqXml(request) ;
		// The length passed is the String's char count, which differs from its byte count when the
		// XML holds non-ASCII text.
		String resultXml = JNI.getString(TMS_IP, request.getCmd(), reqXml, reqXml.length());
		
		try {
			XmlPullParser xp = Xml.newPullParser() ;
			xp.setInput(new StringReader(resultXml)) ;
					
			int eventType = xp.getEventType() ;
			CheckIsShareResult result = null ;
			String currentTag ;
			// The loop walks every event. Each break inside the START_TAG case leaves only the
			// switch, so parsing always continues to the document end.
			while(eventType!=XmlPullParser.END_DOCUMENT){
				currentTag = xp.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if("RES".equals(currentTag)){
						result = new CheckIsShareResult() ;
						break ;
					}
					
					if("result".equals(currentTag)){
						// nextText reads the element's text and leaves the parser on its END_TAG,
						// so the next() below moves past the element. A result tag before RES
						// dereferences null; the catch then makes the method return null.
						result.setResultCode(Integer.parseInt(xp.nextText())); 
						break ;
					}
					
					if("own".equals(currentTag)){
						// own is converted with parseInt, so text such as "1" gives 1, while
						// non-numeric text throws and leads to a null return.
						result.setOwn(Integer.parseInt(xp.nextText())) ;
						break ;
					}
					
					break;
				
				case XmlPullParser.END_TAG:
					break ;
				}
				
				eventType = xp.next() ;
			}
			
			// If the response had no RES tag, result is still null here.
			return result ;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return null;
	}

	@Override
	public BaseResult sendVerificationCode(final String account) {
		SendVerificationCodeQequest sendVerificationCodeQequest = new SendVerificationCodeQequest() ;
		sendVerificationCodeQequest.getAccount().setTagValue(account);
		sendVerificationCodeQequest.getAppType().setTagValue(Config.apptype);	
		String reqXml = req.getSendReqXml(sendVerificationCodeQequest) ;
		String resultXml = JNI.getString(TMS_IP, sendVerificationCodeQequest.getCmd(), reqXml, reqXml.length());
		
		// Parsing and error handling are shared with the other code-only calls through
		// getBaseResult, which returns null on any failure.
		BaseResult result = getBaseResult(resultXml);
		
		return result;
	}

	@Override
	public BaseResult confirmVerificationCode(final String account, final String check) {
		ConfirmVerificationCodeRequest confirmVerificationCodeRequest = new ConfirmVerificationCodeRequest() ;
		confirmVerificationCodeRequest.getAccount().setTagValue(account);
		confirmVerificationCodeRequest.getCheck().setTagValue(check);
		confirmVerificationCodeRequest.getAppType().setTagValue(Config.apptype);	
		String reqXml = req.getSendReqXml(confirmVerificationCodeRequest) ;
		String resultXml = JNI.getString(TMS_IP, confirmVerificationCodeRequest.getCmd(), reqXml, reqXml.length());
		
		BaseResult result = getBaseResult(resultXml);
		
		return result;
	}
	
	@Override
	public GetTmsIpResult getTmsIp(String company) {
		GetTmsIPRequest request = new GetTmsIPRequest();
		request.getCompany().setTagValue(company);
		String req_xml = req.getSendReqXml(request);
		// This call uses Config.serverip instead of TMS_IP, so it does not depend on a stored TMS
		// address.
		String resultXml = JNI.getString(Config.serverip, request.getCmd(), req_xml,req_xml.length());

		try {
			XmlPullParser xp = Xml.newPullParser();
			xp.setInput(new StringReader(resultXml));
			
			int eventType = xp.getEventType();
			GetTmsIpResult result = null;
			String currentTag;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				currentTag = xp.getName();
	
				switch (xp.getEventType()) {
				case XmlPullParser.START_TAG:
					// No result code is read here; only the tmsIP text is kept, and every other
					// tag is skipped.
					if ("RES".equals(currentTag)) {
						result = new GetTmsIpResult();
						break;
					} else if ("tmsIP".equals(currentTag)) {
						result.setTmsIp(xp.nextText());
						break;
					}
	
					break;
	
				default:
					break;
				}
				eventType = xp.next();
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public AwsMessageResult getAwsMessage(String devId) {
		GetAwsMessageRequest request = new GetAwsMessageRequest() ;
		request.getDevId().setTagValue(devId);
		String req_xml = req.getSendReqXml(request);
		String resultXml = JNI.getString(TMS_IP, request.getCmd(), req_xml,
				req_xml.length());
		try {
			XmlPullParser xp = Xml.newPullParser();
			xp.setInput(new StringReader(resultXml));
			
			int eventType = xp.getEventType();
			AwsMessageResult result = null;
			String currentTag;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				currentTag = xp.getName();
	
				switch (xp.getEventType()) {
				case XmlPullParser.START_TAG:
					// Each AWS field copies its element text verbatim as a String, and only result
					// is converted to int. Unlisted tags are ignored, and a repeated tag
					// overwrites the earlier value.
					if ("RES".equals(currentTag)) {
						result = new AwsMessageResult();
						break;
					} else if ("result".equals(currentTag)) {
						result.setResultCode(Integer.parseInt(xp.nextText()));
						break;
					} else if("awsAccessKeyId".equals(currentTag)){
						result.setAwsAccessKeyId(xp.nextText());
						break;
					} else if("awsSecretAccessKey".equals(currentTag)){
						result.setAwsSecretAccessKey(xp.nextText());
						break;
					} else if("awsBucketName".equals(currentTag)) {
						result.setAwsBucketName(xp.nextText());
						break;
					} else  if("domainName".equals(currentTag)) {
						result.setDomainName(xp.nextText());
						break;
					} else  if("region".equals(currentTag)){
						result.setRegion(xp.nextText());
						break;
					}
	
					break;
	
				default:
					break;
				}
				eventType = xp.next();
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public QueryDeviceVersionResult queryDeviceVersion(String devId) {
		QueryDeviceVersionRequest request = new QueryDeviceVersionRequest() ;
		request.getDevId().setTagValue(devId);
		// Config.apptype is sent with this query, while getAwsMessage above sends only the device
		// id.
		request.getAppType().setTagValue(Config.apptype);
		String req_xml = req.getSendReqXml(request);
		String resultXml = JNI.getString(TMS_IP, request.getCmd(), req_xml,
				req_xml.length());
		try {
			XmlPullParser xp = Xml.newPullParser();
			xp.setInput(new StringReader(resultXml));
			
			int eventType = xp.getEventType();
			QueryDeviceVersionResult result = null;
			String currentTag;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				currentTag = xp.getName();
	
				switch (xp.getEventType()) {
				case XmlPullParser.START_TAG:
					if ("RES".equals(currentTag)) {
						result = new QueryDeviceVersionResult();
						break;
					} else if ("result".equals(currentTag)) {
						result.setResultCode(Integer.parseInt(xp.nextText()));
						break;
					} else if("version".equals(currentTag)){
						// version is stored as text without parsing, so any format the server
						// returns passes through.
						result.setVersion(xp.nextText());
						break;
					}
					break;
	
				default:
					break;
				}
				eventType = xp.next();
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public BaseResult miPushSendToken(String type) {
		MiPushSendPushTokenRequest request = new MiPushSendPushTokenRequest() ;
		request.getType().setTagValue(type);
		// The stored USER_ID is attached to the request; it is null if none was saved.
		String userId = sp.getString("USER_ID", null) ;
		request.getUserId().setTagValue(userId);
		request.getAppType().setTagValue(Config.apptype);
		String reqXml = req.getSendReqXml(request) ;
		String resultXml = JNI.getString(TMS_IP, request.getCmd(), reqXml, reqXml.length()) ;
		
		BaseResult result = getBaseResult(resultXml) ;
		
		return result ;
	}
	
	@Override
	public BaseResult hwPushSendToken(String type ,String token) {
		// Unlike the Mi and FCM variants, this request also carries the token passed in. The other
		// two send only type, user id and app type.
		HwPushSendTokenRequest request = new HwPushSendTokenRequest();
		String userId = sp.getString("USER_ID", null) ;
		request.getUserId().setTagValue(userId);
		request.getType().setTagValue(type);
		request.getToken().setTagValue(token);
		request.getAppType().setTagValue(Config.apptype);	
		String reqXml = req.getSendReqXml(request) ;
		String resultXml = JNI.getString(TMS_IP, request.getCmd(), reqXml, reqXml.length()) ;
		
		// As with the other token calls, a missing RES tag or non-numeric result text makes this
		// return null.
		BaseResult result = getBaseResult(resultXml);
		 return result ;
	}
	
	@Override
	public BaseResult fcmPushSendToken(String type) {
		FcmPushSendTokenRequest request = new FcmPushSendTokenRequest() ;
		request.getType().setTagValue(type);
		// The stored USER_ID is read fresh on each call, unlike TMS_IP, which was fixed when the
		// engine was built.
		String userId = sp.getString("USER_ID", null) ;
		request.getUserId().setTagValue(userId);
		request.getAppType().setTagValue(Config.apptype);
		String reqXml = req.getSendReqXml(request) ;
		String resultXml = JNI.getString(TMS_IP, request.getCmd(), reqXml, reqXml.length()) ;
		
		BaseResult result = getBaseResult(resultXml) ;
		 
		return result ;
	}
}
