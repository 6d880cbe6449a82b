/*
 * Robolectric tests that drive PostActivity through each job of the post screen and check both
 * what the screen shows and what the server store holds afterwards. Each test seeds users, posts,
 * replies, ratings, reposts and participants through Store, then opens the screen with an Intent
 * through open or openPlaying. It then taps views and list rows through the helpers at the bottom
 * and waits on the UI with waitFor. playing() is the hinge of most tests: it waits until the
 * current PostFragment's MediaPlayer is PREPARED for the expected post, then fires the video-size
 * callback that moves it to STARTED. The tests share the store, the signed-in user's id and the
 * single ActivityController in screen, which open() destroys before it builds the next one, so
 * only one screen is alive at a time.
 */
package co.dravilor.app.jobs;

import static co.dravilor.app.TestSupport.http;
import static co.dravilor.app.TestSupport.icon;
import static co.dravilor.app.TestSupport.idle;
import static co.dravilor.app.TestSupport.loadingStops;
import static co.dravilor.app.TestSupport.server;
import static co.dravilor.app.TestSupport.settle;
import static co.dravilor.app.TestSupport.signIn;
import static co.dravilor.app.TestSupport.text;
import static co.dravilor.app.TestSupport.waitFor;
import static co.dravilor.app.TestSupport.wrapped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;

import co.dravilor.app.Post;
import co.dravilor.app.R;
import co.dravilor.app.TestSupport;
import co.dravilor.app.ui.CameraActivity;
import co.dravilor.app.ui.PostActivity;
import co.dravilor.app.ui.PostFragment;
import co.dravilor.standin.Store;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The post screen: each job run from its screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {

    /**
     * ME is the signed-in account; the three addresses are also passed raw to addParticipant and
     * compared against the participants arrays the store returns.
     */
    private static final String ME = "ann@example.com";
    private static final String BOB = "bob@example.com";
    private static final String CAROL = "carol@example.com";
    /**
     * The same URL is registered with ShadowMediaPlayer in setUp, set as extra_video by fromStream
     * and compared with the player's source in p1.
     */
    private static final String VIDEO = "http://localhost:8080/media/help/g360/video.mp4"; // what Store.addPost stores

    /**
     * Used for resource strings, the package manager, and shadowOf(app) to read the activities the
     * screen starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recreated for every test by setUp, so posts and counters never carry over between tests.
     */
    private Store store;
    private String me, bob;
    /**
     * The one open screen, or null when none is open; open() and tearDown keep that invariant.
     */
    private ActivityController<PostActivity> screen;

    @Before
    public void setUp() throws Exception {
        // Each test starts with a fresh store, and the account is signed in as confirmed; the
        // unconfirmed-user test overwrites that status afterwards.
        store = server();
        signIn(store, ME, "secret1", "confirmed");
        me = store.userId(ME);
        // Bob's display name "Bob Smith" is what the likes, reposts and participants lists are
        // expected to show.
        bob = store.addUser(BOB, "secret2", "Bob", "Smith");
        // the device's player: a one-second video at the server's URL
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(VIDEO)), new MediaInfo(1000, 0));
    }

    @After
    public void settleFetches() throws Exception {
        // Runs before the next test builds its store, so late responses cannot touch the wrong
        // test's state.
        settle(); // no fetch of this test answers into the next one
    }

    /**
     * Also called by open() to close the previous screen, so it must accept a null screen and
     * leave screen null.
     */
    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy(); // releases the player, which ends PostFragment's progress thread
            // Clearing the field makes the later @After call a no-op once a screen has already
            // been closed.
            screen = null;
        }
    }

    // ---- P1-P12, one test a job ---------------------------------------------------------------

    @Test
    public void p1AVanityLinkPlaysThePostTheServerServesAndCountsTheView() throws Exception {
        // A null parent makes this a root post; the fourth argument is stored as its text.
        String id = store.addPost(bob, null, "public", "hello");
        // The share link is the share_post_url prefix plus the post's "vanity" field, and the next
        // assertion checks that the manifest routes such a link to PostActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.share_post_url)
                + store.post(id).getString("vanity")));
        assertEquals(PostActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        PostActivity post = open(link);
        MediaPlayer player = playing(post, id);
        assertEquals(VIDEO, shadowOf(player).getSourceUri().toString());
        // The player only holds the URL, so this separately checks that the server actually serves
        // the video at that address.
        assertEquals(200, ((HttpURLConnection) new URL(VIDEO).openConnection()).getResponseCode());
        assertEquals("0:01", text(post, R.id.totalTime));
        // Opening the screen counts one view on the server; the store's count of exactly 1 shows
        // the view was recorded once, not once per fetch.
        waitFor(() -> "1 views".equals(text(post, R.id.views)));
        assertEquals(1, store.post(id).getInt("views"));
        waitFor(() -> "Bob Smith".equals(text(post, R.id.user_name)));
    }

    @Test
    public void p2NextAndBackMoveThroughTheThreadInOrder() throws Exception {
        // A root with two replies, the second by the signed-in user, so the thread has two
        // positions after the root.
        String root = store.addPost(bob, null, "public", null);
        String first = store.addPost(bob, root, "public", null);
        String second = store.addPost(me, root, "public", null);
        PostActivity post = openPlaying(root);
        // The starter marker is shown while the thread's root post is playing.
        assertEquals(View.VISIBLE, post.findViewById(R.id.ic_starter).getVisibility());

        control(post, R.id.next);
        playing(post, first);
        // The index and total views are read separately and concatenated, so "1/2" means position
        // 1 of 2 replies.
        assertEquals("1/2", text(post, R.id.index) + text(post, R.id.total));
        control(post, R.id.next);
        playing(post, second);
        assertEquals("2/2", text(post, R.id.index) + text(post, R.id.total));
        control(post, R.id.back);
        playing(post, first);
        // After moving back to the first reply, the header's preview button returns to the root
        // rather than stepping one post back.
        post.findViewById(R.id.bt_preview).performClick(); // the header replays the thread's first post
        playing(post, root);
    }

    @Test
    public void p3AutoplayPlaysTheNextReplyOnlyWhileItIsOn() throws Exception {
        String root = store.addPost(bob, null, "public", null);
        String first = store.addPost(bob, root, "public", null);
        store.addPost(bob, root, "public", null);
        // Opened as a stream row would open it, so autoplay starts in its default on state, shown
        // by ic_auto_light.
        PostActivity post = open(fromStream(root));
        assertEquals(R.drawable.ic_auto_light, icon(post, R.id.autoplay));
        // The thread must be loaded before the root ends; otherwise autoplay would have no next
        // reply to move to.
        waitFor(post::hasNext);

        // Autoplay is on, so finishing the root moves straight to the first reply.
        playToEnd(playing(post, root));
        MediaPlayer player = playing(post, first);
        post.findViewById(R.id.autoplay).performClick();
        assertEquals(R.drawable.ic_preview_light, icon(post, R.id.autoplay));
        // The fragment on screen is kept so that assertSame can prove no new post was opened after
        // this video ended with autoplay off.
        PostFragment showing = post.mCurrentFragment;
        playToEnd(player);
        assertSame(showing, post.mCurrentFragment);
        post.findViewById(R.id.autoplay).performClick();
        assertEquals(R.drawable.ic_auto_light, icon(post, R.id.autoplay));
    }

    @Test
    public void p4CommentsListPagesAndSortsWhatTheServerHolds() throws Exception {
        String root = store.addPost(bob, null, "public", null);
        String[] replies = new String[6];
        for (int i = 0; i < replies.length; i++) {
            // Even indexes go to Bob and odd ones to the signed-in user, so both authors appear in
            // the thread.
            replies[i] = store.addPost(i % 2 == 0 ? bob : me, root, "public", null);
        }
        PostActivity post = openPlaying(root);
        post.findViewById(R.id.comments).performClick();
        // The comments dialog is tagged with the root post's id.
        DialogFragment comments = dialog(post, root);
        View list = comments.getView();
        Adapter rows = wrapped(list);

        // The header count covers all six replies while the first page holds only five rows.
        waitFor(() -> "6 comments".equals(text(list, R.id.comments)) && rows.getCount() == 5);
        assertEquals("6 5 4 3 2", indexes(rows)); // newest first, five a page
        ListView view = ((PullToRefreshListView) list.findViewById(R.id.list)).getRefreshableView();
        view.setSelection(view.getCount() - 2); // scrolled to the last row, above the footer
        waitFor(() -> {
            // Scrolling alone does not load the next page; each poll advances the main looper by
            // 20 ms so the list draws and asks for it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the next frame draws it
            return rows.getCount() == 6;
        });
        assertEquals("6 5 4 3 2 1", indexes(rows));

        list.findViewById(R.id.sort).performClick();
        // Sorting reloads from the first page in the opposite order, so only the five oldest
        // replies, indexes 1 to 5, are listed.
        waitFor(() -> "1 2 3 4 5".equals(indexes(rows))); // reloaded oldest first
        // Row 2 of the oldest-first list shows index 3, the third reply, which is replies[2];
        // tapping its preview plays it and closes the dialog.
        rows.getView(2, null, view).findViewById(R.id.bt_preview).performClick();
        playing(post, replies[2]);
        assertFalse(comments.isAdded());
    }

    @Test
    public void p5AReplyIsRecordedForTheRootAndThenCountedAndPlayedInTheThread() throws Exception {
        // With a camera reported, the comment button opens the recorder instead of the no-camera
        // dialog.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        String root = store.addPost(bob, null, "public", null);
        PostActivity post = openPlaying(root);
        assertEquals("0", text(post, R.id.comments));

        post.findViewById(R.id.bt_comment).performClick();
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The recorder receives the root post's id and its "public" target, so the reply is filed
        // under this post.
        assertEquals(root, camera.getStringExtra("extra_post"));
        assertEquals("public", camera.getStringExtra("extra_target"));

        // The reply is written straight to the store, as an upload from the recorder would store
        // it.
        String reply = store.addPost(me, root, "public", null); // what area R's upload stores
        // open() closes the first screen, so the count and the thread below come from a fresh
        // fetch.
        PostActivity again = openPlaying(root); // after posting, the app is back on the main screen
        assertEquals("1", text(again, R.id.comments));
        control(again, R.id.next);
        playing(again, reply);
        assertEquals("1/1", text(again, R.id.index) + text(again, R.id.total));
    }

    @Test
    public void p6LikesListShowsWhoLikedThePost() throws Exception {
        String root = store.addPost(me, null, "public", null);
        // Two ratings, Bob's first and then Carol's, so the likes counter should read 2.
        store.addRating(root, bob);
        store.addRating(root, store.addUser(CAROL, "secret3", "Carol", "Jones"));
        PostActivity post = openPlaying(root);
        waitFor(() -> "2".equals(text(post, R.id.rating)));

        post.findViewById(R.id.rating).performClick();
        // The likes dialog uses the same tag as the comments dialog, the bare post id.
        View likes = dialog(post, root).getView();
        waitFor(() -> "2 likes".equals(text(likes, R.id.ups)) && wrapped(likes).getCount() == 2);
        // The rating added later, Carol's, is listed first.
        assertEquals("[Carol Jones, Bob Smith]", shown(likes, R.id.user_name).toString());
    }

    @Test
    public void p7RepostsListShowsWhoReposted() throws Exception {
        String root = store.addPost(me, null, "public", null);
        store.addRepost(root, bob);
        PostActivity post = openPlaying(root);
        waitFor(() -> "1".equals(text(post, R.id.reposts)));

        post.findViewById(R.id.reposts).performClick();
        // The reposts dialog is tagged "reposts_" plus the post id, unlike the likes and comments
        // dialogs.
        View reposts = dialog(post, "reposts_" + root).getView();
        waitFor(() -> "1 reposts".equals(text(reposts, R.id.reposts)) && wrapped(reposts).getCount() == 1);
        assertEquals("[Bob Smith]", shown(reposts, R.id.user_name).toString());
    }

    @Test
    public void p8TheOwnerAddsAndRemovesParticipants() throws Exception {
        // A direct post owned by the signed-in user, so the participants list shows the owner and
        // accepts edits.
        String root = store.addPost(me, null, "direct", null);
        store.addParticipant(root, BOB);
        PostActivity post = openPlaying(root);
        View people = option(post, root, R.string.post_options_participants, "post_contacts");
        waitFor(() -> wrapped(people).getCount() == 2);
        // The owner's row comes first, followed by each added participant.
        waitFor(() -> "[Test User, Bob Smith]".equals(shown(people, R.id.user_name).toString()));

        ((EditText) people.findViewById(R.id.contact)).setText("carol@example.com");
        people.findViewById(R.id.add).performClick();
        waitFor(() -> wrapped(people).getCount() == 3);
        // The owner is not part of the participants array; it holds only the added addresses, in
        // the order they were added.
        assertEquals("[\"bob@example.com\",\"carol@example.com\"]", store.post(root).getJSONArray("participants").toString());

        // Row 1 is Bob's; the owner may remove it, so its remove button is visible.
        View bobRow = rendered(people, 1);
        assertEquals(View.VISIBLE, bobRow.findViewById(R.id.remove).getVisibility());
        bobRow.findViewById(R.id.remove).performClick();
        waitFor(() -> wrapped(people).getCount() == 2);
        assertEquals("[\"carol@example.com\"]", store.post(root).getJSONArray("participants").toString());
    }

    @Test
    public void p9TheOwnerAddsAndRemovesTopics() throws Exception {
        String root = store.addPost(me, null, "public", null);
        PostActivity post = openPlaying(root);
        // The topics dialog opens through the owner's "more" menu and is tagged "post_topics".
        View topics = option(post, root, R.string.post_options_topics, "post_topics");

        ((EditText) topics.findViewById(R.id.topic)).setText("climbing");
        topics.findViewById(R.id.add).performClick();
        waitFor(() -> wrapped(topics).getCount() == 1);
        assertEquals("[\"climbing\"]", store.post(root).getJSONArray("topics").toString());
        assertEquals("[climbing]", shown(topics, R.id.name).toString());

        // Row 0 is the only topic; removing it empties both the list and the stored array.
        rendered(topics, 0).findViewById(R.id.remove).performClick();
        waitFor(() -> wrapped(topics).getCount() == 0);
        assertEquals("[]", store.post(root).getJSONArray("topics").toString());
    }

    @Test
    public void p10DeleteRemovesThePostAndClosesTheScreen() throws Exception {
        String root = store.addPost(me, null, "public", null);
        PostActivity post = openPlaying(root);
        // Delete asks for confirmation in an AlertDialog rather than a tagged dialog fragment, so
        // no tag is passed and nothing is returned.
        option(post, root, R.string.post_options_delete, null);

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(post::isFinishing);
        // The store returns null for a post that no longer exists.
        assertNull(store.post(root));
    }

    @Test
    public void p11LeaveTakesMeOffTheConversationAndClosesTheScreen() throws Exception {
        String root = store.addPost(bob, null, "direct", null);
        // Bob owns this conversation, and the signed-in user joins it together with Carol.
        store.addParticipant(root, ME);
        store.addParticipant(root, CAROL);
        PostActivity post = openPlaying(root);
        option(post, root, R.string.post_options_leave, null);

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(post::isFinishing);
        // Leaving removes only the signed-in user, so Carol stays.
        assertEquals("[\"" + CAROL + "\"]", store.post(root).getJSONArray("participants").toString());
    }

    @Test
    public void p12ReportSendsAMailAboutThePost() throws Exception {
        String root = store.addPost(bob, null, "public", null);
        PostActivity post = openPlaying(root);
        option(post, root, R.string.post_options_report, null);

        // Report hands a mail to a chooser instead of calling the server.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("[help@localhost]", Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        // The subject carries the post id inside its bracketed prefix, so the mail can be traced
        // back to the post.
        assertEquals("[RPN" + root + "] Inappropriate post", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // ---- the rules these jobs rest on ----------------------------------------------------------

    @Test
    public void theOwnerIsOfferedDeleteAndOthersReportOrLeave() throws Exception {
        // One post the user owns, one public post by Bob, and one direct post by Bob that the user
        // takes part in.
        String mine = store.addPost(me, null, "public", null);
        String bobs = store.addPost(bob, null, "public", null);
        String message = store.addPost(bob, null, "direct", null);
        store.addParticipant(message, ME);

        // Each options() call opens a new screen and closes the previous one, so the three lists
        // are read one after another.
        assertEquals("[Synopsis, Transcript, Topics, Participants, Delete]", options(mine).toString());
        assertEquals("[Synopsis, Transcript, Topics, Participants, Report]", options(bobs).toString());
        // Leave conversation is offered only when the user is a participant of someone else's
        // direct post.
        assertEquals("[Synopsis, Transcript, Topics, Participants, Report, Leave conversation]", options(message).toString());
    }

    @Test
    public void othersSeeParticipantsAndTopicsWithoutChangingThem() throws Exception {
        String root = store.addPost(bob, null, "direct", null);
        store.addParticipant(root, ME);
        PostActivity post = openPlaying(root);

        View people = option(post, root, R.string.post_options_participants, "post_contacts");
        waitFor(() -> wrapped(people).getCount() == 2);
        // A participant who is not the owner gets no field for adding contacts.
        assertNull(people.findViewById(R.id.contact));
        assertEquals(View.INVISIBLE, rendered(people, 0).findViewById(R.id.remove).getVisibility());
        assertEquals(View.INVISIBLE, rendered(people, 1).findViewById(R.id.remove).getVisibility());
        // Closing the participants dialog leaves the screen ready for the next menu tap.
        dialog(post, "post_contacts").dismiss();

        View topics = option(post, root, R.string.post_options_topics, "post_topics");
        // For a non-owner the topics dialog has neither an input field nor an add button.
        assertNull(topics.findViewById(R.id.topic));
        assertNull(topics.findViewById(R.id.add));
    }

    @Test
    public void helpPostsRefuseComments() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The help post's id is a resource string, and the post is opened like any other post.
        String help = app.getString(R.string.app_help_post_comment);
        PostActivity post = openPlaying(help);

        post.findViewById(R.id.bt_comment).performClick();
        post.findViewById(R.id.comments).performClick();
        View comments = dialog(post, help).getView();
        waitFor(() -> comments.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        comments.findViewById(R.id.empty_action).performClick();
        comments.findViewById(R.id.bt_record).performClick();
        // The comment button, the empty-list action and the record button are all tapped, and none
        // of them starts an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutACameraNoRecordButtonIsShown() throws Exception {
        String root = store.addPost(bob, null, "public", null);
        store.addPost(bob, root, "public", null);
        PostActivity post = openPlaying(root);

        post.findViewById(R.id.bt_comment).performClick();
        // Without a camera feature, the comment button shows the no-camera dialog instead of
        // starting the recorder.
        assertEquals(app.getString(R.string.dialog_nocam_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        post.findViewById(R.id.comments).performClick();
        View comments = dialog(post, root).getView();
        waitFor(() -> wrapped(comments).getCount() == 1);
        // The record button stays in the layout but is invisible, even when the list has replies.
        assertEquals(View.INVISIBLE, comments.findViewById(R.id.bt_record).getVisibility());
    }

    @Test
    public void anUnconfirmedUserIsAskedToConfirmBeforePlayingAMessageReply() throws Exception {
        // The signed-in account is the first account of TestSupport.ACCOUNT_TYPE, and its "status"
        // user data marks it unconfirmed.
        Account account = AccountManager.get(app).getAccountsByType(TestSupport.ACCOUNT_TYPE)[0];
        AccountManager.get(app).setUserData(account, "status", "unconfirmed");
        String root = store.addPost(bob, null, "direct", null);
        store.addParticipant(root, ME);
        store.addPost(bob, root, "direct", null);
        PostActivity post = openPlaying(root);

        post.findViewById(R.id.comments).performClick();
        View comments = dialog(post, root).getView();
        ListView view = ((PullToRefreshListView) comments.findViewById(R.id.list)).getRefreshableView();
        waitFor(() -> wrapped(comments).getCount() == 1);
        // Tapping the reply's preview in a direct conversation shows the confirmation dialog
        // instead of playing the reply.
        wrapped(comments).getView(0, null, view).findViewById(R.id.bt_preview).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        assertEquals(app.getString(R.string.dialog_resend_confirmation_title), shadowOf(confirm).getTitle());
        // mPostId still holds the root, so the reply was never opened.
        assertEquals(root, post.mPostId);
    }

    @Test
    public void theThreadEndsAtItsLastReply() throws Exception {
        String root = store.addPost(bob, null, "public", null);
        String last = store.addPost(bob, root, "public", null);
        PostActivity post = openPlaying(root);
        // The reply must be loaded before the controls are checked, so that next is shown and only
        // back is hidden.
        waitFor(post::hasNext);
        // Tapping the surface shows the controls; on the root the back control stays invisible.
        post.findViewById(R.id.surface).performClick();
        assertEquals(View.INVISIBLE, post.findViewById(R.id.back).getVisibility());

        control(post, R.id.next);
        MediaPlayer player = playing(post, last);
        post.findViewById(R.id.surface).performClick();
        // At the last reply the next control stays invisible.
        assertEquals(View.INVISIBLE, post.findViewById(R.id.next).getVisibility());
        PostFragment showing = post.mCurrentFragment;
        playToEnd(player); // autoplay is on, but nothing follows
        assertSame(showing, post.mCurrentFragment);
        // The player ends in PLAYBACK_COMPLETED and the same fragment stays on screen.
        assertEquals(State.PLAYBACK_COMPLETED, shadowOf(player).getState());
    }

    @Test
    public void aReplyDeletedBeforeItOpensEndsTheSearchForItAmongTheComments() throws Exception {
        String root = store.addPost(bob, null, "public", null);
        String reply = store.addPost(bob, root, "public", null);
        // The reply is deleted over HTTP as its author, with the SHA-1 of Bob's password in the
        // path, before the screen ever opens it.
        http("DELETE", "post-delete/" + reply + "/" + BOB + "/" + Store.sha1("secret2"), null);
        // The screen is opened on the reply with its root as parent, so it looks for the reply
        // among the root's comments.
        open(new Intent(app, PostActivity.class).putExtra("extra_post", reply).putExtra("extra_parent", root));
        settle();
        // Exactly one comments request shows that the search stops after the first page instead of
        // paging on for a reply that no longer exists.
        assertEquals(1, store.requests("stream/" + root + "/comments"));
    }

    @Test
    public void commentsThatCannotBeFetchedStopTheSpinner() throws Exception {
        String root = store.addPost(bob, null, "public", null);
        PostActivity post = openPlaying(root);
        // Requests whose path contains "/comments" get no answer from this point on.
        store.cutOff("/comments");
        post.findViewById(R.id.comments).performClick();
        View list = dialog(post, root).getView();
        // loadingStops checks the list's loading indicator, which must stop even though no answer
        // arrives.
        loadingStops(list);
    }

    @Test
    public void theLikesRepostsAndTopicsOfAPostTheServerDoesNotAnswerStopTheirSpinners() throws Exception {
        String root = store.addPost(me, null, "public", null);
        PostActivity post = openPlaying(root);
        // Cutting off every path containing the post id leaves the reposts and topics dialogs
        // without an answer.
        store.cutOff("/" + root);
        post.findViewById(R.id.reposts).performClick();
        View reposts = dialog(post, "reposts_" + root).getView();
        loadingStops(reposts);
        View topics = option(post, root, R.string.post_options_topics, "post_topics");
        loadingStops(topics);

        store.cutOff("/post/" + root); // the likes list answers, empty, but the post does not
        post.findViewById(R.id.rating).performClick();
        View likes = dialog(post, root).getView();
        waitFor(() -> likes.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        likes.findViewById(R.id.empty_action).performClick();
        // With the post itself unloaded, the empty list's action sends no rating request.
        assertEquals(0, store.requests("rate/up"));
    }

    @Test
    public void aTopicSentFromTheKeyboardIsCheckedAndStored() throws Exception {
        String root = store.addPost(me, null, "public", null);
        PostActivity post = openPlaying(root);
        View topics = option(post, root, R.string.post_options_topics, "post_topics");
        EditText topic = (EditText) topics.findViewById(R.id.topic);

        // "ab" is too short for a topic; it is refused locally with a toast and never reaches the
        // server.
        topic.setText("ab");
        topic.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(app.getString(R.string.toast_error_topics_short), ShadowToast.getTextOfLatestToast());
        topic.setText("climbing");
        // The keyboard's send action adds the topic just as the add button does.
        topic.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> wrapped(topics).getCount() == 1);
        assertEquals("[\"climbing\"]", store.post(root).getJSONArray("topics").toString());
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** What a stream row's preview starts (SLF bt_preview). */
    private Intent fromStream(String id) {
        // A root post is its own parent, so extra_parent repeats the id; extra_video lets the
        // player start before the post is fetched.
        return new Intent(app, PostActivity.class).putExtra("extra_post", id).putExtra("extra_video", VIDEO)
                .putExtra("extra_parent", id);
    }

    /** Opens the post screen, closing the one open before. */
    private PostActivity open(Intent intent) {
        // Destroys any previous screen first, which releases its player and keeps a single screen
        // alive.
        tearDown();
        // setup() drives the activity through create, start and resume before it is returned.
        screen = Robolectric.buildActivity(PostActivity.class, intent).setup();
        return screen.get();
    }

    /** Opens the post as its stream row does and waits until its video plays. */
    private PostActivity openPlaying(String id) throws Exception {
        PostActivity post = open(fromStream(id));
        playing(post, id);
        return post;
    }

    /** Waits until the screen's fragment has prepared this post's video; the device then reports its size. */
    private static MediaPlayer playing(PostActivity post, String id) throws Exception {
        // A one-element array lets the lambda hand back the player it found.
        MediaPlayer[] player = new MediaPlayer[1];
        waitFor(() -> {
            PostFragment f = post.mCurrentFragment;
            // Yields null while no fragment is shown or the fragment shows another post, so
            // waitFor keeps polling until the expected post's player exists.
            player[0] = f == null || !id.equals(f.mPost.getId()) ? null : ReflectionHelpers.getField(f, "mMediaPlayer");
            return player[0] != null && shadowOf(player[0]).getState() == State.PREPARED;
        });
        // The fragment's private size listener is read back from the player and called as the
        // device would call it once the video's size is known.
        MediaPlayer.OnVideoSizeChangedListener size = ReflectionHelpers.getField(player[0], "mOnVideoSizeChangedListener");
        size.onVideoSizeChanged(player[0], 64, 64);
        // Playback starts only after the size report, so a player that is still PREPARED at this
        // point would fail here.
        assertEquals(State.STARTED, shadowOf(player[0]).getState());
        return player[0];
    }

    /** The device plays the video to its end. */
    private static void playToEnd(MediaPlayer player) {
        // Only a started player reaches its end when the looper advances.
        assertEquals(State.STARTED, shadowOf(player).getState());
        // 1100 ms is 100 ms past the 1000 ms duration registered in setUp, enough for the
        // completion callback to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** Taps the video for the controls, then the shown control. */
    private static void control(PostActivity post, int id) throws Exception {
        // The controls show and hide on surface taps, so the surface is tapped again on each poll
        // until this control is visible.
        waitFor(() -> {
            post.findViewById(R.id.surface).performClick();
            return post.findViewById(id).getVisibility() == View.VISIBLE;
        });
        post.findViewById(id).performClick();
        // Lets the screen run the work that the tap posted before the caller checks the player.
        idle();
    }

    /** Taps the post's "more" once its author is known, then the option with this name; returns the dialog it opens. */
    private static View option(PostActivity post, String id, int name, String tag) throws Exception {
        // The options in the menu depend on who owns the post and who is signed in, so both emails
        // must be known before "more" is tapped.
        waitFor(() -> !post.mPostOwner.getEmail().isEmpty() && post.mCurrentFragment.mUser.getEmail().length() > 0);
        post.findViewById(R.id.more).performClick();
        idle();
        // The "more" menu is a dialog tagged "post" plus the post id, listing one row per option.
        View menu = dialog(post, "post" + id).getView();
        // The option is found by its display text among the rendered rows, and its row's touch
        // area is tapped.
        int i = shown(menu, R.id.name).indexOf(post.getString(name));
        rendered(menu, i).findViewById(R.id.touch_body).performClick();
        idle();
        // A null tag is for options that open no dialog fragment, such as delete, leave and
        // report.
        return tag == null ? null : dialog(post, tag).getView();
    }

    /** The names of the options "more" offers on this post, for the account signed in. */
    private List<String> options(String id) throws Exception {
        PostActivity post = openPlaying(id);
        // Waits as option() does, so the list reflects ownership and not a half-loaded post.
        waitFor(() -> !post.mPostOwner.getEmail().isEmpty() && post.mCurrentFragment.mUser.getEmail().length() > 0);
        post.findViewById(R.id.more).performClick();
        idle();
        return shown(dialog(post, "post" + id).getView(), R.id.name);
    }

    private static DialogFragment dialog(PostActivity post, String tag) {
        // Idling first lets pending fragment transactions commit; the tag doubles as the failure
        // message when the dialog is missing.
        idle();
        DialogFragment d = (DialogFragment) post.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, d);
        return d;
    }

    /** Row i of the list in root, as its adapter draws it (with its listeners). */
    private static View rendered(View root, int i) {
        // Each row is drawn without a recycled view and with the real ListView as parent, so its
        // click listeners are bound as on screen.
        return wrapped(root).getView(i, null, ((PullToRefreshListView) root.findViewById(R.id.list)).getRefreshableView());
    }

    /** The text each row of the list in root shows in the view with this id. */
    private static List<String> shown(View root, int id) {
        List<String> texts = new ArrayList<String>();
        // Every row is rendered afresh, so the texts follow the adapter's current order.
        for (int i = 0; i < wrapped(root).getCount(); i++) {
            texts.add(text(rendered(root, i), id));
        }
        return texts;
    }

    /** The thread positions ("index") of the comments the list holds, in order. */
    private static String indexes(Adapter rows) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            // Indexes are joined with single spaces, e.g. "6 5 4 3 2" for a newest-first first
            // page.
            sb.append(i == 0 ? "" : " ").append(((Post) rows.getItem(i)).getIndex());
        }
        return sb.toString();
    }
}
