/*
 * Routes game lifecycle and monetization events to several tracking backends through one static
 * facade. Setup has two phases: initialize(Application) creates the singleton that holds the app
 * context, and the no-argument initialize() then fetches the InstallTracker, the Firebase manager
 * and, only if the native flag allows, the AppsFlyer manager. Until both phases have run, each
 * event method returns without doing anything. Each event goes to a subset of the backends, and
 * each InstallTracker event call passes the app id read from ConfigManager. Device ids, the
 * AppsFlyer flag and campaign-data handling come from native code.
 */
package com.meldelix.game;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.meldelix.sdk.installtracker.InstallTracker;

import java.security.MessageDigest;

public class InstallTrackerManager {
    private static String TAG = InstallTrackerManager.class.getSimpleName();
    
    /**
     * Singleton created by initialize(Application). The static methods read it directly, and
     * nothing here clears it once it is set.
     */
    private static InstallTrackerManager INSTANCE = null;

    /**
     * Set by the second setup phase. The event methods check it through isInitialized() so that
     * the tracker fields below are filled before they are used.
     */
    private boolean isInitialized = false;
    private final Application mApp;
    private final Context mContext;
    private InstallTracker mInstallTracker = null;
    /**
     * Stays null unless nativeIsAppsFlyerEnabled() returned true during initialize(). The event
     * methods use it only after the same flag check, so they rely on the flag giving the same
     * answer later.
     */
    private AppsFlyerAttributionManager mAFManager = null;
    private FirebaseAttributionManager mFirebaseManager = null;

    public final static String PURCHASE = "af_purchase";
    public final static String COMPLETE_REGISTRATION = "af_complete_registration";
    public final static String TUTORIAL_COMPLETION = "af_tutorial_completion";
    public final static String LEVEL_ACHIEVED = "af_level_achieved";
    public final static String CURRENCY = "currency";
    public final static String TRANSACTION_ID = "transaction_id";
    public final static String DEDUP_ID = "dedup_id";
    public final static String RECEIPT_DATA = "receipt_data";
    public final static String REVENUE = "revenue";
    public final static String RECEIPT_SIGNATURE = "receipt_signature";
    public final static String REGISTRATION_METHOD = "registration_method";
    public final static String TUTORIAL_ID = "tutorial_id";
    
    public static final String BONUS_COLLECTION = "af_bonus_collection";
    public static final String SPIN_COUNT = "af_spin_count";
    public static final String VIP_POINT = "af_vip_point";

    public final static String ZID = "zid";
    public final static String DID = "did";
    public final static String DEVICE_TRACKING = "appsflyer_device_tracking";
    public final static String GAME_ID = "game_id";
    public final static String PLAYER_ID = "player_id";
    public final static String ENVIRONMENT = "environment";
    public final static String APP_VERSION = "app_version";
    public final static String DEVICE_ID = "device_id";
    public final static String DEVICE_TYPE = "device_type";
    public final static String OS = "os";
    public final static String OS_VERSION = "os_version";
    public final static String APP_LOAD_ID = "app_load_id";
    public final static String CLIENT_ID = "client_id";
    public final static String CLIENT_DEVICE_TS = "client_device_ts";
    public final static String UA_SDK = "ua_sdk";
    
    /* Appflyer Attributions for third part tracking */
	public static final String APP_UPDATED="af_app_updated";
	public static final String APP_OPEN="af_app_open";
    
    /**
     * First phase. The first Application passed in is kept; later calls return the existing
     * instance and ignore their argument. The method is synchronized so that concurrent first
     * calls build only one instance.
     */
    public static synchronized InstallTrackerManager initialize(Application app) {
        if (INSTANCE == null) {
            INSTANCE = new InstallTrackerManager(app);
        }
        return INSTANCE;
    }

    /**
     * Second phase. It does nothing if the first phase hasn't run or if this phase has already
     * run, so repeat calls are harmless. The AppsFlyer flag is read once here to decide whether
     * mAFManager is created.
     */
    public static synchronized void initialize() {
        if (INSTANCE == null || INSTANCE.isInitialized) {
            return;
        }
        INSTANCE.isInitialized = true;
        INSTANCE.mInstallTracker = InstallTracker.getInstance(INSTANCE.mContext);
        if (nativeIsAppsFlyerEnabled()) {
            INSTANCE.mAFManager = AppsFlyerAttributionManager.getInstance(INSTANCE.mContext);
        }
        INSTANCE.mFirebaseManager = FirebaseAttributionManager.getInstance(INSTANCE.mContext);

        Log.d(TAG, "Initialized");
    }

    private InstallTrackerManager(Application app) {
        mApp = app;
        // All tracker lookups and package-manager queries use this application-wide context.
        mContext = mApp.getApplicationContext();
    }

    /**
     * True only after both setup phases have run. This is the single gate used by every event
     * method.
     */
    private static boolean isInitialized() {
        return INSTANCE != null && INSTANCE.isInitialized;
    }
    
    /**
     * Reports a launch only to InstallTracker, and only when the caller says the dynamic social
     * API is enabled. Otherwise nothing is sent.
     */
    public static void appLaunch(boolean isDynamicSocialApiEnabled) {
        if (!isInitialized()) {
            return;
        }

        if (isDynamicSocialApiEnabled) {
            INSTANCE.mInstallTracker.appLaunch(ConfigManager.appConfig.MeldelixAppId);
            Log.d(TAG, "App launch has been tracked.");
        }
    }

    public static void appOpen() {
        if (!isInitialized()) {
            return;
        }

        // Facebook app events are activated with the Application on every app open, before the
        // other backends are notified.
        AppEventsLogger.activateApp(INSTANCE.mApp);

        INSTANCE.mInstallTracker.appOpen(ConfigManager.appConfig.MeldelixAppId);

        if (nativeIsAppsFlyerEnabled()) {
            INSTANCE.mAFManager.appOpen();
        }
        INSTANCE.mFirebaseManager.appOpen();
        
        Log.d(TAG, "App open has been tracked.");
    }

    /**
     * Only InstallTracker receives app close; the attribution managers get no close event here.
     */
    public static void appClose() {
        if (!isInitialized()) {
            return;
        }

        INSTANCE.mInstallTracker.appClose(ConfigManager.appConfig.MeldelixAppId);

        Log.d(TAG, "App close has been tracked.");
    }

    /**
     * App updates go to the attribution managers only, not to InstallTracker.
     */
    public static void appUpdated() {
        if (!isInitialized()) {
            return;
        }

        if (nativeIsAppsFlyerEnabled()) {
            INSTANCE.mAFManager.appUpdated();
        }
        INSTANCE.mFirebaseManager.appUpdated();

        Log.d(TAG, "App update has been tracked.");
    }

    public static void appLeveled(int level) {
        if (!isInitialized()) {
            return;
        }

        if (nativeIsAppsFlyerEnabled()) {
            INSTANCE.mAFManager.appLeveled(level);
        }
        INSTANCE.mFirebaseManager.appLeveled(level);

        Log.d(TAG, "Level " + level + " has been tracked.");

    }

    /**
     * InstallTracker gets only the numeric price. The product id, title, formatted price and
     * receipt go only to the attribution managers. For example, price 4.99f reaches InstallTracker
     * as the bare amount, and both managers get it together with the other four values.
     */
    public static void paymentReceived(final String productId,
        final String title, final String priceFormatted, final float price,
        final String receiptData) {
        if (!isInitialized()) {
            return;
        }

        INSTANCE.mInstallTracker.paymentReceived(ConfigManager.appConfig.MeldelixAppId,
                price);

        if (nativeIsAppsFlyerEnabled()) {
            INSTANCE.mAFManager.paymentReceived(productId, title, priceFormatted,
                price, receiptData);
        }
        INSTANCE.mFirebaseManager.paymentReceived(productId, title,
            priceFormatted, price, receiptData);

        Log.d(TAG, "Payment has been tracked with amount: " + price);
    }

    public static void ftueComplete(String snid, String snuid) {
        if (!isInitialized()) {
            return;
        }

        // The snid and snuid pair goes only to InstallTracker; the attribution managers get a bare
        // completion event.
        INSTANCE.mInstallTracker.ftueComplete(ConfigManager.appConfig.MeldelixAppId, snid,
                snuid);

        if (nativeIsAppsFlyerEnabled()) {
            INSTANCE.mAFManager.ftueComplete();
        }
        INSTANCE.mFirebaseManager.ftueComplete();

        Log.d(TAG, "FTUE completion has been tracked with snid: " + snid +
            " and snuid: " + snuid);
    }
    /**
     * Nothing goes to InstallTracker here. The method string is passed unchanged to the
     * attribution managers.
     */
    public static void registrationComplete(String method) {
        if (!isInitialized())
            return;
            
        if (nativeIsAppsFlyerEnabled()) {
            INSTANCE.mAFManager.registrationComplete(method);
        }
        INSTANCE.mFirebaseManager.registrationComplete(method);
    
        Log.d(TAG, "Registration completion has been tracked");
    }
    
    /**
     * Sends the snid and snuid pair to InstallTracker only.
     */
    public static void mapNetwork(String snid, String snuid) {
        if (!isInitialized()) {
            return;
        }

        INSTANCE.mInstallTracker.networkMap(ConfigManager.appConfig.MeldelixAppId, snid,
                snuid);
        
        Log.d(TAG, "Network map has been tracked with snid: " + snid +
            " and snuid: " + snuid);
    }
    
    /**
     * All five session values pass unchanged to the attribution managers. InstallTracker is not
     * told of new sessions.
     */
    public static void fireNewSessionEvent(String appKey,
                                           String appGuid,
                                           String zDid,
                                           String zSdid,
                                           String jsonParam) {
        if (!isInitialized()) {
            return;
        }

        if (nativeIsAppsFlyerEnabled()) {
            INSTANCE.mAFManager.fireNewSessionEvent(appKey, appGuid, zDid, zSdid, jsonParam);
        }
        INSTANCE.mFirebaseManager.fireNewSessionEvent(appKey, appGuid, zDid, zSdid, jsonParam);
        Log.d(TAG, "New session has been tracked");
    }

    public static void spinCountReached(int spinCount) {
        if (!isInitialized()) {
            return;
        }

        if (nativeIsAppsFlyerEnabled()) {
            INSTANCE.mAFManager.spinCountReached(spinCount);
        }
        INSTANCE.mFirebaseManager.spinCountReached(spinCount);
        Log.d(TAG, "Spin count " + spinCount + " has been reached");
    }

    public static void vipPointReached(int vipPoint) {
        if (!isInitialized()) {
            return;
        }

        if (nativeIsAppsFlyerEnabled()) {
            INSTANCE.mAFManager.vipPointReached(vipPoint);
        }
        INSTANCE.mFirebaseManager.vipPointReached(vipPoint);
        Log.d(TAG, "Vip Point " + vipPoint + "k has been reached");
    }

    public static void timedBonusFirstClaimed() {
        if (!isInitialized()) {
            return;
        }

        if (nativeIsAppsFlyerEnabled()) {
            INSTANCE.mAFManager.timedBonusFirstClaimed();
        }
        INSTANCE.mFirebaseManager.timedBonusFirstClaimed();
        Log.d(TAG, "Timed bonus first claim has been tracked");
    }
    /**
     * Returns an empty string, not null, when setup is incomplete or AppsFlyer is disabled, so
     * callers can treat empty as having no id.
     */
    public static String getAppsFlyerId() {
        if (!isInitialized()) {
            return "";
        }

        if (nativeIsAppsFlyerEnabled()) {
            return INSTANCE.mAFManager.getUID();
        }
        return "";
    }

    /**
     * Forwards straight to native code without checking either setup phase.
     */
    public static void campaignDataReceived(final String campaignData) {
        nativeCampaignDataReceived(campaignData);
    }

    /**
     * Compares the caller's string with the Base64 SHA-1 digest of each signing certificate of the
     * installed package. It needs only the first setup phase. It returns false if the instance is
     * missing, if no certificate matches, or if any exception occurs, including a lookup failure
     * or a null argument.
     */
    public static boolean isValidSignature(String signature) {
        if (INSTANCE == null) {
            return false;
        }

        try {
            Signature[] signatureArray = INSTANCE.mContext.getPackageManager().getPackageInfo(
                INSTANCE.mContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;

            for (Signature sig : signatureArray) {
                MessageDigest md = null;
                // The name "SHA" selects SHA-1. A fresh digest is made for each certificate, so
                // one certificate's bytes never mix into the next.
                md = MessageDigest.getInstance("SHA");
                md.update(sig.toByteArray());
                // Base64.DEFAULT ends its output with a newline, and trim() removes it so the
                // value can equal a plain string.
                String value =
                    android.util.Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();

                if (signature.equals(value)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }

        return false;
    }
    
    //Native functions for game device config
    public static String getDid() {
        // Like getZid(), this reads native state directly and doesn't check either setup phase.
        return nativeGetDid();
    }

    public static String getZid() {
        return nativeGetZid();
    }

    /**
     * These are implemented in native code through JNI. Calling one before its native library is
     * loaded throws UnsatisfiedLinkError.
     */
    private native static boolean nativeIsAppsFlyerEnabled();
    private native static String nativeGetDid();
    private native static String nativeGetZid();
    private native static void nativeCampaignDataReceived(final String campaignData);
}
