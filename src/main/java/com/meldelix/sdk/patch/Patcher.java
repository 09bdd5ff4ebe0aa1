package com.meldelix.sdk.patch;

import android.content.Context;

import com.meldelix.core.localstorage.LocalStorage;
import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.net.request.simple.HttpGetRequest;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.patch.model.DeferredParams;
import com.meldelix.sdk.patch.model.PatcherConfiguration;
import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.model.PatcherRange;
import com.meldelix.sdk.patch.task.BaseTask;
import com.meldelix.sdk.patch.task.FileSaveTask;
import com.meldelix.sdk.patch.task.FpTask;
import com.meldelix.sdk.patch.task.TocTask;
import com.meldelix.sdk.patch.util.PatcherUtil;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * A high-level singleton for patching Android objects.
 *
 */
public enum Patcher implements BaseTask.PatcherDelegate {
    INSTANCE;

    private static final String LOG_TAG = "Patcher";

    private static final String DEFERRED_PARAM_LOCATION = "/patch/deferred-items";
    private static final String PAUSED_TOC_LOCATION     = "/patch/paused-toc";

    private static final int PATCH_BUFFER_SIZE = 1024;

    private Context mContext; // the context for initialization
    private PatcherConfiguration mPatcherConfiguration = new PatcherConfiguration();

    private PatcherListener mListener; // the listener for callback
    private Executor mThreadPool; // Thread pool for our tasks
    private PatcherHttpClient mClient;
    private FileAccess mFileAccess;
    private String mAbsoluteRoot;
    private PatcherFile mRootToc;

    private static final int POOL_SIZE = 5;

    private int mTotalEntries = 0; // Holds the number of fingerprinted files + number of files + number of nested tocs
    private int mProcessedEntries = 0; // Tracks the number of files we completed hashing and copying
    private int mFailedFileCount = 0; // Holds the number of failed file entries
    private int mConcurrentThreads = POOL_SIZE;

    private final HashMap<String, PatcherFile> mCompleteFileList = new HashMap<String, PatcherFile>();
    private final List<PatcherFile> mReadyFiles = new ArrayList<PatcherFile>();
    private final ConcurrentLinkedQueue<PatcherTask> mQueue = new ConcurrentLinkedQueue<PatcherTask>();

    private final ConcurrentLinkedQueue<PatcherFile> mDownloadQueue = new ConcurrentLinkedQueue<PatcherFile>();
    private static final int MAX_FILE_DOWNLOAD_RETRY_COUNT = 10;
    private int mFileDownloadRetryCount = 0;
    private boolean mFileDownloadInProgress = false;

    private final List<PatcherTask> mDeferredTaskQueue = new ArrayList<PatcherTask>();
    private boolean mIsPaused = false;

    private int mNestedTocCount = 0; // Better but not perfect way for determining completion for nested Tocs
    private boolean mIsCancelled = false;
    private boolean mAllOrNothing = true;
    private boolean mInProgress = false;
    private boolean mIsFetchingHashedFiles = false;
    private boolean mEnableFingerprinting = false;
    private boolean mShouldDeferCleanUp = false;
    private boolean mCanDeferPatch = true;
    private boolean mIsPatchApplying = false;
    private boolean mUseExternalStore = false;
    private boolean mQueuesRequests = false;

    /** Syncronized Methods that can be called directly by external systems **/

    /**
     * Initialize patcher with the context and a listener
     */
    synchronized public void init(Context context, PatcherListener listener) {

        // Init runs only once. Later calls are ignored, including their listener.
        if (null == mContext) {

            if (null != context) {
                // The application context is kept so a singleton does not hold on to an Activity.
                mContext = context.getApplicationContext();
                // The pool size is read only once, on the first init. Later calls to
                // setConcurrentThreads do not change the pool.
                mThreadPool = Executors.newFixedThreadPool(mConcurrentThreads);
                mFileAccess = LocalStorage.INSTANCE.getFileAccessManager();
                mFileAccess.init(mContext);
                mClient = new PatcherHttpClient(mContext);
                mListener = listener;

                Log.d(LOG_TAG, "Initilization successfull.");
            } else {
                Log.e(LOG_TAG, "Valid context is necessary for patching");
            }
        }
    }

    /** Pass in the required info for patching **/
    synchronized public void setup(String tocUrl, String baseDestinationFilePath) {
        String urlRoot = PatcherUtil.getRoot(tocUrl);

        mPatcherConfiguration.setTOCURL(tocUrl);
        mPatcherConfiguration.setBaseClientFileSystemPath(baseDestinationFilePath);
        mPatcherConfiguration.setBaseServerAssetsURL(urlRoot);

        Log.d(LOG_TAG, "Setup with TOC URL: " + tocUrl + " and local path: " + baseDestinationFilePath);
    }

    /** Pass in the required info for patching along with a base server URL **/
    synchronized public void setup(String tocUrl, String baseDestinationFilePath, String baseAssetUrl) {
        mPatcherConfiguration.setTOCURL(tocUrl);
        mPatcherConfiguration.setBaseClientFileSystemPath(baseDestinationFilePath);
        mPatcherConfiguration.setBaseServerAssetsURL(baseAssetUrl);

        Log.d(LOG_TAG, "Setup with TOC URL: " + tocUrl + " and local path: " + baseDestinationFilePath
                       + " and base server url: " + baseAssetUrl);
    }

    /** Should the clean up of a finished patch be deferred until applyPatch is called **/
    public void setDeferredCleanUp(boolean shouldDeferCleanUp) {
        mShouldDeferCleanUp = shouldDeferCleanUp;
    }

    /** Should the hashed files be downloaded or not. **/
    public void setFetchHashedFiles(boolean fetchHashedContent) {
        mIsFetchingHashedFiles = fetchHashedContent;
    }

    /** If allOrNothing is set to true, patcher will not commit successfully downloaded files to destination folder if
     * there are any failures. Also, the entire object graph will be traversed instead of bailing early if a failure
     * is detected. Note that setting it to false, will not necessarily improve performance since the fingerprint
     * files must be downloaded. **/
    synchronized public void setAllOrNothing(boolean allOrNothing) {
        mAllOrNothing = allOrNothing;
    }

    /**
     * Return if we are fingerprinting for file.name-0123456789.name when set to false it will check for file.name.
     */
    public boolean isEnableFingerprinting() {
        return mEnableFingerprinting;
    }

    /**
     * Set the value for fingerprinting.
     * @param enable Value to set for fingerprinting.
     */
    public void setEnableFingerprinting(boolean enable) {
        mEnableFingerprinting = enable;
    }

    public boolean isUseExternalStore() {
        return mUseExternalStore;
    }

    public void setUseExternalStore(boolean useExternalStore) {
        mUseExternalStore = useExternalStore;
    }

    public boolean isQueuesRequests() {
        return mQueuesRequests;
    }

    public void setQueuesRequests(boolean queuesRequests) {
        mQueuesRequests = queuesRequests;
    }

    /**
     * @return The number of allowed concurrent threads.
     */
    public int getConcurrentThreads() {
        return mConcurrentThreads;
    }

    /**
     * Sets the number of allowed concurrent threads.
     * Should be called before patching starts, otherwise may be ineffective.
     * @param threads The number of allowed concurrent threads.
     */
    public void setConcurrentThreads(int threads) {
        mConcurrentThreads = threads;
    }

    /** Resumes patching and runs the tasks deferred while paused **/
    synchronized public void resume() {
        mIsPaused = false;

        // Add all our tasks back to the thread pool
        for (PatcherTask task : mDeferredTaskQueue) {
            execute(task);
        }
        mDeferredTaskQueue.clear();
        Log.d(LOG_TAG, "Patching resumed.");
    }

    /** Pauses patching; new tasks are deferred until resume is called **/
    synchronized public void pause() {
        mIsPaused = true;
    }

    /** Cancels the current patch **/
    synchronized private void cancel(boolean notifyListener) {
        Log.d(LOG_TAG, "Cancelling with notify listener: " + notifyListener);

        // Set the cancel flag on the queued tasks
        for (PatcherTask task : mQueue) {
            task.cancel();
        }

        mIsCancelled = true;
        reset();

        Log.d(LOG_TAG, "Patch has been cancelled.");

        // notify
        if (null != mListener && notifyListener) {
            mListener.onPatcherCancelled();
        }
    }

    synchronized public void cancel() {
        cancel(true);
    }

    synchronized private void incrementNestedTocCount() {
        mNestedTocCount++;
        Log.d(LOG_TAG, "Incremented nested toc count to: " + mNestedTocCount);
    }

    synchronized private void decrementNestedTocCount() {
        mNestedTocCount--;
        Log.d(LOG_TAG, "Decremented nested toc count to: " + mNestedTocCount);
    }

    synchronized private void addToTaskQueue(PatcherTask task) {
        mQueue.add(task);
        Log.d(LOG_TAG, "Added task to queue. (queue size: " + mQueue.size() + ")");
    }

    synchronized private void removeFromTaskQueue(PatcherTask task) {
        mQueue.remove(task);
        Log.d(LOG_TAG, "Removed task from queue. (queue size: " + mQueue.size() + ")");
    }

    synchronized private void addToDeferredTaskQueue(PatcherTask task) {
        mDeferredTaskQueue.add(task);
        Log.d(LOG_TAG, "Added deferred task to queue. (queue size: " + mDeferredTaskQueue.size() + ")");
    }

    synchronized private int getTotalEntries() {
        return mTotalEntries;
    }

    synchronized private void addTotalEntries(int amount) {
        mTotalEntries += amount;
        Log.d(LOG_TAG, "Added " + amount + " new entries. (total entry count: " + mTotalEntries + ")");
    }

    synchronized private int getProcessedEntries() {
        return mProcessedEntries;
    }

    synchronized private void incrementProcessedEntries() {
        mProcessedEntries++;
        Log.d(LOG_TAG, "Incremented processed entries to: " + mProcessedEntries);
    }

    private boolean isInitialized() {
        boolean isInitialized = true;
        if (null == mContext) {
            Log.e(LOG_TAG, "Valid context is required for patching");
            isInitialized = false;
        }

        return isInitialized;
    }

    private byte[] readStream(InputStream inputStream) {

        byte[] result = null;

        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The stream is read one byte at a time. This is fine for TOC files, which are
            // expected to be small.
            int byteToRead = inputStream.read() ;

            while (byteToRead != -1) {
                stream.write(byteToRead);
                byteToRead = inputStream.read() ;
            }

            result = stream.toByteArray();
        } catch (IOException e) {
            result = null;
        }

        return result;
    }

    /** Patcher delegate methods for target inter-component communications **/

    @Override
    synchronized public void saveNestedToc(PatcherFile toc, String localFilePath) {

        if (isInitialized()) {

            if (null != toc) {
                if (null != localFilePath) {

                    // Attempt to save the file
                    boolean result = mFileAccess.saveToFile(toc.getLocalScratchPath(), localFilePath, PatcherUtil.getFileType());
                    if (!result) {
                        Log.e(LOG_TAG, "Error saving file via delegate");
                    }

                    // Update our own accounting
                    decrementNestedTocCount();

                    // if nested, check if we are done
                    checkComplete();
                }
            }
        }
    }

    @Override
    public synchronized void patchToc(PatcherFile tocFile) {
    	
    	Log.d(LOG_TAG, "Patch TOC at: " + tocFile.getServerPath());

        if (isInitialized() && mInProgress) {
            if (tocFile.isToc()) {

                // If we aren't a nested Toc, initialize some stuff
                if (null == mRootToc) {
                    Log.d(LOG_TAG, "Root TOC detected.");
                    
                    mRootToc = tocFile;
                    mCompleteFileList.clear();
                    mReadyFiles.clear();

                    // Starts at 1 so the TOC itself counts toward the total, before onEntriesFound
                    // adds the entries it lists.
                    mTotalEntries = 1; // because the TOC itself is a file
                    mProcessedEntries = 0;
                    // The root TOC counts as one outstanding TOC, and saveNestedToc decrements it.
                    // Without this the count could reach 0 while nested TOCs are still being
                    // parsed, and checkComplete would finish early.
                    mNestedTocCount = 1;    // Start this at one
                    mFailedFileCount = 0;
                } else {
                    // Only nested TOCs increment here; the root was already counted when
                    // mNestedTocCount was set to 1 above.
                    incrementNestedTocCount();
                }

                try {
                	URL url = new URL(tocFile.getServerPath());
        			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        			InputStream stream = new BufferedInputStream(connection.getInputStream());
	                byte[] result = readStream(stream);

	                // An empty body is treated the same as a failed download.
	                if (result == null || result.length <= 0) {
	                	Log.d(LOG_TAG, "patchToc: Empty file or does not exist");
	                	notifyPatcherError(new PatcherError(PatcherError.CODE.ERROR_TOC_DOWNLOAD_FAILED, "TOC response code of "));
	                    reset();
	                } else {
            			TocTask task = new TocTask(result, tocFile, mFileAccess, this, mIsFetchingHashedFiles, mEnableFingerprinting);
	                    execute(new PatcherTask(task));
	                }
                } catch (MalformedURLException e) {
                	Log.d(LOG_TAG, "patchToc: Malformed URL: " + e.getMessage());
                	notifyPatcherError(new PatcherError(PatcherError.CODE.ERROR_TOC_DOWNLOAD_FAILED, "TOC response code of "));
                    reset();
                } catch (IOException e) {
                	Log.d(LOG_TAG, "patchToc: IOException: " + e.getMessage());
                	notifyPatcherError(new PatcherError(PatcherError.CODE.ERROR_TOC_DOWNLOAD_FAILED, "TOC response code of " + e.getMessage()));
                    reset();
                }
            } else {
                Log.e(LOG_TAG, "File is not a TOC!");
                notifyPatcherError(new PatcherError(PatcherError.CODE.ERROR_NOT_A_TOC_FILE, "Not a TOC file"));
                reset();
            }
        }
    }

    /**
     * Begin Patching a TOC with an already set destination folder using the base url of the TOC as the
     * server root.
     */
    synchronized public boolean patch(String tocUrl) {
    	Log.d(LOG_TAG, "Attempting to patch TOC at: " + tocUrl);
    	mPatcherConfiguration.setTOCURL(tocUrl);
        return patch();
    }

    /**
     * Begin patching a TOC using the base url of the TOC as the server root.
     * @param String - the URL to the root TOC
     * @param String - the root destination to download content to
     * @return boolean - whether or not patching has started
     */
    synchronized public boolean patch(String tocUrl, String baseDestinationFilePath) {
    	Log.d(LOG_TAG, "Attempting to patch TOC at: " + tocUrl + " to local path: " + baseDestinationFilePath);
        String urlRoot = PatcherUtil.getRoot(tocUrl);
        mPatcherConfiguration.setTOCURL(tocUrl);
        mPatcherConfiguration.setBaseClientFileSystemPath(baseDestinationFilePath);
        mPatcherConfiguration.setBaseServerAssetsURL(urlRoot);
        return patch();
    }

    synchronized public boolean patch() {
    	
        boolean startedPatching = false;

        // Only one patch may run at a time. mInProgress stays set until reset().
        if (isInitialized() && !mInProgress) {
        	if (mPatcherConfiguration.getTOCURL() != null && mPatcherConfiguration.getBaseClientFileSystemPath() != null && mPatcherConfiguration.getBaseServerAssetsURL() != null) {
        		startedPatching = true;
                mInProgress = true;
                // The TOC is fetched on a new thread because patchToc does blocking network I/O.
                new Thread(new Runnable() {
                    @Override
                    public void run () {
                        Log.d(LOG_TAG, "Started patching thread.");
                        String fileName = PatcherUtil.getFile(mPatcherConfiguration.getTOCURL());
                        PatcherFile patcherTOC = new PatcherFile(mPatcherConfiguration, fileName, false);
                        Patcher.this.patchToc(patcherTOC);
                    }
                }).start();
        	} else {
        		Log.e(LOG_TAG, "Could not begin patching, url and/or destination folder is null");
        	}
        } else {
            Log.e(LOG_TAG, "Patcher uninitialized or patch in-progress or patch is paused");
        }

        return startedPatching;
    }

    /** Checks to see if a previous patch failed and we should try patching again **/
    synchronized public boolean shouldRetryPatching() {
        boolean retry = true;
        if (mInProgress) {
            retry = false;
        } else {
            // Retry is only offered when idle and when the last run recorded failed files. Note
            // that the count is cleared only when the next root TOC starts.
            retry = mFailedFileCount != 0;
        }

        return retry;
    }

    /**
     * Attempts to try another patch operation
     * @return - true if another patch operation is started and false if not
     */
    synchronized public boolean retryPatching() {
        boolean patchingStarted = false;

        if (shouldRetryPatching()) {
            patchingStarted = patch();
        }

        return patchingStarted;
    }

    /** Returns true if we are in a paused state, false if not **/
    synchronized public boolean isPaused() {
        return mIsPaused;
    }

    /** Recursively iterates over fake root and destroys files that are no longer referenced by zPatch **/
    synchronized public void purgeUnreferencedPatcherFiles() {

        if (!mInProgress) {

            if ((null != mCompleteFileList) && (null != mFileAccess)) {
                Set<String> fileList = mCompleteFileList.keySet();
                String rootPath = mPatcherConfiguration.getBaseClientFileSystemPath();

                if (null != rootPath) {

                    File currRoot = mFileAccess.getFileObject(rootPath, PatcherUtil.getFileType());

                    if (currRoot.exists()) {
                        if (currRoot.isDirectory()) {

                            List<String> dirs = new ArrayList<String>();

                            // Add the root path to start off the chain
                            dirs.add(currRoot.getAbsolutePath());
                            dirs.addAll(PatcherUtil.enumerateDirectories(rootPath));

                            // Enumerate the directories and check for files who are no longer tracked
                            for (String currDir : dirs) {
                                for (String currFile : PatcherUtil.enumerateFiles(currDir)) {
                                    // Paths missing from the complete list are deleted. If the
                                    // list is empty, as it is after reset(), every file under the
                                    // root counts as unreferenced.
                                    if (!fileList.contains(currFile)) {

                                        // fake path
                                        String fakePath = rootPath + PatcherUtil.getPathRelativeTo(currFile, currRoot.getAbsolutePath());

                                        // Attempt to delete the file
                                        boolean result = mFileAccess.delete(fakePath, PatcherUtil.getFileType(), true);
                                        if (!result) {
                                            mListener.onPurgeFailed(fakePath);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /** Patcher delegate methods for target inter-component communications **/

    @Override
    public void fetch(PatcherFile patcherFile) {

        if (isInitialized()) {
            // An empty queue starts a download. Otherwise downloadNextFile is still called; it
            // starts a download only if none is in progress.
            if (mDownloadQueue.isEmpty()) {
                mDownloadQueue.add(patcherFile);
                downloadNextFile();
            } else {
                mDownloadQueue.add(patcherFile);
                Log.d(LOG_TAG, "Queued file download for: " + patcherFile.getServerPath() + " (" + mDownloadQueue.size() + " files in" +
                " queue)");
                downloadNextFile();
            }
        }
    }

    synchronized private void downloadNextFile() {

        // At most one download runs at a time. mFileDownloadInProgress blocks re-entry until the
        // current file has been handed to a FileSaveTask.
        if (!mDownloadQueue.isEmpty() && !mFileDownloadInProgress) {
            mFileDownloadInProgress = true;

            PatcherFile patcherFile = mDownloadQueue.peek();

            String remotePath = patcherFile.isFingerprint() ?
            patcherFile.getAssociatedPatcherFile().getServerPath() : patcherFile.getServerPath();
            
            Log.d(LOG_TAG, "Downloading file from: " + remotePath);
            
            try {

            	URL url = new URL(remotePath);
    			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    			InputStream stream = new BufferedInputStream(connection.getInputStream());

                // The entry is taken off the queue only after the connection has opened. If an
                // IOException is thrown, the file stays at the head of the queue.
                if (mDownloadQueue.contains(patcherFile)) {
                	mDownloadQueue.remove(patcherFile);
                	
                	if (null != connection) {
                		mFileDownloadInProgress = false;

                		Log.d(LOG_TAG, "Success downloading file: " + patcherFile.getFileName() + " (" + mDownloadQueue.size() +
								" files in queue)");

                		try {
                			Log.d(LOG_TAG, "Saving file: " + patcherFile.getFileName());
                			FileSaveTask task = new FileSaveTask(stream, patcherFile.isFingerprint() ? patcherFile.getAssociatedPatcherFile() : patcherFile, mFileAccess, this);
                			execute(new PatcherTask(task));
                			
                			// This recursion keeps draining the queue one file after another. Its
                			// depth grows with the number of queued files.
                			downloadNextFile();
                		} catch (Exception e) {
                			Log.e(LOG_TAG, "Failed saving file: " + patcherFile.getFileName() + " with exception: " + e.toString());
                			onFileFailed(patcherFile);
                		}
                		
                	} else {
                		Log.d(LOG_TAG, "patchToc: unsuccessful request");
                		notifyPatcherError(new PatcherError(PatcherError.CODE.ERROR_TOC_DOWNLOAD_FAILED, "TOC response code of "));
                		reset();
                	}
                }
            } catch (MalformedURLException e) {
            	Log.d(LOG_TAG, "patchToc: Malformed URL: " + e.getMessage());
            	notifyPatcherError(new PatcherError(PatcherError.CODE.ERROR_TOC_DOWNLOAD_FAILED, "TOC response code of "));
                reset();
            } catch (IOException e) {
            	Log.d(LOG_TAG, "patchToc: IOException: " + e.getMessage());
                mDownloadQueue.remove(patcherFile);
                mFileDownloadInProgress = false;
                onFileFailed(patcherFile);
                downloadNextFile();
            }
        }
    }

    @Override
    public void fetchRange(final PatcherFile fpFile, List<PatcherRange> ranges,
                           final RandomAccessFile scratchFile) {

        if (isInitialized()) {

            List<PatcherRange> merged = mergeRanges(ranges);
            final PatcherFile patcherFile = fpFile.getAssociatedPatcherFile();

            // One count per merged range. The scratch file is marked updated and closed only after
            // the last range has been written.
            final Counter counter = new Counter(merged.size());
            for (final PatcherRange range : merged) {

                final long start = range.getFrom();
                Log.i(LOG_TAG, patcherFile.getFileName() + ": " + range.getFrom() + " to " + range.getTo());
                                
                mClient.getRange(patcherFile.getServerPath(), range, new ResponseListener<HttpEntity>() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, HttpEntity response) {
                        InputStream inputStream = null;
                        try {
                            // Each range writes at its own start offset in the scratch file, so
                            // responses may arrive in any order.
                            scratchFile.seek(start);

                            inputStream = response.getContent();
                            byte[] byteArray = new byte[PATCH_BUFFER_SIZE];

                            int readSize;
                            while ((readSize = inputStream.read(byteArray)) > 0) {
                                scratchFile.write(byteArray, 0, readSize);
                            }

                            // Only a range that was fully written decrements the counter. If any
                            // range fails, the counter never reaches 0, so the file is never
                            // reported as updated.
                            counter.decrement();
                            if (counter.intValue() <= 0) {
                                onFileUpdated(fpFile);
                            }
                        } catch (Exception e) {
                            onFileFailed(fpFile);
                        } finally {
                            if (null != inputStream) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    Log.e(LOG_TAG, "IO Exception closing inputstream on fetch range: " + e
                                    .getMessage());
                                }
                            }
                            // This check repeats the one in the try block so the scratch file is
                            // also closed when the last write threw after the decrement.
                            if (counter.intValue() <= 0) {
                                try {
                                    scratchFile.close();
                                } catch (IOException e) {
                                    Log.e(LOG_TAG, "IO Exception closing scratch file on fetch range: " + e
                                    .getMessage());

                                }
                            }
                        }
                    }

                    @Override
                    public void onError(int statusCode, String responseText, HttpEntity response) {
                        onFileFailed(fpFile);
                    }
                });
            }
        }
    }

    @Override
    public void processFingerprint(final PatcherFile fingerprintFile) {

        if (isInitialized()) {
            final PatcherFile patcherFile = fingerprintFile.getAssociatedPatcherFile();

            mClient.get(fingerprintFile.getServerPath(), new ResponseListener<HttpEntity>() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, HttpEntity response) {
                    try {
                        byte[] fpData = EntityUtils.toByteArray(response);

                        FpTask task = new FpTask(fpData, patcherFile, mFileAccess, Patcher.this);
                        PatcherTask patcherTask = new PatcherTask(task);
                        execute(patcherTask);

                    } catch (Exception e) {
                        // If the fingerprint cannot be read, the file falls back to a full
                        // download.
                        fetch(fingerprintFile);
                    }
                }

                @Override
                public void onError(int statusCode, String responseText, HttpEntity response) {
                    fetch(fingerprintFile);
                }
            });
        }
    }

    public List<PatcherRange> mergeRanges(List<PatcherRange> ranges) {

        // The input is copied before sorting so the caller's list keeps its order.
        List<PatcherRange> input = new ArrayList<PatcherRange>(ranges);

        Comparator<PatcherRange> startComparator = new Comparator<PatcherRange>() {
            public int compare(PatcherRange r1, PatcherRange r2) {

                long x = r1.getFrom();
                long y = r2.getFrom();

                // Equal starts are ordered by end, so the wider range comes later and extends prev
                // instead of starting a new range.
                if (x == y) {

                    x = r1.getTo();
                    y = r2.getTo();

                    return x == y ? 0 : ((x < y) ? -1 : 1);
                }

                return (x < y) ? -1 : 1;
            }
        };

        List<PatcherRange> result = new ArrayList<PatcherRange>();

        // Sort intervals by their start value
        Collections.sort(input, startComparator);

        // the first interval always gets added to results
        PatcherRange prev = null;

        // Check the last interval added to result with each interval
        for (PatcherRange current : input) {

            if (null == prev) {
            	// A new PatcherRange is made rather than reusing current, because prev.setTo later
            	// changes it and must not change the caller's range objects.
            	prev = new PatcherRange(current.getFrom(), current.getTo());
                result.add(prev);
                continue;
            }

            // With the list sorted by start, prev can only overlap current if it contains
            // current's start. When it also contains current's end, current lies wholly inside
            // prev and nothing changes.
            if (prev.contains(current.getFrom())) {

                // There is atleast some overlap between prev & current
                if (!prev.contains(current.getTo())) {

                    // They are not disjoint - merge them
                    prev.setTo(current.getTo());
                }
            } else if (prev.getTo() + 1 == current.getFrom()) {

                // prev and current are adjacent - merge them
                prev.setTo(current.getTo());
            } else {

                // prev is completely outside the current interval
                prev = new PatcherRange(current.getFrom(), current.getTo());
                result.add(prev);

            }
        }

        return result;
    }

    /**
     * Execute the task either on the thread pool or the deferred queue while paused
     * @param patcherTask - the task to send
     */
    private void execute(PatcherTask patcherTask) {
        // While paused, tasks wait in the deferred list and are not started. resume() passes them
        // back through execute.
        if (mIsPaused) {
            addToDeferredTaskQueue(patcherTask);
        } else {

            // add to the queue BEFORE executing - for bookkeeping
            addToTaskQueue(patcherTask);
            if (null != mThreadPool) {
                mThreadPool.execute(patcherTask);
            }
        }
    }

    /**
     * Atomic operation to notify the container app of an error state
     * @param error - the patcher error details
     */
    private void notifyPatcherError(PatcherError error) {
        Log.e(LOG_TAG, "Patcher error: " + error.getMessage() + " (" + error.getErrorCode() + ")");

        if (null != mListener) {
            mListener.onPatchingError(error);
        }

        // Cancelling calls reset(), which clears the counters and lists, so any later callbacks
        // from this run act on a fresh state.
        if (mAllOrNothing) {

            // cancel the operation - no more files will be committed
            cancel();
        }
    }

    /**
     * Atomic operation to notify the container app of a failed copy operation to the destination folder
     * @param localFile - the patcher file being handled
     */
    private void notifyCopyFailed(PatcherFile localFile) {
        if (null != localFile) {

            // Failures are reported by the real file's path, not by the fingerprint path.
            localFile = localFile.isFingerprint() ? localFile.getAssociatedPatcherFile() : localFile;
            String failedFileName = localFile.getLocalPath();

            Log.e(LOG_TAG, "Local file copy failed for: " + failedFileName);

            if (null != mListener) {
                mListener.onPatchingCopyFailed(failedFileName);
            }
        }
    }

    /**
     * Copies downloaded files from the scratch location to the final destination folder
     * @param files - the files to be copied
     */
    private void copyFiles(List<PatcherFile> files) {
        if (null != files && null != mFileAccess) {
        	Log.d(LOG_TAG, "Copying downloaded files from scratch to final destination...");
        	
            for (PatcherFile currFile : files) {
                // A fingerprint entry stands for its associated file, which is the one moved from
                // scratch to its final path.
                currFile = currFile.isFingerprint() ? currFile.getAssociatedPatcherFile() : currFile;

                Log.d(LOG_TAG, "Copying: " + currFile.getLocalScratchPath() + " -> " + currFile.getLocalPath());
                
                mFileAccess.moveFile(currFile.getLocalScratchPath(), currFile.getLocalPath(), true, PatcherUtil.getFileType());

                // Validate that the file is there
                File localFile = mFileAccess.getFileObject(currFile.getLocalPath(), PatcherUtil.getFileType());
                if (null == localFile || !localFile.exists()) {
                    notifyCopyFailed(currFile);
                }
            }
        }
    }

    /**
     * Recursively iterates over the given directory and removes files that no longer exist in the complete list
     * @param rootFolder - the content root
     * @param fileList - the complete list of files
     * @return boolean - true if there was nothing to clean, false otherwise
     */
    private boolean cleanDirectory(File rootFolder, Map<String, PatcherFile> fileList) {

        boolean isCancelled = false;
        if (null != rootFolder && null != fileList) {

            // Enumerate the folder contents
            File[] content = rootFolder.listFiles();
            if (null != content) {

                // Recurse through the contents checking for directories and remove non-existent files
                for (File iterFile : content) {
                    if (iterFile.isDirectory()) {
                        cleanDirectory(iterFile, fileList);
                    } else {

                        String path = iterFile.getPath();
                        PatcherFile patcherFile = fileList.get(iterFile.getPath());

                        // if the patcher file is null, then this file should not exist
                        if (null == patcherFile) {
                            iterFile.delete();
                        } else {
                            // we have processed this file, remove it from the complete list
                            fileList.remove(path);
                        }
                    }

                }
            } else {
                isCancelled = true;
            }
        } else {
            isCancelled = true;
        }

        return isCancelled;
    }

    /**
     * Recursively iterates over the given directory
     * and removes all scratch files
     * @param rootFolder the content root
     */
    private void forceRemoveScratchFiles(File rootFolder) {

        try {
            if ((null != rootFolder) && (rootFolder.isDirectory())) {

                // Enumerate the folder contents
                File[] content = rootFolder.listFiles();

                for (File iterFile : content) {

                    if (iterFile.isFile()) {

                    	// Only files whose path contains "._zfp", in any letter case, are deleted.
                    	if (iterFile.getAbsolutePath().toLowerCase().contains("._zfp")) {
                    		iterFile.delete();
                    	}
                    } else {

                        // this is a directory, recurse
                        forceRemoveScratchFiles(iterFile);
                    }
                }
            }
            }catch (SecurityException ee) {
            	Log.e(LOG_TAG, "Failed to recursively remove scratch files: " + ee.getMessage());
            }
        }

    /**
     * Deletes unwanted files that exist in the local root, or only the scratch files if the patch was cancelled
     * @param rootFolder - the content root
     * @param fileList - the complete list of files to check against
     */
    private void cleanUp(String rootFolder, Map<String, PatcherFile> fileList) {

        Log.d(LOG_TAG, "Cleaning up " + rootFolder);

        if (null != rootFolder && null != mFileAccess) {
            File rootFile = mFileAccess.getFileObject(rootFolder, PatcherUtil.getFileType());
            if (null != rootFile) {
                if (rootFile.exists()) {
                    if (rootFile.isDirectory()) {

                        // The complete list is pruned only on a normal finish. After a cancel the
                        // list is partial, and pruning against it would delete valid files.
                        if (!mIsCancelled) {

                            // Recurse starting from the root and clean up non-existent files
                            cleanDirectory(rootFile, fileList);

                            // Everything that remains are along the failure path
                            for (PatcherFile patcherFile : fileList.values()) {
                                notifyCopyFailed(patcherFile);
                            }
                        }else {
                            forceRemoveScratchFiles(rootFile);
                        }

                        // Delete the deferred queue object
                        mFileAccess.delete(DEFERRED_PARAM_LOCATION, PatcherUtil.getCacheType(), true);
                    }
                }
            }
        }
    }

    /** Lazy loads the absolute root for this device **/
    synchronized private String getAbsoluteRoot() {

        if (null == mAbsoluteRoot) {
            File currRoot = mFileAccess.getFileObject("/", PatcherUtil.getFileType());

            mAbsoluteRoot = null != currRoot ? currRoot.getAbsolutePath() : null;
        }

        // If no root can be resolved, "/" is used and the value is not cached, so later calls try
        // again.
        return null == mAbsoluteRoot ? "/" : mAbsoluteRoot;
    }

    /**
     * Atomic operation to add a patcher file to the complete list
     * @param patcherFile - the file to be added
     */
    synchronized private void addToCompleteList(PatcherFile patcherFile) {
        // Keys use the absolute root plus the local path so that they match File.getPath() values
        // compared in cleanDirectory.
        patcherFile = patcherFile.isFingerprint() ? patcherFile.getAssociatedPatcherFile() : patcherFile;

        mCompleteFileList.put(getAbsoluteRoot() + patcherFile.getLocalPath(), patcherFile);
        Log.d(LOG_TAG, "Added file to complete list: " + patcherFile.getLocalPath());
    }

    /**
     * Atomic operation to add a patcher file to the ready list
     * @param patcherFile - the file to be added
     */
    synchronized private void addToReadyList(PatcherFile patcherFile) {
    	mReadyFiles.add(patcherFile);
        Log.d(LOG_TAG, "Added file to ready list: " + patcherFile.getLocalPath());
    }

    /** Gets the list of ready files **/
    synchronized public List<PatcherFile> getReadyFiles() {
        return mReadyFiles;
    }

    /** Gets the map of complete files keyed by absolute path **/
    synchronized private Map<String, PatcherFile> getCompleteFiles() {
        return mCompleteFileList;
    }

    @Override
    public void onFileFailed(PatcherFile patcherFile) {
        if (null != patcherFile) {
            
        	if (patcherFile.isFingerprint()) {
        		patcherFile = patcherFile.getAssociatedPatcherFile();
        	} else {
        		// Retry the file download for errors
        		if (!mDownloadQueue.contains(patcherFile) && mFileDownloadRetryCount < MAX_FILE_DOWNLOAD_RETRY_COUNT) {
            		mFileDownloadRetryCount++;
            		Log.d(LOG_TAG, "Re-adding file: " + patcherFile.getFileName() + " to download queue for a retry. (retry " + mFileDownloadRetryCount + "/" +
								MAX_FILE_DOWNLOAD_RETRY_COUNT + ")");
            		mDownloadQueue.add(patcherFile);
					downloadNextFile();
					// The retry path returns before any failure is counted, so a retried file does
					// not add to mFailedFileCount.
					return;
            	}
        	}
        	
        	mFailedFileCount++;
        	Log.e(LOG_TAG, "File failure detected: " + (null == patcherFile ? "Unknown file" : patcherFile.getLocalPath()) + " (total failed files: " +      mFailedFileCount + ")");
        	
            // TODO: We can include the type of error here with critical/non-critical spec
            notifyPatcherError(new PatcherError(PatcherError.CODE.PROCESSING_ERROR, null != patcherFile ? patcherFile.getLocalPath()
                    : "Unknown file"));

            // If we are not all or nothing, then this is not a fatal error
            if (!mAllOrNothing) {

                // Update our own accounting
            	addToCompleteList(patcherFile);
                incrementProcessedEntries();
                checkComplete();
            }
        }
    }

    @Override
    public void onFileValidated(PatcherFile patcherFile) {
        if (null != patcherFile) {
            Log.d(LOG_TAG, "Validated file: " + patcherFile.getLocalPath());

            addToCompleteList(patcherFile);
            notifyFileUpdate(patcherFile, false);
        }
    }

    @Override
    public void onFileUpdated(PatcherFile patcherFile) {
        if (null != patcherFile) {
            Log.d(LOG_TAG, "Updated file: " + patcherFile.getLocalPath());

            addToReadyList(patcherFile);
            addToCompleteList(patcherFile);

            notifyFileUpdate(patcherFile, true);
        }
    }

    @Override
    public void onEntriesFound(int value) {
        addTotalEntries(value);
    }

    @Override
    synchronized public void onTocComplete() {
        if (null != mRootToc && isInitialized()) {
            
            Log.d(LOG_TAG, "Completed processing TOC");

            // Kept so the complete list is still available to purgeUnreferencedPatcherFiles after reset().
            Map<String, PatcherFile> completeFiles = new HashMap<String, PatcherFile>(getCompleteFiles());

            // Copy the downloaded files over to the true destination folder if appropriate
            if (!mIsCancelled) {
                // Deferred clean-up skips the copy here. The ready files are then persisted, and
                // applyPatch copies them later.
                if (!mShouldDeferCleanUp) {
                    copyFiles(getReadyFiles());
                }
            } else {
                // A cancelled patch commits no downloaded files.
                mReadyFiles.clear();
            }

            // If we are deferring, then persist some clean up parameters away for later
            if (mShouldDeferCleanUp && mCanDeferPatch) {
                DeferredParams deferredParams = new DeferredParams(mRootToc.getLocalFolder(), getCompleteFiles(), getReadyFiles());
                boolean cleanUpSuccess = mFileAccess.writeObject(DEFERRED_PARAM_LOCATION, deferredParams, PatcherUtil.getCacheType());

                if (!cleanUpSuccess) {
                    Log.e(LOG_TAG, "Unable to persist clean up parameters for deferred patch operation");
                }
            } else {
                // Clean-up runs even after a cancel. In that case cleanUp removes only scratch
                // files and does not prune untracked ones.
                cleanUp(mPatcherConfiguration.getBaseClientFileSystemPath(), getCompleteFiles());
            }

            // reset() must run after the clean-up above, because it clears mCompleteFileList and
            // mReadyFiles. It also runs before the listener is told, so a new patch() can start
            // from within onPatchingComplete.
            reset();
            mCompleteFileList.putAll(completeFiles);
            mFileAccess.delete(PAUSED_TOC_LOCATION, PatcherUtil.getCacheType(), true);

            Log.d(LOG_TAG, "Patch has completed successfully.");
            if (null != mListener) {
                mListener.onPatchingComplete();
            }
        }
    }

    synchronized private void setPatchApplying(boolean isPatchApplying) {
        mIsPatchApplying = isPatchApplying;
    }

    /**
     * Public method for indicating if a patch apply operation is in progress
     * @return boolean - if a patch apply in being performed or not
     */
    public boolean isPatchApplying() {
        return mIsPatchApplying;
    }

    /** Applies a patch when the ShouldDeferCleanUp flag is set to true and a Patch has been downloaded and persisted **/
    synchronized public void applyPatch() {
        if (isInitialized()) {

            Log.d(LOG_TAG, "Applying deferred patch");

            // This holds data only if an earlier run finished with deferred clean-up. cleanUp
            // deletes it, so each deferred patch is applied once.
            DeferredParams deferredParams = (DeferredParams)mFileAccess.readObject(DEFERRED_PARAM_LOCATION, PatcherUtil
            .getCacheType());
            if (null != deferredParams) {

                setPatchApplying(true);
                copyFiles(deferredParams.getReadyFiles());
                cleanUp(deferredParams.getFolder(), deferredParams.getCompleteFiles());
                mListener.onDeferredPatchApplied();
                setPatchApplying(false);
            }
        }
    }

    private String globToRegex(String glob) {
        StringBuilder builder = new StringBuilder();

        // Only '.', '?' and '*' are translated. Every other regex metacharacter in the glob passes
        // through unchanged and keeps its regex meaning.
        for (Character ch : glob.toCharArray()) {
            switch (ch) {
                case '.':
                    builder.append("\\");
                    builder.append(ch);
                    break;
                case '?':
                    builder.append(".");
                    break;
                case '*':
                    builder.append(".*");
                    break;
                default:
                    builder.append(ch);
                    break;
            }
        }

        return builder.toString();
    }

    /**
     * Public method for clearing patched files safely. Searches the current folder
     * and removes any files matching the given patterns. Patterns are specified as globs with
     * match any and match one indicators.
     * @param globs List<String> - list of globs to match filenames against for deletion
     */
    public void purgePatchedFiles(List<String> globs) {
        this.purgePatchedFiles(".", globs);
    }

    /**
     * Public method for clearing patched files safely. Searches the given target folder
     * and removes any files matching the given patterns. Patterns are specified as globs with
     * match any and match one indicators.
     * @param targetFolder String - the folder to search
     * @param globs List<String> - list of globs to match filenames against for deletion
     */
    public void purgePatchedFiles(String targetFolder, List<String> globs) {

        if (isInitialized() && null != targetFolder && null != globs) {
            File rootFile = mFileAccess.getFileObject(targetFolder, PatcherUtil.getFileType());
            if (null != rootFile && rootFile.isDirectory()) {

                File[] children = rootFile.listFiles();
                if (null != children) {
                    for (File child : children) {
                        if (null != child) {
                            if (child.isDirectory()) {

                                // Workout the actual children folder and recurse
                                String childPath = (targetFolder.endsWith("/") ? targetFolder : (targetFolder + "/"))
                                                   + child.getName();
                                purgePatchedFiles(childPath, globs);
                            } else {
                                for (String currGlob : globs) {
                                    // compare
                                    if (child.getName().matches(globToRegex(currGlob))) {

                                        // Attemp to delete the file it if is a match
                                        if (!child.delete()) {
                                            Log.w(LOG_TAG, "Was unable to delete file on patcher purge request: " +
                                            child
                                            .getAbsolutePath());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                Log.e(LOG_TAG, "Target folder of purge is null or not a folder");
            }
        } else {
            Log.e(LOG_TAG, "Patcher uninitialized OR purge request is missing target folder/globs");
        }
    }

    /** Object Housekeeping **/

    synchronized private void reset() {
        mInProgress = false;
        mRootToc = null;
        mIsCancelled = false;
        mCanDeferPatch = true;

        mTotalEntries = 0;
        mProcessedEntries = 0;
        mNestedTocCount = 0;
        // mFailedFileCount is kept for shouldRetryPatching; patchToc clears it for a new root TOC.

        mFileDownloadRetryCount = 0;
        mFileDownloadInProgress = false;

        mReadyFiles.clear();
        mCompleteFileList.clear();
        mDownloadQueue.clear();

        Log.d(LOG_TAG, "Reset patcher state.");
    }

    /** Helper method to notify the listener of file updates **/
    private void notifyFileUpdate(PatcherFile patcherFile, boolean requiresCopy) {

        if (null != patcherFile) {

            patcherFile = patcherFile.isFingerprint() ? patcherFile.getAssociatedPatcherFile() : patcherFile;
            incrementProcessedEntries();

            if (null != mListener && requiresCopy) {
                Log.d(LOG_TAG, "Notifying of progress: " + getProcessedEntries() + "/" + getTotalEntries());

                mListener.onPatchingProgressUpdate(patcherFile.getLocalPath(), getProcessedEntries(), getTotalEntries
                ());

            } else if (null != mListener) {
                Log.d(LOG_TAG, "Notifying of file ready: " + patcherFile.getLocalPath());
                mListener.onPatcherFileReady(patcherFile.getLocalPath());
            }

            checkComplete();
        }
    }

    /**
     * Checks to see if we are finished patching
     */
    private void checkComplete() {

    	Log.d(LOG_TAG, "Checking for completion...");

        final int processedCount = getProcessedEntries();
        final int totalCount = getTotalEntries();

        // Completion needs both conditions: every TOC (root counted as 1 at start) has been saved
        // and decremented to 0, and processed entries have caught up with the total. For example,
        // a root TOC listing 4 files gives a total of 1 + 4 = 5; it finishes once 5 entries are
        // processed and no nested TOC is outstanding.
        if ((mNestedTocCount == 0) && (processedCount >= totalCount)) {
            onTocComplete();
        }
    }

    public class PatcherTask extends FutureTask<Void> {

        private final BaseTask mTask;

        public PatcherTask(BaseTask task) {
            super(task, null);
            mTask = task;

            Log.d(LOG_TAG, "Created task: " + mTask.getClass().getName());
        }

        public boolean cancel() {
            Log.d(LOG_TAG, "Cancelled task: " + mTask.getClass().getName());
            mTask.cancel();
            // With false, a running task's thread is not interrupted. The BaseTask's own cancel
            // flag is what stops it.
            return super.cancel(false);
        }

        @Override
        protected void done() {
            Log.d(LOG_TAG, "Task: " + mTask.getClass().getName() + " is done. Removing from queue...");
            removeFromTaskQueue(this);
        }

        public BaseTask getBaseTask() {
            return mTask;
        }
    }

    private class PatcherHttpClient extends BaseClient {
        public PatcherHttpClient(Context context) {
            super(context);
        }

        public void get(String url, ResponseListener<HttpEntity> responseListener) {
            HttpGetRequest request = new HttpGetRequest(url, responseListener);
            // Requests run immediately unless request queuing has been enabled with
            // setQueuesRequests.
            request.setIsImmediate(!mQueuesRequests);
            Log.w(LOG_TAG, "HTTP:Patcher.get:" + url);
            addRequestToQueue(request);
        }

        public void getRange(String url, PatcherRange range, ResponseListener<HttpEntity> responseListener) {
            Map<String, String> map = new HashMap<String, String>();
            if (null != range) {
                map.put("Range", constructRangeHeaderValue(range));
            }
            addRequestToQueue(new HttpGetRequest(url, map, responseListener));
            Log.w(LOG_TAG, "HTTP:Patcher.getRange:" + url);
        }

        private String constructRangeHeaderValue(PatcherRange range) {
            String header = null;

            // Without a range no Range header is added, so the whole file is requested.
            if (null == range) { return null; }

            Formatter frm = new Formatter();
            header = frm.format("bytes=%d-%d", range.getFrom(), range.getTo()).toString();

            return header;
        }

        @Override
        public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> list) {
            return list;
        }
    }

    private class Counter {
        /**
         * The counter is not synchronized. It relies on range callbacks not running at the same
         * time.
         */
        private int _i;

        public Counter(int i) {
            _i = i;
        }

        public void decrement() {
            _i--;
        }

        public int intValue() {
            return _i;
        }
    }
}
