// Stand-in for Chartboost Mediation's show result (Helium SDK); not the vendor's code.
package com.chartboost.heliumsdk.ad;

import com.chartboost.heliumsdk.domain.ChartboostMediationAdException;

public class ChartboostMediationAdShowResult {
    private final ChartboostMediationAdException error;

    ChartboostMediationAdShowResult(ChartboostMediationAdException error) {
        this.error = error;
    }

    public ChartboostMediationAdException getError() {
        return error;
    }
}
