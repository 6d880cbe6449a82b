/*
 * Displays one image, taken from the URL in the launching intent's extra, to fill the screen, and
 * closes on a tap. onCreate wires the close tap, builds the display options and hands the URL to
 * the shared Universal Image Loader instance. A listener hides the loading view once the load
 * completes, fails or is cancelled, so the spinner does not stay on after any of the three
 * outcomes.
 */
package co.dravilor.app.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import co.dravilor.app.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Shows the image at extra_url (a full URL) full screen; a tap closes it.
 */
public class FullImageActivity extends Activity {

    /**
     * Intent extra key read in onCreate; callers must put the URL under this exact key.
     */
    private static final String EXTRA_URL = "extra_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_full_image);

        final View loading = findViewById(R.id.loading);
        ImageView image = (ImageView) findViewById(R.id.full_image);
        image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Both an empty URI and a failed load show the error avatar; the decoded image is cached
        // in memory and on disc, and its EXIF orientation is applied.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.im_error_avatar)
            .showImageOnFail(R.drawable.im_error_avatar)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .considerExifParams(true)
            .build();

        // Loading is asynchronous: the loader fills the image view itself, and the listener only
        // toggles the loading view.
        ImageLoader.getInstance().displayImage(getIntent().getStringExtra(EXTRA_URL), image, options,
                new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                loading.setVisibility(View.GONE);
            }
        });
    }
}
