// Stand-in for Chartboost Mediation's show listener (Helium SDK); not the vendor's code.
package com.chartboost.heliumsdk.ad;

public interface ChartboostMediationFullscreenAdShowListener {
    void onAdShown(ChartboostMediationAdShowResult result);
}
