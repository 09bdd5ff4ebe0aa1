/*
 * Plays a half-second file through Cocos2dxVideoHelper's tag-based calls and checks the widget it
 * adds to the root layout: its geometry, volume, position, looping and the event codes it reports.
 * Events are read back from log lines tagged Cocos2dxVideoHelper in the form "video <tag> event
 * <code>", so the test depends on that message format. The run covers playing to the end, looping
 * with a seek, pause and stop, a missing file, and removal.
 */
package org.cocos2dx.lib

import android.os.Looper
import android.widget.FrameLayout
import com.meldelix.TestSupport
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class Cocos2dxVideoViewV2Test {

    private fun fromNative(call: () -> Unit) {
        Thread(call).apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets the clock run (the player works on its own thread) until the condition holds. */
    private fun playUntil(condition: () -> Boolean): Boolean {
        // 500 rounds of 20 ms give the player up to 10 seconds of looper time, with a real 5 ms
        // sleep between rounds. Returns false if the condition never holds.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return true
            Thread.sleep(5)
        }
        return false
    }

    /**
     * The trailing space in the prefix keeps tag 1 from matching lines for tag 10. The code is the
     * last word of the message.
     */
    private fun events(tag: Int) =
        ShadowLog.getLogsForTag("Cocos2dxVideoHelper").map { it.msg }.filter { it.startsWith("video $tag event ") }
            .map { it.substringAfterLast(' ').toInt() }

    @Test
    fun theNativeSideDrivesAVideoViewAndHearsItsEvents() {
        val controller = TestSupport.startApp()
        // Half a second of 16x16 H.264 video (made with ffmpeg's test source).
        val clip = File("src/test/data/clip.mp4").absoluteFile

        // Stays -1 until the background thread stores the tag. The join in fromNative makes that
        // write visible here.
        var tag = -1
        fromNative { tag = Cocos2dxVideoHelper.createVideoWidget() }
        val root = controller.get().findViewById<ResizeLayout>(com.meldelix.wizardofoz.R.id.root_layout)
        val view = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<Cocos2dxVideoViewV2>().single { it.viewTag == tag }

        fromNative {
            Cocos2dxVideoHelper.setVideoUrl(tag, Cocos2dxVideoHelper.TYPE_FILE, clip.path)
            Cocos2dxVideoHelper.setVideoRect(tag, 10, 20, 160, 90)
            Cocos2dxVideoHelper.setVideoVolume(tag, 0.25f)
            Cocos2dxVideoHelper.startVideo(tag)
        }
        val rect = view.layoutParams as FrameLayout.LayoutParams
        // setVideoRect becomes the left and top margins plus the width and height: 10, 20, 160,
        // 90.
        assertEquals(listOf(10, 20, 160, 90), listOf(rect.leftMargin, rect.topMargin, rect.width, rect.height))
        assertEquals(0.25f, view.volume)
        // Played to its end: playing (0, again once prepared), stopped (2), completed (3).
        assertTrue(playUntil { events(tag).contains(3) })
        assertEquals(listOf(0, 0, 2, 3), events(tag))
        assertEquals(500L, view.duration)

        fromNative {
            Cocos2dxVideoHelper.setVideoLooping(tag, true)
            Cocos2dxVideoHelper.startVideo(tag)
        }
        assertTrue(playUntil { view.playing() })
        fromNative { Cocos2dxVideoHelper.seekVideoTo(tag, 300) }
        assertEquals(300L, view.currentPosition)
        // Looping, it plays past its end from the start again and never completes.
        assertTrue(playUntil { view.currentPosition > 400 })
        // Dropping below 300 after passing 400 means playback wrapped back to the start.
        assertTrue(playUntil { view.currentPosition < 300 })
        assertTrue(view.playing())
        fromNative { Cocos2dxVideoHelper.pauseVideo(tag) }
        assertFalse(view.playing())
        fromNative { Cocos2dxVideoHelper.stopVideo(tag) }
        assertEquals(0L, view.currentPosition)
        // The second run adds playing (0), paused (1) and stopped (2), with no completion while
        // looping.
        assertEquals(listOf(0, 0, 2, 3, 0, 1, 2), events(tag))

        // A file that is not there ends in an error event.
        fromNative {
            Cocos2dxVideoHelper.setVideoUrl(tag, Cocos2dxVideoHelper.TYPE_FILE, "/no/such/clip.mp4")
            Cocos2dxVideoHelper.startVideo(tag)
        }
        assertTrue(playUntil { events(tag).contains(4) })
        fromNative { Cocos2dxVideoHelper.removeVideoWidget(tag) }
        assertEquals(-1, root.indexOfChild(view))
        controller.pause().stop().destroy()
    }
}
