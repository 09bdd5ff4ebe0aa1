/*
 * Parses the answer's data once, in the constructor, into a map from slot name to AdSlotResult
 * that keeps the order in which slots appear. Each result carries the request id given to the
 * call, the server's unfulfilled bitmask as a string, every line item read for the slot, and the
 * first of them as its ad. getAds returns that same map.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.util.Log;

import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The selected ads, one result per ad slot of the answer:
 * {"adSlots":[{"name":..., "lineItems":[...], "unfulfilledBitmask":...}, ...]}.
 */
public class SelectAdsResult extends AdEngineResult {
    interface SelectAdsResultKey {
        static final String AdSlots = "adSlots";
        static final String UnfulfilledBitmask = "unfulfilledBitmask";
    }

    private static final String LOG_TAG = SelectAdsResult.class.getSimpleName();

    private final Map<String, AdSlotResult> mAds;

    public SelectAdsResult(SimpleHttpResponse resp, String requestId) {
        super(resp);
        // getData comes from the base result; readAds handles a missing or malformed body.
        mAds = readAds(getData(), requestId);
    }

    /**
     * Never null: a failed call gives an empty map. A slot whose line items cannot be read is
     * kept with no ads and the reason in its errorMessage.
     */
    static Map<String, AdSlotResult> readAds(Object data, String requestId) {
        Map<String, AdSlotResult> ads = new LinkedHashMap<String, AdSlotResult>();

        // Anything other than a JSON object, including null, leaves the map empty.
        if (data instanceof JSONObject) {
            JSONArray adSlots = ((JSONObject) data).optJSONArray(SelectAdsResultKey.AdSlots);
            if (adSlots != null) {
                for (int i = 0; i < adSlots.length(); i++) {
                    JSONObject adSlotJson = adSlots.optJSONObject(i);
                    // Array entries that are not objects are skipped.
                    if (adSlotJson == null) {
                        continue;
                    }
                    AdSlotResult result = new AdSlotResult();
                    // A slot without a name is stored under a null key. A later slot with the same
                    // name replaces the earlier one's result but keeps its place in the order.
                    result.adSlotName = adSlotJson.optString(LineItem.AdSlotJson.NAME, null);
                    result.requestId = requestId;
                    result.serverUnfulfilledBitmask = adSlotJson.optString(SelectAdsResultKey.UnfulfilledBitmask, null);
                    try {
                        // If reading throws, nothing from this slot is added.
                        result.ads.addAll(LineItem.getAdsWithRequestId(adSlotJson, requestId));
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Could not read the line items of slot " + result.adSlotName, e);
                        result.errorMessage = e.getMessage();
                    }
                    // The first line item becomes the slot's ad; when there are none, as after a
                    // failed read, the ad is null.
                    result.ad = result.ads.isEmpty() ? null : result.ads.get(0);
                    ads.put(result.adSlotName, result);
                }
            }
        }

        return ads;
    }

    public Map<String, AdSlotResult> getAds() {
        return mAds;
    }
}
