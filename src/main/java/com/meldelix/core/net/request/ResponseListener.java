/*
 * Two callbacks through which a request reports its outcome; Serializable because a Serializable
 * request holds one as a field.
 */
package com.meldelix.core.net.request;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;

public interface ResponseListener<Response> extends Serializable {
	public abstract void onSuccess(int statusCode, Header[] headers, Response response);
	public abstract void onError(int statusCode, String message, Response response);
}
