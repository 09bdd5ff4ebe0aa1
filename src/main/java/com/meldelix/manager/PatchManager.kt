/*
 * Keeps a directory under the app's files dir in sync with a server, driven by tab-separated TOC
 * manifests that can list further nested TOCs. The caller runs setup to store URLs and paths, then
 * patch, which launches one coroutine session. The session waits for the network, diffs each
 * downloaded TOC against the installed copy of that TOC, and downloads new or changed entries in
 * waves, up to five at a time, into "._zfp" scratch files. Under mInstallLock it moves the scratch
 * files into place, deletes files no TOC lists, and reports to native code. Failure or cancel
 * deletes scratch files and resets the shared in-memory state.
 */
package com.meldelix.manager

import android.util.Log
import com.meldelix.helper.WozContextHelper
import com.meldelix.helper.WozNativeHelper
import com.meldelix.utils.FileUtils
import com.meldelix.utils.PathUtils
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.pow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.OkHttpClient
import okhttp3.Request

object PatchManager {
    private const val TAG = "PatchManager"

    // suffix of scratch files written before they are moved into place
    private const val EXTENSION = "_zfp"

    /**
     * maxRetries is the total number of attempts, so the defaults give three tries with waits of
     * 500 and then 1000 ms.
     */
    data class RetryPolicy(
        val maxRetries: Int = 3,
        val baseDelayMs: Long = 500
    )

    data class TocEntry(
        val md5: String,
        val fileRelativeDir: String,
        val filename: String,
        val fileSize: Long,
        val priority: Int,
    ) {
        val fileRelativePath
            get() = PathUtils.constructFilePath(fileRelativeDir, filename)

        /**
         * Priority is left out of equality, so an entry whose only change is its priority counts
         * as unchanged in validateEntryChanged and is not fetched again; hashCode uses the same
         * four fields to stay consistent.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TocEntry) return false
            return md5 == other.md5 && filename == other.filename && fileSize == other.fileSize && fileRelativeDir == other.fileRelativeDir
        }

        override fun hashCode(): Int {
            var result = md5.hashCode()
            result = 31 * result + filename.hashCode()
            result = 31 * result + fileSize.hashCode()
            result = result * 31 + fileRelativeDir.hashCode()
            return result
        }

        override fun toString(): String {
            return "TocEntry(md5=$md5, fileRelativeDir=$fileRelativeDir, filename=$filename, fileSize=$fileSize, priority=$priority)"
        }
    }

    // session-lifetime fields
    private var mSessionJob: Job? = null
    private var mSessionScope: CoroutineScope? = null
    /**
     * Its permits cap concurrent downloadSingle calls at five; resetStateOnly swaps in a fresh
     * instance when a session ends.
     */
    private var mSemaphore = Semaphore(5)

    /**
     * Set by setup; isPatchConfigValid requires all of these to be non-empty and the TOC name to
     * end in ".toc".
     */
    private var mTocUrl: String = ""
    private var mTocFilename: String = ""
    private var mBaseServerUrl: String = ""
    private var mBaseClientAbsDir: String = ""
    private var mRootClientAbsDir: String = ""

    /**
     * Set when patch launches a session and cleared by resetStateOnly; while set, setup and a
     * second patch are refused.
     */
    private val mIsRunning = AtomicBoolean(false)
    /**
     * Starts at -1, so the first percentage computed with a non-zero total always differs and is
     * sent.
     */
    private val mLastReportedProgress = AtomicInteger(-1)

    // session-lifetime tracking
    private val mProcessedFiles = AtomicInteger(0)
    private val mTotalFiles = AtomicInteger(0)
    /**
     * Keyed by absolute local path; cleanObsoleteFiles deletes every file under the base dir whose
     * File.absolutePath is not a key, so keys must be built in the same string form.
     */
    private val mCompletedFiles = ConcurrentHashMap<String, TocEntry>()
    /**
     * Entries whose scratch copy was written this session; only these are moved into place at
     * install.
     */
    private val mReadyFiles = ConcurrentLinkedQueue<TocEntry>()

    private val mHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val mRetryPolicy = RetryPolicy()

    // held while a session installs its files, so cancel cannot clear state in the middle
    private val mInstallLock = Any()

    @JvmStatic
    fun cancel() {
        Log.d(TAG, "Cancel called")
        // Waiting for the lock lets an install in progress finish first, so files and state are
        // never cleared mid-move; after a finished install there are no scratch files left to
        // delete.
        synchronized(mInstallLock) {
            resetJobs()
            cleanupScratchFiles()
            resetStateOnly()
        }
        WozNativeHelper.safeNativeOnPatchingCancelled()
        Log.d(TAG, "Patch session canceled")
    }

    // cleanup on success: retain downloaded files, delete everything else
    private fun cleanObsoleteFiles(): Boolean {
        return cleanObsoleteFiles(File(mBaseClientAbsDir))
    }

    /**
     * deletedAll turns false as soon as a kept file exists anywhere below, so a directory holding
     * kept files stays, while one emptied entirely is removed.
     */
    private fun cleanObsoleteFiles(root: File): Boolean {
        if (!root.exists() || !root.isDirectory) return true

        var deletedAll = true
        val files = root.listFiles() ?: return true

        files.forEach { file ->
            if (file.isDirectory) {
                if (!cleanObsoleteFiles(file)) {
                    deletedAll = false
                }
            } else {
                val absPath = file.absolutePath
                if (!mCompletedFiles.containsKey(absPath)) {
                    file.delete()
                } else {
                    // The matched key is removed as it is used; an absolute path that still has a
                    // key afterwards was never found on disk.
                    mCompletedFiles.remove(absPath)
                    deletedAll = false
                }
            }
        }

        if (deletedAll && root.listFiles()?.isEmpty() == true) {
            root.delete()
        }

        return deletedAll
    }

    // cleanup on cancel/failure: delete all scratch files, retain everything else
    private fun cleanupScratchFiles(): Boolean {
        return cleanupScratchFiles(File(mBaseClientAbsDir))
    }

    /**
     * Deletes only names ending in "._zfp"; any real file marks the tree as not fully deleted, so
     * its directories stay, while directories that held only scratch files are removed once empty.
     */
    private fun cleanupScratchFiles(root: File): Boolean {
        if (!root.exists() || !root.isDirectory) return true

        var deletedAll = true
        val files = root.listFiles() ?: return true

        files.forEach { file ->
            if (file.isDirectory) {
                if (!cleanupScratchFiles(file)) {
                    deletedAll = false
                }
            } else {
                val absPath = file.absolutePath
                if (isScratchFile(absPath)) {
                    file.delete()
                } else {
                    deletedAll = false
                }
            }
        }

        if (deletedAll && root.listFiles()?.isEmpty() == true) {
            root.delete()
        }

        return deletedAll
    }

    /**
     * The blocking OkHttp call runs on the IO dispatcher and the whole body is held in memory; a
     * non-success status throws IOException, which retry handles like a network error, so a 404 is
     * tried three times before the session fails.
     */
    private suspend fun download(url: String): ByteArray = withContext(Dispatchers.IO) {
        currentCoroutineContext().ensureActive()
        Log.d(TAG, "Downloading URL: $url")
        retry(mRetryPolicy) {
            currentCoroutineContext().ensureActive()
            val request = Request.Builder().url(url).build()
            mHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IOException("$url: ${response.code}")
                }
                response.body!!.bytes()
            }
        }
    }

    /**
     * Works in waves: each pass downloads the whole queue in parallel, and the sub-entries
     * returned from nested TOCs become the next queue. Example: the root lists a.bin and
     * sub/x.toc; wave one fetches both and returns the entries x.toc needs; wave two fetches
     * those; the loop ends when a wave returns nothing. Any failure cancels sibling downloads and
     * propagates.
     */
    private suspend fun downloadEntries(entries: List<TocEntry>) = coroutineScope {
        var queue: List<TocEntry> = entries
        while (queue.isNotEmpty()) {
            Log.d(TAG, "Downloading ${queue.size} entries")
            queue = queue
            .map { entry ->
                async {
                    mSemaphore.withPermit {
                        Log.d(TAG, "Downloading entry: ${PathUtils.constructFilePath(entry.fileRelativeDir, entry.filename)}")
                        downloadSingle(entry)
                    }
                }
            }
            .awaitAll()
            .flatten()
        }
    }

    /**
     * Writes the entry's scratch copy and records it as ready; for a TOC entry it also returns the
     * entries that TOC newly requires.
     */
    private suspend fun downloadSingle(entry: TocEntry): List<TocEntry> {
        currentCoroutineContext().ensureActive()
        val entryPath = PathUtils.constructFilePath(entry.fileRelativeDir, entry.filename)
        val remoteUrl = PathUtils.constructFilePath(mBaseServerUrl, entryPath)
        val localPath = PathUtils.constructFilePath(mBaseClientAbsDir, entryPath)

        Log.d(TAG, "Starting download: $remoteUrl")
        val bytes = download(remoteUrl)
        currentCoroutineContext().ensureActive()
        Log.d(TAG, "Downloaded ${bytes.size} bytes for $localPath")

        var subEntries = emptyList<TocEntry>()

        if (!isTocFile(entry.filename)) {
            if (bytes.isNotEmpty()) {
                // "$localPath.$EXTENSION" gives "<path>._zfp", the suffix isScratchFile matches.
                if (!FileUtils.saveToFile("$localPath.$EXTENSION", bytes)) {
                    Log.e(TAG, "Failed to save file: $localPath.$EXTENSION")
                    throw IOException("Failed to save file: $localPath.$EXTENSION")
                }
            } else {
                // save as empty scratch file
                val destFile = File("$localPath.$EXTENSION")
                // saveToFile is skipped for empty bodies, so parent directories must be created
                // here.
                destFile.parentFile?.mkdirs()
                destFile.createNewFile()
            }
        } else {
            // An empty regular file is valid content, but an empty nested TOC fails the session.
            if (bytes.isEmpty()) {
                throw IOException("Empty download: $remoteUrl")
            }
            val subDir = PathUtils.extraFileDir(entryPath)
            val subFilename = PathUtils.extraFilename(entryPath)
            if (!FileUtils.saveToFile("$localPath.$EXTENSION", bytes)) {
                Log.e(TAG, "Failed to save nested TOC scratch file: $localPath.$EXTENSION")
                throw IOException("Failed to save nested TOC scratch file: $localPath.$EXTENSION")
            }

            Log.d(TAG, "Saved nested TOC scratch file: $localPath.$EXTENSION")

            currentCoroutineContext().ensureActive()
            // The fresh bytes are diffed against the installed copy at localPath, not against the
            // scratch file just written.
            subEntries = processToc(bytes, subDir, subFilename)
        }

        // Recorded only after the scratch write succeeds, so cleanup and install see only complete
        // files.
        mCompletedFiles[localPath] = entry
        mReadyFiles.add(entry)
        mProcessedFiles.incrementAndGet()
        postProgressUpdateIfChanged()

        Log.d(TAG, "Completed download for $localPath")

        return subEntries
    }

    private fun getFileAbsPath(relativePath: String): String {
        return PathUtils.constructFilePath(mBaseClientAbsDir, relativePath)
    }

    private fun isPatchConfigValid(): Boolean {
        val isValid = mTocUrl.isNotEmpty() &&
                isTocFile(mTocFilename) &&
                mBaseServerUrl.isNotEmpty() &&
                mBaseClientAbsDir.isNotEmpty() &&
                mRootClientAbsDir.isNotEmpty()

        Log.d(TAG, "Patch config valid: $isValid")
        return isValid
    }

    /**
     * Canonical paths resolve ".." and symlinks, so entries such as "../other" or the base dir
     * itself are rejected; an IOException also rejects the entry.
     */
    private fun isInsideBaseDir(relativePath: String): Boolean {
        return try {
            val base = File(mBaseClientAbsDir).canonicalFile.toPath()
            val target = File(getFileAbsPath(relativePath)).canonicalFile.toPath()
            target != base && target.startsWith(base)
        } catch (e: IOException) {
            false
        }
    }

    private fun isScratchFile(path: String): Boolean {
        return path.endsWith(".$EXTENSION", ignoreCase = true)
    }

    private fun isTocFile(path: String): Boolean {
        return path.endsWith(".toc", ignoreCase = true)
    }

    /**
     * Lines that parseTocLine cannot read are dropped without error.
     */
    private suspend fun parseTocEntriesFromData(relativeDir: String, data: ByteArray): List<TocEntry> {
        currentCoroutineContext().ensureActive()
        return String(data, Charsets.UTF_8)
            .lines()
            .mapNotNull { line -> parseTocLine(relativeDir, line) }
    }

    /**
     * Reads the installed TOC from the last successful session; if readFileText returns null there
     * are no former entries, so every listed entry is downloaded.
     */
    private suspend fun parseTocEntriesFromFile(relativeDir: String, filename: String): List<TocEntry> {
        currentCoroutineContext().ensureActive()
        return FileUtils.readFileText(PathUtils.constructFilePath(mBaseClientAbsDir, relativeDir, filename))
            ?.lines()
            ?.mapNotNull { line -> parseTocLine(relativeDir, line) }
            ?: emptyList()
    }

    /**
     * Line format is md5, path relative to the TOC's directory, size, and an optional priority,
     * separated by tabs. Example: "abc\tdata/a.bin\t1024" yields size 1024 and priority 0. Fewer
     * than three fields, a blank md5 or filename, a path escaping the base dir, or a non-numeric
     * size gives null; a bad priority becomes 0.
     */
    private fun parseTocLine(relativeDir: String, line: String): TocEntry? {
        val parts = line.split("\t")

        if (parts.size < 3) return null

        val md5 = parts[0]
        val path = PathUtils.constructFilePath(relativeDir, parts[1])
        val filename = PathUtils.extraFilename(path)

        if (md5.isBlank() || filename.isBlank()) return null
        if (!isInsideBaseDir(path)) {
            Log.e(TAG, "Skipping TOC entry outside client dir: ${parts[1]}")
            return null
        }

        val size = parts[2].toLongOrNull() ?: return null
        val fileRelativeDir = PathUtils.extraFileDir(path)
        val priority = parts.getOrNull(3)?.toIntOrNull() ?: 0

        return TocEntry(md5, fileRelativeDir, filename, size, priority)
    }

    @JvmStatic
    fun patch(): Boolean {
        Log.d(TAG, "Patch called")

        if (mIsRunning.get()) {
            Log.e(TAG, "Patch start invalid: already running")
            return false
        }

        if (!isPatchConfigValid()) {
            Log.e(TAG, "Patch start invalid: config invalid")
            return false
        }

        resetJobs()

        Log.d(TAG, "Starting patch coroutine")
        mIsRunning.set(true)
        // Each session gets its own Job, so resetJobs can cancel everything the session launched.
        mSessionScope = CoroutineScope(Dispatchers.IO + Job())
        mSessionJob = mSessionScope!!.launch {
            patchInternal()
        }

        return true
    }

    private suspend fun patchInternal() {
        try {
            Log.d(TAG, "patchInternal started")
            currentCoroutineContext().ensureActive()

            // Lack of network is reported to native code as a cancellation, not a failure.
            val ready = ConnectionManager.awaitNetworkAvailable()

            if (!ready) {
                Log.d(TAG, "Network unavailable, aborting patch.")
                WozNativeHelper.safeNativeOnPatchingCancelled()
                resetStateOnly()
                return
            }

            Log.d(TAG, "Network available")
            // The 1 counts the root TOC itself.
            mTotalFiles.set(1)

            Log.d(TAG, "Downloading TOC from $mTocUrl")
            val tocData = download(mTocUrl)
            Log.d(TAG, "TOC downloaded, size=${tocData.size} bytes")
            currentCoroutineContext().ensureActive()

            // The root TOC is diffed against its installed copy before its new copy is written as
            // a scratch file.
            val entries = processToc(tocData, "", mTocFilename)
            Log.d(TAG, "TOC processed, ${entries.size} entries to download")

            if (!FileUtils.saveToFile(getFileAbsPath("$mTocFilename.$EXTENSION"), tocData)) {
                Log.e(TAG, "Failed to save TOC scratch file")
                throw IOException("Failed to save TOC scratch file")
            }

            Log.d(TAG, "TOC scratch file saved")

            // Placeholder for the root TOC with empty md5 and zero size; it never reaches
            // validateEntryChanged and exists only so the TOC is moved into place and kept by
            // cleanObsoleteFiles.
            val tocEntry = TocEntry("", "", mTocFilename, 0L, 0)
            mCompletedFiles[getFileAbsPath(mTocFilename)] = tocEntry
            mReadyFiles.add(tocEntry)
            mProcessedFiles.incrementAndGet()
            postProgressUpdateIfChanged()

            currentCoroutineContext().ensureActive()

            downloadEntries(entries)
            Log.d(TAG, "All entries downloaded")
            val context = currentCoroutineContext()
            synchronized(mInstallLock) {
                // Checked inside the lock: if cancel took the lock first and cancelled the job,
                // the install is skipped.
                context.ensureActive()

                // move scratch files into place
                for (entry in mReadyFiles) {
                    val absPath = getFileAbsPath(entry.fileRelativePath)

                    // Files unchanged since the last session are not in mReadyFiles and are left
                    // alone; on the first failed move, earlier moves stay in place and the catch
                    // deletes the remaining scratch files.
                    if (!FileUtils.moveFile("$absPath.$EXTENSION", absPath, true)) {
                        Log.e(TAG, "Failed to move file $absPath")
                        throw IOException("Failed to move file $absPath")
                    }
                    Log.d(TAG, "Moved file $absPath")
                }

                // Runs after every move so the final names exist, then deletes every file that no
                // TOC of this session listed.
                cleanObsoleteFiles()
                Log.d(TAG, "Cleaned obsolete files")
                WozNativeHelper.safeNativeOnPatchingComplete()
                Log.d(TAG, "Patching complete")
                resetStateOnly()
            }
        } catch (e: Throwable) {
            // Rethrowing lets the coroutine end as cancelled; cancel() clears files and state on
            // that path.
            if (e is CancellationException) throw e
            Log.e(TAG, "Patch session failed: ${e.message}")
            // Only scratch files are deleted, so the last good install stays and a later patch
            // diffs against it.
            cleanupScratchFiles()
            WozNativeHelper.safeNativeOnPatchingCancelled()
            resetJobs()
            resetStateOnly()
            return
        }
    }

    private fun postProgressUpdateIfChanged() {
        val processed = mProcessedFiles.get()
        val total = mTotalFiles.get()
        // Integer percent, e.g. 3 of 7 gives 42; the total grows as nested TOCs are parsed, so the
        // percent can drop between reports.
        val progress = if (total > 0) (processed * 100 / total) else -1

        // getAndSet compares and stores in one step, so concurrent callers reaching the same
        // percent report it only once.
        val oldProgress = mLastReportedProgress.getAndSet(progress)
        if (oldProgress != progress) {
            Log.d(TAG, "Progress update: $processed / $total ($progress%)")
            WozNativeHelper.safeNativeOnPatchingProgress(processed, total)
        }
    }

    /**
     * Matches fresh entries to installed ones by relative path, ascending priority first. New or
     * changed entries are returned for download; unchanged ones are marked complete and counted as
     * processed. An unchanged nested TOC is recursed into using its installed bytes, so its
     * children are still diffed.
     */
    private suspend fun processToc(tocData: ByteArray, relativeDir: String, filename: String): List<TocEntry> {
        currentCoroutineContext().ensureActive()
        val formerEntries =
            parseTocEntriesFromFile(relativeDir, filename)
                .associateBy { it.fileRelativePath }
        val newEntries =
            parseTocEntriesFromData(relativeDir, tocData)
                .sortedBy { it.priority }

        // Every listed entry adds to the total, including unchanged ones, which are counted as
        // processed right away.
        mTotalFiles.addAndGet(newEntries.size)

        return buildList {
            for (nEntry in newEntries) {
                currentCoroutineContext().ensureActive()
                val location = nEntry.fileRelativePath
                val oEntry = formerEntries[location]

                if (oEntry == null || validateEntryChanged(oEntry, nEntry)) {
                    add(nEntry)
                } else {
                    mCompletedFiles[getFileAbsPath(location)] = nEntry
                    mProcessedFiles.incrementAndGet()
                    if (isTocFile(nEntry.filename)) {
                        // validateEntryChanged has just checked that this file exists with the
                        // expected length and MD5.
                        addAll(processToc(File(getFileAbsPath(location)).readBytes(), nEntry.fileRelativeDir, nEntry.filename))
                    }
                }
            }
        }
    }

    /**
     * Cancels the session job and its children and drops the scope; files and tracking state are
     * untouched.
     */
    private fun resetJobs() {
        Log.d(TAG, "Resetting jobs")
        mSessionJob?.cancel()
        mSessionJob = null

        mSessionScope = null
    }

    /**
     * Clears only in-memory tracking; files on disk are not touched.
     */
    private fun resetStateOnly() {
        Log.d(TAG, "Resetting patch manager state")
        mReadyFiles.clear()
        mCompletedFiles.clear()
        mProcessedFiles.set(0)
        mTotalFiles.set(0)
        mLastReportedProgress.set(-1)
        mIsRunning.set(false)
        mSemaphore = Semaphore(5)
    }

    /**
     * Attempt n waits baseDelayMs times 2^n, capped at 10 s, before the next try; the last failure
     * is rethrown. With maxRetries 0 nothing runs and error() throws IllegalStateException.
     */
    private suspend fun <T> retry(policy: RetryPolicy, block: suspend () -> T): T {
        repeat(policy.maxRetries) { attempt ->
            try {
                currentCoroutineContext().ensureActive()
                return block()
            } catch (e: Throwable) {
                Log.e(TAG, "Retry attempt ${attempt + 1} failed: ${e.message}")
                if (attempt == policy.maxRetries - 1) throw e
                val delayMs = (policy.baseDelayMs * 2.0.pow(attempt).toLong()).coerceAtMost(10000L)
                delay(delayMs)
            }
        }

        error("unreachable")
    }

    @JvmStatic
    fun setup(tocUrl: String, clientPath: String, serverUrl: String) {
        Log.d(TAG, "Setup called with tocUrl=$tocUrl, clientPath=$clientPath, serverUrl=$serverUrl")

        if (mIsRunning.get()) {
            Log.e(TAG, "Setup invalid: patching is already running")
            return
        }

        mTocUrl = tocUrl
        mTocFilename = PathUtils.extraFilename(tocUrl)
        mBaseServerUrl = PathUtils.removeDelimiterSuffix(serverUrl)
        mRootClientAbsDir = PathUtils.removeDelimiterSuffix(WozContextHelper.getApplicationContext().filesDir.absolutePath)
        mBaseClientAbsDir = PathUtils.constructFilePath(mRootClientAbsDir, PathUtils.removeDelimiterSuffix(clientPath))

        Log.d(TAG, "Setup complete: TOC=$mTocFilename, root client dir=$mRootClientAbsDir, base client dir=$mBaseClientAbsDir, server=$mBaseServerUrl")
    }

    /**
     * Cheapest checks first: TOC metadata, then file existence and length, and only then an MD5
     * over the whole file, compared as an exact string, so a difference in letter case counts as a
     * change.
     */
    private suspend fun validateEntryChanged(oldEntry: TocEntry, newEntry: TocEntry): Boolean {
        currentCoroutineContext().ensureActive()
        if (oldEntry != newEntry) return true

        val file = File(getFileAbsPath(oldEntry.fileRelativePath))
        if (!file.exists() || file.length() != newEntry.fileSize) return true

        val md5 = FileUtils.getMD5ForFile(file)
        return md5 != newEntry.md5
    }
}
