// Stand-in for Chartboost Mediation's load listener (Helium SDK); not the vendor's code.
package com.chartboost.heliumsdk.ad;

public interface ChartboostMediationFullscreenAdLoadListener {
    void onAdLoaded(ChartboostMediationFullscreenAdLoadResult result);
}
