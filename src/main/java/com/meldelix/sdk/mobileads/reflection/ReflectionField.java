/*
 * Wraps a public field found by Class.getField, so it can be read and written reflectively with
 * access errors logged instead of thrown. With a null class the wrapper holds no field: object
 * reads return null, getInt returns its default, and setObject does nothing. A name that doesn't
 * exist on a real class fails at construction with IllegalArgumentException.
 */
package com.meldelix.sdk.mobileads.reflection;

import android.util.Log;

import java.lang.reflect.Field;

/**
 * Simple wrapper around a field, so that it is read without throwing.
 */
public class ReflectionField {

    private static final String LOG_TAG = ReflectionField.class.getSimpleName();

    private final Field mField;

    public ReflectionField(Class<?> clazz, String name) {
        // clazz is null which makes it look as though the field is missing
        // but calling a method on it will always do nothing.
        if (clazz == null) {
            mField = null;
        } else {
            try {
                // getField finds only public fields, inherited ones included.
                mField = clazz.getField(name);
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    public int getInt(Object instance, int defaultValue) {
        // Passing null as the inner default sends both a null and a wrong type to defaultValue.
        // For example, a long field yields a Long, which isn't an Integer, so defaultValue is
        // returned.
        Integer result = getObjectOfType(instance, Integer.class, null);
        return result != null ? result : defaultValue;
    }

    public <Type> Type getObjectOfType(Object instance, Class<Type> instanceType, Type defaultValue) {
        if (mField == null) {
            return null;
        }

        Object result = null;
        try {
            // For an instance field, a null instance throws NullPointerException, which isn't
            // caught here.
            result = mField.get(instance);
        } catch (IllegalAccessException e) {
            Log.e(LOG_TAG, "error getting field " + this, e);
        }
        // A null value comes back as null; only a value of another type gets defaultValue.
        if (result != null && !instanceType.isInstance(result)) {
            return defaultValue;
        }
        return instanceType.cast(result);
    }

    public String getString(Object instance, String defaultValue) {
        return getObjectOfType(instance, String.class, defaultValue);
    }

    public boolean hasMethod() {
        return mField != null;
    }

    /**
     * Only objectToSet[0] is stored, so at least one argument must be passed.
     */
    public void setObject(Object instance, Object... objectToSet) {
        if (mField != null) {
            try {
                mField.set(instance, objectToSet[0]);
            } catch (IllegalAccessException e) {
                Log.e(LOG_TAG, "error setting field " + this, e);
            }
        }
    }

    @Override
    public String toString() {
        return mField == null ? "<null>" : mField.getName();
    }
}
