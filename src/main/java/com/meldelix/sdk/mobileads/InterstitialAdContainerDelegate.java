package com.meldelix.sdk.mobileads;

/**
 * Told of the life of the full-screen container an interstitial is shown in.
 */
public interface InterstitialAdContainerDelegate {

    /**
     * The container was made; the later calls name this same container.
     */
    void onAdContainerCreated(AdContainer adContainer);

    void onAdContainerDestroyed(AdContainer adContainer);

    void onAdContainerVisible(AdContainer adContainer);

    /**
     * The user pressed the close or back button.
     */
    void onUserRequestedClose(AdContainer adContainer);
}
