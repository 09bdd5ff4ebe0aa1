// Stand-in for the old (3.x, Session-era) Facebook SDK's web dialogs (feed and app requests); not
// the vendor's code. No dialog is shown: showing one ends, on the main looper, with a
// FacebookOperationCanceledException, as when the user closes it.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final OnCompleteListener listener;

    private WebDialog(OnCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * Nothing is ever displayed: each show reports a cancel with null values and no wait. A null
     * listener gets nothing. The SDK reports a cancel like this only when the user closes the
     * dialog.
     */
    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(null, new FacebookOperationCanceledException("User canceled the dialog"));
                }
            }
        });
    }

    public static class BuilderBase<T extends BuilderBase<T>> {
        private OnCompleteListener listener;

        /**
         * The context, session and parameters are ignored here, while the SDK builder uses them to
         * load the dialog's page.
         */
        BuilderBase(Context context, Session session, Bundle parameters) {
        }

        @SuppressWarnings("unchecked")
        public T setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return (T) this;
        }

        public WebDialog build() {
            return new WebDialog(listener);
        }
    }

    public static class FeedDialogBuilder extends BuilderBase<FeedDialogBuilder> {
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, session, parameters);
        }
    }

    public static class RequestsDialogBuilder extends BuilderBase<RequestsDialogBuilder> {
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, session, parameters);
        }
    }
}
