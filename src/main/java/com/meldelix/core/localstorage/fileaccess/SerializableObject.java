package com.meldelix.core.localstorage.fileaccess;

import java.io.Serializable;

/**
 * An object that FileAccess writes to and reads from disk with Java serialization. preSerialize
 * runs just before it is written, postInflation just after it is read back.
 */
public abstract class SerializableObject implements Serializable {

    /**
     * Change this and objects already stored on disk no longer deserialize.
     */
    private static final long serialVersionUID = 1L;

    public abstract void preSerialize();

    public abstract void postInflation();
}
