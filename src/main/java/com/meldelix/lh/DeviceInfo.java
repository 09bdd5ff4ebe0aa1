/*
 * Answers questions about the device: OS version, ids, name, carrier, radio type and screen shape.
 * initialize must run before the other methods, because it stores the context that the id and
 * telephony lookups use and captures the display metrics that getAspectRatio and isTablet read.
 * The metrics are read once, so later orientation or display changes are not seen.
 */
package com.meldelix.lh;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class DeviceInfo {
  private static DisplayMetrics metrics;
  private static Context context;

  public static void initialize(Context con) {
    context = con;
    // Captured once at initialize, so width and height follow the orientation at that moment:
    // 1080x1920 portrait gives an aspect ratio of 0.5625, the same screen in landscape 1.78.
    metrics = new DisplayMetrics();
    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    display.getMetrics(metrics);
  }

  public static String getOSVersion() {
    return Build.VERSION.RELEASE;
  }

  public static double getAspectRatio() {
    double displayWidth = metrics.widthPixels;
    double displayHeight = metrics.heightPixels;

    // Returns 0 rather than dividing by zero when no height was captured.
    if (displayHeight == 0) {
      return 0;
    } else {
      return displayWidth / displayHeight;
    }
  }

  public static String getDeviceId() {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public static String getAdvertId() {
    try {
      // Any failure, including Play services being unavailable, falls back to ANDROID_ID, so the
      // result may be either kind of id.
      return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
    } catch (Exception e) {
      return Settings.Secure.getString(context.getContentResolver(),
          Settings.Secure.ANDROID_ID);
    }
  }

  public static String getDeviceName() {
    return android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL;
  }

  public static String getCarrierName() {
    String carrierName = "No Carrier";
    TelephonyManager tm;

    try {
      tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
      // "No Carrier" is returned only when this lookup throws; otherwise the operator name is
      // returned as the TelephonyManager reports it.
      carrierName = tm.getNetworkOperatorName();
    } catch (Exception e) {
      //TelephonyManager not supported
    }

    return carrierName;
  }

  public static int getDeviceType() {
    // 0 == no phone radio
    // 1 == any phone radio
    // -1 = error
    int deviceType = -1;
    TelephonyManager tm;

    try {
      tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
      // Every phone type other than PHONE_TYPE_NONE, for example GSM or CDMA, maps to 1; -1
      // remains only if the service lookup throws.
      int phoneType = tm.getPhoneType();

      if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
        deviceType = 0;
      } else {
        deviceType = 1;
      }
    } catch (Exception e) {
      //TelephonyManager not supported
    }

    return deviceType;
  }

  public static boolean isTablet() {
    // A screen diagonal of 6 inches or more counts as a tablet
    float widthInches = metrics.widthPixels / metrics.xdpi;
    // Pixels divided by pixels-per-inch give physical inches: 1080x1920 at 440 dpi is about 2.45
    // by 4.36 inches, a 5.0 inch diagonal and not a tablet; 1600x2560 at 320 dpi is 5 by 8 inches,
    // about 9.4, and is a tablet.
    float heightInches = metrics.heightPixels / metrics.ydpi;
    double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));

    return diagonalInches >= 6.0;
  }

  public static String getManufacturer() {
    return android.os.Build.MANUFACTURER;
  }
}
