package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

/**
 * The result of a set-attributes call to the ad engine, read from its HTTP response.
 */
public class SetAttributesResult extends AdEngineResult {

    public SetAttributesResult(SimpleHttpResponse resp) {
        super(resp);
    }

    /**
     * A failure is worth retrying when no answer of the engine arrived (no connection, an HTTP
     * error) or the session was refused; not when the engine answered the call with an error.
     */
    public boolean shouldRetry() {
        // A successful result never retries, whatever its status code.
        return !isSuccess() && (getHttpResponse().getStatusCode() != 200
                || hasAuthSessionExpiredError() || hasCoreAuthExceptionError());
    }
}
