// Stand-in for the old (3.x, Session-era) Facebook SDK's Graph request; not the vendor's code. No
// server: a "me" request on an opened session answers, on the main looper, the user that the
// stand-in's login set (its id, no user name); any other request, or one without an opened
// session, answers an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final boolean me;
    private final Callback callback;
    private final GraphUserCallback userCallback;
    private Bundle parameters = new Bundle();

    private Request(Session session, boolean me, Callback callback, GraphUserCallback userCallback) {
        this.session = session;
        this.me = me;
        this.callback = callback;
        this.userCallback = userCallback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, true, null, callback);
    }

    public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
        // The graph path is ignored, so such a request always completes with an error, unlike the
        // SDK, which queries that path.
        return new Request(session, false, callback, null);
    }

    public Session getSession() {
        return session;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public static void executeBatchAsync(Request... requests) {
        for (final Request request : requests) {
            // Each request completes on its own on the main looper, and no batch is sent to any
            // server.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    request.complete();
                }
            });
        }
    }

    private void complete() {
        GraphUser user = null;
        FacebookRequestError error = null;
        if (me && session != null && session.isOpened()) {
            final String id = session.standInUserId();
            user = new GraphUser() {
                @Override
                public String getId() {
                    return id;
                }

                @Override
                public Object getProperty(String propertyName) {
                    return "id".equals(propertyName) ? id : null;
                }
            };
        } else {
            error = new FacebookRequestError(-1, "No Facebook server is reachable",
                    FacebookRequestError.Category.OTHER);
        }
        Response response = new Response(this, user, error);
        if (userCallback != null) {
            userCallback.onCompleted(user, response);
        }
        if (callback != null) {
            callback.onCompleted(response);
        }
    }
}
