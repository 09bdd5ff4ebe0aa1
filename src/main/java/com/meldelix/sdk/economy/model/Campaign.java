/*
 * Holds one catalog campaign read from the server's JSON: code, name, description, extra data, and
 * release and expiry times kept as plain text, never parsed. fromJson maps each key, and
 * isExactMatch counts two campaigns as matching only when all six fields agree.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EqualsUtils;

import org.json.JSONObject;

/**
 * A campaign of the catalog (for example a sale), with the ISO 8601 times it runs between;
 * items name their campaign by code.
 */
public class Campaign {
    private final String mCode;
    private final String mName;
    private final String mDescription;
    private final JSONObject mXData;
    private final String mReleasesAt;
    private final String mExpiresAt;

    public Campaign(String code, String name, String description, JSONObject xData, String releasesAt, String expiresAt) {
        mCode = code;
        mName = name;
        mDescription = description;
        mXData = xData;
        mReleasesAt = releasesAt;
        mExpiresAt = expiresAt;
    }

    static Campaign fromJson(JSONObject json) {
        // A key that is missing gives null for that field instead of throwing.
        return new Campaign(json.optString("code", null), json.optString("name", null),
                json.optString("description", null), EconomyHelper.parseJsonMetaData(json, "x_data"),
                json.optString("releases_at", null), json.optString("expires_at", null));
    }

    public String getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public JSONObject getXData() {
        return mXData;
    }

    public String getReleasesAt() {
        return mReleasesAt;
    }

    public String getExpiresAt() {
        return mExpiresAt;
    }

    public boolean isExactMatch(Campaign other) {
        // A null other gives false. The extra data is compared by its JSON text, so two null
        // values match as the text "null" and a present object never matches a null one.
        return other != null && EqualsUtils.areEqual(mCode, other.mCode)
                && EqualsUtils.areEqual(mName, other.mName)
                && EqualsUtils.areEqual(mDescription, other.mDescription)
                && EqualsUtils.areEqual(String.valueOf(mXData), String.valueOf(other.mXData))
                && EqualsUtils.areEqual(mReleasesAt, other.mReleasesAt)
                && EqualsUtils.areEqual(mExpiresAt, other.mExpiresAt);
    }
}
