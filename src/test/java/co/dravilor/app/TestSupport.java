package co.dravilor.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import co.dravilor.app.ui.RecordPreviewActivity;
import co.dravilor.standin.StandInServer;
import co.dravilor.standin.Store;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stand-in server, a signed-in account, waiting for the app's background work, and
 * small helpers for screens, lists, requests to the server, recordings and the device's content providers.
 */
public final class TestSupport {

    public static final String ACCOUNT_TYPE = "co.dravilor.app.sync";

    private TestSupport() {
    }

    /**
     * Signs the app's package as an install would (Robolectric's has no signature), starts the stand-in
     * server on the port the app's URLs name, waiting while another run holds it, and empties it.
     */
    public static Store server() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature("00") };
        long end = System.currentTimeMillis() + 600000;
        while (true) {
            try {
                StandInServer server = StandInServer.start(8080);
                server.reset();
                return server.store();
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** A user the server holds, signed in on the device as LoginActivity leaves it. */
    public static Account signIn(Store store, String email, String password, String status) {
        store.addUser(email, password, "Test", "User");
        Account account = new Account(email, ACCOUNT_TYPE);
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        manager.addAccountExplicitly(account, Store.sha1(password), null);
        manager.setUserData(account, "status", status);
        return account;
    }

    /** Runs the main looper until the condition holds, while the app's AsyncTasks work; fails after 60 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the app");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main looper until the app's background tasks are all done and their results shown, with
     * nothing new started: two looks in a row find the task pool idle and no task finished between them.
     */
    public static void settle() throws Exception {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        final long[] done = { -1 };
        waitFor(() -> {
            long n = pool.getCompletedTaskCount();
            boolean same = n == done[0];
            done[0] = pool.getTaskCount() == n ? n : -1;
            return same && done[0] == n;
        });
    }

    /** Waits until the loading spinner in root is no longer shown. */
    public static void loadingStops(View root) throws Exception {
        waitFor(() -> root.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
    }

    /** The next activity the app started, created and resumed as Android would. */
    public static <T extends Activity> T next(Class<T> type) throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the TextView with this id in root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with this id on the screen. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The drawable resource the ImageView with this id in root shows. */
    public static int icon(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The drawable resource the ImageView with this id on the screen shows. */
    public static int icon(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Types this text into the EditText with this id. */
    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The adapter behind the pull-to-refresh list in root (without its header and footer). */
    public static Adapter wrapped(View root) {
        ListView list = ((PullToRefreshListView) root.findViewById(R.id.list)).getRefreshableView();
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** Row i of the pull-to-refresh list in root, as its adapter draws it. */
    public static View listRow(View root, int i) {
        ListView list = ((PullToRefreshListView) root.findViewById(R.id.list)).getRefreshableView();
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    /** Pull-to-refresh: back to the top of the list, then a finger drags it down and lets go. */
    public static void pull(View root) {
        PullToRefreshListView pull = (PullToRefreshListView) root.findViewById(R.id.list);
        ListView list = pull.getRefreshableView();
        for (int i = 0; i < 50 && list.getFirstVisiblePosition() > 0; i++) {
            list.scrollListBy(-200);
            idle();
        }
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 10, 600, 0));
        idle();
    }

    /** Taps the row of this preference in a settings list. */
    public static void tapPreference(ListView list, String key) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Picks this value in the dialog the list preference opened. */
    public static void choose(ListPreference preference, String value) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(preference.findIndexOfValue(value));
        idle();
    }

    /** Waits for the alert with this title, taps its OK (neutral) button and sees the screen close. */
    public static void closeAlert(Activity screen, final String title) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && title.equals(String.valueOf(shadowOf(d).getTitle()));
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    /** The intent offered by the chooser the app started. */
    public static Intent chosen() {
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * A request to the stand-in server, as another device makes it: url is a whole URL or a path on the
     * server, json a body to send (or null). Returns the answer's body, that of an error answer too.
     */
    public static String http(String method, String url, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("http:") ? url : "http://localhost:8080/" + url)
                .openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-type", "application/json");
            OutputStream out = c.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        try (Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    /** A short recording under the app's Movy folder (VID_name.mp4); returns its path. */
    public static String clip(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String path = new File(app.getExternalFilesDir(null), "Movy/VID_" + name + ".mp4").getPath();
        handVideo(path);
        return path;
    }

    /** Writes the stand-in's small mp4 at path, with the frame and length the device's decoder would report. */
    public static void handVideo(String path) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (InputStream in = new URL("http://localhost:8080/media/help/video.mp4").openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(path), 1000000,
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    }

    /** RecordPreviewActivity's intent for this video, as CameraActivity starts it. */
    public static Intent preview(String path) {
        return new Intent(RuntimeEnvironment.getApplication(), RecordPreviewActivity.class)
                .putExtra("extra_video", path).putExtra("extra_target", "public").putExtra("extra_rotation", "0");
    }

    /** The UploadService start the app asked for (Robolectric only records it). */
    public static Intent queued() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedService() != null;
            }
        });
        return shadowOf(app).getNextStartedService();
    }

    /** Starts UploadService as Android would, waits for the row to turn "uploaded", returns the post id. */
    public static String upload(Intent intent) throws Exception {
        Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
        final String path = intent.getStringExtra("extra_path");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "uploaded".equals(uploadColumn(path, "status"));
            }
        });
        return uploadColumn(path, "post");
    }

    /** A column of the local uploads row of this video, or null. */
    public static String uploadColumn(String path, String name) {
        LocalDatabase db = new LocalDatabase(RuntimeEnvironment.getApplication());
        Cursor c = db.fetch("uploads", new String[] { name }, "path", path);
        try {
            return c.getCount() > 0 ? c.getString(0) : null;
        } finally {
            c.close();
            db.close();
        }
    }

    /** Puts this file in the device's gallery; returns its content URI. */
    public static Uri inGallery(File f) {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Gallery(f.getPath(), "image/png"));
        return Uri.parse("content://media/external/images/media/1");
    }

    /** A device content provider that only answers queries: subclasses give query (and a type if asked for). */
    public abstract static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The gallery's media provider: any row, image or video, points at one file of one type. */
    public static class Gallery extends Provider {
        private final String path, type;

        public Gallery(String path, String type) {
            this.path = path;
            this.type = type;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            c.addRow(new Object[] {path});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return type;
        }
    }
}
