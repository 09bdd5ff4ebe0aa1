package com.meldelix.sdk.mobileads;

/**
 * Notified of the states of an {@link IncentivizedAd}; each call names the ad slot.
 */
public interface IncentivizedAdDelegate {

    /**
     * The ad is now on screen.
     */
    void onDisplayedAd(String adSlotName);

    /**
     * success tells whether a reward credit was granted.
     */
    void onDismissedAd(String adSlotName, boolean success);

    /**
     * The ad could not be shown.
     */
    void onFailedToDisplayAd(String adSlotName);

    void onClickedAd(String adSlotName);

    /**
     * The ad's offer changed, e.g. it became available.
     */
    void onAdUpdated(String adSlotName);

    /**
     * The volume, from 0 to 1, for the ad's sound.
     */
    float getVolumeForAd(String adSlotName);
}
