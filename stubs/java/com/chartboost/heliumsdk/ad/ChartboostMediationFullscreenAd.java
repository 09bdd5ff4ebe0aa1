// Stand-in for a loaded Chartboost Mediation fullscreen ad (Helium SDK); not the vendor's code.
// Showing it shows nothing: the show listener hears success on the main looper, and the ad stays
// the showing one until a test rewards or closes it through HeliumStandIn.
package com.chartboost.heliumsdk.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ChartboostMediationFullscreenAd {
    static volatile ChartboostMediationFullscreenAd showing;

    private final ChartboostMediationAdLoadRequest request;
    volatile ChartboostMediationFullscreenAdListener listener;

    ChartboostMediationFullscreenAd(ChartboostMediationAdLoadRequest request,
                                    ChartboostMediationFullscreenAdListener listener) {
        this.request = request;
        this.listener = listener;
    }

    public ChartboostMediationAdLoadRequest getRequest() {
        return request;
    }

    public void setListener(ChartboostMediationFullscreenAdListener listener) {
        this.listener = listener;
    }

    public void showFullscreenAdFromJava(Context context, final ChartboostMediationFullscreenAdShowListener showListener) {
        showing = this;
        new Handler(Looper.getMainLooper()).post(() -> showListener.onAdShown(new ChartboostMediationAdShowResult(null)));
    }

    /** Stand-in hook (HeliumStandIn): loads the ad, or fails it when there is no fill. */
    public static void standInLoad(ChartboostMediationAdLoadRequest request, ChartboostMediationFullscreenAdListener listener,
                                   boolean fill, final ChartboostMediationFullscreenAdLoadListener loadListener) {
        final ChartboostMediationFullscreenAdLoadResult result = fill
                ? new ChartboostMediationFullscreenAdLoadResult(new ChartboostMediationFullscreenAd(request, listener), null)
                : new ChartboostMediationFullscreenAdLoadResult(null,
                        new com.chartboost.heliumsdk.domain.ChartboostMediationAdException("no fill"));
        new Handler(Looper.getMainLooper()).post(() -> loadListener.onAdLoaded(result));
    }

    /** Stand-in hook (HeliumStandIn): rewards, then closes, the showing ad. */
    public static boolean standInFinishShowing(boolean rewarded) {
        final ChartboostMediationFullscreenAd ad = showing;
        if (ad == null) {
            return false;
        }
        showing = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (rewarded) {
                ad.listener.onAdRewarded(ad);
            }
            ad.listener.onAdClosed(ad, null);
        });
        return true;
    }
}
