// Stand-in for Amazon Device Messaging (ADM), written for this project's build and Robolectric
// tests; not the vendor's code. No messaging service is behind it: see ADMStandIn.
package com.amazon.device.messaging;

/**
 * Test controls of the stand-in ADM, not part of the real SDK; app code must not call them. By
 * default ADM is not supported and startRegister delivers nothing. Call reset() between tests.
 */
public final class ADMStandIn {
  private static boolean supported;
  private static String offeredId;
  private static String registeredId;

  private ADMStandIn() {}

  public static synchronized void reset() {
    supported = false;
    offeredId = null;
    registeredId = null;
  }

  /** What ADM.isSupported answers. */
  public static synchronized void setSupported(boolean isSupported) {
    supported = isSupported;
  }

  /**
   * The registration id the next startRegister delivers; ADM.getRegistrationId answers it from
   * then on.
   */
  public static synchronized void setRegistrationId(String registrationId) {
    offeredId = registrationId;
  }

  static synchronized boolean isSupported() {
    return supported;
  }

  static synchronized String registeredId() {
    return registeredId;
  }

  static synchronized String takeOfferedId() {
    String id = offeredId;
    offeredId = null;
    if (id != null) {
      registeredId = id;
    }
    return id;
  }
}
