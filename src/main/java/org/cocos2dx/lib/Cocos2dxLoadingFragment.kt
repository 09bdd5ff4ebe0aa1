/*
 * Loads the configured native libraries off the main thread and moves the host activity to its
 * game fragment once they are loaded. Loading runs through SimpleNativeLoader, which reports back
 * through onSuccess or onFailure. A failure schedules another attempt with a growing delay, up to
 * a fixed retry limit. Success sets a loaded flag in the companion object, so a later instance
 * goes straight to the game. The back button is blocked while this fragment is alive, and the
 * splash images are set only below Android 13.
 */
package org.cocos2dx.lib

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class Cocos2dxLoadingFragment(
  private val nativeLibs: Array<String>,
  private val splashBgResId: Int = 0,
  private val splashFgResId: Int = 0,
  private val onNativeLibsLoaded: (() -> Unit)?,
  private val onMessageReported: ((String) -> Unit)?
) : Fragment(), SimpleNativeLoader.LoadingCallback {
  /**
   * Counts retries already scheduled; with MAX_RETRIES at 2 there are at most three load attempts
   * per instance.
   */
  private var retryCount = 0

  companion object {
    private const val TAG = "Cocos2dxLoadingFragment"
    private const val MAX_RETRIES = 2
    /**
     * Lives in the companion object, so it is shared by every instance in the process and outlasts
     * this fragment.
     */
    private var mIsNativeLibsLoaded = false

    fun isLibsLoaded() = mIsNativeLibsLoaded
  }

  override fun onFailure(source: String, error: Throwable, duration: Long) {
    Log.e(TAG, "Native load failed: ${duration}ms from $source", error)
    onMessageReported?.invoke("Native load failed: ${duration}ms from $source")

    if (retryCount < MAX_RETRIES) {
      // Increments before the coroutine reads it, so the first retry waits 1000 ms and the second
      // 2000 ms.
      retryCount++
      lifecycleScope.launch(Dispatchers.IO) {
        delay(retryCount * 1000L)
        startLoading()
      }
    } else {
      Log.w(TAG, "Max retries reached, native libs not loaded")
      // After the last failure the game fragment is not shown and the loaded flag stays unset.
      onMessageReported?.invoke("Max retries reached, native libs not loaded")
    }
  }

  override fun onSuccess(source: String, duration: Long) {
    Log.i(TAG, "Native load Async: Success ${duration}ms from $source")
    onMessageReported?.invoke("Native load Async: Success ${duration}ms from $source")
    // The loaded flag and the navigation are set only on this path.
    startGameFragment()
  }

  private fun disableBackButton() {
    requireActivity().onBackPressedDispatcher.addCallback(
      this, object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
          // Prevent back navigation during loading
        }
      }
    )
  }

  private fun startGameFragment() {
    // Set before navigating so that the activity's showNextFragment, and any later fragment, sees
    // the libraries as loaded.
    mIsNativeLibsLoaded = true
    onNativeLibsLoaded?.invoke()
    val activity = activity as? FragmentNavigator
    // If the activity is gone or is not a FragmentNavigator, nothing is shown, but the flag stays
    // set.
    activity?.showGameFragment()
  }

  private fun startLoading() {
    lifecycleScope.launch(Dispatchers.IO) {
      try {
        Log.i(TAG, "Starting native libs loading")
        SimpleNativeLoader.loadLibrariesAsync(TAG, nativeLibs, this@Cocos2dxLoadingFragment)
      } catch (e: Exception) {
        Log.e(TAG, "Native libs Loading failed", e)
        // Exceptions thrown while starting the load go through onFailure with a zero duration, so
        // they use up retries like reported failures.
        onFailure(TAG, e, 0L)
      }
    }
  }

  // ==================== Fragment lifecycle ====================
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Registered with this fragment as lifecycle owner, so back presses are swallowed only while
    // the fragment is alive.
    disableBackButton()
    if (mIsNativeLibsLoaded) {
      Log.i(TAG, "Native libs already loaded, starting game directly")
      onMessageReported?.invoke("Native libs already loaded, starting game directly")
      startGameFragment()
    } else {
      startLoading()
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    super.onCreateView(inflater, container, savedInstanceState)
    val view = inflater.inflate(R.layout.fragment_loading, container, false)

    // On Android 13 and later it returns before the splash setup, so neither image is applied.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      view.visibility = View.INVISIBLE // Android 13+
      return view
    }

    // Setup splash background
    if (splashBgResId != 0) {
      view.findViewById<ImageView>(R.id.splash_bg)?.setImageResource(splashBgResId)
    }

    // Setup foreground image
    if (splashFgResId != 0) {
      view.findViewById<ImageView>(R.id.splash_fg)?.apply {
        setImageResource(splashFgResId)
        // Posted so rootView has been laid out and has a real height; for example, a 2000 px root
        // gives a 500 px image.
        post {
          val params = layoutParams
          params.height = (rootView.height * 0.25f).toInt() // 25% of root view height
          layoutParams = params
        }
      }
    }

    return view
  }
}
