/*
 * Forwards received Firebase data messages to Manager as "FCM" push notifications. A "payload"
 * entry is passed on as its string; otherwise the whole data map is passed as the V1 form. JSON
 * errors are logged without the exception, and the message is dropped.
 */
package com.meldelix.messaging;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;

public class FCMService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        Map<String, String> payload = message.getData();
        if (payload == null) {
            return;
        }

        try {
            String content = payload.get("payload");
            if (content != null) {
                Manager.postPushNotification(this, FCMProvider.Name, content);
            } else {
                Log.i("ZdkFCMService", "Processing FCM V1 payload");
                Manager.postPushNotification(this, FCMProvider.Name, payload);
            }
        } catch (JSONException exception) {
            Log.e(FCMService.class.getName(), " Exception during parsing push notification thrown");
        }
    }

    @Override
    public void onNewToken(String token) {
        // Only base handling runs here; the new token is not sent to Manager.
        super.onNewToken(token);
    }
}
