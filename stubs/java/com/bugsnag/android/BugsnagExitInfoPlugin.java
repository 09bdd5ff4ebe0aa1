// Stand-in for Bugsnag's exit-info plugin; not the vendor's code. It reads no exit information:
// load and unload only log.
package com.bugsnag.android;

import android.util.Log;

public class BugsnagExitInfoPlugin implements Plugin {

    private static final String TAG = "BugsnagExitInfoPlugin";

    private final ExitInfoPluginConfiguration configuration;

    public BugsnagExitInfoPlugin(ExitInfoPluginConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void load(Client client) {
        Log.d(TAG, "load (stand-in, no exit info is collected)");
    }

    @Override
    public void unload() {
        Log.d(TAG, "unload");
    }
}
