/*
 * Builds the HttpClient that BaseApiCall posts with by default, picking a DefaultHttpClient
 * constructor by which arguments are non-null.
 */
package com.meldelix.sdk.economy.core;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.HttpParams;

/**
 * The default client builder just returns a DefaultHttpClient object
 * with the HttpParam and ClientConnectionManager applied (if non-null)
 *
 */
public class EconomyHttpClientBuilderDefault implements EconomyHttpClientBuilder {

    @Override
    public HttpClient getNewHttpClient(ClientConnectionManager conManager, HttpParams connParams) {
        HttpClient client;
        // A non-null manager with null params falls through to the last branch, so that manager is
        // not used.
        if (conManager == null && connParams != null) {
            client = new DefaultHttpClient(connParams);
        } else if (conManager != null && connParams != null) {
            // BaseApiCall lands here, passing a ThreadSafeClientConnManager and params holding its
            // timeouts.
            client = new DefaultHttpClient(conManager, connParams);
        } else {
            client = new DefaultHttpClient();
        }

        return client;
    }
}
