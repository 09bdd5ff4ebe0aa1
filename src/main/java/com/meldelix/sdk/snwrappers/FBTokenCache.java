package com.meldelix.sdk.snwrappers;

import android.content.Context;

import com.facebook.SharedPreferencesTokenCachingStrategy;

/**
 * FacebookWrapper's token cache: the Facebook session's token bundle, kept in the private
 * preferences file named by the cache key (one per app id).
 */
public class FBTokenCache extends SharedPreferencesTokenCachingStrategy {

    public FBTokenCache(Context context, String cacheKey) {
        // Each cache key names its own preferences file, so tokens of different app ids stay
        // apart.
        super(context, cacheKey);
    }
}
