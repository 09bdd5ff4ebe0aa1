/*
 * Hosts the game in a Cocos2dx activity and keeps the AndroidX splash screen up until the game
 * reports it is ready. One AtomicBoolean starts true and is shared: the splash keep-on-screen
 * condition and isGameReadyToShow both read it, and onGameReadyToShow clears it. The static
 * onGameReady reaches the activity through WozContextHelper, which onCreate registers after
 * installing the splash. Both fragments are lazy, so the base class gets the same instance on
 * every call.
 */
package com.meldelix.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.meldelix.helper.WozContextHelper
import com.meldelix.helper.WozNativeHelper
import com.meldelix.helper.WozPermissionHelper
import com.meldelix.manager.CrashReportManager
import com.meldelix.wizardofoz.R
import java.util.concurrent.atomic.AtomicBoolean
import org.cocos2dx.lib.Cocos2dxContextHelper
import org.cocos2dx.lib.Cocos2dxLoadingFragment
import org.cocos2dx.lib.Cocos2dxV2Activity

class WozMainActivity : Cocos2dxV2Activity(), WozPermissionHelper.PermissionCallback {

    companion object {
        /**
         * JvmStatic exposes this as a plain static method, and the work is posted to the UI
         * thread; if no main activity is registered, nothing happens.
         */
        @JvmStatic
        fun onGameReady() {
            Cocos2dxContextHelper.runOnUiThread {
                WozContextHelper.getMainActivity()?.onGameReadyToShow()
            }
        }
    }

    // Lazy initialization - only created when first accessed
    private val mLoadingFragment by lazy {
        Cocos2dxLoadingFragment(
            nativeLibs = arrayOf("bugsnag-ndk", "fmod", "MyGame"),
            splashBgResId = R.drawable.splash_image,
            onNativeLibsLoaded = {
                // Notify the native side that the app is ready
                WozNativeHelper.markReady()
            },
            onMessageReported = { message ->
                CrashReportManager.leaveBreadcrumb(message, shouldEnqueue = true)
            }
        )
    }
    // Lazy initialization - only created when first accessed
    private val mGameFragment by lazy { WozGameFragment() }

    // AndroidX SplashScreen integration
    // Start with splash screen visible (true = keep on screen)
    private val mKeepSplashScreen = AtomicBoolean(true)

    private fun setupSplashScreen() {
        // Only for API 33+
        if (Build.VERSION.SDK_INT < 33) {
            return
        }

        // Intercept splash screen - it stays visible until onGameReadyToShow() is called
        val splashScreen = installSplashScreen()
        // The splash stays on screen while this returns true, which lasts until onGameReadyToShow
        // sets the flag to false.
        splashScreen.setKeepOnScreenCondition {
            mKeepSplashScreen.get()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Apply font scale configuration before creating the activity context
        val config = Configuration(newBase.resources.configuration)
        // Pinning fontScale to 1 stops the system text-size setting from resizing the UI; the
        // override must be applied before super.attachBaseContext.
        config.fontScale = 1f
        applyOverrideConfiguration(config)

        super.attachBaseContext(newBase)
    }

    override fun createGameFragment() = mGameFragment

    override fun createLoadingFragment() = mLoadingFragment

    override fun isGameReadyToShow() = !mKeepSplashScreen.get()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen has to run before super.onCreate.
        setupSplashScreen()

        super.onCreate(savedInstanceState)
        // The base onCreate may already have finished the activity, so the setup below is skipped.
        if (isFinishing) return

        WozContextHelper.setMainActivity(this)

        WozPermissionHelper.registerPermissionLauncher(this, this)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onGameReadyToShow() {
        // Dismiss the splash screen
        mKeepSplashScreen.set(false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces getIntent so later reads see the newest intent rather than the launch one.
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onPermissionResult(permission: String, granted: Boolean) {
        WozPermissionHelper.handlePermissionResult(permission, granted)
    }
}
