// Stand-in for the Facebook SDK's global setup (com.facebook.FacebookSdk); not the vendor's code.
// Initialising only marks the SDK initialised; data processing options are only kept.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile boolean initialized;
    private static volatile String[] dataProcessingOptions = new String[0];

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        initialized = true;
    }

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        // Country and state are ignored here; only the options are kept.
        dataProcessingOptions = options == null ? new String[0] : options.clone();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    static void reset() {
        initialized = false;
    }
}
