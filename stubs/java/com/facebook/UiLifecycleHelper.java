// Stand-in for the Facebook SDK 3.x sign-in service (com.facebook.UiLifecycleHelper).
// Not the real SDK: written from this app's callers only. It makes sure there
// is an active session and keeps the screen's status callback on it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Activity mActivity;
    private final Session.StatusCallback mCallback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session session = Session.getActiveSession();
        if (session == null) {
            session = new Session(mActivity);
            Session.setActiveSession(session);
        }
        session.addCallback(mCallback);
    }

    public void onResume() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(mCallback);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No login screen in the stand-in: nothing comes back here.
    }

    public void onPause() {
    }

    public void onDestroy() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(mCallback);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
