package com.meldelix.sdk.economy.model;

/**
 * A group the server has put the player in (for example an experiment's group).
 */
public class Cohort {
    private final String mCode;
    private final String mName;

    /**
     * Plain value holder: nothing checks code or name, so either may be null.
     */
    public Cohort(String code, String name) {
        mCode = code;
        mName = name;
    }

    public String getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return "[Cohort " + mCode + ": " + mName + "]";
    }
}
