/*
 * Holds a currency's code with its singular and plural names; isExactMatch compares all three,
 * while toString shows only the code.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.util.EqualsUtils;

/**
 * A virtual currency of the game.
 */
public class Currency {
    private final String mCode;
    private final String mNameSingular;
    private final String mNamePlural;

    public Currency(String code, String nameSingular, String namePlural) {
        mCode = code;
        mNameSingular = nameSingular;
        mNamePlural = namePlural;
    }

    public String getCode() {
        return mCode;
    }

    public String getNameSingular() {
        return mNameSingular;
    }

    public String getNamePlural() {
        return mNamePlural;
    }

    /**
     * @return true when code and both names are the same
     */
    public boolean isExactMatch(Currency other) {
        // A null other gives false rather than an exception, and a match needs both names as well
        // as the code to agree.
        return other != null && EqualsUtils.areEqual(mCode, other.mCode)
                && EqualsUtils.areEqual(mNameSingular, other.mNameSingular)
                && EqualsUtils.areEqual(mNamePlural, other.mNamePlural);
    }

    @Override
    public String toString() {
        return "[Currency " + mCode + "]";
    }
}
