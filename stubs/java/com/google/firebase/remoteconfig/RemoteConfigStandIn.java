// Test controls for the Firebase Remote Config stand-in; not the vendor's code and not part of its
// API.
package com.google.firebase.remoteconfig;

public final class RemoteConfigStandIn {

    private RemoteConfigStandIn() {
    }

    /** A value the next fetchAndActivate makes active (as if fetched). */
    public static void stageFetchedValue(String key, Object value) {
        FirebaseRemoteConfig.getInstance().stage(key, value);
    }

    /** A default value, used while no activated value has the key. */
    public static void setDefault(String key, Object value) {
        FirebaseRemoteConfig.getInstance().putDefault(key, value);
    }

    /** The settings last passed to setConfigSettingsAsync (the builder's defaults before that). */
    public static FirebaseRemoteConfigSettings getConfigSettings() {
        return FirebaseRemoteConfig.getInstance().settings();
    }

    /** Forgets defaults, staged and activated values and settings. */
    public static void reset() {
        FirebaseRemoteConfig.resetInstance();
    }
}
