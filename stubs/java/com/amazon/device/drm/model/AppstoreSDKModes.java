// Stand-in for the Amazon Appstore SDK (licensing), written for this project's build and
// Robolectric tests; not the vendor's code. The licence check always refuses.
package com.amazon.device.drm.model;

/** Modes LicensingService.getAppstoreSDKMode names; the stand-in only runs as SANDBOX. */
public enum AppstoreSDKModes {
  /**
   * The Amazon SDK also has PRODUCTION.
   */
  SANDBOX
}
