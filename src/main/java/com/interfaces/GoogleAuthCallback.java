/*
 * Declares success and error handlers for authentication, each taking an untyped Object.
 */
package com.interfaces;

public interface GoogleAuthCallback {
	void onAuthSuccess(Object token);
	void onAuthError(Object object);
}
