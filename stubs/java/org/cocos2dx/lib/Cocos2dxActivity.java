/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity (not the engine's code): a plain Activity
 * that keeps itself, once created, as the context the engine hands out through getContext().
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
    private static Context sContext = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the engine, this builds no GL view and loads no native library.
        sContext = this;
    }
}
