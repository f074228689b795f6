/*
 * Sends commands to a device through native JNI calls and, for a few commands, turns the reply
 * text into result beans. DeviceEngineImpl keeps the session and channel that every cmdFromP2P and
 * PTZ call passes along; the peizhi0 and peizhi calls take neither. Most methods create a request
 * object only to read its command code, then hand the caller's string and its length to JNI and
 * return the raw reply. getDeviceInfo reads its reply with XmlPull, while openSDcard,
 * checkDeviceVersion and openTheft read theirs with DOM, and openSDcard also groups the file names
 * it finds.
 */
package com.ralrilor.engine.impl;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.ralrilor.application.JNI;
import com.ralrilor.bean.Picture;
import com.ralrilor.engine.BaseEngine;
import com.ralrilor.engine.DeviceEngine;
import com.ralrilor.protocol.request.CheckDeviceVersionRequest;
import com.ralrilor.protocol.request.CloseDeviceVideoRequest;
import com.ralrilor.protocol.request.CloseDeviceVoiceRequest;
import com.ralrilor.protocol.request.FormatDeviceSdCardRequest;
import com.ralrilor.protocol.request.GetBatteraryInfoRequest;
import com.ralrilor.protocol.request.GetDeviceInfoRequest;
import com.ralrilor.protocol.request.GetDeviceVersionRequest;
import com.ralrilor.protocol.request.OpenDeviceVideoRequest;
import com.ralrilor.protocol.request.OpenDeviceVoiceRequest;
import com.ralrilor.protocol.request.OpenTheftRequest;
import com.ralrilor.protocol.request.SetAntithieftRequest;
import com.ralrilor.protocol.request.SetDeviceSSIDRequest;
import com.ralrilor.protocol.request.SetDeviceTmsIpRequest;
import com.ralrilor.protocol.request.SetDeviceWifiPasswordRequest;
import com.ralrilor.protocol.request.SetPIRRequest;
import com.ralrilor.protocol.request.ShowSDcardPicRequest;
import com.ralrilor.protocol.request.UpdateDeviceVersionRequest;
import com.ralrilor.protocol.result.CheckDeviceVersionResult;
import com.ralrilor.protocol.result.GetDeviceInfoResult;
import com.ralrilor.protocol.result.OpenSDcardResult;
import com.ralrilor.protocol.result.OpenTheftResult;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;

public class DeviceEngineImpl extends BaseEngine implements DeviceEngine {

	/**
	 * Starts at -1 until setSession is called, and that value is what the native calls receive
	 * until then.
	 */
	private int session = -1;
	/**
	 * Left at the int default of 0 until setChannel is called.
	 */
	private int channel ;

	public DeviceEngineImpl(Context context) {
		super(context);

	}

	@Override
	public void setSession(int session) {
		this.session = session;
	}

	@Override
	public void setChannel(int channel) {
		this.channel = channel;
	}




	/**
	 * Calls str.length() before the try block, so a null argument throws instead of returning
	 * null. Any parse or conversion failure inside the try is caught and reported as a null
	 * result.
	 */
	@Override
	public GetDeviceInfoResult getDeviceInfo(String str) {
		// 1:构造请求对象
		GetDeviceInfoRequest request = new GetDeviceInfoRequest();
		// 2:发送请求并取得结果字符串
		str = JNI.cmdFromP2P(this.session, this.channel, request.getCmd(), str, str.length());
		// 3:通过XmlPull解析XML解析结果字符

		try {
			XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
			parser.setInput(new StringReader(str)); // 设置输入流

			GetDeviceInfoResult resultData = null;

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName = parser.getName();
				// Only START_TAG events are handled; text, end tags and other events fall through
				// without action.
				switch (parser.getEventType()) {
				case XmlPullParser.START_TAG:
					// The bean exists only after a REQ start tag, so a known child tag arriving
					// before REQ calls a setter on null; the exception is caught and the method
					// returns null.
					if ("REQ".equals(nodeName)) {
						resultData = new GetDeviceInfoResult();
					} else if ("result".equals(nodeName)) {
						// Integer.valueOf throws on non-numeric text, which also ends in a null
						// return. nextText leaves the parser on the matching END_TAG, so the
						// next() below moves past it.
						resultData.setResultCode(Integer.valueOf(parser.nextText()));
					} else if ("f".equals(nodeName)) {
						resultData.setFreeCapacity(parser.nextText());
					} else if ("t".equals(nodeName)) {
						resultData.setTotalCapacity(parser.nextText());
					} else if ("PIR".equals(nodeName)) {
						resultData.setPir(parser.nextText());
					} else if ("VERSION".equals(nodeName)) {
						resultData.setVersion(parser.nextText());
					} else if ("THEFT".equals(nodeName)) {
						resultData.setTheft(parser.nextText());
					}
					break;


				}
				eventType = parser.next();
			}

			// Stays null when the reply contained no REQ element.
			return resultData;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}



	@Override
	public String openVideo(String str) {
		OpenDeviceVideoRequest request = new OpenDeviceVideoRequest();
		str = JNI.cmdFromP2P(this.session, this.channel, request.getCmd(), str, str.length());
		return str;
	}
	
	@Override
	public String openVoice(String str) {
		OpenDeviceVoiceRequest request = new OpenDeviceVoiceRequest();
		str = JNI.cmdFromP2P(this.session, this.channel, request.getCmd(), str,str.length());
		return str;
	}

	@Override
	public String getBatteraryInfo(String str) {
		GetBatteraryInfoRequest request = new GetBatteraryInfoRequest();
		str =JNI.cmdFromP2P(this.session, this.channel, request.getCmd(), str, str.length());
		return str;
	}

	@Override
	public String closeVoice(String str) {
		CloseDeviceVoiceRequest request = new CloseDeviceVoiceRequest();
		str = JNI.cmdFromP2P(this.session, this.channel, request.getCmd(), str, str.length());
		return str;
	}

	/**
	 * Sends through JNI.PTZ rather than cmdFromP2P and ignores any reply, so the caller gets no
	 * status.
	 */
	@Override
	public void updateDeviceVersion(String str) {
		UpdateDeviceVersionRequest request = new UpdateDeviceVersionRequest();
		JNI.PTZ(this.session, this.channel, request.getCmd(), str, str.length());
	}

	@Override
	public String closeVideo(String str) {
			CloseDeviceVideoRequest request = new CloseDeviceVideoRequest();
			str =JNI.cmdFromP2P(this.session, this.channel, request.getCmd(), str, str.length());
			return str;
		}
	@Override
	public String getDeviceVersion(String str) {
			GetDeviceVersionRequest request = new GetDeviceVersionRequest();
			str = JNI.cmdFromP2P(this.session, this.channel, request.getCmd(), str, str.length());
			return str;
		}


	@Override
	public String setPIR(String str) {
		SetPIRRequest request = new SetPIRRequest();
		str = JNI.cmdFromP2P(this.session, this.channel, request.getCmd(), str, str.length());
		return str;
	}
	@Override
	public String setAntithieft(String str) {
		SetAntithieftRequest request = new SetAntithieftRequest();
		str =JNI.cmdFromP2P(this.session, this.channel, request.getCmd(), str, str.length());
		return str;
	}

	@Override
	public String formatSdCard(String str) {
		FormatDeviceSdCardRequest request = new FormatDeviceSdCardRequest();
		str = JNI.cmdFromP2P(this.session, this.channel, request.getCmd(), str, str.length());
		return str;
	}

	/**
	 * peizhi0 takes only the command code and payload, with no session or channel.
	 */
	@Override
	public String setDeviceTmsIp(String str) {

		SetDeviceTmsIpRequest request = new SetDeviceTmsIpRequest();
		str = JNI.peizhi0(request.getCmd(), str,str.length());
		return str;
	}

	/**
	 * Passes the raw bytes and the byte count, not a character count, to the native call.
	 */
	@Override
	public String  setDeviceSSID(byte[] str) {
		SetDeviceSSIDRequest request = new SetDeviceSSIDRequest();
		return JNI.peizhi(request.getCmd(),str,str.length);
	}
	@Override
	public String setDeviceWifiPassword(String str) {

		SetDeviceWifiPasswordRequest request = new SetDeviceWifiPasswordRequest();
		str = JNI.peizhi0(request.getCmd(),str,str.length());
		return str;
	}
	@Override
	public String showSDcardPic(String str) {
		ShowSDcardPicRequest request = new ShowSDcardPicRequest();
		str = JNI.cmdFromP2P(this.session, this.channel, request.getCmd(),str, str.length());
		return str;
	}

	/**
	 * Sends the command code of OpenDeviceVideoRequest and expects a reply whose fn elements each
	 * hold one file name. The type argument is copied unchanged onto every Picture. A name shorter
	 * than six characters, or an fn element with no child, throws, and the method then returns
	 * null.
	 */
	@Override
	public OpenSDcardResult openSDcard(String str,String type) {
		OpenDeviceVideoRequest request = new OpenDeviceVideoRequest();
		str =JNI.cmdFromP2P(this.session, this.channel, request.getCmd(), str, str.length());
		OpenSDcardResult openSDcardResult = null;
		try {
		    //创建一个新的DOM解析工厂
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setIgnoringElementContentWhitespace(true);
			//创建解析器对象
		    DocumentBuilder builder = factory.newDocumentBuilder();
			//创建一个字符串输入流，它的中的数据是一个可以被读取字节数组。
		    InputStream is = new ByteArrayInputStream(str.getBytes("utf-8") );

		    //解析这个字节数组
		    Document document = builder.parse(is);
		    Element root = document.getDocumentElement();
			// getElementsByTagName searches all descendants of the root, in document order.
			NodeList statuslist= root.getElementsByTagName("fn");
			Log.i("url","statuslist.getLength()="+statuslist.getLength());
			// getLength() is never negative, so a result object is built even when no fn element
			// exists; the caller then gets empty lists rather than null.
			if (statuslist.getLength()>=0)	{
				openSDcardResult = new OpenSDcardResult();

				// 从后往前遍历，把前6个字符相同的相邻文件归为一组（最多3个）
				for (int i = statuslist.getLength()-1 ; i >= 0; i--) {
					Element  respElement= (Element) statuslist.item(i);
					String name = respElement.getFirstChild().getNodeValue();
					String time = name.substring(0,6);
					Log.i("url", name);
					///对比
					if (i >= 2) {
						String daypic2 = ((Element) statuslist.item(i - 2)).getFirstChild().getNodeValue();
						String daypic1 = ((Element) statuslist.item(i - 1)).getFirstChild().getNodeValue();
						String daypic = ((Element) statuslist.item(i - 0)).getFirstChild().getNodeValue();
						if (daypic2.contains(time)) {
							// The Picture is named after the newest file of the group, while the
							// names list runs from oldest to newest. Groups are added newest-first
							// because the walk runs backwards.
							Picture picture = new Picture();
							picture.setType(type);
							picture.setName(name);
							openSDcardResult.getMessageList().add(picture);
							ArrayList<String> names = new ArrayList<>();
							names.add(((Element) statuslist.item(i - 2)).getFirstChild().getNodeValue());
							names.add(((Element) statuslist.item(i - 1)).getFirstChild().getNodeValue());
							names.add(((Element) statuslist.item(i - 0)).getFirstChild().getNodeValue());
							openSDcardResult.getChildData().add(names);
							// Together with the loop's own i-- this skips the two entries just
							// placed in the group.
							i=i-2;
							continue;
						} else if (daypic1.contains(time)) {
							Picture picture = new Picture();
							picture.setType(type);
							picture.setName(name);
							openSDcardResult.getMessageList().add(picture);
							ArrayList<String> names = new ArrayList<>();
							names.add(((Element) statuslist.item(i - 1)).getFirstChild().getNodeValue());
							names.add(((Element) statuslist.item(i - 0)).getFirstChild().getNodeValue());
							openSDcardResult.getChildData().add(names);
							i=i-1;
							continue;
						} else if (daypic.contains(time)) {
							Picture picture = new Picture();
							picture.setType(type);
							picture.setName(name);
							openSDcardResult.getMessageList().add(picture);
							ArrayList<String> names = new ArrayList<>();
							names.add(((Element) statuslist.item(i - 0)).getFirstChild().getNodeValue());
							openSDcardResult.getChildData().add(names);
							continue;
						}
					}
					// Same grouping for the last two remaining entries, where looking two back
					// would step below index 0.
					if (i == 1) {
							String daypic1 = ((Element) statuslist.item(i - 1)).getFirstChild().getNodeValue();
							String daypic = ((Element) statuslist.item(i - 0)).getFirstChild().getNodeValue();
							if (daypic1.contains(time)) {
								Picture picture = new Picture();
								picture.setType(type);
								picture.setName(name);
								openSDcardResult.getMessageList().add(picture);
								ArrayList<String> names = new ArrayList<>();
								names.add(((Element) statuslist.item(i - 1)).getFirstChild().getNodeValue());
								names.add(((Element) statuslist.item(i)).getFirstChild().getNodeValue());
								openSDcardResult.getChildData().add(names);
								i=i-1;
								continue;
							} else if (daypic.contains(time)) {
								Picture picture = new Picture();
								picture.setType(type);
								picture.setName(name);
								openSDcardResult.getMessageList().add(picture);
								ArrayList<String> names = new ArrayList<>();
								names.add(((Element) statuslist.item(i)).getFirstChild().getNodeValue());
								openSDcardResult.getChildData().add(names);
								continue;
							}

					}
							// Reached only when i is 0, and always yields a group of one.
							if (i == 0){
								Picture picture = new Picture();
								picture.setType(type);
								picture.setName(name);
								openSDcardResult.getMessageList().add(picture);
								ArrayList<String> names = new ArrayList<>();
								names.add(((Element) statuslist.item(i)).getFirstChild().getNodeValue());
								openSDcardResult.getChildData().add(names);

							}

						}
				}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return openSDcardResult;

}

	/**
	 * A reply of exactly "1" or "2" becomes the result code with no parsing. Any other non-null
	 * reply is parsed as XML, and only the first VERSION element's text is kept; the result code
	 * is then not set here.
	 */
	@Override
	public CheckDeviceVersionResult checkDeviceVersion(String str) {
		CheckDeviceVersionRequest request = new CheckDeviceVersionRequest();
		str = JNI.cmdFromP2P(this.session, this.channel, request.getCmd(), str, str.length());
		CheckDeviceVersionResult result = null;
		if (str!=null) {
			result = new CheckDeviceVersionResult();
			// equals on the reply assumes the native call returned non-null, which the check above
			// guarantees.
			if(str.equals("1")){
				result.setResultCode(1);
			}else if(str.equals("2")) {
				result.setResultCode(2);
			}else{
		
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				factory.setIgnoringElementContentWhitespace(true);
			    //创建解析器对象
			    DocumentBuilder builder = factory.newDocumentBuilder();

				InputStream is = new ByteArrayInputStream(str.getBytes("utf-8") );
			    //解析到Document
			    Document document = builder.parse(is);
			    //得到根元素
			    Element root = document.getDocumentElement();
				NodeList nodelist = root.getElementsByTagName("VERSION");
				  
				// With no VERSION element the result is still returned, just without a version.
				if (nodelist!=null && nodelist.getLength()>0) {
					  Element respElement = (Element) nodelist.item(0);
					  result.setVersion(respElement.getFirstChild().getNodeValue());
				
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A parse failure discards the partly filled result, so the caller cannot tell it
				// apart from a null reply.
				result = null;
			}
			}
		}
		return result;
		
		
	}
	/**
	 * A reply of exactly "1" returns result code 1 without parsing. Any other reply is parsed, and
	 * the first THEFT element's text becomes the theft result. A null reply or a parse failure
	 * returns null.
	 */
	@Override
	public OpenTheftResult openTheft(String str) {
		OpenTheftRequest request = new OpenTheftRequest();
		str =JNI.cmdFromP2P(this.session, this.channel, request.getCmd(), str, str.length());
		if (str!=null) {
			OpenTheftResult result = new OpenTheftResult();
			if(str.equals("1")){
				result.setResultCode(1);
				return result;
			} else
			{
		
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				factory.setIgnoringElementContentWhitespace(true);
			    //创建解析器对象
			    DocumentBuilder builder = factory.newDocumentBuilder();

				InputStream is = new ByteArrayInputStream(str.getBytes("utf-8") );
			    //解析到Document
			    Document document = builder.parse(is);
			    //得到根元素
			    Element root = document.getDocumentElement();
				NodeList nodelist = root.getElementsByTagName("THEFT");
				if (nodelist!=null && nodelist.getLength()>0) {
					  Element respElement = (Element) nodelist.item(0);
					  result.setTheftResult(respElement.getFirstChild().getNodeValue());
				}

			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
			return result;
		
		}
	}
		// Reached only when the native call returned null.
		return null;

}

}
