package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Network calls to the ad engine; results arrive through listeners.
 */
interface AdRemoteService extends AdService {
    void addGlobalContextParameter(String key, AdTargetingValue value);

    void completeActivity(Context context, IncentivizedCredit creditData, CompleteActivityListener listener);

    void getAttributes(Set<String> keys, GetAttributesListener listener);

    void removeAllGlobalContextParameters();

    void removeGlobalContextParameter(String key);

    /**
     * The listener receives the list back on success or failure; failure says whether a retry is
     * warranted.
     */
    void reportEvents(List<AdEvent> events, ReportEventsListener listener);

    /**
     * Select ads from Ad Engine.  Implementations must not return more line items than the value of
     * <code>maxLineItems</code> in lineItems.
     *
     * @param slotNames       slot names to select ads for
     * @param outputFormat    output format to return to
     * @param targetingParams targeting parameters for this request
     * @param maxLineItems    maximum number of line items to return
     * @param listener        listener to fire when request completes
     */
    void selectAds(List<String> slotNames, String outputFormat, AdTargetingParameters targetingParams, int maxLineItems, SelectAdsListener listener);

    void setAdEngineUrlOverride(String engineUrlOverride);

    void setAttributes(Map<String, Object> attributes, SetAttributesListener listener);

    void setReportService(AdReportService reportService);
}
