/*
 * Wraps a public method found by Class.getMethod, so it can be invoked reflectively with target
 * and access exceptions logged instead of thrown. With a null class the wrapper holds no method,
 * and calls return null or the typed helper's default. A name that doesn't exist on a real class
 * fails at construction with IllegalArgumentException. Typed helpers check the returned object's
 * type and fall back to a default when it doesn't match.
 */
package com.meldelix.sdk.mobileads.reflection;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Simple wrapper around a method, so that it is called without throwing.
 */
public class ReflectionMethod {

    private static final String LOG_TAG = ReflectionMethod.class.getSimpleName();

    private final Method mMethod;

    public ReflectionMethod(Class<?> clazz, String methodName, Class<?>... paramTypes) {
        // clazz is null which makes it look as though the method is missing
        // but calling a method on it will always do nothing.
        if (clazz == null) {
            mMethod = null;
        } else {
            try {
                // paramTypes must match the declared parameter types exactly, so int.class and
                // Integer.class are different.
                mMethod = clazz.getMethod(methodName, paramTypes);
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    public boolean hasMethod() {
        return mMethod != null;
    }

    public boolean invokeBoolean(Object instance, boolean defaultValue, Object... objectToSet) {
        // Passing null as the inner default sends a mismatch, a null result, a void method or a
        // logged error to defaultValue.
        Boolean result = invokeObjectOfType(instance, Boolean.class, null, objectToSet);
        return result != null ? result : defaultValue;
    }

    public int invokeInt(Object instance, int defaultValue, Object... objectToSet) {
        Integer result = invokeObjectOfType(instance, Integer.class, null, objectToSet);
        return result != null ? result : defaultValue;
    }

    public Object invokeObject(Object instance, Object... objectToSet) {
        Object result = null;
        if (mMethod != null) {
            try {
                // Exceptions thrown by the target arrive wrapped in InvocationTargetException and
                // are logged; an IllegalArgumentException from wrong argument types isn't caught.
                result = mMethod.invoke(instance, objectToSet);
            } catch (InvocationTargetException e) {
                Log.e(LOG_TAG, "error calling method " + this, e);
            } catch (IllegalAccessException e) {
                Log.e(LOG_TAG, "error calling method " + this, e);
            }
        }
        return result;
    }

    public <Type> Type invokeObjectOfType(Object instance, Class<Type> instanceType, Type defaultValue, Object... objectToSet) {
        if (mMethod == null) {
            return null;
        }

        Object result = invokeObject(instance, objectToSet);
        // A null result passes through as null. For example, invokeString on a method that returns
        // an Integer gets a mismatch, so defaultValue is returned.
        if (result != null && !instanceType.isInstance(result)) {
            return defaultValue;
        }
        return instanceType.cast(result);
    }

    public String invokeString(Object instance, String defaultValue, Object... objectToSet) {
        return invokeObjectOfType(instance, String.class, defaultValue, objectToSet);
    }

    @Override
    public String toString() {
        return mMethod == null ? "<null>" : mMethod.getName();
    }
}
