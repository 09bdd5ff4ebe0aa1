package com.meldelix.sdk.patch.task;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.model.PatcherRange;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * Base for patcher work units run on a thread. Each task holds exactly one payload form: the
 * stream constructor leaves the byte array null and the byte-array constructor leaves the stream
 * null, so subclasses must read the form their constructor supplies.
 */
public abstract class BaseTask implements Runnable {
  private static final String LOG_TAG = BaseTask.class.getSimpleName();

  protected static final int PATCH_BUFFER_SIZE = 1024;
  private final byte[] mEntityData;
  private final InputStream mEntityStream;
  private final PatcherFile mPatcherFile;
  private final PatcherDelegate mDelegate;
  private final FileAccess mFileAccessManager;
  /**
   * Set by cancel() and only read afterwards; not volatile, so a cancel from another thread is not
   * guaranteed to be seen promptly by a running task.
   */
  private boolean mIsCancelled = false;

  public interface PatcherDelegate {
    void onEntriesFound(int count);

    void processFingerprint(PatcherFile pFile);

    void onFileFailed(PatcherFile pFile);

    void onFileValidated(PatcherFile pFile);

    void onFileUpdated(PatcherFile pFile);

    void fetch(PatcherFile pFile);

    void saveNestedToc(PatcherFile pFile, String tocData);

    void fetchRange(PatcherFile pFile, List<PatcherRange> ranges, RandomAccessFile scratchFile);

    void patchToc(PatcherFile pFile);

    void onTocComplete();
  }

  /**
   * Stream-backed task; getEntityData() returns null for this task.
   */
  public BaseTask(InputStream entityStream, PatcherFile file, FileAccess fileAccessManager,
      PatcherDelegate delegate) {

    mEntityData = null;
    mEntityStream = entityStream;
    mPatcherFile = file;
    mFileAccessManager = fileAccessManager;
    mDelegate = delegate;
  }

  /**
   * Byte-array-backed task; getEntityStream() returns null for this task.
   */
  public BaseTask(byte[] entityData, PatcherFile file, FileAccess fileAccessManager,
      PatcherDelegate delegate) {
    mEntityData = entityData;
    mEntityStream = null;
    mPatcherFile = file;
    mFileAccessManager = fileAccessManager;
    mDelegate = delegate;
  }

  /**
   * Gets the file access manager.
   *
   * @return the FileAccess instance
   */
  protected FileAccess getFileAccessManager() {
    return mFileAccessManager;
  }

  /**
   * Gets the data of the task which may be null.
   *
   * @return The data.
   */
  protected byte[] getEntityData() {
    return mEntityData;
  }

  /**
   * Gets the stream corresponding to the data of the task which may be null.
   *
   * @return Stream corresponding to task data.
   */
  protected InputStream getEntityStream() {
    return mEntityStream;
  }

  /**
   * Gets the patcher file associated with the task.
   *
   * @return The associated PatcherFile.
   */
  protected PatcherFile getPatcherFile() {
    return mPatcherFile;
  }

  /**
   * Gets the delegate associated with the running patcher.
   *
   * @return The Delegate.
   */
  protected PatcherDelegate getDelegate() {
    // A null delegate is only logged and still returned, so callers must check for null themselves
    // before calling into it.
    if (mDelegate == null) {
      Log.e(LOG_TAG,"Patcher base task delegate is null");
    }
    return mDelegate;
  }

  /**
   * Is the task cancelled.
   *
   * @return True if cancelled else false.
   */
  protected boolean isCancelled() {
    return this.mIsCancelled;
  }

  /**
   * Cancel the task.
   */
  public void cancel() {
    // Cancellation is cooperative: running work stops only where a subclass checks isCancelled().
    mIsCancelled = true;
  }

}
