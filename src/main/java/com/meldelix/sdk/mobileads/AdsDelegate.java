package com.meldelix.sdk.mobileads;

/**
 * Handed by the game to the SDK when it starts and passed on to every service.
 */
public interface AdsDelegate {
}
