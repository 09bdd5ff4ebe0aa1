package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdEvent;

import java.util.List;

/**
 * Stores report events on the device until they are uploaded. An event is pending while an upload
 * of it is in flight.
 */
interface AdLocalStorage extends AdService {
    void addEvent(AdEvent adEvent);

    void deleteEvents(List<AdEvent> events);

    /**
     * Events with no upload in flight, the ones free to be sent.
     */
    List<AdEvent> getNonPendingEvents();

    void resetAllEvents();

    void resetEvents(List<AdEvent> events);

    void setEventsPending(List<AdEvent> events);

    /**
     * Stores the attempt counts the given events carry.
     */
    void updateEventAttemptCount(List<AdEvent> events);
}
