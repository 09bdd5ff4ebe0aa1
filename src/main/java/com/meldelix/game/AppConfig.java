/*
 * Loads the game's build settings once from the manifest's application meta-data into public
 * fields, and lets other code read any of them by field name. The constructor looks up each key as
 * this class's package name plus a dot plus the field name, then reads the version name
 * separately. The typed getters use reflection on the declared fields, so a lookup name must match
 * a field name exactly. ConfigManager keeps the single shared instance and forwards lookups here.
 */
package com.meldelix.game;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * This class sets its fields only in the constructor, apart from AppName through
 * setApplicationName. Other code may read them directly, as AppsFlyerAttributionManager does with
 * Live, or by name through the getters below.
 */
public class AppConfig {

    /// Application Build Information
    public boolean Production; // Whether or not this is a live/production build
    public String MecoSkuId;
    /**
     * Held as text. Android parses a manifest value written only with digits as an integer, and
     * Bundle.getString then returns null for it, so entries read as strings need a non-numeric
     * value or a string resource.
     */
    public String StartingCredits;
    public String AppName;
    public String AssetsURL;
    /**
     * This is not a manifest string: the entry holds the id of a string-array resource, and this
     * field gets that array's items.
     */
    public String[] ZRuntimeUrls;
    public String ZRuntimeHash;
    public String ZRuntimeClient;
    public String ServerHostname;
    public String EconomyReceiptKey;

    /// Facebook Configuration
    public String FacebookAppId;  // Facebook Application ID
    public String FacebookAppURL; // Facebook Application URL
    public String FacebookNamespace; // Facebook Namespace

    public String LeaderboardName; // In-Game Leaderboard Name

    public String MeldelixAppId; // Meldelix Application ID
    public String SplunkURL; // Splunk URL

    public String AppStore;   // Application Store
    public String AppStoreId; // Application Store ID

    public String CrashReporterId;

    public String GCMSenderId; // Google Cloud Messaging sender ID
    public String ADMSenderId; // Amazon Device Messaging sender ID

    /// Adjust.com tracking
    public String AdjustSDKAppId;
    public String AdjustEventFTUE;
    public String AdjustEventReg;
    public String AdjustEventIAP;
    public String AdjustEventOpen;
    public String AdjustEventNewDeviceId; 
    public String AdjustEventGameUpdated;
    public String AdjustEventLevel15;
    public String AdjustEventLevel30;
    public String AdjustEventLevel50;
    public String AdjustEventLevel100;
    public String AdjustEventLevel150;
    /**
     * AdjustSecretId and the four AdjustInfo values below come from Bundle.getInt, so an absent
     * entry, or one not stored as an integer, leaves 0.
     */
    public int AdjustSecretId;
    public int AdjustInfo1;
    public int AdjustInfo2;
    public int AdjustInfo3;
    public int AdjustInfo4;

    /// Customer service URL
    public String CustomerServiceUrl;

    /// Android Bundle Identifier version
    public String BundleVersion;

    public String SkuId;

    public String HelpshiftDomain;
    public String HelpshiftAppId;
    public String HelpshiftAppTag;
    public String HelpshiftLinkedVIPSection;
    public String HelpshiftCardCollectionsSection;
    public String HelpshiftNetworkAchievements;
    public String HelpshiftClubsFAQ;
    public String HelpshiftClubsSection;
    public String HelpshiftRainbowRush;
    public String HelpshiftPet;
    public String HelpshiftBoardGame;
    public String HelpshiftDCV4;
    public String HelpshiftPrestige;
    public String HelpshiftScratcherOdds;
    public String HelpshiftMinigameOdds;
    public String HelpshiftCardPackPrizeOdds;
    public String HelpshiftPickGameEvent;
    public String HelpshiftIdleGame;
    public String HelpshiftPremiumCurrency;
    public String HelpshiftWickedTower;
    public String HelpshiftCurrencyPass;
    public String HelpshiftGlindasJackpotWheel;
    public String GoldenTicketWinnersURL;

    /**
     * Package-private, so callers reach it through ConfigManager.setApplicationName. It replaces
     * the manifest's AppName in this instance only, and a new AppConfig reads the manifest value
     * again.
     */
    void setApplicationName(String name) {
        AppName = name;
    }

    /// The filename of the product catalog file
    public String CatalogFileName;

    /// Whether this is a live build
    public boolean Live;

    /// AppsFlyer Tracking
    public String AppsFlyerDevKey;

    /// Helium Ad SDK 
    public String HeliumAdAppID;
    public String HeliumAdAppSignature;

    /// Meldelix ad slots and AdColony zones (AdDelegate)
    public String AdSlotMeldelixOOC;
    /**
     * These ad slot and zone ids are plain strings read with getString, so an absent key leaves
     * null.
     */
    public String AdSlotMeldelixLobby;
    public String AdSlotMeldelixMoreGames;
    public String AdColonyAppId;
    public String AdColonyOOCZoneId;
    public String AdColonyLobbyZoneId;
    public String AdColonyDialogZoneId;
    public String AdColonyBuyPageZoneId;

    /// Server that keeps the anonymous account mapping (AnonymousAuth)
    public String ZidServerURL;
    
    /**
     * All reading happens here, once per instance, and nothing is reloaded later; a fresh manifest
     * read needs a new AppConfig, which ConfigManager.initialize builds.
     */
    public AppConfig(Context ctx)
    {
        try {
            // GET_META_DATA is what fills ai.metaData; without the flag the bundle comes back null
            // and every key below is skipped.
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            // With no meta-data bundle every field keeps its Java default (null, false or 0),
            // while BundleVersion is still read by the second try block.
            if (ai.metaData != null) {
                // Every key is prefixed with this class's package name, so a manifest entry must
                // be named like "com.meldelix.game.AppName". Moving this class to another package
                // changes every key it looks up.
                String pkgName = this.getClass().getPackage().getName();

                // getBoolean returns false for an absent key, so a manifest without this entry is
                // treated as non-production.
                Production = ai.metaData.getBoolean(pkgName + ".Production");
                MecoSkuId = ai.metaData.getString(pkgName + ".MecoSkuId");
                AppName = ai.metaData.getString(pkgName + ".AppName");
                AssetsURL = ai.metaData.getString(pkgName + ".AssetsURL");
                // The entry must be a resource reference. An absent key gives id 0, getStringArray
                // then throws Resources.NotFoundException, and since only NameNotFoundException is
                // caught below, the constructor itself throws.
                ZRuntimeUrls = ctx.getResources().getStringArray(ai.metaData.getInt(pkgName + ".ZRuntimeUrls"));
                ZRuntimeHash = ai.metaData.getString(pkgName + ".ZRuntimeHash");
                ZRuntimeClient = ai.metaData.getString(pkgName + ".ZRuntimeClient");
                ServerHostname = ai.metaData.getString(pkgName + ".ServerHostname");
                EconomyReceiptKey = ai.metaData.getString(pkgName + ".EconomyReceiptKey");
                FacebookAppId = ai.metaData.getString(pkgName + ".FacebookAppId");
                FacebookAppURL = ai.metaData.getString(pkgName + ".FacebookAppURL");
                FacebookNamespace = ai.metaData.getString(pkgName + ".FacebookNamespace");
                LeaderboardName = ai.metaData.getString(pkgName + ".LeaderboardName");
                MeldelixAppId = ai.metaData.getString(pkgName + ".MeldelixAppId");
                SplunkURL = ai.metaData.getString(pkgName + ".SplunkURL");
                AppStoreId = ai.metaData.getString(pkgName + ".AppStoreId");
                AppStore = ai.metaData.getString(pkgName + ".AppStore");
                CrashReporterId = ai.metaData.getString(pkgName + ".CrashReporterId");
                GCMSenderId = ai.metaData.getString(pkgName + ".GCMSenderId");
                ADMSenderId = ai.metaData.getString(pkgName + ".ADMSenderId");
                AdjustSDKAppId = ai.metaData.getString(pkgName + ".AdjustSDKAppId");
                AdjustEventFTUE = ai.metaData.getString(pkgName + ".AdjustEventFTUE");
                AdjustEventReg = ai.metaData.getString(pkgName + ".AdjustEventReg");
                AdjustEventIAP = ai.metaData.getString(pkgName + ".AdjustEventIAP");
                AdjustEventOpen = ai.metaData.getString(pkgName + ".AdjustEventOpen");
                AdjustEventNewDeviceId = ai.metaData.getString(pkgName + ".AdjustEventNewDeviceId");
                AdjustEventGameUpdated = ai.metaData.getString(pkgName + ".AdjustEventGameUpdated");
                AdjustEventLevel15 = ai.metaData.getString(pkgName + ".AdjustEventLevel15");
                AdjustEventLevel30 = ai.metaData.getString(pkgName + ".AdjustEventLevel30");
                AdjustEventLevel50 = ai.metaData.getString(pkgName + ".AdjustEventLevel50");
                AdjustEventLevel100 = ai.metaData.getString(pkgName + ".AdjustEventLevel100");
                AdjustEventLevel150 = ai.metaData.getString(pkgName + ".AdjustEventLevel150");
                AdjustSecretId = ai.metaData.getInt(pkgName + ".AdjustSecretId");
                AdjustInfo1 = ai.metaData.getInt(pkgName + ".AdjustInfo1");
                AdjustInfo2 = ai.metaData.getInt(pkgName + ".AdjustInfo2");
                AdjustInfo3 = ai.metaData.getInt(pkgName + ".AdjustInfo3");
                AdjustInfo4 = ai.metaData.getInt(pkgName + ".AdjustInfo4");
                CustomerServiceUrl = ai.metaData.getString(pkgName + ".CustomerServiceUrl");
                SkuId = ai.metaData.getString(pkgName + ".SkuId");
                StartingCredits = ai.metaData.getString(pkgName + ".StartingCredits");

                HelpshiftDomain = ai.metaData.getString(pkgName + ".HelpshiftDomain");
                HelpshiftAppId = ai.metaData.getString(pkgName + ".HelpshiftAppId");
                HelpshiftAppTag = ai.metaData.getString(pkgName + ".HelpshiftAppTag");
                HelpshiftLinkedVIPSection = ai.metaData.getString(pkgName + ".HelpshiftLinkedVIPSection");
                HelpshiftCardCollectionsSection = ai.metaData.getString(pkgName + ".HelpshiftCardCollectionsSection");

                HelpshiftNetworkAchievements = ai.metaData.getString(pkgName + ".HelpshiftNetworkAchievements");
                HelpshiftClubsFAQ = ai.metaData.getString(pkgName + ".HelpshiftClubsFAQ");
                HelpshiftClubsSection = ai.metaData.getString(pkgName + ".HelpshiftClubsSection");
                HelpshiftRainbowRush = ai.metaData.getString(pkgName + ".HelpshiftRainbowRush");
                HelpshiftPet = ai.metaData.getString(pkgName + ".HelpshiftPet");
                HelpshiftBoardGame = ai.metaData.getString(pkgName + ".HelpshiftBoardGame");
                HelpshiftDCV4 = ai.metaData.getString(pkgName + ".HelpshiftDCV4");
                HelpshiftPrestige = ai.metaData.getString(pkgName + ".HelpshiftPrestige");
                HelpshiftScratcherOdds = ai.metaData.getString(pkgName + ".HelpshiftScratcherOdds");
                HelpshiftMinigameOdds = ai.metaData.getString(pkgName + ".HelpshiftMinigameOdds");
                HelpshiftCardPackPrizeOdds = ai.metaData.getString(pkgName + ".HelpshiftCardPackPrizeOdds");
                HelpshiftPickGameEvent = ai.metaData.getString(pkgName + ".HelpshiftPickGameEvent");
                HelpshiftIdleGame = ai.metaData.getString(pkgName + ".HelpshiftIdleGame");
                HelpshiftPremiumCurrency = ai.metaData.getString(pkgName + ".HelpshiftPremiumCurrency");
                HelpshiftWickedTower = ai.metaData.getString(pkgName + ".HelpshiftWickedTower");
                HelpshiftCurrencyPass = ai.metaData.getString(pkgName + ".HelpshiftCurrencyPass");
                HelpshiftGlindasJackpotWheel = ai.metaData.getString(pkgName + ".HelpshiftGlindasJackpotWheel");

                GoldenTicketWinnersURL = ai.metaData.getString(pkgName + ".GoldenTicketWinnersURL");

                CatalogFileName = ai.metaData.getString(pkgName + ".CatalogFileName");

                // Defaults to false when absent; AppsFlyerAttributionManager then turns on its
                // debug logging and tags events with the sandbox environment.
                Live = ai.metaData.getBoolean(pkgName + ".Live");

                AppsFlyerDevKey = ai.metaData.getString(pkgName + ".AppsFlyerDevKey");

                /// Helium Ad SDK
                HeliumAdAppID = ai.metaData.getString(pkgName + ".HeliumAdAppID");
                HeliumAdAppSignature = ai.metaData.getString(pkgName + ".HeliumAdAppSignature");                

                AdSlotMeldelixOOC = ai.metaData.getString(pkgName + ".AdSlotMeldelixOOC");
                AdSlotMeldelixLobby = ai.metaData.getString(pkgName + ".AdSlotMeldelixLobby");
                AdSlotMeldelixMoreGames = ai.metaData.getString(pkgName + ".AdSlotMeldelixMoreGames");
                AdColonyAppId = ai.metaData.getString(pkgName + ".AdColonyAppId");
                AdColonyOOCZoneId = ai.metaData.getString(pkgName + ".AdColonyOOCZoneId");
                AdColonyLobbyZoneId = ai.metaData.getString(pkgName + ".AdColonyLobbyZoneId");
                AdColonyDialogZoneId = ai.metaData.getString(pkgName + ".AdColonyDialogZoneId");
                AdColonyBuyPageZoneId = ai.metaData.getString(pkgName + ".AdColonyBuyPageZoneId");

                ZidServerURL = ai.metaData.getString(pkgName + ".ZidServerURL");
                                
            } else {
                // The object is still built with default fields, so ConfigManager.isInitialized
                // reports true even though nothing was loaded.
                Log.e("AppConfig", "Failed to find app info meta data!");
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // Thrown by getApplicationInfo before any field is read, so all meta-data fields stay
            // at their defaults.
            Log.e("AppConfig", e.toString());
        }
        
        try {
            // Kept in its own try so the version name is read even when the meta-data step failed;
            // any failure here leaves BundleVersion null.
            BundleVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0 ).versionName;
        }
        catch (Exception e) {
            Log.e("AppConfig", e.toString());
        }        
    }

    /// Return Application configuration property with a given name
    public String getProperty(String name)
    {
        try {
            // getDeclaredField matches the exact, case-sensitive name of a field of this class.
            // For example "AppName" returns the loaded name, while "appName" throws
            // NoSuchFieldException and ends in null.
            Field field = this.getClass().getDeclaredField(name);
            try {
                // The named field must be a String. Naming the boolean Live or the String[]
                // ZRuntimeUrls makes this cast throw ClassCastException, which is not caught here
                // and reaches the caller.
                return (String)field.get(this);
            }
            catch (IllegalAccessException e) {
                Log.e("AppConfig", e.toString());
            }
        }
        catch (NoSuchFieldException e) {
            Log.e("AppConfig", e.toString());
        }

        // A null here cannot be told apart from a known field whose manifest entry was missing.
        return null;
    }

    /**
     * Same lookup as getProperty, for boolean fields such as Production or Live; Field.get boxes
     * the primitive and the cast unboxes it. An unknown name returns false, the same as an unset
     * flag.
     */
    public boolean getPropertyBoolean(String name)
    {
        try {
            Field field = this.getClass().getDeclaredField(name);
            try {
                return (Boolean)field.get(this);
            }
            catch (IllegalAccessException e) {
                Log.e("AppConfig", e.toString());
            }
        }
        catch (NoSuchFieldException e) {
            Log.e("AppConfig", e.toString());
        }

        return false;
    }

    /**
     * Same lookup for int fields; for example getPropertyInt("AdjustInfo1") returns that field's
     * value. An unknown name returns 0, like an absent manifest entry.
     */
    public int getPropertyInt(String name)
    {
        try {
            Field field = this.getClass().getDeclaredField(name);
            try {
                return (Integer)field.get(this);
            }
            catch (IllegalAccessException e) {
                Log.e("AppConfig", e.toString());
            }
        }
        catch (NoSuchFieldException e) {
            Log.e("AppConfig", e.toString());
        }

        return 0;
    }

    /**
     * ZRuntimeUrls is the only String[] field, so it is the one useful name here. The array
     * returned is the one this object holds, so changing its items changes what later callers see.
     */
    public String[] getPropertyArray(String name) {
        try {
            Field field = this.getClass().getDeclaredField(name);
            try {
                return (String[])field.get(this);
            } catch (IllegalAccessException e) {
                Log.e("AppConfig", e.toString());
            }
        } catch (NoSuchFieldException e) {
            Log.e("AppConfig", e.toString());
        }

        return null;
    }
}
