/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper (not the engine's code): keeps the context and
 * the listener given at init, and the activity-result listeners registered by the engine side.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Cocos2dxHelper {
    public interface Cocos2dxHelperListener {
        void showDialog(String title, String message);

        void runOnGLThread(Runnable runnable);

        void setKeepScreenOn(boolean value);
    }

    private static final Set<PreferenceManager.OnActivityResultListener> onActivityResultListeners =
            new CopyOnWriteArraySet<>();
    private static Context sContext;
    private static Cocos2dxHelperListener sListener;
    private static boolean sPaused = false;

    /**
     * Only keeps the two; the engine's init also sets up its sound, music and assets.
     */
    public static void init(Context context, Cocos2dxHelperListener listener) {
        sContext = context;
        sListener = listener;
    }

    /** The engine pauses its sound and sensors here. */
    public static void onPause() {
        sPaused = true;
    }

    public static void onResume() {
        sPaused = false;
    }

    public static Set<PreferenceManager.OnActivityResultListener> getOnActivityResultListeners() {
        return onActivityResultListeners;
    }

    public static void addOnActivityResultListener(PreferenceManager.OnActivityResultListener listener) {
        onActivityResultListeners.add(listener);
    }
}
