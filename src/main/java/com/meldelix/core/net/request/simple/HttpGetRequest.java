package com.meldelix.core.net.request.simple;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;

import cz.msebera.android.httpclient.HttpEntity;

import java.util.Map;

/**
 * A GET request whose params are appended to the URL as a query string.
 */
public class HttpGetRequest extends BaseRequest<HttpEntity> {
	private static final long serialVersionUID = 1895495333044456811L;

	/**
	 * Single arg constructor.
	 * @param url - Required url string to use.
	 * @param responseListener - Optional listener for async callbacks.
	 */
	public HttpGetRequest(String url, ResponseListener<HttpEntity> responseListener) {
		super(url, Type.GET, null, responseListener);
	}

    /**
     * 2 arg constructor.
     * @param url - Required url string to use.
     * @param headers - Headers to assign.
     * @param responseListener - Optional listener for async callbacks.
     */
    public HttpGetRequest(String url, Map<String, String> headers, ResponseListener<HttpEntity> responseListener) {
        super(url, Type.GET, null, responseListener);
        this.setHeaders(headers);
    }

    /**
     * 3 arg constructor.
     * @param url - Required url string to use.
     * @param headers - Headers to assign.
     * @param params - Optional query parameters to assign.
     * @param responseListener - Optional listener for async callbacks.
     */
    public HttpGetRequest(String url, Map<String, String> headers, Map<String, String> params, ResponseListener<HttpEntity> responseListener) {
        // A null params map keeps the empty default, so no query string is added.
        super(url, Type.GET, params, responseListener);
        this.setHeaders(headers);
    }
	
	@Override
	public void onPostExecute() {
		if (this.hasListener()) {
			if (this.hasErrors()) {
				this.getListener().onError(this.getErrorCode(), this.getErrorMessage(), (this.getResponse() != null) ? this.getResponse().getEntity() : null);
			} else if (this.getResponse() != null) {
				this.getListener().onSuccess(this.getResponse().getStatusLine().getStatusCode(), this.getResponse().getAllHeaders(), this.getResponse().getEntity());
			} else {
				// The code is forced to SC_INTERNAL_CLIENT_ERROR because the stored code is 0
				// here.
				this.getListener().onError( SC_INTERNAL_CLIENT_ERROR, this.getErrorMessage(), null );
			}
		}
	}

}
