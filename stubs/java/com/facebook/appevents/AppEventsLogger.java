// Stand-in for the Facebook SDK's app events logger; not the vendor's code. Nothing is sent:
// activateApp only counts activations.
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    private static int activations;

    public static void activateApp(Application application) {
        synchronized (AppEventsLogger.class) {
            activations++;
        }
        Log.d(TAG, "activateApp (stand-in, nothing is sent)");
    }

    // Stand-in hooks, called by com.facebook.FacebookStandIn only; not part of the vendor's API.

    public static synchronized int standInActivationCount() {
        return activations;
    }

    public static synchronized void standInReset() {
        activations = 0;
    }
}
