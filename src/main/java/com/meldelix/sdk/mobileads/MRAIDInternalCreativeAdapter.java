package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;

/**
 * MRAIDInternalCreativeAdapter extends MRAIDCreativeAdapter with access to internal features.
 * Its constructor is package scoped.
 */
public class MRAIDInternalCreativeAdapter extends MRAIDCreativeAdapter {

    /**
     * May be null; RewardedController passes null here.
     */
    private FacebookDelegate mFacebookDelegate = null;

    /**
     * The constructor is package-private so only SDK code can grant internal features.
     */
    MRAIDInternalCreativeAdapter(LineItem lineItemModel, MRAIDWebView.PlacementType placementType,
                                 CreativeAdapterDelegate adContainerDelegate, FacebookDelegate facebookDelegate, AdReportService reportService) {
        super(lineItemModel, placementType, adContainerDelegate, reportService);
        mFacebookDelegate = facebookDelegate;
    }

    @Override
    protected FacebookDelegate getFacebookDelegate() {
        return mFacebookDelegate;
    }

    /**
     * This method determine whether its running in internal mode or sdk mode
     *
     * @return true - in version which internal features like facebook can be accessed.
     */
    @Override
    protected boolean supportsInternalFeatures() {
        // Always true. This is what separates this adapter from the base MRAIDCreativeAdapter.
        return true;
    }
}
