// Stand-in for AdColony 2.x's ad listener (com.jirbo.adcolony); not the vendor's code.
package com.jirbo.adcolony;

public interface AdColonyAdListener {
    void onAdColonyAdAttemptFinished(AdColonyAd ad);

    void onAdColonyAdStarted(AdColonyAd ad);
}
