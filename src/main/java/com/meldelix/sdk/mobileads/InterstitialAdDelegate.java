package com.meldelix.sdk.mobileads;

/**
 * Notified of the states of an {@link InterstitialAd}; each call names the ad slot.
 */
public interface InterstitialAdDelegate {

    /**
     * An ad is loaded, so show() can display it.
     */
    void onLoadedAd(String adSlotName);

    /**
     * Loading the ad failed.
     */
    void onFailedToLoadAd(String adSlotName);

    void onDisplayedAd(String adSlotName);

    void onFailedToDisplayAd(String adSlotName);

    /**
     * success tells whether a reward credit was granted.
     */
    void onDismissedAd(String adSlotName, boolean success);

    /**
     * The ad was not shown, so that ads are not shown more often than configured.
     */
    void onSkippedAd(String adSlotName);

    /**
     * The user clicked the shown ad.
     */
    void onClickedAd(String adSlotName);

    /**
     * The volume, from 0 to 1, for the ad's sound.
     */
    float getVolumeForAd(String adSlotName);
}
