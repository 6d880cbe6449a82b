// Stand-in for the Facebook SDK 3.x sign-in service (com.facebook.model.GraphObject).
// Not the real SDK: written from this app's callers only.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    JSONObject getInnerJSONObject();

    Object getProperty(String propertyName);
}
