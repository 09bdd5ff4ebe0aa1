/*
 * A singleton of file and device helpers: it copies asset trees into storage, deletes directory
 * trees (optionally sparing named entries), reads and writes whole files, hashes files with MD5,
 * and reports free disk space, memory and uptime. Asset and package lookups go through
 * WozContextHelper's application context, so that context must be available before those methods
 * run. copyDirectory clears the target with deleteDirectory before copyRecursive walks the assets.
 * The saveToFile methods check the path and create its parent folders before writing. Many methods
 * log errors and return false, empty or zero instead of throwing.
 */
package com.meldelix.utils

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.database.Cursor
import android.net.Uri
import android.os.Debug
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.provider.OpenableColumns
import android.util.Log
import com.meldelix.helper.WozContextHelper
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import org.cocos2dx.lib.getActivityManager

/**
 * File utility class used to handle all generic file related operations
 */
object FileUtils {
    private const val TAG: String = "FileUtils"

    /**
     * Shared by every copyRecursive call on this object; each file copy holds its lock so only one
     * stream uses it at a time.
     */
    private val fileBuffer = ByteArray(8192)

    /**
     * Compute the MD5 hash for the given bytes
     */
    private fun computeMD5Hash(input: ByteArray): String {
        // Each digest byte becomes two lowercase hex digits, so a result has 32 characters. Any
        // failure yields "", the same value getMD5ForFile returns for missing or empty files.
        return try {
            val md = MessageDigest.getInstance("MD5")
            // Formatting a Byte with %x adds 256 to negative values, so -1 becomes "ff" rather
            // than a sign-extended string.
            md.digest(input).joinToString("") {
                String.format("%02x", it)
            }
        }
        catch(error: Throwable) {
            ""
        }
    }

    /**
     * Copy directory (from -> to) where from is in the assets folder
     */
    @JvmStatic
    fun copyDirectory(source: String, target: String): Boolean {
        // deleteDirectory(String) returns true when the target does not exist, so a first copy
        // goes ahead. If anything in an existing target can't be removed, nothing is copied and
        // the result is false.
        if (deleteDirectory(target)) {
            return copyRecursive(source, File(target))
        }

        return false
    }

    /**
     * A path without a '.' is treated as an asset directory and a path with one as a file. For
     * example, "sounds" is listed and walked, while "sounds/a.ogg" is streamed to disk.
     */
    private fun copyRecursive(path: String, targetRoot: File): Boolean {
        try {
            val didCopy: Boolean?

            if (!path.contains(".")) {
                // The all call stops at the first child that fails, so later siblings are not
                // copied. An empty listing counts as success, but a null listing leaves didCopy
                // null, which counts as failure below.
                didCopy = if (targetRoot.exists() || targetRoot.mkdirs()) {
                    WozContextHelper.getApplicationContext().assets.list(path)?.all {
                        copyRecursive("$path/$it", File(targetRoot, it))
                    }
                } else {
                    false
                }
            }
            else {
                // The use blocks close both streams even when reading or writing throws, and the
                // throw lands in the catch below.
                WozContextHelper.getApplicationContext().assets.open(path).use { inputStream ->
                    FileOutputStream(targetRoot).use { outputStream ->
                        var length = -1
                        // Holding the lock for the whole loop keeps two threads copying at once
                        // from overwriting each other's chunks in the shared buffer.
                        synchronized(fileBuffer) {
                            // The lambda stores the read count and returns it, so the loop ends
                            // when read returns -1 at end of stream.
                            while ({ length = inputStream.read(fileBuffer); length }() > 0) {
                                outputStream.write(fileBuffer, 0, length)
                            }
                        }
                    }
                }

                didCopy = true
            }

            // Both null and false count as failure here, and file copies use the same directory
            // message.
            if (didCopy != true) {
                Log.e(TAG, "Failed to create target directory: ${targetRoot.absolutePath}")
            }

            return didCopy == true
        }
        catch (error: Throwable) {
            Log.e(TAG, "Failed to create target directory: ${targetRoot.absolutePath}", error)

            return false
        }
    }

    /**
     * Create directories logic
     */
    private fun createDirectories(folderPath: String): Boolean {
        // An existing directory counts as created. mkdirs returns false when the path exists as a
        // regular file or creation fails, and a SecurityException leaves the result false.
        var didCreateDirectory = false
        val fileToCreate = File(folderPath)

        try {
            didCreateDirectory = if (fileToCreate.exists() && fileToCreate.isDirectory) {
                true
            } else {
                fileToCreate.mkdirs()
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Security exception in FileUtils: createDirectories()")
        }

        return didCreateDirectory
    }

    @JvmStatic
    fun createDirectory(path: String): Boolean {
        val file = File(path)

        // Nothing is caught here. A path that exists as a regular file gives false, because it is
        // not a directory and mkdirs fails.
        return file.isDirectory || file.mkdirs()
    }

    /**
     * Delete a directory
     */
    @JvmStatic
    fun deleteDirectory(dir: File?): Boolean {
        // An empty keep set means nothing is spared, and a null directory counts as already
        // deleted.
        return deleteRecursive(dir, setOf<String>())
    }

    /**
     * Delete a directory
     */
    @JvmStatic
    fun deleteDirectory(dir: File?, keepList: Array<String>): Boolean {
        // Keep entries are matched against each entry's bare name at every depth, not against full
        // paths.
        return deleteRecursive(dir, keepList.toSet())
    }

    /**
     * Delete a directory
     */
    @JvmStatic
    fun deleteDirectory(path: String): Boolean {
        // This goes through the overload with no keep set, which reports failure whenever any
        // entry is left behind.
        return deleteRecursive(File(path))
    }

    /**
     * Delete a file
     */
    @JvmStatic
    fun deleteFile(path: String): Boolean {
        val file = File(path)

        // File.delete removes only files and empty directories and returns false otherwise.
        return file.delete()
    }

    /**
     * A path that is neither a file nor a directory, such as one that no longer exists, gives
     * false. In recursive mode the children's results are ignored, and success depends only on the
     * final delete of the directory itself.
     */
    private fun deleteFileOrDirectory(fileOrDirectory: File, deleteRecursive: Boolean): Boolean {
        if (fileOrDirectory.isFile) {
            return fileOrDirectory.delete()
        }

        if (!fileOrDirectory.isDirectory) {
            return false
        }

        if (deleteRecursive) {
            fileOrDirectory.listFiles()?.forEach {
                deleteFileOrDirectory(it, deleteRecursive)
            }

            return fileOrDirectory.delete()
        }

        val fileOrDirectoryList = fileOrDirectory.listFiles()
        // A null listing falls through to delete, which still fails if the directory has contents.
        if (fileOrDirectoryList?.isNotEmpty() == true) {
            return false
        }

        return fileOrDirectory.delete()
    }

    /**
     * Recursively delete a directory
     */
    private fun deleteRecursive(dir: File): Boolean {
        try {
            // A missing path counts as success, so callers can clear a target that was never
            // created.
            if (!dir.exists()) {
                return true
            }

            if (dir.isDirectory) {
                // all stops at the first child that fails, so the remaining children are not
                // attempted. A null listing is treated as success.
                var didDelete = dir.listFiles()?.all {
                    deleteRecursive(it)
                } ?: true

                // Only try to delete the current directory if there are no
                // subdirectories/sub-files left
                if (dir.listFiles()?.isNotEmpty() == true) {
                    didDelete = false
                }

                // The directory itself is deleted only when every child was removed and the check
                // above found it empty.
                return didDelete && dir.delete()
            }
            else {
                return dir.delete()
            }
        }
        catch (error: Throwable) {
            Log.e(TAG, "Failed to delete file: ${dir.absolutePath}", error)

            return false
        }
    }

    /**
     * Recursively delete a directory, skipping entries whose name is in the keep set
     */
    private fun deleteRecursive(dir: File?, keepSet: Set<String>): Boolean {
        try {
            // A kept entry counts as success, so its parent still has a child and survives. With
            // keep set {"saves"} and a directory holding "saves/" and "tmp.bin", tmp.bin is
            // deleted, saves is skipped, and the directory stays while true is returned.
            if (dir == null || !dir.exists() || keepSet.contains(dir.name)) {
                return true
            }

            if (dir.isDirectory) {
                val didDelete = dir.listFiles()?.all {
                    deleteRecursive(it, keepSet)
                } ?: true

                // Only try to delete the current directory if there are no
                // subdirectories/sub-files left
                if (dir.listFiles()?.isNotEmpty() == true) {
                    // Unlike the other overload, a directory that is left non-empty returns the
                    // children's result. It is true when only kept entries remain.
                    return didDelete
                }

                return didDelete && dir.delete()
            }
            else {
                return dir.delete()
            }
        }
        catch (error: Throwable) {
            Log.e(TAG, "Failed to delete file: ${dir?.absolutePath}", error)

            return false
        }
    }

    @JvmStatic
    fun getCachesPath(): String {
        // The path is the app's internal files directory with a trailing slash, or "" when none is
        // available.
        return WozContextHelper.getApplicationContext().filesDir?.path?.let {
            "$it/"
        } ?: ""
    }

    /**
     * Get a list of files for a directory
     */
    @JvmStatic
    fun getDirectoryContents(path: String): Array<String> {
        // Only bare names are returned. A missing path or a non-directory gives an empty array,
        // because listFiles returns null.
        return try {
            val file = File(path)
            file.listFiles()?.map {
                it.name
            }?.toTypedArray() ?: arrayOf()
        }
        catch (error: Throwable) {
            arrayOf()
        }
    }

    /**
     * The text after the last dot is returned. "photo.jpg" gives "jpg", while ".hidden", "name."
     * and a name without a dot give null. "a.b/c" also gives null, because its candidate "b/c"
     * holds a slash. A null name reaches the index check as -1.
     */
    private fun getFileExtensionFromFileName(fileName: String?): String? {
        if (fileName?.isEmpty() == true) {
            return null
        }

        val dotIndex = fileName?.lastIndexOf('.') ?: -1

        if (dotIndex <= 0 || dotIndex >= (fileName?.length ?: 0) - 1) {
            return null
        }

        val extension = fileName?.substring(dotIndex + 1)

        return if (extension?.contains('/') == true) null else extension
    }

    /**
     * Get a file's size
     */
    @JvmStatic
    fun getFileSize(path: String): Long {
        val f = File(path)

        // File.length returns 0 for a missing file, so absence and emptiness look alike.
        return f.length()
    }

    /**
     * Get the free disk space for the app's data folder
     */
    @JvmStatic
    fun getFreeDiskspace(): Long {
        try {
            // The external storage root is measured when the app is installed on external storage,
            // and the data partition otherwise.
            val file = if (isAppOnSDCard()) {
                Environment.getExternalStorageDirectory()
            } else {
                Environment.getDataDirectory()
            }

            val stat = StatFs(file.absolutePath)

            val availableBlocks: Long = stat.availableBlocksLong
            val blockSize: Long = stat.blockSizeLong

            // The result is in bytes. For example, 1000 available blocks of 4096 bytes give
            // 4,096,000.
            return availableBlocks * blockSize
        }
        catch (error: Throwable) {
            return 0L
        }
    }

    /**
     * Get the amount of free memory
     */
    @JvmStatic
    fun getFreeMemory(): Long {
        try {
            val activityManager = WozContextHelper.getApplicationContext().getActivityManager()

            // A null manager gives 0, the same value as an error, so callers can't tell the two
            // apart.
            if (activityManager != null) {
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memoryInfo)

                // availMem is the memory available to the whole system, not the amount left for
                // this app.
                return memoryInfo.availMem
            }

            // return 0 here as the activityManager is null
            return 0L
        }
        catch (error: Throwable) {
            return 0L
        }
    }

    /**
     * Get the uptime since last device restart
     */
    @JvmStatic
    fun getUptime(): Long {
        // The value is in milliseconds since boot and includes time spent in deep sleep.
        return SystemClock.elapsedRealtime()
    }

    /**
     * Get the amount of used memory
     */
    @JvmStatic
    fun getUsedMemory(): Long {
        try {
            val memoryInfo = Debug.MemoryInfo()
            Debug.getMemoryInfo(memoryInfo)

            // Both PSS figures are in kilobytes. For example, 50,000 + 20,000 = 70,000 KB, which
            // becomes 71,680,000 bytes below.
            val memoryUsed = memoryInfo.totalPss + memoryInfo.totalSwappablePss

            // Return the value in bytes not KB
            return memoryUsed * 1024L
        }
        catch (error: Throwable) {
            return 0L
        }
    }

    private fun isAppOnSDCard(): Boolean {
        try {
            val pm = WozContextHelper.getApplicationContext().packageManager
            val appInfo = pm?.getPackageInfo(WozContextHelper.getApplicationContext().packageName, 0)?.applicationInfo

            // A missing package entry or any lookup error counts as not installed on external
            // storage.
            return appInfo != null && (appInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0
        }
        catch (error: Throwable) {
            return false
        }
    }

    @JvmStatic
    fun isDirectory(path: String): Boolean {
        return File(path).isDirectory
    }

    /**
     * Besides checking the path, this creates its parent folders. "a/b/c.txt" creates "a/b", while
     * "c.txt" has no folder part and passes unchanged.
     */
    private fun isValidFolderPath(path: String): Boolean {
        // Validate fields
        if (path.isEmpty()) {
            Log.e(TAG, "Location or Path is empty when verifying path")
            return false
        }
        if (path.endsWith("/")) {
            Log.e(TAG, "Path to file is a directory. 'path' ends with '/'")
            return false
        }

        var didCreate = true

        // See if folders need to be created
        val folders = path.split("/")
        if (folders.size > 1) {
            // The last item is the file name so make sure to exclude it from folder creation
            val folderPath = path.substringBeforeLast("/")
            didCreate =
                createDirectories(folderPath)
        }
        if (!didCreate) {
            Log.e(TAG, "Unable to create directories needed to save file")
            return false
        }

        return true
    }

    private fun readFromFile(file: File?): ByteArray? {
        var data: ByteArray? = null
        // A missing or empty file gives null, so readFileText returns null for an empty file too.
        if (file != null && file.exists() && file.length() > 0L) {
            try {
                BufferedInputStream(FileInputStream(file)).use { fileInputStream ->
                    val byteData = ByteArray(file.length().toInt())
                    fileInputStream.read(byteData)

                    data = byteData
                }
            } catch (securityException: SecurityException) {
                Log.e(TAG, "Security exception in FileUtils: readFromFile()")
            } catch (e: FileNotFoundException) {
                Log.e(TAG, "File not found: ${file.absolutePath}, ${e.message}")
            } catch (e: IOException) {
                Log.e(TAG, "Error reading file: ${file.absolutePath}, ${e.message}")
            }
        }

        return data
    }

    /**
     * Check if the path is valid and save the data to the path if allowed
     */
    @Throws(IOException::class)
    fun saveToFile(path: String, data: InputStream): Boolean {
        var didSave = false

        // Because && evaluates left to right, the path is checked first, so parent folders are
        // created even when the stream has no bytes available.
        if (isValidFolderPath(path) && data.available() > 0) {
            // Save to file
            didSave = saveToFileInternal(path, data, false)
        }

        return didSave
    }

    /**
     * Check if the path is valid and save the data to the path if allowed
     */
    fun saveToFile(path: String, data: ByteArray): Boolean {
        var didSave = false
        if (isValidFolderPath(path) && data.isNotEmpty()) {
            // Save to file
            didSave = saveToFileInternal(path, data, false)
        }

        return didSave
    }

    /**
     * The input is copied in 1 KB chunks until read returns -1. Only the output is closed here;
     * the input stream stays open for the caller to close.
     */
    private fun saveToFileInternal(
        path: String,
        dataStream: InputStream?,
        shouldAppend: Boolean
    ): Boolean {
        if (dataStream == null) {
            return false
        }

        val file = File(path)
        try {
            BufferedOutputStream(FileOutputStream(file, shouldAppend)).use { fileOutputStream ->
                val data = ByteArray(1024)
                var count: Int
                while (dataStream.read(data).also { count = it } != -1) {
                    fileOutputStream.write(data, 0, count)
                } // read into data, returned read content size into count
            }

            return true
        } catch (e: FileNotFoundException) {
            Log.e(TAG, "File not found: ${file.absolutePath}, ${e.message}")
        } catch (e: IOException) {
            Log.e(TAG, "Error writing file: ${file.absolutePath}, ${e.message}")
        }

        return false
    }

    /**
     * Save data to a file
     */
    private fun saveToFileInternal(
        path: String,
        data: ByteArray?,
        shouldAppend: Boolean
    ): Boolean {

        // A null or empty array returns false without creating or truncating the file.
        if (data != null && data.isNotEmpty()) {
            val file = File(path)
            try {
                BufferedOutputStream(FileOutputStream(file, shouldAppend)).use { fileOutputStream ->
                    fileOutputStream.write(data)
                }

                return true
            } catch (e: FileNotFoundException) {
                Log.e(TAG, "File not found: ${file.absolutePath}, ${e.message}")
            } catch (e: IOException) {
                Log.e(TAG, "Error writing file: ${file.absolutePath}, ${e.message}")

                return false
            }
        }

        return false
    }

    fun delete(path: String, force: Boolean): Boolean {
        val file = File(path)

        // A missing path gives false here, whereas deleteDirectory treats it as success. force
        // selects recursive deletion; without it only files and empty directories are removed.
        if (!file.exists()) {
            return false
        }

        return deleteFileOrDirectory(file, force)
    }

    fun getFileExtension(context: Context, uri: Uri): String? {
        var cursor: Cursor? = null
        try {
            // Only the display name from the first row is used. Any failure in the query or the
            // column lookup is logged and gives null.
            cursor = context.contentResolver.query(uri, null, null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                val fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                return getFileExtensionFromFileName(fileName)
            }
        }
        catch (e: Exception) {
            Log.e(TAG, "Unable to detect file extension via Uri")
        }
        finally {
            // finally closes the cursor on every path, including the early return above.
            cursor?.close();
        }

        return null
    }

    /**
     * Returns the md5 checksum string for the given file
     */
    fun getMD5ForFile(file: File): String {
        // Missing and empty files both hash to "".
        if (!file.exists() || file.length() == 0L) {
            return ""
        }

        try {
            // The whole file is buffered in memory before hashing, so memory use grows with file
            // size.
            FileInputStream(file).use { fileInputStream ->
                val buffer = ByteArray(8192)
                val byteArrayOutputStream = ByteArrayOutputStream()

                var bytesRead: Int = -1
                while (fileInputStream.read(buffer).also {bytesRead = it } > 0) {
                    byteArrayOutputStream.write(buffer, 0, bytesRead)
                }

                return computeMD5Hash(byteArrayOutputStream.toByteArray())
            }
        } catch (error: Exception) {
            Log.e(TAG, "Failed to generate md5 checksum for file: ${file.name} with error: $error")
        }

        return ""
    }

    fun moveFile(sourcePath: String, destinationPath: String, replace: Boolean): Boolean {
        val file = File(sourcePath)
        val fileForNewPath = File(destinationPath)

        // The move is refused when the source is missing, or when the destination exists and
        // replace is false. Otherwise the result of renameTo is returned.
        if (!file.exists()) {
            return false
        }

        if (fileForNewPath.exists() && !replace) {
            return false
        }

        return file.renameTo(fileForNewPath);
    }

    fun readFileText(path: String): String? {
        val byteArray = readFromFile(File(path)) ?: return null
        // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
        return String(byteArray)
    }
}
