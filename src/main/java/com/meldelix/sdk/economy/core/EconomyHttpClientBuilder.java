package com.meldelix.sdk.economy.core;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.params.HttpParams;

/**
 * Generate HttpClient objects for the SDK in order to provide custom HttpClient
 * objects for use in the economy SDK
 *
 */
public interface EconomyHttpClientBuilder {
    /**
     * Get a new HttpClient object
     *
     * @param conManager a client connection manager to use with the HttpClient
     * @param connParams HttpParams containing connection settings, used to configure
     *                   the returned client
     *
     * @return an HttpClient to use in the SDK
     */
    HttpClient getNewHttpClient(ClientConnectionManager conManager, HttpParams connParams);
}
