package co.dravilor.app.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import co.dravilor.app.R;

/**
 * Posting settings for videos shared from other apps: settings_posting_method (manual or auto)
 * and settings_posting_target (public or private), read by RecordPreviewActivity.
 */
public class SettingsPostingActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_posting);
    }
}
