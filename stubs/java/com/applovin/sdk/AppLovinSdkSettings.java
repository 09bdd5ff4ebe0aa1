// Stand-in for the AppLovin MAX SDK's settings object; not the vendor's code. Holds the values set.
package com.applovin.sdk;

public class AppLovinSdkSettings {

    private boolean verboseLogging;

    public void setVerboseLogging(boolean enabled) {
        verboseLogging = enabled;
    }

    public boolean isVerboseLoggingEnabled() {
        return verboseLogging;
    }
}
