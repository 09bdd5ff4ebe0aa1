/*
 * Sets up the application process: onCreate runs manager setup, the Amazon IAP check, external SDK
 * setup and Firebase Remote Config in that order inside one try block. After that block it
 * registers a process-wide observer that starts and stops the Google Play billing connection
 * check. The Remote Config flag is kept in the companion object and read through a static getter.
 * The class also supplies WorkManager's configuration, whose error handler deletes WorkManager's
 * database and initializes it again with defaults.
 */
package com.meldelix

import android.content.Context
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.meldelix.helper.WozContextHelper
import com.meldelix.manager.ConnectionManager
import com.meldelix.manager.CrashReportManager
import com.meldelix.payments.GooglePlayBilling
import com.meldelix.payments.iap.AmazonIapAdapter
import com.meldelix.tracker.InstallTrackerManager

class WozApp:MultiDexApplication(),
       LifecycleObserver,
       Configuration.Provider {

    /**
     * Initialize External SDKs
     */
    private fun initExternalSDKs() {
        Log.i(TAG, "Initializing External SDKs")
        InstallTrackerManager.initializeExternalSDKs()
    }

     /**
     * Initialize Firebase Remote Config
     */
    private fun initFirebaseRemoteConfig() {
        // With the branch string "live", inLiveProd is true, so the fetch interval is 3600 seconds
        // and the live flag key is read.
        val binaryReleaseBranch: String = "live".lowercase()
        val inLiveProd = binaryReleaseBranch.contains("live")

        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings =
            FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(if (inLiveProd) 3600 else 150)
                .build()
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        // fetchAndActivate runs asynchronously, so the getBoolean below reads the values already
        // active, which are either those activated by an earlier fetch or the defaults.
        firebaseRemoteConfig.fetchAndActivate()

        val enableNativeLoadV2Key:String = if (inLiveProd) "enable_native_load_v6_live" else "enable_native_load_v2_staging"
        enableNativeLoadV2 = firebaseRemoteConfig.getBoolean(enableNativeLoadV2Key)
    }

    companion object {
        private val TAG = WozApp::class.java.simpleName

        // Remote Config flag, read once during app initialization
        private var enableNativeLoadV2: Boolean = false

        /**
         * Lets Java callers use WozApp.isEnableNativeLoadV2() statically; it returns false until
         * initFirebaseRemoteConfig has run, and stays false if an earlier step in onCreate throws.
         */
        @JvmStatic
        fun isEnableNativeLoadV2(): Boolean {
            return enableNativeLoadV2
        }
    }

    /**
     * Initialize Amazon IAP
     */
    private fun initializeAmazonIAP() {
        val binaryReleaseBranch: String = "live".lowercase()
        // Amazon IAP is initialized only when the branch string contains "amazon".
        val inAncProd = binaryReleaseBranch.contains("amazon")

        if (inAncProd) {
            Log.i(TAG, "Initializing Amazon IAP")
            AmazonIapAdapter.initialize(this);
        }
    }

    /**
     * Initialize app-wide managers
     */
    private fun initializeManagers() {

        Log.i(TAG, "Initializing WozContextHelper")
        WozContextHelper.init(this);

        // Initialize Crash Reporting
        Log.i(TAG, "Initializing CrashReportManager")
        CrashReportManager.initialize()

        // Initialize connection monitoring
        Log.i(TAG, "Initializing ConnectionManager")
        ConnectionManager.initialize()

        // Log initial connection state
        Log.i(TAG, "ConnectionManager initialized - isConnected: ${ConnectionManager.isConnected()}")


    }

    /**
     * WorkManager calls this as the Configuration.Provider when it initializes on demand, and it
     * logs at INFO level and above.
     */
    override fun getWorkManagerConfiguration(): Configuration {
        return Configuration.Builder()
            .setMinimumLoggingLevel(android.util.Log.INFO)
            .setInitializationExceptionHandler {
                // Removes the database named by WorkManagerImpl's simple class name before
                // WorkManager is initialized again with a default configuration.
                this.deleteDatabase(WorkManagerImpl::class.java.simpleName)
                getSharedPreferences(WorkManagerImpl::class.java.simpleName, Context.MODE_PRIVATE)
                    ?.let { sharedPrefs ->
                        sharedPrefs.edit()?.let { editor ->
                            editor.apply()
                        }
                    }
                WorkManager.initialize(
                    this,
                    Configuration.Builder().build())
            }
            .build()
    }

    override fun onCreate() {
        super.onCreate()

        // An exception from any step stops the steps after it, and it is only logged, so the app
        // keeps running. The observer below is registered in either case.
        try {
            Log.i(TAG, "Starting app-wide initialization")

            // Initialize managers
            initializeManagers()

            // Initialize Amazon IAP
            initializeAmazonIAP()

            // Initialize External SDKs
            initExternalSDKs()

            // Initialize Firebase Remote Config
            initFirebaseRemoteConfig()

            Log.i(TAG, "App-wide initialization complete")
        } catch (e: Exception) {
            Log.e(TAG, "App initialization failed", e)
        }

        // ProcessLifecycleOwner reflects the state of the whole app (all activities),
        // so the billing check runs while any activity is started.
        ProcessLifecycleOwner.get().lifecycle.addObserver(BillingLifecycleObserver())
    }

    /**
     * Only onStart and onStop do work: the billing connection check starts when the app comes to
     * the foreground and stops when it leaves. The other overrides only call super.
     */
    private class BillingLifecycleObserver : DefaultLifecycleObserver {
        override fun onCreate(owner: LifecycleOwner) {
            super.onCreate(owner)
        }

        override fun onStart(owner: LifecycleOwner) {
            GooglePlayBilling.startBillingConnectionCheck()
        }

        override fun onResume(owner: LifecycleOwner) {
            super.onResume(owner)
        }

        override fun onPause(owner: LifecycleOwner) {
            super.onPause(owner)
        }

        override fun onStop(owner: LifecycleOwner) {
            GooglePlayBilling.stopBillingConnectionCheck()
        }

        override fun onDestroy(owner: LifecycleOwner) {
            super.onDestroy(owner)
        }
    }
}
