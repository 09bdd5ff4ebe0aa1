// Stand-in for the AppLovin MAX SDK's ad-expiration listener; not the vendor's code. The stand-in
// never expires an ad, so it is never called.
package com.applovin.mediation;

public interface MaxAdExpirationListener {
    void onExpiredAdReloaded(MaxAd oldAd, MaxAd newAd);
}
