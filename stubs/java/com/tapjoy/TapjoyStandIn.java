// Test controls for the Tapjoy stand-in; not the vendor's code and not part of its API. By default
// connect fails and no placement has content.
package com.tapjoy;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class TapjoyStandIn {
    private static volatile boolean connectSucceeds;
    private static final Set<String> available = new CopyOnWriteArraySet<>();

    private TapjoyStandIn() {
    }

    public static void setConnectSucceeds(boolean value) {
        connectSucceeds = value;
    }

    static boolean connectSucceeds() {
        return connectSucceeds;
    }

    /** Whether requestContent of this placement finds content. */
    public static void setContentAvailable(String placementName, boolean value) {
        if (value) {
            available.add(placementName);
        } else {
            available.remove(placementName);
        }
    }

    static boolean isContentAvailable(String placementName) {
        return available.contains(placementName);
    }

    /** Back to defaults: not connected, connect fails, no content. */
    public static void reset() {
        connectSucceeds = false;
        Tapjoy.connected = false;
        available.clear();
    }
}
