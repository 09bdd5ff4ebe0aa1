/*
 * Checks the message box the native side raises from a JSON spec with a title, a message and a
 * buttons array. The tests find the dialog through ShadowDialog and read its views by the
 * custom_dialog ids. The chosen button comes back to native as a nativeOnDismissed index into the
 * buttons array.
 */
package com.meldelix.lh

import android.widget.Button
import android.widget.TextView
import com.meldelix.TestSupport.nativeCalls
import com.meldelix.TestSupport.startApp
import com.meldelix.TestSupport.waitFor
import com.meldelix.wizardofoz.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The native side's message box: shown over the game, the chosen button goes back to native. */
@RunWith(RobolectricTestRunner::class)
class MessageBoxTest {

    @Test
    fun chosenButtonIsReportedToNative() {
        startApp()
        MessageBox.show("""{"title":"Older box","message":"Keep going?","buttons":["No","Yes"]}""")
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })

        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Older box", dialog.findViewById<TextView>(R.id.custom_dialog_title).text.toString())
        // With two buttons, the second ("Yes", index 1) is placed on the positive button.
        val yes = dialog.findViewById<Button>(R.id.custom_dialog_positive)
        assertEquals("Yes", yes.text.toString())
        yes.performClick()
        assertTrue(waitFor { "nativeOnDismissed(1)" in nativeCalls() })
    }

    @Test
    fun aBoxWithoutButtonsReportsNoButtonAndTheNextBoxShows() {
        startApp()
        MessageBox.show("""{"title":"Empty box","message":"","buttons":[]}""")
        // An empty buttons array leaves no dialog to wait for; it is reported with -1 without any
        // click.
        assertTrue(waitFor { "nativeOnDismissed(-1)" in nativeCalls() })

        // A box shown after the empty one must still appear, so the empty box left nothing
        // blocking the next.
        MessageBox.show("""{"title":"Next box","message":"Keep going?","buttons":["OK"]}""")
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Next box", dialog.findViewById<TextView>(R.id.custom_dialog_title).text.toString())
        // With a single button, it sits on the negative button and reports index 0.
        dialog.findViewById<Button>(R.id.custom_dialog_negative).performClick()
        assertTrue(waitFor { "nativeOnDismissed(0)" in nativeCalls() })
    }
}
