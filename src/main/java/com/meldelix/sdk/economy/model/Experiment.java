/*
 * Holds one catalog experiment read from the server's JSON: its name, how many variants it has,
 * the player's active variant as both a number and a name, the raw variants array and extra data.
 * isExactMatch counts two experiments as matching only when all six fields agree.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EqualsUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A catalog experiment: its variants and the variant the player is in.
 */
public class Experiment {
    private final String mName;
    private final int mVariantsCount;
    /**
     * Nothing here checks that the active number and the name agree, or that the number is below
     * mVariantsCount.
     */
    private final int mActiveVariantNumber;
    private final String mActiveVariant;
    /**
     * getVariants returns this same JSONArray object, so a caller that edits it changes this
     * experiment.
     */
    private final JSONArray mVariants;
    private final JSONObject mXData;

    public Experiment(String name, int variantsCount, int activeVariantNumber, String activeVariant,
            JSONArray variants, JSONObject xData) {
        mName = name;
        mVariantsCount = variantsCount;
        mActiveVariantNumber = activeVariantNumber;
        mActiveVariant = activeVariant;
        mVariants = variants;
        mXData = xData;
    }

    static Experiment fromJson(JSONObject json) {
        // optInt without a fallback gives 0 for a missing or non-numeric count or number; a
        // missing "variants" leaves mVariants null.
        return new Experiment(json.optString("name", null), json.optInt("variants_count"),
                json.optInt("active_variant_number"), json.optString("active_variant", null),
                json.optJSONArray("variants"), EconomyHelper.parseJsonMetaData(json, "x_data"));
    }

    public String getName() {
        return mName;
    }

    public int getVariantsCount() {
        return mVariantsCount;
    }

    public int getActiveVariantNumber() {
        return mActiveVariantNumber;
    }

    public String getActiveVariant() {
        return mActiveVariant;
    }

    public JSONArray getVariants() {
        return mVariants;
    }

    public JSONObject getXData() {
        return mXData;
    }

    public boolean isExactMatch(Experiment other) {
        // The variants array and the extra data are both compared by their JSON text, so null on
        // both sides matches as the text "null".
        return other != null && EqualsUtils.areEqual(mName, other.mName)
                && mVariantsCount == other.mVariantsCount
                && mActiveVariantNumber == other.mActiveVariantNumber
                && EqualsUtils.areEqual(mActiveVariant, other.mActiveVariant)
                && EqualsUtils.areEqual(String.valueOf(mVariants), String.valueOf(other.mVariants))
                && EqualsUtils.areEqual(String.valueOf(mXData), String.valueOf(other.mXData));
    }
}
