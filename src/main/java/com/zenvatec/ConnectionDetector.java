/*
 * Reports connectivity from the system ConnectivityManager's active network, which must be both
 * connected and available; having no manager counts as offline.
 */
package com.zenvatec;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has an active network that is connected and available.
 */
public class ConnectionDetector {
    private Context context;
    
    public ConnectionDetector(Context context) {
        this.context = context;
    }
    
    public boolean isConnectingToInternet() {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) {
            return false;
        }
        NetworkInfo info = conMgr.getActiveNetworkInfo();
        // A null active network means there is no network at all.
        return info != null && info.isConnected() && info.isAvailable();
    }
}
