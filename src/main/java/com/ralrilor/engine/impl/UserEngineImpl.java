/*
 * Sends user and device commands to a server and turns its XML replies into result objects. Each
 * method fills a request object's tag values, serializes it with req.getSendReqXml, and sends it
 * through JNI.getString with the server address, the request's command and the body length. It
 * then either passes the reply to getBaseResult or walks it with an XmlPullParser to build a
 * richer result. Several methods send the user id kept under USER_ID in sp, so they depend on it
 * having been stored earlier. The parsing methods return null when the reply lacks a RES element
 * or parsing throws.
 */
package com.ralrilor.engine.impl;

import android.content.Context;
import android.util.Xml;

import com.ralrilor.application.Config;
import com.ralrilor.application.Device;
import com.ralrilor.application.JNI;
import com.ralrilor.engine.BaseEngine;
import com.ralrilor.engine.UserEngine;
import com.ralrilor.protocol.request.AddDeviceRequest;
import com.ralrilor.protocol.request.ChangeOwnerRequest;
import com.ralrilor.protocol.request.DeleteDeviceRequest;
import com.ralrilor.protocol.request.DeleteShareUserRequest;
import com.ralrilor.protocol.request.LoginRequest;
import com.ralrilor.protocol.request.ModifyDeviceNameRequest;
import com.ralrilor.protocol.request.NewAddDeviceRequest;
import com.ralrilor.protocol.request.NewAddShareDeviceRequest;
import com.ralrilor.protocol.request.QueryShareUserRequest;
import com.ralrilor.protocol.request.RegisterRequest;
import com.ralrilor.protocol.request.RequestShareDeviceRequest;
import com.ralrilor.protocol.request.ResetPasswordRequest;
import com.ralrilor.protocol.request.SelCountryRequest;
import com.ralrilor.protocol.request.SendShareResultRequest;
import com.ralrilor.protocol.request.SendTimeZoneRequest;
import com.ralrilor.protocol.request.alterUserPasswordRequest;
import com.ralrilor.protocol.result.AddDeviceResult;
import com.ralrilor.protocol.result.AddShareDeviceResult;
import com.ralrilor.protocol.result.BaseResult;
import com.ralrilor.protocol.result.LoginResult;
import com.ralrilor.protocol.result.QueryShareUserResult;
import com.ralrilor.protocol.result.SelCountryResult;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * 用户相关的发送与结果接收业务逻辑
 */

public class UserEngineImpl extends BaseEngine implements UserEngine {

	/**
	 * Hands the context to the superclass; the sp, req and TMS_IP members used below are
	 * inherited, not declared here.
	 */
	public UserEngineImpl(Context ctx) {
		super(ctx);
	}


	/**
	 * 修改拥有者
	 */
	@Override
	public BaseResult changeOwner(String account, String password,String devId) {
		// 创建请求体
		ChangeOwnerRequest request = new ChangeOwnerRequest();String userId = sp.getString("USER_ID", null);
		// The user id comes from the stored USER_ID value rather than a parameter; if none is
		// stored, null is passed on as the tag value.
		request.getAccount().setTagValue(account);
		request.getUserId().setTagValue(userId);
		request.getAppType().setTagValue(Config.apptype);
		request.getPassword().setTagValue(password);
		request.getDevId().setTagValue(devId);
		// 根据请求体拼接成请求报文
		String sendReq = req.getSendReqXml(request);
		// 发送 得到响应报文
		String rspXml = JNI.getString(TMS_IP, request.getCmd(), sendReq, sendReq.length());

		// getBaseResult is inherited and turns the reply XML into the generic result; most methods
		// here end with this same step.
		BaseResult baseResult = getBaseResult(rspXml);
		return baseResult;

	}


	/**
	 * 登录请求
	 */
	@Override
	public LoginResult login(String account, String password) {
		LoginRequest request = new LoginRequest();
		request.getAccount().setTagValue(account);
		request.getPassword().setTagValue(password);
		request.getAppType().setTagValue(Config.apptype);
		
		String sendReq = req.getSendReqXml(request);
		// The body length goes along with the body and command; the reply comes back as one XML
		// string.
		String rspXml = JNI.getString(TMS_IP, request.getCmd(), sendReq, sendReq.length());
		
		try {
			// 创建解析器
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(rspXml));
			
			// The loop reads the tag name before switching on the event, so text and document
			// events, whose name is null, match no branch and are skipped.
			int eventType = parser.getEventType();
			LoginResult loginResult = null;
			Device device = null;
			while(eventType != XmlPullParser.END_DOCUMENT) { //是否为文档结束
				String tagName = parser.getName();  //当前标签的名字
				switch (parser.getEventType()) {
				case XmlPullParser.START_TAG:
					// RES must open before result, userId or dev, because those branches write
					// into loginResult; otherwise the exception handler below ends the call with
					// null.
					if("RES".equals(tagName)) {
						loginResult = new LoginResult();
					} else if("result".equals(tagName)) {
						// The result text must be a decimal integer, so "0" gives code 0, while
						// non-numeric or empty text throws and the method returns null.
						loginResult.setResultCode(Integer.valueOf(parser.nextText()));
					} else if("userId".equals(tagName)) {
						loginResult.setUserId(parser.nextText());
					} else if ("dev".equals(tagName)){
						// Each dev element starts a fresh Device, and the devId through devStatus
						// branches fill whichever Device was opened last.
						device = new Device();
					} else if ("devId".equals(tagName)){
						device.setID(parser.nextText());
					} else if ("devName".equals(tagName)){
						device.setNAME(parser.nextText());
					} else if ("devKey".equals(tagName)){
						device.setDevKey(parser.nextText());
					} else if ("devDID".equals(tagName)){
						device.setDID(parser.nextText());
					} else if ("own".equals(tagName)){
						device.setOWN(parser.nextText());
					} else if ("devType".equals(tagName)){
						device.setTYPE(parser.nextText());
					} else if ("bind".equals(tagName)){
						device.setBIND(parser.nextText());
					} else if ("gateway".equals(tagName)){
						device.setGATE(parser.nextText());
					} else if ("devStatus".equals(tagName)){
						device.setSTATUS(parser.nextText());
					}
					break;

				case XmlPullParser.END_TAG:
					// Devices are added only at the closing dev tag, so a reply with three dev
					// elements yields three entries in getDevices, in reply order.
					if("dev".equals(tagName)){
				     loginResult.getDevices().add(device);
				    }
					break;
				}
				// nextText leaves the parser on the leaf's END_TAG, so this next() skips it; dev
				// is never read with nextText, which is why its END_TAG does reach the switch.
				eventType = parser.next();
			}
			// Null here means the reply had no RES element.
			return loginResult;
		} catch (Exception e) {
			// Any parse or conversion failure is printed and falls through to return null, so
			// callers must treat null as failure.
			e.printStackTrace();
		}
		return null ;
	}

	/**
	 * 注册请求
	 */
	@Override
	public BaseResult register(String account, String password) {
		
		RegisterRequest request = new RegisterRequest();
		request.getAccount().setTagValue(account);
		request.getPassword().setTagValue(password);
		request.getAppType().setTagValue(Config.apptype);
		
		String sendReq = req.getSendReqXml(request);
		String rspXml = JNI.getString(TMS_IP, request.getCmd(), sendReq, sendReq.length());
		
		BaseResult baseResult = getBaseResult(rspXml);
		return baseResult;
	}

	/**
	 * 重置密码
	 */
	@Override
	public BaseResult resetPassword(String account, String key, String check) {
		ResetPasswordRequest request = new ResetPasswordRequest();
		request.getAccount().setTagValue(account);
		request.getKey().setTagValue(key);
		request.getAppType().setTagValue(Config.apptype);
		request.getCheck().setTagValue(check);

		String sendReq = req.getSendReqXml(request);
		String rspXml = JNI.getString(TMS_IP, request.getCmd(), sendReq, sendReq.length());

		BaseResult baseResult = getBaseResult(rspXml);
		return baseResult;
	}


	/**
	 * 添加设备请求
	 */
	@Override
	public AddDeviceResult addDevice(String devId) {
		
		AddDeviceRequest request = new AddDeviceRequest();
		request.getDevId().setTagValue(devId);
 		// Like changeOwner, the user id comes from USER_ID in sp, with null as the fallback.
 		String userId = sp.getString("USER_ID", null);
		request.getUserId().setTagValue(userId);
		request.getAppType().setTagValue(Config.apptype);
		
		String sendReq = req.getSendReqXml(request);
		String rspXml = JNI.getString(TMS_IP, request.getCmd(), sendReq, sendReq.length());
		
		try {
			// 创建解析器
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(rspXml));
			
			int eventType = parser.getEventType();
			
			AddDeviceResult addDeviceResult = null;
			
			while(eventType != XmlPullParser.END_DOCUMENT) {
				String tagName = parser.getName();
				switch (parser.getEventType()) {
				case XmlPullParser.START_TAG:
					// The parsing follows the same pattern as login but stays flat: only result
					// and account are read, and all other tags are skipped.
					if("RES".equals(tagName)) {
						addDeviceResult = new AddDeviceResult();
					} else if("result".equals(tagName)) {
						addDeviceResult.setResultCode(Integer.valueOf(parser.nextText()));
					} else if("account".equals(tagName)) {
						addDeviceResult.setAccount(parser.nextText());
					}
					break;
				}
				eventType = parser.next();
			}
			
			// Null here means no RES element was seen.
			return addDeviceResult;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}


	/**
	 * 新接口 添加设备
	 */
	@Override
	public BaseResult newAddDevice(String devId) {
		// Sends the same devId, userId and appType fields as addDevice, but through
		// NewAddDeviceRequest, and keeps only the generic result.
		NewAddDeviceRequest request = new NewAddDeviceRequest();
		request.getDevId().setTagValue(devId);
		String userId = sp.getString("USER_ID", null);
		request.getUserId().setTagValue(userId);
		request.getAppType().setTagValue(Config.apptype);

		String sendReq = req.getSendReqXml(request);
		String rspXml = JNI.getString(TMS_IP, request.getCmd(), sendReq, sendReq.length());

		BaseResult baseResult = getBaseResult(rspXml);
		return baseResult;
	}

	/**
	 * 添加共享设备请求
	 */
	@Override
	public BaseResult requestShareDevice(String devId, String account) {
		
		RequestShareDeviceRequest request = new RequestShareDeviceRequest();
		request.getDevId().setTagValue(devId);
		// The account argument goes into the owner-account tag, while the caller's own id is read
		// from USER_ID.
		request.getOwnerAccount().setTagValue(account);
		request.getAppType().setTagValue(Config.apptype);
 		String userId = sp.getString("USER_ID", null);
		request.getUserId().setTagValue(userId);
		
		String sendReq = req.getSendReqXml(request);
		String rspXml = JNI.getString(TMS_IP, request.getCmd(), sendReq, sendReq.length());
		
		BaseResult baseResult = getBaseResult(rspXml);
		return baseResult;
	}


	/**
	 * 删除设备请求
	 */
	@Override
	public BaseResult deleteDevice(String userId, String devId) {
		
		DeleteDeviceRequest request = new DeleteDeviceRequest();
		request.getDevId().setTagValue(devId);
		// Unlike most device calls here, the user id is taken from the caller rather than from sp.
		request.getUserId().setTagValue(userId);
		request.getAppType().setTagValue(Config.apptype);
		
		String sendReq = req.getSendReqXml(request);
		String rspXml = JNI.getString(TMS_IP, request.getCmd(), sendReq, sendReq.length());
		
		BaseResult baseResult = getBaseResult(rspXml);
		return baseResult;
	}



	@Override
	public QueryShareUserResult queryShareUser(String devId) {
		QueryShareUserRequest request  = new QueryShareUserRequest();
       String userId = sp.getString("USER_ID", null);
		request.getUserId().setTagValue(userId);
		request.getDevId().setTagValue(devId);
		request.getAppType().setTagValue(Config.apptype);
		String sendReq = req.getSendReqXml(request);
		String rspXml = JNI.getString(TMS_IP, request.getCmd(), sendReq, sendReq.length());

		try {
			// 创建解析器
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(rspXml));

			int eventType = parser.getEventType();

            QueryShareUserResult queryShareUserResult = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagName = parser.getName();
				switch (parser.getEventType()) {
					case XmlPullParser.START_TAG:
						// As in login, RES must come first or the handler below returns null.
						if ("RES".equals(tagName)) {
							queryShareUserResult =  new QueryShareUserResult();
						} else if ("result".equals(tagName)) {
							queryShareUserResult.setResultCode(Integer.valueOf(parser
									.nextText()));
						} else if ("account".equals(tagName)) {
							// Each account element is appended, so a reply listing two accounts
							// gives a list of two, in reply order.
							queryShareUserResult.getAccounts().add(parser.nextText());
						}
						break;
				}
				eventType = parser.next();
			}

			// Null here means the reply had no RES element.
			return queryShareUserResult;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}


	/**
	 * 删除共享用户
	 */
	@Override
	public BaseResult deleteShareUser(String devId, String account) {
		
		DeleteShareUserRequest request = new DeleteShareUserRequest();
		request.getDevId().setTagValue(devId);
		// No user id is sent here, only the device id, account and app type.
		request.getAccount().setTagValue(account);
		request.getAppType().setTagValue(Config.apptype);
		
		String sendReq = req.getSendReqXml(request);
		String rspXml = JNI.getString(TMS_IP, request.getCmd(), sendReq, sendReq.length());
		
		BaseResult baseResult = getBaseResult(rspXml);
		return baseResult;
	}


	/**
	 * 更改设备名字
	 */
	@Override
	public BaseResult modifyDeviceName(String devId, String devName) {
		
		ModifyDeviceNameRequest request = new ModifyDeviceNameRequest();
		request.getDevId().setTagValue(devId);
		// The new name is sent as given, with no length or content check in this method.
		request.getDevName().setTagValue(devName);
		request.getAppType().setTagValue(Config.apptype);
		
		String sendReq = req.getSendReqXml(request);
		String rspXml = JNI.getString(TMS_IP, request.getCmd(), sendReq, sendReq.length());
		
		BaseResult baseResult = getBaseResult(rspXml);
		return baseResult;
	}


	@Override
	public BaseResult sendShareResult(String askAccount, String devId,
			String result) {
		SendShareResultRequest request = new SendShareResultRequest();
		request.getDevId().setTagValue(devId);
		// The result string is passed through unchanged as a tag value, and the asking account
		// goes in its own tag.
		request.getResult().setTagValue(result);
		request.getAppType().setTagValue(Config.apptype);
		request.getAskAccount().setTagValue(askAccount);
		String userId = sp.getString("USER_ID", null);
		request.getUserId().setTagValue(userId);
		String sendReq = req.getSendReqXml(request);
		String rspXml = JNI.getString(TMS_IP, request.getCmd(), sendReq, sendReq.length());
		
		BaseResult baseResult = getBaseResult(rspXml);
		return baseResult;
	}


	@Override
	public BaseResult alterUserPassword(String keyOld, String keyNew) {
		alterUserPasswordRequest request =  new alterUserPasswordRequest();
		String userId = sp.getString("USER_ID", null);
		request.getUserId().setTagValue(userId);
		// Old and new passwords are sent together with the stored user id, and the server's code
		// shows whether the change was accepted.
		request.getKeyOld().setTagValue(keyOld);
		request.getKeyNew().setTagValue(keyNew);
		request.getAppType().setTagValue(Config.apptype);
		String sendReq = req.getSendReqXml(request);
		String rspXml = JNI.getString(TMS_IP, request.getCmd(), sendReq, sendReq.length());
		BaseResult baseResult = getBaseResult(rspXml);
		return baseResult;
	}


	@Override
	public BaseResult sendTimeZone(String devId, String utc) {
		SendTimeZoneRequest request = new SendTimeZoneRequest();
		request.getDevId().setTagValue(devId);
		// The utc value is sent as given text, with no format check in this method.
		request.getUtc().setTagValue(utc);
		request.getAppType().setTagValue(Config.apptype);
		String sendReq = req.getSendReqXml(request);
		String rspXml = JNI.getString(TMS_IP, request.getCmd(), sendReq, sendReq.length());
		BaseResult baseResult = getBaseResult(rspXml);
		return baseResult;
	}


	@Override
	public AddShareDeviceResult newAddShareDevice(String devId) {
		NewAddShareDeviceRequest request  = new NewAddShareDeviceRequest();
		String userId = sp.getString("USER_ID", null);
		request.getDevId().setTagValue(devId);
		request.getUserId().setTagValue(userId);
		request.getAppType().setTagValue(Config.apptype);
		String sendReq = req.getSendReqXml(request);
		String rspXml = JNI.getString(TMS_IP, request.getCmd(), sendReq, sendReq.length());

		try {
			// 创建解析器
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(rspXml));

			int eventType = parser.getEventType();

			AddShareDeviceResult addShareDeviceResult = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagName = parser.getName();
				switch (parser.getEventType()) {
					case XmlPullParser.START_TAG:
						if ("RES".equals(tagName)) {
							addShareDeviceResult =  new AddShareDeviceResult();
						} else if ("result".equals(tagName)) {
							addShareDeviceResult.setResultCode(Integer.valueOf(parser
									.nextText()));
						} else if ("account".equals(tagName)) {
							// In this reply the account tag is stored as the owner, whereas
							// addDevice stores the same tag as account.
							addShareDeviceResult.setOwner(parser.nextText());
						}
						break;
				}
				eventType = parser.next();
			}

			// Null here means the reply had no RES element.
			return addShareDeviceResult;
		} catch (Exception e) {
			e.printStackTrace();
		}


		return null;
	}


	@Override
	public SelCountryResult selCountry(String counCode, String tmsIp) {
		SelCountryRequest request = new SelCountryRequest();
		// Only the country code is set; no app type or user id is sent.
		request.getCounCode().setTagValue(counCode);

		String sendReq = req.getSendReqXml(request);

		// Sends to the tmsIp argument instead of TMS_IP, so this call can reach a server other
		// than the one in TMS_IP.
		String rspXml = JNI.getString(tmsIp, request.getCmd(), sendReq, sendReq.length());

		try {
			// A null reply returns null at once instead of reaching the parser.
			if(rspXml == null){
				return null;
			}
			// 创建解析器
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(rspXml));

			int eventType = parser.getEventType();

			SelCountryResult selCountryResult = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagName = parser.getName();
				switch (parser.getEventType()) {
					case XmlPullParser.START_TAG:
						if ("RES".equals(tagName)) {
							selCountryResult = new SelCountryResult();
						}else if ("tmsIP".equals(tagName)) {
							// Only tmsIP is read; if the reply has RES but no tmsIP, setTmsIP is
							// never called on the result.
							selCountryResult.setTmsIP(parser.nextText());
						}
						break;
				}
				eventType = parser.next();
			}

			return selCountryResult;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception during parsing, which has already been printed.
		return null;

	}



}
