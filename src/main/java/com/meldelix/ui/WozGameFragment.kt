package com.meldelix.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.lifecycle.lifecycleScope

import com.bugsnag.android.Bugsnag
import com.bugsnag.android.BugsnagExitInfoPlugin
import com.bugsnag.android.Configuration
import com.bugsnag.android.ExitInfoPluginConfiguration
import com.meldelix.authentication.FacebookService
import com.meldelix.core.platform.DeviceInfo
import com.meldelix.core.thread.WozThreadManager
import com.meldelix.helper.WozDeeplinkHelper
import com.meldelix.helper.WozMemoryHelper
import com.meldelix.helper.WozNativeHelper
import com.meldelix.helper.WozNetworkHelper
import com.meldelix.manager.AppLovinAdsManager
import com.meldelix.manager.ConnectionManager
import com.meldelix.manager.HelpshiftManager
import com.meldelix.manager.KeyStoreManager
import com.meldelix.manager.WozDialogManager
import com.meldelix.notification.WozNotifChannelManager
import com.meldelix.sdk.cxx.CXXContext
import com.meldelix.utils.DeviceInfoUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.cocos2dx.lib.Cocos2dxGameFragment
import org.fmod.FMOD

/**
 * WozGameFragment is a Cocos2dxGameFragment extension
 *
 * Manages Android lifecycle, Native initialization.
 *
 * @see Cocos2dxGameFragment for further lifecycle details or documentation
 */
class WozGameFragment : Cocos2dxGameFragment() {

    companion object {
        private val TAG = "WozGameFragment"
    }

    private var initialized = false
    private val initMutex = Mutex()

    /**
     * -- ACTIVITY LIFECYCLE --
     * Methods in this section are part of the Android Activity lifecycle, in their Fragment approximations.
     **/

    // Activity Initialization

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val startTime = System.currentTimeMillis()

        // Context and APK path are passed to native code synchronously, before any queued task, so
        // native calls made by the init tasks can see them.
        setupCoreConfig()
        WozThreadManager.initialize()
        WozThreadManager.sharedInstance().initAllThreads()

        // Use structured concurrency for initialization
        enqueueTask {
            // Check if already initialized
            if (initialized) {
                return@enqueueTask
            }

            initializeComponents()
            initialized = true
        }

        // This measures only the synchronous part of onCreate. The queued initialization runs
        // later and is not included.
        reportTiming("onCreateTime", startTime)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This shuts down what onCreate and its init task started. If onDestroy runs before that
        // queued task finishes, the task may still be starting them.
        FMOD.close()
        AppLovinAdsManager.destroy()
        WozThreadManager.sharedInstance().destroy()
    }

    // Activity UI Management

    override fun onResume() {
        super.onResume()

        enqueueTask {
            resumeComponents()
        }
    }

    override fun onPause() {
        super.onPause()
        WozNotifChannelManager.cancelAllShowingNotifications()
    }

    override fun onStop() {
        super.onStop()
        WozDialogManager.dismissShowingDialog()
    }

    /**
     * Handles activity results from third-party SDKs.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.handleActivityResult(requestCode, resultCode, data)

        // getInstance() returns null until initFacebookService has run on IO. Until then, results
        // are forwarded only to the second FacebookService.
        FacebookService.getInstance()?.let { fbService ->
            fbService.handleActivityResult(requestCode, resultCode, data)
        }

        com.meldelix.service.FacebookService.onActivityResult(requestCode, resultCode, data)
    }

    // Checks if the launch intent's URI path is a store-open request, sends host, path and query to Cpp if yes,
    // then clears the intent data
    private fun checkDirectStore(data: Uri?) {
        this.activity?.let { activity ->
            activity.intent?.let { intent ->
                data?.let { uri ->
                    if ((uri.path ?: "").contains("store-open")) {
                        val host = uri.host ?: ""
                        val path = uri.path ?: ""
                        val query = uri.query ?: ""
                        WozNativeHelper.safeNativeRequestStore(host,path,query)
                        // Clearing the data stops the store request from being sent again on the
                        // next onResume. resumeComponents calls this on every resume with the same
                        // intent.
                        activity.intent.setData(null);
                    }
                }
            }
        }
    }

    // -- ACTIVITY TASKS --
    // These methods (1) break up monolithic Activity setup/resume code into lightweight
    // and asynchronous subroutines, and (2) wrap code with functions to parameterize
    // debugging, safety, and error tracking.

    /**
     * Queues an asynchronous task with mutex protection to prevent race conditions
     * @param task Suspending function to execute with lock protection
     */
    private fun enqueueTask(task: suspend () -> Unit) {
        lifecycleScope.launch {
            // onCreate and onResume both queue work through this lock, so resumeComponents cannot
            // start until initializeComponents has released it. The same holds when onResume's
            // launch is dispatched before the init task has fully run.
            initMutex.withLock {
                task()
            }
        }
    }


    /* -- INITIALIZATION METHODS -- */

    /* SETUP */
    /**
     * Core game initialization (stores context and APK path)
     */
    private fun setupCoreConfig() {
        this.activity?.let { activity ->
            WozNativeHelper.safeNativeSetContext(activity)
            WozNativeHelper.safeNativeSetApkPath(activity.applicationInfo.sourceDir)
        }
    }

    private suspend fun initializeComponents() = coroutineScope {

        // This returns before anything is launched when the fragment is detached, but
        // `initialized` is still set to true afterwards. Later queued init tasks will not retry.
        val activity = this@WozGameFragment.activity ?: return@coroutineScope

        val appContext = activity.applicationContext

        val operations = listOf(
            // Device Info
            async(Dispatchers.IO) { initDeviceInfo(activity) },
            async(Dispatchers.IO) { withTimeoutOrNull(5000) { DeviceInfoUtils.computeStorageInfo() } },
            async(Dispatchers.IO) { withTimeoutOrNull(5000) { DeviceInfoUtils.fetchAdvertisingInfo() } },
            async(Dispatchers.IO) { withTimeoutOrNull(5000) { DeviceInfoUtils.computeIsTablet() } },

            // Crash Reporting & Native Bridge
            async(Dispatchers.IO) { initBugsnag(activity) },
            async(Dispatchers.IO) { initCXXContext(activity) },

            // UI Managers & Networking
            async(Dispatchers.IO) { initUIManagers(appContext) },
            async(Dispatchers.IO) { sendNetworkProxySettings(appContext) },

            // Audio Dependencies
            async(Dispatchers.Main) { initializeFMOD(activity) }
        )

        // Wait for all operations to complete or fail
        operations.awaitAll()

        Log.i(TAG, "All background operations completed")

        onInitializationComplete()
    }

    private suspend fun resumeComponents() = coroutineScope {

        val activity = this@WozGameFragment.activity ?: return@coroutineScope

        val appContext = activity.applicationContext
        // Read before the deeplink handler, which may clear the intent data.
        val storeUri = activity.intent?.data

        val operations = listOf(
            // Runtime Monitoring
            async(Dispatchers.IO) { ConnectionManager.checkConnectivity() },
            async(Dispatchers.IO) { sendNetworkProxySettings(appContext) },

            // Deeplink Initialization
            async(Dispatchers.IO) { WozDeeplinkHelper.handleNotifications(activity.intent) }
        )

        // Wait for all operations to complete or fail
        operations.awaitAll()

        Log.i(TAG, "All background operations resumed")

        // Reading and changing activity.intent happens on the main thread, after the deeplink
        // handler above has already read that same intent.
        withContext(Dispatchers.Main) {
            checkDirectStore(storeUri)
        }
    }

    /* DEVICE HARDWARE & NETWORKING */
    /**
     * Collects device information.
     * No timeout protection.
     */
    private fun initDeviceInfo(activity: Activity) {
        try {
            Log.i(TAG, "Initializing DeviceInfo")
            DeviceInfoUtils.initialize()
            DeviceInfo.initialize(activity.applicationContext, activity)
        } catch (t: Throwable) {
            Log.e(TAG, "DeviceInfo init failed", t)
        }
    }

    /**
     * Forwards Android network proxy configuration to libcurl.
     * Requires appContext for network configuration access. No timeout protection.
     */
    private fun sendNetworkProxySettings(appContext: Context) {
        try {
            WozNetworkHelper.sendAndroidProxySettingsToCurl(appContext)
        } catch (t: Throwable) {
            Log.e(TAG, "Network proxy failed", t)
        }
    }

    /* AUDIO DEPENDENCIES */
    /**
     * Initializes FMOD audio engine.
     * No timeout protection.
     */
    private fun initializeFMOD(activity: Activity) {
        try {
            FMOD.init(activity)
            Log.i(TAG, "FMOD initialized successfully")
        } catch (t: Throwable) {
            Log.w(TAG, "FMOD initialization failed", t)
        }
    }

    /* CRASH REPORTING & NATIVE BRIDGE */
    /**
     * Initializes BugSnag for crash reporting and error tracking.
     * No timeout protection.
     */
    private fun initBugsnag(activity: Activity) {
        try {
            val config = Configuration.load(activity)

            // The Bugsnag exit-info plugin reads ApplicationExitInfo, which exists only from API
            // 30 (R). On older devices Bugsnag starts without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val exitInfoConfig = ExitInfoPluginConfiguration().apply {
                    disableProcessStateSummaryOverride = false
                    includeLogcat = true
                    listOpenFds = true
                }
                config.addPlugin(BugsnagExitInfoPlugin(exitInfoConfig))
            }
            // A value of 0 passed to Bugsnag's launchDurationMillis turns off its automatic end of
            // the launch period.
            config.launchDurationMillis = 0

            Bugsnag.start(activity, config)

        } catch (t: Throwable) {
            Log.e(TAG, "Bugsnag init failed", t)
        }
    }

    /**
     * Initializes the C++ context bridge between Java and native game code.
     * No timeout protection.
     */
    private fun initCXXContext(activity: Activity) {
        try {
            CXXContext.createCXXContext(activity)
        } catch (t: Throwable) {
            Log.e(TAG, "CXXContext init failed", t)
        }
    }

    /* UI MANAGERS */
    /**
     * Initializes game UI managers for keystore, Facebook integration, and HelpShift support.
     * Blocking initialization with appContext access.
     */    private fun initUIManagers(appContext: Context) {
        try {
            // Block store is restored before session data, and both run before Facebook and
            // Helpshift start. A throw here skips those two services, because they run in the same
            // try.
            KeyStoreManager.restoreFromBlockStore()
            KeyStoreManager.restoreSessionData()

            initFacebookService(appContext)
            initHelpshiftManager()

        } catch (t: Throwable) {
            Log.e(TAG, "UI managers init failed", t)
        }
    }

    private fun initFacebookService(appContext: Context) {
        try {
            FacebookService(appContext)
            com.meldelix.service.FacebookService.initialize()
        } catch (t: Throwable) {
            Log.e(TAG, "Facebook init failed", t)
        }
    }

    private fun initHelpshiftManager() {
        try {
            HelpshiftManager.initialize()
        } catch (t: Throwable) {
            Log.e(TAG, "HelpshiftManager init failed", t)
        }
    }


    /**
     * Logs initialization completion and, in dev builds, starts polling for memory pressure
     */
    private fun onInitializationComplete() {
        Log.i(TAG, "Activity initialization complete")

        // Memory pressure polling for dev builds, excluding Amazon builds
        val buildType = "live".lowercase()
        if (buildType.contains("dev") && !buildType.contains("amazon")) {
            // The loop stops when the view lifecycle ends or when the fragment loses its context.
            // It polls every 30 s, so it makes roughly 120 calls an hour while running.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                while (isActive) {
                    val ctx = context ?: break
                    WozMemoryHelper.checkSystemPressure(ctx)
                    delay(30_000L)
                }
            }
        }
    }

    /**
     * Reports timing data to native analytics and logs to Android system.
     * @param cat Category name for the timing metric
     * @param startTime Start time in milliseconds to calculate duration
     * @return Next start time for chaining timing measurements
     */
    private fun reportTiming(cat: String, startTime: Long): Long {
        val endTime = System.currentTimeMillis()
        val timeSpent = endTime - startTime
        Log.w("Timer", "$cat Time = $timeSpent")

        WozNativeHelper.safeNativeCounterStats(
            "game_stats", 1, "create_timer", cat, "$timeSpent", "", "", ""
        )

        // For example, with startTime 1000 and a current time of 1250, the value 250 is reported
        // and 1250 is returned as the next start.
        return endTime
    }
}
