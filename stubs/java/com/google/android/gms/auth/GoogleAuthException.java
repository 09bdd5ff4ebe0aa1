// Stand-in for Google sign-in's token error (play-services-auth-base's old GoogleAuthUtil API);
// not the vendor's code.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    private static final long serialVersionUID = 1L;

    public GoogleAuthException(String message) {
        super(message);
    }
}
