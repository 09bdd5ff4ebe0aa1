package com.meldelix.sdk.mobileads;

import android.view.View;

/**
 * The screen area an ad's creative is shown in, with its close button and overlays.
 */
public interface AdContainer {

    void showAd(View creativeView);

    void closeAd();

    void showCloseButton();

    void hideCloseButton();

    /**
     * Shows a view above the creative, at the container's top left.
     */
    void showAdOverlay(View view);

    /**
     * Shows a view above the creative, centred.
     */
    void showAdOverlayCentred(View view);

    /**
     * Removes a view added by showAdOverlay or showAdOverlayCentred.
     */
    void hideOverlay(View view);
}
