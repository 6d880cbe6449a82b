// Stand-in for the Facebook SDK 3.x sign-in service (com.facebook.Session).
// Not the real SDK: written from this app's callers only. A session opens
// locally (no network, no login screen): it becomes OPENED with a locally
// generated access token, and its status callbacks are told.
package com.facebook;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session sActiveSession;

    private final Context mContext;
    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private SessionState mState = SessionState.CREATED;
    private String mAccessToken;

    public Session(Context context) {
        mContext = context == null ? null : context.getApplicationContext();
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public final boolean isOpened() {
        return mState.isOpened();
    }

    public final boolean isClosed() {
        return mState.isClosed();
    }

    public final SessionState getState() {
        return mState;
    }

    public final String getAccessToken() {
        return mAccessToken;
    }

    public final void addCallback(StatusCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public final void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    // Used by the stand-in LoginButton: signs the local stand-in user in.
    public final void open() {
        if (mState == SessionState.OPENED) {
            return;
        }
        mAccessToken = "standin-fb-" + UUID.randomUUID().toString();
        mState = SessionState.OPENED;
        List<StatusCallback> callbacks = new ArrayList<StatusCallback>(mCallbacks);
        for (StatusCallback callback : callbacks) {
            callback.call(this, mState, null);
        }
    }
}
