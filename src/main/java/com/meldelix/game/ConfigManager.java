/*
 * Holds one process-wide AppConfig in a static field and routes name-based lookups to it.
 * initialize must run before any getter; until then each getter logs an error and returns null, 0
 * or false, and setApplicationName is ignored.
 */
package com.meldelix.game;

import android.content.Context;
import android.util.Log;

public class ConfigManager {
    static public AppConfig appConfig;
    public static String MainActivityClassName = "";

    /**
     * Each call builds a new AppConfig from the manifest, replacing the previous one and dropping
     * any name set through setApplicationName.
     */
    public static void initialize(Context applicationContext) {
        appConfig = new AppConfig(applicationContext);
    }

    public static boolean isInitialized() {
        // This is true once initialize has run, even if the meta-data could not be read, because
        // AppConfig's constructor still completes in that case.
        return appConfig != null;
    }

    public static void setApplicationName(String name) {
        if(appConfig != null) {
            appConfig.setApplicationName(name);
        }
    }

    public static String getAppConfigProperty(String property) {
        if (appConfig != null) {
            return appConfig.getProperty(property);
        }
        else {
            Log.e("ConfigManager", "App Config does not exist!");
            return null;
        }
    }

    public static int getAppConfigPropertyInt(String property) {
        if (appConfig != null) {
            return appConfig.getPropertyInt(property);
        }
        else {
            Log.e("ConfigManager", "App Config does not exist!");
            return 0;
        }
    }

    public static boolean getAppConfigPropertyBoolean(String property) {
        if (appConfig != null) {
            return appConfig.getPropertyBoolean(property);
        }
        else {
            Log.e("ConfigManager", "App Config does not exist!");
            return false;
        }
    }

    public static String[] getAppConfigPropertyArray(String property) {
        if (appConfig != null) {
            return appConfig.getPropertyArray(property);
        }
        else {
            Log.e("ConfigManager", "App Config does not exist!");
            return null;
        }
    }
}
