// Stand-in for the Facebook SDK 3.x sign-in service (com.facebook.model.GraphUser).
// Not the real SDK: written from this app's callers only.
package com.facebook.model;

public interface GraphUser extends GraphObject {
    String getId();

    String getName();

    String getFirstName();

    String getLastName();

    String getUsername();
}
