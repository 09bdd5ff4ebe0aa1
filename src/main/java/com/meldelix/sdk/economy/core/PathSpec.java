package com.meldelix.sdk.economy.core;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

/**
 * PathSpec specifies a combination of storage media location and path. A
 * specified path is relative and is combined with an absolute storage directory
 * path on request.
 */
public class PathSpec {
    /**
     * INTERNAL storage always counts as available and writable. EXTERNAL depends on the current
     * external storage state, which is read again on every call.
     */
    public static enum StorageType {
        INTERNAL, EXTERNAL;

        public boolean isAvailable() {
            boolean available = false;

            if (this == INTERNAL) {
                available = true;
            } else {
                String state = Environment.getExternalStorageState();

                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    available = true;
                } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    available = true;
                }
            }
            return available;
        }

        public boolean isWritable() {
            boolean writable = false;

            if (this == INTERNAL) {
                writable = true;
            } else {
                String state = Environment.getExternalStorageState();

                // Only a read-write mount is writable, so MEDIA_MOUNTED_READ_ONLY gives true from
                // isAvailable() but false here.
                writable = Environment.MEDIA_MOUNTED.equals(state);
            }
            return writable;
        }
    };

    public static enum StorageDirectory {
        CACHE,
        FILES;
    };

    private static File mInternalFilesDir = null;
    private static File mInternalCacheDir = null;
    private static File mExternalFilesDir = null;
    private static File mExternalCacheDir = null;

    private final StorageType mStorageType;
    private final StorageDirectory mStorageDirectory;
    private final String mRelativePath;

    /**
     * Constructor with external storage and default hierarchy to use default
     * value "FILES".
     *
     * @param relativePath
     *            specifies a path relative to the application's data directory
     *            path.
     */
    public PathSpec(final String relativePath) {
        this(relativePath, StorageType.EXTERNAL, StorageDirectory.FILES);
    }

    /**
     * Constructor with external storage and given hierarchy.
     *
     * @param relativePath
     *            specifies a path relative to the application's data directory
     *            path.
     * @param storageDirectory
     *            the hierarchy on external storage to prepend to relativePath.
     */
    public PathSpec(final String relativePath, StorageDirectory storageDirectory) {
        this(relativePath, StorageType.EXTERNAL, storageDirectory);
    }

    /**
     * Constructor with default hierarchy of "FILES"
     *
     * @param relativePath
     *            specifies a path relative to the application's files directory
     *            path or cache path
     * @param storageType
     *            the type of storage on which relativePath has to be based on
     */
    public PathSpec(final String relativePath, StorageType storageType) {
        this(relativePath, storageType, StorageDirectory.FILES);

    }

    /**
     * Constructor.
     *
     * @param relativePath
     *            specifies a path relative to the application's data directory
     *            path.
     * @param storageType
     *            the type of storage on which relativePath has to be based on
     * @param storageDirectory
     *            the hierarchy on the storage to prepend to relativePath.
     */
    public PathSpec(final String relativePath, final StorageType storageType,
            final StorageDirectory storageDirectory) {
        // A null or empty path is rejected with IllegalArgumentException. A null type or directory
        // is rejected with NullPointerException, so every field is non-null for equals() and
        // hashCode().
        if (TextUtils.isEmpty(relativePath)) {
            throw new IllegalArgumentException("relativePath == null or empty");
        } else if (storageType == null) {
            throw new NullPointerException("storageType == null");
        } else if (storageDirectory == null) {
            throw new NullPointerException("storageDirectory == null");
        }

        this.mStorageType = storageType;
        this.mStorageDirectory = storageDirectory;
        this.mRelativePath = relativePath;
    }

    @Override
    public boolean equals(Object object) {
        boolean result;

        if (object == this) {
            result = true;
        } else if (object == null) {
            result = false;
        } else if (!(object instanceof PathSpec)) {
            result = false;
        } else {
            PathSpec spec = (PathSpec) object;

            // The relative path is compared as an exact string, so "a/b" and "a//b" are different
            // specs even when they resolve to the same file.
            result = (spec.mStorageType == this.mStorageType)
                    && (spec.mStorageDirectory == this.mStorageDirectory)
                    && spec.mRelativePath.equals(this.mRelativePath);
        }
        return result;
    }

    /**
     * Computes the absolute path.
     *
     * @param context
     *            the application context
     * @return the absolute path using the underlying Android context
     */
    public File getAbsolutePath(Context context) {
        final File dir = getStorageDirectory(context);
        // Returns null when the storage is unavailable or the platform returned no directory.
        // Otherwise it returns the relative path resolved under that directory.
        return ((dir == null) ? null : new File(dir, this.mRelativePath));
    }

    public String getRelativePath() {
        return mRelativePath;
    }

    /**
     * Get the hierarchy with which the PathSpec was constructed.
     *
     * @return the hierarchy given during construction.
     */
    public StorageDirectory getStorageDirectory() {
        return mStorageDirectory;
    }

    /**
     * Gets the underlying storage directory. The directories are looked up
     * once and cached.
     *
     * @param context
     *            the application context
     * @return the absolute path excluding the relative path which simply points
     *         to the directory relative to the configured parameters
     */
    protected File getStorageDirectory(Context context) {
        File result = null;

        // When the storage is unavailable, this returns null without using the context.
        if (mStorageType.isAvailable()) {
            if (mStorageType == StorageType.INTERNAL) {
                if (mStorageDirectory == StorageDirectory.FILES) {
                    // Each directory is cached in a static field shared by all instances. Once it
                    // is set, later calls return it and ignore the context they are given.
                    if (mInternalFilesDir == null) {
                        mInternalFilesDir = context.getFilesDir();
                    }
                    result = mInternalFilesDir;
                } else {
                    if (mInternalCacheDir == null) {
                        mInternalCacheDir = context.getCacheDir();
                    }
                    result = mInternalCacheDir;
                }
            } else {
                if (mStorageDirectory == StorageDirectory.FILES) {
                    if (mExternalFilesDir == null) {
                        // Passing null asks for the top-level external files directory. If the
                        // platform returns null, the field stays null and the next call asks
                        // again.
                        mExternalFilesDir = context.getExternalFilesDir(null);
                    }
                    result = mExternalFilesDir;
                } else {
                    if (mExternalCacheDir == null) {
                        mExternalCacheDir = context.getExternalCacheDir();
                    }
                    result = mExternalCacheDir;
                }
            }
        }
        return result;
    }

    /**
     * Returns the type of underlying storage
     *
     * @return the type of storage on which relative path is based.
     */
    public StorageType getStorageType() {
        return mStorageType;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals(), so equal specs always give equal hashes.
        return this.mStorageType.hashCode() + this.mStorageDirectory.hashCode()
                + this.mRelativePath.hashCode();
    }

    public boolean isStorageTypeAvailable() {
        return mStorageType.isAvailable();
    }

    public boolean isStorageTypeWritable() {
        return mStorageType.isWritable();
    }
}
