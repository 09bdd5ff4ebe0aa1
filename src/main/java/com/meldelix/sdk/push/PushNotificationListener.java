package com.meldelix.sdk.push;

/**
 * Receives the push messages that PushNotificationManager gets, including those queued before the
 * listener was registered.
 */
public interface PushNotificationListener {

    void onMessage(PushNotificationMessage message);
}
