package com.meldelix.sdk.mobileads.mraid;

/**
 * The MRAIDActivity for ads that do not fill the screen: declared with a translucent theme, so
 * the app stays visible around the ad.
 */
public class MRAIDActivityTranslucent extends MRAIDActivity {
}
