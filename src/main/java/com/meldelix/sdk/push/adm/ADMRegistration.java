package com.meldelix.sdk.push.adm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;
import com.meldelix.sdk.push.PushNotificationManager;

/**
 * This is the code which does the registration with the Amazon for ADM.
 */
public class ADMRegistration {

    static final String PREFERENCE = "com.amazon.adm";

    // This is the key in the preference for the registration id that is stored locally
    static final String PREF_KEY_REG_ID = "dm_registration";

    public static final String TAG = "ADMRegistration";

    /**
     * Preference key to get the previous sender id.
     */
    public static final String PREF_KEY_SENDER_ID = "sender_id";

    /**
     * Key used to get or set back-off in preference.
     */
    public static final String PREF_KEY_BACKOFF = "backoff";

    /**
     * Saves the sender id even when ADM is unsupported. An existing registration is reported
     * synchronously; otherwise the result arrives later through the message handler.
     */
    public static void register(final Context context, final String senderId) {

        // Context: You need to be able to save off the senderId registered.
        setSenderId(context, senderId);

        final ADM admRegister = new ADM(context);

        // Check to see if ADM is supported on this device and if not then
        // we don't need to register with the senderId.
        if (admRegister.isSupported()) {

            final String registrationId = admRegister.getRegistrationId();

            // If the registrationId is null then we are not registered so it is OK if we call this.
            if (registrationId == null) {
                admRegister.startRegister();
                Log.d(TAG, "Attempting ADM registration");
            }
            // If the registrationID is not null then we are already registered, but we probably
            // don't have the value in our preferences, set it, and return it via our callback.
            else {
                // This log reads the stored preference before it is updated below, so it can show
                // an empty or stale id.
                Log.d(TAG, "We are already registered for ADM and this isn't a forced registration. Reg Id=" + ADMRegistration.getRegistrationId(context));

                // Set the registrationId so we don't keep getting it.
                setRegistrationId(context, registrationId);

                // Context: Fire off callback
                PushNotificationManager
                        .INSTANCE
                        .didRegisterForPushNotifications(context,
                                                         registrationId);
            }
        } else {
            Log.i(TAG, "ADM is not supported - no registration possible");
        }
    }

    /**
     * Returns an empty string, never null, when no id is stored; clearRegistrationId also stores
     * an empty string.
     */
    public static String getRegistrationId(final Context context) {

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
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
     * @param context the current application context.
     * @return the senderId if it exists in the preference.
     */
    public static String getSenderId(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                                              PREFERENCE,
                                              Context.MODE_PRIVATE);
        // Returns an empty string when no sender id has been stored.
        return prefs.getString(PREF_KEY_SENDER_ID, "");
    }

    /**
     * Default value for backoff.
     */
    private static final long DEFAULT_BACKOFF = 30000; // 30 seconds

    /**
     * Gets the Backoff delay which is to be used if the ADM server times out or
     * is unavailable during the registration process.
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
     * <p>
     * The backoff delay is to be used if the ADM server times out or is
     * unavailable during the registration process.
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
