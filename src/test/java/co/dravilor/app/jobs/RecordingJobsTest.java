/*
 * Runs the recording and upload jobs end to end under Robolectric, signed in as ME. Each test
 * drives the app's activities, services and dialogs the way a user would. It then checks four
 * things: the intents they start, the rows kept in the local uploads tables, the notifications and
 * toasts, and what the Store server answers over HTTP. setUp builds a new Store and account for
 * every test, and tearDown lets pending fetches finish, so no test sees another's server state.
 * Most tests follow one path: record in the camera or open RecordPreviewActivity; approve it
 * through accepted or post to queue an UploadService start; run that start with upload or a
 * ServiceController; and act on the result in the upload queue through act. Background uploads and
 * fetches are awaited with TestSupport.waitFor rather than assumed finished.
 */
package co.dravilor.app.jobs;

import static co.dravilor.app.TestSupport.choose;
import static co.dravilor.app.TestSupport.clip;
import static co.dravilor.app.TestSupport.handVideo;
import static co.dravilor.app.TestSupport.http;
import static co.dravilor.app.TestSupport.icon;
import static co.dravilor.app.TestSupport.listRow;
import static co.dravilor.app.TestSupport.preview;
import static co.dravilor.app.TestSupport.queued;
import static co.dravilor.app.TestSupport.settle;
import static co.dravilor.app.TestSupport.tapPreference;
import static co.dravilor.app.TestSupport.text;
import static co.dravilor.app.TestSupport.upload;
import static co.dravilor.app.TestSupport.uploadColumn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.TwoStatePreference;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.dravilor.app.LocalDatabase;
import co.dravilor.app.R;
import co.dravilor.app.RecordWidget;
import co.dravilor.app.TestSupport;
import co.dravilor.app.UploadService;
import co.dravilor.app.ui.CameraActivity;
import co.dravilor.app.ui.MainActivity;
import co.dravilor.app.ui.PostActivity;
import co.dravilor.app.ui.ProfileActivity;
import co.dravilor.app.ui.RecordPreviewActivity;
import co.dravilor.app.ui.SettingsPostingActivity;
import co.dravilor.app.ui.SettingsUploadsActivity;
import co.dravilor.app.ui.SplashActivity;
import co.dravilor.app.ui.UploadQueueActivity;
import co.dravilor.app.ui.UploadQueueFragment;
import co.dravilor.standin.Store;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs R1-R14 (recording and uploads) as a user runs them, signed in, against the stand-in server.
 * Robolectric's Camera and MediaRecorder write no video, so each recording is handed a small mp4
 * where the camera would have written it; the upload polls the transcoder with a real 5 s sleep.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobsTest {

    /**
     * ME is the signed-in user and FRIEND the second user. The api helper hashes PASS for
     * whichever user it is given, so it works for both only because they share this password.
     */
    private static final String ME = "me@example.com", FRIEND = "friend@example.com", PASS = "secret";

    /**
     * Both fields are set again in setUp, so each test gets a new Store.
     */
    private Application app;
    private Store store;

    @Before
    public void setUp() throws Exception {
        // Every Context call in the tests and helpers goes through this application.
        app = RuntimeEnvironment.getApplication();
        // The api, json and hub helpers below read from and write to this Store over
        // TestSupport.http.
        store = TestSupport.server();
        // Signs ME in on the device. aFailedUploadIsKeptAndResumesFromItsSavedProgress later finds
        // this account by TestSupport.ACCOUNT_TYPE and changes its password.
        TestSupport.signIn(store, ME, PASS, "confirmed");
        // FRIEND is the message recipient in r2 and r11 and the hub member in r3 and r10.
        store.addUser(FRIEND, PASS, "Fran", "Friend");
        // Declares the camera feature on the shadow package manager, so a check for FEATURE_CAMERA
        // finds it present.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The ImageLoader singleton outlives a single test in the same JVM, so it is initialised
        // only when it is not yet.
        if (!ImageLoader.getInstance().isInited()) { // as MainActivity does, which ProfileActivity is opened from
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        }
    }

    @After
    public void tearDown() throws Exception {
        settle(); // no fetch of this test answers into the next one
    }

    // ---- R1-R4: recording in CameraActivity ----------------------------------------------------

    @Test
    public void r1_recordsAPostWithTheSynopsisAndTopicsChosenInTheCamera() throws Exception {
        // setup() takes MainActivity through create, start and resume, so its record button is
        // live.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bt_record).performClick();
        // TestSupport.next yields the CameraActivity that the record click started.
        CameraActivity camera = TestSupport.next(CameraActivity.class);

        camera.findViewById(R.id.bt_synopsis).performClick();
        // The synopsis dialog is a fragment tagged post_synopsis. The dialog helper waits until it
        // is added before its view is read.
        View synopsis = dialog(camera, "post_synopsis");
        ((TextView) synopsis.findViewById(R.id.synopsis)).setText("My first ride");
        synopsis.findViewById(R.id.ok).performClick();
        camera.findViewById(R.id.bt_topics).performClick();
        // Topics are added one at a time with the add button and confirmed with ok. Here one topic
        // is added, so the extra below is a one-element list.
        View topics = dialog(camera, "post_topics");
        ((TextView) topics.findViewById(R.id.topic)).setText("cycling");
        topics.findViewById(R.id.add).performClick();
        topics.findViewById(R.id.ok).performClick();

        // record leaves the preview intent unconsumed. r1 only reads its extras and never opens
        // the preview.
        Intent preview = record(camera);
        // With no posting settings changed, a camera opened from the main screen records a public
        // post with manual approval.
        assertEquals("public", preview.getStringExtra("extra_target"));
        assertEquals("manual", preview.getStringExtra("extra_auto"));
        assertNotNull(preview.getStringExtra("extra_rotation"));
        assertEquals("My first ride", preview.getStringExtra("extra_synopsis"));
        assertEquals(Arrays.asList("cycling"), preview.getStringArrayListExtra("extra_topics"));
        // Stopping the recording also finishes the camera.
        assertTrue(camera.isFinishing());
    }

    @Test
    public void r2_sendsAVideoMessageToTheRecipientItWasGiven() throws Exception {
        // The profile is opened by FRIEND's server id, so its message button records to that user.
        Intent profile = new Intent(app, ProfileActivity.class).putExtra("extra_user", store.userId(FRIEND));
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
        // The follow button turns visible only after the profile has loaded, and only then is the
        // message button checked.
        TestSupport.waitFor(() -> activity.findViewById(R.id.follow).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.message).getVisibility());
        activity.findViewById(R.id.message).performClick();
        CameraActivity camera = TestSupport.next(CameraActivity.class);

        // A camera opened from a profile records a direct message, and the recipient list holds
        // FRIEND's address rather than the id.
        Intent preview = record(camera);
        assertEquals("direct", preview.getStringExtra("extra_target"));
        assertEquals(Arrays.asList(FRIEND), preview.getStringArrayListExtra("extra_recipients"));
        // Approves and runs the upload, then returns the new post's id.
        String id = post(TestSupport.next(RecordPreviewActivity.class));

        // The same id must be first in ME's sent stream and in FRIEND's inbox, and it must be the
        // first notice of type message_new in FRIEND's activity.
        assertEquals(id, stream(ME, "messages/sent").getJSONObject(0).getString("id"));
        assertEquals(id, stream(FRIEND, "messages/inbox").getJSONObject(0).getString("id"));
        JSONObject notice = api(FRIEND, "activity/p/1/i/10").getJSONArray("notice").getJSONObject(0);
        assertEquals("message_new", notice.getString("type"));
        assertEquals(id, notice.getString("id"));
    }

    @Test
    public void r3_postsIntoTheHubPickedInTheCamera() throws Exception {
        // Creates a hub owned by ME with FRIEND as its only member, returning the hub id.
        String hub = hub("Riders", FRIEND);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        camera.findViewById(R.id.bt_hub).performClick();
        // Taps the body of the first row in the hubs dialog. The new hub is the only one ME has,
        // so row 0 is that hub.
        row(dialog(camera, "hubs"), 0).findViewById(R.id.touch_body).performClick();
        assertEquals(hub, camera.mHubId);
        // Picking a hub opens a second dialog, tagged hub_contacts.
        assertNotNull(dialog(camera, "hub_contacts"));

        // The hub picked in the camera travels to the preview as extra_hub.
        assertEquals(hub, record(camera).getStringExtra("extra_hub"));
        String id = post(TestSupport.next(RecordPreviewActivity.class));

        // After posting, the next started activity also carries the hub id.
        assertEquals(hub, shadowOf(app).getNextStartedActivity().getStringExtra("extra_hub"));
        assertEquals(id, stream(FRIEND, "hubs/" + hub).getJSONObject(0).getString("id"));
        // The post as read back from the server names the hub too.
        assertEquals(hub, post(id).getString("hub"));
    }

    @Test
    public void r4_sendsTheTeleprompterScriptAsTheTranscript() throws Exception {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The prompter dialog's text becomes the on-screen script and, once posted, the post's
        // transcript.
        camera.findViewById(R.id.bt_prompter).performClick();
        View prompter = dialog(camera, "post_transcript");
        ((TextView) prompter.findViewById(R.id.transcript)).setText("Hello, riders.");
        prompter.findViewById(R.id.ok).performClick();
        TextView script = (TextView) camera.findViewById(R.id.prompter_text);
        assertEquals(View.VISIBLE, script.getVisibility());
        assertEquals("Hello, riders.", script.getText().toString());

        record(camera);
        String id = post(TestSupport.next(RecordPreviewActivity.class));
        assertEquals("Hello, riders.", post(id).getString("transcript"));
    }

    // ---- R5-R7: reviewing and posting -----------------------------------------------------------

    @Test
    public void r5_reviewsTheRecordingWithPlayAndPause() throws Exception {
        // A one-slot array lets the lambda store the player. The listener fires for every
        // MediaPlayer created, so after pause and resume player[0] holds the new one.
        final MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
        // preview(clip("clip")) builds the preview intent for a clip file. extra_auto is manual,
        // so nothing uploads until approval.
        ActivityController<RecordPreviewActivity> controller = Robolectric.buildActivity(RecordPreviewActivity.class,
                preview(clip("clip")).putExtra("extra_auto", "manual")).setup();
        RecordPreviewActivity preview = controller.get();
        surfaceAppears(preview);
        preview.onVideoSizeChanged(player[0], 64, 64); // the decoder's size report, after preparing

        assertTrue(player[0].isPlaying());
        // The total time is shown as minutes and seconds: a clip just over one second reads 0:01.
        assertEquals("0:01", ((TextView) preview.findViewById(R.id.totalTime)).getText().toString());
        preview.findViewById(R.id.pause).performClick();
        assertFalse(player[0].isPlaying());
        preview.findViewById(R.id.play).performClick();
        assertTrue(player[0].isPlaying());
        controller.pause().resume(); // e.g. a call came in: the preview plays again on a new player
        // After resume the new player prepares only once the surface is handed over again and the
        // decoder reports its size.
        surfaceAppears(preview);
        preview.onVideoSizeChanged(player[0], 64, 64);
        assertTrue(player[0].isPlaying());
        preview.findViewById(R.id.bt_cancel).performClick();
        // Cancel finishes the preview without queuing an upload.
        assertTrue(preview.isFinishing());
        // Ends the activity's lifecycle after cancel.
        controller.pause().stop().destroy();
    }

    @Test
    public void r6_uploadsToTheTranscoderThenSubmitsThePost() throws Exception {
        // The intent carries manual approval, a synopsis and one topic. Approval is then tapped
        // directly, so no surface is needed.
        RecordPreviewActivity preview = Robolectric.buildActivity(RecordPreviewActivity.class, preview(clip("clip"))
                .putExtra("extra_auto", "manual").putExtra("extra_synopsis", "Sunset ride")
                .putStringArrayListExtra("extra_topics", new ArrayList<String>(Arrays.asList("sunset")))).setup().get();
        preview.findViewById(R.id.bt_approve).performClick();
        // queued returns the UploadService start that approval queued, without running it.
        Intent upload = queued();
        String path = upload.getStringExtra("extra_path");
        // The uploads row exists with status uploading as soon as approval is tapped, before the
        // service has done any work.
        assertEquals("uploading", uploadColumn(path, "status"));
        // The thumb column holds a file Uri. Its path is checked to name a non-empty file.
        assertTrue(new File(Uri.parse(uploadColumn(path, "thumb")).getPath()).length() > 0);
        // Approval returns the user to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // upload runs the queued start to its post and returns the post id.
        String id = upload(upload);
        JSONObject post = post(id);
        assertEquals(id, stream(ME, "main").getJSONObject(0).getString("id"));
        assertEquals("Sunset ride", post.getString("synopsis"));
        // g360 and preview are the transcoder's outputs, read back from the post. Only their
        // file-name endings are checked.
        assertTrue(post.getString("g360").endsWith("/g360/video.mp4"));
        assertTrue(post.getString("preview").endsWith("/g360/img-00001.png"));
        // Topics are read through an unauthenticated api5 route, posts/{id}/topics page 1 with 10
        // items; the first entry must be the topic given.
        assertEquals("sunset", json("posts/" + id + "/topics/p/1/i/10").getJSONArray("topic").getJSONObject(0)
                .getString("topic"));
        // On success both a toast and notification id 1 show the posted text.
        assertEquals(app.getString(R.string.upload_service_posted), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.upload_service_posted), title(notification(1)));
    }

    @Test
    public void r7_postsAVideoSharedFromAnotherAppWithThePostingSettings() throws Exception {
        // The posting method is set to auto and the target to private. Both values are read back
        // before the share, so the share below runs under them.
        PreferenceActivity settings = Robolectric.buildActivity(SettingsPostingActivity.class).setup().get();
        tapPreference(settings.getListView(), "settings_posting_method");
        choose((ListPreference) settings.findPreference("settings_posting_method"), "auto");
        assertEquals("auto", ((ListPreference) settings.findPreference("settings_posting_method")).getValue());
        tapPreference(settings.getListView(), "settings_posting_target");
        choose((ListPreference) settings.findPreference("settings_posting_target"), "private");
        assertEquals("private", ((ListPreference) settings.findPreference("settings_posting_target")).getValue());
        String path = clip("clip");
        // Registers a provider for the media authority serving this clip as video/mp4, so the
        // shared content Uri resolves to the clip's file.
        ShadowContentResolver.registerProviderInternal("media", new TestSupport.Gallery(path, "video/mp4"));
        Intent share = new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/video/media/7"));
        // An explicit class lets buildActivity start the preview with the ACTION_SEND intent as
        // another app would send it.
        share.setClass(app, RecordPreviewActivity.class);

        RecordPreviewActivity preview = Robolectric.buildActivity(RecordPreviewActivity.class, share).setup().get();
        surfaceAppears(preview); // auto: the upload starts without approval
        Intent upload = queued();
        // The queued upload names the resolved file path, not the content Uri.
        assertEquals(path, upload.getStringExtra("extra_path"));
        // The private target comes from the posting setting, since the share carried none.
        assertEquals("private", post(upload(upload)).getString("target"));
    }

    // ---- R8-R12: the upload queue ---------------------------------------------------------------

    @Test
    public void r8_theQueueListsTheLocalUploadsNewestFirst() throws Exception {
        // The first upload is public, by default; the second is direct.
        accepted(preview(clip("a")));
        idle(1100); // "started" is stored to the second
        accepted(preview(clip("b")).putExtra("extra_target", "direct"));

        // The queue's rows are read from its decor view, where its pull-to-refresh list sits.
        View queue = queue().getWindow().getDecorView();
        View newest = row(queue, 0), older = row(queue, 1);
        // Row 0 shows the message icon of the direct upload, which was started later. Row 1 shows
        // the world icon of the public one. Together they prove newest first.
        assertEquals(app.getString(R.string.upload_status_uploading), text(newest, R.id.status));
        assertEquals(R.drawable.ic_message_gray, icon(newest, R.id.ic_privacy));
        assertEquals(R.drawable.ic_world_gray, icon(older, R.id.ic_privacy));
    }

    @Test
    public void r9_stopHaltsTheRunningUploadAndKeepsItsProgress() throws Exception {
        // Only approval is run, so the row exists but no upload work has started.
        Intent upload = accepted(preview(clip("clip")));
        String path = upload.getStringExtra("extra_path");
        UploadQueueActivity queue = queue();
        // Waits for the row before the service starts, so the queue lists it while it is still
        // uploading.
        row(queue.getWindow().getDecorView(), 0);
        // startCommand's second argument is the start id: 1 for the upload, 2 for the stop that
        // follows.
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, upload).create()
                .startCommand(0, 1);
        TestSupport.waitFor(() -> store.requests("transcoder/submit") > 0); // the file is sent; the job is polled every 5 s

        // The stop action queues an UploadService start carrying extra_stop rather than stopping
        // the service directly.
        act(queue, 0, R.string.upload_action_stop);
        Intent stop = queued();
        assertTrue(stop.hasExtra("extra_stop"));
        service.withIntent(stop).startCommand(0, 2);
        assertEquals(app.getString(R.string.upload_service_stopped), ShadowToast.getTextOfLatestToast());

        TestSupport.settle(); // the stopped task's poll ends, after which a running upload would post
        // After the stopped task ends, nothing was posted and the row keeps status stopped.
        // uploaded stays "true", so the file already sent counts as progress kept. No notification
        // id 1 remains.
        assertEquals(0, stream(ME, "main").length());
        assertEquals("stopped", uploadColumn(path, "status"));
        assertEquals("true", uploadColumn(path, "uploaded"));
        assertNull(notification(1));
        // The open queue shows the new status only after a refresh.
        refresh(queue);
        assertEquals(app.getString(R.string.upload_status_stopped), text(row(queue.getWindow().getDecorView(), 0), R.id.status));
    }

    @Test
    public void r10_resumesAStoppedUploadIntoItsHub() throws Exception {
        String hub = hub("Riders", FRIEND);
        String path = accepted(preview(clip("clip")).putExtra("extra_hub", hub)).getStringExtra("extra_path");
        UploadQueueActivity queue = queue();
        // Here stop is chosen before the service has ever run. The first start the service gets is
        // the stop, which leaves the row stopped.
        act(queue, 0, R.string.upload_action_stop);
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, queued()).create()
                .startCommand(0, 1);
        assertEquals("stopped", uploadColumn(path, "status"));

        // Resume sets the row back to uploading and queues a new UploadService start, which runs
        // as start id 2.
        act(queue, 0, R.string.upload_action_resume);
        TestSupport.waitFor(() -> "uploading".equals(uploadColumn(path, "status")));
        service.withIntent(queued()).startCommand(0, 2);
        TestSupport.waitFor(() -> "uploaded".equals(uploadColumn(path, "status")));
        // The post id saved in the row's post column must head FRIEND's view of the hub. So the
        // resumed upload kept the hub from the first approval.
        assertEquals(uploadColumn(path, "post"), stream(FRIEND, "hubs/" + hub).getJSONObject(0).getString("id"));
    }

    @Test
    public void r11_clearRemovesTheUploadAndItsRecipients() throws Exception {
        // A direct upload with one recipient stores one uploads_recipients row for its path.
        String path = accepted(preview(clip("clip")).putExtra("extra_target", "direct")
                .putStringArrayListExtra("extra_recipients", new ArrayList<String>(Arrays.asList(FRIEND))))
                .getStringExtra("extra_path");
        assertEquals(1, count("uploads_recipients", path));
        UploadQueueActivity queue = queue();
        act(queue, 0, R.string.upload_action_clear);

        // Clearing also queues a stop for the same path, so a running upload of it would end.
        Intent stop = queued();
        assertTrue(stop.hasExtra("extra_stop"));
        assertEquals(path, stop.getStringExtra("extra_path"));
        // Both tables lose every row for the path, the open fragment's list empties, and a toast
        // confirms the removal.
        assertEquals(0, count("uploads", path));
        assertEquals(0, count("uploads_recipients", path));
        assertTrue(((UploadQueueFragment) queue.getFragmentManager().findFragmentById(R.id.container)).mUploads.isEmpty());
        assertEquals(app.getString(R.string.upload_service_removed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void r12_viewsAPostedUploadAndPreviewsAPendingOne() throws Exception {
        // The first clip runs all the way to its post. idle then waits past one second, so the
        // second, still pending, sorts first in the queue.
        String id = upload(accepted(preview(clip("a"))));
        idle(1100);
        String pending = accepted(preview(clip("b"))).getStringExtra("extra_path");
        UploadQueueActivity queue = queue();

        act(queue, 0, R.string.upload_action_preview);
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, preview.getAction());
        assertEquals("video/*", preview.getType());
        assertEquals(Uri.fromFile(new File(pending)), preview.getData());

        act(queue, 1, R.string.upload_action_view);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(id, view.getStringExtra("extra_post"));
        assertEquals(id, view.getStringExtra("extra_parent"));
        assertEquals("http://" + post(id).getString("url"), view.getStringExtra("extra_video"));
    }

    // ---- R13, R14: notifications and the widget --------------------------------------------------

    @Test
    public void r13_notificationsFollowTheUploadAndOpenQueueThenPost() throws Exception {
        // The posting notification is already showing once startCommand returns.
        Intent upload = accepted(preview(clip("clip")));
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        Notification posting = notification(1);
        assertEquals(app.getString(R.string.upload_service_posting), title(posting));
        // Sending the content intent may start more than one activity, so lastStarted keeps only
        // the last one queued.
        posting.contentIntent.send();
        assertEquals(UploadQueueActivity.class.getName(), lastStarted().getComponent().getClassName());

        String path = upload.getStringExtra("extra_path");
        TestSupport.waitFor(() -> "uploaded".equals(uploadColumn(path, "status")));
        Notification posted = notification(1);
        assertEquals(app.getString(R.string.upload_service_posted), title(posted));
        assertEquals(app.getString(R.string.upload_service_posted), ShadowToast.getTextOfLatestToast());
        // Once posted, the same notification id opens the post, by the id stored in the row's post
        // column.
        posted.contentIntent.send();
        Intent post = lastStarted();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(uploadColumn(path, "post"), post.getStringExtra("extra_post"));
    }

    @Test
    public void r14_theWidgetsRecordButtonOpensTheCamera() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // createWidget inflates widget_record for RecordWidget, and the record view is clicked on
        // the inflated view.
        int id = shadowOf(widgets).createWidget(RecordWidget.class, R.layout.widget_record);
        shadowOf(widgets).getViewFor(id).findViewById(R.id.record).performClick();
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // The widget opens the splash screen with extra_record, and the splash then starts the
        // camera.
        assertTrue(splash.hasExtra("extra_record"));

        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        TestSupport.next(CameraActivity.class);
    }

    // ---- the rules the jobs rest on -------------------------------------------------------------

    @Test
    public void aFailedUploadIsKeptAndResumesFromItsSavedProgress() throws Exception {
        AccountManager accounts = AccountManager.get(app);
        // The first account of the app's type is the one signed in by setUp.
        Account account = accounts.getAccountsByType(TestSupport.ACCOUNT_TYPE)[0];
        accounts.setPassword(account, Store.sha1("stale")); // the server refuses the post
        Intent upload = accepted(preview(clip("clip")));
        String path = upload.getStringExtra("extra_path");
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, upload).create()
                .startCommand(0, 1);
        // With the stale password the file is still sent and transcoded, but submitted stays
        // "false" and the status stays uploading. No notification id 1 and no toast are showing.
        TestSupport.waitFor(() -> "true".equals(uploadColumn(path, "transcoded")));
        assertEquals("false", uploadColumn(path, "submitted"));
        assertEquals("uploading", uploadColumn(path, "status"));
        assertNull(notification(1));
        assertNull(ShadowToast.getTextOfLatestToast());
        // The video url saved before the failure is compared with the final post below.
        String video = uploadColumn(path, "url");

        // Restores the real password so the retried submit is accepted.
        accounts.setPassword(account, Store.sha1(PASS));
        UploadQueueActivity queue = queue();
        // Stop and then resume are each delivered to the same service, as start ids 2 and 3.
        act(queue, 0, R.string.upload_action_stop);
        service.withIntent(queued()).startCommand(0, 2);
        act(queue, 0, R.string.upload_action_resume);
        TestSupport.waitFor(() -> "uploading".equals(uploadColumn(path, "status")));
        service.withIntent(queued()).startCommand(0, 3);
        TestSupport.waitFor(() -> "uploaded".equals(uploadColumn(path, "status")));
        JSONObject post = post(uploadColumn(path, "post"));
        assertEquals(video, post.getString("url")); // not sent again
        // g360 is the saved url with g360/ inserted before the file name: ".../video.mp4" becomes
        // ".../g360/video.mp4".
        assertEquals(video.replace("video.mp4", "g360/video.mp4"), post.getString("g360"));
    }

    @Test
    public void clearingOneUploadLeavesAnotherRunningToItsPost() throws Exception {
        // The first upload runs to its post on start id 1 before the second is queued.
        Intent first = accepted(preview(clip("a")));
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, first).create()
                .startCommand(0, 1);
        TestSupport.waitFor(() -> "uploaded".equals(uploadColumn(first.getStringExtra("extra_path"), "status")));
        Intent second = accepted(preview(clip("b")));
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null); // the second upload's file waits for the network
        try {
            service.withIntent(second).startCommand(0, 2);
            // Polls every thread's stack for a frame in isConnected, which shows the second upload
            // is waiting on the network.
            TestSupport.waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                    .anyMatch(f -> f.getMethodName().equals("isConnected"))); // it has taken its place in the service's list
            // Row 1 is the older, posted upload. Clearing it queues a stop for its path, delivered
            // as start id 3.
            act(queue(), 1, R.string.upload_action_clear); // the posted one
            service.withIntent(queued()).startCommand(0, 3);
        } finally {
            // Restores the saved network info whether or not the waits succeed, so the second
            // upload can go on.
            shadowOf(network).setActiveNetworkInfo(online);
        }
        TestSupport.waitFor(() -> "uploaded".equals(uploadColumn(second.getStringExtra("extra_path"), "status")));
        // The second upload's posted notification is under id 2, and its post arrives even though
        // the first was cleared.
        assertEquals(app.getString(R.string.upload_service_posted), title(notification(2)));
    }

    @Test
    public void theUploadSettingsHideBothNotifications() throws Exception {
        // Each tap toggles one switch. Only the uploaded one is read back, and it must now be off.
        PreferenceActivity settings = Robolectric.buildActivity(SettingsUploadsActivity.class).setup().get();
        tapPreference(settings.getListView(), "settings_notifications_uploading");
        tapPreference(settings.getListView(), "settings_notifications_uploaded");
        assertFalse(((TwoStatePreference) settings.findPreference("settings_notifications_uploaded")).isChecked());

        Intent upload = accepted(preview(clip("clip")));
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        // Neither the uploading notification nor the posted one appears. The posted toast still
        // shows.
        assertNull(notification(1));
        TestSupport.waitFor(() -> "uploaded".equals(uploadColumn(upload.getStringExtra("extra_path"), "status")));
        assertNull(notification(1));
        assertEquals(app.getString(R.string.upload_service_posted), ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** The view of the dialog fragment the camera shows under this tag. */
    private View dialog(CameraActivity camera, String tag) throws Exception {
        // The fragment is looked up again after the wait, since the lambda only tests that it
        // exists.
        TestSupport.waitFor(() -> camera.getFragmentManager().findFragmentByTag(tag) != null);
        return camera.getFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * Taps record and stop, then hands the camera's output path a small mp4 (Robolectric's recorder
     * writes none) with the frame and length the device's decoder would report. Returns the
     * intent that opens RecordPreviewActivity, left for TestSupport.next.
     */
    private Intent record(CameraActivity camera) throws Exception {
        // The first tap starts recording and the second stops it.
        camera.findViewById(R.id.bt_record).performClick();
        camera.findViewById(R.id.bt_record).performClick();
        // The preview start may come after background work, so this waits for it. Peeking leaves
        // it queued for TestSupport.next.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent preview = shadowOf(app).peekNextStartedActivity();
        // handVideo puts the mp4 at the path the camera passed in extra_video.
        handVideo(preview.getStringExtra("extra_video"));
        return preview;
    }

    /** Row position of the list in this view, once its adapter holds it (the bound row view). */
    private View row(View root, int position) throws Exception {
        // The id names the PullToRefreshListView; its getRefreshableView is the ListView that
        // holds the adapter.
        ListView list = ((PullToRefreshListView) root.findViewById(R.id.list)).getRefreshableView();
        // Counts only data rows. For example, with one header and no footers an adapter count of 2
        // gives 1 row, which satisfies position 0 but not position 1.
        TestSupport.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() > position);
        return listRow(root, position);
    }

    /** Approves the recording and runs the upload it queued; returns the id of the new post. */
    private String post(RecordPreviewActivity preview) throws Exception {
        // Approval queues the upload, which upload then runs to its post. The activity approval
        // starts stays queued.
        preview.findViewById(R.id.bt_approve).performClick();
        return upload(queued());
    }

    /** The JSON answer of the stand-in to GET api5 + {user}/{pass}/ + route. */
    private static JSONObject api(String user, String route) throws Exception {
        return json(user + "/" + Store.sha1(PASS) + "/" + route);
    }

    private static JSONObject json(String api5Route) throws Exception {
        // A GET with no body. The answer must be a JSON object, or the JSONObject constructor
        // throws.
        return new JSONObject(http("GET", "api5/" + api5Route, null));
    }

    private static JSONArray stream(String user, String stream) throws Exception {
        // Reads the first page of five posts of this stream as this user and returns the post
        // array.
        return api(user, "stream/" + stream + "/by/x/p/1/i/5/k/x").getJSONArray("post");
    }

    private static JSONObject post(String id) throws Exception {
        // Always read as ME. The post's fields come from the first entry of the post array.
        return api(ME, "post/" + id).getJSONArray("post").getJSONObject(0);
    }

    /** A hub of mine with this member, made as GroupActivity makes one. */
    private static String hub(String name, String member) throws Exception {
        // POSTs the name and a one-member array as JSON, then returns the id of the first entry in
        // the answer's hub array.
        return new JSONObject(http("POST", "api5/" + ME + "/" + Store.sha1(PASS) + "/stream/hubs/create",
                new JSONObject().put("name", name).put("members", new JSONArray().put(member)).toString()))
                .getJSONArray("hub").getJSONObject(0).getString("id");
    }

    /** Approves a recording without running the upload it queues; returns the UploadService start. */
    private Intent accepted(Intent preview) throws Exception {
        // Builds the preview, taps approve, and leaves the UploadService start queued.
        Robolectric.buildActivity(RecordPreviewActivity.class, preview).setup().get().findViewById(R.id.bt_approve)
                .performClick();
        Intent upload = queued();
        // Consumes the MainActivity start, so the next started activity a test reads is its own.
        shadowOf(app).getNextStartedActivity(); // the main screen it returns to
        return upload;
    }

    private UploadQueueActivity queue() {
        // A new queue activity, set up, lists the uploads as stored at that moment.
        return Robolectric.buildActivity(UploadQueueActivity.class).setup().get();
    }

    /** Taps the queue row's preview and picks this action in the dialog it opens. */
    private void act(UploadQueueActivity queue, int position, int action) throws Exception {
        // Clears earlier dialogs, so the latest dialog is the one this tap opens.
        ShadowAlertDialog.reset();
        row(queue.getWindow().getDecorView(), position).findViewById(R.id.bt_preview).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Finds the action by its label among the dialog's items. The assert fails if this row
        // does not offer it.
        int item = Arrays.asList(shadowOf(dialog).getItems()).indexOf(app.getString(action));
        assertTrue(item >= 0);
        shadowOf(dialog).clickOnItem(item);
        // Runs the click's posted work on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // View and preview start activities. The other actions either queue an UploadService start
        // or detach the queue's fragment, and this waits for one of the two.
        if (action != R.string.upload_action_view && action != R.string.upload_action_preview) {
            TestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null
                    || !queue.getFragmentManager().findFragmentById(R.id.container).isAdded());
        }
    }

    /** Pulls the queue's list down, as a user refreshes it. */
    private static void refresh(UploadQueueActivity queue) throws Exception {
        UploadQueueFragment fragment = (UploadQueueFragment) queue.getFragmentManager().findFragmentById(R.id.container);
        // Calls the fragment's refresh handler with the list, as a pull would, then waits until
        // the reloaded list has at least one upload.
        fragment.onRefresh((PullToRefreshListView) queue.findViewById(R.id.list));
        TestSupport.waitFor(() -> fragment.mUploads.size() > 0);
    }

    private int count(String table, String path) {
        // Opens the app's own database, fetches the rows whose path column equals path, and counts
        // them. The cursor and database are closed even if counting throws.
        LocalDatabase db = new LocalDatabase(app);
        Cursor c = db.fetch(table, new String[] { "path" }, "path", path);
        try {
            return c.getCount();
        } finally {
            c.close();
            db.close();
        }
    }

    private Intent lastStarted() {
        // Drains the queue of started activities and returns the last one, or null if none was
        // started.
        Intent last = null;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            last = i;
        }
        return last;
    }

    /** Runs the main looper for this long while background work goes on. */
    private static void idle(long millis) throws Exception {
        // For example, 1100 ms ends 1.1e9 ns from now. With a 50 ms sleep per pass that is about
        // 22 runs of the main looper.
        long end = System.nanoTime() + millis * 1000000;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The preview's TextureView gets its surface, as the device's compositor gives it; the player prepares. */
    private static void surfaceAppears(RecordPreviewActivity preview) {
        TextureView texture = (TextureView) preview.findViewById(R.id.surface);
        // Calls the view's own listener with a new SurfaceTexture and a 480 by 800 size, then runs
        // the looper so the player set up in that callback can prepare.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification(int id) {
        // The shadow returns null when no notification with this id is showing, which the null
        // checks in the tests depend on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String title(Notification notification) {
        // The title is read from the notification's extras, where EXTRA_TITLE holds it.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }
}
