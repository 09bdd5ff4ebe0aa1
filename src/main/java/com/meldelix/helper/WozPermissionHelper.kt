package com.meldelix.helper

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.meldelix.utils.PrefUtils
import org.cocos2dx.lib.Cocos2dxContextHelper

/**
 * Runtime permission requests made by native code. WozMainActivity registers the launcher in
 * onCreate; each result goes back to native code under the id it knows the permission by.
 */
object WozPermissionHelper {

    interface PermissionCallback {
        fun onPermissionResult(permission: String, granted: Boolean)
    }

    // The ids native code uses for system permissions
    private const val NOTIFICATION_PERMISSION_ID = 10
    /**
     * Every permission other than notifications reaches native code as -1.
     */
    private const val UNKNOWN_PERMISSION_ID = -1

    private var launcher: ActivityResultLauncher<String>? = null
    /**
     * Holds the permission of the latest request, which is cleared once its result arrives. Keep
     * one request in flight at a time.
     */
    private var requestedPermission: String? = null

    fun registerPermissionLauncher(activity: ComponentActivity, callback: PermissionCallback) {
        // registerForActivityResult must run before the activity starts, which is why this is
        // called from onCreate.
        launcher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            requestedPermission?.let { callback.onPermissionResult(it, granted) }
            requestedPermission = null
        }
    }

    fun isPermissionGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(WozContextHelper.applicationContext, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Without a registered launcher (no main activity yet) the request is refused at once.
     */
    fun requestPermission(permission: String) {
        val permissionLauncher = launcher ?: run {
            handlePermissionResult(permission, false)
            return
        }
        requestedPermission = permission
        // requestedPermission is set before the launch is posted, so the result callback finds it.
        Cocos2dxContextHelper.runOnUiThread { permissionLauncher.launch(permission) }
    }

    fun handlePermissionResult(permission: String, granted: Boolean) {
        val permissionId = when (permission) {
            Manifest.permission.POST_NOTIFICATIONS -> {
                // Records that the permission was asked, whatever the answer.
                PrefUtils.setIsNotifPermissionAsked(true, false)
                NOTIFICATION_PERMISSION_ID
            }
            else -> UNKNOWN_PERMISSION_ID
        }
        WozNativeHelper.safeNativeRequestPermissionsResult(permissionId, granted)
    }
}
