/*
 * Opens the captcha through CaptchaViewControllerBridge from a started app and checks what reaches
 * the native side. It covers a token from the page, a cancelled dialog, an error followed by a
 * late token, and an older bridge shut down after a newer one was made. The page's script is
 * played by calling the JavaScript interface registered as "Android" on the dialog's WebView.
 */
package com.meldelix.authentication

import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import com.meldelix.TestSupport.nativeCalls
import com.meldelix.TestSupport.startApp
import com.meldelix.TestSupport.waitFor
import com.meldelix.authentication.captchaviewcontroller.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The native side's captcha: the bridge opens the captcha page, whose script reports to native. */
@RunWith(RobolectricTestRunner::class)
class CaptchaViewControllerBridgeTest {

    /**
     * Builds a bridge on the main activity and asks it to display the URL. It checks that
     * CaptchaFragmentActivity was started, then builds that intent into a running activity,
     * because Robolectric only records started intents.
     */
    private fun openCaptcha(url: String): CaptchaFragmentActivity {
        val main = startApp().get()
        CaptchaViewControllerBridge(main)
        CaptchaViewControllerBridge.DisplayCaptcha(url)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(CaptchaFragmentActivity::class.java.name, started.component!!.className)
        return Robolectric.buildActivity(CaptchaFragmentActivity::class.java, started).setup().get()
    }

    /**
     * The WebView sits inside the dialog fragment tagged CAPTCHA_TAG; requireView throws if that
     * fragment has no view.
     */
    private fun webViewOf(captcha: CaptchaFragmentActivity): WebView {
        val dialog = captcha.supportFragmentManager
            .findFragmentByTag(CaptchaDialogFragment.CAPTCHA_TAG) as DialogFragment
        return dialog.requireView().findViewById(R.id.webview_captcha)
    }

    @Test
    fun tokenFromThePageReachesNativeAndFinishes() {
        val captcha = openCaptcha("https://captcha.example/check")
        val webView = webViewOf(captcha)
        assertEquals("https://captcha.example/check", shadowOf(webView).lastLoadedUrl)

        val page = shadowOf(webView).getJavascriptInterface("Android") as CaptchaFragmentActivity.CaptchaJavascriptHandler
        page.OnCaptchaTokenReceived("tok-1")
        assertTrue(waitFor { "captchaCompletedWithToken(tok-1)" in nativeCalls() })
        assertTrue(captcha.isFinishing)
    }

    @Test
    fun cancelledDialogReportsCanceledToNative() {
        val captcha = openCaptcha("https://captcha.example/cancel")
        val dialog = captcha.supportFragmentManager
            .findFragmentByTag(CaptchaDialogFragment.CAPTCHA_TAG) as DialogFragment
        // Cancelling the dialog must report code -3 with its message to native and finish the
        // activity.
        dialog.requireDialog().cancel()
        assertTrue(waitFor { "captchaFailed(-3, User canceled the Captcha)" in nativeCalls() })
        assertTrue(captcha.isFinishing)
    }

    @Test
    fun aTokenAfterAnErrorGivesNativeNoSecondResult() {
        val webView = webViewOf(openCaptcha("https://captcha.example/late"))
        val page = shadowOf(webView).getJavascriptInterface("Android") as CaptchaFragmentActivity.CaptchaJavascriptHandler
        page.OnCaptchaError()
        page.OnCaptchaTokenReceived("tok-late")
        assertTrue(waitFor { nativeCalls().any { it.startsWith("captchaFailed(") } })
        // Exactly one result is counted across failure and success reports, so the token sent
        // after the error must not reach native.
        assertEquals(1, nativeCalls().count { it.startsWith("captchaFailed(") || it.startsWith("captchaCompletedWithToken(") })
    }

    @Test
    fun shuttingDownAnOlderBridgeKeepsTheNewerOne() {
        // The older bridge belongs to another app instance. After it shuts down, DisplayCaptcha
        // must still start the captcha from the newer bridge's activity.
        val older = CaptchaViewControllerBridge(startApp().get())
        val main = startApp().get()
        CaptchaViewControllerBridge(main)
        older.Shutdown()
        CaptchaViewControllerBridge.DisplayCaptcha("https://captcha.example/newer")
        assertEquals(CaptchaFragmentActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
