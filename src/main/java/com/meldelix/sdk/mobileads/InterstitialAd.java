package com.meldelix.sdk.mobileads;

/**
 * A full-screen ad for one ad slot. precache() loads it, the delegate hears when it is loaded,
 * show() displays it, and destroy() releases it.
 */
public interface InterstitialAd {

    void setDelegate(InterstitialAdDelegate delegate);

    void setFacebookDelegate(FacebookDelegate facebookDelegate);

    /**
     * Loads the ad, so a later show() displays it at once.
     */
    void precache();

    /**
     * Whether precache() has loaded an ad that show() can display at once.
     */
    boolean isLoaded();

    void show();

    void show(boolean simulateError);

    /**
     * The id of the ad request the loaded ad came from.
     */
    String getRequestId();

    /**
     * Releases the ad and what it holds.
     */
    void destroy();
}
