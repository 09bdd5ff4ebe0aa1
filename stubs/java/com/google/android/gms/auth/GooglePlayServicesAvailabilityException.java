// Stand-in for Google sign-in's "Play services missing or outdated" token error; not the vendor's
// code.
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private static final long serialVersionUID = 1L;

    public GooglePlayServicesAvailabilityException(String message) {
        super(message);
    }
}
