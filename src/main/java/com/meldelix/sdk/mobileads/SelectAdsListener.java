package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdSlotResult;

import java.util.List;

/**
 * Listens for select-ads attempts in Controllers.
 */
interface SelectAdsListener {
    /**
     * Event handler for when we receive a complete set of ad slot results from the endpoint.
     *
     * @param requestId
     * @param results
     */
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> results);
}
