/*
 * Checks whether the platform is Honeycomb (API 11) or newer.
 */
package co.dravilor.app.util;

import android.os.Build;

/**
 * Platform version checks.
 */
public class Utils {
    
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
