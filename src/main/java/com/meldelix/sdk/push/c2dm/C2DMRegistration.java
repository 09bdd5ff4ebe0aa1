package com.meldelix.sdk.push.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;

/**
 * The registration with Google for C2DM, and the state it keeps (sender id, registration id and
 * retry back-off) in its own preference file. The answer comes back as a REGISTRATION intent,
 * which C2DMService handles.
 */
public class C2DMRegistration {

    public static final String TAG = "C2DMRegistration";

    private static final String PREFERENCE = "com.google.android.c2dm";
    private static final String PREF_KEY_REG_ID = "dm_registration";
    private static final String PREF_KEY_SENDER_ID = "sender_id";
    private static final String PREF_KEY_BACKOFF = "backoff";
    /**
     * The starting retry delay, which getBackoff returns until setBackoff stores another.
     */
    private static final long DEFAULT_BACKOFF = 30000; // 30 seconds

    /** Saves the sender id, then asks Google's C2DM service for a registration id. */
    public static void register(final Context context, final String senderId) {
        // Applied at once: we can't depend on the framework writing it out during onDestroy.
        SharedPreferencesCompat.apply(prefs(context).edit().putString(PREF_KEY_SENDER_ID, senderId));

        // The pending intent names this app to the C2DM service.
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        // The intent is restricted to the package of Google's C2DM service, so no other app
        // receives the sender id.
        registrationIntent.setPackage("com.google.android.gsf");
        // The pending intent is immutable because newer Android versions require a mutability flag
        // on pending intents.
        registrationIntent.putExtra("app",
                PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        registrationIntent.putExtra("sender", senderId);
        context.startService(registrationIntent);
        Log.d(TAG, "Attempting C2DM registration");
    }

    static void clearRegistrationId(final Context context) {
        // The id is stored as an empty string rather than removed from the file.
        setRegistrationId(context, "");
    }

    static void setRegistrationId(final Context context, final String registrationId) {
        SharedPreferencesCompat.apply(prefs(context).edit().putString(PREF_KEY_REG_ID, registrationId));
    }

    /** The sender id register stored, or null when it never ran. */
    public static String getSenderId(final Context context) {
        return prefs(context).getString(PREF_KEY_SENDER_ID, null);
    }

    /** The delay in milliseconds before a registration is retried while the server is unavailable. */
    static long getBackoff(final Context context) {
        return prefs(context).getLong(PREF_KEY_BACKOFF, DEFAULT_BACKOFF);
    }

    static void setBackoff(final Context context, final long backoff) {
        SharedPreferencesCompat.apply(prefs(context).edit().putLong(PREF_KEY_BACKOFF, backoff));
    }

    private static SharedPreferences prefs(final Context context) {
        // MODE_PRIVATE keeps the file, with its registration id, readable by this app only.
        return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
    }
}
