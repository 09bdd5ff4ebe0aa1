package com.meldelix.sdk.economy.core;

/**
 * This interface is for an entity interested in receiving event notifications
 * from the Meldelix API.
 *
 */
public interface EventListener {

    /**
     * Receive an event notification and specific data for the event.
     *
     * @param eventType  the event notification received
     * @param eventInfo  the data for this notification
     */
    public void onEventReceived(Events.EventType eventType, Object eventInfo);
}
