package com.meldelix.core.util;

/**
 * Looks up a resource id by the name of its R class and the resource's name, e.g.
 * ("com.mydomain.mygame.R$drawable", "mgtg_icon").
 */
public final class ResourceIdUtil {

    private ResourceIdUtil() {
    }

    /**
     * @throws Exception when the class or the field does not exist
     */
    public static int getResourceId(String className, String resName) throws Exception {
        return Class.forName(className).getField(resName).getInt(null);
    }
}
