// Stand-in for Chartboost Mediation's load result (Helium SDK); not the vendor's code.
package com.chartboost.heliumsdk.ad;

import com.chartboost.heliumsdk.domain.ChartboostMediationAdException;

public class ChartboostMediationFullscreenAdLoadResult {
    private final ChartboostMediationFullscreenAd ad;
    private final ChartboostMediationAdException error;

    ChartboostMediationFullscreenAdLoadResult(ChartboostMediationFullscreenAd ad, ChartboostMediationAdException error) {
        this.ad = ad;
        this.error = error;
    }

    public ChartboostMediationFullscreenAd getAd() {
        return ad;
    }

    public ChartboostMediationAdException getError() {
        return error;
    }
}
