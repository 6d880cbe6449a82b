// Stand-in for Google Play services' auth service
// (com.google.android.gms.auth.GoogleAuthException).
// Not the real library: written from this app's callers only.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    private static final long serialVersionUID = 1L;

    public GoogleAuthException(String message) {
        super(message);
    }
}
