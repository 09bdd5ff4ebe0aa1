package com.meldelix.sdk.mobileads.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad engine's answer for one ad slot: its line items in waterfall order, the line item in use
 * and the one shown before it.
 */
public class AdSlotResult {
    /**
     * The fields are public and unchecked: keeping ad and lastAd consistent with ads is up to the
     * code that sets them.
     */
    public String adSlotName;
    public String requestId;
    /**
     * The line items the engine selected for the slot, best first.
     */
    public List<LineItem> ads = new ArrayList<LineItem>();
    /**
     * The line item in use: the first of ads when the result arrives.
     */
    public LineItem ad;
    /**
     * The line item shown before the current one, if any.
     */
    public LineItem lastAd;
    /**
     * Why the slot's line items could not be read, or null.
     */
    public String errorMessage;
    /**
     * Set by the engine when it could not fill the slot.
     */
    public String serverUnfulfilledBitmask;

    @Override
    public String toString() {
        // Shows only the number of line items, not the items.
        return "adSlotName: " + adSlotName + ", requestId: " + requestId + ", ads: " + ads.size()
                + ", errorMessage: " + errorMessage + ", unfulfilled: " + serverUnfulfilledBitmask;
    }
}
