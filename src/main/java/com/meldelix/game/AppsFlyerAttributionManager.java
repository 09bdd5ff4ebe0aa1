package com.meldelix.game;

import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import com.meldelix.helper.WozContextHelper;
import com.meldelix.helper.WozNativeHelper;
import com.meldelix.lh.Utils;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * This class serves as a wrapper for AppsFlyer  and makes it easier to add predefined events
 * to track in the game.
 */
public class AppsFlyerAttributionManager implements DeepLinkListener, AppsFlyerConversionListener {

    private static final String TAG = "AppsFlyerAttributionManager";

    /** Used to store singleton */
    private static AppsFlyerAttributionManager INSTANCE;

    /** This is used to get the appropriate context to use for AppsFlyerLib */
    private final Context mContext;

    /** This is used to generate random numbers for deduplication_id */
    private final SecureRandom mSecureRandom;

    /**
     * Initializes the AppsFlyerLib instance with the Dev Hash Key
     *
     */
    private AppsFlyerAttributionManager(Context appContext){
        // The application context is kept instead of the passed one, so the singleton does not
        // hold on to an Activity.
        mContext = appContext.getApplicationContext();
        mSecureRandom = new SecureRandom();

        AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
        //Set player id as customer id before initializing AppsFlyer
        AppsFlyerLib.getInstance().setCustomerUserId(InstallTrackerManager.getZid());
        // Subscribe before start so a deep link found during launch is delivered to onDeepLinking.
        appsFlyerLib.subscribeForDeepLink(this);
        appsFlyerLib.init(ConfigManager.appConfig.AppsFlyerDevKey, this, mContext);

        /** This enables debug logging for builds that are not live */
        if(!ConfigManager.appConfig.Live) {
            appsFlyerLib.setDebugLog(true);
        }

        // start needs GameActivity to already exist; if its instance is null here, what happens
        // depends on the SDK.
        appsFlyerLib.start(WozContextHelper.getMainActivity());

        Log.d(TAG, "AppsFlyer Initialized");
    }

    /**
     * This makes sure all code interacts with the same instance of AppsFlyerAttributionManager.
     *
     * @return an instance of AppsFlyerAttributionManager.
     */
    public static synchronized AppsFlyerAttributionManager getInstance(Context appContext) {
        if(INSTANCE == null)
            INSTANCE = new AppsFlyerAttributionManager(appContext);

        return INSTANCE;
    }

    /**
     * State that the app was opened.
     */
    public void appOpen() {
        logEvent("af_app_open");
        Log.d(TAG, "AppsFlyer App open has been tracked.");
    }

    /**
     * State that the app was updated.
     */
    public void appUpdated() {
        logEvent("af_app_updated");
        Log.d(TAG, "AppsFlyer App update has been tracked.");
    }

    /**
     * This is used to track that a specific level had been reached.
     *
     * @param level the level that has been reached.
     */
    public void appLeveled(int level) {
        // The level is part of the event name, e.g. level 30 gives "af_level_achieved_30".
        String eventName = "af_level_achieved_" + level;

        logEvent(eventName);
        Log.d(TAG, "AppsFlyer App level " + level + " achieved has been tracked.");
    }

    /**
     * Send a payment event to AppsFlyer for processing
     *
     * @param transactionID the transaction id associated with the payment
     * @param receiptData the receipt data of the payment
     * @param receiptSignature the receipt signature of the payment
     * @param amount the amount of the payment
     * @param currency the currency type that the payment was made in
     */
    public void paymentReceived(String transactionID, String receiptData, String receiptSignature, float amount, String currency) {
        Map<String, Object> eventParams = new HashMap<>();
        eventParams.put("af_currency", currency);
        eventParams.put("af_revenue", amount);
        eventParams.put("transaction_id", transactionID);
        eventParams.put("receipt_data", receiptData);
        eventParams.put("receipt_signature", receiptSignature);

        logEvent("af_purchase", eventParams);
        Log.d(TAG, "AppsFlyer Payment has been tracked with amount: " + amount);
    }

    /**
     * This tracks when a user has completed the tutorial.
     */
    public void ftueComplete() {
        Map<String, Object> eventParams = new HashMap<>();
        eventParams.put("af_tutorial_id", "FTUE");

        logEvent("af_tutorial_completion", eventParams);
        Log.d(TAG, "AppsFlyer FTUE completion has been tracked.");
    }

    /**
     * This tracks when a user has completed registration.
     */
    public void registrationComplete(String method) {
        Map<String, Object> eventParams = new HashMap<>();
        eventParams.put("af_registration_method", method);

        logEvent("af_complete_registration", eventParams);
        Log.d(TAG, "AppsFlyer Registration completion has been tracked.");
    }

    /**
     * This tracks a new session event for AppsFlyer.
     *
     * @param deviceId device id
     * @param deviceType device type
     * @param os operating system
     * @param osVersion operating system version
     * @param appVersion app version
     */
    public void fireNewSessionEvent(String deviceId, String deviceType, String os, String osVersion, String appVersion) {
        Map<String, Object> sessionParams = new HashMap<>();
        sessionParams.put("device_id", deviceId);
        sessionParams.put("device_type", deviceType);
        // Dividing by 100 gives tenths of a second, not seconds or milliseconds. For example,
        // 1700000000123 ms becomes "17000000001".
        sessionParams.put("client_device_ts", (new Long(System.currentTimeMillis() / 100L)).toString());
        sessionParams.put("os", os);
        sessionParams.put("os_version", osVersion);
        sessionParams.put("app_version", appVersion);

        logEvent("appsflyer_device_tracking", sessionParams);
        Log.d(TAG, "AppsFlyer New Session has been tracked.");
    }

    /**
     * This is used to track that a specific spin count level had been reached.
     *
     * @param spinCount the spin count that has been reached.
     */
    public void spinCountReached(int spinCount) {
        String eventName = "af_spin_count_" + spinCount;
        logEvent(eventName);
        Log.d(TAG, "AppsFlyer Spin count " + spinCount + " has been reached");
    }

    /**
     * This is used to track that a specific vip value of coins had been reached.
     *
     * @param coinValue the coin value that has been reached, expressed in thousands.
     */
    public void vipPointReached(int coinValue) {
        // For example, a coinValue of 50 gives "af_vip_point_50k".
        String eventName = "af_vip_point_" + coinValue + "k";
        logEvent(eventName);
        Log.d(TAG, "AppsFlyer Vip Point " + coinValue + "k has been reached");
    }

    /**
     * This tracks when a user claims their first timed bonus.
     */
    public void timedBonusFirstClaimed() {
        logEvent("af_bonus_collection");
        Log.d(TAG, "AppsFlyer Timed bonus first claim has been tracked");
    }

    /**
     * This is used to retrieve the appsflyer uid
     *
     * @return appsflyer uid
     */
    public String getUID() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(mContext);
    }
    
    //////////////////////////////////////////////////////
    /////////////// META DATA OVERRIDES //////////////////
    //////////////////////////////////////////////////////
    
    
    @Override
    public void onConversionDataSuccess(Map<String, Object> map) {

        // log the data
        Log.d(TAG, "AppsFlyer conversion data success: " + map.toString());

        // requireNonNull throws NullPointerException when a key is absent. The same holds for
        // media_source, campaign and is_first_launch on the non-organic path.
        String afStatus = Objects.requireNonNull(map.get("af_status")).toString();

        if ("Non-organic".equalsIgnoreCase(afStatus)) {
            String media_source = Objects.requireNonNull(map.get("media_source")).toString();
            String campaign = Objects.requireNonNull(map.get("campaign")).toString();

            // Campaign data is forwarded only when both campaign and media_source contain more
            // than whitespace.
            if(!campaign.trim().isEmpty() && !media_source.trim().isEmpty()) {
                InstallTrackerManager.campaignDataReceived(campaign);
                Log.d(TAG, "AppsFlyer This is an none organic install. Media source: " + media_source + " Campaign: " +campaign);
            }

            // Campaign data above is forwarded on every launch, but a deep link is handled only on
            // the first launch.
            if(!Objects.requireNonNull(map.get("is_first_launch")).toString().equals("true")) {
                Log.d(TAG, "AppsFlyer onConversionDataSuccess not first launch");
                return;
            }

            /// Check if the link contains 'deep_link_value' for Unified Deeplinking
            if(map.containsKey("deep_link_value")) {
                Log.d(TAG, "AppsFlyer onConversionDataSuccess: Link contains deep_link_value, deep linking with UDL");
            } else {
                /// Handle the deeplink in the traditional format when deep_link_value is not in the conversion data
                Object incentiveId = map.get("incentive_id");
                String deeplinkParam = incentiveId != null ? incentiveId.toString() : null;
                handleDeepLink(deeplinkParam);
            }
        } else if ("Organic".equalsIgnoreCase(afStatus)) {
            Log.d(TAG, "AppsFlyer This is an organic install.");
        }
    }

    @Override
    public void onConversionDataFail(String errorMessage) {
        Log.d(TAG, "AppsFlyer conversion data failed: " + errorMessage);
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> map) {
        // log the data
        Log.d(TAG, "AppsFlyer app open attribution: " + map.toString());
    }

    @Override
    public void onAttributionFailure(String errorMessage) {
        Log.d(TAG, "AppsFlyer attribution failure: " + errorMessage);
    }

    @Override
    public void onDeepLinking(DeepLinkResult deepLinkResult) {
        DeepLinkResult.Status dlStatus = deepLinkResult.getStatus();

        if (dlStatus == DeepLinkResult.Status.FOUND) {
            Log.d(TAG, "DeepLink found");
            DeepLink deepLinkObj = deepLinkResult.getDeepLink();

            // If deepLinkObj is null, toString throws here, and catching that ends the handling
            // early.
            try {
                Log.d(TAG, "The DeepLink data is: " + deepLinkObj.toString());
            } catch (Exception e) {
                Log.d(TAG, "The DeepLink data came back null");
                return;
            }

            if (deepLinkObj.isDeferred()) {
                Log.d(TAG, "This is a deferred deep link.");
            } else {
                Log.d(TAG, "This is a direct deep link.");
            }

            /// Check if the link is a deep link value link, link value is directly in 'deep_link_value' for Unified Deeplinking
            try {
                // Any exception while reading or handling the value is caught and treated as the
                // value being absent.
                String deepLinkValue = deepLinkObj.getDeepLinkValue();

                handleDeepLink(deepLinkValue);

                Log.d(TAG, "Deeplink value has been found: " + deepLinkValue);
            } catch(Exception e) {
                Log.d(TAG, "Deeplink value was not found in DeepLink data");
                return;
            }
        } else if (dlStatus == DeepLinkResult.Status.NOT_FOUND) {
            Log.d(TAG, "DeepLink not found");
            return;
        } else {
            // Deep link error
            DeepLinkResult.Error dlError = deepLinkResult.getError();
            // If getError returns null, this line throws NullPointerException.
            Log.d(TAG, "There was an error getting Deep Link data: " + dlError.toString());
            return;
        }
    }

    private void handleDeepLink(String deepLinkValue) {
        // Null, empty and whitespace-only values never reach the native call.
        if(deepLinkValue == null || deepLinkValue.trim().isEmpty()) {
            Log.d(TAG, "Deeplink param is empty.");
            return;
        }

        WozNativeHelper.safeNativeIncentivizedLink(deepLinkValue);
    }

    /**
     * Log an event with the given event name.
     *
     * @param eventName the name of the event to log
     */
    private void logEvent(String eventName) {
        logEvent(eventName, new HashMap<String, Object>());
    }

    /**
     * Log an event with the given event name and map of properties.
     *
     * @param eventName the name of the event to log
     * @param properties the map of properties associated with the event
     */
    private void logEvent(String eventName, Map<String, Object> properties) {
        // Every event overwrites the SDK's shared additional data, so these common parameters
        // always reflect the ids at the time of the latest call.
        AppsFlyerLib.getInstance().setCustomerUserId(InstallTrackerManager.getZid());

        Map<String, Object> commonParams = new HashMap<>();
        commonParams.put("zid", InstallTrackerManager.getZid());
        commonParams.put("player_id", InstallTrackerManager.getZid());
        commonParams.put("did", InstallTrackerManager.getDid());
        commonParams.put("game_id", ConfigManager.appConfig.MeldelixAppId);
        commonParams.put("app_load_id", "");
        commonParams.put("client_id", String.valueOf(Utils.getDeviceTypeID()));
        commonParams.put("ua_sdk", "direct");
        // Math.abs(Long.MIN_VALUE) is still negative, so on rare draws this id can be negative.
        commonParams.put("dedup_id", Math.abs(mSecureRandom.nextLong()));

        // The environment is derived from Live only, not from Production.
        commonParams.put("environment", ConfigManager.appConfig.Live ? "production" : "sandbox");

        AppsFlyerLib.getInstance().setAdditionalData(commonParams);
        AppsFlyerLib.getInstance().logEvent(mContext, eventName, properties);
    }
}
