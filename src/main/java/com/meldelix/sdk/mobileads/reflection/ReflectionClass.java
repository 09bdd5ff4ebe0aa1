package com.meldelix.sdk.mobileads.reflection;

/**
 * Loads a class by name without throwing.
 */
public class ReflectionClass {

    /**
     * Returns null when the class is not on the class path, so optional integrations are simply
     * turned off.
     */
    public static Class<?> load(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (LinkageError e) {
            return null;
        }
    }
}
