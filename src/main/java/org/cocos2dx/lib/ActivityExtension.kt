/*
 * Extension functions that switch an Activity between immersive and normal system bars, control
 * keep-screen-on, and push display-cutout safe insets into Cocos2dxContextHelper. Every function
 * except configureLayoutDisplayMode runs inside runCatching and logs failures instead of throwing.
 */
package org.cocos2dx.lib

import android.app.Activity
import android.os.Build
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.core.view.ViewCompat

private const val TAG = "ActivityExtension"

@Suppress("unused")
fun Activity.configureLayoutDisplayMode() {
    // The cutout-mode attribute exists only from API 28, so older devices skip it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
}

fun Activity.hideVirtualButton() = runCatching {
    // The legacy flags are set on every API level; on R and later the insets controller also hides
    // the bars, which reappear briefly after a swipe.
    window.decorView.systemUiVisibility =
        (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        window.insetsController?.apply {
            hide(WindowInsets.Type.systemBars())
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }
}.onFailure {
    Log.e(TAG, "Failed to hide virtual button with error", it)
}

/**
 * True clears FLAG_KEEP_SCREEN_ON so the screen may lock, and false adds it. The Any result is
 * Unit on success or the Int from Log.e on failure.
 */
@Suppress("unused")
fun Activity.setAutoLockActive(isActive: Boolean): Any = runCatching {
    when (isActive) {
        true -> window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else -> window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}.getOrElse {
    Log.e(TAG, "Failed to set AutoLock with error", it)
}

@Suppress("unused")
fun Activity.setupSafeInsetsListener() = runCatching {
    val rootView = findViewById<View>(android.R.id.content)
    // With no cutout reported, all four insets fall back to zero; the insets are returned
    // unconsumed.
    ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets ->
        val safeInsets = insets.displayCutout?.let { displayCutout ->
            Cocos2dxContextHelper.SafeInsets(
                left = displayCutout.safeInsetLeft,
                top = displayCutout.safeInsetTop,
                right = displayCutout.safeInsetRight,
                bottom = displayCutout.safeInsetBottom
            )
        } ?: Cocos2dxContextHelper.SafeInsets()

        Log.v(TAG, "Retrieved Display Cutouts Insets: Left ${safeInsets.left}, Top ${safeInsets.top}, Right ${safeInsets.right}, Bottom ${safeInsets.bottom}")

        Cocos2dxContextHelper.setSafeInsets(safeInsets)

        insets
    }

    // Forces an immediate dispatch so the helper gets values without waiting for a later inset
    // change.
    ViewCompat.requestApplyInsets(rootView)
}.onFailure {
    Log.e(TAG, "Failed to setup safe insets listener", it)
}

fun Activity.showVirtualButton() = runCatching {
    // Setting only LAYOUT_STABLE drops the hide and fullscreen flags that hideVirtualButton set.
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        window.insetsController?.show(WindowInsets.Type.systemBars())
    }
}.onFailure {
    Log.e(TAG, "Failed to hide virtual button with error", it)
}

// The forms in which Cocos2dxV2Activity calls the functions above
@JvmName("configureLayoutDisplayModeOf") fun configureLayoutDisplayMode(activity: Activity) = activity.configureLayoutDisplayMode()
@JvmName("hideVirtualButtonOf") fun hideVirtualButton(activity: Activity) = activity.hideVirtualButton()
@JvmName("setupSafeInsetsListenerOf") fun setupSafeInsetsListener(activity: Activity) = activity.setupSafeInsetsListener()
