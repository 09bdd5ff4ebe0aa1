/*
 * Static gate over Bugsnag that forwards breadcrumbs, the user name and launch completion, each
 * also logged, once initialize has seen a loaded app config.
 */
package com.meldelix.lh;

import android.content.Context;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.meldelix.game.ConfigManager;

public class CrashReportManager {
  /**
   * Stays false until initialize finds ConfigManager.appConfig set; breadcrumb, user name and
   * load-complete calls do nothing while it is false.
   */
  public static boolean enabled = false;

  public static void initialize(Context context) {
    if (ConfigManager.appConfig != null) {
      enabled = true;
    }
  }

  public static void leaveBreadcrumb(String message) {
    if (enabled) {
      Bugsnag.leaveBreadcrumb(message);
      Log.d("CrashReportsManager", "Left breadcrumb: " + message);
    }
  }

  public static void setUserName(String userName) {
    if (enabled) {
      Bugsnag.setUser(userName, null, null);
      Log.d("CrashReportManager", "Set user name: " + userName);
    }
  }

  public static void setLoadComplete() {
    if (enabled) {
      Bugsnag.markLaunchCompleted();
      Log.d("CrashReportManager", "Load complete");
    }
  }

  /**
   * Has no enabled check, so it calls Bugsnag even before initialize has run.
   */
  public static void setMetadata(String tab, String key, String data) {
    Bugsnag.addMetadata(tab, key, data);
    Log.d("CrashReportManager", "setMetadata: " + tab + " - " + key + " " + data);
  }
}
