package com.meldelix.core.net.request.simple;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.util.Map;

/**
 * A PUT request; it has no params constructor because execute() would not send them for PUT
 * anyway.
 */
public class HttpPutRequest extends BaseRequest<HttpEntity> {
    private static final long serialVersionUID = 1L;
    private static final String LOG_TAG = "HttpPutRequest";
    
    /**
     * Single arg constructor.
     * @param url - Required url string to use.
     * @param responseListener - Optional listener for async callbacks.
     */
    public HttpPutRequest(String url, ResponseListener<HttpEntity> responseListener) {
        super(url, Type.PUT, null, responseListener);
    }

    /**
     * 2 arg constructor.
     * @param url - Required url string to use.
     * @param headers - Headers to assign.
     * @param responseListener - Optional listener for async callbacks.
     */
    public HttpPutRequest(String url, Map<String, String> headers, ResponseListener<HttpEntity> responseListener) {
        super(url, Type.PUT, null, responseListener);
        this.setHeaders(headers);
    }

    /**
     * 2 arg constructor.
     * @param url - Required url string to use.
     * @param body - Entity body of the put
     * @param responseListener - Optional listener for async callbacks.
     */
    public HttpPutRequest(String url, HttpEntity body, ResponseListener<HttpEntity> responseListener) {
        super(url, Type.PUT, null, responseListener);
        // The entity is read into bytes up front. If reading fails, the PUT is sent without a
        // body.
        try {
            this.setBody(EntityUtils.toByteArray(body));
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException converting HttpEntity to byte array: " + e.getMessage());
        }
    }
    
    /**
     * 3 arg constructor.
     * @param url - Required url string to use.
     * @param headers - Headers to assign.
     * @param body - Entity body of the put
     * @param responseListener - Optional listener for async callbacks.
     */
    public HttpPutRequest(String url, Map<String, String> headers, HttpEntity body, ResponseListener<HttpEntity> responseListener) {
        super(url, Type.PUT, null, responseListener);
        this.setHeaders(headers);
        try {
            this.setBody(EntityUtils.toByteArray(body));
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException converting HttpEntity to byte array: " + e.getMessage());
        }
    }
    
    /**
     * 3 arg constructor.
     * @param url - Required url string to use.
     * @param headers - Headers to assign.
     * @param body - Optional byte array body.
     * @param responseListener - Optional listener for async callbacks.
     */
    public HttpPutRequest(String url, Map<String, String> headers, byte[] body, ResponseListener<HttpEntity> responseListener) {
        super(url, Type.PUT, null, responseListener);
        this.setHeaders(headers);
        this.setBody(body);
    }        

    /**
     * Success assumes execute() ran: with no error recorded, the response is not null.
     */
    @Override
    public void onPostExecute() {
        if (this.hasListener()) {
            if (this.hasErrors()) {
                this.getListener().onError(this.getErrorCode(), this.getErrorMessage(), (this.getResponse() != null) ? this.getResponse().getEntity() : null);
            } else {
                // Run without execute() first, the response is null and this call throws.
                this.getListener().onSuccess(this.getResponse().getStatusLine().getStatusCode(), this.getResponse().getAllHeaders(), this.getResponse().getEntity());
            }
        }
    }

}
