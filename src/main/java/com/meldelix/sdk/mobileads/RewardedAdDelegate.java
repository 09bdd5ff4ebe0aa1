package com.meldelix.sdk.mobileads;

/**
 * This interface notifies the delegate of the various states of a RewardedAd
 * such as when the ad has been loaded, has failed loading, has been displayed, and
 * when it has been dismissed.
 */
public interface RewardedAdDelegate {

    /**
     * This method gets called when the ad is successfully loaded
     * and available to be shown.
     *
     * @param adSlotName - The name of the ad slot.
     */
    public void onLoadedAd(String adSlotName);

    /**
     * This method gets called when the download has failed.
     *
     * @param adSlotName - The name of the ad slot.
     */
    public void onFailedToLoadAd(String adSlotName);

    /**
     * This method gets called when the ad is being actually displayed.
     *
     * @param adSlotName - The name of the ad that is being displayed.
     */
    public void onDisplayedAd(String adSlotName);

    /**
     * This method gets called when the ad is dismissed. The success flag is also
     * sent along specifying whether a reward credit has been granted or not.
     *
     * @param adSlotName - The name of the ad that is being dismissed.
     * @param success - A flag to specify whether a reward credit has been granted or not.
     */
    public void onDismissedAd(String adSlotName, boolean success);

    /**
     * This method gets called when a loaded ad is expired and cannot be shown.
     *
     * @param adSlotName - The name of the ad slot.
     */
    public void onExpiredAd(String adSlotName);

    /**
     * This method gets called when the ad fails to be shown.
     *
     * @param adSlotName - The name of the ad slot.
     */
    public void onFailedToDisplayAd(String adSlotName);

    /**
     * Fired when the ad has been clicked.
     *
     * @param adSlotName - The name of the ad slot.
     */
    public void onClickedAd(String adSlotName);
}
