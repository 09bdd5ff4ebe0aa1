/*
 * Runs an HttpUriRequest synchronously through the native curl layer and returns a
 * CurlHttpResponseOrgApache. It reuses NetworkManager's static helpers and native methods, and has
 * no asynchronous callback path.
 */
package com.meldelix.lh;

import android.util.Log;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.entity.BasicHttpEntity;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

public class NetworkManagerOrgApache {
	/**
	 * A null request returns null. Any failure while building the request or parsing the native
	 * answer is rethrown as a ClientProtocolException.
	 */
	public static HttpResponse executeWithCurl(final HttpUriRequest request) throws ClientProtocolException {
		if (request == null) return null;

		CurlHttpResponseOrgApache curl_result = new CurlHttpResponseOrgApache();

		try {
			final String method = request.getMethod();

			final HashMap<String, String> header_list = new HashMap<String, String>();
			final Header[] headers = request.getAllHeaders();
			for (int i = 0; i < headers.length; i++) {
				header_list.put(headers[i].getName(), headers[i].getValue());
			}
			final String url = request.getURI().toASCIIString();

			String body = "";
			// The body stays empty when there is no entity or reading it fails.
			if (request instanceof HttpEntityEnclosingRequestBase) {
				final HttpEntity entity = ((HttpEntityEnclosingRequestBase) request).getEntity();
				try {
					body = NetworkManager.inputStreamToString(entity.getContent(), "UTF-8");
				} catch (Exception ex) {
				}
			}

			// The id 0 and async false mean the native call finishes before the answer and body
			// are fetched with the returned native id.
			long nativeCurlRequestId = NetworkManager.nativeHttpCurlRequest(0, false, url, method, body, NetworkManager.HashMapToStringArray(header_list));

			final String result = NetworkManager.nativeHttpCurlAnswer(nativeCurlRequestId);
			final byte[] resultbytes = NetworkManager.nativeHttpCurlResponse(nativeCurlRequestId);

			// The text after the first colon becomes the status code, so "Success:200" gives 200
			// with an empty reason; any other prefix uses the whole answer as the reason.
			String[] responseResult = result.split(":", 2);
			curl_result.setStatusLineParameters(Integer.parseInt(responseResult[1]), responseResult[0].equals("Success") ? "" : result);

			byte[] bytes;

			// A null body becomes an empty array, so the entity always has content.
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
			Log.d("NetworkManagerOrgApache", "NetworkManager:ExecutewithCurl exception:" + ex.toString());
			throw new ClientProtocolException("NetworkManager:ExecutewithCurl exception", ex);
		}

		return curl_result;
	}
}
