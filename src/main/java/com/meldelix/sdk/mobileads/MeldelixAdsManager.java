package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionConstructor;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @brief Singleton class that manages the current instance of the Ads SDK manager and handles various startup functionality.
 * <p>Each public static method of this class is a delegate across to the current AdFactory instance
 **/
public final class MeldelixAdsManager
{
    /*
     * Constants
     */

    static final MeldelixAdsManager INSTANCE = new MeldelixAdsManager();

    private static final String LOG_TAG = MeldelixAdsManager.class.getSimpleName();

    /**
     * @brief Represents the incentivized advertisement opt-in value customized by the developer on the client's device
     */
    public enum IncentivizedOptInValue
    {
        IncentivizedOptIn(Boolean.TRUE),
        IncentivizedOptOut(Boolean.FALSE),
        IncentivizedOptInUnset(null);

        /**
         * Null means the user has given no choice, so callers must check for null before unboxing.
         */
        private Boolean mBoolValue;

        IncentivizedOptInValue(Boolean boolValue)
        {
            mBoolValue = boolValue;
        }

        static IncentivizedOptInValue getByBoolValue(Boolean boolValue)
        {
            // Maps null to Unset, TRUE to OptIn, and any other non-null value to OptOut. This
            // reverses getBoolValue for all three constants.
            return boolValue == null ? IncentivizedOptInUnset : boolValue.equals(Boolean.TRUE) ? IncentivizedOptIn : IncentivizedOptOut;
        }

        public Boolean getBoolValue()
        {
            return mBoolValue;
        }
    }

    /**
     * Keys of the global targeting context. The prefix before the dot groups related keys, for
     * example "alternateUserId." for user ids and "alternateUserToken." for tokens.
     */
    interface TargetingParameters {

        static final String UserAuthInfo = "user.authInfo";

        static final String PlayerId = "alternateUserId.playerId";
        static final String AppNetworkUserId = "alternateUserId.appNetworkUserId";
        static final String FacebookId = "alternateUserId.facebookId";
        static final String GwfId = "alternateUserId.gwfId";
        static final String ZLiveId = "alternateUserId.zLiveId";

        static final String FacebookToken = "alternateUserToken.facebookToken";
        static final String GwfToken = "alternateUserToken.gwfToken";
        static final String ZLiveToken = "alternateUserToken.zliveToken";

        static final String TargetingRewardEnabled = "appClient.rewardEnabled";
        static final String TargetingOptionalFeatures = "appClient.optionalFeatures";

        static final String Serialized = "serialized";

    }

    /*
     * Members
     */

    /**
     * @brief If the Ads SDK is properly running.
     **/
    private boolean mStarted;

    /**
     * @brief If the Ads SDK is operating in development (stub) mode.
     **/
    private boolean mDevelopmentMode;

    /**
     * @brief The instance of the currently default AdFactory.
     **/
    private AdFactory mFactory;

    /**
     * @brief An optional override for the ad engine's url, for debugging purposes.
     **/
    private String mAdEngineUrlOverride;

    /*
     * Constructor
     */

    private MeldelixAdsManager()
    {
        // default development mode to false
        mDevelopmentMode = false;

        // default started to false
        mStarted = false;

        // initialize the override string to empty
        mAdEngineUrlOverride = "";
    }

    /*
     * Methods
     */

    /**
     * @brief Add a Targeting Parameter for the given key and value that will be used on all Ad requests.
     * @param key The identifier name for the parameter
     * @param value The value for this parameter
     **/
    public static void addGlobalTargetingParameter(String key, AdTargetingValue value)
    {
        INSTANCE.assertStarted();

        INSTANCE.mFactory.addGlobalContextParameter(key, value);
    }

    /**
     * @brief checks if we are not in development mode, if we are, an exception is thrown
     **/
    private void assertNotDevelopmentMode()
    {
        // This reads the singleton's field rather than this, which is the same object because the
        // constructor is private and INSTANCE is the only instance.
        if (INSTANCE.mDevelopmentMode) throw new IllegalStateException("MeldelixAdsManager can not create ads in development mode. Disable development mode to use this functionality.");
    }

    /**
     * @brief asserts that the Ads SDK is started
     **/
    private void assertStarted()
    {
        // Every public call that reaches mFactory checks this first, because mFactory is null
        // until start and again after stop.
        if (!INSTANCE.mStarted) throw new IllegalStateException("MeldelixAdsManager has not been started");
    }

    /**
     * @brief notifies the Ads SDK that the user has completed the given activity in a game
     * @param activity Current application activity
     * @param credit The IncentivizedCredit associated with the activity
     * @param listener CompleteActivityListener of completion/failed/no ads type
     **/
    public static void completeActivity(Activity activity, IncentivizedCredit credit, CompleteActivityListener listener)
    {
        INSTANCE.assertStarted();

        // Only credit is checked here. Null activity and listener values are passed on to the
        // factory as they are.
        if (credit == null) throw new NullPointerException("credit == null");

        INSTANCE.mFactory.completeActivity(activity, credit, listener);
    }

    /**
     * @brief creates a banner ad for the given slot name on any activity context
     * @param activity Context for the application, required to create the ad view
     * @param slotName Slot name to create a banner ad for
     * @return BannerView requested by this call
     **/
    public static BannerView createBannerView(Activity activity, String slotName)
    {
        INSTANCE.assertStarted();
        INSTANCE.assertNotDevelopmentMode();

        // A banner needs a non-null activity to build its view. The full-screen create methods
        // below do not check activity.
        if (activity == null) throw new NullPointerException("activityContext == null");

        if (slotName == null) throw new NullPointerException("slotName == null");

        return INSTANCE.mFactory.createBannerView(activity, slotName);
    }

    /**
     * @brief helper method used to create a DefaultAdFactory, more primitive values such as DefaultAdLocalStorage must be created
     * @param deviceId Uuid for the device
     * @param gameId Id of the game using the ads sdk
     * @param anonymousAuth anonymous authorization provider used to provide auth tokens to the ads sdk
     * @param developmentMode Flag indicating if a development mode service should be created
     * @return new AdFactory given the above parameters
     **/
    private static AdFactory createDefaultAdFactory(String deviceId, int gameId, AnonymousAuthorizationProvider anonymousAuth, boolean developmentMode)
    {
        // The factory can only be built before start, because the URL override, development mode
        // and threads are captured once here. A second start is already skipped by the public
        // start method, so this guards the private path.
        if (INSTANCE.mStarted)
        {
            throw new IllegalStateException("MeldelixAdsManager has already been started - cannot created default factory");
        }

        // setup thread used for queueing periodic tasks
        HandlerThread handlerThread = new HandlerThread("AdsPeriodicTasks");

        // setup implementation of local storage
        DefaultAdLocalStorage localStorage = new DefaultAdLocalStorage();

        // setup implementation of configuration
        AdConfiguration configuration = new DefaultAdConfiguration(handlerThread);

        // setup implementation of remote service
        AdRemoteService remoteService = new DefaultAdRemoteService(anonymousAuth, configuration, gameId, INSTANCE.mAdEngineUrlOverride);

        // create the ad report service since the configuration and local storage services are available
        DefaultAdReportService reportService = new DefaultAdReportService(remoteService, localStorage, configuration, handlerThread);

        // create the user attributes manager
        DefaultUserAttributesManager userAttributesManager = new DefaultUserAttributesManager(remoteService, handlerThread, configuration);

        // create the incentivized credit queue since the report service and configuration are available
        DefaultIncentivizedCreditQueue incentivizedCreditQueue = new DefaultIncentivizedCreditQueue(reportService, configuration);

        // create the AdDevelopmentModeService if developmentMode is requested
        DefaultAdDevelopmentModeService developmentModeService = developmentMode ? new DefaultAdDevelopmentModeService(configuration) : null;

        // give the remote service its report service
        remoteService.setReportService(reportService);

        // set remote service in configuration
        configuration.setRemoteService(remoteService);

        // set the report service in configuration
        configuration.setReportService(reportService);

        // The configuration and remote service must already have their report and remote service
        // links set above before they are handed to the factory parameters. The incentivized ad
        // cache is created here from the same remote service, credit queue and configuration.
        DefaultAdFactory.DefaultAdFactoryParameters factoryParameters = new DefaultAdFactory.DefaultAdFactoryParameters();

        factoryParameters.mConfiguration = configuration;
        factoryParameters.mLocalStorage = localStorage;
        factoryParameters.mRemoteService = remoteService;
        // The cache is given the same credit queue as the factory parameters, so credits processed
        // through the factory queue are the ones the cache sees.
        factoryParameters.mIncentivizedAdCache = new DefaultIncentivizedAdCache(remoteService, incentivizedCreditQueue, configuration);
        factoryParameters.mIncentivizedCreditQueue = incentivizedCreditQueue;
        factoryParameters.mReportService = reportService;
        factoryParameters.mAdServices = setupAdServices();
        factoryParameters.mUserAttributesManager = userAttributesManager;
        factoryParameters.mHandlerThread = handlerThread;
        factoryParameters.mDevelopmentModeService = developmentModeService;
        
        // create the ad factory since all of the required parameters are available
        AdFactory factory = new DefaultAdFactory(factoryParameters, deviceId);
        
        return factory;
    }

    /**
     * @brief creates an incentivized ad for the given slot name on a fullscreen activity context
     * @param activity Context for the application, required to start ad activity
     * @param slotName Slot name to create an incentivized ad for
     * @return IncentivizedAd requested by this call
     **/
    public static IncentivizedAd createIncentivizedAd(Activity activity, String slotName)
    {
        INSTANCE.assertStarted();
        INSTANCE.assertNotDevelopmentMode();

        if (slotName == null) throw new NullPointerException("slotName == null");

        return INSTANCE.mFactory.createIncentivizedAd(activity, slotName);
    }

    /**
     * @brief creates an interstitial ad for the given slot name on a fullscreen activity context
     * @param activity Context for the application, required to start ad activity
     * @param slotName Slot name to create an interstitial ad for
     * @return InterstitialAd requested by this call
     **/
    public static InterstitialAd createInterstitialAd(Activity activity, String slotName)
    {
        INSTANCE.assertStarted();
        INSTANCE.assertNotDevelopmentMode();

        if (slotName == null) throw new NullPointerException("slotName == null");

        return INSTANCE.mFactory.createInterstitialAd(activity, slotName);
    }

    /**
     * @brief creates a prestitial ad for the given slot name on a fullscreen activity context
     * @param activity Context for the application, required to start ad activity
     * @param slotName Slot name to create a prestitial ad for
     * @return PrestitialAd requested by this call
     **/
    public static PrestitialAd createPrestitialAd(Activity activity, String slotName)
    {
        INSTANCE.assertStarted();
        INSTANCE.assertNotDevelopmentMode();

        if (slotName == null) throw new NullPointerException("slotName == null");

        return INSTANCE.mFactory.createPrestitialAd(activity, slotName);
    }

    /**
     * @brief creates a rewarded ad for the given slot name on a fullscreen activity context
     * @param activity Context for the application, required to start ad activity
     * @param slotName Slot name to create a rewarded ad for
     * @return RewardedAd requested by this call
     **/
    public static RewardedAd createRewardedAd(Activity activity, String slotName)
    {
        INSTANCE.assertStarted();
        INSTANCE.assertNotDevelopmentMode();

        if (slotName == null) throw new NullPointerException("slotName == null");

        return INSTANCE.mFactory.createRewardedAd(activity, slotName);
    }

    /**
     * @brief Creates a new X-promo chiclets view with the provided slotName.
     * @param activity Current application activity
     * @param slotName Slot name to create chiclets for, \e nonnull
     * @param delegate Entity that will respond to delegate invocations from this object, \e nonnull
     * @return XPromoChiclets requested by this call
     */
    public static XPromoChiclets createXPromoChiclets(Activity activity, String slotName, XPromoChicletsDelegate delegate)
    {
        INSTANCE.assertStarted();

        if (slotName == null) throw new NullPointerException("slotName == null");

        if (delegate == null) throw new NullPointerException("XPromoChicletsDelegate == null");

        XPromoChiclets xPromoChiclets = INSTANCE.mFactory.createXPromoChiclets(activity, slotName);
        // The delegate is attached after creation and before the view is returned, so the caller
        // never gets a chiclets view without a delegate. The same holds for the news tab and the
        // ticker.
        xPromoChiclets.setDelegate(delegate);
        return xPromoChiclets;
    }

    /**
     * @brief Creates a new X-promo newstab view with the provided slotName.
     * @param activity Current application activity
     * @param slotName Slot name to create the news tab for, \e nonnull
     * @param delegate Entity that will respond to delegate invocations from this object, \e nonnull
     * @return XPromoNewsTab requested by this call
     */
    public static XPromoNewsTab createXPromoNewsTab(Activity activity, String slotName, XPromoNewsTabDelegate delegate)
    {
        INSTANCE.assertStarted();

        if (slotName == null) throw new NullPointerException("slotName == null");

        if (delegate == null) throw new NullPointerException("XPromoNewsTabDelegate == null");

        XPromoNewsTab xPromoNewsTab = INSTANCE.mFactory.createXPromoNewsTab(activity, slotName);
        xPromoNewsTab.setDelegate(delegate);
        return xPromoNewsTab;
    }

    /**
     * @brief Creates a new X-promo ticker view with the provided slotName.
     * @param activity Current application activity
     * @param slotName Slot name to create the ticker for, \e nonnull
     * @param delegate Entity that will respond to delegate invocations from this object, \e nonnull
     * @return XPromoTicker requested by this call
     */
    public static XPromoTicker createXPromoTicker(Activity activity, String slotName, XPromoTickerDelegate delegate)
    {
        INSTANCE.assertStarted();

        if (slotName == null) throw new NullPointerException("slotName == null");

        if (delegate == null) throw new NullPointerException("XPromoTickerDelegate == null");

        XPromoTicker xPromoTicker = INSTANCE.mFactory.createXPromoTicker(activity, slotName);
        xPromoTicker.setDelegate(delegate);
        return xPromoTicker;
    }

    /**
     * @brief gets whether rewarded ads are opted in or out of, determined by sdk user customizations on variables used
     * to determine this. If opt in is not informed by these variables, the value will be IncentivizedOptInValue.IncentivizedOptInUnset
     * @return IncentivizedOptInValue representing if rewarded is opted in for this user
     **/
    public static IncentivizedOptInValue getIncentivizedOptIn()
    {
        INSTANCE.assertStarted();

        return INSTANCE.mFactory.getIncentivizedOptIn();
    }

    /**
     * @brief This will get the last full screen impression details using the DefaultAdLocalStorage.
     * @param context Context for the application, required to interact with internal storage.
     * @return AdImpressionDetails object containing the last impression details or null if there was no last impression.
     */
    public static AdImpressionDetails getLastFullscreenImpressionDetails(Context context)
    {
        // This works without start, because it reads local storage directly and never touches the
        // factory.
        return DefaultAdLocalStorage.getLastFullscreenAdImpressionDetails(context);
    }

    /**
     * @brief if the ads sdk is paused per pause/resume calls on this class
     * @return boolean value defining if the sdk is paused or not
     */
    public static boolean isPaused()
    {
        INSTANCE.assertStarted();

        return INSTANCE.mFactory.isPaused();
    }

    /**
     * @brief passes a credit to the Ads SDK's incentivized credit queue so that it may be processed
     * @param credit The IncentivizedCredit object to process
     **/
    public static void onProcessedCredit(IncentivizedCredit credit)
    {
        INSTANCE.assertStarted();

        if (credit == null) throw new NullPointerException("credit == null");

        // The same null check runs for both overloads, since the string overload calls this one.
        INSTANCE.mFactory.getIncentivizedCreditQueue().onCreditProcessed(credit);
    }

    /**
     * @brief passes a credit created from the given parameters to the Ads SDK so that it may be processed
     * @param userId User ID of the user to credit
     * @param transactionId User's transaction ID to credit
     * @param rewardId The server reward ID to credit
     * @param rewardAmount The amount of reward to credit
     * @param rewardName The name of the reward to credit
     **/
    public static void onProcessedCredit(String userId, String transactionId, String rewardId, String rewardAmount, String rewardName)
    {
        // The IncentivizedCredit constructor runs before any start check, so an error it raises
        // surfaces before the IllegalStateException.
        onProcessedCredit(new IncentivizedCredit(userId, transactionId, rewardId, rewardAmount, rewardName));
    }

    /**
     * @brief pauses the ads sdk until the resume function is called
     */
    public static void pause()
    {
        INSTANCE.assertStarted();

        INSTANCE.mFactory.pause();

        if (AdLog.isEnabled())
        {
            AdLog.i(LOG_TAG, "Meldelix Ads Manager is paused.");
        }
    }

    /**
     * @brief refreshes the registered incentivized ad slots
     **/
    public static void refreshIncentivizedAdSlots()
    {
        INSTANCE.assertStarted();
        INSTANCE.assertNotDevelopmentMode();

        // This is blocked in development mode even though pause, resume and targeting calls are
        // allowed there.
        INSTANCE.mFactory.getIncentivizedAdCache().refreshIncentivizedAdSlots();
    }

    /**
     * @brief registers a series of ad slot names to the incentivized ad cache
     * @param slotNames Slot names for which to fetch ads
     * @param countsAsCompleteActivity Whether these registered slots count as complete activity slots
     **/
    public static void registerIncentivizedAdSlotNames(List<String> slotNames, boolean countsAsCompleteActivity)
    {
        INSTANCE.assertStarted();
        INSTANCE.assertNotDevelopmentMode();

        INSTANCE.mFactory.getIncentivizedAdCache().registerAdSlots(slotNames, countsAsCompleteActivity);
    }

    /**
     * @brief Remove all of the targeting parameters that have been set.
     **/
    public static void removeAllGlobalTargetingParameters()
    {
        INSTANCE.assertStarted();

        INSTANCE.mFactory.removeAllGlobalContextParameters();
    }
    /**
     * @brief Remove a targeting parameter for the given key.
     * @param key Identifier name for the parameter
     **/
    public static void removeGlobalTargetingParameter(String key)
    {
        INSTANCE.assertStarted();

        INSTANCE.mFactory.removeGlobalContextParameter(key);
    }

    /**
     * @brief resumes the ads sdk after a pause call
     **/
    public static void resume()
    {
        INSTANCE.assertStarted();

        INSTANCE.mFactory.resume();

        if (AdLog.isEnabled())
        {
            AdLog.i(LOG_TAG, "Meldelix Ads Manager has resumed.");
        }
    }

    /**
     * @brief Set an override for the ad engine's url, for debugging purposes
     * @param adEngineUrlOverride The url to use instead of the default ad engine url
     **/
    public static void setAdEngineUrlOverride(String adEngineUrlOverride)
    {
        // save off the override string locally for instance creation
        INSTANCE.mAdEngineUrlOverride = adEngineUrlOverride;

        // if factory was already created, apply the override
        if(INSTANCE.mFactory != null)
        {
            // The override is stored before this call, so it also reaches any factory created by a
            // later start. This method does not require the SDK to be started.
            INSTANCE.mFactory.setAdEngineUrlOverride(adEngineUrlOverride);
        }
    }

    /**
     * @brief Set the delegate to be used for reporting events.
     * @param delegate Entity to use as the interface for reporting events
     **/
    public static void setAdsDelegate(AdsDelegate delegate)
    {
        INSTANCE.assertStarted();

        INSTANCE.mFactory.setAdsDelegate(delegate);
    }

    /**
     * @brief Sets the AppNetworkUserId targeting parameter, or removes it when null.
     * @param appNetworkUserId Unique Id representing the user, \e nullable
     **/
    public static void setAppNetworkUserId(String appNetworkUserId)
    {
        if (appNetworkUserId != null)
        {
            // The add and remove helpers assert that the SDK is started, so these setters throw
            // before start whether the value is null or not.
            addGlobalTargetingParameter(TargetingParameters.AppNetworkUserId, new AdTargetingValue(appNetworkUserId));
        }
        else
        {
            removeGlobalTargetingParameter(TargetingParameters.AppNetworkUserId);
        }
    }

    /**
     * @brief Sets the facebookId targeting parameter, or removes it when null.
     * @param facebookId Unique Id representing the user, \e nullable
     **/
    public static void setFacebookId(String facebookId)
    {
        if (facebookId != null)
        {
            addGlobalTargetingParameter(TargetingParameters.FacebookId, new AdTargetingValue(facebookId));
        }
        else
        {
            removeGlobalTargetingParameter(TargetingParameters.FacebookId);
        }
    }

    /**
     * @brief Sets the facebookToken targeting parameter, or removes it when null.
     * @param facebookToken Facebook token of the user, \e nullable
     **/
    public static void setFacebookToken(String facebookToken)
    {
        if (facebookToken != null)
        {
            addGlobalTargetingParameter(TargetingParameters.FacebookToken, new AdTargetingValue(facebookToken));
        }
        else
        {
            removeGlobalTargetingParameter(TargetingParameters.FacebookToken);
        }
    }

    /**
     * @brief Sets the GWF ID targeting parameter, or removes it when null.
     * @param gwfId Unique Id representing the user, \e nullable
     **/
    public static void setGwfId(String gwfId)
    {
        if (gwfId != null)
        {
            addGlobalTargetingParameter(TargetingParameters.GwfId, new AdTargetingValue(gwfId));
        }
        else
        {
            removeGlobalTargetingParameter(TargetingParameters.GwfId);
        }
    }

    /**
     * @brief Sets the GWF token targeting parameter, or removes it when null.
     * @param gwfToken GWF token of the user, \e nullable
     **/
    public static void setGwfToken(String gwfToken)
    {
        if (gwfToken != null)
        {
            addGlobalTargetingParameter(TargetingParameters.GwfToken, new AdTargetingValue(gwfToken));
        }
        else
        {
            removeGlobalTargetingParameter(TargetingParameters.GwfToken);
        }
    }

    /**
     * @brief Sets the current incentivized opt in value
     * @param optIn User's opt in value of incentivized ads
     **/
    public static void setIncentivizedOptIn(IncentivizedOptInValue optIn)
    {
        INSTANCE.assertStarted();

        INSTANCE.mFactory.setIncentivizedOptIn(optIn);
    }

    /**
     * @brief Set optional features that the client supports
     * @param features List of features that the client supports, \e nullable
     **/
    public static void setOptionalFeatures(List<String> features)
    {
        if (features != null)
        {
            // The list is wrapped without copying it here, so later changes to the caller's list
            // may affect the stored value.
            addGlobalTargetingParameter(TargetingParameters.TargetingOptionalFeatures, new AdTargetingValue(features));
        }
        else
        {
            removeGlobalTargetingParameter(TargetingParameters.TargetingOptionalFeatures);
        }
    }

    /**
     * @brief Sets the Player Id targeting parameter, or removes it when null.
     * @param playerId Unique Id representing the user, \e nullable
     **/
    public static void setPlayerId(String playerId)
    {
        if (playerId != null)
        {
            addGlobalTargetingParameter(TargetingParameters.PlayerId, new AdTargetingValue(playerId));
        }
        else
        {
            removeGlobalTargetingParameter(TargetingParameters.PlayerId);
        }
    }

    /**
     * @brief sets or removes the reward enabled targeting parameter
     * @param rewardEnabled enabled or disabled value
     **/
    public static void setRewardEnabled(boolean rewardEnabled)
    {
        INSTANCE.assertStarted();

        if (rewardEnabled)
        {
            // The flag is sent as the string "true" rather than a boolean, and disabling removes
            // the key instead of sending "false", so the server sees either the key with "true" or
            // no key at all.
            addGlobalTargetingParameter(TargetingParameters.TargetingRewardEnabled, new AdTargetingValue("true"));
        }
        else
        {
            removeGlobalTargetingParameter(TargetingParameters.TargetingRewardEnabled);
        }
    }

    /**
     * @brief Set the User Auth Info parameter in the targeting context
     * @param userId Id of the user, \e nullable
     * @param transactionId Auth transaction id, \e nullable
     * @param authToken Auth token string, \e nullable
     **/
    public static void setUserAuthInfo(String userId, String transactionId, String authToken)
    {
        // Unlike most setters, this one removes the parameter when any of the three values is
        // null, not only when all are null.
        if (userId == null || transactionId == null || authToken == null)
        {
            removeGlobalTargetingParameter(TargetingParameters.UserAuthInfo);
        }
        else
        {
            // The three parts are joined with ':' into one string, for example "42:tx9:abc" for
            // userId "42", transactionId "tx9" and authToken "abc". A colon inside any part is not
            // escaped, so the joined string cannot be split back reliably. If any part is null,
            // the whole parameter is removed instead.
            String authInfo = userId + ":" + transactionId + ":" + authToken;
            addGlobalTargetingParameter(TargetingParameters.UserAuthInfo, new AdTargetingValue(authInfo));
        }
    }

    /**
     * @brief Sets the ZLive Id targeting parameter, or removes it when null.
     * @param zLiveId Unique Id representing the user, \e nullable
     **/
    public static void setZLiveId(String zLiveId)
    {
        if (zLiveId != null)
        {
            addGlobalTargetingParameter(TargetingParameters.ZLiveId, new AdTargetingValue(zLiveId));
        }
        else
        {
            removeGlobalTargetingParameter(TargetingParameters.ZLiveId);
        }
    }

    /**
     * @brief Sets the ZLive Token targeting parameter, or removes it when null.
     * @param zLiveToken ZLive token of the user, \e nullable
     **/
    public static void setZLiveToken(String zLiveToken)
    {
        if (zLiveToken != null)
        {
            addGlobalTargetingParameter(TargetingParameters.ZLiveToken, new AdTargetingValue(zLiveToken));
        }
        else
        {
            removeGlobalTargetingParameter(TargetingParameters.ZLiveToken);
        }
    }

    /**
     * @brief helper method to create all the AdService instances for custom creative integration
     * @return map of all AdService instances, keyed by service name
     **/
    private static HashMap<String, AdService> setupAdServices()
    {
        HashMap<String, AdService> adServices = new HashMap<String, AdService>();

        // load the fuse factory class
        Class<?> fuseFactoryClass = ReflectionClass.load("com.meldelix.fuseintegration.FuseServiceFactory");

        // create the constructor to the class
        ReflectionConstructor fuseFactoryConstructor = new ReflectionConstructor(fuseFactoryClass);

        // create the fuse factory instance
        AdServiceFactory fuseFactoryInstance = (AdServiceFactory)fuseFactoryConstructor.invoke();

        // create a method to the instantation call
        ReflectionMethod fuseFactoryInstantiate = new ReflectionMethod(fuseFactoryClass, "instantiate", Object.class);

        // instantiate the fuse service object
        Object fuseService = fuseFactoryInstantiate.invokeObject(fuseFactoryInstance, new Object());

        // put the fuse service into the ad services map
        if (fuseService != null)
        {
            // The key "fuse" is how this service is looked up by name among the ad services.
            adServices.put("fuse", (AdService)fuseService);
        }

        return adServices;
    }

    /**
     * @brief preferred starting methods with only the mandatory parameters for the DefaultAdFactory (boolean devMode by default is off)
     * @param context Application context
     * @param anonymousAuth anonymous authentication provider used to retrieve an anonymous auth token
     * @param deviceId provisional device Id to be used when making calls to the server
     * @param gameConstant Id of the game running the ads sdk
     **/
    public static void start(Context context, AnonymousAuthorizationProvider anonymousAuth, String deviceId, int gameConstant)
    {
        // This passes a null delegate, and the next overload turns development mode off.
        start(context, anonymousAuth, deviceId, gameConstant, null);
    }

    /**
     * @brief preferred starting methods with only the mandatory parameters for the DefaultAdFactory (boolean devMode by default is off)
     * @param context Application context
     * @param anonymousAuth anonymous authentication provider used to retrieve an anonymous auth token
     * @param deviceId provisional device Id to be used when making calls to the server
     * @param gameConstant Id of the game running the ads sdk
     * @param delegate AdsDelegate to use during service lifetime
     **/
    public static void start(Context context, AnonymousAuthorizationProvider anonymousAuth, String deviceId, int gameConstant, AdsDelegate delegate)
    {
        start(context, anonymousAuth, deviceId, gameConstant, delegate, false);
    }

    /**
     * @brief start the ads sdk with the context and Ads Factory to use in generating all ad versions going forward
     * @param context Application context
     * @param anonymousAuth anonymous authentication provider used to retrieve an anonymous auth token
     * @param deviceId provisional device Id to be used when making calls to the server
     * @param gameConstant Id of the game running the ads sdk
     * @param delegate AdsDelegate to use during service lifetime
     * @param developmentMode Flag indicating if service should be started in development mode.
     **/
    public static void start(Context context, AnonymousAuthorizationProvider anonymousAuth, String deviceId, int gameConstant, AdsDelegate delegate, boolean developmentMode)
    {
        // assert that the activity context is not null
        if (context == null) throw new NullPointerException("context == null");

        // make sure the sdk hasn't been started yet
        if (!INSTANCE.mStarted)
        {
            // remember the main thread
            ThreadChecker.MAIN_THREAD = Looper.getMainLooper().getThread();

            // create the default implementation of ad factory
            AdFactory factory = createDefaultAdFactory(deviceId, gameConstant, anonymousAuth, developmentMode);

            // call general start method
            INSTANCE.start(context, factory, delegate, developmentMode);
        }
    }

    /**
     * @brief Is this service started.
     * @return true if the service has been started
     **/
    public static boolean wasStarted()
    {
        // This is safe to call before start and does not throw, unlike the other static calls.
        return MeldelixAdsManager.INSTANCE.mStarted;
    }

    /**
     * @brief gets the current AdFactory object from the Ads manager
     * @return ad factory instance
     **/
    AdFactory getAdFactory()
    {
        // This returns null before start and after stop.
        return mFactory;
    }

    /**
     * @brief actual start implementation which takes the ad factory
     * @param context Application context
     * @param adFactory AdFactory to be used in creating all ads for this session of the sdk
     * @param delegate AdsDelegate to use during service lifetime
     * @param developmentMode Flag indicating if service should be started in development mode.
     **/
    void start(Context context, AdFactory adFactory, AdsDelegate delegate, boolean developmentMode)
    {
        // only start sdk if it hasn't been initialized yet
        if (!mStarted)
        {
            // store the factory object locally
            mFactory = adFactory;

            // start factory with the given context and any delegate
            mFactory.start(context, delegate);

            // after ad factory creation and successful startup set started flag to true
            mStarted = true;

            // Set only after mFactory.start returns and after mStarted is true, so a failing
            // factory start leaves the manager unstarted and may be retried. Calls made between
            // these lines see development mode as off.
            mDevelopmentMode = developmentMode;

            // set default targeting parameters
            setRewardEnabled(true);
            // Default targeting parameters are added here because addGlobalTargetingParameter
            // asserts the SDK is started, so they can only be set after mStarted is true. They are
            // re-added on every start after a stop, since the new factory begins without them.
            ArrayList<String> optionalFeaturesList = new ArrayList<String>();
            optionalFeaturesList.add("sendRequest");
            setOptionalFeatures(optionalFeaturesList);
        }
    }

    /**
     * @brief stops the ads sdk and destroys the current factory; the ads manager can be started again afterwards
     * @param context Application context
     **/
    void stop(Context context)
    {
        // set start flag to false
        mStarted = false;

        // stop the factory
        if (mFactory != null)
        {
            // The started flag is cleared before destroy, so a destroy that throws still leaves
            // the manager marked stopped. In that case mFactory keeps pointing at the old factory
            // until the next start replaces it.
            mFactory.destroy();
        }

        // set factory to null
        mFactory = null;
    }
}
