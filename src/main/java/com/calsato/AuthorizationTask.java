package com.calsato;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.interfaces.GoogleAuthCallback;
import com.zenvatec.Config;
import com.zenvatec.LocalDb;

/**
 * Gets a Google OAuth access token for the account name passed to execute, stores it with the
 * account name in LocalDb, then reports to the callback: onAuthSuccess(token) or
 * onAuthError(null).
 */
public class AuthorizationTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "AuthorizationTask";
    // The scopes the sign-in client asks for; the token reads the Google profile and e-mail.
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login "
            + Config.SCOPES.EMAIL;
    
    private GoogleAuthCallback callback;
    private Context context;
    
    public AuthorizationTask(Context context, GoogleAuthCallback callback) {
        this.context = context;
        this.callback = callback;
    }
    
    @Override
    protected String doInBackground(String... params) {
        if (params == null || params.length == 0 || params[0] == null) {
            return null;
        }
        String accountName = params[0];
        try {
            String token = GoogleAuthUtil.getToken(context, accountName, SCOPE);
            if (token == null || isCancelled()) {
                return null;
            }
            LocalDb.saveToken(context, token, accountName);
            return token;
        } catch (Exception e) {
            Log.e(TAG, "Token request failed: " + e.toString());
            return null;
        }
    }
    
    @Override
    protected void onPostExecute(String token) {
        super.onPostExecute(token);
        if (token != null)
            callback.onAuthSuccess(token);
        else
            callback.onAuthError(null);
    }
}
