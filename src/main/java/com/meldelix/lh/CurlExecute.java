/*
 * Sends one HTTP request along the curl path and returns the response.
 */
package com.meldelix.lh;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;

public interface CurlExecute {
  public HttpResponse executeWithCurl(HttpUriRequest request) throws ClientProtocolException;
}
