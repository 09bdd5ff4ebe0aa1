package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdEvent;

import java.util.List;

/**
 * Told whether the events sent in a report reached the ad engine.
 */
interface ReportEventsListener {
    void onReportedEvents(List<AdEvent> events);

    /**
     * retry tells whether sending the same events again may succeed.
     */
    void onFailedToReportEvents(List<AdEvent> events, boolean retry, String errorMessage);
}
