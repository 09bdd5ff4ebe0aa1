package com.meldelix.sdk.mobileads;

import java.util.List;

import org.json.JSONArray;

/**
 * A targeting value sent in the context of ad engine calls: a string, a list of strings or a
 * number.
 */
public class AdTargetingValue {
    private final Object mValue;

    public AdTargetingValue(String value) {
        mValue = value;
    }

    public AdTargetingValue(List<String> values) {
        // Wrapped as a JSONArray so the list goes into JSON as an array, not as a string.
        mValue = new JSONArray(values);
    }

    public AdTargetingValue(int value) {
        mValue = value;
    }

    /**
     * The value as it is put into JSON.
     */
    Object getJSONValue() {
        return mValue;
    }

    @Override
    public String toString() {
        // A list prints in its JSON form, e.g. ["a","b"].
        return String.valueOf(mValue);
    }
}
