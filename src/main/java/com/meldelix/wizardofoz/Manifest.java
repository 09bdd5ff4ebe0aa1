package com.meldelix.wizardofoz;

/** Wrapper class that holds all the permissions.
 * 
 */
public final class Manifest {

	/** Wrapper class that holds all the permissions.
	 * 
	 */
    public static final class permission {
        /**
         * Full permission name, scoped by prefixing it with this package's name.
         */
        public static final java.lang.String C2D_MESSAGE="com.meldelix.wizardofoz.permission.C2D_MESSAGE";
    }
}
