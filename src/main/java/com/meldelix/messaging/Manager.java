package com.meldelix.messaging;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.meldelix.notification.RemoteMessageWorker;
import com.meldelix.notification.WozMessagingHelper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the messaging providers report: registration results go to the app's messaging helper,
 * received pushes are queued for RemoteMessageWorker (a single "payload" JSON as the legacy form,
 * a data map as an FCM message), and a tapped notification's intent is kept.
 */
public final class Manager {
    private static final String LOG_TAG = "ZdkMessagingManager";

    private static Intent sIntent;

    private Manager() {
    }

    static void onPushRegistered(String providerName, String token) {
        Log.d(LOG_TAG, "Registered with " + providerName);
        WozMessagingHelper.INSTANCE.handleRegistrationSuccess(token);
    }

    static void onPushRegistrationFailed(String error) {
        WozMessagingHelper.INSTANCE.handleRegistrationError(error);
    }

    /**
     * @throws JSONException when the payload is not a JSON object; nothing is queued then
     */
    static void postPushNotification(Context context, String providerName, String payloadJson) throws JSONException {
        // Parsed only to check it is an object. The original text is queued unchanged.
        new JSONObject(payloadJson);
        enqueue(context, new Data.Builder().putString(RemoteMessageWorker.KEY_ADM_PAYLOAD, payloadJson).build());
    }

    static void postPushNotification(Context context, String providerName, Map<String, String> payload) {
        // Data holds no maps, so the map goes as one JSON string. Data caps its size at 10240
        // bytes, and a larger payload makes build() throw.
        String message = new JSONObject(payload).toString();
        enqueue(context, new Data.Builder().putString(RemoteMessageWorker.KEY_FCM_REMOTE_MESSAGE, message).build());
    }

    /**
     * Keeps only the latest tapped intent. A later tap replaces it.
     */
    static synchronized void setIntent(Intent intent) {
        sIntent = intent;
    }

    static void hideNotification(Context context, int notificationId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null, and then there is nothing to cancel.
        if (manager != null) {
            manager.cancel(notificationId);
        }
    }

    private static void enqueue(Context context, Data inputData) {
        // The application context is used so the queued work holds no provider's or activity's
        // context.
        WorkManager.getInstance(context.getApplicationContext())
                .enqueue(new OneTimeWorkRequest.Builder(RemoteMessageWorker.class).setInputData(inputData).build());
    }
}
