package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Named targeting values, added to the context of ad engine calls. Synchronized, since the game
 * and the SDK's threads use the global parameters.
 */
class AdTargetingParameters {
    private static final String LOG_TAG = AdTargetingParameters.class.getSimpleName();

    /**
     * Keeps insertion order, so values reach the JSON in the order added; re-adding a key keeps
     * its first position.
     */
    private final Map<String, AdTargetingValue> mValues = new LinkedHashMap<String, AdTargetingValue>();

    AdTargetingParameters() {
    }

    synchronized void add(String key, AdTargetingValue value) {
        mValues.put(key, value);
    }

    synchronized void remove(String key) {
        mValues.remove(key);
    }

    synchronized void removeAll() {
        mValues.clear();
    }

    /**
     * Puts every value into json, replacing keys it already holds.
     */
    synchronized void addToJSON(JSONObject json) {
        for (Map.Entry<String, AdTargetingValue> entry : mValues.entrySet()) {
            try {
                // A value that cannot be put is logged and skipped; the remaining values are still
                // added.
                json.put(entry.getKey(), entry.getValue().getJSONValue());
            } catch (JSONException e) {
                AdLog.e(LOG_TAG, "Could not add targeting parameter " + entry.getKey(), e);
            }
        }
    }
}
