/*
 * Adapts the HttpClient interface to the curl path through
 * NetworkManagerOrgApache.executeWithCurl, which the single-argument execute calls directly. Every
 * other execute overload logs an error and throws ClientProtocolException, and the two getters log
 * and return null. Its log tag is "CurlHttpClient", the same tag CurlHttpClient uses, so log lines
 * from the two classes cannot be told apart by tag.
 */
package com.meldelix.lh;

import android.util.Log;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.ResponseHandler;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;

public class CurlHttpClientOrgApache implements HttpClient {

  public CurlHttpClientOrgApache(ClientConnectionManager conman, HttpParams params) {
    //TODO implement params
  }

  /**
   * Method, URI, headers and body all have to be on the request itself, since it is the only thing
   * passed on to NetworkManagerOrgApache.
   */
  public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
    return NetworkManagerOrgApache.executeWithCurl(request);
  }

  /**
   * Any call that supplies an HttpContext throws ClientProtocolException, so context state is
   * never applied.
   */
  public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException,
      ClientProtocolException {
    Log.e("CurlHttpClient", "Curl:Error execute2 not implemented");
    throw new ClientProtocolException();
  }

  public HttpResponse execute(HttpHost httphost, HttpRequest req) throws IOException,
      ClientProtocolException {
    Log.e("CurlHttpClient", "Curl:Error execute3 not implemented");
    throw new ClientProtocolException();
  }

  public HttpResponse execute(HttpHost httphost, HttpRequest req, HttpContext context) throws IOException,
      ClientProtocolException {
    Log.e("CurlHttpClient", "Curl:Error execute4 not implemented");
    throw new ClientProtocolException();
  }

  /**
   * The response-handler overloads throw as well; callers must use the single-argument execute and
   * process the returned response themselves.
   */
  public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> response) throws IOException,
      ClientProtocolException {
    Log.e("CurlHttpClient", "Curl:Error execute5 not implemented");
    throw new ClientProtocolException();
  }

  public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> response, HttpContext context) throws IOException,
      ClientProtocolException {
    Log.e("CurlHttpClient", "Curl:Error execute6 not implemented");
    throw new ClientProtocolException();
  }

  public <T> T execute(HttpHost httphost, HttpRequest req, ResponseHandler<? extends T> response) throws IOException,
      ClientProtocolException {
    Log.e("CurlHttpClient", "Curl:Error execute7 not implemented");
    throw new ClientProtocolException();
  }

  public <T> T execute(HttpHost httphost, HttpRequest req, ResponseHandler<? extends T> response, HttpContext context) throws IOException,
      ClientProtocolException {
    Log.e("CurlHttpClient", "Curl:Error execute8 not implemented");
    throw new ClientProtocolException();
  }

  /**
   * Returns null after logging, so there is no connection manager to configure or shut down
   * through this client.
   */
  public ClientConnectionManager getConnectionManager() {
    Log.e("CurlHttpClient", "Curl:getConnectionManager7 not implemented");
    return null;
  }

  /**
   * Returns null after logging; nothing passed to the constructor is visible here.
   */
  public HttpParams getParams() {
    Log.e("CurlHttpClient", "Curl:getParams not implemented");
    return null;
  }

}
