package com.meldelix.sdk.mobileads.auth;

import android.content.Context;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;

/**
 * Gets an anonymous session for the SDK's calls. The completion must not run on the thread that
 * asked, since that thread may wait for it.
 */
public interface AnonymousAuthorizationProvider {
    /**
     * The completion receives a result holding the session or, when there is none, an error
     * message.
     */
    void authenticateAnonymousUser(Context context, CompletionBlock<AnonymousSessionResult> completion);
}
