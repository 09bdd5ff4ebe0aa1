package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.util.EqualsUtils;

import org.json.JSONObject;

/**
 * A good the player can own. A durable good is owned once and may be granted for a duration.
 */
public class Good {
    private final String mCode;
    private final String mName;
    private final JSONObject mXData;
    private final boolean mDurable;
    private final String mType;
    private final boolean mDeleted;

    public Good(String code, String name, JSONObject xData, boolean durable, String type, boolean deleted) {
        mCode = code;
        mName = name;
        mXData = xData;
        mDurable = durable;
        mType = type;
        mDeleted = deleted;
    }

    public String getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    public JSONObject getXData() {
        return mXData;
    }

    public boolean isDurable() {
        return mDurable;
    }

    public String getType() {
        return mType;
    }

    /**
     * @return true when the server deleted the good; it is then removed from the local store
     */
    public boolean isDeleted() {
        return mDeleted;
    }

    /**
     * The deleted flag is compared too, so a good the server marks deleted no longer matches its
     * earlier form. x_data is compared as JSON text.
     */
    public boolean isExactMatch(Good other) {
        return other != null && EqualsUtils.areEqual(mCode, other.mCode)
                && EqualsUtils.areEqual(mName, other.mName)
                && EqualsUtils.areEqual(String.valueOf(mXData), String.valueOf(other.mXData))
                && mDurable == other.mDurable
                && EqualsUtils.areEqual(mType, other.mType)
                && mDeleted == other.mDeleted;
    }

    @Override
    public String toString() {
        // Shows only the code.
        return "[Good " + mCode + "]";
    }
}
