/*
 * Drives the main screen's notices tab and settings tab through Robolectric against a server Store
 * that server() sets up for each test, and checks both what the screens show and what the server
 * or shared preferences end up holding. setUp signs Ann in and adds Bob, so every screen acts as
 * Ann, while Bob's requests, sent straight through http with his e-mail and password hash in the
 * path, create the notices she sees. Helpers open the screens (main, notices, settings), find
 * notice rows by their message text and read their background colours. hold() swaps the AsyncTask
 * executor for a list so a test can choose when each background fetch runs, and tearDown restores
 * the executor and settles any pending work.
 */
package co.dravilor.app.jobs;

import static co.dravilor.app.TestSupport.choose;
import static co.dravilor.app.TestSupport.chosen;
import static co.dravilor.app.TestSupport.clip;
import static co.dravilor.app.TestSupport.http;
import static co.dravilor.app.TestSupport.idle;
import static co.dravilor.app.TestSupport.loadingStops;
import static co.dravilor.app.TestSupport.next;
import static co.dravilor.app.TestSupport.preview;
import static co.dravilor.app.TestSupport.queued;
import static co.dravilor.app.TestSupport.server;
import static co.dravilor.app.TestSupport.settle;
import static co.dravilor.app.TestSupport.signIn;
import static co.dravilor.app.TestSupport.tapPreference;
import static co.dravilor.app.TestSupport.text;
import static co.dravilor.app.TestSupport.upload;
import static co.dravilor.app.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.dravilor.app.R;
import co.dravilor.app.ui.ActivityListFragment;
import co.dravilor.app.ui.ContactsListFragment;
import co.dravilor.app.ui.EditProfileActivity;
import co.dravilor.app.ui.GroupActivity;
import co.dravilor.app.ui.HubsFragment;
import co.dravilor.app.ui.MainActivity;
import co.dravilor.app.ui.PostActivity;
import co.dravilor.app.ui.ProfileActivity;
import co.dravilor.app.ui.RecordPreviewActivity;
import co.dravilor.app.ui.SettingsNotificationsActivity;
import co.dravilor.app.ui.SettingsPostingActivity;
import co.dravilor.app.ui.SettingsUploadsActivity;
import co.dravilor.standin.Store;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The notices tab and the settings tab: each job run from its screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class ActivityJobsTest {

    /**
     * Ann's route segment is her e-mail, a slash and the SHA-1 of her password, the form the api5,
     * api2, prefs and notices routes take in their paths; BOB is built the same way for Bob.
     */
    private static final String ANN = "ann@example.com/" + Store.sha1("secret1");
    private static final String BOB = "bob@example.com/" + Store.sha1("pw");

    /**
     * app is the Robolectric application, used for strings, colours, preferences and the queue of
     * started intents; ann and bob hold the user ids the server assigns, which are compared with
     * intent extras.
     */
    private Application app;
    private Store store;
    private String ann, bob;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = server();
        // Ann is signed in before any screen is built, so every screen a test opens fetches as
        // her.
        signIn(store, "ann@example.com", "secret1", "confirmed");
        ann = store.userId("ann@example.com");
        bob = store.addUser("bob@example.com", "pw", "Bob", "Smith");
    }

    @After
    public void tearDown() throws Exception {
        // Clears the executor override set by hold(), so the next test's background tasks run
        // again instead of piling up in a list nothing drains.
        ShadowPausedAsyncTask.overrideExecutor(null);
        settle(); // no fetch of this test answers into the next one
    }

    // ---- A1-A3: the notices tab ---------------------------------------------------------------

    @Test
    public void a1NoticesListShowsWhatOthersDidToTheUser() throws Exception {
        // Bob follows Ann, replies to her post and creates a hub with her as a member: three
        // actions, so three notices, one for each message string checked below.
        String post = store.addPost(ann, null, "public", "My climb");
        http("GET", "api2/" + BOB + "/contact/follow/" + ann, null);
        http("POST", "api5/" + BOB + "/posts/submit", "{\"parent\":\"" + post + "\",\"target\":\"public\"}");
        http("POST", "api5/" + BOB + "/stream/hubs/create", "{\"name\":\"Climbers\",\"members\":[\"ann@example.com\"]}");

        ListView list = notices(main());
        // Rows fill in only after the fetch answers; named counts only rows whose user name is
        // shown, so this waits until all three are bound.
        waitFor(() -> named(list) == 3);
        for (int text : new int[] { R.string.notice_activity_conn_new, R.string.notice_activity_post_reply,
                R.string.notice_activity_group }) {
            View row = row(list, text);
            assertEquals("Bob Smith", text(row, R.id.user_name));
            assertTrue(text(row, R.id.time).length() > 0);
            // White is the colour of an unread notice; a2 shows a row turning WhiteSmoke once it
            // has been opened.
            assertEquals(color(R.color.White), background(row));
        }
    }

    @Test
    public void a2TappingANoticeOpensWhatItIsAbout() throws Exception {
        String post = store.addPost(ann, null, "public", "My climb");
        http("GET", "api2/" + BOB + "/contact/follow/" + ann, null);
        // The reply's id is read from the submit answer at post[0].id; the PostActivity intent
        // must carry it as extra_post and the replied-to post as extra_parent.
        String comment = new JSONObject(http("POST", "api5/" + BOB + "/posts/submit",
                "{\"parent\":\"" + post + "\",\"target\":\"public\"}")).getJSONArray("post").getJSONObject(0).getString("id");
        // The hub's id comes from the create answer at hub[0].id, for comparison with the
        // GroupActivity intent.
        String hub = new JSONObject(http("POST", "api5/" + BOB + "/stream/hubs/create",
                "{\"name\":\"Climbers\",\"members\":[\"ann@example.com\"]}")).getJSONArray("hub").getJSONObject(0).getString("id");
        ListView list = notices(main());
        waitFor(() -> named(list) == 3);

        View reply = row(list, R.string.notice_activity_post_reply);
        reply.findViewById(R.id.touch_body).performClick();
        Intent intent = started(PostActivity.class);
        assertEquals(comment, intent.getStringExtra("extra_post"));
        assertEquals(post, intent.getStringExtra("extra_parent"));
        // Opening the reply marks it read, so its row's background turns from White to WhiteSmoke.
        assertEquals(color(R.color.WhiteSmoke), background(reply));

        // started() consumes one started intent each call, so each tap is checked before the next
        // tap is made.
        row(list, R.string.notice_activity_group).findViewById(R.id.touch_body).performClick();
        assertEquals(hub, started(GroupActivity.class).getStringExtra("extra_hub"));

        row(list, R.string.notice_activity_conn_new).findViewById(R.id.touch_body).performClick();
        assertEquals(bob, started(ProfileActivity.class).getStringExtra("extra_user"));
    }

    @Test
    public void a3MarkAllReadEmptiesTheUnreadTab() throws Exception {
        // Two notices for Ann: the follow and the up-vote on her post.
        String post = store.addPost(ann, null, "public", "My climb");
        http("GET", "api2/" + BOB + "/contact/follow/" + ann, null);
        http("GET", "rate/up/" + post + "/" + BOB, null);
        MainActivity main = main();
        ListView list = notices(main);
        TextView badge = (TextView) main.findViewById(R.id.notices_count);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        // The badge counts unread notices: the follow and the up-vote give 2.
        assertEquals("2", badge.getText().toString());
        // Switches to the unread tab, so marking all read should leave this list empty.
        main.findViewById(R.id.unread).performClick();
        waitFor(() -> named(list) == 2);

        main.findViewById(R.id.mark_all_as_read).performClick();
        // The empty view shows only once the unread list has no rows left.
        waitFor(() -> main.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(0, named(list));
        assertEquals(View.INVISIBLE, badge.getVisibility());
        // The server agrees: its unread route answers an empty notice array.
        assertEquals(0, api("activity/unread/p/1/i/10").getJSONArray("notice").length());
    }

    // ---- A4-A14: the settings tab -------------------------------------------------------------

    @Test
    public void a4SettingsTabShowsTheAccountAndOpensEachJob() throws Exception {
        MainActivity main = settings();
        // The account header is filled by a fetch, so the test waits for the name before reading
        // the e-mail shown below it.
        waitFor(() -> text(main.mCurrentFragment.getView(), R.id.user_name).equals("Test User"));
        assertEquals("ann@example.com", text(main.mCurrentFragment.getView(), R.id.user_description));

        tap(main, R.id.profile);
        assertEquals(ann, started(ProfileActivity.class).getStringExtra("extra_user"));
        tap(main, R.id.edit_profile);
        started(EditProfileActivity.class);
        tap(main, R.id.groups);
        // Groups opens the hubs dialog, tagged hubs, rather than starting an activity; it is
        // dismissed before the next entry is tapped.
        assertTrue(main.getFragmentManager().findFragmentByTag("hubs") instanceof HubsFragment);
        ((DialogFragment) main.getFragmentManager().findFragmentByTag("hubs")).dismiss();
        tap(main, R.id.find_people);
        // Find people swaps the current tab fragment for the contacts list instead of starting an
        // activity.
        assertTrue(main.mCurrentFragment instanceof ContactsListFragment);
    }

    @Test
    public void a5NotificationSettingsShowTheServersValuesAndStoreChangesThere() throws Exception {
        // Turns newmsg off on the server before the screen opens, so the screen must show the
        // server's value and not a local default.
        http("GET", "prefs-set/" + ANN + "/preferences/set/settings_notifications_newmsg/false", null);
        PreferenceFragment prefs = notificationSettings(settings());
        ListPreference newmsg = (ListPreference) prefs.findPreference("settings_notifications_newmsg");
        waitFor(() -> "false".equals(newmsg.getValue()));
        // The summary shows the label of the chosen value, Off for false.
        assertEquals("Off", newmsg.getSummary().toString());

        tap(prefs, "settings_notifications_reply");
        choose((ListPreference) prefs.findPreference("settings_notifications_reply"), "false");
        // The choice is sent to the server in the background, so the test waits until the prefs
        // route reports it.
        waitFor(() -> "false".equals(serverPref("settings_notifications_reply")));
        // Changing reply must leave newmsg as the server had it.
        assertEquals("false", serverPref("settings_notifications_newmsg"));
    }

    @Test
    public void a6PostingSettingsAreKeptWhereRecordPreviewReadsThem() throws Exception {
        tap(settings(), R.id.settings_posting);
        SettingsPostingActivity posting = next(SettingsPostingActivity.class);
        // Each choice is stored in the default shared preferences, where the test reads it back
        // directly.
        tapPreference(posting.getListView(), "settings_posting_method");
        choose((ListPreference) posting.findPreference("settings_posting_method"), "auto");
        tapPreference(posting.getListView(), "settings_posting_target");
        choose((ListPreference) posting.findPreference("settings_posting_target"), "private");
        assertEquals("auto", PreferenceManager.getDefaultSharedPreferences(app).getString("settings_posting_method", null));
        assertEquals("private", PreferenceManager.getDefaultSharedPreferences(app).getString("settings_posting_target", null));
        posting.finish();

        // A fresh settings screen must read back what was stored: the method summary is the label
        // for auto and the target value is private.
        tap(settings(), R.id.settings_posting);
        SettingsPostingActivity again = next(SettingsPostingActivity.class);
        assertEquals(app.getString(R.string.main_posting_method_auto),
                again.findPreference("settings_posting_method").getSummary().toString());
        assertEquals("private", ((ListPreference) again.findPreference("settings_posting_target")).getValue());
    }

    @Test
    public void a7UploadSettingsAreKeptWhereTheUploadServiceReadsThem() throws Exception {
        // clip makes a recording file and post approves it and runs its whole upload.
        String first = clip("first");
        post(first);
        assertFalse(new File(first).exists()); // by default the recording goes once it is posted

        tap(settings(), R.id.settings_uploads);
        SettingsUploadsActivity uploads = next(SettingsUploadsActivity.class);
        // Tapping the check box flips delete-after-upload from its default of true to false.
        tapPreference(uploads.getListView(), "settings_notifications_delete_uploaded");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("settings_notifications_delete_uploaded", true));
        String second = clip("second");
        post(second);
        // With deleting turned off, the second recording is still on disk after its upload.
        assertTrue(new File(second).exists());
    }

    @Test
    public void a8ClearCacheEmptiesTheImageCaches() throws Exception {
        MainActivity main = settings();
        ImageLoader images = ImageLoader.getInstance();
        // Fills the memory cache and the disk cache under the same key, so the clear can be
        // checked on each of them.
        images.getMemoryCache().put("http://localhost:8080/media/a.png", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        images.getDiskCache().save("http://localhost:8080/media/a.png", new ByteArrayInputStream(new byte[] { 1, 2, 3 }), null);
        assertTrue(images.getDiskCache().get("http://localhost:8080/media/a.png").exists());

        tap(main, R.id.settings_clear_cache);
        assertTrue(images.getMemoryCache().keys().isEmpty());
        File cached = images.getDiskCache().get("http://localhost:8080/media/a.png");
        // The disk cache may answer null or a file that no longer exists; either one means the
        // entry was cleared.
        assertTrue(cached == null || !cached.exists());
        assertEquals(app.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void a9TutorialsOpenTheHelpPostsTheServerHolds() throws Exception {
        MainActivity main = settings();
        tap(main, R.id.help_tutorials);
        View tutorials = ((DialogFragment) main.getFragmentManager().findFragmentByTag("tutorials")).getView();
        // topics and posts are parallel arrays: topic i must open the help post whose id is string
        // resource i.
        int[] topics = { R.id.quick_tour, R.id.messages, R.id.delete, R.id.comment, R.id.rate, R.id.camera, R.id.settings };
        int[] posts = { R.string.app_help_post_tour, R.string.app_help_post_messages, R.string.app_help_post_delete,
            R.string.app_help_post_comment, R.string.app_help_post_rate, R.string.app_help_post_camera,
            R.string.app_help_post_settings };
        for (int i = 0; i < topics.length; i++) {
            tutorials.findViewById(topics[i]).performClick();
            String id = started(PostActivity.class).getStringExtra("extra_post");
            assertEquals(app.getString(posts[i]), id);
            JSONObject post = api("post/" + id).getJSONArray("post").getJSONObject(0);
            assertEquals(id, post.getString("id"));
            // Each help post must exist on the server and carry a video under g360 whose name ends
            // in .mp4.
            assertTrue(post.getString("g360").endsWith(".mp4"));
        }
    }

    @Test
    public void a10HelpAccountOpensTheHelpProfile() throws Exception {
        tap(settings(), R.id.help_account);
        ProfileActivity profile = next(ProfileActivity.class);
        // The help profile's user id is a string resource; the name appears only once the profile
        // fetch answers.
        assertEquals(app.getString(R.string.app_profile_help), profile.getIntent().getStringExtra("extra_user"));
        waitFor(() -> text(profile.getWindow().getDecorView(), R.id.user_name).equals("Dravilor Help"));
    }

    @Test
    public void a11FeedbackWritesAMailToTheApp() throws Exception {
        tap(settings(), R.id.help_feedback);
        assertMail(R.string.feedback_subject, R.string.feedback_message);
    }

    @Test
    public void a12BugReportWritesAMailToTheApp() throws Exception {
        tap(settings(), R.id.help_report_bug);
        assertMail(R.string.report_bug_subject, R.string.report_bug_message);
    }

    @Test
    public void a13AboutShowsTheVersionAndDevice() throws Exception {
        MainActivity main = settings();
        tap(main, R.id.info_about);
        View about = ((DialogFragment) main.getFragmentManager().findFragmentByTag("about")).getView();
        // The version shown must be the installed package's versionName.
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, text(about, R.id.version_text));
        assertTrue(text(about, R.id.device_text).contains(Build.MODEL));
    }

    @Test
    public void a14TermsPrivacyAndWebsiteOpenInABrowser() throws Exception {
        MainActivity main = settings();
        int[] rows = { R.id.info_terms, R.id.info_privacy, R.id.info_website };
        int[] urls = { R.string.app_terms_of_use, R.string.app_privacy_policy, R.string.app_website };
        for (int i = 0; i < rows.length; i++) {
            tap(main, rows[i]);
            // Each link must reach chosen() as a VIEW intent whose data is exactly that link's URL
            // string.
            Intent view = chosen();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(app.getString(urls[i]), view.getDataString());
        }
    }

    // ---- rules the jobs rest on -----------------------------------------------------------------

    @Test
    public void noticesTheServerDoesNotAnswerStopTheSpinner() throws Exception {
        MainActivity main = main();
        // With /activity cut off the notices fetch gets no answer; loadingStops checks that the
        // spinner goes away anyway.
        store.cutOff("/activity");
        notices(main);
        loadingStops(main.getWindow().getDecorView());
    }

    @Test
    public void readNoticesAreGreyAndStayOffTheUnreadTabEvenWhenTheAllPageLandsLate() throws Exception {
        // The follow comes before the DELETE on Ann's notices and the up-vote after it, so the
        // follow notice is read (WhiteSmoke) and the like unread (White).
        String post = store.addPost(ann, null, "public", "My climb");
        http("GET", "api2/" + BOB + "/contact/follow/" + ann, null);
        http("DELETE", "notices/user/" + ANN, null);
        http("GET", "rate/up/" + post + "/" + BOB, null);
        MainActivity main = main();
        // From here on every background fetch waits in held instead of running.
        List<Runnable> held = hold();
        ListView list = notices(main);
        assertEquals(1, held.size()); // the first page of the "all" tab, asked for by the first layout

        held.remove(0).run(); // the "all" page comes in, and the user switches tabs before it shows
        main.findViewById(R.id.unread).performClick();
        // Runs the rest, the unread fetch among them: only the like may show, even though the late
        // "all" page ran first.
        runHeld(held);
        waitFor(() -> named(list) == 1);
        assertNotNull(row(list, R.string.notice_activity_like));

        main.findViewById(R.id.all).performClick();
        // Back on the "all" tab both notices show again, the follow read and the like unread.
        runHeld(held);
        waitFor(() -> named(list) == 2);
        assertEquals(color(R.color.WhiteSmoke), background(row(list, R.string.notice_activity_conn_new)));
        assertEquals(color(R.color.White), background(row(list, R.string.notice_activity_like)));
    }

    @Test
    public void aNotificationSettingTheServerCannotStoreGoesBackToTheServersValue() throws Exception {
        MainActivity main = settings();
        // hold is set before the screen opens, so the first fetch of the server's values runs only
        // when runHeld reaches it.
        List<Runnable> held = hold();
        PreferenceFragment prefs = notificationSettings(main);
        ListPreference newmsg = (ListPreference) prefs.findPreference("settings_notifications_newmsg");
        runHeld(held);
        assertEquals("true", newmsg.getValue());

        tap(prefs, "settings_notifications_newmsg");
        choose(newmsg, "false");
        store.cutOff("/preferences/set/"); // the network fails while the change is sent
        // Runs the queued send while the route is cut off, so the update fails.
        held.remove(0).run();
        store.cutOff(null);
        // The route is restored before the remaining tasks run, so any re-fetch of the server's
        // values gets an answer.
        runHeld(held);
        assertEquals(app.getString(R.string.error_settings_update_failed), ShadowToast.getTextOfLatestToast());
        // The failed change is undone on screen: newmsg goes back to true, the value the server
        // still holds.
        assertEquals("true", newmsg.getValue());
        assertEquals("true", serverPref("settings_notifications_newmsg"));
    }

    // ---- helpers ----------------------------------------------------------------------------------

    /** What the server answers the signed-in user on api5 + route. */
    private static JSONObject api(String route) throws Exception {
        return new JSONObject(http("GET", "api5/" + ANN + "/" + route, null));
    }

    /**
     * Looks up the key in the pref array of tag/value pairs that the prefs route answers; null
     * when the server has no such tag.
     */
    private static String serverPref(String key) throws Exception {
        JSONArray prefs = new JSONObject(http("GET", "prefs/" + ANN + "/preferences", null)).getJSONArray("pref");
        for (int i = 0; i < prefs.length(); i++) {
            if (prefs.getJSONObject(i).getString("tag").equals(key)) return prefs.getJSONObject(i).getString("value");
        }
        return null;
    }

    /** From now on the app's background tasks wait in the returned list until the test runs them. */
    private static List<Runnable> hold() {
        List<Runnable> held = new ArrayList<Runnable>();
        // With held::add as the executor, execute only appends the task, so nothing runs until
        // runHeld or remove(0).run() is called.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Lets each held background task run in turn, its result and a frame drawn before the next one. */
    private static void runHeld(List<Runnable> held) {
        // Idles the main looper for 50 ms before each task and once after the last, so each result
        // is posted and drawn before the next task starts; tasks added along the way are run too,
        // and the loop ends only when the list is empty after an idle.
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (held.isEmpty()) return;
            held.remove(0).run();
        }
    }

    /** The main screen, once its first fetches are done and shown. */
    private static MainActivity main() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // settle waits out the fetches that setup started, so the screen is returned already
        // filled.
        settle();
        return main;
    }

    /** Opens the notices tab; returns its list. */
    private static ListView notices(MainActivity main) {
        main.findViewById(R.id.tab_notices).performClick();
        // Idling lets the fragment transaction of the tab switch run before the fragment is
        // checked.
        idle();
        assertTrue(main.mCurrentFragment instanceof ActivityListFragment);
        return (ListView) main.findViewById(android.R.id.list);
    }

    /** The main screen on its settings tab. */
    private static MainActivity settings() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.tab_settings).performClick();
        idle();
        return main;
    }

    /** Taps this entry of the settings tab. */
    private static void tap(MainActivity main, int entry) {
        // Entries are looked up in the current tab fragment's view, so settings() must have been
        // called first.
        main.mCurrentFragment.getView().findViewById(entry).performClick();
        idle();
    }

    /** Opens the notification settings from the settings tab; returns their fragment. */
    private static PreferenceFragment notificationSettings(MainActivity main) throws Exception {
        tap(main, R.id.settings_notifications);
        Activity screen = next(SettingsNotificationsActivity.class);
        // The notification settings screen holds its PreferenceFragment as its content view.
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void tap(PreferenceFragment prefs, String key) {
        tapPreference((ListView) prefs.getView().findViewById(android.R.id.list), key);
    }

    /** How many notice rows on screen show the name of the one who acted. */
    private static int named(ListView list) {
        // Children with no user_name view or an empty one are skipped, so rows still unbound or of
        // another layout don't count.
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.user_name);
            if (name != null && name.getText().length() > 0) n++;
        }
        return n;
    }

    /** The notice row on screen that says this. */
    private View row(ListView list, int message) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matches the full message string; children without an activity_message view are
            // skipped.
            if (row.findViewById(R.id.activity_message) != null && text(row, R.id.activity_message).equals(app.getString(message))) {
                return row;
            }
        }
        // Fails instead of returning null, so a missing notice is reported with the text that was
        // expected.
        throw new AssertionError("no row \"" + app.getString(message) + "\"");
    }

    private static int background(View row) {
        // The body's background must be a ColorDrawable; its colour tells a read notice from an
        // unread one.
        return ((ColorDrawable) row.findViewById(R.id.layout_body).getBackground()).getColor();
    }

    private int color(int id) {
        return app.getResources().getColor(id);
    }

    /** The next activity started: it must be of this class. */
    private Intent started(Class<?> type) {
        // Takes the next intent off the application's queue of started activities, so each call
        // consumes one start.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void assertMail(int subject, int text) {
        Intent mail = chosen();
        // A mail must be a SEND intent of type message/rfc822, addressed to the app's address
        // alone, with the given subject and body strings.
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] { app.getString(R.string.app_email) }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(text), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Approves the recording in its preview, then runs the upload it queues until the post is made. */
    private void post(String path) throws Exception {
        // Approving in the preview queues an upload; queued() returns it and upload runs it until
        // the post is made.
        Robolectric.buildActivity(RecordPreviewActivity.class, preview(path)).setup().get().findViewById(R.id.bt_approve)
                .performClick();
        upload(queued());
    }
}
