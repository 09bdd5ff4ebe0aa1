/*
 * Declares the entry points for creating each ad format for an Activity and a slot name. It also
 * exposes the shared configuration, the incentivized credit queue and cache, the incentivized
 * opt-in value, global context parameters and the paused state. It extends AdService and
 * redeclares pause, resume and setAdsDelegate with @Override.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

interface AdFactory extends AdService {

    /**
     * Matches the signature of AdRemoteService's method of the same name, as do completeActivity,
     * the two remove methods and setAdEngineUrlOverride.
     */
    void addGlobalContextParameter(String key, AdTargetingValue value);

    void completeActivity(Context context, IncentivizedCredit creditData, CompleteActivityListener listener);

    /**
     * Each create method takes the hosting Activity and the name of the slot to fill.
     */
    BannerView createBannerView(Activity activity, String slotName);

    IncentivizedAd createIncentivizedAd(Activity activity, String slotName);

    InterstitialAd createInterstitialAd(Activity activity, String slotName);

    PrestitialAd createPrestitialAd(Activity activity, String slotName);

    RewardedAd createRewardedAd(Activity activity, String slotName);

    XPromoChiclets createXPromoChiclets(Activity activity, String slotName);

    XPromoNewsTab createXPromoNewsTab(Activity activity, String slotName);

    XPromoTicker createXPromoTicker(Activity activity, String slotName);

    AdConfiguration getConfiguration();

    IncentivizedAdCache getIncentivizedAdCache();

    IncentivizedCreditQueue getIncentivizedCreditQueue();

    MeldelixAdsManager.IncentivizedOptInValue getIncentivizedOptIn();

    boolean isPaused();

    @Override
    void pause();

    void removeAllGlobalContextParameters();

    void removeGlobalContextParameter(String key);

    @Override
    void resume();

    void setAdEngineUrlOverride(String urlOverride);

    @Override
    void setAdsDelegate(AdsDelegate adsDelegate);

    void setIncentivizedOptIn(MeldelixAdsManager.IncentivizedOptInValue optInValue);
}
