// Stand-in for the FMOD audio engine's Java helper (org.fmod.FMOD); not the vendor's code.
// No audio engine is started: init and close do nothing.
package org.fmod;

import android.content.Context;

public class FMOD {

    public static void init(Context context) {
    }

    public static void close() {
    }
}
