/*
 * Declares handlers for a dialog's positive result string or negative outcome.
 */
package com.interfaces;

public interface DialogDismissListener {
	void onPossitive(String result);
	void onNegative();
}
