// Stand-in for Google Play services' Google+ sign-in service
// (com.google.android.gms.plus.PlusClient).
// Not the real library: written from this app's callers only. connect() signs
// in with the first device account of type com.google (AccountManager) and
// calls onConnected; with no such account it calls onConnectionFailed with a
// ConnectionResult that has no resolution. Callbacks run later on the main thread.
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class PlusClient implements GooglePlayServicesClient {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static class Builder {
        private final Context mContext;
        private final ConnectionCallbacks mConnectionCallbacks;
        private final OnConnectionFailedListener mConnectionFailedListener;
        private String[] mScopes = new String[0];

        public Builder(Context context, ConnectionCallbacks connectionCallbacks,
                OnConnectionFailedListener connectionFailedListener) {
            mContext = context;
            mConnectionCallbacks = connectionCallbacks;
            mConnectionFailedListener = connectionFailedListener;
        }

        public Builder setScopes(String... scopes) {
            mScopes = scopes;
            return this;
        }

        public PlusClient build() {
            return new PlusClient(this);
        }
    }

    private final Context mContext;
    private final ConnectionCallbacks mConnectionCallbacks;
    private final OnConnectionFailedListener mConnectionFailedListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnecting = false;
    private boolean mConnected = false;
    private String mAccountName;

    private PlusClient(Builder builder) {
        mContext = builder.mContext;
        mConnectionCallbacks = builder.mConnectionCallbacks;
        mConnectionFailedListener = builder.mConnectionFailedListener;
    }

    @Override
    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                String accountName = firstGoogleAccount();
                if (accountName != null) {
                    mAccountName = accountName;
                    mConnected = true;
                    if (mConnectionCallbacks != null) {
                        mConnectionCallbacks.onConnected(null);
                    }
                } else if (mConnectionFailedListener != null) {
                    mConnectionFailedListener.onConnectionFailed(
                            new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null));
                }
            }
        });
    }

    @Override
    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    public void clearDefaultAccount() {
        mAccountName = null;
    }

    // Null when not connected.
    public String getAccountName() {
        return mConnected ? mAccountName : null;
    }

    // The stand-in holds no Google+ profile: always null.
    public Object getCurrentPerson() {
        return null;
    }

    private String firstGoogleAccount() {
        try {
            Account[] accounts = AccountManager.get(mContext)
                    .getAccountsByType(GOOGLE_ACCOUNT_TYPE);
            if (accounts != null && accounts.length > 0) {
                return accounts[0].name;
            }
        } catch (SecurityException e) {
            // No permission to read accounts: same as no account.
        }
        return null;
    }
}
