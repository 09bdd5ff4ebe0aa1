/*
 * Declares the file operations the SDK needs: saving, appending and reading text and bytes, saving
 * a stream, deleting, moving, and writing and reading SerializableObject instances. Every call
 * names the FileType that roots its path. Writes, deletes and moves report success as a boolean,
 * and moveFile uses one FileType for both paths.
 */
package com.meldelix.core.localstorage.fileaccess;

import android.content.Context;

import java.io.File;
import java.io.InputStream;

/**
 * File access relative to one of the app's storage locations (see FileType).
 */
public interface FileAccess {

    /** Where a path is rooted: the app's internal or external files or cache folder. */
    enum FileType {
        /**
         * The four constants cover each pairing of the external and cache flags once, so code can
         * branch on isExternalType and isCacheType instead of on the constant.
         */
        INTERNAL(false, false),
        INTERNAL_CACHE(false, true),
        EXTERNAL(true, false),
        EXTERNAL_CACHE(true, true);

        private final boolean mExternal;
        private final boolean mCache;

        FileType(boolean external, boolean cache) {
            mExternal = external;
            mCache = cache;
        }

        public boolean isExternalType() {
            return mExternal;
        }

        public boolean isCacheType() {
            return mCache;
        }
    }

    void init(Context context);

    boolean isExternalStorageConnected();

    File getFileObject(String path, FileType fileType);

    boolean saveToFile(String path, CharSequence data, FileType fileType);

    boolean saveToFile(String path, byte[] data, FileType fileType);

    boolean saveToFile(String path, InputStream is, FileType fileType);

    boolean appendToFile(String path, CharSequence data, FileType fileType);

    boolean appendToFile(String path, byte[] data, FileType fileType);

    String readFileText(String path, FileType fileType);

    byte[] readFileBytes(String path, FileType fileType);

    boolean delete(String path, FileType fileType, boolean recursive);

    boolean moveFile(String fromPath, String toPath, boolean bOverwrite, FileType fileType);

    SerializableObject readObject(String path, FileType fileType);

    boolean writeObject(String path, SerializableObject object, FileType fileType);
}
