/*
 * Turns Firebase Cloud Messaging registration on and off and reports whether Google Play services
 * are usable on the device. Enable turns on auto-init, requests a token, and hands either the
 * token or the failure text to Manager under the "FCM" name. Disable deletes the token and only
 * logs failures.
 */
package com.meldelix.messaging;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

public final class FCMProvider {
    static final String Name = "FCM";

    public static void Disable() {
        FirebaseMessaging.getInstance()
                .deleteToken()
                .addOnFailureListener(e -> Log.e(FCMProvider.class.getName(), "Failed to disable", e));
    }

    public static void Enable() {
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        FirebaseMessaging.getInstance()
                .getToken()
                .addOnSuccessListener(token -> Manager.onPushRegistered(Name, token))
                .addOnFailureListener(exception -> Manager.onPushRegistrationFailed(exception.toString()));
    }

    static boolean isAvailable(Context context) {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                    == ConnectionResult.SUCCESS;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
