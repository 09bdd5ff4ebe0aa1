/*
 * Starts the Helpshift SDK with the app id and domain from ConfigManager.appConfig, which must
 * already be loaded, and logs either the values used or the failure message.
 */
package com.meldelix.game;

import android.app.Activity;
import android.util.Log;

import com.helpshift.HelpshiftBridge;

public class HelpshiftManager
{

    public static void initialize(Activity callingActivity)
    {
        try
        {
            HelpshiftBridge.install(callingActivity, ConfigManager.appConfig.HelpshiftAppId, ConfigManager.appConfig.HelpshiftDomain);
            Log.d("HelpshiftManager", "Initialized Helpshift with Domain: " + ConfigManager.appConfig.HelpshiftDomain + ", App Id: " + ConfigManager.appConfig.HelpshiftAppId);
        }
        catch(Exception e)
        {
            // The failure is only logged, so the caller's startup goes on without the SDK.
            Log.e("HelpshiftManager", "Failed to initialize Helpshift SDK: " + e.getMessage());
        }
    }

}
