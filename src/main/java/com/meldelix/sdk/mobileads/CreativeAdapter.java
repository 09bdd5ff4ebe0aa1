package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.LineItem;

/**
 * Loads and presents the creative of one line item for an ad slot's controller.
 */
public interface CreativeAdapter {

    void loadAd(Context context);

    AdValidation validateAd();

    void showAd(AdContainer adContainer);

    void destroyAd();

    void doExplicitClick();

    void onAdVisible();

    void onAdHidden();

    void onCallerActivityPause();

    void onCallerActivityResume();

    void onCloseAllowedChanged();

    boolean isSafeToRotate();

    boolean isSafeToReuse();

    /**
     * Called with the line item the adapter is reused for; see isSafeToReuse.
     */
    void onReusedAd(LineItem lineItem);
}
