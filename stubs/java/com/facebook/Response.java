// Stand-in for the Facebook SDK 3.x sign-in service (com.facebook.Response).
// Not the real SDK: written from this app's callers only.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

    private final GraphObject mGraphObject;

    Response(GraphObject graphObject) {
        mGraphObject = graphObject;
    }

    // Null when the request had no open session or asked for an unknown path.
    public final GraphObject getGraphObject() {
        return mGraphObject;
    }
}
