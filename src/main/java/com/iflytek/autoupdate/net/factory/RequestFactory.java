/*
 * Creates an HttpRequest carrying the given id and action code, bound to the given context.
 */
package com.iflytek.autoupdate.net.factory;

import android.content.Context;

import com.iflytek.autoupdate.net.request.HttpRequest;

public class RequestFactory {

	/**
	 * @param flag
	 *            用途不明，调用方传 false，这里不用
	 */
	public static HttpRequest createRequest(long id, int action, boolean flag, Context context) {
		return new HttpRequest(id, action, context);
	}
}
