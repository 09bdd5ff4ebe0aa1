package com.meldelix.utils

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.meldelix.core.activity.WebViewActivity
import com.meldelix.helper.WozContextHelper
import java.io.File
import java.io.FileOutputStream
import org.cocos2dx.lib.Cocos2dxContextHelper
import org.cocos2dx.lib.getClipboardManager
import org.cocos2dx.lib.setAutoLockActive
import org.cocos2dx.lib.startActivitySafe

/**
 * Utility class for app-level operations.
 * Contains JNI-callable methods for app actions like clipboard, sharing, etc.
 */
object AppUtils {
    private const val TAG = "AppUtils"
    /**
     * Copy text to clipboard.
     */
    @JvmStatic
    fun copyToClipboard(value: String) {
        Cocos2dxContextHelper.runOnUiThread {
            val clipboard = WozContextHelper.applicationContext.getClipboardManager()
            val clip = ClipData.newPlainText("Wizard of Oz", value)
            clipboard?.setPrimaryClip(clip)
        }
    }

    /**
     * Exit the application.
     */
    @JvmStatic
    fun exitApp() {
        // Any failure is logged and swallowed, so the native caller never sees an exception.
        try {
            val mainActivity = WozContextHelper.getMainActivity() ?: return
            mainActivity.finishAndRemoveTask()
            // Kills the process right after finishing the task; System.exit is only reached if the
            // kill has not taken effect yet.
            android.os.Process.killProcess(android.os.Process.myPid())
            System.exit(0)
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to kill the process", e)
        }
    }

    /**
     * Check if an app is installed by its bundle ID.
     */
    @JvmStatic
    fun isAppInstalled(bundleId: String): Boolean {
        return try {
            val mainActivity = WozContextHelper.getMainActivity() ?: return false
            // getPackageInfo throws when the package is missing; that exception is turned into
            // false.
            mainActivity.packageManager.getPackageInfo(bundleId, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Open an app by its bundle ID.
     */
    @JvmStatic
    fun openApp(bundleId: String): Boolean {
        val mainActivity = WozContextHelper.getMainActivity() ?: return false
        // A null launch intent means the package is missing or has no launcher activity.
        val intent = mainActivity.packageManager.getLaunchIntentForPackage(bundleId)
        return if (intent != null) {
            mainActivity.startActivitySafe(intent)
        } else {
            false
        }
    }

    /**
     * Open the app store for a given app ID.
     */
    @JvmStatic
    fun openAppStore(appStoreId: String): Boolean {
        // The store is fixed to "google", so the amazon and samsung branches below are never
        // taken.
        val store = "google"

        // Build the appropriate store-specific URL
        val url = when {
            store.equals("amazon", ignoreCase = true) ->
                "amzn://apps/android?p=$appStoreId"
            store.equals("samsung", ignoreCase = true) ->
                "samsungapps://ProductDetail/$appStoreId"
            else -> // google (default)
                "market://details?id=$appStoreId"
        }

        // Returns on the first attempt only if openURL started an activity; otherwise the web URL
        // fallback is tried.
        try {
            if (openURL(url)) return true
        } catch (throwable: Throwable) {
            Log.e(TAG, "Failed to open Intent: $url with error", throwable)
        }

        // Fallback to web URL for the respective store
        val webUrl = when {
            store.equals("amazon", ignoreCase = true) ->
                "https://www.amazon.com/gp/mas/dl/android?p=$appStoreId"
            store.equals("samsung", ignoreCase = true) ->
                "https://www.samsungapps.com/appquery/appDetail.as?appId=$appStoreId"
            else -> // google (default)
                "https://play.google.com/store/apps/details?id=$appStoreId"
        }

        try {
            return openURL(webUrl)
        } catch (throwable: Throwable) {
            Log.e(TAG, "Failed to open FALLBACK Intent: $webUrl with error", throwable)
        }

        return false
    }

    /**
     * Open a URL in the default browser.
     */
    @JvmStatic
    fun openURL(url: String): Boolean {
        val mainActivity = WozContextHelper.getMainActivity() ?: return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return mainActivity.startActivitySafe(intent)
    }

    /**
     * Open a URL in an in-app webview.
     * @param forcePortrait Whether the webview is forced into portrait mode.
     * @param paddingPercent Padding from edges as decimal
     * @param screenshotPath Optional path to an image to use as background (empty string if none)
     */
    @JvmStatic
    fun openWebviewForURL(
        url: String,
        addCloseButton: Boolean,
        forcePortrait: Boolean,
        paddingPercent: Float,
        screenshotPath: String
    ): Boolean {
        Log.d(TAG, "openWebviewForURL called - forcePortrait: $forcePortrait, screenshotPath: $screenshotPath")

        val mainActivity = WozContextHelper.getMainActivity() ?: return false
        val intent = Intent(mainActivity, WebViewActivity::class.java)
        // NEW_TASK together with CLEAR_TOP reuses an existing web view activity instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("url", url)
        intent.putExtra("addCloseButton", addCloseButton)
        intent.putExtra("forcePortrait", forcePortrait)
        intent.putExtra("paddingPercent", paddingPercent)
        // An empty path means no background, and the extra is left out entirely.
        if (screenshotPath.isEmpty()) {
            Log.d(TAG, "No screenshot path to add to intent")
        } else {
            intent.putExtra("backgroundImagePath", screenshotPath)
            Log.d(TAG, "Added backgroundImagePath to intent: $screenshotPath")
        }
        return mainActivity.startActivitySafe(intent)
    }

    /**
     * Paste text from clipboard.
     * Returns empty string if clipboard is empty or contains no text.
     */
    @JvmStatic
    fun pasteFromClipboard(): String {
        val clipboard = WozContextHelper.applicationContext.getClipboardManager() ?: return ""

        if (clipboard.hasPrimaryClip()) {
            val description = clipboard.primaryClipDescription
            if (description?.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) == true) {
                // Only the first clip item is read; non-text clips, or an item with no text, give
                // an empty string.
                clipboard.primaryClip?.getItemAt(0)?.let { clipItem ->
                    return clipItem.text?.toString() ?: ""
                }
            }
        }

        return ""
    }

    /**
     * Copy an image from the app's files directory to external storage.
     * @param imagePath Relative path to the image in the app's files directory
     * @return FileProvider URI of the saved image, or null if failed
     */
    private fun saveImageToGallery(imagePath: String): Uri? {
        return try {
            val context = WozContextHelper.applicationContext
            // Full path to the source image in the app's files directory
            val sourceFile = File(context.filesDir.path + "/" + imagePath)
            if (!sourceFile.exists()) {
                return null
            }

            // Load the image from files directory
            val bitmap = BitmapFactory.decodeFile(sourceFile.absolutePath)

            // Create a directory in external storage for our app's images
            val galleryDir = File(context.getExternalFilesDir(null), "com.meldelix.wizardofoz")
            galleryDir.mkdirs()

            // Save the image as PNG
            val imageFile = File(galleryDir, imagePath)
            imageFile.parentFile?.mkdirs()
            // If decodeFile returned null, bitmap.compress throws here; the catch below turns that
            // into a null result.
            FileOutputStream(imageFile).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            }

            // Return FileProvider URI for sharing
            FileProvider.getUriForFile(
                context,
                "com.meldelix.wizardofoz.provider",
                imageFile
            )
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Set whether the screen should prevent auto-lock.
     */
    @JvmStatic
    fun setAutoLockActive(isActive: Boolean) {
        Cocos2dxContextHelper.runOnUiThread {
            val mainActivity = WozContextHelper.getMainActivity()
            mainActivity?.setAutoLockActive(isActive)
        }
    }

    /**
     * Share content using the Android share sheet.
     * @param text The text content to share
     * @param image Optional path to an image in the app's files directory (empty string if none)
     * @param url Currently unused
     */
    @JvmStatic
    fun shareContent(text: String, image: String, url: String) {
        val mainActivity = WozContextHelper.getMainActivity() ?: return

        // Create base share intent
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            // Lets the receiving app read the content URI attached below.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // If no image, share as text only
        if (image.isEmpty()) {
            shareIntent.apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            mainActivity.startActivitySafe(Intent.createChooser(shareIntent, "Share a referral link..."))
            return
        }

        // Save image to external storage and get URI for sharing
        val imageUri = saveImageToGallery(image)

        // If the image cannot be saved, nothing is shared at all; there is no fallback to text
        // only.
        if (imageUri != null) {
            shareIntent.apply {
                putExtra(Intent.EXTRA_STREAM, imageUri)
                type = "image/*"
                putExtra(Intent.EXTRA_TEXT, text)
            }

            mainActivity.startActivitySafe(Intent.createChooser(shareIntent, "Share your achievement..."))
        }
    }

    fun navigateToSettings(context: Context) {
        val intent = Intent(Settings.ACTION_SETTINGS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        context.startActivitySafe(intent)
    }
}
