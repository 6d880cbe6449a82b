package co.dravilor.app.ui;

import android.app.Activity;
import android.os.Bundle;

import co.dravilor.app.R;

/**
 * Shows the upload queue (UploadQueueFragment). Opened from the settings tab and from the upload
 * notification, so it may be the first screen of the process.
 */
public class UploadQueueActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upload_queue);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new UploadQueueFragment())
                    .commit();
        }
    }
}
