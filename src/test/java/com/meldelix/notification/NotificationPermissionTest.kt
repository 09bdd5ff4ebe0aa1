/*
 * Walks the POST_NOTIFICATIONS permission flow from WozPushNotifManager through the main activity
 * to the native side. A denial comes back as false with request code 10 and marks the permission
 * as never-ask. Once the permission is granted, as if from the app settings screen, asking again
 * reports true without a dialog result being fed in.
 */
package com.meldelix.notification

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import com.meldelix.TestSupport.nativeCalls
import com.meldelix.TestSupport.startApp
import com.meldelix.TestSupport.waitFor
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 4: the notification permission, asked for by the native side through the main activity. */
@RunWith(RobolectricTestRunner::class)
class NotificationPermissionTest {

    @Test
    fun aRefusalAndAGrantReachTheGame() {
        val app = RuntimeEnvironment.getApplication()
        val activity = startApp().get()
        assertTrue(WozPushNotifManager.shouldAskForPermissions())
        assertFalse(WozPushNotifManager.wasPermissionNeverAskSelected())

        // Called on another thread and joined. The request reaches the activity afterwards, so the
        // test waits for it.
        thread { WozPushNotifManager.showPermissionRequestDialog() }.join()
        assertTrue(waitFor { shadowOf(activity).lastRequestedPermission != null })
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // The denial is recorded in the app's permission state before the result is delivered.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(waitFor { "nativeRequestPermissionsResult(10, false)" in nativeCalls() })
        // After one denial the permission counts as never-ask.
        assertTrue(WozPushNotifManager.wasPermissionNeverAskSelected())

        WozPushNotifManager.launchSettingsForNotification()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent targets this package through a package: URI.
        assertEquals(Uri.fromParts("package", app.packageName, null), settings.data)

        // Granted in settings: asking again answers at once
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        thread { WozPushNotifManager.showPermissionRequestDialog() }.join()
        assertTrue(waitFor { "nativeRequestPermissionsResult(10, true)" in nativeCalls() })
    }
}
