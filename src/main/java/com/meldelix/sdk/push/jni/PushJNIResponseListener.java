/*
 * Forwards push-service results from the PushResponseListener callbacks to native code through
 * JNI. The response type is fixed at construction and decides how onSuccess shapes the result:
 * STRING and BOOLEAN pass it through unchanged, JSON becomes a permission flag, and PERMISSIONS
 * becomes a sorted int array. onError always forwards the message as an error. Every delivery goes
 * through notifyNativeMethod, which posts to the main thread only while both native handles are
 * nonzero.
 */
package com.meldelix.sdk.push.jni;

import android.content.Context;
import android.os.Handler;

import com.meldelix.api.PushNotificationPermissions;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.push.PushNotificationManager;
import com.meldelix.sdk.push.PushResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A {@link com.meldelix.sdk.push.PushResponseListener} that passes responses back to native code through JNI.
 */
public class PushJNIResponseListener implements PushResponseListener {
    private static final String LOG_TAG = "ZPushStringResponseListener";
    
    private final Context mContext;
    private final PushResponseType mResponseType;

    private final Handler mMainThreadHandler;
    
    /**
     * Each constant's ordinal is sent to native code as listenerType, so reordering the constants
     * changes what native code receives.
     */
    public static enum PushResponseType {
        STRING,
        BOOLEAN,
        JSON,
        PERMISSIONS
    }
    
    /**
     * Opaque native handles that start at zero; zero means unset, and nothing is delivered until
     * both are nonzero.
     */
    private long mResponsePointer = 0;
    private long mResponseContext = 0;
    
    PushJNIResponseListener(Context appContext, PushResponseType type) {
        mContext = appContext.getApplicationContext();
        mResponseType = type;
        // A handler on the application's main looper makes the native completion run on the main
        // thread, whatever thread the callback arrived on.
        mMainThreadHandler = new Handler(mContext.getMainLooper());
    }
    
    @Override
    public void onSuccess(Object t) {
        switch (mResponseType) {
            case STRING:
                notifyNativeMethod(t, 0, false);
                break;
            case BOOLEAN:
                notifyNativeMethod(t, 0, false);
                break;
            case JSON:
                // In JSON mode a result that is not a JSONObject sends nothing at all.
                if (t instanceof JSONObject) {
                    // Sends true when the object has a "permission" key; otherwise sends false
                    // flagged as an error.
                    if (((JSONObject) t).has("permission")) {
                        notifyNativeMethod(true, 0, false);
                    }
                    else {
                        notifyNativeMethod(false, 0, true);
                    }
                }
                break;
            case PERMISSIONS:
                if (t instanceof PushNotificationPermissions) {
                    PushNotificationPermissions permission = (PushNotificationPermissions) t;
                    // The app id comes from the session keyed by
                    // PushNotificationManager.INSTANCE.getSnid().
                    String appId = UserSessionManager.getInstance(mContext).getSession(PushNotificationManager.INSTANCE.getSnid()).mAppId;
                    Map<Integer, ?> messages = permission.getSubscribedMessageTypesForGame(appId);
                    List<Integer> messageList = new ArrayList<Integer>(messages.keySet());
                    // Sorting gives native code the message type ids in ascending order, so keys
                    // {5, 2, 9} become [2, 5, 9] with size 3.
                    Collections.sort(messageList);
                    int index = 0;
                    int[] notificationArray = new int[messageList.size()];
                    for (int integer : messageList) {
                        notificationArray[index++] = integer;
                    }
                    // After the loop, index equals the array length, so it serves as the size
                    // argument.
                    notifyNativeMethod(notificationArray, index, false);
                }
                else {
                    // Any other result type is reported as a null error.
                    notifyNativeMethod(null, 0, true);
                }
                break;
        }
    }

    @Override
    public void onError(String errorMessage) {
        notifyNativeMethod(errorMessage, 0, true);
    }
    
    public PushResponseType getResponseType() {
        return mResponseType;
    }
    
    private void notifyNativeMethod(final Object response, final int size, final boolean isError) {
        // If either handle is zero, the response is dropped and only logged.
        if (mResponsePointer != 0 && mResponseContext != 0) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The handle fields are read when the runnable runs, not when it is posted, so
                    // native code receives whatever values they hold at that moment.
                    notifyComplete(mResponsePointer, mResponseContext, response, size, isError, mResponseType.ordinal());
                }
            });
        }
        else {
            Log.e(LOG_TAG, "Unable to notify ZPush String responder");
        }
    }
    
    private native void notifyComplete(long pointer, long context, Object result, int size, boolean isError, int listenerType);    
}
