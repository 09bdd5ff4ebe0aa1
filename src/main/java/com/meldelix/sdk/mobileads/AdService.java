package com.meldelix.sdk.mobileads;

import android.content.Context;

/**
 * Lifecycle shared by the services of the ads SDK.
 */
interface AdService {
    /**
     * Starts the service with the delegate the game passed to the SDK.
     */
    void start(Context context, AdsDelegate adsDelegate);

    void pause();

    void resume();

    void destroy();

    void setAdsDelegate(AdsDelegate adsDelegate);
}
