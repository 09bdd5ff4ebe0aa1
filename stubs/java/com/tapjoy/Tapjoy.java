// Stand-in for the Tapjoy SDK entry point (com.tapjoy.Tapjoy), which is not served; not the
// vendor's code. connect reaches no server: it fails unless a test said it succeeds
// (TapjoyStandIn.setConnectSucceeds); its listener is called on the main looper.
// onActivityStart and onActivityStop do nothing.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public final class Tapjoy {
    private static final TJPrivacyPolicy PRIVACY_POLICY = new TJPrivacyPolicy();
    static volatile boolean connected;
    static volatile boolean debugEnabled;
    static volatile Activity activity;

    private Tapjoy() {
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void setActivity(Activity a) {
        activity = a;
    }

    public static void onActivityStart(Activity a) {
    }

    public static void onActivityStop(Activity a) {
    }

    public static void connect(Context context, String sdkKey, Hashtable<String, Object> flags,
                               final TJConnectListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            connected = TapjoyStandIn.connectSucceeds();
            if (connected) {
                listener.onConnectSuccess();
            } else {
                listener.onConnectFailure();
            }
        });
    }

    public static boolean isConnected() {
        return connected;
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    public static TJPrivacyPolicy getPrivacyPolicy() {
        return PRIVACY_POLICY;
    }
}
