package com.meldelix.sdk.push.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;

/**
 * This is the code which does the registration with Google for C2DM. The answer comes back as a
 * REGISTRATION intent, which C2DMService handles.
 */
public class C2DMRegistration {

    static final String PREFERENCE = "com.google.android.c2dm";

    // This is the key in the preference for the registration id that is stored locally
    static final String PREF_KEY_REG_ID = "dm_registration";

    public static final String TAG = "C2DMRegistration";

    /**
     * Preference key to get the previous sender id.
     */
    public static final String PREF_KEY_SENDER_ID = "sender_id";

    /**
     * Key used to get or set back-off in preference.
     */
    public static final String PREF_KEY_BACKOFF = "backoff";

    private static final String INTENT_C2DM_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    private static final String GSF_PACKAGE = "com.google.android.gsf";
    private static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
    private static final String EXTRA_SENDER = "sender";

    /**
     * Saves the sender id, then asks Google's C2DM service for a registration id.
     */
    public static void register(final Context context, final String senderId) {

        // Context: You need to be able to save off the senderId registered.
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_KEY_SENDER_ID, senderId);
        // Use the compatibility, we can't depend on framework writing it out during onDestroy.
        SharedPreferencesCompat.apply(editor);

        // The pending intent names this app to the C2DM service.
        Intent registrationIntent = new Intent(INTENT_C2DM_REGISTER);
        registrationIntent.setPackage(GSF_PACKAGE);
        registrationIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
                PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        registrationIntent.putExtra(EXTRA_SENDER, senderId);
        context.startService(registrationIntent);
        Log.d(TAG, "Attempting C2DM registration");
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
     * Gets the senderId in the preference.
     * @param context the current application context.
     * @return the senderId, or null when register has never stored one.
     */
    public static String getSenderId(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                                              PREFERENCE,
                                              Context.MODE_PRIVATE);
        return prefs.getString(PREF_KEY_SENDER_ID, null);
    }

    /**
     * Default value for backoff.
     */
    private static final long DEFAULT_BACKOFF = 30000; // 30 seconds

    /**
     * Gets the Backoff delay which is to be used if the C2DM server is unavailable during the
     * registration process.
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
}
