// Stand-in for the Amazon Appstore SDK (licensing), written for this project's build and
// Robolectric tests; not the vendor's code. The licence check always refuses.
package com.amazon.device.drm;

import com.amazon.device.drm.model.LicenseResponse;

/** Receives the answer to LicensingService.verifyLicense, on the main thread. */
public interface LicensingListener {
  void onLicenseCommandResponse(LicenseResponse licenseResponse);
}
