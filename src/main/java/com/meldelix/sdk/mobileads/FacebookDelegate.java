package com.meldelix.sdk.mobileads;

/**
 * Set by the game on an ad so the ad can use the game's Facebook session; the ads only keep it and
 * pass it on.
 */
public interface FacebookDelegate {
}
