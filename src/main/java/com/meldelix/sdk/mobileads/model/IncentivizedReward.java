package com.meldelix.sdk.mobileads.model;

/**
 * The reward of an incentivized ad: its type (e.g. a currency) and value (e.g. an amount).
 */
public class IncentivizedReward {
    private final String mType;
    private final String mValue;

    /**
     * Both values are kept as strings; nothing is parsed here.
     */
    public IncentivizedReward(String type, String value) {
        mType = type;
        mValue = value;
    }

    public String getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return "type: " + mType + ", value: " + mValue;
    }
}
