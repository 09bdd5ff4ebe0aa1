package com.meldelix.sdk.mobileads.model.thirdpartytargeting;

import org.json.JSONObject;

/**
 * Converts one ad network's targeting JSON into its item. Implementations are loaded by class name
 * and need a public constructor without arguments.
 */
public interface ThirdPartyTargetingItemSerializer {
    /**
     * json is one network's targeting object; returns that network's item.
     */
    ThirdPartyTargetingItem fromJSON(JSONObject json);
}
