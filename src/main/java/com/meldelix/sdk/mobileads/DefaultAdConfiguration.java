/*
 * Keeps the ad SDK's settings in one in-memory JSON object that every getter reads, built from
 * bundled default settings, the values saved in two SharedPreferences files, and the payloads of
 * two configuration ad slots fetched from the server. start creates the handler, loads defaults
 * and both stored files, and creates the fetch runnable. beginUpdatingConfig then schedules the
 * first fetch, and SelectConfigAdSlotRunnable requests both slots in one call. onSelectAdsComplete
 * validates each result, rebuilds the config, saves any new payload and schedules the next fetch
 * from the refresh interval. setRemoteService and setReportService must come before start, and
 * start before beginUpdatingConfig, pause or resume, because those use mHandler and the runnable
 * that start creates.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.config.ConfigHelper;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedLoadAdCause;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of AdConfiguration that periodically pings the server for a new AdConfiguration,
 * and updates its stored values.
 */
class DefaultAdConfiguration implements AdConfiguration, SelectAdsListener {
    /**
     * Maps each setting to its key in the merged config. A dotted key such as
     * "madConfiguration.version" is looked up as one flat key, not as a nested path, because the
     * getters pass the whole string to optX on mMemoryConfig.
     */
    enum ConfigKeys {
        CONFIG_VERSION("madConfiguration.version"),
        CONFIG_REFRESH_INTERVAL("madConfiguration.refreshInterval"),
        
        INC_CREDIT_RETRY_INTERVAL("incentivizedCreditRetryInterval"),
        INC_CREDIT_RETRY_LIMIT("incentivizedCreditRetryLimit"),
        INC_POLLING_INTERVAL("incentivizedPollingInterval"),
        EVENT_RETRY_INTERVAL("eventRetryInterval"),
        EVENT_RETRY_LIMIT("eventRetryLimit"),
        CLIENT_STORAGE_EXPIRATION("clientSideStorageValueExpiration"),

        SELECT_ADS_OUTPUT_FORMAT("selectAdsOutputFormat"),
        SELECT_ADS_MAX_LINE_ITEMS("selectAdsMaxLineItems"),

        BANNER_ROTATION_INTERVAL("defaultBannerRotationInterval"),
        INCENTIVIZED_TIMEOUT("defaultIncentivizedTimeout"),
        INTERSTITIAL_TIMEOUT("defaultInterstitialTimeout"),
        INTERSTITIAL_CLOSE_DELAY("defaultInterstitialCloseDelay"),
        INTERSTITIAL_AD_FREQUENCY("interstitialAdFrequency"),
        BANNER_LOAD_DELAY("defaultBannerLoadDelay"),
        BANNER_TIMEOUT("defaultBannerTimeout"),
        BANNER_EXPIRY("defaultBannerExpiry"),
        REPORT_EVENTS("shouldReportEvents"),
        PRESTITIAL_LOAD_INTERVAL("prestitialLoadInterval"),
        MAX_BANNER_LINE_ITEMS("maxBannerLineItems"),
        MAX_INTERSTITIAL_LINE_ITEMS("maxInterstitialLineItems"),
        PROVIDER_TIMEOUT("providerTimeout"),
        PRECACHE_TTL("precacheTTL"),
        REDIRECTOR_HOST("redirectorHost"),
        
        DEVELOPMENT_MODE_PAYLOAD("developmentMode.payload"),
        DEVELOPMENT_MODE_PAYLOAD_TYPE("developmentMode.payloadType");

        private String key;

        ConfigKeys(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private static final String LOG_TAG = DefaultAdConfiguration.class.getSimpleName();

    /**
     * Names of the two slots requested in every fetch. onSelectAdsComplete matches results to them
     * by adSlotName, and each load or failure report is tagged with one of them.
     */
    private static final String CONFIG_AD_SLOT = "ZAP_MAD_CONFIGURATION";
    private static final String XPROMO_CONFIG_AD_SLOT = "ZAP_MAD_XPROMO_CONFIGURATION";
    /**
     * Each slot's last good payload goes to its own file. Saving clears the file first, so with
     * separate files one slot's save cannot erase the other slot's keys.
     */
    private static final String ADS_CONFIG_SHARED_PREFS = "com.meldelix.sdk.mobileads.AdConfiguration";
    private static final String XPROMO_CONFIG_SHARED_PREFS = "com.meldelix.sdk.mobileads.XPromoConfiguration";
    /**
     * Key of the cross-promotion launch mappings in the merged config. The value is stored as JSON
     * text, and getXPromoInstalledGames parses it.
     */
    private static final String XPROMO_CONFIG_GAMES_KEY = "launchMappings";

    /**
     * Not read from any config; getUserAttributesSyncInterval returns this constant whatever the
     * server sends.
     */
    private static final int USER_ATTRIBUTES_SYNC_INTERVAL_S = 28800; // 28800 seconds, 8 hours

    /**
     * Supplies the looper for mHandler, which is created in start. Scheduled fetches, payload
     * saves and the pause and resume flag changes all run on this thread.
     */
    private final HandlerThread mHandlerThread;
    private Handler mHandler;
    private Context mContext;
    private AdRemoteService mRemoteService;
    private AdReportService mReportService;
    
    /**
     * Raw text of the bundled defaults, read once in start and parsed again on every fetch as the
     * base of the new config. A key that earlier came from the server but is missing from a new
     * payload therefore falls back to its default.
     */
    private String mSettingsJsonString;

    private SharedPreferences mPersistentConfig;
    private SharedPreferences mXPromoPersistentConfig;
    /**
     * The merged config that all getters read. onSelectAdsComplete replaces it with a new object
     * instead of editing it in place, so a failed merge leaves the previous object whole.
     */
    private JSONObject mMemoryConfig;

    private SelectConfigAdSlotRunnable mSelectConfigRunnable;
    /**
     * Set just before each request. Every report subtracts it from the current time to give the
     * fetch's elapsed milliseconds: sent at 1000 and handled at 1350 reports 350.
     */
    private final AtomicLong mSelectAdsStartTime = new AtomicLong();
    /**
     * mPaused and mPendingFetch are written only by runnables posted to mHandler and read by
     * SelectConfigAdSlotRunnable, which also runs there, so both flags stay on the handler thread.
     */
    private boolean mPaused;
    private boolean mPendingFetch;
    /**
     * Set by destroy. Once it is true, onSelectAdsComplete drops any result and schedules nothing,
     * which ends the refresh loop.
     */
    private boolean mDead = false;

    /**
     * Stores only the thread and an empty config. Until start fills mMemoryConfig, every getter
     * returns its fallback: 0, null or the value passed to optX.
     */
    DefaultAdConfiguration(HandlerThread handlerThread) {
        mHandlerThread = handlerThread;
        mMemoryConfig = new JSONObject();
    }
    
    /**
     * This method pulls key/value pairs out of the given SharedPreferences and inserts
     * them into the given JSONObject.
     */
    private void copyPersistentToMemoryConfig(final SharedPreferences sourceConfig, JSONObject destinationConfig) {
        // A null source is skipped and the destination is left as it was.
        if (sourceConfig != null) {
            // Locks on the same preferences object as the save runnable, so a copy never reads the
            // file halfway through a clear-and-write.
            synchronized (sourceConfig) {
                for (Map.Entry<String, ?> entry : sourceConfig.getAll().entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    try {
                        // Overwrites any key already in the destination, so stored values take
                        // priority over defaults that were put there earlier.
                        destinationConfig.put(key, value);
                    } catch (JSONException e) {
                        // Should never happen.
                        if (AdLog.isEnabled()) {
                            AdLog.e(LOG_TAG, String.format("Failed to store memory config %s=%s", key, value));
                        }
                    }
                }
            }
        }
    }

    /**
     * Given a JSON encoded string containing default configuration data, this method transforms the
     * string into a JSONObject.
     * 
     * @param defaultJson
     *            A JSON encoded string of configuration data from which to derive a JSONObject
     * @return JSONObject Returns a JSONObject created by decoding the String defaultJson. If defaultJson cannot be
     *         parsed, an empty JSONObject is returned.
     */
    private JSONObject createJSONObjectFromConfigJson(String defaultJson) {
        JSONObject json = null;
        try {
            json = new JSONObject(defaultJson);
        } catch (JSONException e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Failed to parse config JSON", e);
            }
        }

        // After a parse error json is still null, so an empty object comes back and each getter
        // falls back to its default.
        if (json == null) {
            json = new JSONObject();
        }
        
        return json;
    }

    /**
     * Runs the checks in order and returns the parsed payload only if all of them pass. Each
     * failure reports its cause and returns null, which onSelectAdsComplete takes as the signal to
     * use the stored values instead.
     */
    private JSONObject handleAdConfig(AdSlotResult adSlotResult) {
        JSONObject payloadJson = null;

        if (adSlotResult == null) {
            mReportService.reportFailedLoadConfig(
                    CONFIG_AD_SLOT,
                    adSlotResult,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    FailedLoadAdCause.NoSelectAdsResult,
                    "no select ads result");
        } else if (!TextUtils.isEmpty(adSlotResult.serverUnfulfilledBitmask)) {
            mReportService.reportFailedLoadConfig(
                    CONFIG_AD_SLOT,
                    adSlotResult,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    FailedLoadAdCause.Unfulfilled,
                    "config was unfulfilled");
        } else if (adSlotResult.ad == null) {
            mReportService.reportFailedLoadConfig(
                    CONFIG_AD_SLOT,
                    adSlotResult,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    FailedLoadAdCause.InvalidSelectAdsResult,
                    "select ads result was invalid");
        } else {
            // Validation has confirmed that the first content exists and has a non-empty payload
            // before getFirstAdContent is called again below.
            final AdValidation adValidation = validateConfigSlot(adSlotResult.ad);

            if (!adValidation.isValid()) {
                // The line item was invalid.
                mReportService.reportFailedLoadConfig(
                        CONFIG_AD_SLOT,
                        adSlotResult,
                        System.currentTimeMillis() - mSelectAdsStartTime.get(),
                        FailedLoadAdCause.LoadLineItemFailed,
                        adValidation.errorMessage);
            } else {
                // Create a JSON object with the config result.
                try {
                    final String payload = adSlotResult.ad.getFirstAdContent().getPayload();
                    // The payload must be a JSON object. An array or other text throws
                    // JSONException, and the catch reports LoadLineItemFailed with the parser's
                    // message.
                    payloadJson = new JSONObject(payload);

                    if (AdLog.isEnabled()) {
                        AdLog.v(LOG_TAG, payloadJson.toString());
                    }

                    // Report that the creative loaded successfully.
                    mReportService.reportLoadedConfig(
                            adSlotResult.ad,
                            System.currentTimeMillis() - mSelectAdsStartTime.get());
                } catch (JSONException e) {
                    if (AdLog.isEnabled()) {
                        AdLog.e(LOG_TAG, "Failed to process config from server: "
                                + adSlotResult.ad.getFirstAdContent().getPayload(), e);
                    }

                    mReportService.reportFailedLoadConfig(
                            CONFIG_AD_SLOT,
                            adSlotResult,
                            System.currentTimeMillis() - mSelectAdsStartTime.get(),
                            FailedLoadAdCause.LoadLineItemFailed,
                            e.getMessage());
                }
            }
        }

        return payloadJson;
    }

    /**
     * Same steps and checks as handleAdConfig; the only difference is the slot name passed to the
     * reports.
     */
    private JSONObject handleXPromoConfig(AdSlotResult adSlotResult) {
        JSONObject payloadJson = null;

        if (adSlotResult == null) {
            mReportService.reportFailedLoadConfig(
                    XPROMO_CONFIG_AD_SLOT,
                    adSlotResult,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    FailedLoadAdCause.NoSelectAdsResult,
                    "no select ads result");
        } else if (!TextUtils.isEmpty(adSlotResult.serverUnfulfilledBitmask)) {
            mReportService.reportFailedLoadConfig(
                    XPROMO_CONFIG_AD_SLOT,
                    adSlotResult,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    FailedLoadAdCause.Unfulfilled,
                    "config was unfulfilled");
        } else if (adSlotResult.ad == null) {
            mReportService.reportFailedLoadConfig(
                    XPROMO_CONFIG_AD_SLOT,
                    adSlotResult,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    FailedLoadAdCause.InvalidSelectAdsResult,
                    "select ads result was invalid");
        } else {
            final AdValidation adValidation = validateConfigSlot(adSlotResult.ad);

            if (!adValidation.isValid()) {
                // The line item was invalid.
                mReportService.reportFailedLoadConfig(
                        XPROMO_CONFIG_AD_SLOT,
                        adSlotResult,
                        System.currentTimeMillis() - mSelectAdsStartTime.get(),
                        FailedLoadAdCause.LoadLineItemFailed,
                        adValidation.errorMessage);
            } else {
                // Create a JSON object with the config result.
                try {
                    final String payload = adSlotResult.ad.getFirstAdContent().getPayload();
                    payloadJson = new JSONObject(payload);

                    if (AdLog.isEnabled()) {
                        AdLog.v(LOG_TAG, payloadJson.toString());
                    }

                    // Report that the creative loaded successfully.
                    mReportService.reportLoadedConfig(
                            adSlotResult.ad,
                            System.currentTimeMillis() - mSelectAdsStartTime.get());
                } catch (JSONException e) {
                    if (AdLog.isEnabled()) {
                        AdLog.e(LOG_TAG, "Failed to process config from server: "
                                + adSlotResult.ad.getFirstAdContent().getPayload(), e);
                    }

                    mReportService.reportFailedLoadConfig(
                            XPROMO_CONFIG_AD_SLOT,
                            adSlotResult,
                            System.currentTimeMillis() - mSelectAdsStartTime.get(),
                            FailedLoadAdCause.LoadLineItemFailed,
                            e.getMessage());
                }
            }
        }
        
        return payloadJson;
    }

    /**
     * The write is posted to the handler thread and the method returns before it happens. The
     * synchronized modifier covers only the post.
     */
    private synchronized void saveConfigPayload(final JSONObject payload, final SharedPreferences persistentConfig) {
        if (persistentConfig != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (persistentConfig) {
                        SharedPreferences.Editor editor = persistentConfig.edit();
                        // Clearing first makes the file hold exactly this payload's keys, so a key
                        // dropped from the newest payload is not merged back in on later loads.
                        editor.clear();
                        @SuppressWarnings("unchecked")
                        Iterator<String> keys = payload.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Object value = payload.opt(key);
                            if (value != null) {
                                // Only the types checked here are written; a value of any other
                                // type gets no entry in the file.
                                if (value instanceof String) {
                                    editor.putString(key, (String) value);
                                } else if (value instanceof Integer) {
                                    editor.putInt(key, (Integer) value);
                                } else if (value instanceof Long) {
                                    editor.putLong(key, (Long) value);
                                } else if (value instanceof Boolean) {
                                    editor.putBoolean(key, (Boolean) value);
                                } else if (value instanceof Float) {
                                    editor.putFloat(key, (Float) value);
                                } else if (value instanceof JSONArray) {
                                    // Nested arrays and objects are saved as their JSON text.
                                    // After reloading through copyPersistentToMemoryConfig they
                                    // come back as strings, which is the form
                                    // getXPromoInstalledGames reads with optString.
                                    editor.putString(key, value.toString());
                                } else if (value instanceof JSONObject) {
                                    editor.putString(key, value.toString());
                                }
                            }
                        }

                        // commit writes to disk synchronously, but on the handler thread, not on
                        // the caller's thread.
                        editor.commit();
                    }
                }
            });
        }
    }

    /**
     * Checks run in order and stop at the first failure, so errorMessage names a single cause.
     */
    private AdValidation validateConfigSlot(LineItem adPlacement) {
        AdValidation adValidation = new AdValidation();

        if (adPlacement.getAdSlotType() != LineItem.AdSlotType.Configuration) {
            adValidation.errorMessage = "wrong ad slot type";
        } else if (adPlacement.getAdCreativeType() != LineItem.AdCreativeType.Configuration) {
            adValidation.errorMessage = "wrong creative type";
        } else if (adPlacement.getFirstAdContent() == null || TextUtils.isEmpty(adPlacement.getFirstAdContent().getPayload())) {
            adValidation.errorMessage = "content payload is empty";
        }

        return adValidation;
    }

    /**
     * Needs start to have run, because mHandler and mSelectConfigRunnable are created there. The
     * first fetch is delayed by 5000 ms.
     */
    @Override
    public void beginUpdatingConfig() {
        // Wait 5 seconds before the first fetch.
        mHandler.postDelayed(mSelectConfigRunnable, 5000);
    }

    @Override
    public void destroy() {
        // removeCallbacks cancels a fetch that is scheduled but not started. A request already in
        // flight can still call back, and the mDead flag turns that callback into a no-op.
        mDead = true;
        if (mHandler != null) {
            mHandler.removeCallbacks(mSelectConfigRunnable);
        }
    }

    @Override
    public int getClientSideStorageValueExpiration() {
        // optInt yields 0 when the key is missing or not numeric, and most getters below rely on
        // that fallback in the same way.
        return mMemoryConfig.optInt(ConfigKeys.CLIENT_STORAGE_EXPIRATION.key);
    }

    /**
     * Gets the number of seconds at which to refresh ad configuration
     */
    int getConfigRefreshInterval() {
        // If the key is missing this returns 0, so onSelectAdsComplete posts the next fetch with
        // no delay.
        return mMemoryConfig.optInt(ConfigKeys.CONFIG_REFRESH_INTERVAL.key);
    }

    @Override
    public String getConfigVersion() {
        return mMemoryConfig.optString(ConfigKeys.CONFIG_VERSION.key, "<unknown>");
    }

    @Override
    public long getDefaultBannerExpirySeconds() {
        return mMemoryConfig.optLong(ConfigKeys.BANNER_EXPIRY.key, 0L);
    }

    @Override
    public long getDefaultBannerLoadDelaySeconds() {
        return mMemoryConfig.optLong(ConfigKeys.BANNER_LOAD_DELAY.key);
    }

    @Override
    public int getDefaultBannerRotationInterval() {
        return mMemoryConfig.optInt(ConfigKeys.BANNER_ROTATION_INTERVAL.key, 0);
    }

    @Override
    public long getDefaultBannerTimeoutSeconds() {
        return mMemoryConfig.optLong(ConfigKeys.BANNER_TIMEOUT.key);
    }

    @Override
    public int getDefaultIncentivizedPollingInterval() {
        return mMemoryConfig.optInt(ConfigKeys.INC_POLLING_INTERVAL.key);
    }

    @Override
    public int getDefaultIncentivizedTimeoutSeconds() {
        return mMemoryConfig.optInt(ConfigKeys.INCENTIVIZED_TIMEOUT.key);
    }

    @Override
    public int getDefaultInterstitialAdFrequency() {
        return mMemoryConfig.optInt(ConfigKeys.INTERSTITIAL_AD_FREQUENCY.key);
    }

    @Override
    public int getDefaultInterstitialCloseDelaySeconds() {
        return mMemoryConfig.optInt(ConfigKeys.INTERSTITIAL_CLOSE_DELAY.key);
    }

    @Override
    public int getDefaultInterstitialTimeoutSeconds() {
        return mMemoryConfig.optInt(ConfigKeys.INTERSTITIAL_TIMEOUT.key);
    }

    @Override
    public int getDefaultPrestitialLoadIntervalSeconds() {
        return mMemoryConfig.optInt(ConfigKeys.PRESTITIAL_LOAD_INTERVAL.key);
    }
    
    @Override
    public String getDevelopmentModePayload() {
        // The null fallback applies only when the key is missing, so callers can tell "not set"
        // apart from any value that is set.
        return mMemoryConfig.optString(ConfigKeys.DEVELOPMENT_MODE_PAYLOAD.key, null);
    }
    
    @Override
    public String getDevelopmentModePayloadType() {
        return mMemoryConfig.optString(ConfigKeys.DEVELOPMENT_MODE_PAYLOAD_TYPE.key, null);
    }

    @Override
    public long getEventRetryInterval() {
        return mMemoryConfig.optLong(ConfigKeys.EVENT_RETRY_INTERVAL.key);
    }

    @Override
    public int getEventRetryLimit() {
        return mMemoryConfig.optInt(ConfigKeys.EVENT_RETRY_LIMIT.key);
    }

    @Override
    public long getIncentivizedCreditRetryInterval() {
        return mMemoryConfig.optLong(ConfigKeys.INC_CREDIT_RETRY_INTERVAL.key);
    }

    @Override
    public int getIncentivizedCreditRetryLimit() {
        return mMemoryConfig.optInt(ConfigKeys.INC_CREDIT_RETRY_LIMIT.key);
    }

    @Override
    public int getMaxBannerLineItems() {
        return mMemoryConfig.optInt(ConfigKeys.MAX_BANNER_LINE_ITEMS.key);
    }

    @Override
    public int getMaxInterstitialLineItems() {
        return mMemoryConfig.optInt(ConfigKeys.MAX_INTERSTITIAL_LINE_ITEMS.key);
    }

    @Override
    public int getPrecacheTTL() {
        // Falls back to 3600 when the key is missing, instead of the 0 used by most other numeric
        // getters.
        return mMemoryConfig.optInt(ConfigKeys.PRECACHE_TTL.key, 3600);
    }

    @Override
    public int getProviderTimeout() {
        return mMemoryConfig.optInt(ConfigKeys.PROVIDER_TIMEOUT.key);
    }
    
    @Override
    public String getRedirectorHost() {
        return mMemoryConfig.optString(ConfigKeys.REDIRECTOR_HOST.key, null);
    }

    @Override
    public int getSelectAdsMaxLineItems() {
        return mMemoryConfig.optInt(ConfigKeys.SELECT_ADS_MAX_LINE_ITEMS.key);
    }

    @Override
    public String getSelectAdsOutputFormat() {
        return mMemoryConfig.optString(ConfigKeys.SELECT_ADS_OUTPUT_FORMAT.key, null);
    }
    
    @Override
    public int getUserAttributesSyncInterval() {
        return USER_ATTRIBUTES_SYNC_INTERVAL_S;
    }

    /**
     * This method returns a <code>List</code> of <code>Long</code>s that are currently installed for XPromotion.
     * @return
     *      - <code>List</code> of <code>Long</code>s of the games currently installed
     */
    @Override
    public List<Long> getXPromoInstalledGames() {
        // Builds a new list on every call. It stays empty if the launch mappings text fails to
        // parse; a missing key uses "{}", an empty object, instead.
        List<Long> games = new ArrayList<Long>();
        try {
            JSONObject launchMappings = new JSONObject(mMemoryConfig.optString(XPROMO_CONFIG_GAMES_KEY, "{}"));
            games.addAll(ConfigHelper.getInstalledXPromoGames(mContext, launchMappings));
        } catch (JSONException e) {
            // This should never happen.
            AdLog.e(LOG_TAG, "Unable to create JSON from stored XPromo Games", e);
        }
        return games;
    }

    @Override
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> adSlotResults) {
        if (!mDead) {
            AdSlotResult mainAdSlotResult = null;
            AdSlotResult xpromoAdSlotResult = null;
            for (AdSlotResult result : adSlotResults) {
                if (result != null) {
                    if (CONFIG_AD_SLOT.equals(result.adSlotName)) {
                        mainAdSlotResult = result;
                    } else if (XPROMO_CONFIG_AD_SLOT.equals(result.adSlotName)) {
                        xpromoAdSlotResult = result;
                    }
                }
            }

            // Both handlers run on every callback, so each slot gets either a loaded or a failed
            // report per fetch.
            final JSONObject configUpdatePayload = handleAdConfig(mainAdSlotResult);
            final JSONObject xpromoPayload = handleXPromoConfig(xpromoAdSlotResult);

            // Apply the config result to the current config value.
            JSONObject updatedConfig = createJSONObjectFromConfigJson(mSettingsJsonString);

            try {
                if (configUpdatePayload != null) {
                    Iterator<String> keys = configUpdatePayload.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        updatedConfig.put(key, configUpdatePayload.get(key));
                    }
                    saveConfigPayload(configUpdatePayload, mPersistentConfig);
                } else {
                    // There is no value from the server - persistent contains our most up to date values.
                    copyPersistentToMemoryConfig(mPersistentConfig, updatedConfig);
                }
                if (xpromoPayload != null) {
                    Iterator<String> keys = xpromoPayload.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        updatedConfig.put(key, xpromoPayload.get(key));
                    }
                    saveConfigPayload(xpromoPayload, mXPromoPersistentConfig);
                } else {
                    // There is no value from the server - persistent contains our most up to date values.
                    copyPersistentToMemoryConfig(mXPromoPersistentConfig, updatedConfig);
                }

                // Reached only if every put succeeded. On JSONException the previous mMemoryConfig
                // stays in use.
                mMemoryConfig = updatedConfig;

                if (AdLog.isEnabled()) {
                    AdLog.i(LOG_TAG, "Fetched client config data from server: " + getConfigVersion());
                }
            } catch (JSONException e) {
                AdLog.e(LOG_TAG, "JSONException updating config", e);
                // Leave the old config in place.
            }

            // Rescheduled even when the fetch failed or the merge threw, so refreshing continues.
            // The delay comes from the new config, and multiplying by 1000L in long arithmetic
            // turns 3600 into 3,600,000 ms without int overflow.
            mHandler.postDelayed(mSelectConfigRunnable, getConfigRefreshInterval() * 1000L);
        }
    }

    @Override
    public void pause() {
        // Posted rather than set directly so the flag changes on the handler thread, where the
        // runnable reads it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPaused = true;
            }
        });
    }

    @Override
    public void resume() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPaused = false;
                // A skipped fetch does not reschedule itself, so this post restarts the refresh
                // loop. removeCallbacks first drops any queued copy so only one run is pending.
                if (mPendingFetch) {
                    mPendingFetch = false;
                    mHandler.removeCallbacks(mSelectConfigRunnable);
                    mHandler.post(mSelectConfigRunnable);
                }
            }
        });
    }
    
    @Override
    public void setAdsDelegate(AdsDelegate delegate) {
        // No-op.
    }
    
    @Override
    public void setRemoteService(AdRemoteService remoteService) {
        mRemoteService = remoteService;
    }
    
    @Override
    public void setReportService(AdReportService reportService) {
        mReportService = reportService;
    }

    @Override
    public boolean shouldReportEvents() {
        return mMemoryConfig.optBoolean(ConfigKeys.REPORT_EVENTS.key, true);
    }
    
    @Override
    public void start(Context context, AdsDelegate adsDelegate) {
        // If either service is missing, start only logs. mHandler stays null and
        // mSelectConfigRunnable is never created.
        if (mRemoteService == null) {
            AdLog.e(LOG_TAG, "Cannot start: RemoteService has not been set!");
        } else if (mReportService == null) {
            AdLog.e(LOG_TAG, "Cannot start: ReportService has not been set!");
        } else {
            mContext = context;
            mHandler = new Handler(mHandlerThread.getLooper());

            // Load the default configuration settings from disk and store them in memory.
            mContext = context;
            // Keeps the raw text in mSettingsJsonString so each fetch can rebuild from the same
            // defaults.
            mSettingsJsonString = ZMobileAdUtils.readRawTextFile(context, AdResource.raw.default_settings.id(mContext));
            JSONObject defaultJSONConfig = createJSONObjectFromConfigJson(mSettingsJsonString);

            // Load the configuration stored on disk.
            mPersistentConfig = context.getSharedPreferences(ADS_CONFIG_SHARED_PREFS, Context.MODE_PRIVATE);
            // Merge order is defaults, then the main file, then the cross-promotion file, so on a
            // shared key the later source wins.
            copyPersistentToMemoryConfig(mPersistentConfig, defaultJSONConfig);

            // Load the configuration stored on disk for XPromo.
            mXPromoPersistentConfig = context.getSharedPreferences(XPROMO_CONFIG_SHARED_PREFS, Context.MODE_PRIVATE);
            copyPersistentToMemoryConfig(mXPromoPersistentConfig, defaultJSONConfig);

            mMemoryConfig = defaultJSONConfig;

            // Created last, after the config is loaded, so the first fetch can only run once the
            // services and handler are ready.
            mSelectConfigRunnable = new SelectConfigAdSlotRunnable();
        }
    }

    /**
     * One request fetches both slots, and one request ID is shared by both load reports. The
     * result comes back through onSelectAdsComplete on this object.
     */
    private class SelectConfigAdSlotRunnable implements Runnable {
        @Override
        public void run() {
            // While paused, the runnable records a pending fetch and does not post itself again;
            // resume reruns it.
            if (mPaused) {
                mPendingFetch = true;
            } else {
                String requestId = UUID.randomUUID().toString();
                mReportService.reportLoadConfig(CONFIG_AD_SLOT, requestId);
                mReportService.reportLoadConfig(XPROMO_CONFIG_AD_SLOT, requestId);
                // Set just before selectAds so the reported elapsed times include the whole remote
                // call.
                mSelectAdsStartTime.set(System.currentTimeMillis());
                mRemoteService.selectAds(Arrays.asList(CONFIG_AD_SLOT, XPROMO_CONFIG_AD_SLOT), requestId, null, 1, DefaultAdConfiguration.this);
            }
        }
    }
}
