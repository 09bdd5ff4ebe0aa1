package com.meldelix.sdk.push.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;
import com.meldelix.core.util.Log;
import com.meldelix.game.ConfigManager;
import com.meldelix.sdk.push.PushNotificationManager;

/**
 * Despite the name, this is not an Android service, only static helpers around the FCM token and
 * its preferences.
 */
public class GCMRegistrationService {
    private static final String TAG = "GCMRegistrationService";

    // Key used in the Intent to the service to pass the sender id.
    public static final String EXTRA_SENDER = "sender";

    static final String PREFERENCE = "com.google.android.gcm";

    // This is the key in the preference for the registration id that is stored locally
    static final String PREF_KEY_REG_ID = "dm_registration";

    /**
     * Preference key to get the previous sender id.
     */
    public static final String PREF_KEY_SENDER_ID = "sender_id";

    /**
     * Key used to get or set back-off in preference.
     */
    public static final String PREF_KEY_BACKOFF = "backoff";

    /**
     * Requests the Firebase token and processes it once it arrives.
     *
     * @param context  A context.
     * @param intent   Intent carrying the sender id.
     */
    public static void enqueue(Context context, Intent intent) {
        // ConfigManager is initialized first because the token callback can run before the app has
        // initialized it.
        try {
            if(!ConfigManager.isInitialized()){
                ConfigManager.initialize(context);
            }
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Failed to get Firebase Instance Token", task.getException());
                            return;
                        }
                        String token = "";
                        if(task.getResult() != null)
                            token = task.getResult();
                        // An empty or null result is logged and ignored, so nothing is stored or
                        // reported.
                        if (token != null && !token.isEmpty()) {
                            processFirebaseInstanceToken(context, token);
                        }else{
                            Log.w(TAG,"Firebase Instance Token is empty");
                        }
                    });
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to get Firebase Instance Token", e);
        }
    }

    /**
     * Stores the token and reports the registration.
     *
     * @param context  A context.
     * @param token    the newly found token associated with the device and FPN.
     */
    public static void processFirebaseInstanceToken(Context context, String token) {
        // The token is stored before notifying, so a failure in the native callback still leaves
        // the token cached.
        GCMRegistrationService.setRegistrationId(context, token);
        try {
            PushNotificationManager.INSTANCE.didRegisterForPushNotifications(context, token);
        }
        catch(UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to get register device for push notification", e);
        }
    }

    /**
     * Initiates device registration for Firebase messaging.
     *
     * @param context the application context.
     * @param senderId the sender id to register with.
     */
    public static void register(Context context, String senderId) {

        // Context: You need to be able to save off the senderId registered.
        GCMRegistrationService.setSenderId(context, senderId);

        // The token is fetched asynchronously; the result is handled in enqueue.
        Intent regIntent = new Intent(context, GCMRegistrationService.class);
        regIntent.putExtra(GCMRegistrationService.EXTRA_SENDER, senderId);

        enqueue(context, regIntent);
    }

    public static String getRegistrationId(final Context context) {

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        // Returns an empty string when no token is stored, which onNewToken relies on when it
        // compares tokens.
        return prefs.getString(PREF_KEY_REG_ID, "");
    }

    static void clearRegistrationId(final Context context) {

        setRegistrationId(context, "");
    }

    static void setRegistrationId(final Context context, final String registrationId) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_REG_ID, registrationId);
        // Use the compatibility, we can't depend on framework writing it out during onDestroy.
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * Sets the senderId in the preference.
     *
     * @param context the current application context.
     * @param senderId the sender id to store.
     */
    static void setSenderId(final Context context, final String senderId) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE,
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_SENDER_ID, senderId);
        // Use the compatibility, we can't depend on framework writing it out during onDestroy.
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * Gets the senderId in the preference.
     * @param context , the current application context.
     * @return the senderId if it exists in the preference.
     */
    public static String getSenderId(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCE,
                Context.MODE_PRIVATE);
        return prefs.getString(PREF_KEY_SENDER_ID, "");
    }

    /**
     * Default value for backoff.
     */
    private static final long DEFAULT_BACKOFF = 30000; // 30 seconds

    /**
     * Gets the stored backoff delay for registration retries.
     * @param context the current application context.
     * @return the Backoff delay in milliseconds.
     */
    static long getBackoff(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE,
                Context.MODE_PRIVATE);
        return prefs.getLong(PREF_KEY_BACKOFF, DEFAULT_BACKOFF);
    }

    /**
     * Sets the backoff delay for registration retry in the preference.
     * @param context the current application context.
     * @param backoff the delay in milliseconds.
     */
    static void setBackoff(final Context context, final long backoff) {
        final SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCE,
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREF_KEY_BACKOFF, backoff);
        // Uses the compatibility, we can't depend on framework writing it out during onDestroy.
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * Resets the backoff delay value.
     * @param context the current application context.
     */
    public static void resetBackoff(final Context context) {
        setBackoff(context, DEFAULT_BACKOFF);
    }
}
