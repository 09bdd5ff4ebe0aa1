// Stand-in for an AdColony 2.x rewarded video ad; not the vendor's code. Showing a zone that no
// test made available ends the attempt at once, unshown; otherwise the ad starts and stays showing
// until a test finishes it (AdColonyStandIn). Callbacks arrive on the main looper.
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

public class AdColonyV4VCAd extends AdColonyAd {
    static volatile AdColonyV4VCAd showing;
    volatile AdColonyAdListener listener;

    public AdColonyV4VCAd(String zoneId) {
        super(zoneId);
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        final boolean available = AdColony.isZoneAvailable(zoneId);
        if (available) {
            shown = true;
            showing = this;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (available) {
                listener.onAdColonyAdStarted(this);
            } else {
                listener.onAdColonyAdAttemptFinished(this);
            }
        });
    }
}
