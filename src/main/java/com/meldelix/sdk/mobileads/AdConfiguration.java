package com.meldelix.sdk.mobileads;

import java.util.List;

/**
 * Central source of ad settings; getters fall back to defaults when the remote config lacks a
 * value. Units differ per getter: some are seconds, some milliseconds, so check each before
 * combining them.
 */
public interface AdConfiguration extends AdService {

    /**
     * Starts refreshing the config; results arrive asynchronously, so getters may return defaults
     * until it completes.
     */
    void beginUpdatingConfig();

    /**
     * Time before client side storage values expire in seconds.
     */
    int getClientSideStorageValueExpiration();

    /**
     * Returns the current config version.
     */
    String getConfigVersion();

    /**
     * The default time interval after which banners will expire if not requested.
     */
    long getDefaultBannerExpirySeconds();

    /**
     * The default fallback time interval in seconds for loading banner ads if the remote config file
     * is not available.
     */
    long getDefaultBannerLoadDelaySeconds();

    /**
     * How often a banner should be rotated out in seconds.
     */
    int getDefaultBannerRotationInterval();

    /**
     * The default time interval in seconds after which banners will time out if the request fails.
     */
    long getDefaultBannerTimeoutSeconds();

    /**
     * Return the default polling interval for incentivized credits fulfillment.
     *
     * @return default polling interval
     */
    int getDefaultIncentivizedPollingInterval();

    /**
     * Returns the default interval for incentivized ad timeout in seconds.
     *
     * @return default incentivized ad timeout in seconds
     */
    int getDefaultIncentivizedTimeoutSeconds();

    /**
     * Returns the default frequency (how many times until an interstitial will be shown) for showing
     * interstitial ads after the game quits backgrounds.
     *
     * @return frequency of showing interstitials after returning from background
     */
    int getDefaultInterstitialAdFrequency();

    /**
     * Returns the default delay in seconds before users can close a full-screen ad in case it was
     * not set in the config file.
     *
     * @return default custom interstitial close delay in seconds
     */
    int getDefaultInterstitialCloseDelaySeconds();

    /**
     * Returns the default interval to use for interstitial timeous in seconds in case it was not
     * set in the config file.
     *
     * @return default interstitial timeout in seconds
     */
    int getDefaultInterstitialTimeoutSeconds();

    /**
     * When there is no interstitial ad to show, prestitial ads will load an interstitial
     * to be shown at this interval (in seconds).
     */
    int getDefaultPrestitialLoadIntervalSeconds();

    /**
     * Returns the simulator payload. Applicable only for the simulator line item.
     *
     * @return simulator payload
     */
    String getDevelopmentModePayload();

    /**
     * Returns the simulator payload type. Applicable only for the simulator line item.
     *
     * @return simulator payload type
     */
    String getDevelopmentModePayloadType();

    /**
     * Returns the number of seconds in between retries of the reporting of events.
     */
    long getEventRetryInterval();

    /**
     * Returns the number of times the adframework should retry the reporting of events.
     */
    int getEventRetryLimit();

    /**
     * Returns the interval in milliseconds to wait between attempts to credit a user after the completeActivty ZADP call fails.
     */
    long getIncentivizedCreditRetryInterval();

    /**
     * Return the maximum number of times this device will attempt to credit an incentivized activity before giving up and discarding it.
     */
    int getIncentivizedCreditRetryLimit();

    /**
     * Returns the maximum number of default banner line items to display.
     *
     * @return maximum default banner line items number
     */
    int getMaxBannerLineItems();

    /**
     * Returns the maximum number of default interstitial line items to display.
     *
     * @return maximum default interstitial line items number
     */
    int getMaxInterstitialLineItems();

    /**
     * Returns the interval in milliseconds between now and when an image/video will be expired from cache.
     */
    int getPrecacheTTL();

    /**
     * Returns the interval, in milliseconds to wait for a response from third-party ad network sdks.
     */
    int getProviderTimeout();

    /**
     * Returns the redirector host
     */
    String getRedirectorHost();

    /**
     * Returns the maximum number of default line items from AdEngine to consider before sending to client for sorting.
     *
     * @return maximum default line items from AdEngine
     */
    int getSelectAdsMaxLineItems();

    /**
     * Returns the default output format for mobileSlotSelectAds.
     *
     * @return default output format.
     */
    String getSelectAdsOutputFormat();

    /**
     * Time interval in seconds in between attempts to flush user attributes.
     *
     * @return sync interval
     */
    int getUserAttributesSyncInterval();

    /**
     * Return the list of game IDs for which to attempt to fetch XPromo campaigns.
     *
     * @return list of game IDs for which to get XPromo campaigns
     */
    List<Long> getXPromoInstalledGames();

    /**
     * Sets the Meldelix Ads remote service.
     *
     * @param adRemoteService remote service
     */
    void setRemoteService(AdRemoteService adRemoteService);

    /**
     * Service used to report config events such as load success or failure.
     */
    void setReportService(AdReportService adReportService);

    /**
     * Check if events should be reported.
     *
     * @return true if events should be reported, false otherwise
     */
    boolean shouldReportEvents();
}
