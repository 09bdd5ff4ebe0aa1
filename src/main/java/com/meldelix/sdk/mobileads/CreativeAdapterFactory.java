/*
 * Defines the string keys for a parameter map (delegate, report service, app ID, configuration,
 * impression details, ad, service map) and a static entry point that takes a creative adapter type
 * and that map and returns a CreativeAdapter.
 */
package com.meldelix.sdk.mobileads;

import java.util.Map;

public class CreativeAdapterFactory {

    // Keys for the parameters passed to instantiate
    public static final String CreativeAdapterFactoryDelegate = "CreativeAdapterFactoryDelegate";
    public static final String CreativeAdapterFactoryReportService = "CreativeAdapterFactoryReportService";
    public static final String CreativeAdapterFactoryAppID = "CreativeAdapterFactoryAppID";
    public static final String CreativeAdapterFactoryAdConfiguration = "CreativeAdapterFactoryAdConfiguration";
    public static final String CreativeAdapterFactoryAdImpressionDetails = "CreativeAdapterFactoryAdImpressionDetails";
    public static final String CreativeAdapterFactoryAd = "CreativeAdapterFactoryAd";
    public static final String CreativeAdapterFactoryAdServiceMap = "CreativeAdapterFactoryAdServiceMap";

    /**
     * Returns null for every type and never reads initParams, so each caller must treat a null
     * adapter as an expected result.
     */
    public static CreativeAdapter instantiate(CreativeAdapterType creativeAdapterType, Map<String, Object> initParams) {
        // No creative adapter types are currently supported.
        return null;
    }
}
