/*
 * Supplies the economy layer with HTTP clients. A constructor flag picks either a
 * CurlHttpClientOrgApache or the library's DefaultHttpClient.
 */
package com.meldelix.game;

import com.meldelix.lh.CurlHttpClientOrgApache;
import com.meldelix.sdk.economy.core.EconomyHttpClientBuilder;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.HttpParams;

public class CurlHttpClientBuilder implements EconomyHttpClientBuilder {
    private boolean m_EnableCurl;
    
    public CurlHttpClientBuilder(boolean enableCurl) {
        m_EnableCurl = enableCurl;
    }
    
    @Override
    public HttpClient getNewHttpClient(ClientConnectionManager connectionManager, HttpParams paramMap) {
        // Each call returns a new client built from the given connection manager and parameters.
        // The flag is set only in the constructor, so every client from one builder is of the same
        // type.
        return m_EnableCurl ? new CurlHttpClientOrgApache(connectionManager, paramMap) : new DefaultHttpClient(connectionManager, paramMap);
    }
}
