// Stand-in for the AppLovin MAX SDK's loaded-ad interface; not the vendor's code.
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();

    String getNetworkPlacement();
}
