// Stand-in for the old (3.x, Session-era) Facebook SDK's server protocol constants; not the
// vendor's code. Only the Graph API version the SDK speaks.
package com.facebook.internal;

public final class ServerProtocol {

    private ServerProtocol() {
    }

    public static String getAPIVersion() {
        return "v2.2";
    }
}
