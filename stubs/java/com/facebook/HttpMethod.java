// Stand-in for the Facebook SDK 3.x sign-in service (com.facebook.HttpMethod).
// Not the real SDK: written from this app's callers only.
package com.facebook;

public enum HttpMethod {
    GET
}
