/*
 * Receives Firebase Cloud Messaging data messages and token refreshes. onMessageReceived parses
 * the JSON string under "payload" in the data map into a PushNotificationMessage, adds the sender
 * and collapse key, and forwards it to PushNotificationManager. Parse errors and a missing payload
 * are only logged. onNewToken stores and reports a token through GCMRegistrationService only when
 * it is worth doing.
 */
package com.meldelix.sdk.push.gcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.push.PushNotificationManager;
import com.meldelix.sdk.push.PushNotificationMessage;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

public class GCMListenerService extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMessagingService";

    // All these keys and technique for extracting values come from the
    // Google C2DM extras so don't mess with them.
    private static final String BUNDLE_KEY_FROM = "from";
    private static final String BUNDLE_KEY_PAYLOAD = "payload";
    private static final String BUNDLE_KEY_COLLAPSE_KEY = "collapse_key";


    @Override
    public void onMessageReceived(RemoteMessage message) {


        Map<String, String> bundle = message.getData();


        Log.v(TAG, "Bundle keys " + Arrays.toString(bundle.keySet().toArray()));

        try {
            if (bundle.containsKey(BUNDLE_KEY_PAYLOAD)) {

                // Invalid JSON throws here and is caught below, so the message is dropped with a
                // log entry.
                PushNotificationMessage msg = PushNotificationMessage.parse(new JSONObject(bundle.get(BUNDLE_KEY_PAYLOAD)));
                Log.v(TAG, "handleMessageReceived messageType " + msg.getMessageType());

                if(bundle.containsKey(BUNDLE_KEY_FROM)){
                    // The check looks at the data map's "from" key, but the value is taken from
                    // RemoteMessage.getFrom().
                    msg.setFromSenderId(message.getFrom());
                }
                if(bundle.containsKey(BUNDLE_KEY_COLLAPSE_KEY)){
                    msg.setCollapseKey(message.getCollapseKey());
                }

                PushNotificationManager.INSTANCE.didReceiveMessage(getApplicationContext(), msg);
            } else {
                // This exception is caught a few lines down, so it only produces a log entry.
                throw new IllegalArgumentException("Bundle in C2DM message extra did not contain expected key " + BUNDLE_KEY_PAYLOAD);
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not parse push notification data", e);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Store and report the token only if it changed and a sender id has been registered.
        String senderId = GCMRegistrationService.getSenderId(this);
        // A token is skipped when it is empty or equals the stored id. For example, a stored "abc"
        // and a new "abc" give no update. It is also skipped while no sender id is stored, since
        // getSenderId returns "" until register has been called.
        if (!token.isEmpty() && !token.equals(GCMRegistrationService.getRegistrationId(this)) && senderId != null && !senderId.isEmpty())
            GCMRegistrationService.processFirebaseInstanceToken(this, token);
        else
            Log.v(TAG, "New token is empty or doesn't need to update.");
    }
}
