/*
 * Receives UserProfileTask's outcome: the response string on success, null on error.
 */
package com.interfaces;

public interface UserProfileCallback {
	void onSuccess(Object result);
	void onError(Object error);
}
