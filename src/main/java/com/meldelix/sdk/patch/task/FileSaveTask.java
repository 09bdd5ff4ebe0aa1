package com.meldelix.sdk.patch.task;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.util.PatcherUtil;

import java.io.InputStream;

/**
 * Writes a downloaded stream to the file's scratch path and reports the result through the
 * delegate.
 */
public class FileSaveTask extends BaseTask {
  private static final String LOG_TAG = "Patcher";

  /**
   * Constructor for FileSaveTask.
   *
   * @param stream
   *     Stream of the content to be saved in to file.
   * @param file
   *     The PatcherFile to be saved to filesystem.
   * @param fileAccessManager
   *     FileAccess instance.
   * @param delegate
   *     Patcher delegate.
   */
  public FileSaveTask(InputStream stream, PatcherFile file,
      FileAccess fileAccessManager,
      PatcherDelegate delegate) {
    super(stream, file, fileAccessManager, delegate);
  }

  @Override
  public void run() {

    if (isCancelled()) {
      return;
    }

    try {
      /* write the file to the save location */
      Log.d(LOG_TAG,
          "FileSaveTask: Saving file: " + getPatcherFile().getFileName());
      boolean succeeded;

      succeeded =
          getFileAccessManager()
              .saveToFile(getPatcherFile().getLocalScratchPath(),
                  getEntityStream(), PatcherUtil.getFileType());

      if (!succeeded) {
        // A failure after cancellation is not reported, so a cancelled task never calls back into
        // the delegate.
        if (!isCancelled()) {
          Log.e(LOG_TAG,
              "FileSaveTask: Failed saving file: " + getPatcherFile()
                  .getFileName());
          getDelegate().onFileFailed(getPatcherFile());
        }
      } else if (!isCancelled()) {
        Log.d(LOG_TAG,
            "FileSaveTask: Successfully saved file: " + getPatcherFile()
                .getFileName());
        getDelegate().onFileUpdated(getPatcherFile());
      }
    } catch (Exception e) {
      if (!isCancelled()) {
        Log.e(LOG_TAG,
            "FileSaveTask: Failed saving file: " + getPatcherFile().getFileName()
                + " with exception: " + e.toString());
        getDelegate().onFileFailed(getPatcherFile());
      }
    } finally {
      try {
        // The stream is closed on every path, including the early cancel return being skipped;
        // close errors are ignored because the save result is already decided.
        getEntityStream().close();
      } catch (Exception e) {}
    }
  }
}
