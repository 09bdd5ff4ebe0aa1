/*
 * When the activity is created, it passes the application context, assets and APK path to native
 * code and registers the activity with the core native binding. It also caches the internal files
 * directory for static lookup.
 */
package com.meldelix.core.lifecycle;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;

import com.meldelix.core.activity.MeldelixCoreActivity;

import org.cocos2dx.lib.Cocos2dxActivity;

public class LifeCycleActivity extends Cocos2dxActivity {

    private static String sFileDirectory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nativeSetContext(getApplicationContext(), getAssets());
        MeldelixCoreActivity.nativeSetContext(this);
        nativeSetApkPath(getApplicationInfo().sourceDir);
        sFileDirectory = getFilesDir().getAbsolutePath();
    }

    /**
     * Returns null until onCreate has run at least once.
     */
    public static String getWritablePath() {
        return sFileDirectory;
    }

    private static native void nativeSetContext(Context context, AssetManager assetManager);
    private static native void nativeSetApkPath(final String pApkPath);
}
