// Stand-in for Chartboost Mediation's load request (Helium SDK); not the vendor's code.
package com.chartboost.heliumsdk.ad;

import com.chartboost.heliumsdk.domain.Keywords;

public class ChartboostMediationAdLoadRequest {
    private final String placementName;
    private final Keywords keywords;

    public ChartboostMediationAdLoadRequest(String placementName, Keywords keywords) {
        this.placementName = placementName;
        this.keywords = keywords;
    }

    public String getPlacementName() {
        return placementName;
    }
}
