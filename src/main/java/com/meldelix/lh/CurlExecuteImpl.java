/*
 * Implements CurlExecute by passing each request to the static NetworkManager.executeWithCurl, so
 * the curl path can be handed around as an object.
 */
package com.meldelix.lh;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;

public class CurlExecuteImpl implements CurlExecute {
  public HttpResponse executeWithCurl(HttpUriRequest request) throws ClientProtocolException {
    return NetworkManager.executeWithCurl(request);
  }
}
