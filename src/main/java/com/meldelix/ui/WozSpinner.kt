package com.meldelix.ui

import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.meldelix.helper.WozContextHelper
import java.lang.ref.WeakReference

/**
 * Utility class to show/hide a loading spinner over the app content.
 */
object WozSpinner {
    private const val SPINNER_SIZE = 80f
    private var spinnerWeakRef: WeakReference<RelativeLayout>? = null

    @JvmStatic
    fun hide() {
        WozContextHelper.getMainActivity()?.runOnUiThread {
            // Only clears the reference when a live view is found; a collected reference is left
            // for show() to replace.
            spinnerWeakRef?.get()?.let { layout ->
                (layout.parent as? ViewGroup)?.removeView(layout)
                spinnerWeakRef = null
            }
        }
    }

    @JvmStatic
    fun show(x: Float, y: Float, scaleX: Float, scaleY: Float) {
        // Does nothing while a spinner is still attached, so repeated calls never stack spinners.
        // The check runs on the caller's thread, so two quick calls made before the UI post runs
        // can both pass it; the post checks again, so only the first adds a spinner.
        if (spinnerWeakRef?.get() == null) {
            val mainActivity = WozContextHelper.getMainActivity() ?: return
            mainActivity.runOnUiThread {
                if (spinnerWeakRef?.get() != null) return@runOnUiThread
                RelativeLayout(mainActivity).apply {
                    gravity = Gravity.TOP or Gravity.LEFT
                    addView(ProgressBar(mainActivity), (SPINNER_SIZE * scaleX).toInt(), (SPINNER_SIZE * scaleY).toInt())
                    // x and y are the centre in unscaled units. With x=100, scaleX=2 and
                    // SPINNER_SIZE=80, the left edge is 200-80=120.
                    setX(x * scaleX - SPINNER_SIZE * scaleX / 2.0f) // center horizontally
                    setY(y * scaleY - SPINNER_SIZE * scaleY / 2.0f) // center vertically
                    mainActivity.addContentView(this, WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                    // A weak reference, so this singleton never keeps a finished activity's view
                    // tree alive.
                    spinnerWeakRef = WeakReference(this)
                }
            }
        }
    }
}
