// Test controls for the AppLovin MAX stand-in; not the vendor's code and not part of its API.
// By default no ad ever fills. A test turns fill on, lets the code load and show an ad (callbacks
// arrive on the main looper, so idle it), then rewards and closes the showing ad.
package com.applovin.sdk;

import com.applovin.mediation.ads.MaxRewardedAd;

public final class AppLovinStandIn {

    private static volatile boolean fill;

    private AppLovinStandIn() {
    }

    /** Whether later loadAd calls deliver onAdLoaded (true) or onAdLoadFailed "no fill" (false). */
    public static void setFill(boolean value) {
        fill = value;
    }

    public static boolean hasFill() {
        return fill;
    }

    /**
     * Delivers onUserRewarded (label "reward", amount 1) for the ad of this unit, if it is showing.
     * Returns whether a callback was posted.
     */
    public static boolean fireReward(String adUnitId) {
        return MaxRewardedAd.standInReward(adUnitId, "reward", 1);
    }

    /** Closes the showing ad of this unit and delivers onAdHidden. Returns whether it did. */
    public static boolean fireHidden(String adUnitId) {
        return MaxRewardedAd.standInHide(adUnitId);
    }

    /** Back to the start: no fill, no ads, SDK not initialised, no consent recorded. */
    public static void reset() {
        fill = false;
        MaxRewardedAd.standInReset();
        AppLovinSdk.resetInstance();
        AppLovinPrivacySettings.reset();
    }
}
