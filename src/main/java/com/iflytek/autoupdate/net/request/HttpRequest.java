/*
 * Sends one POST through an HttpTransferThread and gathers the response. As the thread's listener,
 * it accepts every response header and appends each chunk to an in-memory buffer. On completion or
 * error it posts the result to the main thread, where the ResponseListener receives the full body
 * or the error. onCancel does nothing, so a cancelled request gets no callback.
 */
package com.iflytek.autoupdate.net.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.autoupdate.net.listener.ResponseListener;
import com.iflytek.autoupdate.transport.HttpTransListener;
import com.iflytek.autoupdate.transport.HttpTransferThread;

import java.io.ByteArrayOutputStream;

/**
 * 异步 POST 请求，结果在主线程回调 ResponseListener
 */
public class HttpRequest implements HttpTransListener {

	private long id;
	private int action;
	private Context context;
	private ResponseListener listener;
	private HttpTransferThread thread;
	/**
	 * Holds the whole body. It grows with the response and is never reset, so one instance serves
	 * one send.
	 */
	private ByteArrayOutputStream data = new ByteArrayOutputStream();
	/**
	 * Bound to the main looper, so listener calls run on the UI thread whichever thread the
	 * transfer uses.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public HttpRequest(long id, int action, Context context) {
		this.id = id;
		this.action = action;
		this.context = context;
	}

	public long getId() {
		return id;
	}

	public int getAction() {
		return action;
	}

	public void setListener(ResponseListener listener) {
		this.listener = listener;
	}

	public void send(String url, byte[] body) {
		thread = new HttpTransferThread(context, this);
		thread.startPost(url, body, 4096);
	}

	public void cancel() {
		if (thread != null) {
			thread.cancel();
		}
	}

	@Override
	public int onStart(long contentLength, String contentType, String url, String etag,
			String contentDisposition, String contentLocation) {
		// Every header set is accepted by returning 0.
		return 0;
	}

	@Override
	public int onData(byte[] buffer, int length) {
		data.write(buffer, 0, length);
		return 0;
	}

	@Override
	public String getErrorMessage() {
		// onStart and onData never return an error code, so there is no message to supply.
		return null;
	}

	@Override
	public void onComplete() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The listener is read when the runnable runs, so one set after the transfer ended
				// still receives the result.
				if (listener != null) {
					listener.onResponse(data.toByteArray(), HttpRequest.this);
				}
			}
		});
	}

	@Override
	public void onError(final int errorCode, final String errorMsg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onError(errorCode, errorMsg, HttpRequest.this);
				}
			}
		});
	}

	@Override
	public void onCancel() {
	}
}
