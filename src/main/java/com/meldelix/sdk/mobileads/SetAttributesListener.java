package com.meldelix.sdk.mobileads;

import java.util.Map;

/**
 * Told whether the attributes were stored on the ad engine.
 */
interface SetAttributesListener {
    void onSetAttributes(Map<String, Object> attributes);

    /**
     * retry tells whether sending the same attributes again may succeed.
     */
    void onFailedToSetAttributes(Map<String, Object> attributes, boolean retry, String errorMessage);
}
