/*
 * Declares one reporting call per step in an ad's life, from session start and config load through
 * ad selection, loading, display, clicks, quartiles, dismissal and incentivized credit. Many calls
 * take the LineItem involved, while the others identify the ad by slot name, slot type or network.
 * AdConfiguration and AdRemoteService each accept an instance through setReportService.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.List;

import org.json.JSONObject;

public interface AdReportService extends AdService {

    /**
     * Takes the click URL as given plus a JSON results object, unlike the other calls, whose data
     * is all typed parameters.
     */
    void report(LineItem lineItem, String originalClickUrl, JSONObject results);

    void reportActivityCancelDialog(LineItem lineItem, long duration, boolean cancel);

    void reportActivityClientComplete(LineItem lineItem);

    void reportActivityDropoffTime(String slotName, AdSlotResult result, long duration);

    void reportActivityStarted(LineItem lineItem);

    void reportActivityStopTime(LineItem lineItem, long duration);

    /**
     * Identifies the ad by slot name, slot type, network and provider ID instead of a LineItem.
     */
    void reportAttemptAd(String slotName, LineItem.AdSlotType adSlotType, String network, long loadTime, int zadVersion, String providerID);

    void reportBackgroundedAd(LineItem lineItem, AdEvent.DisplayState displayState, long showTimestamp, long showTime, long duration);

    void reportClick(LineItem lineItem, String additionalClickInfo);

    /**
     * Rotation is reported through three calls: enable, disable and stopped. Each carries a show
     * count and playTime, and disable and stopped also take a dimension and a slot result.
     */
    void reportDisableRotation(String slotName, String dimension, AdSlotResult result, int showCount, long playTime);

    void reportDiscardedAd(LineItem lineItem, long duration, AdEvent.DiscardCause cause);

    void reportDiscardedPrompt(LineItem lineItem);

    void reportDismissedAd(LineItem lineItem, long showTime);

    void reportDisplayedAd(LineItem lineItem, long loadTime, long showTime, int showOrder);

    void reportEnableRotation(String slotName, int showCount, long playTime);

    /**
     * Shares the slot name, result, slot type, cause and error message parameters with
     * reportFailedLoadAd below. That call adds a cached flag, a display state and a restart state,
     * and has no backgrounded count.
     */
    void reportFailedAd(String slotName, AdSlotResult result, LineItem.AdSlotType adSlotType, long showTime, int backgrounded, AdEvent.FailedAdCause cause, String errorMessage,
                        long bannerShowTime);

    void reportFailedLoadAd(String slotName, AdSlotResult result, LineItem.AdSlotType adSlotType, boolean cached, long showTime, AdEvent.FailedLoadAdCause cause, String errorMessage,
                            long bannerShowTime, AdEvent.DisplayState displayState, AdEvent.RestartState restartState);

    void reportFailedLoadConfig(String configVersionString, AdSlotResult result, long showTime, AdEvent.FailedLoadAdCause cause, String errorMessage);

    /**
     * Two overloads: this one takes only the LineItem and showTime, while the next also takes the
     * slot name and provider ID separately, and a duration in place of showTime.
     */
    void reportFailedLoadLineItem(LineItem lineItem, long showTime, AdEvent.FailedLoadLineItemCause cause, String errorMessage);

    void reportFailedLoadLineItem(String slotName, String providerID, LineItem lineItem, long duration, AdEvent.FailedLoadLineItemCause cause, String errorMessage);

    void reportFailedLoadPrompt(String slotName, String network, LineItem lineItem);

    void reportImpression(LineItem lineItem);

    void reportIncentivizedCreditNotify(String slotName, int amount, boolean notified, boolean granted);

    void reportIncentivizedCreditProcessed(String errorMessage);

    void reportInitialized();

    void reportLoadAd(String slotName, LineItem.AdSlotType adSlotType, String network, boolean cached);

    void reportLoadConfig(String version, String url);

    void reportLoadLineItem(LineItem lineItem, long loadTime, long intervalAverage);

    void reportLoadedAd(LineItem lineItem, boolean cached, boolean preloaded, long showTime, long duration, long bannerShowTime, AdEvent.DisplayState displayState, AdEvent.RestartState restartState);

    void reportLoadedConfig(LineItem lineItem, long showTime);

    void reportMobileSessionStart();

    void reportPrompted(LineItem lineItem);

    void reportQuartile(LineItem lineItem, int quartile);

    void reportRestartLoadAd(LineItem lineItem, String slotName, LineItem.AdSlotType slotType, String network, long showTime);

    void reportResumedAd(LineItem lineItem, AdEvent.DisplayState displayState, long bannerShowTime, boolean cached);

    /**
     * Completion and failure take the same six leading parameters, and the failed form adds a
     * FailedSelectAdsCause and an error message.
     */
    void reportSelectAdsCompleted(List<String> slotNames, String apiVersion, long duration, long loadTime, long intervalAverage, long lineItemsCount);

    void reportSelectAdsFailed(List<String> slotNames, String apiVersion, long duration, long loadTime, long intervalAverage, long lineItemsCount, AdEvent.FailedSelectAdsCause cause,
                               String errorMessage);

    void reportShowLineItem(LineItem lineItem, long loadTime);

    void reportSkippedAd(String slotName, LineItem.AdSlotType adSlotType);

    void reportStop(LineItem lineItem, long duration, long progress);

    void reportStoppedRotation(String slotName, String dimension, AdSlotResult result, String reason, int count, long playTime);

    void reportUnavailable(String slotName, String network, AdSlotResult result, AdEvent.FailedAdCause cause);

    void reportUnfulfilled(String slotName, String network, String className);

}
