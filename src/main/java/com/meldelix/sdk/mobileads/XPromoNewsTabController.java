package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.config.ConfigHelper;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.model.XPromoNewsTabModel;

import java.util.Collections;

/** Controller that powers the news tab */
/* package */class XPromoNewsTabController extends BaseXPromoController implements XPromoNewsTab {

  private XPromoNewsTabDelegate mDelegate;

  /**
   * Construct a new XPromoNewsTabController
   *
   * @param activityContext The Activity Context this controller will run in
   * @param xPromoControllerParameters Required set of parameters for this controller
   */
  public XPromoNewsTabController(Activity activityContext,
      XPromoControllerParameters xPromoControllerParameters) {
    super(activityContext, xPromoControllerParameters);
  }

  /**
   * A fetch made while a load is in progress is ignored.
   */
  @Override
  public void fetch() {
    // We can't load an ad if we're in the middle of another load (behavior
    // is undefined)
    if (getLoadState() != LoadState.LOADING_AD) {
      reset();
      loadAd();
    }
  }

  @Override
  public boolean isAppInstalled() {
    AdSlotResult adSlotResult = getAdResult();
    if (adSlotResult != null) {
      // The news tab uses a single ad, adSlotResult.ad. Before a result is loaded this returns
      // false.
      return !ConfigHelper.getInstalledApplications(getActivityContext(),
          Collections.singleton(adSlotResult.ad.getLaunchURL())).isEmpty();
    }
    return false;
  }

  @Override
  public boolean isLoaded() {
    return getLoadState() == LoadState.AD_READY;
  }

  @Override
  public void launch() {
    AdSlotResult adSlotResult = getAdResult();
    // With no result loaded, or an empty launch URL, nothing is reported or launched.
    if (adSlotResult != null) {
      String launchUrl = adSlotResult.ad.getLaunchURL();
      if (!TextUtils.isEmpty(launchUrl)) {
        // Post the Click
        getReportService().reportClick(adSlotResult.ad, launchUrl);
        launchApplication(launchUrl);
      }
    }
  }

  /**
   * This method will be called when there was a failure loading the ads
   */
  /* package */void notifyDelegateFailedToLoadAd() {
    if (mDelegate != null) {
      mDelegate.onFailedToLoadAd(getAdSlotName());
    }
  }

  /**
   * This method will be called when we successfully loaded an ad.
   */
  /* package */void notifyDelegateLoadedAd() {
    AdSlotResult adSlotResult = getAdResult();

    if (mDelegate != null && adSlotResult != null) {
      mDelegate.onLoadedAd(new InternalXPromoNewsTabModel(adSlotResult.ad));
    }
  }

  @Override
  public void open() {
    // With no result loaded, open does nothing rather than redirecting.
    if (getAdResult() != null) {
      if (isAppInstalled()) {
        // Installed, so launch the game directly.
        launch();
      } else {
        // nope, not installed. redirect to install.
        redirect();
      }
    }
  }

  @Override
  public void redirect() {
    AdSlotResult adSlotResult = getAdResult();
    if (adSlotResult != null) {
      // No click is reported for a redirect, only for launch.
      openURL(adSlotResult.ad.getRedirectURL());
    }
  }

  @Override
  public void reportImpression() {
    AdSlotResult adSlotResult = getAdResult();
    // An impression is reported only when a result is loaded.
    if (adSlotResult != null) {
      // Post the Impression
      getReportService().reportImpression(adSlotResult.ad);
    }
  }

  @Override
  public void setDelegate(XPromoNewsTabDelegate delegate) {
    mDelegate = delegate;
  }

  /** Implementation Class */
  private class InternalXPromoNewsTabModel extends XPromoNewsTabModel {
    public InternalXPromoNewsTabModel(LineItem lineItem) {
      setAdModel(lineItem);
    }
  }
}
