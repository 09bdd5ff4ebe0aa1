package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.config.ConfigHelper;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.model.XPromoTickerModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Controller that powers the ticker */
/* package */class XPromoTickerController extends BaseXPromoController implements
    XPromoTicker {

  private static final String MAX_LINE_ITEMS = "max";
  private XPromoTickerDelegate mDelegate;
  // This lets us reset the number of line items to fetch in addition to the required
  // parameters define in the super class
  private XPromoControllerParameters mParameters;

  /**
   * Construct a new XPromoTickerController
   *
   * @param activityContext The Activity Context this controller will run in
   * @param xPromoControllerParameters Required set of parameters for this controller
   */
  public XPromoTickerController(Activity activityContext,
      XPromoControllerParameters xPromoControllerParameters) {
    super(activityContext, xPromoControllerParameters);
    mParameters = xPromoControllerParameters;
  }

  /**
   * A fetch made while a load is in progress is ignored, and the limit passed with it is dropped.
   */
  @Override
  public void fetch(int limit) {
    // We can't load an ad if we're in the middle of another load (behavior
    // is undefined)
    if (getLoadState() != LoadState.LOADING_AD) {
      reset();
      // A limit of zero or less adds no "max" parameter. The parameter is set after reset() and
      // lives on the shared remote service.
      if (limit > 0) {
        mParameters.mRemoteService.addGlobalContextParameter(MAX_LINE_ITEMS,
            new AdTargetingValue(limit));
      }
      loadAd();
    }
  }

  @Override
  public boolean isAppInstalled(XPromoTickerModel ticker) {
    // A null ticker throws here.
    return !ConfigHelper.getInstalledApplications(getActivityContext(),
        Collections.singleton(ticker.getLaunchURL())).isEmpty();
  }

  @Override
  public boolean isLoaded() {
    return getLoadState() == LoadState.AD_READY;
  }

  @Override
  public void launch(XPromoTickerModel ticker) {
    // A null ticker or an empty launch URL does nothing, so no click is reported.
    if (ticker != null) {
      String launchUrl = ticker.getLaunchURL();
      if (!TextUtils.isEmpty(launchUrl)) {
        // Post the Click
        getReportService().reportClick(((InternalXPromoTickerModel) ticker).getInternalAdModel(),
            launchUrl);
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

    // Each line item becomes one wrapped model, in the same order as the ads list.
    if (mDelegate != null && adSlotResult != null) {
      List<XPromoTickerModel> modelList = new ArrayList<XPromoTickerModel>();
      for (LineItem lineItem : adSlotResult.ads) {
        modelList.add(new InternalXPromoTickerModel(lineItem));
      }
      mDelegate.onLoadedAd(modelList);
    }
  }

  @Override
  public void open(XPromoTickerModel ticker) {
    // Installed apps are launched and other apps are sent to the redirect URL. A null ticker
    // throws.
    if (isAppInstalled(ticker)) {
      // Installed, so launch the game directly.
      launch(ticker);
    } else {
      // nope, not installed. redirect to install.
      redirect(ticker);
    }
  }

  @Override
  public void redirect(XPromoTickerModel ticker) {
    openURL(ticker.getRedirectURL());
  }

  @Override
  public void reportImpression(XPromoTickerModel ticker) {
    if (ticker != null) {
      // Post the Impression
      getReportService().reportImpression(((InternalXPromoTickerModel) ticker).getInternalAdModel());
    }
  }

  @Override
  public void setDelegate(XPromoTickerDelegate delegate) {
    mDelegate = delegate;
  }

  /** Implementation Class */
  private class InternalXPromoTickerModel extends XPromoTickerModel {
    public InternalXPromoTickerModel(LineItem lineItem) {
      setAdModel(lineItem);
    }

    public LineItem getInternalAdModel() {
      return getAdModel();
    }
  }
}
