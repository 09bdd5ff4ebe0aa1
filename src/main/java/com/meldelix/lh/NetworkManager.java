/*
 * Bridges HTTP traffic between Java and a native curl layer in both directions. executeWithCurl
 * turns an HttpUriRequest into a URL, method, body and flat header array. Without a callback it
 * runs the request synchronously and wraps the native status text and body in a CurlHttpResponse.
 * With a callback it stores the callback under a fresh id, returns null, and native code later
 * calls curlOnSuccess or curlOnError, which look up and remove that entry. In the other direction,
 * submit runs a native-issued request through ConnectionManager on a new thread, and
 * onHttpResponse reads the reply into bytes for nativeOnHttpRequestComplete.
 */
package com.meldelix.lh;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.net.request.simple.HttpClientRequest;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.entity.BasicHttpEntity;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class NetworkManager {
	private static final String LOG_TAG = "NetworkManager";
	/**
	 * Pending asynchronous callbacks keyed by the id passed to native code; entries are added by
	 * executeWithCurl and removed by curlOnSuccess or curlOnError.
	 */
	protected static HashMap<Long, CurlResponse> s_curlResponses = new HashMap<Long, CurlResponse>();
	/**
	 * Incremented before use, so the first asynchronous id is 1, while synchronous calls pass 0.
	 */
	protected static long s_curlResponseId = 0;

	public static void sendAndroidProxySettingsToCurl(Context context) {
		String[] proxy = getUserProxy(context);
		if (proxy != null && proxy.length >= 2) {
			nativeSetProxyInfo(proxy[0] + ":" + proxy[1]);
		}
	}

	public static HttpResponse executeWithCurl(final HttpUriRequest request) throws ClientProtocolException {
		return executeWithCurl(request, null);
	}

	/**
	 * When curlResponse is non-null the call is asynchronous and returns null; the result arrives
	 * later through curlOnSuccess or curlOnError. Otherwise it blocks on the native calls and
	 * returns the built response.
	 */
	public static HttpResponse executeWithCurl(final HttpUriRequest request, CurlResponse curlResponse) throws ClientProtocolException {
		if (request == null) return null;

		CurlHttpResponse curl_result = new CurlHttpResponse();

		try {
			final String method = request.getMethod();

			// Collected into a HashMap, so when a header name repeats only its last value is sent.
			final HashMap<String, String> header_list = new HashMap<String, String>();
			final Header[] headers = request.getAllHeaders();
			for (int i = 0; i < headers.length; i++) {
				header_list.put(headers[i].getName(), headers[i].getValue());
			}
			final String url = request.getURI().toASCIIString();

			// Stays empty for methods without an entity, and also when reading the entity fails;
			// for example a null entity throws inside the inner try and is ignored.
			String body = "";
			if (request instanceof HttpEntityEnclosingRequestBase) {
				final HttpEntity entity = ((HttpEntityEnclosingRequestBase) request).getEntity();
				try {
					body = inputStreamToString(entity.getContent(), "UTF-8");
				} catch (Exception ex) {
				}
			}

			String[] headersAsArray = HashMapToStringArray(header_list);
			if (curlResponse != null) {
				// Registered before the native call, so the entry already exists if native code
				// reports completion before this method returns.
				s_curlResponseId++;
				s_curlResponses.put(new Long(s_curlResponseId), curlResponse);
				nativeHttpCurlRequest(s_curlResponseId, true, url, method, body, headersAsArray);
				return null;
			}

			// The id 0 and async false make the native call complete before the answer and body
			// are read back with the returned native id.
			long nativeCurlRequestId = nativeHttpCurlRequest(0, false, url, method, body, headersAsArray);

			final String result = nativeHttpCurlAnswer(nativeCurlRequestId);
			final byte[] resultbytes = nativeHttpCurlResponse(nativeCurlRequestId);

			// The answer is split at its first colon only, and the text after it is parsed as the
			// status code. "Success:200" gives status 200 with an empty reason; any other prefix
			// uses the whole answer string as the reason.
			String[] responseResult = result.split(":", 2);
			curl_result.setStatusLineParameters(Integer.parseInt(responseResult[1]), responseResult[0].equals("Success") ? "" : result);

			byte[] bytes;

			// A null native body becomes an empty array, so the entity always has a readable
			// stream.
			if (resultbytes == null) {
				bytes = new byte[0];
			} else {
				bytes = resultbytes;
			}

			ByteArrayInputStream stream = new ByteArrayInputStream(bytes);

			BasicHttpEntity entity = new BasicHttpEntity();
			entity.setContent(stream);
			curl_result.setEntity(entity);

		} catch (Exception ex) {
			Log.d(LOG_TAG, "NetworkManager:ExecutewithCurl exception:" + ex.toString());
			// Any failure here, including a parse error on a malformed answer, reaches the caller
			// as a ClientProtocolException that wraps the cause.
			throw new ClientProtocolException("NetworkManager:ExecutewithCurl exception", ex);
		}

		return curl_result;
	}

	public static native void nativeSetUseCurl(boolean useCurl, boolean asyncJToC, boolean ignoreSocket);

	public static native String nativeHttpCurlAnswer(long nativeRequestId);

	/**
	 * As used here, requestId is the Java callback key, or 0 for synchronous use, and the return
	 * value is the native id used by the answer and response getters.
	 */
	public static native long nativeHttpCurlRequest(long requestId, boolean async, String url, String method, String data, String[] headerList);

	public static native byte[] nativeHttpCurlResponse(long nativeRequestId);

	private static native void nativeSetProxyInfo(String proxyAddressAndPort);

	/**
	 * Returns {host, port, exclusion list} or null. If ConnectivityManager has no getProxy method,
	 * it falls back to the http.proxy* system properties and needs all three of them set.
	 * Otherwise it calls getProxy reflectively and reads the result with the Object overload
	 * below. Any other exception is swallowed and yields null.
	 */
	public static String[] getUserProxy(Context context) {
		String[] proxySettings = null;
		try {
			Method m = null;
			try {
				m = ConnectivityManager.class.getMethod("getProxy");
			} catch (java.lang.NoSuchMethodException ex) {
				// Fall back to the JVM proxy system properties
				proxySettings = new String[3];
				if (System.getProperty("http.proxyHost") != null && System.getProperty("http.proxyPort") != null && System.getProperty("http.nonProxyHosts") != null) {
					proxySettings[0] = System.getProperty("http.proxyHost");
					proxySettings[1] = System.getProperty("http.proxyPort");
					proxySettings[2] = System.getProperty("http.nonProxyHosts");
				} else
					proxySettings = null;
				return proxySettings;
			}

			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			Object proxy = m.invoke(connectivityManager);
			// A null proxy object leaves the result null.
			if (proxy != null)
				proxySettings = getUserProxy(proxy);
		} catch (Exception ex) {
		}
		return proxySettings;
	}

	/**
	 * Reads host, port and exclusion list reflectively through android.net.ProxyProperties
	 * getters. A null host means no proxy, so null is returned even when the other fields are set.
	 */
	private static String[] getUserProxy(Object proxy) throws Exception {
		String[] proxySettings = new String[3];
		Class<?> propertyClass = Class.forName("android.net.ProxyProperties");
		Method getHostMethod = propertyClass.getMethod("getHost");
		Method getPortMethod = propertyClass.getMethod("getPort");
		Method getExclusionListMethod = propertyClass.getMethod("getExclusionList");
		proxySettings[0] = (String) getHostMethod.invoke(proxy);
		proxySettings[1] = String.valueOf((Integer) getPortMethod.invoke(proxy));
		proxySettings[2] = (String) getExclusionListMethod.invoke(proxy);
		if (proxySettings[0] != null)
			return proxySettings;
		return null;
	}

	/**
	 * Decodes the stream in chunks of up to BUFFER_SIZE chars until end of stream; the stream is
	 * not closed here.
	 */
	public static String inputStreamToString(InputStream is, final String encoding) throws IOException {
		final StringBuilder outputBuilder = new StringBuilder();

		final InputStreamReader inputStreamReader = new InputStreamReader(is, encoding);

		// Read String from inputStream
		if (inputStreamReader != null) {
			char[] buffer = new char[BUFFER_SIZE];
			int charsread = 0;
			while ((charsread = inputStreamReader.read(buffer)) != -1) {
				outputBuilder.append(buffer, 0, charsread);
			}
		}

		return outputBuilder.toString();
	}

	private final static int BUFFER_SIZE = 8192;

	/**
	 * Flattens the map to alternating key and value entries, so {Accept=text/html} becomes
	 * ["Accept", "text/html"]. Pair order follows HashMap iteration, but each value stays directly
	 * after its key.
	 */
	protected static String[] HashMapToStringArray(HashMap<String, String> hmap) {
		String[] arr = new String[hmap.size() * 2];
		int i = 0;
		for (Map.Entry<String, String> entry : hmap.entrySet()) {
			arr[i++] = entry.getKey().toString();
			arr[i++] = entry.getValue().toString();
		}
		return arr;
	}

	/**
	 * Sets up the ConnectionManager singleton that submit uses to execute requests.
	 */
	public static void initialize(Context context) {
		ConnectionManager.INSTANCE.init(context);
	}

	/**
	 * Called from native code with the Java id issued by executeWithCurl. The body is fetched by
	 * the native id and decoded with the platform default charset.
	 */
	public static void curlOnSuccess(long id, long httpStatusCode, long nativeRequestId) {
		Long javaRequestId = new Long(id);

		final byte[] resultbytes = nativeHttpCurlResponse(nativeRequestId);
		byte[] bytes = null;
		if (resultbytes == null) {
			bytes = new byte[0];
		} else {
			bytes = resultbytes;
		}

		CurlResponse curlResponse = s_curlResponses.get(javaRequestId);
		if (curlResponse != null) {
			curlResponse.onSuccess((int) httpStatusCode, new String(bytes) // Contents of the result.
			);
		}

		// No matter the outcome explicitely remove reference
		s_curlResponses.remove(javaRequestId);
	}

	/**
	 * Mirrors curlOnSuccess, but passes the native error id to onError where a status code would
	 * go.
	 */
	public static void curlOnError(long id, long errorId, long nativeRequestId) {
		Long javaRequestId = new Long(id);

		final byte[] resultbytes = nativeHttpCurlResponse(nativeRequestId);
		byte[] bytes = null;
		if (resultbytes == null) {
			bytes = new byte[0];
		} else {
			bytes = resultbytes;
		}

		CurlResponse curlResponse = s_curlResponses.get(javaRequestId);
		if (curlResponse != null) {
			curlResponse.onError((int) errorId, new String(bytes) // Contents of the result.
			);
		}

		// No matter the outcome explicitely remove reference
		s_curlResponses.remove(javaRequestId);
	}

	private static native void nativeOnHttpRequestComplete(long requestId, int statusCode, byte[] responseBody);

	/**
	 * Reads the entire entity into a byte array and passes it to native code with the status code.
	 * A null entity completes with an empty body.
	 */
	public static void onHttpResponse(final long requestId, HttpEntity responseEntity, final int statusCode, final boolean success) {
		try {
			byte[] data;
			if (responseEntity != null) {
				byte rawbuffer[] = new byte[BUFFER_SIZE];
				int bytesRead = 0;
				BufferedInputStream rd = new BufferedInputStream(responseEntity.getContent());
				// Use the content length when known, otherwise read into a growing buffer
				if (responseEntity.getContentLength() > 0) {
					ByteBuffer buffer = ByteBuffer.allocate((int) responseEntity.getContentLength());
					while ((bytesRead = rd.read(rawbuffer)) > 0) {
						buffer.put(rawbuffer, 0, bytesRead);
					}
					data = buffer.array();
				} else {
					// A length of 0 or -1 (unknown) is read into a buffer that grows as needed.
					ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);
					while ((bytesRead = rd.read(rawbuffer)) > 0) {
						baos.write(rawbuffer, 0, bytesRead);
					}
					data = baos.toByteArray();
				}
				rd.close();
				nativeOnHttpRequestComplete(requestId, statusCode, data);
			} else {
				data = new byte[0];
				nativeOnHttpRequestComplete(requestId, statusCode, data);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "HTTP response handling exception: " + e.toString());
			// A read failure still completes the native request, reporting status 600 with an
			// empty body.
			nativeOnHttpRequestComplete(requestId, 600, new byte[0]);
		}
	}

	private static void logHttpRequest(final String url, final String method, final HashMap<String, String> headers, final String body) {
		Log.d(LOG_TAG, "HTTP Request Issued: " + url + " Method: " + method + " Body:[" + body + "]");
		for (HashMap.Entry<String, String> entry : headers.entrySet()) {
			Log.d(LOG_TAG, "Header: " + entry.getKey() + "/" + entry.getValue());
		}
	}

	/**
	 * The id is echoed back to native code through onHttpResponse. The method must exactly match a
	 * BaseRequest.Type constant name, since valueOf throws otherwise. An empty body is sent as no
	 * body at all, and getBytes uses the default charset. Both listener outcomes take the same
	 * completion path.
	 */
	public static void submit(final long id, final String url, final String method, final HashMap<String, String> headers, final String body) {
		logHttpRequest(url, method, headers, body);
		
		// Create the new background thread so that we can make the request
		// off the UI thread (networking on UI thread is not allowed!)
		Thread networkThread = new Thread(new Runnable() {
			@Override
			public void run() {
				BaseRequest.Type type = BaseRequest.Type.valueOf(method);
				HttpClientRequest request = new HttpClientRequest(
					url,
					type,
					headers,
					body.isEmpty() ? null : body.getBytes(),
					new ResponseListener<HttpEntity>() {
						@Override
						public void onSuccess(final int statusCode, final Header[] headers, HttpEntity responseEntity) {
							onHttpResponse(id, responseEntity, statusCode, true);
						}
	
						@Override
						public void onError(final int statusCode, final String errorString, HttpEntity responseEntity) {
							onHttpResponse(id, responseEntity, statusCode, false);
						}
					}
				);
				ConnectionManager.INSTANCE.executeRequest(request, null);
			}
		});
		
		// Start the thread to get this going
		networkThread.start();		
	}
}
