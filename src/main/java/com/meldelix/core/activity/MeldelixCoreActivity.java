/*
 * Base FragmentActivity whose static native method passes an Activity to native code.
 */
package com.meldelix.core.activity;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

public class MeldelixCoreActivity extends FragmentActivity {
    public static native void nativeSetContext(Activity activity);
}
