package com.meldelix.sdk.mobileads;

/**
 * The kinds of creative adapter a creative adapter factory can make.
 */
public enum CreativeAdapterType {
    /**
     * Banner and interstitial creatives each have their own adapter kind.
     */
    CreativeBannerAdapter,
    CreativeInterstitialAdapter
}
