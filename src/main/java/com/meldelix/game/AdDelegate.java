package com.meldelix.game;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.meldelix.helper.WozContextHelper;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.InterstitialAdDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static facade over one shared instance. initialize must run before initAds, and initAds before
 * any location method, because adSlots and adSlotNames are null until initAds fills them.
 */
public class AdDelegate implements AdColonyAdListener, AdColonyV4VCListener, AdColonyAdAvailabilityListener, InterstitialAdDelegate {
    
    private static Activity mainActivity = null;
    private static Context mainContext = null;
    private Map<String, Object> adSlots;
    private List<String> adSlotNames;
    
    static private AdDelegate instance = null;
    
    protected AdDelegate() {
    	//Exists only to defeat instantiation.
     }
		
    /**
     * Initialize the static instance
     * 
     * @param context the main context
     * @param activity the main activity
     */
    public static void initialize(Context context, Activity activity) {
      // Activity and context stay in static fields for every later call. Calling initialize again
      // replaces the instance and drops any ad slots it held.
      AdDelegate.mainActivity = activity;
      AdDelegate.mainContext = context;
    	instance = new AdDelegate();
    }
    
    /**
     * Create an interstitial ad for a location including precaching it.
     * 
     * @param location the ad slot / place to create a new ad for.
     */
    public static void createInterstitialAdForLocation(String location) {
      // Only the three slot names read from the config are accepted; any other location is ignored
      // without error. Creating again for an existing slot overwrites the map entry without
      // destroying the earlier ad.
      if (location != null && instance.adSlotNames.contains(location)) {
        InterstitialAd myIntAd = MeldelixAdsManager.createInterstitialAd(mainActivity, location);
        myIntAd.setDelegate(instance);
        myIntAd.precache();
        instance.adSlots.put(location, myIntAd); 
      }
    }

    /**
     * Check if an interstitial ad is available.
     * 
     * @param location the ad slot to check availability of an interstitial ad
     * @return true if an interstitial ad is ready, false otherwise.
     */
    public static boolean isAdAvailableForLocation(String location) {
      // Returns false for a null, unknown or never-created slot, and after a callback below has
      // destroyed the slot.
      boolean result = false;
      if (location != null && instance.adSlotNames.contains(location)) {
        InterstitialAd myIntAd = (InterstitialAd) instance.adSlots.get(location);
        if (myIntAd != null) {
          result = myIntAd.isLoaded();
        }
      }
      return result;
    }

    /**
     * Show a created interstitial ad
     * 
     * @param location the location, if a created an interstitial ad exists at this location it will be displayed
     * @param force passed on to the ad's show call
     */
    public static void showInterstitialAdForLocation(String location, boolean force) {
      if (location != null && instance.adSlotNames.contains(location)) {
        InterstitialAd myIntAd = (InterstitialAd) instance.adSlots.get(location);
        if (myIntAd != null) {
          myIntAd.show(force);
        }
      }
    }

    /**
     * Destroy and delete an interstitial ad for a location.
     * 
     * @param location the location which to destroy and delete the interstitial ad for
     */
    public static void destroyInterstitialAdForLocation(String location) {
      // Removing the entry means the slot must be created again before it can show anything.
      if (location != null && instance.adSlotNames.contains(location)) {
        InterstitialAd myIntAd = (InterstitialAd) instance.adSlots.get(location);
        if (myIntAd != null) {
          myIntAd.destroy();
          instance.adSlots.remove(location);
        }
      }
    }

    public static void initAds() {

      // Without initialize, the slot state is not set up, but the plugin name and the manager
      // start below still run.
      if (instance != null) {
        // Initialize the HashMap used to keep track of ad slots
        instance.adSlots = new HashMap<String, Object>();
        
        instance.adSlotNames = new ArrayList<String>();
        instance.adSlotNames.add(ConfigManager.appConfig.AdSlotMeldelixOOC);
        instance.adSlotNames.add(ConfigManager.appConfig.AdSlotMeldelixLobby);
        instance.adSlotNames.add(ConfigManager.appConfig.AdSlotMeldelixMoreGames);
      }
      
    	// Use the staging plugin outside production.
      if (ConfigManager.appConfig.Production) {
    	  AdEngineMethodCall.setPluginName("adEngine");
      } else {
    	  AdEngineMethodCall.setPluginName("adEngine-staging");
      }
      
      String appId = ConfigManager.appConfig.MeldelixAppId;
      MeldelixAdsManager.start(mainContext, ZapAnonymousAuthorization.getSharedInstance(appId), appId, nativeGetClientID());
      // Runs after start; it does nothing unless the manager reports that it was started.
      AdDelegate.updateTargetingContext();
    }
    
    public static void initW2E()
    {
      // AdColony is configured on the UI thread. Any exception is logged and swallowed, so a
      // failed setup registers no listeners.
      WozContextHelper.getMainActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
              try {
                  String[] zoneIds = new String[4];
                  zoneIds[0]  = ConfigManager.appConfig.AdColonyOOCZoneId;  
                  zoneIds[1]  = ConfigManager.appConfig.AdColonyLobbyZoneId;
                  zoneIds[2]  = ConfigManager.appConfig.AdColonyDialogZoneId; 
                  zoneIds[3]  = ConfigManager.appConfig.AdColonyBuyPageZoneId;
              
                  String AdColonyOptions = String.format(
                      "version:%s,store:%s",
                      ConfigManager.appConfig.BundleVersion,
                      ConfigManager.appConfig.AppStore);
              
                  // Loads AsyncTask on the UI thread before AdColony runs; on older Android
                  // releases AsyncTask binds its internal handler to the thread that first loads
                  // the class.
                  Class.forName("android.os.AsyncTask");
      
                  AdColony.configure(mainActivity,
                      AdColonyOptions, 
                      ConfigManager.appConfig.AdColonyAppId,
                      zoneIds);

                  AdColony.addAdAvailabilityListener(instance);
                  AdColony.addV4VCListener(instance);
                  Log.d("AdDelegate", "Initialized AdColony with options: " + AdColonyOptions);
              } catch(Exception e) {
                  Log.e("AdDelegate", "Caught unexpected exception in initW2E(): " + e.toString());
              }
          }
      });
    }

  public static void playW2E (String zoneId) {
		Log.d("AdDelegate", "Attempting to play ad for zone: " + zoneId);
		// The shared instance is the listener, so rewards arrive in onAdColonyV4VCReward;
		// initialize must have run first.
		new AdColonyV4VCAd(zoneId).withListener(instance).show();
	}
	
	@Override
	public float getVolumeForAd(String place) {
		// Always 0, whatever the place.
		return 0f;
	}
	
	// AdColonyAdAvailabilityListener
  public void onAdColonyAdAvailabilityChange(boolean connected, String zone_id) {

    Log.d("AdDelegate", "W2E ad availability for zone: " + zone_id + " has changed to: " + connected);    
    nativeW2EAdAvailabilityChanged(zone_id, connected);	
  }
	
	// AdColonyAdListener
  public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
    Log.d("AdDelegate", "W2E ad has finished playing.");
    nativeW2EAdFinished();
  }

  public void onAdColonyAdStarted(AdColonyAd ad) {
      Log.d("AdDelegate", "W2E ad has started playing.");
      nativeW2EAdStarted();
  }

	
	// AdColonyV4VCListener
  public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
    Log.d("AdDelegate", "W2E ad reward has been granted with result: " + reward.success());

    // Only a successful reward is passed on.
    if (reward.success()) {
      nativeW2EAdReward();
    }
  }
  
  // InterstitialAdDelegate interface implementation.
  /**
   * Invoked when an ad has finished loading.
   * 
   * @param place The name of the interstitial ad placement.
   */
  public void onLoadedAd(String place) {
    Log.d("AdDelegate", "ZADE interstitial ad loaded for ad slot: " + place);
    nativeInterstitialAdLoaded(place);
  }
  
  /**
   * Invoked when ZADE fails to load an interstitial ad.
   * 
   * @param place The name of the interstitial ad placement.
   */
  public void onFailedToLoadAd(String place) {
      Log.d("AdDelegate", "ZADE interstitial ad failed to load for ad slot: " + place);
      // A failed load destroys and removes the ad before native code is told.
      // isAdAvailableForLocation then returns false until the slot is created again.
      destroyInterstitialAdForLocation(place);
      nativeInterstitialAdFailedToLoad(place);
  }
  
  /**
   * Invoked when ZADE successfully displayed an interstitial ad.
   * 
   * @param place The name of the interstitial ad placement.
   */
  public void onDisplayedAd(String place) {
    Log.d("AdDelegate", "ZADE interstitial ad displayed for ad slot: " + place);
    nativeInterstitialAdDisplayed(place);
  }
  
  /**
   * Invoked when a loaded interstitial ad fails to be shown.
   * 
   * @param place The name of the interstitial ad placement.
   */
  public void onFailedToDisplayAd(String place) {
    Log.d("AdDelegate", "ZADE interstitial ad failed to display for ad slot: " + place);
    // Failed-to-display, dismissed and skipped ads are also single use: each clears its slot
    // before notifying native code.
    destroyInterstitialAdForLocation(place);
    nativeInterstitialAdFailedToDisplay(place);
  }
  
  /**
   * Invoked when the interstitial ad is dismissed.
   * 
   * @param place The name of the interstitial ad placement.
   * @param clicked Whether or not the user clicked on the ad.
   */
  public void onDismissedAd(String place, boolean clicked) {
    Log.d("AdDelegate", "ZADE interstitial ad dismissed for ad slot: " + place);
    destroyInterstitialAdForLocation(place);
    nativeInterstitialAdDismissed(place);
  }
  
  /**
   * Invoked when the interstitial ad is skipped.
   * 
   * @param place The name of the interstitial ad placement.
   */
  public void onSkippedAd(String place) {
    Log.d("AdDelegate", "ZADE interstitial ad skipped for ad slot: " + place);
    destroyInterstitialAdForLocation(place);
    nativeInterstitialAdSkipped(place);
  }
  
  /**
   * Invoked when the interstitial ad is clicked.
   * 
   * @param place The name of the interstitial ad placement.
   */
  public void onClickedAd(String place) {
    Log.d("AdDelegate", "ZADE interstitial ad clicked for ad slot: " + place);
    nativeInterstitialAdClicked(place);
  }
  

  /**
   * AdColony is always resumed, but the ads manager only if start has run, so this may be called
   * before initAds.
   */
  public static void onResume() {
    AdColony.resume(mainActivity);
    
    if (MeldelixAdsManager.wasStarted()) {
      MeldelixAdsManager.resume();
    }
  }
  
  public static void onPause() {
    AdColony.pause();

    if (MeldelixAdsManager.wasStarted()) {
      MeldelixAdsManager.pause();
    }
  }
  
  public static String getZid() {
    return nativeGetZID();
  }
  
  private static void updateTargetingContext() {
    if (MeldelixAdsManager.wasStarted()) {
      // The Facebook id and token are set only when connected; the social id, ZID and anonymous
      // token are always passed.
      if (nativeIsConnectedToFacebook()) {
        MeldelixAdsManager.setFacebookId(nativeGetFacebookID());
        MeldelixAdsManager.setFacebookToken(nativeGetSocialNetworkAccessToken());
      }
      // The numeric network id is sent as a decimal string; for example, 3 becomes "3".
      String socialId = String.valueOf(nativeGetSocialNetworkID());
      String socialToken = nativeGetSocialNetworkAnonAccessToken();
      MeldelixAdsManager.setUserAuthInfo(socialId, nativeGetZID(), socialToken);
    }
  }

  private static native int nativeGetClientID();
  private static native String nativeGetZID();
  private static native String nativeGetSocialNetworkUserID();
  private static native String nativeGetSocialNetworkAccessToken();
  private static native String nativeGetSocialNetworkAnonAccessToken();
  private static native int nativeGetSocialNetworkID();
  private static native void nativeW2EAdFinished();
  private static native void nativeW2EAdReward();
  private static native void nativeW2EAdStarted();
  private static native void nativeW2EAdAvailabilityChanged(String vars, boolean available);
  private static native boolean nativeIsConnectedToFacebook();
  private static native void nativeShowEarnRewardDialog(int reward);
  private static native void nativePauseMusic();
  private static native void nativePauseEffects();
  private static native void nativeInterstitialAdLoaded(String place);
  private static native void nativeInterstitialAdFailedToLoad(String place);
  private static native void nativeInterstitialAdDisplayed(String place);
  private static native void nativeInterstitialAdFailedToDisplay(String place);
  private static native void nativeInterstitialAdDismissed(String place);
  private static native void nativeInterstitialAdSkipped(String place);
  private static native void nativeInterstitialAdClicked(String place);
  private static native String nativeGetFacebookID();
}
