// Stand-in for the AppLovin MAX SDK entry point (com.applovin.sdk.AppLovinSdk); not the vendor's code.
// Nothing is contacted: initialize() only marks the SDK initialised and calls the listener back on
// the main looper.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {

    public static final String VERSION = "0.0.0-standin";

    private static final String TAG = "AppLovinSdk";

    /** Called once the SDK has started. */
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private boolean initialized;

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public void initialize(AppLovinSdkInitializationConfiguration configuration,
                           final SdkInitializationListener listener) {
        Log.d(TAG, "initialize (stand-in, nothing is contacted)");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Set only when the posted call runs, so isInitialized stays false until the main
                // looper is idled.
                initialized = true;
                if (listener != null) {
                    listener.onSdkInitialized(new AppLovinSdkConfiguration());
                }
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    static synchronized void resetInstance() {
        instance = null;
    }
}
