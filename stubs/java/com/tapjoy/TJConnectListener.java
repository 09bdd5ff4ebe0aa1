// Stand-in for the Tapjoy SDK's connect listener; not the vendor's code.
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
