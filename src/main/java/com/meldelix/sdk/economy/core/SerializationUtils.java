/*
 * serialize and deserialize are inverses for any Serializable object graph whose classes can be
 * loaded when reading; each closes its stream even when the call fails.
 */
package com.meldelix.sdk.economy.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Converts objects to and from Java serialization bytes.
 */
public class SerializationUtils {

    private SerializationUtils() {
    }

    public static byte[] serialize(final Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        try {
            out.writeObject(object);
        } finally {
            // Closing flushes the object stream's buffered data into bytes, so the array is read
            // only after this.
            out.close();
        }
        return bytes.toByteArray();
    }

    public static Object deserialize(final byte[] bytes) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
