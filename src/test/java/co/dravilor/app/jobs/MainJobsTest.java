/*
 * Drives the app's main screen and its post streams end to end under Robolectric, against a server
 * whose Store each test seeds before building the activity. setUp makes a fresh store, signs in
 * the first account and adds a second user. Each test then seeds posts, hubs, ratings or follows
 * through the Store or through HTTP routes, builds MainActivity (or ProfileActivity), and clicks
 * through its views and fragments. The helpers find the StreamListFragment in R.id.container, wait
 * on its mPosts list, bind rows through the list adapter, and open the hub chooser, search and
 * option dialogs by their fragment tags. serverPost and the store's request counts confirm what
 * reached the server.
 */
package co.dravilor.app.jobs;

import static co.dravilor.app.TestSupport.chosen;
import static co.dravilor.app.TestSupport.http;
import static co.dravilor.app.TestSupport.icon;
import static co.dravilor.app.TestSupport.idle;
import static co.dravilor.app.TestSupport.listRow;
import static co.dravilor.app.TestSupport.pull;
import static co.dravilor.app.TestSupport.server;
import static co.dravilor.app.TestSupport.settle;
import static co.dravilor.app.TestSupport.signIn;
import static co.dravilor.app.TestSupport.text;
import static co.dravilor.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import co.dravilor.app.Hub;
import co.dravilor.app.Post;
import co.dravilor.app.R;
import co.dravilor.app.User;
import co.dravilor.app.ui.CameraActivity;
import co.dravilor.app.ui.ContactsListFragment;
import co.dravilor.app.ui.DialogOptionsFragment;
import co.dravilor.app.ui.GroupActivity;
import co.dravilor.app.ui.MainActivity;
import co.dravilor.app.ui.ProfileActivity;
import co.dravilor.app.ui.StreamHubsFragment;
import co.dravilor.app.ui.StreamListFragment;
import co.dravilor.app.ui.StreamSearchFragment;
import co.dravilor.standin.Store;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen and its streams: each job run from its screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    /**
     * ME and BOB are account emails. The HTTP routes take an email followed by the hashed
     * password, so the passwords are kept here in the form Store.sha1 returns.
     */
    private static final String ME = "ann@example.com";
    private static final String BOB = "bob@example.com";
    private static final String MY_PASS = Store.sha1("secret1");
    private static final String BOB_PASS = Store.sha1("secret2");

    /**
     * store is rebuilt for each test. me and bob hold server user ids, not emails. addPost and
     * follow take ids, while addHub, addParticipant and the rate route take emails.
     */
    private Store store;
    private String me;
    private String bob;

    /**
     * userId(ME) is read only after signIn has run. bob gets a first and last name, which later
     * appear as "Bob Smith" in a share subject and as "Bob" in the author search.
     */
    @Before
    public void setUp() throws Exception {
        store = server();
        signIn(store, ME, "secret1", "confirmed");
        me = store.userId(ME);
        bob = store.addUser(BOB, "secret2", "Bob", "Smith");
    }

    /**
     * JUnit runs this after every test, including a failed one, so a test that times out still has
     * its pending work drained.
     */
    @After
    public void tearDown() throws Exception {
        settle(); // no fetch of this test answers into the next one
    }

    // ---- one test a job ---------------------------------------------------------------------------

    @Test
    public void m1NoticesTabShowsTheUnreadCount() throws Exception {
        // Two posts, each rated once by bob through the rate route with his email and hashed
        // password. The test expects one notice per rating.
        String a = store.addPost(me, null, "public", "a");
        String b = store.addPost(me, null, "public", "b");
        http("GET", "rate/up/" + a + "/" + BOB + "/" + BOB_PASS, null); // two "like" notices for me
        http("GET", "rate/up/" + b + "/" + BOB + "/" + BOB_PASS, null);
        // The badge fills in after the activity is built, so the test waits for it to become
        // visible before reading the count.
        MainActivity main = main();
        final TextView badge = (TextView) main.findViewById(R.id.notices_count);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());
    }

    @Test
    public void m2StreamListsPostsNewestFirstFiveAPageWithPagingAndPullToRefresh() throws Exception {
        // Seven posts against a page size of five. The first page holds posts 6 down to 2, newest
        // first, and the second page brings the remaining two. That gives exactly one full page
        // and one partial page.
        for (int i = 0; i < 7; i++) {
            store.addPost(me, null, "public", "post " + i);
        }
        StreamListFragment stream = stream(main());
        showsPosts(stream, 5);
        assertEquals(Arrays.asList("post 6", "post 5", "post 4", "post 3", "post 2"), synopses(stream));
        // "Test User" is the name the signed-in account shows. "0:01" is the duration the test
        // expects for a post added through addPost.
        View row = row(stream, "post 6");
        assertEquals("Test User", text(row, R.id.user_name));
        assertEquals("0:01", text(row, R.id.duration));

        // Scrolling to the end should append the next page rather than reload. The two oldest
        // posts must land at indexes 5 and 6 behind the first five.
        scrollToEnd(stream);
        showsPosts(stream, 7);
        assertEquals(Arrays.asList("post 1", "post 0"), synopses(stream).subList(5, 7));

        // A post added after loading only appears after a pull. The wait checks element 0 because
        // the newest post goes on top, and only the first five entries are compared afterwards.
        store.addPost(me, null, "public", "post 7");
        pull(stream.getView());
        waitFor(() -> !stream.mPosts.isEmpty() && stream.mPosts.get(0).getSynopsis().equals("post 7"));
        assertEquals(Arrays.asList("post 7", "post 6", "post 5", "post 4", "post 3"), synopses(stream).subList(0, 5));
    }

    @Test
    public void m3SwitchingToPopularAndToAHubReloadsTheList() throws Exception {
        // ME does not follow bob in this test, so bob's plain post stays out of Main. Seeing
        // "bob's" after the switch is what proves Popular was loaded.
        store.addPost(me, null, "public", "mine");
        store.addPost(bob, null, "public", "bob's");
        String hub = store.addHub(BOB, "Climbers", ME);
        store.addHubPost(bob, hub);
        MainActivity main = main();
        StreamListFragment stream = stream(main);
        showsPosts(stream, 2); // mine, and the hub's post

        // openHubs waits for three rows: Main, Popular and the one hub. Rows 1 and 2 are Popular
        // and the hub, in the chooser's order.
        listRow(openHubs(main, 3).getView(), 1).findViewById(R.id.touch_body).performClick(); // Popular
        waitFor(() -> synopses(stream).contains("bob's"));
        assertEquals("popular", stream.mStream);
        assertEquals(R.drawable.ic_stream_star, icon(stream.getView(), R.id.im_stream));

        listRow(openHubs(main, 3).getView(), 2).findViewById(R.id.touch_body).performClick(); // Climbers
        // Waiting on the header name alone could pass while the list still holds Popular's posts.
        // Requiring exactly one post ties the wait to the hub's own list.
        waitFor(() -> "Climbers".equals(text(stream.getView(), R.id.hub_name)) && stream.mPosts.size() == 1);
        assertEquals(hub, stream.mPosts.get(0).getHub());
        assertEquals(View.VISIBLE, stream.getView().findViewById(R.id.hub_header).getVisibility());
        // Tapping the hub header starts GroupActivity carrying the hub id in extra_hub.
        // getNextStartedActivity reads that intent from the shadow application.
        stream.getView().findViewById(R.id.hub_touch_body).performClick();
        Intent group = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), group.getComponent().getClassName());
        assertEquals(hub, group.getStringExtra("extra_hub"));
    }

    @Test
    public void m3MessageStreamsShowWhatWasSentAndReceived() throws Exception {
        // Two direct posts are seeded. bob's has ME as a participant (received), and mine has BOB
        // (sent). Messages should show both newest first, Inbox only the received one and Sent
        // only the sent one.
        String received = store.addPost(bob, null, "direct", "to ann");
        store.addParticipant(received, ME);
        String sent = store.addPost(me, null, "direct", "to bob");
        store.addParticipant(sent, BOB);
        MainActivity main = main();
        // Messages is reached through the walkthrough button on the settings tab. Each idle lets
        // the fragment transaction run before the next view lookup.
        main.findViewById(R.id.tab_settings).performClick();
        idle();
        main.mCurrentFragment.getView().findViewById(R.id.help_walkthrough).performClick(); // opens Messages
        idle();
        StreamListFragment stream = stream(main);
        waitFor(() -> synopses(stream).equals(Arrays.asList("to bob", "to ann")));

        listRow(openHubs(main, 3).getView(), 1).findViewById(R.id.touch_body).performClick(); // Inbox
        waitFor(() -> synopses(stream).equals(Arrays.asList("to ann")));
        listRow(openHubs(main, 3).getView(), 2).findViewById(R.id.touch_body).performClick(); // Sent
        waitFor(() -> synopses(stream).equals(Arrays.asList("to bob")));
        assertEquals(R.drawable.ic_stream_outbox, icon(stream.getView(), R.id.im_stream));
    }

    @Test
    public void m4SearchFiltersByKeywordAndByAuthor() throws Exception {
        // Following bob puts his post into Main, so three posts show before searching. "sunset
        // climb" is expected before "sunset walk" because bob's post was added later.
        follow(bob);
        store.addPost(me, null, "public", "sunset walk");
        store.addPost(me, null, "public", "city lights");
        store.addPost(bob, null, "public", "sunset climb");
        MainActivity main = main();
        StreamListFragment stream = stream(main);
        showsPosts(stream, 3);

        StreamSearchFragment search = openSearch(main);
        ((EditText) search.getView().findViewById(R.id.keyword)).setText("sunset");
        search.getView().findViewById(R.id.ok).performClick();
        waitFor(() -> synopses(stream).equals(Arrays.asList("sunset climb", "sunset walk")));
        // The blue search icon marks an active filter.
        // removingTheAuthorInTheSearchDropsTheAuthorFilter checks that it returns to the plain
        // icon once the filter is cleared.
        assertEquals(R.drawable.ic_stream_search_blue, icon(stream.getView(), R.id.im_search));

        // Clearing the keyword makes the second search depend on the author alone. The assertion
        // on mUserId confirms the stream now filters by bob's id.
        search = openSearch(main);
        ((EditText) search.getView().findViewById(R.id.keyword)).setText("");
        pickAuthor(search, "Bob");
        search.getView().findViewById(R.id.ok).performClick();
        waitFor(() -> synopses(stream).equals(Arrays.asList("sunset climb")));
        assertEquals(bob, stream.mUserId);
    }

    @Test
    public void m5RatingAndUnratingChangeTheServerAndTheRow() throws Exception {
        // The first tap rates the post and the second tap on the same button unrates it. After
        // each tap the row label, the server field and the button drawable are checked: the first
        // time the upped field, the second time the ups field of the server's post.
        String id = store.addPost(me, null, "public", "rate me");
        StreamListFragment stream = stream(main());
        showsPosts(stream, 1);
        View row = row(stream, "rate me");

        row.findViewById(R.id.bt_up).performClick();
        waitFor(() -> "1".equals(text(row, R.id.rating)));
        assertEquals(1, serverPost(id).getInt("upped"));
        assertEquals(R.drawable.ic_star_yellow, icon(row, R.id.bt_up));

        row.findViewById(R.id.bt_up).performClick();
        waitFor(() -> "0".equals(text(row, R.id.rating)));
        assertEquals(0, serverPost(id).getInt("ups"));
        assertEquals(R.drawable.bt_star_gray, icon(row, R.id.bt_up));
    }

    @Test
    public void m6RepostAndUndoToggleOnTheServer() throws Exception {
        // Repost needs a post by someone else, so bob is followed and his post is the only one
        // shown. The repost button opens an options dialog tagged "repost" plus the post id.
        follow(bob);
        String id = store.addPost(bob, null, "public", "bob's");
        MainActivity main = main();
        StreamListFragment stream = stream(main);
        showsPosts(stream, 1);
        View row = row(stream, "bob's");

        row.findViewById(R.id.bt_repost).performClick();
        choose(options(main, "repost" + id), "repost");
        waitFor(() -> "1".equals(text(row, R.id.reposts)));
        assertEquals(1, serverPost(id).getInt("reposted"));
        assertEquals(R.drawable.ic_share_green, icon(row, R.id.bt_repost));

        row.findViewById(R.id.bt_repost).performClick();
        // Choosing undo raises an AlertDialog. Its positive button must be pressed before the row
        // and the server fall back to 0 reposts.
        choose(options(main, "repost" + id), "undo");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "0".equals(text(row, R.id.reposts)));
        assertEquals(0, serverPost(id).getInt("reposted"));
        assertEquals(R.drawable.bt_share_gray, icon(row, R.id.bt_repost));
    }

    @Test
    public void m7OwnerSharesTheLinkThroughTheChooser() throws Exception {
        // On the owner's own public post the repost button opens no options dialog; the test goes
        // straight to the chooser. The expected link is the server base, then /v/, then the vanity
        // value read back from the server.
        String id = store.addPost(me, null, "public", "share me");
        StreamListFragment stream = stream(main());
        showsPosts(stream, 1);

        row(stream, "share me").findViewById(R.id.bt_repost).performClick();
        Intent send = chooserIntent();
        assertEquals("text/plain", send.getType());
        assertEquals("Test User shared a video with you", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://localhost:8080/v/" + serverPost(id).getString("vanity"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void m8OwnerSeesAndEditsTheSynopsis() throws Exception {
        // The synopsis dialog, tagged post_synopsis, fills its text after opening, so the test
        // waits for "first take" before typing. It also waits for the dialog to close before
        // reading the server's synopsis.
        String id = store.addPost(me, null, "public", "first take");
        MainActivity main = main();
        StreamListFragment stream = stream(main);
        showsPosts(stream, 1);

        row(stream, "first take").findViewById(R.id.synopsis).performClick();
        idle();
        DialogFragment synopsis = (DialogFragment) main.getFragmentManager().findFragmentByTag("post_synopsis");
        final EditText text = (EditText) synopsis.getView().findViewById(R.id.synopsis);
        waitFor(() -> text.getText().toString().equals("first take"));
        text.setText("second take");
        synopsis.getView().findViewById(R.id.ok).performClick();
        waitFor(() -> main.getFragmentManager().findFragmentByTag("post_synopsis") == null);
        assertEquals("second take", serverPost(id).getString("synopsis"));
    }

    @Test
    public void m9EachPostOptionOpensItsJobAndClosesTheMenu() throws Exception {
        follow(bob);
        String id = store.addPost(bob, null, "public", "bob's");
        MainActivity main = main();
        StreamListFragment stream = stream(main);
        showsPosts(stream, 1);
        View row = row(stream, "bob's");
        // Each pair is a menu code and the tag of the dialog it opens. The menu is reopened on
        // every pass because choosing an option closes it, which the assertNull on the menu tag
        // checks.
        String[][] jobs = { { "synopsis", "post_synopsis" }, { "transcript", "post_transcript" }, { "topics", "post_topics" },
            { "participants", "post_contacts" } };

        for (String[] job : jobs) {
            row.findViewById(R.id.more).performClick();
            choose(options(main, "post" + id), job[0]);
            assertNull(main.getFragmentManager().findFragmentByTag("post" + id));
            DialogFragment opened = (DialogFragment) main.getFragmentManager().findFragmentByTag(job[1]);
            assertNotNull(job[0], opened);
            // owner is false because the post is bob's. dismiss and idle clear the dialog so the
            // next pass does not find a stale fragment under the same tag.
            assertEquals(id, opened.getArguments().getString("id"));
            assertFalse(opened.getArguments().getBoolean("owner"));
            opened.dismiss();
            idle();
        }
        row.findViewById(R.id.more).performClick();
        // report ends in an email chooser. Its subject must begin with a fixed prefix, the post id
        // and a space.
        choose(options(main, "post" + id), "report");
        Intent report = chooserIntent();
        assertEquals("message/rfc822", report.getType());
        assertTrue(report.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("[RPN" + id + "] "));
    }

    @Test
    public void m10WalkthroughShowsTheFirstHintAndTheRecordButtonCarriesIt() throws Exception {
        // A camera feature is declared on the shadow package manager before the activity is built,
        // since the test later taps the record button.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        MainActivity main = main();
        main.findViewById(R.id.tab_settings).performClick();
        idle();
        main.mCurrentFragment.getView().findViewById(R.id.help_walkthrough).performClick();
        idle();
        StreamListFragment stream = stream(main);
        // mWt is set once the walkthrough starts. It must be false after the record button has
        // handed the walkthrough on through extra_wt, with extra_target set to "direct".
        assertTrue(main.mWt);
        assertEquals(View.VISIBLE, stream.getView().findViewById(R.id.wt_01).getVisibility());

        stream.getView().findViewById(R.id.bt_record).performClick();
        Intent record = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), record.getComponent().getClassName());
        assertTrue(record.getBooleanExtra("extra_wt", false));
        assertEquals("direct", record.getStringExtra("extra_target"));
        assertFalse(main.mWt);
    }

    @Test
    public void m11AnEmptyStreamOffersTheContactsTab() throws Exception {
        // Blocking the help user takes the help posts out of Popular. With Main also empty, the
        // stream ends on popular with the empty view, and its action switches to
        // ContactsListFragment.
        http("GET", "api4/" + ME + "/" + MY_PASS + "/block/help-user", null); // nothing in Main, nothing in Popular either
        MainActivity main = main();
        StreamListFragment stream = stream(main);
        View empty = stream.getView().findViewById(R.id.empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("popular", stream.mStream);
        assertEquals(main.getString(R.string.empty_stream_title), text(empty, R.id.empty_title));

        empty.findViewById(R.id.empty_action).performClick();
        idle();
        assertTrue(main.mCurrentFragment instanceof ContactsListFragment);
    }

    // ---- the rules these jobs rest on ----------------------------------------------------------------

    @Test
    public void pagingStopsAtTheLastPage() throws Exception {
        // Paging runs in three requests: the first returns five posts, the second two, and the
        // third nothing. Three further scroll-and-settle rounds must then leave the request count
        // at 3 and the list at 7.
        for (int i = 0; i < 7; i++) {
            store.addPost(me, null, "public", "post " + i);
        }
        StreamListFragment stream = stream(main());
        showsPosts(stream, 5);
        scrollToEnd(stream);
        showsPosts(stream, 7);
        scrollToEnd(stream);
        waitFor(() -> store.requests("/stream/main/") == 3); // page 3 comes back empty
        for (int i = 0; i < 3; i++) {
            scrollToEnd(stream);
            settle();
        }
        assertEquals(3, store.requests("/stream/main/"));
        assertEquals(7, stream.mPosts.size());
    }

    @Test
    public void anEmptyMainFallsBackToPopularButASearchWithNoHitsShowsNoResults() throws Exception {
        // With no posts and no follows, Main is empty and the stream falls back to Popular.
        // Popular shows the help posts, of which "Your settings" is the newest.
        MainActivity main = main();
        StreamListFragment stream = stream(main);
        waitFor(() -> synopses(stream).contains("Your settings")); // the newest help post
        assertEquals("popular", stream.mStream);
        assertEquals(R.drawable.ic_stream_star, icon(stream.getView(), R.id.im_stream));

        store.addPost(me, null, "public", "hello");
        // Only two rows are needed, since there are no hubs, and row 0 is Main. A search with no
        // hits then stays on main instead of falling back, and its empty action reopens the search
        // dialog.
        listRow(openHubs(main, 2).getView(), 0).findViewById(R.id.touch_body).performClick(); // back to Main, which now has a post
        waitFor(() -> synopses(stream).equals(Arrays.asList("hello")));
        StreamSearchFragment search = openSearch(main);
        ((EditText) search.getView().findViewById(R.id.keyword)).setText("nothing like this");
        search.getView().findViewById(R.id.ok).performClick();
        View empty = stream.getView().findViewById(R.id.empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("main", stream.mStream);
        assertEquals(main.getString(R.string.empty_results_title), text(empty, R.id.empty_title));
        empty.findViewById(R.id.empty_action).performClick();
        idle();
        assertNotNull(main.getFragmentManager().findFragmentByTag("stream_search"));
    }

    @Test
    public void emptyMessagesAndInboxShowTheHelpPostWhileAnEmptySentOffersToRecord() throws Exception {
        // startWt is called directly instead of through settings. Posts are compared by id here:
        // the only expected entry is the id held in the app_help_post_messages string.
        MainActivity main = main();
        main.startWt();
        idle();
        StreamListFragment stream = stream(main);
        waitFor(() -> ids(stream).equals(Arrays.asList(main.getString(R.string.app_help_post_messages))));

        listRow(openHubs(main, 3).getView(), 1).findViewById(R.id.touch_body).performClick(); // Inbox
        waitFor(() -> ids(stream).equals(Arrays.asList(main.getString(R.string.app_help_post_messages))));

        listRow(openHubs(main, 3).getView(), 2).findViewById(R.id.touch_body).performClick(); // Sent
        View empty = stream.getView().findViewById(R.id.empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // Sent differs from Messages and Inbox. mPosts stays empty, and the empty view's action
        // starts CameraActivity with the direct target.
        assertTrue(stream.mPosts.isEmpty());
        assertEquals(main.getString(R.string.empty_messages_title), text(empty, R.id.empty_title));
        empty.findViewById(R.id.empty_action).performClick();
        Intent record = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("direct", record.getStringExtra("extra_target"));
    }

    @Test
    public void anEmptyHubWithTheDefaultCoverIsFetchedOnceAndOffersToRecordIntoIt() throws Exception {
        // extra_hub on the launch intent opens MainActivity straight onto that hub, and setup()
        // gives it a stream view to inspect.
        String hub = store.addHub(ME, "Climbers");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("extra_hub", hub);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        StreamListFragment stream = stream(main);
        View empty = stream.getView().findViewById(R.id.empty);
        waitFor(() -> "Climbers".equals(text(stream.getView(), R.id.hub_name)) && empty.getVisibility() == View.VISIBLE);
        String h2 = "/stream/hubs/" + hub;
        // Worked example: if the hub was fetched twice and its posts once, requests(h2) is 3 and
        // requests(h2 + "/") is 1, so fetched is 2.
        int fetched = store.requests(h2) - store.requests(h2 + "/"); // the hub itself, not its posts
        // After settle the count is taken again. An equal value proves no further hub fetch
        // followed once the empty view showed, and the bound of 2 allows one fetch on creation and
        // one on resume.
        settle();
        assertEquals(fetched, store.requests(h2) - store.requests(h2 + "/"));
        assertTrue(fetched <= 2); // on creation and on resume

        assertEquals(main.getString(R.string.empty_hub_title), text(empty, R.id.empty_title));
        empty.findViewById(R.id.empty_action).performClick();
        Intent record = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), record.getComponent().getClassName());
        assertEquals(hub, record.getStringExtra("extra_hub"));
    }

    @Test
    public void onlyTheOwnerEditsTheSynopsisAndOnlyOthersReportOrRepost() throws Exception {
        // The menu for my post has four codes; bob's adds report. The repost menu on bob's post
        // offers repost and share, and the share subject names the author rather than the
        // signed-in user.
        follow(bob);
        String mine = store.addPost(me, null, "public", "mine");
        String theirs = store.addPost(bob, null, "public", "theirs");
        MainActivity main = main();
        StreamListFragment stream = stream(main);
        showsPosts(stream, 2);

        row(stream, "mine").findViewById(R.id.more).performClick();
        assertEquals(Arrays.asList("synopsis", "transcript", "topics", "participants"), codes(options(main, "post" + mine)));
        options(main, "post" + mine).dismiss();
        row(stream, "theirs").findViewById(R.id.more).performClick();
        assertEquals(Arrays.asList("synopsis", "transcript", "topics", "participants", "report"), codes(options(main, "post" + theirs)));
        options(main, "post" + theirs).dismiss();

        row(stream, "theirs").findViewById(R.id.bt_repost).performClick();
        DialogOptionsFragment repost = options(main, "repost" + theirs);
        assertEquals(Arrays.asList("repost", "share"), codes(repost));
        choose(repost, "share");
        assertEquals("Bob Smith shared a video with you", chooserIntent().getStringExtra(Intent.EXTRA_SUBJECT));

        row(stream, "theirs").findViewById(R.id.synopsis).performClick();
        idle();
        DialogFragment synopsis = (DialogFragment) main.getFragmentManager().findFragmentByTag("post_synopsis");
        EditText text = (EditText) synopsis.getView().findViewById(R.id.synopsis);
        // For a non-owner the synopsis field has no key listener, so it takes no typing. ok closes
        // the dialog, and settle runs before the /edit count so any request sent would already be
        // counted.
        assertNull(text.getKeyListener());
        synopsis.getView().findViewById(R.id.ok).performClick();
        idle();
        assertNull(main.getFragmentManager().findFragmentByTag("post_synopsis"));
        settle();
        assertEquals(0, store.requests("/edit"));
        assertEquals("theirs", serverPost(theirs).getString("synopsis"));
    }

    @Test
    public void onlyAPublicPostCanBeShared() throws Exception {
        // A private post's repost button is invisible, and a click starts nothing. The options
        // dialog is then built by hand with type repost and the post id under the app's tag, so
        // that choosing share directly must show the error title and start no chooser.
        String id = store.addPost(me, null, "private", "just friends");
        MainActivity main = main();
        StreamListFragment stream = stream(main);
        showsPosts(stream, 1);
        View row = row(stream, "just friends");
        assertEquals(View.INVISIBLE, row.findViewById(R.id.bt_repost).getVisibility());
        row.findViewById(R.id.bt_repost).performClick();
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        DialogOptionsFragment share = new DialogOptionsFragment(); // the share entry as the repost menu offers it
        Bundle args = new Bundle();
        args.putString("type", "repost");
        args.putString("id", id);
        share.setArguments(args);
        share.show(main.getFragmentManager(), "repost" + id);
        idle();
        choose(share, "share");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.share_alert_error_title), shadowOf(error).getTitle().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void removingTheAuthorInTheSearchDropsTheAuthorFilter() throws Exception {
        // After an author search, the reopened dialog shows the chosen author. remove then ok must
        // bring both posts back, set mUserId to an empty string and restore the plain search icon.
        follow(bob);
        store.addPost(me, null, "public", "mine");
        store.addPost(bob, null, "public", "theirs");
        MainActivity main = main();
        StreamListFragment stream = stream(main);
        showsPosts(stream, 2);
        StreamSearchFragment search = openSearch(main);
        pickAuthor(search, "Bob");
        search.getView().findViewById(R.id.ok).performClick();
        waitFor(() -> synopses(stream).equals(Arrays.asList("theirs")));

        search = openSearch(main); // shows Bob as the chosen author
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.selected_contact).getVisibility());
        search.getView().findViewById(R.id.remove).performClick();
        search.getView().findViewById(R.id.ok).performClick();
        waitFor(() -> synopses(stream).equals(Arrays.asList("theirs", "mine")));
        assertEquals("", stream.mUserId);
        assertEquals(R.drawable.ic_stream_search, icon(stream.getView(), R.id.im_search));
    }

    @Test
    public void refreshingTheHubListKeepsMainAndPopularFirstAndEveryHubReachable() throws Exception {
        // The pull listener copies mHubs at the moment the pull resets, capturing the rows as the
        // refresh's answer left them. Rows with id "0" stand for the fixed entries, and "Hub 11",
        // the last one added, must come right after them.
        for (int i = 0; i < 12; i++) {
            store.addHub(ME, "Hub " + i);
        }
        store.addPost(me, null, "public", "mine");
        MainActivity main = main();
        showsPosts(stream(main), 1);
        StreamHubsFragment hubs = openHubs(main, 12);
        final List<String> refreshed = new ArrayList<String>(); // the rows as the refresh's answer leaves them
        PullToRefreshListView pulled = (PullToRefreshListView) hubs.getView().findViewById(R.id.list);
        pulled.setOnPullEventListener((view, state, direction) -> {
            if (state == PullToRefreshBase.State.RESET) {
                for (Hub h : hubs.mHubs) {
                    refreshed.add(h.id.equals("0") ? "(fixed row)" : h.name);
                }
            }
        });
        pull(hubs.getView());
        waitFor(() -> !refreshed.isEmpty());
        assertEquals(Arrays.asList("(fixed row)", "(fixed row)", "Hub 11", "Hub 10"), refreshed.subList(0, 4)); // Main, Popular
        idle();
        assertEquals("Hub 11", text(listRow(hubs.getView(), 2), R.id.name));
    }

    @Test
    public void aPullOnTheHubChooserListsEachHubOnce() throws Exception {
        // After a pull the list must hold exactly two fixed rows and the two hubs, so a refresh
        // that appended rows instead of replacing them would fail. The hub added later, Night
        // Owls, comes first.
        store.addHub(ME, "Rowers Club");
        store.addHub(ME, "Night Owls");
        StreamHubsFragment hubs = openHubs(main(), 4);
        pull(hubs.getView());
        settle();
        List<String> rows = new ArrayList<String>();
        for (Hub h : hubs.mHubs) {
            rows.add(h.id.equals("0") ? "(fixed row)" : h.name);
        }
        assertEquals(Arrays.asList("(fixed row)", "(fixed row)", "Night Owls", "Rowers Club"), rows); // Main, Popular
    }

    @Test
    public void repostWorksFromAProfilesPostsTab() throws Exception {
        // ProfileActivity is opened on bob through extra_user. It also keeps a StreamListFragment
        // in R.id.container, so the same helpers and the same repost dialog tag apply.
        String id = store.addPost(bob, null, "public", "bob's");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("extra_user", bob);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        StreamListFragment stream = stream(profile);
        showsPosts(stream, 1);
        View row = row(stream, "bob's");

        row.findViewById(R.id.bt_repost).performClick();
        choose(options(profile, "repost" + id), "repost");
        waitFor(() -> "1".equals(text(row, R.id.reposts)));
        assertEquals(1, serverPost(id).getInt("reposted"));
    }

    // ---- helpers ----------------------------------------------------------------------------------

    private static MainActivity main() {
        // setup() drives the activity through create, start, resume and visible, so its fragments
        // have views by the time the helpers look them up.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static StreamListFragment stream(Activity host) {
        // The cast fails if another fragment holds R.id.container at that moment, for instance
        // while the contacts tab is showing.
        return (StreamListFragment) host.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Waits until the stream holds n posts and is done loading. */
    private static void showsPosts(final StreamListFragment stream, final int n) throws Exception {
        // Checking the loading indicator as well as the size keeps the next step from starting
        // while a fetch is still under way.
        waitFor(() -> stream.mPosts.size() == n && stream.getView().findViewById(R.id.loading).getVisibility() != View.VISIBLE);
    }

    /**
     * Built in mPosts order, so comparing against a list also checks ordering.
     */
    private static List<String> synopses(StreamListFragment stream) {
        List<String> l = new ArrayList<String>();
        for (Post p : stream.mPosts) {
            l.add(p.getSynopsis());
        }
        return l;
    }

    private static List<String> ids(StreamListFragment stream) {
        List<String> l = new ArrayList<String>();
        for (Post p : stream.mPosts) {
            l.add(p.getId());
        }
        return l;
    }

    /**
     * The list row of the post with this synopsis, built and bound by the list's adapter as the list draws it,
     * then bound again once the app has fetched its author (ownership is read from the author).
     */
    private static View row(final StreamListFragment stream, String synopsis) throws Exception {
        ListView list = listOf(stream.getView());
        // The adapter position is the index in mPosts plus the list's header count. With one
        // header, the third post (index 2) is position 3. The assert names the synopsis when it is
        // not found.
        int i = synopses(stream).indexOf(synopsis);
        assertTrue(synopsis, i >= 0);
        final String author = stream.mPosts.get(i).getUserId();
        View row = list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
        waitFor(() -> {
            for (User u : stream.mUsers) {
                if (u.getId().equals(author)) {
                    return true;
                }
            }
            return false;
        });
        return list.getAdapter().getView(i + list.getHeaderViewsCount(), row, list);
    }

    private static ListView listOf(View root) {
        return ((PullToRefreshListView) root.findViewById(R.id.list)).getRefreshableView();
    }

    /** Scrolls the list down as a finger would until its end shows. */
    private static void scrollToEnd(StreamListFragment stream) {
        ListView list = listOf(stream.getView());
        // Scrolls at most 50 steps of 200 pixels, idling after each so scroll callbacks and any
        // page load they start can run. It stops once the last item is visible; if the end is
        // never reached, it gives up without failing.
        for (int i = 0; i < 50 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(200);
            idle();
        }
    }

    /** bt_stream: the stream/hub chooser, once it holds n rows. */
    private static StreamHubsFragment openHubs(Activity host, final int n) throws Exception {
        stream(host).getView().findViewById(R.id.bt_stream).performClick();
        idle();
        final StreamHubsFragment hubs = (StreamHubsFragment) host.getFragmentManager().findFragmentByTag("stream_hubs");
        // Uses >= because the chooser may hold more rows than needed. n counts Main and Popular
        // plus the hubs.
        waitFor(() -> hubs.mHubs.size() >= n);
        return hubs;
    }

    private static StreamSearchFragment openSearch(Activity host) {
        stream(host).getView().findViewById(R.id.bt_search).performClick();
        idle();
        return (StreamSearchFragment) host.getFragmentManager().findFragmentByTag("stream_search");
    }

    /** Types a name into the author field and picks the first suggestion. */
    private static void pickAuthor(final StreamSearchFragment search, String name) throws Exception {
        AutoCompleteTextView contact = (AutoCompleteTextView) search.getView().findViewById(R.id.contact);
        contact.setText(name);
        // Waits for exactly one matching contact, so a name that matches two contacts never
        // passes. The first suggestion row is then bound from the adapter and its touch_body is
        // clicked.
        waitFor(() -> search.mContacts.size() == 1);
        contact.getAdapter().getView(0, null, null).findViewById(R.id.touch_body).performClick();
        idle();
    }

    private static DialogOptionsFragment options(Activity host, String tag) {
        // idle comes first so a dialog shown by the last click is committed before the tag lookup.
        // The assert names the tag that is missing.
        idle();
        DialogOptionsFragment options = (DialogOptionsFragment) host.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, options);
        return options;
    }

    private static List<String> codes(DialogOptionsFragment options) {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < options.mDialogOptions.size(); i++) {
            l.add(options.mDialogOptions.get(i).code);
        }
        return l;
    }

    /** Taps the menu row with this code. */
    private static void choose(DialogOptionsFragment options, String code) {
        // The option's index in mDialogOptions plus the header count gives the adapter position.
        // The row is then bound fresh, and its touch_body is clicked.
        int i = codes(options).indexOf(code);
        assertTrue(code, i >= 0);
        ListView list = listOf(options.getView());
        list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list).findViewById(R.id.touch_body).performClick();
        idle();
    }

    /** The intent offered through the last chooser the app started. */
    private static Intent chooserIntent() {
        // chosen returns the intent wrapped by the last chooser, and it must carry ACTION_SEND.
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** The signed-in user follows this user on the server, so the user's posts join Main. */
    private static void follow(String userId) throws Exception {
        // Goes through the api2 route with ME's email and hashed password, so the follow is made
        // by the signed-in user.
        http("GET", "api2/" + ME + "/" + MY_PASS + "/contact/follow/" + userId, null);
    }

    /** The post as the server now holds it for the signed-in user. */
    private static JSONObject serverPost(String id) throws Exception {
        // The api5 route answers with a "post" array whose first element is the requested post, as
        // ME sees it.
        return new JSONObject(http("GET", "api5/" + ME + "/" + MY_PASS + "/post/" + id, null)).getJSONArray("post")
                .getJSONObject(0);
    }
}
