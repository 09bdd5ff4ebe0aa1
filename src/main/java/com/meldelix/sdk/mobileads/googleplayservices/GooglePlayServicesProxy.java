package com.meldelix.sdk.mobileads.googleplayservices;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reads the advertising id from Google Play services through reflection, so the SDK has no
 * compile-time dependency on it. The lookup blocks, so it must not run on the main thread.
 */
public class GooglePlayServicesProxy {
    private static final String LOG_TAG = GooglePlayServicesProxy.class.getSimpleName();

    private static final String ADVERTISING_ID_CLIENT =
            "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    /**
     * Shared, so every caller sees the id of the last load.
     */
    private static GooglePlayServicesProxy sInstance = null;

    private String mAdId;
    private boolean mLimitedAdTracking;

    public static synchronized GooglePlayServicesProxy getInstance() {
        if (sInstance == null) {
            sInstance = new GooglePlayServicesProxy();
        }
        return sInstance;
    }

    /**
     * Throws ClassNotFoundException when Google Play services is not in the app. Any other failure
     * (no Play services on the device, an error from the service) leaves no advertising id.
     */
    public synchronized void loadAdvertisingInfo(Context context) throws ClassNotFoundException {
        // Looked up outside the try, so a missing class reaches the caller instead of the log.
        Class<?> clientClass = Class.forName(ADVERTISING_ID_CLIENT);
        String adId = null;
        boolean limited = false;
        try {
            Method getInfo = clientClass.getMethod("getAdvertisingIdInfo", Context.class);
            // A static method, hence the null receiver.
            Object info = getInfo.invoke(null, context);
            if (info != null) {
                adId = (String) info.getClass().getMethod("getId").invoke(info);
                limited = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not read the advertising id", e);
        }
        // Both fields are replaced on every load, so a failed load clears an earlier id.
        mAdId = adId;
        mLimitedAdTracking = limited;
    }

    /**
     * Null when the last load found no advertising id.
     */
    public synchronized String getAdId() {
        return mAdId;
    }

    public synchronized boolean getLimitedAdTracking() {
        return mLimitedAdTracking;
    }
}
