/*
 * Builds a form-encoded body for each event, putting any event-specific fields first and then the
 * app id, event name, the device's Android ID and a client timestamp in seconds. It then hands the
 * body to a single background thread that posts it. getInstance keeps one instance built from the
 * application context, so the server address and device id are read once. A failed post is logged
 * and dropped, with no retry.
 */
package com.meldelix.sdk.installtracker;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reports install and engagement events of an app to the tracking server. The server's address is
 * the manifest meta-data com.meldelix.sdk.installtracker.SERVER_URL; without it events are only
 * logged. Events are posted one at a time on a background thread, as form fields.
 */
public final class InstallTracker {
    private static final String TAG = "InstallTracker";
    static final String SERVER_URL_KEY = "com.meldelix.sdk.installtracker.SERVER_URL";

    /**
     * Set once by getInstance, under the class lock.
     */
    private static InstallTracker sInstance;

    private final String mServerUrl;
    private final String mDeviceId;
    /**
     * A single worker thread, so posts go out one at a time in the order track queued them.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Both values are read here once and stay fixed for the life of the instance.
     */
    private InstallTracker(Context context) {
        mServerUrl = readServerUrl(context);
        mDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Synchronized so that concurrent first calls make only one instance; the context of any later
     * call is ignored.
     */
    public static synchronized InstallTracker getInstance(Context context) {
        if (sInstance == null) {
            // The application context is used, so the instance does not hold on to an activity.
            sInstance = new InstallTracker(context.getApplicationContext());
        }
        return sInstance;
    }

    public void appLaunch(String appId) {
        track(appId, "app_launch", null);
    }

    public void appOpen(String appId) {
        track(appId, "app_open", null);
    }

    public void appClose(String appId) {
        track(appId, "app_close", null);
    }

    public void ftueComplete(String appId, String snid, String snuid) {
        track(appId, "ftue_complete", new Uri.Builder().appendQueryParameter("snid", snid).appendQueryParameter("snuid", snuid));
    }

    public void networkMap(String appId, String snid, String snuid) {
        track(appId, "network_map", new Uri.Builder().appendQueryParameter("snid", snid).appendQueryParameter("snuid", snuid));
    }

    /**
     * String.valueOf gives the float's decimal form, e.g. 1.5f becomes "1.5".
     */
    public void paymentReceived(String appId, float amount) {
        track(appId, "payment_received", new Uri.Builder().appendQueryParameter("amount", String.valueOf(amount)));
    }

    /**
     * The builder holding the event's fields becomes the form itself, so those fields come first,
     * e.g. snid=..&snuid=..&app_id=..&event=..&device_id=..&client_ts=...
     */
    private void track(String appId, String event, Uri.Builder fields) {
        Uri.Builder form = fields != null ? fields : new Uri.Builder();
        // client_ts is in whole seconds: 1500 ms of epoch time becomes 1.
        form.appendQueryParameter("app_id", appId)
                .appendQueryParameter("event", event)
                .appendQueryParameter("device_id", mDeviceId)
                .appendQueryParameter("client_ts", String.valueOf(System.currentTimeMillis() / 1000));
        // getEncodedQuery gives the percent-encoded pairs joined by "&", which matches the form
        // Content-Type that post declares.
        final String body = form.build().getEncodedQuery();
        if (mServerUrl == null) {
            Log.d(TAG, "No tracking server set; not sent: " + body);
            return;
        }
        // The body is built on the caller's thread, and only the network work runs on the
        // executor.
        mExecutor.execute(() -> post(body));
    }

    private void post(String body) {
        HttpURLConnection connection = null;
        try {
            // Each event opens its own connection.
            connection = (HttpURLConnection) new URL(mServerUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Try-with-resources closes the stream, and the request body with it, before
            // getResponseCode reads the answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            Log.d(TAG, "Tracked " + body + " -> HTTP " + connection.getResponseCode());
        } catch (Exception e) {
            Log.w(TAG, "Tracking failed: " + body, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns null when the app has no meta-data bundle, the key is absent, or the package is not
     * found.
     */
    private static String readServerUrl(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData != null ? metaData.getString(SERVER_URL_KEY) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
