// Stand-in for the Facebook SDK 3.x sign-in service (com.facebook.widget.LoginButton).
// Not the real SDK: written from this app's callers only. A click first runs
// the listener the app set, then, if the active session is not open yet,
// opens it locally (state OPENED), which tells the session's status callbacks.
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    private Fragment mFragment;
    private List<String> mReadPermissions = new ArrayList<String>();
    private View.OnClickListener mListener;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText() == null || getText().length() == 0) {
            setText("Log in with Facebook");
        }
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(v);
                }
                Session session = Session.getActiveSession();
                if (session == null) {
                    session = new Session(getContext());
                    Session.setActiveSession(session);
                }
                if (!session.isOpened()) {
                    session.open();
                }
            }
        });
    }

    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    public void setReadPermissions(List<String> permissions) {
        mReadPermissions = new ArrayList<String>(permissions);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        mListener = listener;
    }
}
