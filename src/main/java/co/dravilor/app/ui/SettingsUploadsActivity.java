package co.dravilor.app.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import co.dravilor.app.R;

/**
 * Upload settings read by UploadService: settings_notifications_uploading,
 * settings_notifications_uploaded and settings_notifications_delete_uploaded (default true).
 */
public class SettingsUploadsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_uploads);
    }
}
