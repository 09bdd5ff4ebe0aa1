// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig); not
// the vendor's code. No server is reached: it keeps defaults and activated values, and a fetch
// activates whatever a test staged through RemoteConfigStandIn (else nothing changes). Tasks are
// the real play-services-tasks ones, already complete.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();
    private final Map<String, String> staged = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Activates the staged values; the task's result says whether any were activated. */
    public synchronized Task<Boolean> fetchAndActivate() {
        if (staged.isEmpty()) {
            return Tasks.forResult(false);
        }
        activated.putAll(staged);
        staged.clear();
        return Tasks.forResult(true);
    }

    /** From activated values, then defaults, else false; "true", "1", "yes", "y", "on" read as true. */
    public synchronized boolean getBoolean(String key) {
        String value = activated.containsKey(key) ? activated.get(key) : defaults.get(key);
        if (value == null) {
            return false;
        }
        // Firebase also reads "t" as true, and falls back to the default when an activated value
        // is neither true nor false; here both read as false.
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "true":
            case "1":
            case "yes":
            case "y":
            case "on":
                return true;
            default:
                return false;
        }
    }

    synchronized FirebaseRemoteConfigSettings settings() {
        return settings;
    }

    synchronized void putDefault(String key, Object value) {
        defaults.put(key, String.valueOf(value));
    }

    synchronized void stage(String key, Object value) {
        staged.put(key, String.valueOf(value));
    }

    static synchronized void resetInstance() {
        instance = null;
    }
}
