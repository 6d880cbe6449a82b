// Stand-in for the Facebook SDK 3.x sign-in service (com.facebook.Request).
// Not the real SDK: written from this app's callers only. No network: for an
// open session, "me" answers with the local stand-in user and "me/picture"
// with its picture; the callback runs later on the main thread.
//
// The stand-in user comes from system properties, with local defaults:
// fb.user.id (1000000000000001), fb.user.name (Test User; first and last name
// are its two halves), fb.user.email (fb.user@localhost), fb.user.picture
// (unset: the picture has no url).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers for the session and path are built on the device from system properties, and the
 * callback always runs later on the main looper, even when the answer is null.
 */
public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session mSession;
    private final String mGraphPath;
    private final Callback mCallback;

    /**
     * The parameters and method are dropped here; the SDK keeps and sends them with the request.
     */
    public Request(Session session, String graphPath, Bundle parameters,
            HttpMethod httpMethod, Callback callback) {
        mSession = session;
        mGraphPath = graphPath;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    GraphObject object = response.getGraphObject();
                    GraphUser user = object instanceof GraphUser ? (GraphUser) object : null;
                    callback.onCompleted(user, response);
                }
            }
        });
    }

    public void executeAsync() {
        // The answer is built at once, on the calling thread, so the session is read at call time;
        // the SDK runs the request in the background and builds the response when it returns.
        final Response response = new Response(answer());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onCompleted(response);
                }
            }
        });
    }

    private GraphObject answer() {
        if (mSession == null || !mSession.isOpened() || mGraphPath == null) {
            return null;
        }
        String path = mGraphPath.startsWith("/") ? mGraphPath.substring(1) : mGraphPath;
        try {
            if (path.equals("me")) {
                return new JsonGraphUser(profile());
            }
            if (path.equals("me/picture")) {
                JSONObject data = new JSONObject();
                String picture = System.getProperty("fb.user.picture");
                if (picture != null) {
                    data.put("url", picture);
                    data.put("is_silhouette", false);
                } else {
                    data.put("is_silhouette", true);
                }
                JSONObject json = new JSONObject();
                json.put("data", data);
                return new JsonGraphObject(json);
            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }

    private static JSONObject profile() throws JSONException {
        String name = System.getProperty("fb.user.name", "Test User");
        int space = name.indexOf(' ');
        String firstName = space > 0 ? name.substring(0, space) : name;
        String lastName = space > 0 ? name.substring(space + 1) : "";
        JSONObject json = new JSONObject();
        json.put("id", System.getProperty("fb.user.id", "1000000000000001"));
        json.put("name", name);
        json.put("first_name", firstName);
        json.put("last_name", lastName);
        json.put("username", name.toLowerCase().replace(' ', '.'));
        json.put("email", System.getProperty("fb.user.email", "fb.user@localhost"));
        return json;
    }

    private static class JsonGraphObject implements GraphObject {
        final JSONObject mJson;

        JsonGraphObject(JSONObject json) {
            mJson = json;
        }

        @Override
        public JSONObject getInnerJSONObject() {
            return mJson;
        }

        @Override
        public Object getProperty(String propertyName) {
            return mJson.opt(propertyName);
        }
    }

    private static class JsonGraphUser extends JsonGraphObject implements GraphUser {

        JsonGraphUser(JSONObject json) {
            super(json);
        }

        @Override
        public String getId() {
            return mJson.optString("id", null);
        }

        @Override
        public String getName() {
            return mJson.optString("name", null);
        }

        @Override
        public String getFirstName() {
            return mJson.optString("first_name", null);
        }

        @Override
        public String getLastName() {
            return mJson.optString("last_name", null);
        }

        @Override
        public String getUsername() {
            return mJson.optString("username", null);
        }
    }
}
