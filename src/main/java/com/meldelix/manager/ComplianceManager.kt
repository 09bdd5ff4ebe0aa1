/*
 * Deletes the contents of the app's cache and files directories through FileUtils.deleteDirectory,
 * passing keepList to each call.
 */
package com.meldelix.manager

import android.util.Log
import com.meldelix.helper.WozContextHelper
import com.meldelix.utils.FileUtils

object ComplianceManager {

    private const val TAG = "ComplianceManager"

    @JvmStatic
    fun deleteUserData(keepList: Array<String>) {
        Log.d(TAG, "Deleting User Data...")

        FileUtils.deleteDirectory(WozContextHelper.applicationContext.cacheDir, keepList)
        FileUtils.deleteDirectory(WozContextHelper.applicationContext.filesDir, keepList)
    }
}
