/*
 * Loads a list of native libraries and remembers whether that succeeded, using atomic flags and
 * the running coroutine job as shared state. loadLibrariesAsync claims the loading flag and
 * returns at once if loading already succeeded. Otherwise it launches a job on the IO dispatcher
 * that calls loadNativeLibraries and reports success or failure to the callback on the Main
 * dispatcher. The job's finally block releases the flag and clears the stored job, and reset
 * clears both flags and cancels any running job so that a later call loads again.
 */
package org.cocos2dx.lib

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Simplified native library loader focused on basic functionality.
 */
object SimpleNativeLoader {
    /**
     * Claimed with compareAndSet so only one caller starts a load at a time.
     */
    private val mIsLoading = AtomicBoolean(false)
    /**
     * Set only after every library in the list has loaded, so later calls skip loading and report
     * success with duration 0.
     */
    private val mIsLoaded = AtomicBoolean(false)
    /**
     * Lets concurrent callers join the running load and lets reset cancel it.
     */
    private val mLoadingJob = AtomicReference<Job?>(null)

    private const val TAG = "SimpleNativeLoader"

    /**
     * Callback interface for loading status updates
     */
    interface LoadingCallback {
        fun onSuccess(source: String, duration: Long)
        fun onFailure(source: String, error: Throwable, duration: Long)
    }

    /**
     * Asynchronously loads native libraries
     */
    suspend fun loadLibrariesAsync(
        source: String,
        libs: Array<String>,
        callback: LoadingCallback
    ) {
        // Prevent concurrent loading
        if (!mIsLoading.compareAndSet(false, true)) {
            Log.i(TAG, "Loading already in progress, waiting for completion")
            // A caller that loses the compareAndSet waits for the current job and returns without
            // invoking its own callback.
            mLoadingJob.get()?.join()
            return
        }

        if (mIsLoaded.get()) {
            Log.i(TAG, "Libraries already loaded")
            // The flag was just claimed, so it must be released here or every later call would
            // take the waiting path.
            mIsLoading.set(false)
            withContext(Dispatchers.Main) {
                callback.onSuccess(source, 0)
            }
            return
        }

        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        val job = scope.launch {
            // Duration covers only the loading work; for example, a start of 1000 and an end of
            // 1250 reports 250 ms on either outcome.
            val startTime = System.currentTimeMillis()
            try {
                Log.i(TAG, "Starting native library loading from $source")
                loadNativeLibraries(libs)

                val duration = System.currentTimeMillis() - startTime
                mIsLoaded.set(true)
                Log.i(TAG, "Native libraries loaded successfully in ${duration}ms")
                withContext(Dispatchers.Main) {
                    callback.onSuccess(source, duration)
                }
            } catch (e: Exception) {
                val duration = System.currentTimeMillis() - startTime
                Log.e(TAG, "Native library loading failed after ${duration}ms", e)
                withContext(Dispatchers.Main) {
                    callback.onFailure(source, e, duration)
                }
            } finally {
                // Runs after success or failure, so a failed load can be retried by a later call.
                mIsLoading.set(false)
                mLoadingJob.set(null)
            }
        }

        mLoadingJob.set(job)
        job.join()
    }

    /**
     * Loads the given native libraries on the IO dispatcher
     */
    private suspend fun loadNativeLibraries(libs: Array<String>) {
        withContext(Dispatchers.IO) {
            // Libraries load in array order, and the first failure stops the remaining ones.
            libs.forEach { lib ->
                try {
                    Log.d(TAG, "Loading library: $lib")
                    System.loadLibrary(lib)
                    Log.d(TAG, "Successfully loaded: $lib")
                } catch (error: UnsatisfiedLinkError) {
                    // UnsatisfiedLinkError is an Error, so wrapping it lets the catch of Exception
                    // above report it through onFailure.
                    throw RuntimeException("Failed to load native library: $lib", error)
                }
            }
        }
    }

    /**
     * Checks if libraries are loaded
     */
    fun isLoaded(): Boolean = mIsLoaded.get()

    /**
     * Resets the loader state
     */
    fun reset() {
        mIsLoading.set(false)
        mIsLoaded.set(false)
        // Cancellation is cooperative, so a System.loadLibrary call that is already running still
        // finishes.
        mLoadingJob.get()?.cancel()
        mLoadingJob.set(null)
        Log.i(TAG, "SimpleNativeLoader reset")
    }
}
