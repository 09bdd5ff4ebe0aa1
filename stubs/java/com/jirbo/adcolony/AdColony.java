// Stand-in for the AdColony 2.x SDK entry point (com.jirbo.adcolony.AdColony), which is not
// served; not the vendor's code. configure reaches no server and no zone has an ad unless a test
// said so (AdColonyStandIn); listeners are kept and called on the main looper.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class AdColony {
    static final Set<AdColonyAdAvailabilityListener> availabilityListeners = new CopyOnWriteArraySet<>();
    static final Set<AdColonyV4VCListener> rewardListeners = new CopyOnWriteArraySet<>();
    static final Set<String> availableZones = new CopyOnWriteArraySet<>();
    static volatile String appId;
    static volatile boolean paused;

    private AdColony() {
    }

    public static void configure(Activity activity, String options, String appId, String... zoneIds) {
        AdColony.appId = appId;
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        availabilityListeners.add(listener);
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        rewardListeners.add(listener);
    }

    public static void resume(Activity activity) {
        paused = false;
    }

    public static void pause() {
        paused = true;
    }

    static boolean isZoneAvailable(String zoneId) {
        return availableZones.contains(zoneId);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
