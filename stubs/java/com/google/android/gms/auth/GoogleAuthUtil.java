// Stand-in for Google sign-in's old OAuth token call (play-services-auth-base's GoogleAuthUtil);
// not the vendor's code. Sign-in never succeeds: no token is ever handed out.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // This is thrown even on the main thread, where the real call throws IllegalStateException
        // instead.
        throw new GooglePlayServicesAvailabilityException("Google Play services are not available");
    }
}
