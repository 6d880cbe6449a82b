/*
 * Shows the notification settings fragment as the window's entire content.
 */
package co.dravilor.app.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Notification settings, kept on the server (SettingsNotificationsFragment).
 */
public class SettingsNotificationsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored fragment comes back by itself; replacing it again would discard its state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsNotificationsFragment())
                    .commit();
        }
    }
}
