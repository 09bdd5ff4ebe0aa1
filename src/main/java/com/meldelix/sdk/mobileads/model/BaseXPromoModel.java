package com.meldelix.sdk.mobileads.model;

/**
 * Base of the cross-promotion models handed to the game: each wraps the line item it was made
 * from.
 */
public class BaseXPromoModel {
    private LineItem mAdModel;

    protected LineItem getAdModel() {
        return mAdModel;
    }

    protected void setAdModel(LineItem adModel) {
        mAdModel = adModel;
    }

    /**
     * The URL that opens the promoted game when it is installed.
     */
    public String getLaunchURL() {
        // These getters and toString need setAdModel to have run; before that they throw
        // NullPointerException.
        return mAdModel.getLaunchURL();
    }

    /**
     * The URL that leads to the promoted game's store page.
     */
    public String getRedirectURL() {
        return mAdModel.getRedirectURL();
    }

    @Override
    public String toString() {
        return "launchURL: " + getLaunchURL()
                + ", redirectURL: " + getRedirectURL();
    }
}
