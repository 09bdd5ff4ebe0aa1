package com.meldelix.sdk.mobileads.util;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

/**
 * Log wrapper of the ads SDK. Logging is on while the tag "MobileAds" is loggable at INFO, which is
 * Android's default; "setprop log.tag.MobileAds SUPPRESS" turns it off.
 */
public class AdLog {
    private static final String TAG = "MobileAds";

    /**
     * Only this method consults the property. The logging methods below always log, under the tag
     * passed in.
     */
    public static boolean isEnabled() {
        return Log.isLoggable(TAG, Log.INFO);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /**
     * Logs the message followed by the memory the device has available.
     */
    public static void m(String tag, String msg, Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // availMem is in bytes, so 1,572,864,000 bytes logs as 1536000 KB. msg is joined with no
        // separator, so it should end with its own.
        Log.d(tag, msg + "memory available: " + (info.availMem / 1024) + " KB, low: " + info.lowMemory);
    }
}
