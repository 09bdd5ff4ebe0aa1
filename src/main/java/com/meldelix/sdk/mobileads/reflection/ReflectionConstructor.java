package com.meldelix.sdk.mobileads.reflection;

import android.util.Log;

import java.lang.reflect.Constructor;

/**
 * Simple wrapper around a constructor without arguments, so that it is called without throwing.
 */
public class ReflectionConstructor {

    private static final String LOG_TAG = ReflectionConstructor.class.getSimpleName();

    private final Constructor<?> mConstructor;

    /**
     * A null class, or one without a public constructor without arguments, gives a constructor
     * whose invoke returns null.
     */
    public ReflectionConstructor(Class<?> clazz) {
        Constructor<?> constructor = null;
        if (clazz != null) {
            try {
                // getConstructor finds only public constructors, so a non-public no-argument one
                // counts as missing.
                constructor = clazz.getConstructor();
            } catch (NoSuchMethodException e) {
                Log.e(LOG_TAG, "no default constructor in " + clazz.getName(), e);
            }
        }
        mConstructor = constructor;
    }

    public Object invoke() {
        Object result = null;
        if (mConstructor != null) {
            try {
                result = mConstructor.newInstance();
            } catch (Exception e) {
                Log.e(LOG_TAG, "error calling constructor of " + mConstructor.getName(), e);
            }
        }
        // Each successful call builds a new instance.
        return result;
    }
}
