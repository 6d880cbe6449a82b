package co.dravilor.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.dravilor.app.LocalDatabase;
import co.dravilor.app.R;
import co.dravilor.app.TestSupport;
import co.dravilor.app.UploadService;
import co.dravilor.app.ui.CameraActivity;
import co.dravilor.app.ui.MainActivity;
import co.dravilor.app.ui.RecordPreviewActivity;
import co.dravilor.standin.Store;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Jobs R1-R14 (recording and uploads) as a user runs them, signed in, against the stand-in server.
 * Robolectric's Camera and MediaRecorder write no video, so each recording is handed a small mp4
 * where the camera would have written it; the upload polls the transcoder with a real 5 s sleep.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest {

    private static final String ME = "me@example.com", FRIEND = "friend@example.com", PASS = "secret";

    private Application app;
    private Store store;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = TestSupport.server();
        TestSupport.signIn(store, ME, PASS, "confirmed");
        store.addUser(FRIEND, PASS, "Fran", "Friend");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        }
    }

    // ---- R1-R4: recording in CameraActivity ----------------------------------------------------

    @Test
    public void r1_recordsAPostWithTheSynopsisAndTopicsChosenInTheCamera() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bt_record).performClick();
        CameraActivity camera = TestSupport.next(CameraActivity.class);

        camera.findViewById(R.id.bt_synopsis).performClick();
        View synopsis = dialog(camera, "post_synopsis");
        ((TextView) synopsis.findViewById(R.id.synopsis)).setText("My first ride");
        synopsis.findViewById(R.id.ok).performClick();
        camera.findViewById(R.id.bt_topics).performClick();
        View topics = dialog(camera, "post_topics");
        ((TextView) topics.findViewById(R.id.topic)).setText("cycling");
        topics.findViewById(R.id.add).performClick();
        topics.findViewById(R.id.ok).performClick();

        Intent preview = record(camera);
        assertEquals("public", preview.getStringExtra("extra_target"));
        assertEquals("manual", preview.getStringExtra("extra_auto"));
        assertNotNull(preview.getStringExtra("extra_rotation"));
        assertEquals("My first ride", preview.getStringExtra("extra_synopsis"));
        assertEquals(Arrays.asList("cycling"), preview.getStringArrayListExtra("extra_topics"));
        assertTrue(camera.isFinishing());
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** The view of the dialog fragment the camera shows under this tag. */
    private View dialog(CameraActivity camera, String tag) throws Exception {
        TestSupport.waitFor(() -> camera.getFragmentManager().findFragmentByTag(tag) != null);
        return camera.getFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * Taps record and stop, then hands the camera's output path a small mp4 (Robolectric's recorder
     * writes none) with the frame and length the device's decoder would report. Returns the
     * intent that opens RecordPreviewActivity, left for TestSupport.next.
     */
    private Intent record(CameraActivity camera) throws Exception {
        camera.findViewById(R.id.bt_record).performClick();
        camera.findViewById(R.id.bt_record).performClick();
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent preview = shadowOf(app).peekNextStartedActivity();
        handVideo(preview.getStringExtra("extra_video"));
        return preview;
    }

    private void handVideo(String path) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes(new URL("http://localhost:8080/media/help/video.mp4").openStream()));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(path), 1000000,
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    }

    private static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
