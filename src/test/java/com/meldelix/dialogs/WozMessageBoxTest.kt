/*
 * Tests WozMessageBox on a started app, with calls made from a separate thread as the native side
 * makes them. Each box is JSON with a title, a message and button labels. Boxes queue so that one
 * shows at a time, and each reports once to native as nativeOnMessageBoxDismissed. The report
 * carries the label's index, or -1 when the box closes without a button.
 */
package com.meldelix.dialogs

import android.app.Dialog
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.meldelix.TestSupport
import com.meldelix.TestSupport.nativeCalls
import com.meldelix.manager.WozDialogManager
import com.meldelix.wizardofoz.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WozMessageBoxTest {

    /**
     * The controller is lazy and touched in setUp, so the app starts before each test, and
     * tearDown pauses, stops and destroys that same controller.
     */
    private val app by lazy { TestSupport.startApp() }

    @Before
    fun setUp() {
        app
    }

    @After
    fun tearDown() {
        app.pause().stop().destroy()
    }

    /** Runs the call as the native side does, on a thread of its own, then lets the UI thread work. */
    private fun fromNative(call: () -> Unit) {
        // join waits for the call to return before the main looper is idled, so any UI work the
        // call posted is already queued.
        Thread(call).apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * ShadowDialog keeps every dialog ever shown, dismissed ones too, so only those still showing
     * are kept.
     */
    private fun showing(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun results() = nativeCalls().filter { it.startsWith("nativeOnMessageBoxDismissed") }

    @Test
    fun aBoxShowsItsJsonReportsItsButtonOnceAndTheNextWaits() {
        fromNative { WozMessageBox.show("""{"title":"Daily bonus","message":"Collect 50 gems?","buttons":["Later","Collect"]}""") }
        fromNative { WozMessageBox.show("""{"title":"News","message":"A new map","buttons":["A","B","C","D"]}""") }

        val first = showing().single()
        assertEquals("Daily bonus", first.text(R.id.custom_dialog_title))
        assertEquals("Collect 50 gems?", first.text(R.id.custom_dialog_text))
        assertEquals("Later", first.text(R.id.custom_dialog_negative))
        assertEquals("Collect", first.text(R.id.custom_dialog_positive))

        // The positive button holds the second label, so its click reports index 1; the negative
        // button holds the first label and reports 0.
        first.findViewById<Button>(R.id.custom_dialog_positive).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("nativeOnMessageBoxDismissed(1)"), results())

        val second = showing().single()
        assertEquals("News", second.text(R.id.custom_dialog_title))
        // With four labels, the fourth goes on the second neutral button.
        assertEquals("D", second.text(R.id.custom_dialog_neutral2))
        assertTrue(WozDialogManager.showNextJavaDialog())
        // Dismissing from native closes the showing box without a button, which reports -1 and
        // leaves no Java dialog to show.
        fromNative { WozMessageBox.dismiss() }
        assertTrue(showing().isEmpty())
        assertFalse(WozDialogManager.showNextJavaDialog())
        assertEquals(listOf("nativeOnMessageBoxDismissed(1)", "nativeOnMessageBoxDismissed(-1)"), results())
        // With no Java dialog left, the native side may show its next one.
        assertTrue(nativeCalls().contains("showNextNativeDialog()"))
    }

    @Test
    fun aQueuedBoxClosedWithTheBackKeyReportsNoButton() {
        fromNative { WozMessageBox.show("""{"title":"A","message":"","buttons":["No","Yes"]}""") }
        fromNative { WozMessageBox.show("""{"title":"B","message":"","buttons":["OK"]}""") }
        showing().single().findViewById<Button>(R.id.custom_dialog_positive).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The second box was queued behind the first; once it shows, the back key closes it with
        // -1.
        showing().single().onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("nativeOnMessageBoxDismissed(1)", "nativeOnMessageBoxDismissed(-1)"), results())
    }

    @Test
    fun boxesOfEqualPriorityShowOneAtATimeInTheOrderGiven() {
        val titles = (0 until 40).map { "box $it" }
        // All 40 boxes are queued in one native call. Closing the single showing box lets the next
        // one appear, in the order given.
        fromNative { titles.forEach { WozMessageBox.show("""{"title":"$it","message":"","buttons":["OK"]}""") } }
        titles.forEach { title ->
            val dialog = showing().single()
            assertEquals(title, dialog.text(R.id.custom_dialog_title))
            dialog.findViewById<Button>(R.id.custom_dialog_negative).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(showing().isEmpty())
        assertEquals(titles.map { "nativeOnMessageBoxDismissed(0)" }, results())
    }

    @Test
    fun aBoxWithoutButtonsIsNotShownAndReportsNoButton() {
        // A box with no buttons key never shows and reports -1 at once; an empty list behaves the
        // same way.
        fromNative { WozMessageBox.show("""{"title":"Oops","message":"no buttons"}""") }
        assertFalse(showing().any { it.text(R.id.custom_dialog_title) == "Oops" })
        assertEquals(listOf("nativeOnMessageBoxDismissed(-1)"), results())
    }

    @Test
    fun aBoxWithAnEmptyButtonListIsNotShownAndReportsNoButton() {
        fromNative { WozMessageBox.show("""{"title":"Empty","message":"","buttons":[]}""") }
        assertFalse(showing().any { it.text(R.id.custom_dialog_title) == "Empty" })
        assertEquals(listOf("nativeOnMessageBoxDismissed(-1)"), results())
    }
}
