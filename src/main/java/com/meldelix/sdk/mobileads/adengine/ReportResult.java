package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.List;

public class ReportResult extends AdEngineResult {
    private final List<AdEvent> mEvents;

    public ReportResult(SimpleHttpResponse resp, List<AdEvent> events) {
        super(resp);
        mEvents = events;
    }

    /**
     * The events the report carried.
     */
    public List<AdEvent> getEvents() {
        return mEvents;
    }

    /**
     * A failure is worth retrying when no answer of the engine arrived (no connection, an HTTP
     * error) or the session was refused; not when the engine answered the call with an error.
     */
    public boolean shouldRetry() {
        // A status other than 200 means the engine did not answer, so it is retried; a 200 with
        // any other engine error, e.g. rejected events, is final.
        return !isSuccess() && (getHttpResponse().getStatusCode() != 200
                || hasAuthSessionExpiredError() || hasCoreAuthExceptionError());
    }
}
