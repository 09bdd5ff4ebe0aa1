/*
 * Singleton holding weak references to the game activity, fragment and GL surface view, plus the
 * latest safe insets. Getters return null once a reference is unset or collected, and most
 * delegating helpers then do nothing. Work is posted to the UI thread through the activity or to
 * the GL thread through the fragment, with blocking variants that wait for a result.
 */
package org.cocos2dx.lib

import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.FutureTask
import kotlin.jvm.JvmStatic

object Cocos2dxContextHelper {
    /**
     * Weak references do not stop collection, so every use must handle null.
     */
    private var gameActivityRef: WeakReference<Cocos2dxV2Activity>? = null
    private var gameFragmentRef: WeakReference<Cocos2dxGameFragment>? = null
    private var surfaceViewRef: WeakReference<Cocos2dxGLSurfaceView>? = null

    /**
     * Volatile makes a new immutable SafeInsets visible to readers on other threads in one write.
     */
    @Volatile
    private var safeInsets: SafeInsets = SafeInsets()

    fun clearGameActivity() {
        gameActivityRef?.clear()
        gameActivityRef = null
    }

    fun clearGameFragment() {
        gameFragmentRef?.clear()
        gameFragmentRef = null
    }

    fun clearSurfaceView() {
        surfaceViewRef?.clear()
        surfaceViewRef = null
    }

    @JvmStatic
    fun getGameActivity(): Cocos2dxV2Activity? = gameActivityRef?.get()

    fun getGameFragment(): Cocos2dxGameFragment? = gameFragmentRef?.get()

    @JvmStatic
    fun getSafeInsetBottom(): Int = safeInsets.bottom

    @JvmStatic
    fun getSafeInsetLeft(): Int = safeInsets.left

    @JvmStatic
    fun getSafeInsetRight(): Int = safeInsets.right

    @JvmStatic
    fun getSafeInsetTop(): Int = safeInsets.top

    fun getSurfaceView(): Cocos2dxGLSurfaceView? = surfaceViewRef?.get()

    @JvmStatic
    fun hideVirtualButton() {
        getGameActivity()?.hideVirtualButton()
    }

    @JvmStatic
    fun requestFocusForSurfaceView() {
        getSurfaceView()?.requestFocus()
    }

    @JvmStatic
    fun requestLayoutForSurfaceView() {
        getSurfaceView()?.requestLayout()
    }

    @JvmStatic
    fun runOnGLThread(action: Runnable) {
        getGameFragment()?.runOnGLThreadWithGlSurfaceView(action)
    }

    /**
     * Kotlin-only overload: the lambda is inlined and wrapped in a Runnable.
     */
    inline fun runOnGLThread(crossinline action: () -> Unit) {
        getGameFragment()?.runOnGLThreadWithGlSurfaceView { action() }
    }

    /**
     * If no fragment is set a RuntimeException is thrown instead of running the task.
     */
    inline fun <T> runOnGLThreadBlocking(crossinline action: () -> T): T {
        // Every failure, whether a missing fragment or the action's exception wrapped by get, is
        // rethrown as a RuntimeException with its cause attached.
        return runCatching<T> {
            val task = FutureTask<T> { action() }
            val fragment = getGameFragment() ?: throw IllegalStateException("No game fragment is set")
            fragment.runOnGLThreadWithGlSurfaceView { task.run() }
            task.get()
        }.getOrElse { throwable ->
            throw RuntimeException("Failed to execute on GL thread", throwable)
        }
    }

    @JvmStatic
    fun runOnUiThread(action: Runnable) {
        getGameActivity()?.runOnUiThread(action)
    }

    inline fun runOnUiThread(crossinline action: () -> Unit) {
        getGameActivity()?.runOnUiThread { action() }
    }

    inline fun runOnUiThread(crossinline action: () -> Unit, noinline fallbackAction: (() -> Unit)?) {
        // runOnUiThread returns non-null Unit, so the fallback runs only when no activity is held.
        getGameActivity()?.runOnUiThread { action() } ?: fallbackAction?.invoke()
    }

    inline fun <T> runOnUiThreadBlocking(crossinline action: () -> T): T {
        // Early return if already on UI thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return action()
        }

        return runCatching<T> {
            val task = FutureTask<T> { action() }
            // If no activity is held a RuntimeException is thrown instead of posting the task.
            val activity = getGameActivity() ?: throw IllegalStateException("No game activity is held")
            // FutureTask is a Runnable, so it is posted directly, and get blocks until it
            // finishes.
            activity.runOnUiThread(task)
            task.get()
        }.getOrElse { throwable ->
            throw RuntimeException("Failed to execute on UI thread", throwable)
        }
    }

    fun setGameActivity(activity: Cocos2dxV2Activity) {
        gameActivityRef = WeakReference(activity)
    }

    fun setGameFragment(fragment: Cocos2dxGameFragment) {
        gameFragmentRef = WeakReference(fragment)
    }

    fun setSafeInsets(newSafeInsets: SafeInsets) {
        safeInsets = newSafeInsets
    }

    @JvmStatic
    fun setSoftKeyboardShownForSurfaceView(show: Boolean) {
        getSurfaceView()?.setSoftKeyboardShown(show)
    }

    fun setSurfaceView(surfaceView: Cocos2dxGLSurfaceView) {
        surfaceViewRef = WeakReference(surfaceView)
    }

    /**
     * Inset distances come from DisplayCutout in pixels, and zeros mean no cutout.
     */
    data class SafeInsets(
        val left: Int = 0,
        val top: Int = 0,
        val right: Int = 0,
        val bottom: Int = 0
    )
}
