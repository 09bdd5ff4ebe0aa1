/*
 * Turns Amazon Device Messaging callbacks into calls on the PushNotificationManager singleton and
 * keeps the registration id stored through ADMRegistration in step with them. handleMessage parses
 * the JSON in the "payload" extra into a PushNotificationMessage, adds the sender and collapse key
 * when present, and then hands it to the manager. The registration handlers write or clear the
 * stored id before they notify the manager, so the manager already sees the new state when it is
 * called.
 */
package com.meldelix.sdk.push.adm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.meldelix.core.util.Log;
import com.meldelix.sdk.push.PushNotificationManager;
import com.meldelix.sdk.push.PushNotificationMessage;

import org.json.JSONObject;

public class ADMHelper {
    private static final String TAG = ADMHelper.class.getSimpleName();
    private static final String INTENT_NOTIFICATION_SELECTED = "com.meldelix.sdk.push.NOTIFICATION_SELECTED";
    private static final String INTENT_EXTRA_PUSH_APP_DATA = "pushAppData";
    private static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    // All these keys and technique for extracting values come from the
    // Amazon Device Messaging extras so don't mess with them.
    private static final String BUNDLE_KEY_PAYLOAD = "payload";
    private static final String BUNDLE_KEY_FROM = "from";
    private static final String BUNDLE_KEY_COLLAPSE_KEY = "collapse_key";


    public static void handleMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // This check is outside the try, so a missing bundle reaches the caller as an exception,
        // while every later failure is only logged.
        if (extras == null) {
            throw new IllegalArgumentException("Missing extras bundle.");
        }
        try {
            if (extras.containsKey(BUNDLE_KEY_PAYLOAD)) {

                // A payload that is not valid JSON throws here and ends up in the catch below, so
                // the manager is not called.
                PushNotificationMessage message = PushNotificationMessage.parse(new JSONObject(extras.getString(BUNDLE_KEY_PAYLOAD)));

                if(extras.containsKey(BUNDLE_KEY_FROM)){
                    message.setFromSenderId(extras.getString(BUNDLE_KEY_FROM));
                }
                if(extras.containsKey(BUNDLE_KEY_COLLAPSE_KEY)){
                    message.setCollapseKey(extras.getString(BUNDLE_KEY_COLLAPSE_KEY));
                }

                // Let the PN Manager handle the message
                PushNotificationManager.INSTANCE.didReceiveMessage(context, message);
                Log.v(TAG, "Message received: messageType " + message.getMessageType());
            } else {
                // This exception is caught by the catch below, so a message without a payload is
                // only logged.
                throw new IllegalArgumentException("Bundle in ADM message extra did not contain expected key " + BUNDLE_KEY_PAYLOAD);
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not parse push notification data", e);
        }
    }

    public static void handleRegistrationError(Context context, String error) {
        // The stored id becomes "" before the manager hears of the error.
        ADMRegistration.clearRegistrationId(context);
        PushNotificationManager.INSTANCE.didReceiveRegistrationError(context, error);

        // Honor reported backoff if applicable
        if (ERR_SERVICE_NOT_AVAILABLE.equals(error)) {
            // The stored value starts at 30000 ms when none has been saved yet.
            long backoff = ADMRegistration.getBackoff(context);

            // Each SERVICE_NOT_AVAILABLE error doubles the stored delay: 30000 becomes 60000, and
            // the next error makes it 120000. Other error strings leave it unchanged.
            ADMRegistration.setBackoff(context, backoff * 2);
        }
    }

    public static void handleRegistration(Context context, String registrationId) {
        ADMRegistration.setRegistrationId(context, registrationId);
        PushNotificationManager.INSTANCE.didRegisterForPushNotifications(context, registrationId);
    }

    public static void handleUnregistration(Context context, String registrationId) {
        ADMRegistration.clearRegistrationId(context);
        PushNotificationManager.INSTANCE.didUnregister(context);
    }
}
