package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

/**
 * The root layout of a full-screen ad container: black behind the creative.
 */
class InterstitialContainerLayout extends RelativeLayout {

    InterstitialContainerLayout(Context context) {
        super(context);
        // Black fills whatever part of the screen the creative leaves uncovered.
        setBackgroundColor(Color.BLACK);
    }
}
