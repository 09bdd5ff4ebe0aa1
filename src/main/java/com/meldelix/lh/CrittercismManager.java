/*
 * Sends breadcrumbs and user identifiers to Crashlytics and echoes each one to the debug log, but
 * only after initialize has seen a non-null ConfigManager.appConfig; any call made before that is
 * dropped.
 */
package com.meldelix.lh;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.meldelix.game.ConfigManager;

public class CrittercismManager {

	public static boolean enabled = false;

	/**
	 * The context is not read. Nothing here sets enabled back to false, so one successful call
	 * keeps reporting on.
	 */
	public static void initialize(Context context) {
		if(ConfigManager.appConfig != null) {
			enabled = true;
		}
	}

	public static void leaveBreadcrumb(String breadcrumb) {
		if (enabled) {
			Crashlytics.log(breadcrumb);
			Log.d("CrashlyticsManager", "Left breadcrumb: " + breadcrumb);
		}
	}

	public static void setUserName(String userName) {
		if (enabled) {
			Crashlytics.setUserIdentifier(userName);
			Log.d("CrashlyticsManager", "Set user name: " + userName);
		}
	}

}
