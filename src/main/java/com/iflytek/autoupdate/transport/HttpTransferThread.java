package com.iflytek.autoupdate.transport;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Process;

import com.iflytek.autoupdate.util.CommonUtil;
import com.iflytek.autoupdate.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/*
 * Classname: HttpTransferThread
 * Description: http connection with GET or POST,
 */
public final class HttpTransferThread extends Thread
{
	private Credentials credentials;
	
	private Context mContext;
	
	private HttpTransListener mListener;
	
	private HttpHost proxy;
	
	private HttpClient client;
	
	private HttpRequestBase request;
	
	private String url;
	
	private byte[] postData;
	private File file;
	
	/**
	 * size of the read buffer
	 */
	private int bufferSize;
	/**
	 * mRequestType can be TYPE_GET, TYPE_POST_MEM, or a file upload otherwise
	 */
	private int requestType;
	private static final int TYPE_GET = 1;
	
	
	private static final int TYPE_POST_MEM = 2;
	
	/**
	 * used to initial or re-send http connection
	 */
	private int maxRetries = 0;
	private int retryDelay = 1 * 1000;
	private int retryCount;
	
	/**
	 * number of followed http redirects
	 */
	private int redirectCount;
	private long rangeStart;
	private String etag;

	private volatile boolean cancelled;
	

	
	
	/**
	 * constructor
	 * 
	 * @param context
	 * @param listener receives the transfer callbacks, must not be null
	 */
	public HttpTransferThread(Context context, HttpTransListener listener)
	{
		super();
		
		this.mContext = context;
		
		this.mListener = listener;
		if (mListener == null) {
			throw new NullPointerException("the OnHttpTransListener object can not be null");
		}
	}
	
	/**
	 * parse mime-type, return null if the type is null
	 */
	private String parseMimeType(String contentType) 
	{
		String mimeType = null;
		
		try 
		{
			mimeType = contentType.trim().toLowerCase(Locale.ENGLISH);
			final int semicolonIndex = mimeType.indexOf(';');
			if(semicolonIndex != -1) 
			{
				mimeType = mimeType.substring(0, semicolonIndex);
			}
		} 
		catch (NullPointerException npe) 
		{
			mimeType = null;
		}
		
		return mimeType;
	}
	
	/**
	 * cancel the connection 
	 */
	public void cancel() {
		this.cancelled = true;
	}
	
	/**
	 * start http download
	 * @param url : the download url
	 * @param rangeStart : which range is start 
	 * @param etag : the flag of http range
	 * @param bufferSize : the size of buffer
	 */
	public void startDownload(String url, long rangeStart, String etag, int bufferSize) {
		
		this.requestType = TYPE_GET;
		this.url = url;
		this.bufferSize = bufferSize;
		this.rangeStart = rangeStart;
		this.retryCount = 0;
		this.redirectCount = 0;
		this.etag = etag;
		
		ensureStarted();
	}
	
	/**
	 * start http post request with in-memory data
	 * 
	 * @param url
	 * @param postData
	 */
	public void startPost(String url, byte[] postData, int bufferSize) {
		
		this.requestType = TYPE_POST_MEM;
		this.url = url;
		this.bufferSize = bufferSize;
		this.postData = postData;
		this.retryCount = 0;
		this.redirectCount = 0;
		
		ensureStarted();
	}
	
	
	/**
	 * ensure the thread is started
	 */
	private void ensureStarted() {
		
		if(!this.isAlive()) {
			
			this.start();
		}
	}
	
	/**
	 * initial http client 
	 * @return
	 */
	private int initHttpClient() {
		
		// create and initialize HTTP parameters
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
		HttpConnectionParams.setSoTimeout(params, 20 * 1000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		
		// redirects are followed manually in run()
		HttpClientParams.setRedirecting(params, false);
		
		// user agent
		String userAgent = "Android/SpeechService";
		HttpProtocolParams.setUserAgent(params, userAgent);
		
		
		// scheme registry
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		
		// http scheme
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		
		// https scheme
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		
		
		// create an HttpClient with the ThreadSafeClientConnManager.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		
		DefaultHttpClient defaultHttpClient = new DefaultHttpClient(cm, params);
		
		if (proxy != null) {
			
			defaultHttpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		if (credentials != null) {
			defaultHttpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, credentials);
		}
		
		this.client = defaultHttpClient;
		
		return 0;
	}
	
	/**
	 * build http request: initial http response instance
	 * @return
	 */
	private int buildRequest() {
		
		if (this.requestType == TYPE_GET) {
			
			HttpGet httpget = new HttpGet(url);
			if (this.rangeStart > 0) {
				
				if (this.etag != null) {
					httpget.addHeader("If-Match", this.etag);
				}
				httpget.addHeader("Range", "bytes=" + rangeStart + "-");
			}
			request = httpget;
		} 
		else
		{
			// TYPE_POST
			final HttpPost httppost = new HttpPost(url);
			try
			{
				if(this.requestType == TYPE_POST_MEM)
				{
					httppost.setEntity(new ByteArrayEntity(postData));
				}
				else
				{
					
					InputStreamEntity fileEntity = new InputStreamEntity(new FileInputStream(file), file.length());
					fileEntity.setContentType("application/x-gzip");
					fileEntity.setChunked(false);
					httppost.setEntity(fileEntity);
				}
				
			}
			catch(FileNotFoundException e)
			{
				// post file not found
				return 20212;
			}
			
			request = httppost;
		}
		
		return 0;
	}
	
	/**
	 * check if retry
	 * 
	 * @return
	 */
	private boolean shouldRetry() 
	{
		retryCount++;
		if (retryCount < maxRetries) {
			
			try {
				sleep(retryDelay);
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return true;
			
		} else {
			return false;
		}
	}
	
	/**
	 * performs the transfer and reports the result to the listener
	 */
	@Override
	public void run() {

		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		
		int errorCode = -1;
		String errorMsg = null;
		
		// acquire wake lock
		WakeLock wakeLock = null;
		
		try {

			// alloc buffer and initial range
			byte[] buffer = new byte[bufferSize];
			long downloaded = this.rangeStart;
			
			// acquire wake lock is there is access permission
			if(this.mContext != null && CommonUtil.checkPermission(this.mContext, CommonUtil.PERMISSION_WAKE_LOCK)) {
				PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Android/SpeechService_HTTP");
				wakeLock.acquire();
			}
			
			// initial http client
			int ret = this.initHttpClient();
			if (ret != 0) {

				// init http client failed
				errorCode = ret;
				errorMsg = "create http client instance error";
				return;
			}
			else {
				
				// initial http request instance
				ret = this.buildRequest();
				if (ret != 0) {
					
					// initial http response failed
					errorCode = ret;
					errorMsg = "create http request instance error";
					return;
				}
				
				long contentLength = 0;
				transfer:
				while (true) {

					// has been canceled
					if (cancelled) {
						break;
					}
					
					try {

						errorMsg = null;
						// send request
						HttpResponse response;
						try {
							response = client.execute(request);
						}
						catch (IllegalArgumentException iae) {

							errorCode = 20101;
							errorMsg = iae.getMessage();
							request.abort();
							
							// retry or not
							if (shouldRetry()) {
								continue;
							}
							else {
								break;
							}
						} 
						catch (IOException ioe) {

							errorCode = 20102;
							errorMsg = ioe.getMessage();
							request.abort();
							
							// retry or not
							if (shouldRetry()) {
								continue;
							}
							else {
								break;
							}
						}

						// check cancelled flag again since client.execute may pause for a long time
						if (cancelled) {

							request.abort();
							break;
						}

						boolean isPartial = (rangeStart > 0);
						int statusCode = response.getStatusLine().getStatusCode();
						
						// redirect
						if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY
								|| statusCode == HttpStatus.SC_MOVED_TEMPORARILY
								|| statusCode == HttpStatus.SC_SEE_OTHER
								|| statusCode == HttpStatus.SC_TEMPORARY_REDIRECT) {

							redirectCount++;
							if (redirectCount > 20) {

								request.abort();
								
								// redirect count exceed max threshold
								errorCode = 20105;
								errorMsg = "redirection exceeds max of 20";
								break;
							}
							
							Header headerLocation = response.getFirstHeader("Location");
							if (headerLocation != null) {
								
								String location = headerLocation.getValue();
								
								// set the location as the next redirect url
								URI uri = new URI(url);
								URI newUrl = uri.resolve(new URI(location));
								this.url = newUrl.toString();
								request.abort();
								
								// build request again and again
								int buildResult = this.buildRequest();
								if (buildResult != 0) {
									
									errorCode = buildResult;
									errorMsg = "create http request instance error";
									break;
								}
								// never forget to continue
								continue;
							} 
							else {
								
								// redirection location is null
								request.abort();
								
								errorCode = 20103;
								errorMsg = "redirection location is null";
								break;
							}
						}

						// status code is not OK
						if (isPartial) {

							if (statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
								
								errorCode = 21000 + statusCode;
								errorMsg = "http status error, please look in relevent RFCs";
								request.abort();
								
								// retry or not
								if (shouldRetry()) {
									continue;
								} 
								else {
									break;
								}
								
							}
						} 
						else {
							
							if (statusCode != HttpStatus.SC_OK) {
								
								errorCode = 21000 + statusCode;
								errorMsg = "http status error, please look in relevent RFCs";
								request.abort();
								
								// retry or not
								if (shouldRetry()) {
									continue;
								} 
								else {
									break;
								}
							}
						}

						// get http response header information
						String contentDisposition = null;
						String contentLocation = null;
						String contentType = null;
						String contentLengthHeader = null;
						String etag = null;
						
						// http header: Content-Disposition
						Header header = response.getFirstHeader("Content-Disposition");
						if (header != null) {
							contentDisposition = header.getValue();
						}
						
						// http header: Content-Location
						header = response.getFirstHeader("Content-Location");
						if (header != null) {
							contentLocation = header.getValue();
						}
						
						// http header: Content-Type
						header = response.getFirstHeader("Content-Type");
						if (header != null) {
							contentType = parseMimeType(header.getValue());
						}
						
						// http header: Content-Length
						header = response.getFirstHeader("Content-Length");
						if (header != null) {
							contentLengthHeader = header.getValue();
						}
						
						// http header: ETag
						header = response.getFirstHeader("ETag");
						if (header != null) {
							etag = header.getValue();
						}
						
						// convert expected content length to long
						if (contentLengthHeader != null)
						{
							contentLength = Long.parseLong(contentLengthHeader);
						}
						else {
							contentLength = 0;
						}
						
						// when resuming, the expected total includes the bytes already downloaded
						if (downloaded > 0) {
							contentLength += downloaded;
						}
						
						// content length makes sense
						if (contentLength > 0) {

							if (cancelled) {
								request.abort();
								
								errorMsg = null;
								break;
							}
							
							// notify callback start method
							int startResult = mListener.onStart(contentLength, contentType, this.url, 
									etag, contentDisposition, contentLocation);
							if (cancelled) {
								request.abort();
								
								errorMsg = null;
								break;
							}
							if (startResult != 0) {

								errorCode = startResult;
								errorMsg = mListener.getErrorMessage();
								request.abort();
								break;
							}
						} 
						else {
							request.abort();
							
							// content length not valid
							errorCode = 20103;
							errorMsg = "http content length is not positive";
							break;
						}
						
						InputStream is = null;
						try {

							// read data
							is = response.getEntity().getContent();
							// check cancelled flag again since inputstream returned by getContent() may pause for a long time, same handle can be found in the following lines
							if (cancelled) {

								request.abort();
								
								errorMsg = null;
								break;
							}

							int readCnt = 0;
							while (true) {
								
								readCnt = is.read(buffer);
								// check cancelled flag, too
								if (cancelled) {

									request.abort();
									
									errorMsg = null;
									break transfer;
								}
								
								// read end
								if (readCnt == -1) {
									break;
								} 
							
								int rc = mListener.onData(buffer, readCnt);
								if (rc != 0) {
									
									if (!cancelled) {
										
										// do failed callback
										errorCode = rc;
										errorMsg = mListener.getErrorMessage();
									}
									request.abort();
									break transfer;
								}
								
								// add the read count to the downloaded length
								downloaded += readCnt;
								// check cancelled once again, then take a new loop for reading
								if (cancelled) {

									request.abort();
									
									errorMsg = null;
									break transfer;
								}
							}
							
						} 
						catch (IOException ioe) {
							
							errorCode = 20102;
							errorMsg = ioe.getMessage();
							request.abort();
							
							// retry or not
							if (shouldRetry()) {
								continue;
							} 
							else {
								break;
							}
						} 
						finally {

							if (is != null) {
								try 
								{
									is.close();
								}
								catch (IOException e2) {
								}
							}
						}

						// check the data recieved
						if (downloaded == contentLength) {

							errorCode = 0;
							break;
						}
						else { // different
							
							errorCode = 20103;
							errorMsg = "http content length and downloaded length is not valid";
							request.abort();
							break;
						}
					} 
					catch (URISyntaxException use) {

						errorCode = 20103;
						errorMsg = use.getMessage();
						
						request.abort();
						break;
					}
				}

				return;
			}
			
		} 
		finally {
			
			Logger.log("HttpClients", "finally | mCancel = " + cancelled + " code=" + errorCode);
			
			// release acquired lock
			if(wakeLock != null) {
				wakeLock.release();
			}
			
			if (client != null) {
				
				client.getConnectionManager().shutdown();
				client = null;
			}
			
			// complete callback
			try {
				
				if (cancelled)
				{
					mListener.onCancel();
				}
				else 
				{
					if (errorCode == 0) {
						
						mListener.onComplete();
					}
					else {
						
						mListener.onError(errorCode, errorMsg);
					}
				}
				
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
	}
}
