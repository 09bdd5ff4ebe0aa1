/*
 * Serves as a base activity that swaps a loading fragment or a game fragment into one container,
 * with subclasses supplying both fragments. Each onResume checks the shared loaded flag and shows
 * the matching fragment. The loading fragment calls showGameFragment once loading succeeds. Window
 * focus changes and activity results are passed to the current fragment when it implements the
 * matching interface. A process-wide flag marks engine initialization; after that, recreating the
 * activity from saved state kills the process instead.
 */
package org.cocos2dx.lib

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

abstract class Cocos2dxV2Activity : FragmentActivity(), FragmentNavigator, ICocos2dxV2Activity {

    /**
     * Mirrors the latest window focus change and can be written only inside this class.
     */
    var hasFocus = false
        private set

    /**
     * When called from the icon launcher, ignore and finish.
     */
    private fun checkTaskRoot(): Boolean {
        // A non-root instance finishes, and onCreate returns before any layout or registration.
        if (!isTaskRoot) {
            finish()
            Log.w("Cocos2dxV2Activity", "[Workaround] Ignore the activity started from icon!")
            return false
        }
        return true
    }

    /**
     * Shows the game fragment when native libs are loaded, otherwise the loading fragment.
     */
    private fun showNextFragment() {
        if (Cocos2dxLoadingFragment.isLibsLoaded()) showGameFragment()
        else showLoadingFragment()
    }

    abstract override fun isGameReadyToShow(): Boolean

    abstract override fun onGameReadyToShow()

    override fun showLoadingFragment() {
        val currentFragment = getCurrentFragment()
        // Skipping an existing loading fragment keeps its in-progress load from being restarted by
        // a new instance.
        if (currentFragment is Cocos2dxLoadingFragment) return
        // Allowing state loss lets the swap run after state is saved, at the risk of losing it on
        // restore.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, createLoadingFragment())
            .commitAllowingStateLoss()
    }

    override fun showGameFragment() {
        val currentFragment = getCurrentFragment()
        if (currentFragment is Cocos2dxGameFragment) return
        val frag = createGameFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, frag)
            .commitAllowingStateLoss()
    }

    // ==================== Activity Lifecycle ====================

    protected abstract fun createLoadingFragment(): Cocos2dxLoadingFragment
    protected abstract fun createGameFragment(): Cocos2dxGameFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing null stops the FragmentManager from restoring old fragments, so the container is
        // always filled fresh by onResume.
        super.onCreate(null)
        if (!checkTaskRoot()) return

        // Engine already initialized: restart the process instead of recreating the activity.
        if (sEngineInitialized && savedInstanceState != null) {
            Log.w("Cocos2dxV2Activity", "Activity recreated after engine init — restarting process.")
            // This only happens when savedInstanceState is non-null, so a first launch always
            // continues normally.
            android.os.Process.killProcess(android.os.Process.myPid())
            return
        }

        configureLayoutDisplayMode(this)
        setContentView(R.layout.activity_cocos2dx)
        // onDestroy clears this registration only if it still points here, so a newer activity's
        // registration is kept.
        Cocos2dxContextHelper.setGameActivity(this)

        hideVirtualButton(this)
        setupSafeInsetsListener(this)
    }

    override fun onResume() {
        super.onResume()
        showNextFragment()
        hideVirtualButton(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        this.hasFocus = hasFocus

        if (hasFocus) hideVirtualButton(this)

        val frag = getCurrentFragment()
        // Only the fragment currently in the container receives the focus change.
        if (frag is WindowFocusListener) frag.onWindowFocusChanged(hasFocus)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (Cocos2dxContextHelper.getGameActivity() === this) Cocos2dxContextHelper.clearGameActivity()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val f = getCurrentFragment()
        // Results are delivered only if the fragment in the container implements
        // ActivityResultHandler, and are otherwise dropped.
        if (f is ActivityResultHandler) f.handleActivityResult(requestCode, resultCode, data)
    }

    // ==================== Helper ====================
    protected fun getCurrentFragment(): Fragment? {
        return supportFragmentManager.findFragmentById(R.id.fragment_container)
    }

    companion object {
        // Set once the native engine has been initialized.
        @Volatile
        private var sEngineInitialized = false

        fun markEngineInitialized() {
            sEngineInitialized = true
        }
    }
}
