// Stand-in for the Facebook SDK's global setup (com.facebook.FacebookSdk); not the vendor's code.
// Initialising only marks the SDK initialised.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile boolean initialized;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    static void reset() {
        initialized = false;
    }
}
