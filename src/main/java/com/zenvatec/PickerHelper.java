/*
 * Wraps the Activity given at construction so callers can show short toasts without passing a
 * context.
 */
package com.zenvatec;

import android.app.Activity;
import android.widget.Toast;

/**
 * Small UI helpers bound to one Activity.
 */
public class PickerHelper {
    private Activity activity;
    
    public PickerHelper(Activity activity) {
        this.activity = activity;
    }
    
    public void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
