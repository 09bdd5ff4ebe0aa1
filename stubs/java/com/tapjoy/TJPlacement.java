// Stand-in for a Tapjoy SDK placement; not the vendor's code. Content is never available unless a
// test said so (TapjoyStandIn.setContentAvailable); listener calls arrive on the main looper.
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

public class TJPlacement {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile TJPlacement showing;

    private final String name;
    private final TJPlacementListener listener;
    private volatile boolean ready;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void requestContent() {
        MAIN.post(() -> {
            if (Tapjoy.isConnected() && TapjoyStandIn.isContentAvailable(name)) {
                ready = true;
                listener.onRequestSuccess(this);
                listener.onContentReady(this);
            } else {
                // Without content, this stub calls onRequestFailure. The Tapjoy SDK calls
                // onRequestSuccess in that case, with isContentAvailable false, and keeps
                // onRequestFailure for failed requests.
                ready = false;
                listener.onRequestFailure(this, new TJError(204, "no content"));
            }
        });
    }

    public boolean isContentAvailable() {
        return ready;
    }

    public void showContent() {
        if (!ready) {
            return;
        }
        ready = false;
        showing = this;
        MAIN.post(() -> listener.onContentShow(this));
    }

    public static void dismissContent() {
        final TJPlacement placement = showing;
        showing = null;
        if (placement != null) {
            MAIN.post(() -> placement.listener.onContentDismiss(placement));
        }
    }
}
