/*
 * Generic request with any method type, a header map and raw body bytes; after execute,
 * onPostExecute passes the response entity to the listener.
 */
package com.meldelix.core.net.request.simple;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;

import cz.msebera.android.httpclient.HttpEntity;

import java.util.Map;

public class HttpClientRequest extends BaseRequest<HttpEntity> {
	private static final long serialVersionUID = 1L;

	public HttpClientRequest(String url, Type type, Map<String, String> headers, byte[] body, ResponseListener<HttpEntity> responseListener) {
		// Null params leave the base's empty map, so a GET sent through this class gets no added
		// query parameters.
		super(url, type, null, responseListener);
		this.setHeaders(headers);
		this.setBody(body);
	}
	
	@Override
	public void onPostExecute() {
		if (this.hasListener()) {
			HttpEntity responseEntity = null;
			if (this.getResponse() != null) {
				responseEntity = this.getResponse().getEntity();
			}
			// Success requires both no error and a response; the error callback still receives the
			// entity when one exists, for example a 404 body.
			if (!this.hasErrors() && this.getResponse() != null) {
				this.getListener().onSuccess(this.getResponse().getStatusLine().getStatusCode(), this.getResponse().getAllHeaders(), responseEntity);
			} else {
				this.getListener().onError(this.getErrorCode(), this.getErrorMessage(), responseEntity);
			}
		}
	}
}
