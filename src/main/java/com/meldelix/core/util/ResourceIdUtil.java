package com.meldelix.core.util;

/**
 * Looks up a generated resource id by name: the static int field resourceName of the named R
 * class (for example "com.meldelix.wizardofoz.R$drawable").
 */
public final class ResourceIdUtil {

    private ResourceIdUtil() {
    }

    public static int getResourceId(String className, String resourceName)
            throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        // getInt(null) reads a static field. A missing class or field throws rather than giving 0.
        return Class.forName(className).getField(resourceName).getInt(null);
    }
}
