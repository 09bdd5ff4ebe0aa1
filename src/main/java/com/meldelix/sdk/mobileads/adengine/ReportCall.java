/*
 * Wraps a list of events, or a single event as a one-element list, in a report call. Each event's
 * toJSON output becomes one element of the events array, in list order. The same list is handed to
 * ReportResult, so the answer can be matched to the events it covers.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports events to the ad engine; they are sent beside the base parameters under "events".
 */
public class ReportCall extends AdEngineMethodCall<ReportResult> {
    interface ReportParameter {
        static final String Events = "events";
    }

    private static final String METHOD = "report";

    private final List<AdEvent> mEvents;

    public ReportCall(Context context, List<AdEvent> events, int clientId) {
        super(context, METHOD, clientId);
        mEvents = events;
    }

    public ReportCall(Context context, AdEvent event, int clientId) {
        // singletonList is immutable, so the events list cannot be changed afterwards.
        this(context, Collections.singletonList(event), clientId);
    }

    @Override
    public ReportResult createResult(SimpleHttpResponse resp) {
        // Passes the same list that getParameters sends.
        return new ReportResult(resp, mEvents);
    }

    @Override
    public JSONObject getParameters() throws JSONException {
        JSONObject parameters = super.getParameters();
        JSONArray events = new JSONArray();
        for (AdEvent event : mEvents) {
            events.put(event.toJSON());
        }
        parameters.put(ReportParameter.Events, events);
        return parameters;
    }
}
