// Stand-in for the Facebook SDK's game request dialog; not the vendor's code. No dialog and no
// server: showing a request ends, on the main looper, in onCancel, unless a test let the next
// request through with com.facebook.FacebookStandIn.setNextRequestSent: then onSuccess with the
// content's recipients.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.List;

public class GameRequestDialog {

    private static boolean nextRequestSent;

    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(final GameRequestContent content) {
        // The flag is shared by all dialogs and used once: only the next show, from any dialog, is
        // answered as sent.
        final boolean sent = nextRequestSent;
        nextRequestSent = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (sent) {
                    callback.onSuccess(new Result(content.getRecipients()));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    /** Stand-in hook for com.facebook.FacebookStandIn; not part of the vendor's API. */
    public static void standInSetNextRequestSent(boolean sent) {
        nextRequestSent = sent;
    }

    public static final class Result {
        private final List<String> requestRecipients;

        Result(List<String> requestRecipients) {
            this.requestRecipients = requestRecipients;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
