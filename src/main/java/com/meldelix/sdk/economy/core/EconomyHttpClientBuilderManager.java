package com.meldelix.sdk.economy.core;

/**
 * A static helper class to manage getting and setting the HttpClientBuilder
 * objects that the Economy SDK uses
 *
 */
public class EconomyHttpClientBuilderManager {
    /**
     * mHttpClientBuilder is the HttpClientBuilder that the Economy
     * SDK uses, which can be set via the setter method
     */
    private static EconomyHttpClientBuilder mHttpClientBuilder = new EconomyHttpClientBuilderDefault();

    /**
     *
     * @return the HttpClientBuilder the Economy SDK is currently using
     */
    public static EconomyHttpClientBuilder GetHttpClientBuilder() {
        return mHttpClientBuilder;
    }

    /**
     * The parameter HttpClientBuilder is what the Economy SDK will start
     * using to generate new HttpClient objects
     *
     * @param builder the HttpClientBuilder that the Economy SDK will use, pass a null
     *                to revert to the default HttpClientBuilder
     */
    public static void setHttpClientBuilder(EconomyHttpClientBuilder builder) {
        if (builder == null) {
            // Null resets to a fresh default builder, so GetHttpClientBuilder never returns null.
            mHttpClientBuilder = new EconomyHttpClientBuilderDefault();
        } else {
            // A static field with no synchronization; a change may not be seen at once by calls on
            // other threads.
            mHttpClientBuilder = builder;
        }
    }
}
