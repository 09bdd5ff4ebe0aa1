/*
 * Answers whether a runtime permission is held, either by asking the platform or by reading a
 * request's grant results.
 */
package com.meldelix.core.util;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class PermissionUtil {

  public static boolean isAllowedToRequestPermission() {
    return true;
  }

  public static boolean isPermissionGranted(
      Context applicationContext,
      String permissionName) {
    // Checks against the application context taken from the context passed in.
    return ContextCompat.checkSelfPermission(applicationContext.getApplicationContext(), permissionName) == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean isPermissionGranted(int[] grantResults) {
    // Only the first result is read, and an empty array gives false.
    return (grantResults.length > 0) &&
        (grantResults[0] == PackageManager.PERMISSION_GRANTED);
  }
}
