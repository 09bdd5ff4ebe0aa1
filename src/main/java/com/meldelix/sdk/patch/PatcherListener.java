package com.meldelix.sdk.patch;

/**
 * Callbacks of a patching run, as Patcher reports them to the app that started it.
 */
public interface PatcherListener {

    void onPatcherCancelled();

    void onPatchingError(PatcherError error);

    void onPatchingCopyFailed(String fileName);

    void onPurgeFailed(String path);

    /**
     * Counts of entries processed so far and in all, for the file at path.
     */
    void onPatchingProgressUpdate(String path, int processedEntries, int totalEntries);

    void onPatcherFileReady(String path);

    void onPatchingComplete();

    void onDeferredPatchApplied();
}
