/*
 * Holds the SDK's shared services and builds an ad object for each slot type from them. The
 * constructor takes every service from a parameter bundle. Each create method fills a controller
 * parameter object with the shared remote service, report service, configuration, slot name, slot
 * type and app id, plus any slot-specific extras, and returns the controller as the public ad
 * type. Lifecycle calls fan out to every service, and both the development-mode service and the ad
 * service map are optional. start must run first and only once, because it starts the handler
 * thread; pause and resume are guarded by mPaused, so repeated calls do nothing.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.HandlerThread;

import com.meldelix.sdk.mobileads.MeldelixAdsManager.IncentivizedOptInValue;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

class DefaultAdFactory implements AdFactory {
	
	private final AdConfiguration mConfiguration;
	private final IncentivizedAdCache mIncentivizedAdCache;
	private final IncentivizedCreditQueue mIncentivizedCreditQueue;
	private final AdLocalStorage mLocalStorage;
	private final AdRemoteService mRemoteService;
	private final AdReportService mReportService;
	private final UserAttributesManager mUserAttributesManager;
	private final AdDevelopmentModeService mDevelopmentModeService;
	/**
	 * The factory's own copy of the supplied ad services, keyed by string, or null when no map or
	 * an empty map was supplied; every helper loop checks for both null and empty.
	 */
	private final HashMap<String, AdService> mAdServiceMap;
	private final String mAppId;
	/**
	 * False until pause runs; resume sets it back to false only after every service has resumed.
	 */
	private boolean mPaused;
	/**
	 * Started in start and quit in destroy, after which it is null.
	 */
	private HandlerThread mHandlerThread;

    /**
     * Plain field bundle that the constructor reads once; the services and handler thread are
     * dereferenced by the lifecycle methods without null checks, so they must be set, while the
     * development-mode service and ad service map may be left null.
     */
    static class DefaultAdFactoryParameters {
    	AdConfiguration mConfiguration;
    	IncentivizedAdCache mIncentivizedAdCache;
    	IncentivizedCreditQueue mIncentivizedCreditQueue;
    	AdLocalStorage mLocalStorage;
    	AdRemoteService mRemoteService;
    	AdReportService mReportService;
    	UserAttributesManager mUserAttributesManager;
    	AdDevelopmentModeService mDevelopmentModeService;
    	HashMap<String, AdService> mAdServices;
    	HandlerThread mHandlerThread;
    }
	
	/**
	 * Stores appId and the bundle's references as given; only the ad service map is copied.
	 */
	DefaultAdFactory(DefaultAdFactoryParameters parameters, String appId) {
        mConfiguration = parameters.mConfiguration;
        mIncentivizedAdCache = parameters.mIncentivizedAdCache;
        mIncentivizedCreditQueue = parameters.mIncentivizedCreditQueue;
        mLocalStorage = parameters.mLocalStorage;
        mRemoteService = parameters.mRemoteService;
        mReportService = parameters.mReportService;
        mUserAttributesManager = parameters.mUserAttributesManager;
        mDevelopmentModeService = parameters.mDevelopmentModeService;
    	// Copying into a fresh HashMap means later changes to the caller's map do not reach this
    	// factory, though the AdService objects themselves are shared.
    	if ((parameters.mAdServices != null) &&
    		!parameters.mAdServices.isEmpty()) {
    		mAdServiceMap = new HashMap<String, AdService>();
    		mAdServiceMap.putAll(parameters.mAdServices);
    	}
    	else {
    		mAdServiceMap = null;
    	}
        mAppId = appId;
        // The thread is held here but not started until start runs.
        mHandlerThread = parameters.mHandlerThread;
	}
	
	/**
	 * Calls destroy on each ad service in HashMap iteration order, which is unspecified; the
	 * pause, resume and delegate helpers below follow the same pattern.
	 */
	private void destroyAdServices() {
		if ((mAdServiceMap != null) &&
			!mAdServiceMap.isEmpty()) {
			Collection<AdService> adServices = mAdServiceMap.values();
			Iterator<AdService> iter = adServices.iterator();
			while (iter.hasNext()) {
				AdService adService = iter.next();
				adService.destroy();
			}
		}
	}
	
	private void pauseAdServices() {
		if ((mAdServiceMap != null) &&
			!mAdServiceMap.isEmpty()) {
			Collection<AdService> adServices = mAdServiceMap.values();
			Iterator<AdService> iter = adServices.iterator();
			while (iter.hasNext()) {
				AdService adService = iter.next();
				adService.pause();
			}
		}
	}
	
	private void resumeAdServices() {
		if ((mAdServiceMap != null) &&
			!mAdServiceMap.isEmpty()) {
			Collection<AdService> adServices = mAdServiceMap.values();
			Iterator<AdService> iter = adServices.iterator();
			while (iter.hasNext()) {
				AdService adService = iter.next();
				adService.resume();
			}
		}
	}
	
	private void setAdServicesAdDelegates(AdsDelegate adsDelegate) {
		if ((mAdServiceMap != null) &&
			!mAdServiceMap.isEmpty()) {
			Collection<AdService> adServices = mAdServiceMap.values();
			Iterator<AdService> iter = adServices.iterator();
			while (iter.hasNext()) {
				AdService adService = iter.next();
				adService.setAdsDelegate(adsDelegate);
			}
		}
	}
	
	/**
	 * Each ad service is started with the same context and delegate that start received.
	 */
	private void startAdServices(Context context, AdsDelegate adsDelegate) {
		if ((mAdServiceMap != null) &&
			!mAdServiceMap.isEmpty()) {
			Collection<AdService> adServices = mAdServiceMap.values();
			Iterator<AdService> iter = adServices.iterator();
			while (iter.hasNext()) {
				AdService adService = iter.next();
				adService.start(context, adsDelegate);
			}
		}
	}

	/**
	 * Global context parameters, activity completion and the ad engine URL override are all passed
	 * straight to the remote service.
	 */
	@Override
	public void addGlobalContextParameter(String key, AdTargetingValue value) {
		mRemoteService.addGlobalContextParameter(key, value);
	}

	@Override
	public void completeActivity(Context context, IncentivizedCredit incentivizedCredit, CompleteActivityListener listener) {
		mRemoteService.completeActivity(context, incentivizedCredit, listener);
	}

	/**
	 * The view is built first because the controller's parameters need its ad container; the view
	 * is then initialized with the same controller in both argument positions.
	 */
	@Override
	public BannerView createBannerView(Activity activity, String slotName) {
		BannerView bannerView;
		BannerController bannerController;
		
		bannerView = new BannerView(activity);
		
		BannerControllerParameters controllerParameters = new BannerControllerParameters();

		controllerParameters.mRemoteService = mRemoteService;
		controllerParameters.mReportService = mReportService;
		controllerParameters.mConfiguration = mConfiguration;
		controllerParameters.mSlotName = slotName;
		controllerParameters.mSlotType = LineItem.AdSlotType.Banner;
		controllerParameters.mAppId = mAppId;
		// The container is read before the controller exists, so the controller is built around
		// the view's container.
		controllerParameters.mAdContainer = bannerView.getAdContainer();
		
		bannerController = new BannerController(activity, controllerParameters);
		
		bannerView.initialize(bannerController, bannerController);
		
		return bannerView;
	}

	/**
	 * Only the incentivized controller receives the incentivized ad cache; like the interstitial,
	 * prestitial and rewarded controllers, it also gets the shared credit queue.
	 */
	@Override
	public IncentivizedAd createIncentivizedAd(Activity activity, String slotName) {
		IncentivizedAd incentivizedAd;
		IncentivizedController incentivizedController;
		
		IncentivizedControllerParameters controllerParameters = new IncentivizedControllerParameters();
		
		controllerParameters.mRemoteService = mRemoteService;
		controllerParameters.mReportService = mReportService;
		controllerParameters.mConfiguration = mConfiguration;
		controllerParameters.mSlotName = slotName;
		controllerParameters.mSlotType = LineItem.AdSlotType.Incentivized;
		controllerParameters.mAppId = mAppId;
		controllerParameters.mIncentivizedAdCache = mIncentivizedAdCache;
		controllerParameters.mIncentivizedCreditQueue = getIncentivizedCreditQueue();
		
		incentivizedController = new IncentivizedController(activity, controllerParameters);
		
		incentivizedAd = incentivizedController;
		
		return incentivizedAd;
	}

	/**
	 * The interstitial and prestitial creators set the same fields apart from slot type and
	 * controller class.
	 */
	@Override
	public InterstitialAd createInterstitialAd(Activity activity, String slotName) {
		InterstitialAd interstitialAd;
		InterstitialController interstitialController;
		
		InterstitialControllerParameters controllerParameters = new InterstitialControllerParameters();
		
		controllerParameters.mRemoteService = mRemoteService;
		controllerParameters.mReportService = mReportService;
		controllerParameters.mConfiguration = mConfiguration;
		controllerParameters.mSlotName = slotName;
		controllerParameters.mSlotType = LineItem.AdSlotType.Interstitial;
		controllerParameters.mAppId = mAppId;
		controllerParameters.mIncentivizedCreditQueue = getIncentivizedCreditQueue();
		
		interstitialController = new InterstitialController(activity, controllerParameters);
		
		interstitialAd = interstitialController;
		
		return interstitialAd;
	}

	@Override
	public PrestitialAd createPrestitialAd(Activity activity, String slotName) {
		PrestitialAd prestitialAd;
		PrestitialController prestitialController;
		
		PrestitialControllerParameters controllerParameters = new PrestitialControllerParameters();
		
		controllerParameters.mRemoteService = mRemoteService;
		controllerParameters.mReportService = mReportService;
		controllerParameters.mConfiguration = mConfiguration;
		controllerParameters.mSlotName = slotName;
		controllerParameters.mSlotType = LineItem.AdSlotType.Prestitial;
		controllerParameters.mAppId = mAppId;
		controllerParameters.mIncentivizedCreditQueue = getIncentivizedCreditQueue();
		
		prestitialController = new PrestitialController(activity, controllerParameters);
		
		prestitialAd = prestitialController;
		
		return prestitialAd;
	}
	
	/**
	 * Only the rewarded controller receives mAdServiceMap, passed by reference and null when no ad
	 * services were supplied.
	 */
	@Override
	public RewardedAd createRewardedAd(Activity activity, String slotName) {
		RewardedAd rewardedAd;
		RewardedController rewardedController;
		
		RewardedControllerParameters controllerParameters = new RewardedControllerParameters();
		
		controllerParameters.mRemoteService = mRemoteService;
		controllerParameters.mReportService = mReportService;
		controllerParameters.mConfiguration = mConfiguration;
		controllerParameters.mSlotName = slotName;
		controllerParameters.mSlotType = LineItem.AdSlotType.Rewarded;
		controllerParameters.mAppId = mAppId;
		controllerParameters.mAdServiceMap = mAdServiceMap;
		controllerParameters.mIncentivizedCreditQueue = getIncentivizedCreditQueue();
		
		rewardedController = new RewardedController(activity, controllerParameters);
		
		rewardedAd = rewardedController;
		
		return rewardedAd;
	}
	
	/**
	 * The three cross-promotion creators share XPromoControllerParameters and differ only in slot
	 * type and controller class; none of them gets the credit queue or the ad cache.
	 */
	@Override
	public XPromoChiclets createXPromoChiclets(Activity activity, String slotName) {
		XPromoChiclets xPromoChiclets;
		XPromoChicletsController xPromoChicletsController;
		
		XPromoControllerParameters controllerParameters = new XPromoControllerParameters();

		controllerParameters.mRemoteService = mRemoteService;
		controllerParameters.mReportService = mReportService;
		controllerParameters.mConfiguration = mConfiguration;
		controllerParameters.mSlotName = slotName;
		controllerParameters.mSlotType = LineItem.AdSlotType.XPromoChiclet;
		controllerParameters.mAppId = mAppId;
		
		xPromoChicletsController = new XPromoChicletsController(activity, controllerParameters);
		
		xPromoChiclets = xPromoChicletsController;
		
		return xPromoChiclets;
	}
	
	@Override
	public XPromoNewsTab createXPromoNewsTab(Activity activity, String slotName) {
		XPromoNewsTab xPromoNewsTab;
		XPromoNewsTabController xPromoNewsTabController;
		
		XPromoControllerParameters controllerParameters = new XPromoControllerParameters();

		controllerParameters.mRemoteService = mRemoteService;
		controllerParameters.mReportService = mReportService;
		controllerParameters.mConfiguration = mConfiguration;
		controllerParameters.mSlotName = slotName;
		controllerParameters.mSlotType = LineItem.AdSlotType.XPromoNewsTab;
		controllerParameters.mAppId = mAppId;
		
		xPromoNewsTabController = new XPromoNewsTabController(activity, controllerParameters);

		xPromoNewsTab = xPromoNewsTabController;
		
		return xPromoNewsTab;
	}
	
	@Override
	public XPromoTicker createXPromoTicker(Activity activity, String slotName) {
		XPromoTicker xPromoTicker;
		XPromoTickerController xPromoTickerController;
		
		XPromoControllerParameters controllerParameters = new XPromoControllerParameters();

		controllerParameters.mRemoteService = mRemoteService;
		controllerParameters.mReportService = mReportService;
		controllerParameters.mConfiguration = mConfiguration;
		controllerParameters.mSlotName = slotName;
		controllerParameters.mSlotType = LineItem.AdSlotType.XPromoTicker;
		controllerParameters.mAppId = mAppId;
		
		xPromoTickerController = new XPromoTickerController(activity, controllerParameters);
		
		xPromoTicker = xPromoTickerController;
		
		return xPromoTicker;
	}
	
	/**
	 * Destroys every service without checking mPaused, then quits and nulls the handler thread, so
	 * this instance expects no later start or destroy.
	 */
	@Override
	public void destroy() {
		mConfiguration.destroy();
		mLocalStorage.destroy();
		mRemoteService.destroy();
		mReportService.destroy();
		mIncentivizedCreditQueue.destroy();
		mIncentivizedAdCache.destroy();
		mUserAttributesManager.destroy();
		// The development-mode service may be null, so every lifecycle method checks it before
		// calling.
		if (mDevelopmentModeService != null) {
			mDevelopmentModeService.destroy();
		}
		
		// Ad services are destroyed after the core services and before the handler thread is quit.
		destroyAdServices();
		
		mHandlerThread.quit();
		mHandlerThread = null;
	}
	
	@Override
	public AdConfiguration getConfiguration() {
		return mConfiguration;
	}
	
	@Override
	public IncentivizedAdCache getIncentivizedAdCache() {
		return mIncentivizedAdCache;
	}
	
	/**
	 * The getters return the shared instances themselves; the create methods call this getter,
	 * which returns the same object as the field.
	 */
	@Override
	public IncentivizedCreditQueue getIncentivizedCreditQueue() {
		return mIncentivizedCreditQueue;
	}
	
	/**
	 * Reads the stored boolean under the w2eOptIn key from the user attributes and maps it to the
	 * enum through getByBoolValue.
	 */
	@Override
	public IncentivizedOptInValue getIncentivizedOptIn() {
		IncentivizedOptInValue optInValue;
		
		optInValue = IncentivizedOptInValue.getByBoolValue(mUserAttributesManager.getBoolean("w2eOptIn")); 
		
		return optInValue;
	}
	
	@Override
	public boolean isPaused() {
		return mPaused;
	}

	/**
	 * Repeated pause calls do nothing because the flag is set first; user attributes are paused
	 * first here but resumed last in resume.
	 */
	@Override
	public void pause() {
		if (!mPaused) {
			mPaused = true;
			mUserAttributesManager.pause();
			mConfiguration.pause();
			mLocalStorage.pause();
			mRemoteService.pause();
			mReportService.pause();
			mIncentivizedCreditQueue.pause();
			mIncentivizedAdCache.pause();
			if (mDevelopmentModeService != null) {
				mDevelopmentModeService.pause();
			}
			pauseAdServices();
		}
	}
	
	@Override
	public void removeAllGlobalContextParameters() {
		mRemoteService.removeAllGlobalContextParameters();
	}
	
	@Override
	public void removeGlobalContextParameter(String key) {
		mRemoteService.removeGlobalContextParameter(key);
	}
	
	@Override
	public void resume() {
		// Acts only when paused, and clears the flag only after every service, including the
		// optional ones, has resumed.
		if (mPaused) {
			mConfiguration.resume();
			mLocalStorage.resume();
			mRemoteService.resume();
			mReportService.resume();
			mIncentivizedCreditQueue.resume();
			mIncentivizedAdCache.resume();
			mUserAttributesManager.resume();
			if (mDevelopmentModeService != null) {
				mDevelopmentModeService.resume();
			}
			resumeAdServices();
			mPaused = false;
		}
	}
	
	@Override
	public void setAdEngineUrlOverride(String url) {
		mRemoteService.setAdEngineUrlOverride(url);
	}

	/**
	 * Hands the same delegate to every service and every ad service; this is not guarded by the
	 * paused flag.
	 */
	@Override
	public void setAdsDelegate(AdsDelegate adsDelegate) {
		mConfiguration.setAdsDelegate(adsDelegate);
		mLocalStorage.setAdsDelegate(adsDelegate);
		mRemoteService.setAdsDelegate(adsDelegate);
		mReportService.setAdsDelegate(adsDelegate);
		mIncentivizedCreditQueue.setAdsDelegate(adsDelegate);
		mIncentivizedAdCache.setAdsDelegate(adsDelegate);
		mUserAttributesManager.setAdsDelegate(adsDelegate);
		if (mDevelopmentModeService != null) { 
			mDevelopmentModeService.setAdsDelegate(adsDelegate);
		}
		setAdServicesAdDelegates(adsDelegate);
	}

	@Override
	public void setIncentivizedOptIn(IncentivizedOptInValue optIn) {
		// IncentivizedOptInUnset is ignored, so this method can change the stored value but never
		// clear it.
		if (optIn != IncentivizedOptInValue.IncentivizedOptInUnset) {
			mUserAttributesManager.set("w2eOptIn", optIn.getBoolValue()); 
		}
	}
    
    @Override
    public void start(Context context, AdsDelegate adsDelegate) {
        // The handler thread starts before any service; a second start call would make
        // HandlerThread.start throw IllegalThreadStateException.
        mHandlerThread.start();
        mConfiguration.start(context, adsDelegate);
        mLocalStorage.start(context, adsDelegate);
    	// The credit queue starts before the remote service, unlike its position in pause, resume
    	// and destroy.
    	mIncentivizedCreditQueue.start(context, adsDelegate);
        mRemoteService.start(context, adsDelegate);
        mReportService.start(context, adsDelegate);
        mIncentivizedAdCache.start(context, adsDelegate);
        mUserAttributesManager.start(context, adsDelegate);        
        if (mDevelopmentModeService != null) {
        	mDevelopmentModeService.start(context, adsDelegate);
        }
        startAdServices(context, adsDelegate);
        // Config updating begins, and initialization is reported, only after every service,
        // including the optional ones, has been started.
        mConfiguration.beginUpdatingConfig();
		mReportService.reportInitialized();
    }
}
