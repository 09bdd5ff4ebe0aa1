// Stand-in for the Amazon Appstore SDK (licensing), written for this project's build and
// Robolectric tests; not the vendor's code. The licence check always refuses.
package com.amazon.device.drm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.drm.model.LicenseResponse;

/**
 * Licence check. The stand-in never grants a licence: the listener always gets NOT_LICENSED,
 * posted on the main looper, and nothing can change that. The SDK mode is always SANDBOX, since
 * no real store is behind it.
 */
public final class LicensingService {
  private LicensingService() {}

  public static void verifyLicense(Context context, final LicensingListener listener) {
    // Never LICENSED, unlike the Amazon SDK.
    new Handler(Looper.getMainLooper()).post(() -> listener.onLicenseCommandResponse(
        new LicenseResponse(LicenseResponse.RequestStatus.NOT_LICENSED)));
  }

  public static String getAppstoreSDKMode() {
    return AppstoreSDKModes.SANDBOX.toString();
  }
}
