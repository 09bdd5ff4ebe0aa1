package com.meldelix.sdk.economy.model;

import java.util.Date;

/**
 * One increment of a named player counter, at a date.
 */
public class Counter {
    private final String mName;
    private final int mValue;
    private final Date mDate;

    /**
     * The date picks the UTC day that CountersCollection.addAll sums the value into.
     */
    public Counter(String name, int value, Date date) {
        mName = name;
        mValue = value;
        mDate = date;
    }

    public String getName() {
        return mName;
    }

    public int getValue() {
        return mValue;
    }

    public Date getDate() {
        return mDate;
    }
}
