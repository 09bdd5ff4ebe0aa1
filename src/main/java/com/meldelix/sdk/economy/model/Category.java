/*
 * Holds one catalog category (code, name, description and extra data) built from the server's JSON
 * by fromJson; isExactMatch counts two categories as matching only when all four fields agree.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EqualsUtils;

import org.json.JSONObject;

/**
 * A category of the catalog; items name their category by code.
 */
public class Category {
    private final String mCode;
    private final String mName;
    private final String mDescription;
    private final JSONObject mXData;

    public Category(String code, String name, String description, JSONObject xData) {
        mCode = code;
        mName = name;
        mDescription = description;
        mXData = xData;
    }

    static Category fromJson(JSONObject json) {
        // A missing code, name or description becomes null rather than raising an error.
        return new Category(json.optString("code", null), json.optString("name", null),
                json.optString("description", null), EconomyHelper.parseJsonMetaData(json, "x_data"));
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

    public boolean isExactMatch(Category other) {
        // A null other gives false; the extra data is compared through its JSON text, with null
        // compared as the text "null".
        return other != null && EqualsUtils.areEqual(mCode, other.mCode)
                && EqualsUtils.areEqual(mName, other.mName)
                && EqualsUtils.areEqual(mDescription, other.mDescription)
                && EqualsUtils.areEqual(String.valueOf(mXData), String.valueOf(other.mXData));
    }
}
