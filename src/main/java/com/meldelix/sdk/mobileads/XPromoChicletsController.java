package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.config.ConfigHelper;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.model.XPromoChicletModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Controller that powers chiclets */
/* package */class XPromoChicletsController extends BaseXPromoController implements
    XPromoChiclets {

  private static final String MAX_LINE_ITEMS = "max";
  private XPromoChicletsDelegate mDelegate;
  // This lets us reset the number of line items to fetch in addition to the required
  // parameters defined in the super class
  private XPromoControllerParameters mParameters;

  /**
   * Construct a new XPromoChicletsController
   *
   * @param activityContext The Activity Context this controller will run in
   * @param xPromoControllerParameters Required set of parameters for this controller
   */
  public XPromoChicletsController(Activity activityContext,
      XPromoControllerParameters xPromoControllerParameters) {
    super(activityContext, xPromoControllerParameters);
    mParameters = xPromoControllerParameters;
  }

  /**
   * A fetch made while a load is in progress is silently ignored, and the limit passed with it is
   * dropped.
   */
  @Override
  public void fetch(int limit) {
    // We can't load an ad if we're in the middle of another load (behavior
    // is undefined)
    if (getLoadState() != LoadState.LOADING_AD) {
      // reset() runs before the limit is added, so the "max" parameter must be set after it for
      // this load.
      reset();
      // A limit of zero or less adds no "max" parameter, so the remote service's own count
      // applies. The parameter is global on the shared remote service, so a value set by an
      // earlier fetch is not removed here.
      if (limit > 0) {
        mParameters.mRemoteService.addGlobalContextParameter(MAX_LINE_ITEMS,
            new AdTargetingValue(limit));
      }
      loadAd();
    }
  }

  @Override
  public boolean isAppInstalled(XPromoChicletModel model) {
    // A non-empty result means the launch URL matched an installed app. A null model throws here.
    return !ConfigHelper.getInstalledApplications(getActivityContext(),
        Collections.singleton(model.getLaunchURL())).isEmpty();
  }

  @Override
  public boolean isLoaded() {
    return getLoadState() == LoadState.AD_READY;
  }

  @Override
  public void launch(XPromoChicletModel chiclet) {
    // A null chiclet or an empty launch URL does nothing, so no click is reported.
    if (chiclet != null) {
      String launchUrl = chiclet.getLaunchURL();
      if (!TextUtils.isEmpty(launchUrl)) {
        // Post the Click
        getReportService().reportClick(((InternalXPromoChicletModel) chiclet).getInternalAdModel(),
            launchUrl);
        // The click is reported before the app is launched.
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

    // Without a delegate or a result nothing is sent. Each line item is wrapped so that launch and
    // reportImpression can get the LineItem back later.
    if (mDelegate != null && adSlotResult != null) {
      List<XPromoChicletModel> models = new ArrayList<XPromoChicletModel>();
      for (LineItem lineItem : adSlotResult.ads) {
        models.add(new InternalXPromoChicletModel(lineItem));
      }
      mDelegate.onLoadedAd(models);
    }
  }

  @Override
  public void open(XPromoChicletModel chiclet) {
    // Installed apps are launched and other apps are sent to the redirect URL. A null chiclet
    // throws here rather than being ignored.
    if (isAppInstalled(chiclet)) {
      // Installed, so launch the game directly.
      launch(chiclet);
    } else {
      // nope, not installed. redirect to install.
      redirect(chiclet);
    }
  }

  @Override
  public void redirect(XPromoChicletModel chiclet) {
    // Unlike launch, no click is reported for a redirect.
    openURL(chiclet.getRedirectURL());
  }

  @Override
  public void reportImpression(XPromoChicletModel chiclet) {
    if (chiclet != null) {
      // Post the Impression
      getReportService().reportImpression(((InternalXPromoChicletModel) chiclet).getInternalAdModel());
    }
  }

  @Override
  public void setDelegate(XPromoChicletsDelegate delegate) {
    mDelegate = delegate;
  }

  /** Implementation Class */
  private class InternalXPromoChicletModel extends XPromoChicletModel {
    public InternalXPromoChicletModel(LineItem lineItem) {
      setAdModel(lineItem);
    }

    public LineItem getInternalAdModel() {
      return getAdModel();
    }
  }
}
