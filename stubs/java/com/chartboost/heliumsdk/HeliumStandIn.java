// Test controls for the Chartboost Mediation (Helium) stand-in; not the vendor's code and not part
// of its API. By default no ad fills. A test turns fill on, lets the code load and show an ad
// (callbacks arrive on the main looper, so idle it), then finishes the showing ad.
package com.chartboost.heliumsdk;

import com.chartboost.heliumsdk.ad.ChartboostMediationFullscreenAd;

public final class HeliumStandIn {
    private static volatile boolean fill;

    private HeliumStandIn() {
    }

    /** Whether later loads deliver an ad (true) or a "no fill" error (false). */
    public static void setFill(boolean value) {
        fill = value;
    }

    static boolean hasFill() {
        return fill;
    }

    /** Ends the showing ad: rewarded first if asked, then closed. Returns whether one was showing. */
    public static boolean finishShowingAd(boolean rewarded) {
        return ChartboostMediationFullscreenAd.standInFinishShowing(rewarded);
    }
}
