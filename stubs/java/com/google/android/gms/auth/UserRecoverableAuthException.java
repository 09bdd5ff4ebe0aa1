// Stand-in for Google sign-in's "the user can fix this" token error; not the vendor's code.
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {

    private static final long serialVersionUID = 1L;

    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
