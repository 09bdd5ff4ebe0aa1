// Stand-in for the AppLovin MAX SDK's rewarded ad (com.applovin.mediation.ads.MaxRewardedAd);
// not the vendor's code. No ad network is contacted: loadAd fails with "no fill" unless a test
// turned fill on through com.applovin.sdk.AppLovinStandIn, in which case the ad loads, can be
// shown, and the test can then reward and close it. Every callback is posted to the main looper,
// and reaches whatever listener is set when it runs.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdExpirationListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinStandIn;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {

    private static final String TAG = "MaxRewardedAd";

    /** Error code and message delivered when no ad is available. */
    public static final int NO_FILL_CODE = 204;
    public static final String NO_FILL_MESSAGE = "no fill";

    private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();

    private final String adUnitId;
    private final MaxAd ad;
    private MaxRewardedAdListener listener;
    private MaxAdExpirationListener expirationListener;
    private boolean ready;
    private boolean showing;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
        this.ad = new StandInAd(adUnitId);
    }

    /** One instance per ad unit id, as long as the stand-in is not reset. */
    public static MaxRewardedAd getInstance(String adUnitId, Context context) {
        synchronized (INSTANCES) {
            MaxRewardedAd instance = INSTANCES.get(adUnitId);
            if (instance == null) {
                instance = new MaxRewardedAd(adUnitId);
                INSTANCES.put(adUnitId, instance);
            }
            return instance;
        }
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void setExpirationListener(MaxAdExpirationListener listener) {
        this.expirationListener = listener;
    }

    public void loadAd() {
        // Fill is read at this call, so a later setFill does not change the outcome of this load.
        final boolean fill = AppLovinStandIn.hasFill();
        Log.d(TAG, "loadAd " + adUnitId + (fill ? " (fill)" : " (no fill)"));
        post(new Runnable() {
            @Override
            public void run() {
                MaxRewardedAdListener l = listener;
                if (fill) {
                    ready = true;
                    if (l != null) {
                        l.onAdLoaded(ad);
                    }
                } else {
                    ready = false;
                    if (l != null) {
                        l.onAdLoadFailed(adUnitId, new StandInError(NO_FILL_CODE, NO_FILL_MESSAGE));
                    }
                }
            }
        });
    }

    public boolean isReady() {
        return ready && !showing;
    }

    /**
     * The activity is ignored and no screen is shown; the ad stays showing until a test calls
     * AppLovinStandIn.fireHidden.
     */
    public void showAd(Activity activity) {
        if (!isReady()) {
            Log.w(TAG, "showAd " + adUnitId + ": ad not ready");
            post(new Runnable() {
                @Override
                public void run() {
                    MaxRewardedAdListener l = listener;
                    if (l != null) {
                        l.onAdDisplayFailed(ad, new StandInError(-1, "ad not ready"));
                    }
                }
            });
            return;
        }
        ready = false;
        showing = true;
        post(new Runnable() {
            @Override
            public void run() {
                MaxRewardedAdListener l = listener;
                if (l != null) {
                    l.onAdDisplayed(ad);
                }
            }
        });
    }

    // Stand-in hooks, called by com.applovin.sdk.AppLovinStandIn only; not part of the vendor's API.

    /** Delivers onUserRewarded if the ad of this unit is showing; returns whether it did. */
    public static boolean standInReward(String adUnitId, final String label, final int amount) {
        final MaxRewardedAd instance = find(adUnitId);
        if (instance == null || !instance.showing) {
            return false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                MaxRewardedAdListener l = instance.listener;
                if (l != null) {
                    l.onUserRewarded(instance.ad, new StandInReward(label, amount));
                }
            }
        });
        return true;
    }

    /** Closes the showing ad of this unit and delivers onAdHidden; returns whether it did. */
    public static boolean standInHide(String adUnitId) {
        final MaxRewardedAd instance = find(adUnitId);
        if (instance == null || !instance.showing) {
            return false;
        }
        instance.showing = false;
        post(new Runnable() {
            @Override
            public void run() {
                MaxRewardedAdListener l = instance.listener;
                if (l != null) {
                    l.onAdHidden(instance.ad);
                }
            }
        });
        return true;
    }

    /** Forgets every instance. */
    public static void standInReset() {
        synchronized (INSTANCES) {
            for (MaxRewardedAd instance : INSTANCES.values()) {
                instance.listener = null;
                instance.expirationListener = null;
            }
            INSTANCES.clear();
        }
    }

    private static MaxRewardedAd find(String adUnitId) {
        synchronized (INSTANCES) {
            return INSTANCES.get(adUnitId);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static final class StandInAd implements MaxAd {
        private final String adUnitId;

        StandInAd(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        @Override
        public String getAdUnitId() {
            return adUnitId;
        }

        /**
         * The placement of the ad network that served the ad, not the ad unit id. The stand-in is
         * no mediated network, so it has none: empty.
         */
        @Override
        public String getNetworkPlacement() {
            return "";
        }
    }

    private static final class StandInError implements MaxError {
        private final int code;
        private final String message;

        StandInError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public int getCode() {
            return code;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }

    private static final class StandInReward implements MaxReward {
        private final String label;
        private final int amount;

        StandInReward(String label, int amount) {
            this.label = label;
            this.amount = amount;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public int getAmount() {
            return amount;
        }
    }
}
