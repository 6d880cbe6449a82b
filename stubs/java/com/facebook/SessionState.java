// Stand-in for the Facebook SDK 3.x sign-in service (com.facebook.SessionState).
// Not the real SDK: written from this app's callers only.
package com.facebook;

public enum SessionState {
    CREATED,
    OPENED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
