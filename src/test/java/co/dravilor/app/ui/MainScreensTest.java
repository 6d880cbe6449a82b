/*
 * Robolectric tests that build the main screen and follow it into the screens it starts, checking
 * what each one shows against a Store from TestSupport.server(). Before every test, signIn creates
 * that store, signs a confirmed account in and keeps the password's SHA-1, which the request paths
 * and bodies carry. Most tests go through fromSettings, which builds MainActivity, switches to the
 * settings tab, taps one row and returns the next started activity. The stream test reads list
 * rows through row(), and the tab colour test measures contrast with contrast() and luminance().
 */
package co.dravilor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import co.dravilor.app.Post;
import co.dravilor.app.R;
import co.dravilor.app.TestSupport;
import co.dravilor.standin.Store;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The new screens the main screen opens: from the settings tab, the stream and the profile. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    /**
     * The account's address is used both to sign in and inside every request path below, so the
     * two must stay the same.
     */
    private static final String EMAIL = "me@example.com";

    private final Application app = RuntimeEnvironment.getApplication();
    private Store store;
    /**
     * SHA-1 of the password: the request paths and bodies carry this hash, not the plain password,
     * just as the account's stored password is this hash in SignInScreensTest.
     */
    private String pass;

    @Before
    public void signIn() throws Exception {
        store = TestSupport.server();
        // Runs before each test, so every screen below is built with this account already signed
        // in with status confirmed.
        TestSupport.signIn(store, EMAIL, "secret", "confirmed");
        pass = Store.sha1("secret");
    }

    @Test
    public void theSelectedTabsLabelReadsOnItsBackgroundAndTheTabDiffersFromTheOthers() throws Exception {
        Resources res = app.getResources();
        // getRGB(0, 0) gives only the top-left pixel, packed as ARGB; that one pixel is taken as
        // the tab image's colour, and luminance masks off the alpha byte.
        int selected = ImageIO.read(res.openRawResource(R.drawable.bt_tab_top_red)).getRGB(0, 0);
        // The label colour must reach a ratio of at least 3 to 1 against that pixel.
        assertTrue(contrast(res.getColor(R.color.bt_tab_red), selected) >= 3);
        // The gray tab must differ from the selected one at the same pixel, so the selected tab is
        // told apart by colour.
        assertNotEquals(ImageIO.read(res.openRawResource(R.drawable.bt_tab_top_gray)).getRGB(0, 0), selected);
    }

    @Test
    public void uploadQueueRowOpensTheQueue() throws Exception {
        UploadQueueActivity queue = fromSettings(R.id.upload_queue, UploadQueueActivity.class);
        assertTrue(queue.getFragmentManager().findFragmentById(R.id.container) instanceof UploadQueueFragment);
    }

    @Test
    public void notificationsRowLoadsTheServersSettings() throws Exception {
        // Sets the server's value before the screen opens; the waitFor below passes only once
        // "false" has reached the screen's shared preferences.
        TestSupport.http("GET", "prefs-set/" + EMAIL + "/" + pass + "/preferences/set/settings_notifications_newmsg/false",
                null);
        SettingsNotificationsActivity screen = fromSettings(R.id.settings_notifications,
                SettingsNotificationsActivity.class);

        // The preferences fragment is looked up in android.R.id.content, the activity's root
        // content view.
        PreferenceFragment prefs = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(prefs instanceof SettingsNotificationsFragment);
        assertTrue(prefs.findPreference("settings_notifications_newmsg") instanceof ListPreference);
        final SharedPreferences stored = prefs.getPreferenceManager().getSharedPreferences();
        // The value arrives some time after the screen opens, so it is polled with waitFor instead
        // of asserted once.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "false".equals(stored.getString("settings_notifications_newmsg", null));
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Test
    public void postingRowShowsThePostingDefaults() throws Exception {
        SettingsPostingActivity screen = fromSettings(R.id.settings_posting, SettingsPostingActivity.class);
        // Nothing sets these values first, so they are the defaults; the record test expects the
        // same "manual" and "public" in its intent extras.
        assertEquals("manual", ((ListPreference) screen.findPreference("settings_posting_method")).getValue());
        assertEquals("public", ((ListPreference) screen.findPreference("settings_posting_target")).getValue());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void uploadsRowShowsTheUploadSwitches() throws Exception {
        SettingsUploadsActivity screen = fromSettings(R.id.settings_uploads, SettingsUploadsActivity.class);
        assertTrue(((SwitchPreference) screen.findPreference("settings_notifications_uploading")).isChecked());
        assertTrue(((SwitchPreference) screen.findPreference("settings_notifications_delete_uploaded")).isChecked());
    }

    @Test
    public void profileAvatarOpensTheFullImage() throws Exception {
        TestSupport.http("POST", "profile-update", "{\"email\":\"" + EMAIL + "\",\"password\":\"" + pass
                + "\",\"avatar\":\"localhost:8080/media/me.png\"}");
        final ProfileActivity profile = fromSettings(R.id.profile, ProfileActivity.class);
        // The profile loads after the screen opens; tapping the avatar while it is still "" would
        // open the image with no usable address.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !profile.mUser.getAvatar().equals("");
            }
        });
        profile.findViewById(R.id.bt_avatar).performClick();

        final FullImageActivity image = TestSupport.next(FullImageActivity.class);
        assertEquals("http://localhost:8080/media/me.png", image.getIntent().getStringExtra("extra_url"));
        assertEquals(View.VISIBLE, image.findViewById(R.id.full_image).getVisibility());
        // The loading view turns GONE only once the image has been handled, so the test waits for
        // that.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return image.findViewById(R.id.loading).getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void recordOpensTheCameraWhichHandsTheVideoOn() throws Exception {
        // Declares a camera on the device before MainActivity is built, so the record button finds
        // one.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks queued on the main looper, so the first fragment has its view before the
        // lookup below.
        TestSupport.idle();
        main.mCurrentFragment.getView().findViewById(R.id.bt_record).performClick();

        CameraActivity camera = TestSupport.next(CameraActivity.class);
        camera.findViewById(R.id.bt_prompter).performClick();
        TestSupport.idle();
        // The same tag is used when the prompter opens from a post's options in the stream test.
        PrompterFragment prompter = (PrompterFragment) camera.getFragmentManager().findFragmentByTag("post_transcript");
        ((EditText) prompter.getView().findViewById(R.id.transcript)).setText("Hello there");
        prompter.getView().findViewById(R.id.ok).performClick();
        TestSupport.idle();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.prompter_text).getVisibility());

        // The button is tapped twice, and only then is the started preview checked for an .mp4
        // video path.
        camera.findViewById(R.id.bt_record).performClick();
        camera.findViewById(R.id.bt_record).performClick();
        // The preview is only checked as a started intent, not built, so the camera's handoff is
        // tested without running RecordPreviewActivity.
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(RecordPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getStringExtra(RecordPreviewActivity.EXTRA_VIDEO).endsWith(".mp4"));
        // Target and method match the posting defaults asserted in
        // postingRowShowsThePostingDefaults.
        assertEquals("public", preview.getStringExtra(RecordPreviewActivity.EXTRA_TARGET));
        assertEquals("manual", preview.getStringExtra(RecordPreviewActivity.EXTRA_AUTO));
        assertEquals("Hello there", preview.getStringExtra(RecordPreviewActivity.EXTRA_TRANSCRIPT));
        assertTrue(camera.isFinishing());
    }

    @Test
    public void transcriptOptionOpensThePrompterWithThePostsScript() throws Exception {
        // The new post's id is needed twice: in the edit path that sets the transcript and in the
        // options dialog's tag ("post" + id).
        String postId = store.addPost(store.userId(EMAIL), null, "public", "A post");
        TestSupport.http("POST", "api5/" + EMAIL + "/" + pass + "/posts/" + postId + "/edit",
                "{\"transcript\":\"The script\"}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getRefreshableView gives the ListView inside the pull-to-refresh wrapper; positions in
        // it count header views first.
        final ListView stream = ((PullToRefreshListView) main.mCurrentFragment.getView().findViewById(R.id.list))
                .getRefreshableView();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Position getHeaderViewsCount() is the first row after the headers; the stream is
                // ready once that item is a Post.
                return stream.getAdapter().getItem(stream.getHeaderViewsCount()) instanceof Post;
            }
        });
        row(stream, 0).findViewById(R.id.more).performClick();
        TestSupport.idle();

        // The options dialog is found by its tag, which ties it to the post that was tapped.
        DialogOptionsFragment options = (DialogOptionsFragment) main.getFragmentManager().findFragmentByTag("post" + postId);
        ListView rows = ((PullToRefreshListView) options.getView().findViewById(R.id.list)).getRefreshableView();
        row(rows, 1).findViewById(R.id.touch_body).performClick(); // synopsis, transcript, ...
        TestSupport.idle();
        final PrompterFragment prompter = (PrompterFragment) main.getFragmentManager().findFragmentByTag("post_transcript");
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                EditText text = (EditText) prompter.getView().findViewById(R.id.transcript);
                return text.getText().toString().equals("The script");
            }
        });
    }

    /** Opens the settings tab of the main screen, taps the row and returns the screen it starts. */
    private <T extends Activity> T fromSettings(int row, Class<T> type) throws Exception {
        // A new MainActivity is built on each call, so no tab or screen carries over between
        // tests.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_settings).performClick();
        // Lets the tab switch finish, so mCurrentFragment is already the settings fragment when
        // the row is looked up.
        TestSupport.idle();
        main.mCurrentFragment.getView().findViewById(row).performClick();
        // The screen the row started is returned for the caller's checks.
        return TestSupport.next(type);
    }

    private static View row(ListView list, int index) {
        // Builds a fresh row view from the adapter with no recycled view, at index plus the header
        // count; clicks go to that view, not to a row on screen.
        return list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
    }

    /** The contrast ratio of two colours, as WCAG reckons it. */
    private static double contrast(int a, int b) {
        // Lighter luminance over darker, each plus 0.05: white (1.0) and black (0.0) give 1.05 /
        // 0.05 = 21, the highest ratio; equal colours give 1.
        double la = luminance(a), lb = luminance(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    private static double luminance(int color) {
        double l = 0;
        double[] weights = { 0.2126, 0.7152, 0.0722 };
        for (int i = 0; i < 3; i++) {
            // i = 0, 1, 2 shifts by 16, 8 and 0, reading red, green and blue in turn; & 0xff drops
            // the alpha byte and every other channel.
            double c = ((color >> (16 - 8 * i)) & 0xff) / 255.0;
            // Linearises each sRGB channel before weighting: c = 0.5 gives ((0.5 + 0.055) /
            // 1.055)^2.4 ≈ 0.214, while values up to 0.03928 are only divided by 12.92.
            l += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return l;
    }
}
