package com.meldelix.core.net.request.simple;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.util.Map;

/**
 * A POST request; params given here are stored but not sent, since execute() adds them only for
 * GET.
 */
public class HttpPostRequest extends BaseRequest<HttpEntity> {
    private static final long serialVersionUID = -1036769848279526723L;
    private static final String LOG_TAG = "HttpPostRequest";

    /**
     * Single arg constructor.
     * @param url - Required url string to use.
     * @param responseListener - Optional listener for async callbacks.
     */
    public HttpPostRequest(String url, ResponseListener<HttpEntity> responseListener) {
        super(url, Type.POST, null, responseListener);
    }

    /**
     * 2 arg constructor.
     * @param url - Required url string to use.
     * @param headers - Headers to assign.
     * @param responseListener - Optional listener for async callbacks.
     */
    public HttpPostRequest(String url, Map<String, String> headers, ResponseListener<HttpEntity> responseListener) {
        super(url, Type.POST, null, responseListener);
        this.setHeaders(headers);
    }

    /**
     * 3 arg constructor.
     * @param url - Required url string to use.
     * @param headers - Headers to assign.
     * @param params - Optional query parameters to assign.
     * @param responseListener - Optional listener for async callbacks.
     */
    public HttpPostRequest(String url, Map<String, String> headers, Map<String, String> params, ResponseListener<HttpEntity> responseListener) {
        // These params are never put into the URL or body of a POST; encode them into the body if
        // they must be sent.
        super(url, Type.POST, params, responseListener);
        this.setHeaders(headers);
    }

    /**
     * 2 arg constructor.
     * @param url - Required url string to use.
     * @param body - Entity body of the post
     * @param responseListener - Optional listener for async callbacks.
     */
    public HttpPostRequest(String url, HttpEntity body, ResponseListener<HttpEntity> responseListener) {
        super(url, Type.POST, null, responseListener);
        // The entity is read into bytes up front. If reading fails, the error is only logged and
        // the POST goes out with no body.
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
     * @param body - Entity body of the post
     * @param responseListener - Optional listener for async callbacks.
     */
    public HttpPostRequest(String url, Map<String, String> headers, HttpEntity body, ResponseListener<HttpEntity> responseListener) {
        super(url, Type.POST, null, responseListener);
        this.setHeaders(headers);
        try {
            this.setBody(EntityUtils.toByteArray(body));
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException converting HttpEntity to byte array: " + e.getMessage());
        }
    }

    /**
     * 4 arg constructor.
     * @param url - Required url string to use.
     * @param headers - Headers to assign.
     * @param params - Optional query parameters to assign.
     * @param body - Entity body of the post
     * @param responseListener - Optional listener for async callbacks.
     */
    public HttpPostRequest(String url, Map<String, String> headers, Map<String, String> params, HttpEntity body, ResponseListener<HttpEntity> responseListener) {
        super(url, Type.POST, params, responseListener);
        this.setHeaders(headers);
        // Same as above: a failed read leaves the body null and the POST is sent without one.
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
    public HttpPostRequest(String url, Map<String, String> headers, byte[] body, ResponseListener<HttpEntity> responseListener) {
        super(url, Type.POST, null, responseListener);
        this.setHeaders(headers);
        this.setBody(body);
    }

    /**
     * 4 arg constructor.
     * @param url - Required url string to use.
     * @param headers - Headers to assign.
     * @param params - Optional query parameters to assign.
     * @param body - Optional byte array body.
     * @param responseListener - Optional listener for async callbacks.
     */
    public HttpPostRequest(String url, Map<String, String> headers, Map<String, String> params, byte[] body, ResponseListener<HttpEntity> responseListener) {
        super(url, Type.POST, params, responseListener);
        this.setHeaders(headers);
        this.setBody(body);
    }

    /**
     * The response is read once here; with no error code it is assumed not to be null.
     */
    @Override
    public void onPostExecute() {
        HttpResponse r = this.getResponse();
        if (this.hasListener()) {
            if (this.hasErrors()) {
                this.getListener().onError(this.getErrorCode(), this.getErrorMessage(), (r != null) ? r.getEntity() : null);
            } else {
                // This throws a NullPointerException if onPostExecute() runs before execute(),
                // since the response is still null.
                this.getListener().onSuccess(r.getStatusLine().getStatusCode(), r.getAllHeaders(), r.getEntity());
            }
        }
    }

}
