package com.meldelix.core.localstorage;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.localstorage.fileaccess.FileAccessManager;

/**
 * Where the SDK's local stores are had: the file store.
 */
public enum LocalStorage {
    INSTANCE;

    /**
     * Every caller gets the same FileAccessManager singleton.
     */
    public FileAccess getFileAccessManager() {
        return FileAccessManager.INSTANCE;
    }
}
