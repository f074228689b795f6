/*
 * Runs an update check against the server. checkUpdate applies the Wi-Fi rule, and
 * buildRequestBody adds version, channel, IMEI and check mode to the caller's params.
 * buildJsonBody nests these under a header object with device info, and sendRequest encrypts the
 * JSON and sends it as action 4. Each sent request stays in pendingRequests by id until onResponse
 * or onError removes it, and onResponse ignores ids no longer there. Results reach the single
 * IFlytekUpdateListener through onResult, with null info on errors.
 */
package com.iflytek.autoupdate.app;

import android.content.Context;

import com.iflytek.autoupdate.IFlytekUpdateListener;
import com.iflytek.autoupdate.UpdateInfo;
import com.iflytek.autoupdate.net.factory.RequestFactory;
import com.iflytek.autoupdate.net.request.HttpRequest;
import com.iflytek.autoupdate.net.listener.ResponseListener;
import com.iflytek.autoupdate.util.CryptoUtils;
import com.iflytek.autoupdate.util.HeaderBuilder;
import com.iflytek.autoupdate.util.JsonParser;
import com.iflytek.autoupdate.util.Logger;
import com.iflytek.autoupdate.util.NetworkUtils;
import com.iflytek.autoupdate.util.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker implements ResponseListener {

	class PendingRequest {
		HttpRequest request;
	}

	/**
	 * Requests still waiting for an answer, keyed by request id. cancelRequest removes the current
	 * one, so a late response for it is dropped.
	 */
	private HashMap<Long, PendingRequest> pendingRequests = new HashMap<Long, PendingRequest>();
	private IFlytekUpdateListener listener;
	private AppInfo appInfo;
	private HttpRequest currentRequest;

	private UpdateChecker(IFlytekUpdateListener listener, AppInfo appInfo) {
		super();
		this.listener = listener;
		this.appInfo = appInfo;
	}

	private static UpdateChecker instance = null;

	private long sendRequest(int action, String data) {
		currentRequest = RequestFactory.createRequest(System.currentTimeMillis(), action, false, appInfo.context);
		long requestId = currentRequest.getId();
		currentRequest.setListener(this);
		String url = AppInfo.getUpdateUrl();
		byte[] body = encryptBody(data);
		PendingRequest pendingRequest = new PendingRequest();
		pendingRequest.request = currentRequest;
		// The entry is stored before send() so that a callback for this id can find it.
		pendingRequests.put(requestId, pendingRequest);
		currentRequest.send(url, body);
		return requestId;
	}

	/**
	 * The first listener and AppInfo passed in are kept; later calls return the same object, so
	 * setListener is the way to swap listeners.
	 */
	public static UpdateChecker getInstance(IFlytekUpdateListener listener, AppInfo appInfo) {
		if (null == instance) {
			instance = new UpdateChecker(listener, appInfo);
		}
		return instance;
	}

	public void cancelRequest() {
		if (currentRequest != null) {
			PendingRequest pendingRequest = pendingRequests.get(currentRequest.getId());
			if (pendingRequest != null) {
				pendingRequests.remove(currentRequest.getId());
			}
			currentRequest.cancel();
		}
	}

	@Override
	public void onError(int errorCode, String errorDetail, HttpRequest httpRequest) {
		PendingRequest pendingRequest = pendingRequests.get(httpRequest.getId());
		if (pendingRequest != null) {
			pendingRequests.remove(httpRequest.getId());
		}
		Logger.debug(AppInfo.TAG, " errorCode :" + errorCode);
		Logger.debug(AppInfo.TAG, " errorDetail :" + errorDetail);
		// Whether the code is -1 or not, the listener receives onResult(errorCode, null).
		if (errorCode == -1) {
			notifyResult(errorCode, 0, 0);
		} else {
			notifyResult(errorCode, httpRequest.getId(), httpRequest.getAction());
		}
	}

	public void setListener(IFlytekUpdateListener listener) {
		this.listener = listener;
	}

	@Override
	public void onResponse(byte[] buffer, HttpRequest httpRequest) {
		PendingRequest pendingRequest = pendingRequests.get(httpRequest.getId());
		// Only answers still pending are delivered; a cancelled or already handled request is
		// dropped silently.
		if (pendingRequest != null) {
			pendingRequests.remove(httpRequest.getId());
			int resultCode;
			// A null or empty body is reported as code 20103 with no info. Otherwise the bytes are
			// decrypted, decoded as UTF-8 and parsed for both the result code and the UpdateInfo.
			if (buffer == null || buffer.length == 0) {
				notifyResult(20103, httpRequest.getId(), httpRequest.getAction());
			} else {
				byte[] result = CryptoUtils.decrypt(buffer);
				String strResponse = EncodingUtils.getString(result, "utf-8");
				Logger.debug(AppInfo.TAG, "onResult " + strResponse);
				resultCode = JsonParser.parseResultCode(strResponse);
				UpdateInfo info = JsonParser.parseUpdateInfo(strResponse);
				notifyUpdateInfo(resultCode, info);
			}

		}
	}

	private void notifyResult(int errorCode, long requestId, int action) {
		if (listener != null) {
			listener.onResult(errorCode, null);
		}
	}

	private void notifyUpdateInfo(int errorCode, UpdateInfo updateInfo) {
		if (listener != null) {
			listener.onResult(errorCode, updateInfo);
		}
	}

	private byte[] encryptBody(String content) {
		byte[] contentByte;
		try {
			// UTF-8 is named explicitly so the body bytes do not depend on the platform default
			// charset. The getBytes() fallback runs only if that charset were unsupported.
			contentByte = content.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			contentByte = content.getBytes();
		}
		return CryptoUtils.encrypt(contentByte);
	}

	private String buildRequestBody(Context context, boolean isManual, RequestParams requestParams) {
		String body = null;

		try {

			requestParams.putParam(ParamKeys.VERSION_NAME, appInfo.getVersionName(), false);
			requestParams.putParam(ParamKeys.VERSION_CODE, appInfo.getVersionCode(), false);
			requestParams.putParam(ParamKeys.CHANNEL, appInfo.getChannel(context), false);
			requestParams.putParam(ParamKeys.IMEI, appInfo.getImei(context), false);
			// Manual checks send check mode 0, automatic ones send 1.
			if (isManual) {
				requestParams.putParam(ParamKeys.CHECK_MODE, "0", false);
			} else {
				requestParams.putParam(ParamKeys.CHECK_MODE, "1", false);
			}

			JSONObject jsonBody = buildJsonBody(requestParams.getAllParams(), true);
			body = jsonBody.toString();
			Logger.verbose(AppInfo.TAG, body);
		} catch (Exception e) {
			body = null;
		}
		return body;
	}

	public long checkUpdate(Context context, boolean isManual, RequestParams requestParams) {
		long ret = -1;
		// Without a listener nothing is sent and -1 is returned.
		if (listener != null) {
			boolean isWifiConnected = NetworkUtils.isWifiConnected(context);
			boolean isWifiUpdateOnly = requestParams.getBoolean("update_wifi", true);
			// Example: an automatic check (isManual false), with update_wifi absent so it defaults
			// to true, and no Wi-Fi. The listener gets 20002 with null info and -1 is returned. A
			// manual check skips this rule.
			if (!isWifiConnected && isWifiUpdateOnly && !isManual) {
				listener.onResult(20002, null);
			} else {
				String body = buildRequestBody(context, isManual, requestParams);
				ret = sendRequest(4, body);
			}
		}
		return ret;
	}

	/**
	 * Copies every param into one flat object, adds deviceinfo, and wraps it as {"header": {...}}.
	 * With wrapInHeader false the flat object is returned instead. A JSONException is printed and
	 * the partly filled object is returned.
	 */
	public JSONObject buildJsonBody(HashMap<String, String> allRequestParams, boolean wrapInHeader) {
		JSONObject headerJson = null;
		headerJson = new JSONObject();
		JSONObject bodyJson = new JSONObject();
		Set<Entry<String, String>> allParams = allRequestParams.entrySet();
		Iterator<Entry<String, String>> itrAllParams = allParams.iterator();
		try {
			while (itrAllParams.hasNext()) {
				Map.Entry<String, String> param = itrAllParams.next();
				headerJson.put(param.getKey(), param.getValue());
			}
			headerJson.put("deviceinfo", HeaderBuilder.getDeviceInfo(appInfo.context));
			bodyJson.put("header", headerJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (wrapInHeader)
			return bodyJson;
		else
			return headerJson;
	}
}
