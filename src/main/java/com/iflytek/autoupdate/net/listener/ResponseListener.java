/*
 * Receives the outcome of an HttpRequest, either the whole response body or an error code and
 * detail, together with the request that produced it.
 */
package com.iflytek.autoupdate.net.listener;

import com.iflytek.autoupdate.net.request.HttpRequest;

public interface ResponseListener {

	void onError(int errorCode, String errorDetail, HttpRequest httpRequest);

	void onResponse(byte[] buffer, HttpRequest httpRequest);
}
