// Stand-in for Chartboost Mediation's fullscreen ad listener (Helium SDK); not the vendor's code.
package com.chartboost.heliumsdk.ad;

import com.chartboost.heliumsdk.domain.ChartboostMediationAdException;

public interface ChartboostMediationFullscreenAdListener {
    void onAdClicked(ChartboostMediationFullscreenAd ad);

    void onAdClosed(ChartboostMediationFullscreenAd ad, ChartboostMediationAdException error);

    void onAdRewarded(ChartboostMediationFullscreenAd ad);

    void onAdImpressionRecorded(ChartboostMediationFullscreenAd ad);

    void onAdExpired(ChartboostMediationFullscreenAd ad);
}
