package com.meldelix.sdk.economy.core;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;

/**
 * ResponseListener interface for model layer.
 *
 * @param <Response>  the response type
 */
public interface HttpResponseListener<Response> extends Serializable {

    /**
     * Observer method for the completion of the background operation.
     *
     * @param statusCode  the status code
     * @param headers  the headers
     * @param response  the response
     */
    public void onSuccess(int statusCode, Header[] headers, Response response);

    /**
     * On error
     * 
     * @param statusCode  the status code
     * @param error  the error
     * @param response  the response
     */
    public void onError(int statusCode, String error, Response response);
}
