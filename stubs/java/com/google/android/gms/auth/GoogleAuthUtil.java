// Stand-in for Google Play services' auth service
// (com.google.android.gms.auth.GoogleAuthUtil).
// Not the real library: written from this app's callers only. getToken hands
// back a token generated here for the account; nothing goes over the network.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName == null || accountName.length() == 0) {
            throw new GoogleAuthException("No account name");
        }
        return "standin-g-" + UUID.randomUUID().toString();
    }
}
