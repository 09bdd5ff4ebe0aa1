// Stand-in for the FMOD audio engine's Java helper (org.fmod.FMOD); not the vendor's code.
// No audio engine is started: it only records whether it is initialised.
package org.fmod;

import android.content.Context;

public class FMOD {

    private static volatile boolean initialized;

    public static void init(Context context) {
        initialized = true;
    }

    public static void close() {
        initialized = false;
    }

    /** Whether init was called and close has not been since. */
    public static boolean isInitialized() {
        return initialized;
    }
}
