package com.meldelix.sdk.mobileads;

import android.content.Context;

/**
 * Service that loads the simulator ad described by the development mode payload in
 * AdConfiguration.
 */
interface AdDevelopmentModeService extends AdService {
    /**
     * Loads the simulator ad.
     *
     * @param context
     */
    void loadAd(Context context);
}
