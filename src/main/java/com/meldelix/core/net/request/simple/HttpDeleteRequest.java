package com.meldelix.core.net.request.simple;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.util.Map;

/**
 * A DELETE request that may carry a body, since execute() attaches a body for DELETE as well.
 */
public class HttpDeleteRequest extends BaseRequest<HttpEntity> {
    private static final long serialVersionUID = 1L;
    private static final String LOG_TAG = "HttpDeleteRequest";
    
    /**
     * Single arg constructor.
     * @param url - Required url string to use.
     * @param responseListener - Optional listener for async callbacks.
     */
    public HttpDeleteRequest(String url, ResponseListener<HttpEntity> responseListener) {
        super(url, Type.DELETE, null, responseListener);
    }

    /**
     * 2 arg constructor.
     * @param url - Required url string to use.
     * @param headers - Headers to assign.
     * @param responseListener - Optional listener for async callbacks.
     */
    public HttpDeleteRequest(String url, Map<String, String> headers, ResponseListener<HttpEntity> responseListener) {
        super(url, Type.DELETE, null, responseListener);
        // The headers map replaces the default empty one, so null must not be passed.
        this.setHeaders(headers);
    }
    
    /**
     * 2 arg constructor.
     * @param url - Required url string to use.
     * @param body - Entity body of the delete
     * @param responseListener - Optional listener for async callbacks.
     */
    public HttpDeleteRequest(String url, HttpEntity body, ResponseListener<HttpEntity> responseListener) {
        super(url, Type.DELETE, null, responseListener);
        // The entity is read into bytes up front, so a streamed entity can only be used once. On
        // failure the request goes out without a body.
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
     * @param body - Entity body of the delete
     * @param responseListener - Optional listener for async callbacks.
     */
    public HttpDeleteRequest(String url, Map<String, String> headers, HttpEntity body, ResponseListener<HttpEntity> responseListener) {
        super(url, Type.DELETE, null, responseListener);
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
    public HttpDeleteRequest(String url, Map<String, String> headers, byte[] body, ResponseListener<HttpEntity> responseListener) {
        super(url, Type.DELETE, null, responseListener);
        this.setHeaders(headers);
        this.setBody(body);
    }        

    /**
     * Success assumes a response exists; execute() records an error whenever there is none.
     */
    @Override
    public void onPostExecute() {
        if (this.hasListener()) {
            if (this.hasErrors()) {
                this.getListener().onError(this.getErrorCode(), this.getErrorMessage(), (this.getResponse() != null) ? this.getResponse().getEntity() : null);
            } else {
                // If execute() was never run, the response is null here and this line throws.
                this.getListener().onSuccess(this.getResponse().getStatusLine().getStatusCode(), this.getResponse().getAllHeaders(), this.getResponse().getEntity());
            }
        }
    }

}
