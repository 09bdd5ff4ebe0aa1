package com.meldelix.sdk.mobileads;

import java.util.Map;

/**
 * User attributes kept by the ad engine for the player (e.g. the watch-to-earn opt-in), with a
 * local copy.
 */
interface UserAttributesManager extends AdService {
    Boolean getBoolean(String key);

    void set(String key, Boolean value);

    /**
     * Fetches the attributes from the server.
     */
    void fetch();

    /**
     * Replaces the local copy of the given attributes with the server's values.
     */
    void setLocal(Map<String, String> attributes);
}
