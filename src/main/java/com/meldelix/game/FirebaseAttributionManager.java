/*
 * Sends attribution events to Firebase Analytics through a lazily created singleton. Each public
 * method picks an event name, sometimes fills a bundle with event-specific fields, and passes it
 * to logEvent. logEvent adds shared identity, game and environment fields before sending. Each
 * method writes a debug log line after sending.
 */
package com.meldelix.game;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.meldelix.lh.Utils;

public class FirebaseAttributionManager {
    private static FirebaseAttributionManager INSTANCE;
    private FirebaseAnalytics mFirebaseAnalytics;
    private static final String TAG = "FirebaseAttributionManager";

    /**
     * Synchronized so that concurrent first calls create only one instance. Later calls ignore
     * their context argument.
     */
    public static synchronized FirebaseAttributionManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new FirebaseAttributionManager(context);
        }
        return INSTANCE;
    }

    private FirebaseAttributionManager(Context context) {
        // The analytics instance is obtained for the application context; the passed context
        // itself is not kept.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
        Log.d(TAG, "Firebase Analytics Initialized");
    }

    public void appOpen() {
        logEvent("af_app_open");
        Log.d(TAG, "Firebase App open has been tracked.");
    }

    public void appUpdated() {
        logEvent("af_app_updated");
        Log.d(TAG, "Firebase App update has been tracked.");
    }

    public void appLeveled(int level) {
        // The level is part of the event name, so level 12 is sent as "af_level_achieved_12".
        logEvent("af_level_achieved_" + level);
        Log.d(TAG, "Firebase App level " + level + " achieved has been tracked.");
    }

    public void paymentReceived(String transactionId, String receiptData, String receiptSignature, float amount, String currency) {
        Bundle bundle = new Bundle();
        bundle.putString("currency", currency);
        // The amount is sent as text, so 4.99f becomes "4.99".
        bundle.putString("revenue", String.valueOf(amount));
        bundle.putString("transaction_id", transactionId);
        bundle.putString("receipt_data", receiptData);
        bundle.putString("receipt_signature", receiptSignature);
        logEvent("af_purchase", bundle);
        Log.d(TAG, "Firebase Payment has been tracked with amount: " + amount);
    }

    public void ftueComplete() {
        Bundle bundle = new Bundle();
        bundle.putString("tutorial_id", "FTUE");
        logEvent("af_tutorial_completion", bundle);
        Log.d(TAG, "Firebase FTUE completion has been tracked.");
    }

    public void registrationComplete(String registration_method) {
        Bundle bundle = new Bundle();
        bundle.putString("registration_method", registration_method);
        logEvent("af_complete_registration", bundle);
        Log.d(TAG, "Firebase Registration completion has been tracked.");
    }

    public void fireNewSessionEvent(String deviceId, String deviceType, String os, String osVersion, String appVersion) {
        Bundle bundle = new Bundle();
        bundle.putString("device_id", deviceId);
        bundle.putString("device_type", deviceType);
        // Milliseconds divided by 100 gives tenths of a second, so 1234567 ms is sent as "12345".
        bundle.putString("client_device_ts", Long.valueOf(System.currentTimeMillis()/100).toString());
        bundle.putString("os", os);
        bundle.putString("os_version", osVersion);
        bundle.putString("app_version", appVersion);
        logEvent("appsflyer_device_tracking", bundle);
        Log.d(TAG, "Firebase New Session has been tracked.");
    }

    public void spinCountReached(int spinCount) {
        logEvent("af_spin_count_" + spinCount);
        Log.d(TAG, "Firebase Spin count " + spinCount + " has been reached");
    }

    public void vipPointReached(int vipPoint) {
        // The value is written with a "k" suffix, so 5 becomes "af_vip_point_5k".
        logEvent("af_vip_point_" + vipPoint + "k");
        Log.d(TAG, "Firebase Vip Point " + vipPoint + "k has been reached");
    }

    public void timedBonusFirstClaimed() {
        logEvent("af_bonus_collection");
        Log.d(TAG, "Firebase Timed bonus first claim has been tracked");
    }

    /**
     * Uses an empty bundle so that even parameterless events carry the shared fields.
     */
    private void logEvent(String eventName) {
        Bundle bundle = new Bundle();
        logEvent(eventName, bundle);
    }

    /**
     * Writes into the caller's bundle, and any shared key with the same name as an event field
     * overwrites it. The zid is sent under both "zid" and "player_id", and the environment is
     * "production" only when the live flag is set.
     */
    private void logEvent(String eventName, Bundle bundle) {
        bundle.putString("zid", InstallTrackerManager.getZid());
        bundle.putString("player_id", InstallTrackerManager.getZid());
        bundle.putString("did", InstallTrackerManager.getDid());
        bundle.putString("game_id", ConfigManager.appConfig.MeldelixAppId);
        bundle.putString("app_load_id", "");
        bundle.putString("client_id", String.valueOf(Utils.getDeviceTypeID()));
        bundle.putString("environment", ConfigManager.appConfig.Live ? "production" : "sandbox");
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }
}
