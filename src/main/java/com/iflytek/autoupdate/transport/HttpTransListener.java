/*
 * Callback contract for HttpTransferThread users. onStart receives the response headers and onData
 * receives each chunk of the body. A non-zero return from either aborts the transfer with that
 * code, and getErrorMessage supplies its text. onComplete, onError and onCancel report how the
 * transfer ended.
 */
package com.iflytek.autoupdate.transport;

/**
 * HttpTransferThread 的回调，都在传输线程里调用
 */
public interface HttpTransListener {

	/**
	 * 收到响应头
	 * 
	 * @return 0 继续，其它值为错误码并中止传输
	 */
	int onStart(long contentLength, String contentType, String url, String etag,
			String contentDisposition, String contentLocation);

	/**
	 * 收到数据
	 * 
	 * @return 0 继续，其它值为错误码并中止传输
	 */
	int onData(byte[] buffer, int length);

	/** onStart、onData 返回错误码时的错误描述 */
	String getErrorMessage();

	void onComplete();

	void onError(int errorCode, String errorMsg);

	void onCancel();
}
