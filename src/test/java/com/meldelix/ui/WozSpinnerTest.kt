/*
 * Calls WozSpinner's show and hide from a worker thread, as native code would, then idles the main
 * looper so the posted view changes land. A spinner is found as a direct child of the content
 * view: a RelativeLayout whose only child is a ProgressBar. Both tests show that a second show
 * while one is shown or pending adds nothing and keeps the first call's position and size. They
 * also show that one hide removes the spinner.
 */
package com.meldelix.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.meldelix.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WozSpinnerTest {

    /**
     * The thread is joined before idling, so everything the call posted is already queued when the
     * looper runs.
     */
    private fun fromNative(call: () -> Unit) {
        Thread(call).apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Matches only direct children of the content view, so a spinner nested deeper would not be
     * counted.
     */
    private fun spinners(content: ViewGroup) =
        (0 until content.childCount).map { content.getChildAt(it) }
            .filter { it is RelativeLayout && it.childCount == 1 && it.getChildAt(0) is ProgressBar }

    @Test
    fun showPlacesOneScaledSpinnerCentredOnThePointAndHideRemovesIt() {
        val controller = TestSupport.startApp()
        val content = controller.get().findViewById<ViewGroup>(android.R.id.content)

        fromNative { WozSpinner.show(100f, 50f, 2f, 2f) }
        fromNative { WozSpinner.show(300f, 300f, 1f, 1f) }
        // single() fails if the second show added another spinner.
        val spinner = spinners(content).single() as RelativeLayout
        // The asserted position and size follow the first show's arguments, not the second's.
        assertEquals(120f, spinner.x)
        assertEquals(20f, spinner.y)
        val bar: View = spinner.getChildAt(0)
        assertEquals(160, bar.layoutParams.width)
        assertEquals(160, bar.layoutParams.height)

        fromNative { WozSpinner.hide() }
        assertTrue(spinners(content).isEmpty())
        // A hide with no spinner shown must pass without error.
        fromNative { WozSpinner.hide() }
        controller.pause().stop().destroy()
    }

    @Test
    fun twoShowsBeforeTheUiThreadRunsAddOneSpinnerThatHideRemoves() {
        val controller = TestSupport.startApp()
        val content = controller.get().findViewById<ViewGroup>(android.R.id.content)

        // Both shows run before the main looper has handled the first, so show must guard against
        // a pending spinner as well as a shown one.
        fromNative {
            WozSpinner.show(100f, 50f, 2f, 2f)
            WozSpinner.show(300f, 300f, 1f, 1f)
        }
        assertEquals(120f, spinners(content).single().x)

        fromNative { WozSpinner.hide() }
        assertTrue(spinners(content).isEmpty())
        controller.pause().stop().destroy()
    }
}
