/*
 * Tests the group (hub) screens through Robolectric against a server Store: the hubs dialog opened
 * from the settings tab, GroupActivity for creating, editing, deleting and leaving a hub, and the
 * members dialog opened from a hub post in the stream. Each test adds hubs straight into the
 * Store, reaches the screen by tapping through the UI, acts, and then checks both the views and
 * what the Store holds. The helpers keep main, the controller of the latest main screen built, so
 * a test can pause and resume it as if coming back from GroupActivity. Rows are found by the text
 * they show in a PullToRefreshListView, waiting until the app has drawn them.
 */
package co.dravilor.app.jobs;

import static co.dravilor.app.TestSupport.closeAlert;
import static co.dravilor.app.TestSupport.idle;
import static co.dravilor.app.TestSupport.inGallery;
import static co.dravilor.app.TestSupport.loadingStops;
import static co.dravilor.app.TestSupport.next;
import static co.dravilor.app.TestSupport.pull;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.dravilor.app.R;
import co.dravilor.app.ui.CropImageActivity;
import co.dravilor.app.ui.GroupActivity;
import co.dravilor.app.ui.MainActivity;
import co.dravilor.standin.Store;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Groups (hubs): each job run from its screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GroupsJobsTest {

    /**
     * ME and BOB are e-mails; addHub takes them as owner and as members, and the Store records
     * members by e-mail.
     */
    private static final String ME = "ann@example.com";
    private static final String BOB = "bob@example.com";

    private Store store;
    /**
     * Set by openHubs and openMembersOfAPostIn; a test that opens neither leaves it null.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        store = server();
        signIn(store, ME, "secret1", "confirmed");
        store.addUser(BOB, "secret2", "Bob", "Smith");
    }

    @After
    public void tearDown() throws Exception {
        settle(); // no fetch of this test answers into the next one
    }

    // ---- G1-G10, one test a job ---------------------------------------------------------------

    @Test
    public void g1HubsListShowsTheHubsTheServerHoldsForMe() throws Exception {
        // Ann owns one hub and is a member of a second; the third has neither her as owner nor as
        // member, so she should see only two.
        store.addHub(ME, "Climbers", BOB);
        store.addHub(BOB, "Runners", ME);
        store.addHub(BOB, "Bob only", "carol@example.com");
        View list = openHubs().getView();

        assertNotNull(row(list, "Climbers"));
        assertNotNull(row(list, "Runners"));
        // The list's adapter holds just two rows, so the hub Ann has no part in is left out.
        assertEquals(2, wrapped(list).getCount());

        store.addHub(BOB, "Swimmers", ME);
        // pull refreshes the list; the count after settling shows the refresh replaced the rows
        // instead of adding them again.
        pull(list);
        assertNotNull(row(list, "Swimmers"));
        settle();
        assertEquals(3, wrapped(list).getCount()); // each once
    }

    @Test
    public void g2OwnerOpensTheEditableHubWithItsMembers() throws Exception {
        String id = store.addHub(ME, "Climbers", BOB);
        GroupActivity group = openHub("Climbers");

        // mHubId is the id of the hub the screen was opened for.
        assertEquals(id, group.mHubId);
        waitFor(() -> "Climbers".equals(text(group, R.id.name)));
        // Owner view: delete, the member search and the cover's tap area are shown, and leave is
        // not.
        assertEquals(View.VISIBLE, group.findViewById(R.id.delete).getVisibility());
        assertEquals(View.VISIBLE, group.findViewById(R.id.searchbox).getVisibility());
        assertEquals(View.VISIBLE, group.findViewById(R.id.avatar_mask).getVisibility());
        assertEquals(View.INVISIBLE, group.findViewById(R.id.leave).getVisibility());
        assertNotNull(row(group.findViewById(android.R.id.content), "Bob Smith"));
    }

    @Test
    public void g2MemberOpensTheHubWithLeave() throws Exception {
        store.addHub(BOB, "Runners", ME);
        GroupActivity group = openHub("Runners");

        // Leave appears once the hub is fetched and the user is found to be a member; the name
        // field is not focusable, so a member cannot rename.
        waitFor(() -> group.findViewById(R.id.leave).getVisibility() == View.VISIBLE);
        assertEquals("Runners", text(group, R.id.name));
        assertEquals(View.INVISIBLE, group.findViewById(R.id.delete).getVisibility());
        assertEquals(View.GONE, group.findViewById(R.id.searchbox).getVisibility());
        assertFalse(group.findViewById(R.id.name).isFocusable());
        assertNotNull(row(group.findViewById(android.R.id.content), "Bob Smith"));
    }

    @Test
    public void g3CreateHubStoresItAndItAppearsInTheListsAndTheSwitcher() throws Exception {
        DialogFragment hubs = openHubs();
        hubs.getView().findViewById(R.id.add_hub).performClick();
        GroupActivity group = next(GroupActivity.class);
        ((EditText) group.findViewById(R.id.name)).setText("Climbers");
        // One member added by e-mail and one picked from the search suggestions.
        addByEmail(group, "carol@example.com");
        pickFromSearch(group, "bob@exa");

        group.findViewById(R.id.ok).performClick();
        closeAlert(group, "Group created");
        String id = store.hubId("Climbers");
        assertNotNull(id);
        assertEquals(ME, store.hub(id).getString("owner"));
        // Members are stored by e-mail in the order they were added; the owner is not among them.
        assertEquals("[\"carol@example.com\",\"bob@example.com\"]", store.hub(id).getJSONArray("members").toString());

        // Pausing and resuming main stands for coming back from GroupActivity; the hubs list must
        // fetch again and show the new hub.
        main.pause().resume(); // back from GroupActivity
        assertNotNull(row(hubs.getView(), "Climbers"));
        // The stream tab's hub switcher, a dialog tagged stream_hubs, must list the new hub too.
        main.get().findViewById(R.id.tab_stream).performClick();
        idle();
        main.get().mCurrentFragment.getView().findViewById(R.id.bt_stream).performClick();
        idle();
        DialogFragment switcher = (DialogFragment) main.get().getFragmentManager().findFragmentByTag("stream_hubs");
        assertNotNull(row(switcher.getView(), "Climbers"));
    }

    @Test
    public void g4RenameHubStoresTheNewName() throws Exception {
        String id = store.addHub(ME, "Climbers", BOB);
        GroupActivity group = openHub("Climbers");
        waitFor(() -> "Climbers".equals(text(group, R.id.name)));

        ((EditText) group.findViewById(R.id.name)).setText("Boulderers");
        group.findViewById(R.id.ok).performClick();
        closeAlert(group, "Group saved");
        // The server holds the new name once the save alert is closed.
        assertEquals("Boulderers", store.hub(id).getString("name"));
    }

    @Test
    public void g5SetThenRemoveTheCover() throws Exception {
        String id = store.addHub(ME, "Climbers", BOB);
        GroupActivity group = openHub("Climbers");
        waitFor(() -> "Climbers".equals(text(group, R.id.name)));

        // Picks a picture from the gallery and crops it, then OK uploads it with the save.
        chooseCoverFromGallery(group);
        group.findViewById(R.id.ok).performClick();
        closeAlert(group, "Group saved");
        String cover = store.hub(id).getString("cover");
        // The cover is stored as a media path on the server's host ending in .png, and the
        // uploaded file exists in the server's media folder.
        assertTrue(cover, cover.startsWith("localhost:8080/media/") && cover.endsWith(".png"));
        assertTrue(new File("target/standin-media", cover.substring("localhost:8080/media/".length())).isFile());

        GroupActivity again = openHub("Climbers");
        waitFor(() -> "Climbers".equals(text(again, R.id.name)));
        coverMenu(again, 3); // remove picture
        again.findViewById(R.id.ok).performClick();
        closeAlert(again, "Group saved");
        // Removing the picture stores the default_group_cover string as the cover.
        assertEquals(again.getString(R.string.default_group_cover), store.hub(id).getString("cover"));
    }

    @Test
    public void g6AddMembersByNameAndByEmailToAnExistingHub() throws Exception {
        String id = store.addHub(ME, "Climbers", "dan@example.com");
        GroupActivity group = openHub("Climbers");
        View screen = group.findViewById(android.R.id.content);
        assertFalse(shows(row(screen, "dan@example.com"), "null")); // not registered: named by the e-mail

        // On an existing hub each addition is saved at once without OK: the server's list gains
        // bob and then carol after dan.
        pickFromSearch(group, "Bob");
        assertNotNull(row(screen, "Bob Smith"));
        addByEmail(group, "carol@example.com");
        assertNotNull(row(screen, "carol@example.com"));
        assertEquals("[\"dan@example.com\",\"bob@example.com\",\"carol@example.com\"]",
                store.hub(id).getJSONArray("members").toString());
    }

    @Test
    public void g7RemoveAMemberFromAnExistingHub() throws Exception {
        String id = store.addHub(ME, "Climbers", BOB, "dan@example.com");
        GroupActivity group = openHub("Climbers");
        View screen = group.findViewById(android.R.id.content);

        View bob = row(screen, "Bob Smith");
        // Remove is shown on a non-owner member's row.
        assertEquals(View.VISIBLE, bob.findViewById(R.id.remove).getVisibility());
        bob.findViewById(R.id.remove).performClick();
        // The removal is sent at once; the server's list drops to one member before the row leaves
        // the screen.
        waitFor(() -> store.hub(id).getJSONArray("members").length() == 1);
        waitFor(() -> rowOrNull(screen, "Bob Smith") == null);
        assertEquals("[\"dan@example.com\"]", store.hub(id).getJSONArray("members").toString());
    }

    @Test
    public void g8DeleteHubRemovesItAndClosesTheScreen() throws Exception {
        store.addHub(ME, "Runners", BOB);
        String id = store.addHub(ME, "Climbers", BOB);
        GroupActivity group = openHub("Climbers");
        waitFor(() -> group.findViewById(R.id.delete).getVisibility() == View.VISIBLE);

        group.findViewById(R.id.delete).performClick();
        // Confirms the delete in its alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(group::isFinishing);
        assertNull(store.hub(id));
        // Back on the hubs list, the deleted hub is gone and the other hub remains.
        main.pause().resume(); // back on the hubs list
        settle();
        View list = main.get().getFragmentManager().findFragmentByTag("hubs").getView();
        assertNotNull(row(list, "Runners"));
        assertNull(rowOrNull(list, "Climbers"));
    }

    @Test
    public void g9LeaveHubRemovesMeAndClosesTheScreen() throws Exception {
        String id = store.addHub(BOB, "Runners", ME, "dan@example.com");
        GroupActivity group = openHub("Runners");
        waitFor(() -> group.findViewById(R.id.leave).getVisibility() == View.VISIBLE);

        group.findViewById(R.id.leave).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(group::isFinishing);
        // Leaving removes only ME from the members: dan stays and the hub remains.
        assertEquals("[\"dan@example.com\"]", store.hub(id).getJSONArray("members").toString());
    }

    @Test
    public void g10HubMembersDialogFromAHubPostShowsMembersWithTheOwnersBadge() throws Exception {
        String id = store.addHub(ME, "Climbers", BOB);
        // Adds a post by Bob in the hub and opens its members dialog from the stream.
        DialogFragment members = openMembersOfAPostIn(id);
        View dialog = members.getView();

        waitFor(() -> "Climbers".equals(text(dialog, R.id.name)));
        // The owner's row, Test User for ME, wears the badge, and Bob's does not.
        assertEquals(View.VISIBLE, row(dialog, "Test User").findViewById(R.id.owner).getVisibility());
        assertEquals(View.INVISIBLE, row(dialog, "Bob Smith").findViewById(R.id.owner).getVisibility());
        // Tapping the dialog's header opens the hub's GroupActivity.
        dialog.findViewById(R.id.touch_body).performClick();
        assertEquals(id, next(GroupActivity.class).mHubId);
        // OK dismisses the dialog, so it is no longer added to its activity.
        dialog.findViewById(R.id.ok).performClick();
        idle();
        assertFalse(members.isAdded());
    }

    // ---- the rules these jobs rest on ----------------------------------------------------------

    @Test
    public void aNewHubNeedsANameAndAMember() throws Exception {
        GroupActivity group = newHub();
        group.findViewById(R.id.ok).performClick();
        // Checks run in order: the name first, then the members.
        assertEquals(group.getString(R.string.alert_error_message_group_empty_name), message());

        ((EditText) group.findViewById(R.id.name)).setText("Climbers");
        group.findViewById(R.id.ok).performClick();
        assertEquals(group.getString(R.string.alert_error_message_group_empty_members), message());

        addByEmail(group, "carol@example.com");
        View carol = row(group.findViewById(android.R.id.content), "carol@example.com");
        carol.findViewById(R.id.remove).performClick(); // removed locally while creating
        group.findViewById(R.id.ok).performClick();
        assertEquals(group.getString(R.string.alert_error_message_group_empty_members), message());
        assertFalse(group.isFinishing());
        // No hub reaches the server while any check fails.
        assertNull(store.hubId("Climbers"));
    }

    @Test
    public void theSameMemberIsAddedOnce() throws Exception {
        GroupActivity group = newHub();
        // The same person three ways: by e-mail, by a search pick and by e-mail in other letter
        // case; mHubContacts keeps one entry, so matching ignores case.
        addByEmail(group, BOB);
        pickFromSearch(group, "Bob");
        addByEmail(group, "BOB@example.com");
        assertEquals(1, group.mHubContacts.size());
    }

    @Test
    public void theOwnerCannotBeRemovedAndOnlyTheOwnerWearsTheBadge() throws Exception {
        store.addHub(ME, "Climbers", BOB, "dan@example.com");
        GroupActivity group = openHub("Climbers");
        View screen = group.findViewById(android.R.id.content);

        // The owner's row has no remove button but does wear the badge.
        View owner = row(screen, "Test User");
        assertEquals(View.INVISIBLE, owner.findViewById(R.id.remove).getVisibility());
        assertEquals(View.VISIBLE, owner.findViewById(R.id.owner).getVisibility());
        assertEquals(View.INVISIBLE, row(screen, "Bob Smith").findViewById(R.id.owner).getVisibility());
    }

    @Test
    public void theMembersDialogStopsItsSpinnerWhenTheHubCannotBeFetched() throws Exception {
        String id = store.addHub(ME, "Climbers", BOB);
        // Only the hub fetch is cut off; the stream still loads, so the post and its badge can be
        // tapped.
        store.cutOff("/stream/hubs/" + id);
        View dialog = openMembersOfAPostIn(id).getView();
        loadingStops(dialog);
    }

    @Test
    public void theHubsListStopsItsSpinnerWhenTheServerDoesNotAnswer() throws Exception {
        store.cutOff("/stream/hubs");
        View list = openHubs().getView();
        loadingStops(list);
    }

    @Test
    public void theMembersDialogDoesNotLeaveTheBadgeOnARecycledRow() throws Exception {
        View dialog = openMembersOfAPostIn(store.addHub(ME, "Climbers", BOB)).getView();
        // Waits until Bob's row is drawn before the adapter is called directly.
        row(dialog, "Bob Smith");

        // Calling the adapter directly passes a row back as convertView, the way a list recycles
        // rows.
        Adapter members = wrapped(dialog);
        View recycled = members.getView(0, null, null); // the owner's row ...
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.owner).getVisibility());
        members.getView(1, recycled, null); // ... reused for Bob's
        assertEquals(View.INVISIBLE, recycled.findViewById(R.id.owner).getVisibility());
    }

    @Test
    public void theLastMembersCannotBeRemoved() throws Exception {
        String id = store.addHub(ME, "Climbers", BOB);
        GroupActivity group = openHub("Climbers");

        // Bob is the only member, so removing him is refused with the empty-members alert and the
        // server keeps him.
        row(group.findViewById(android.R.id.content), "Bob Smith").findViewById(R.id.remove).performClick();
        assertEquals(group.getString(R.string.alert_error_message_group_empty_members), message());
        idle();
        assertEquals("[\"bob@example.com\"]", store.hub(id).getJSONArray("members").toString());
    }

    @Test
    public void aFailedCoverUploadSavesNoLocalPath() throws Exception {
        GroupActivity group = newHub();
        ((EditText) group.findViewById(R.id.name)).setText("Climbers");
        addByEmail(group, BOB);
        // The gallery pick succeeds, but the crop answers with the path of a file that does not
        // exist, so the cover upload on OK fails.
        coverMenu(group, 1);
        IntentForResult pick = shadowOf(group).getNextStartedActivityForResult();
        shadowOf(group).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(inGallery(png())));
        IntentForResult crop = shadowOf(group).getNextStartedActivityForResult();
        File gone = new File(png().getParentFile(), "gone.png"); // the cropped file is gone before the upload
        shadowOf(group).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("extra_image", gone.getPath()));

        group.findViewById(R.id.ok).performClick();
        // The general error alert shows and no hub is created, so the missing local path never
        // becomes the cover.
        waitFor(() -> group.getString(R.string.alert_error_message).equals(message()));
        assertNull(store.hubId("Climbers"));
    }

    @Test
    public void aFailedCropKeepsThePickedPicture() throws Exception {
        String id = store.addHub(ME, "Climbers", BOB);
        GroupActivity group = openHub("Climbers");
        waitFor(() -> "Climbers".equals(text(group, R.id.name)));
        // Empties and removes the pictures folder that crops are saved into, then puts a plain
        // file in its place.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Movy");
        File[] saved = folder.listFiles();
        for (int i = 0; saved != null && i < saved.length; i++) {
            saved[i].delete();
        }
        folder.delete();
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile()); // a file where the crop's folder belongs: the crop cannot be saved
        // The file standing in for the folder is removed even if the pick fails, so later tests
        // can save their crops.
        try {
            chooseCoverFromGallery(group);
        } finally {
            folder.delete();
        }

        group.findViewById(R.id.ok).performClick();
        closeAlert(group, "Group saved");
        // The cover falls back to the picked picture itself, whose file name ends the stored path.
        assertTrue(store.hub(id).getString("cover").endsWith("/" + png().getName()));
    }

    @Test
    public void renamingToTheSameNameClosesWithoutSaving() throws Exception {
        String id = store.addHub(ME, "Climbers", BOB);
        GroupActivity group = openHub("Climbers");
        // Waits for both the name and the members, so OK sees an unchanged, complete hub.
        waitFor(() -> "Climbers".equals(text(group, R.id.name))
                && wrapped(group.getWindow().getDecorView()).getCount() == 2); // a hub needs its members

        group.findViewById(R.id.ok).performClick();
        // With the name unchanged the screen closes with no alert and saves nothing.
        assertTrue(group.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Climbers", store.hub(id).getString("name"));
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** Main screen, settings tab, then "groups": the HubsFragment dialog. */
    private DialogFragment openHubs() {
        // Keeps the controller in main so tests can pause and resume the screen later.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.tab_settings).performClick();
        idle();
        main.get().mCurrentFragment.getView().findViewById(R.id.groups).performClick();
        idle();
        DialogFragment hubs = (DialogFragment) main.get().getFragmentManager().findFragmentByTag("hubs");
        assertNotNull(hubs);
        return hubs;
    }

    /** The hubs list's row with this name, tapped: its GroupActivity. */
    private GroupActivity openHub(String name) throws Exception {
        // touch_body is the row's tap area.
        row(openHubs().getView(), name).findViewById(R.id.touch_body).performClick();
        return next(GroupActivity.class);
    }

    /** The hubs list's "new group": GroupActivity in create mode. */
    private GroupActivity newHub() throws Exception {
        openHubs().getView().findViewById(R.id.add_hub).performClick();
        return next(GroupActivity.class);
    }

    /** Bob's post in the hub, in the main stream: its hub badge opens the HubContactsFragment dialog. */
    private DialogFragment openMembersOfAPostIn(String hubId) throws Exception {
        // The post is added before the main screen is built, so the first stream fetch already
        // includes it.
        store.addHubPost(store.userId(BOB), hubId);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Finds the first stream row that has a hub badge (bt_cover) and taps it.
        row(main.get().mCurrentFragment.getView(), v -> v.findViewById(R.id.bt_cover) != null)
                .findViewById(R.id.bt_cover).performClick();
        idle();
        return (DialogFragment) main.get().getFragmentManager().findFragmentByTag("hub_contacts");
    }

    private static void addByEmail(GroupActivity group, String email) {
        ((AutoCompleteTextView) group.findViewById(R.id.contact)).setText(email);
        group.findViewById(R.id.add).performClick();
        idle();
    }

    /** Types a name into the member search and taps the first suggestion. */
    private static void pickFromSearch(GroupActivity group, String name) throws Exception {
        AutoCompleteTextView contact = (AutoCompleteTextView) group.findViewById(R.id.contact);
        contact.setText(name);
        Adapter found = contact.getAdapter();
        // Suggestions come from a server search, so the test waits for at least one before tapping
        // the first.
        waitFor(() -> found.getCount() > 0);
        found.getView(0, null, null).findViewById(R.id.touch_body).performClick();
        idle();
    }

    /** Taps the cover and chooses an item of its menu (0 take, 1 select, 2 edit, 3 remove). */
    private static void coverMenu(GroupActivity group, int item) {
        group.findViewById(R.id.avatar_mask).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** Cover menu "select": the gallery returns a picture, which is cropped and saved. */
    private static void chooseCoverFromGallery(GroupActivity group) throws Exception {
        coverMenu(group, 1);
        IntentForResult pick = shadowOf(group).getNextStartedActivityForResult();
        // Select opens a chooser for a picture, answered here with the png placed in the gallery.
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        shadowOf(group).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(inGallery(png())));

        IntentForResult crop = shadowOf(group).getNextStartedActivityForResult();
        // The crop request is run in a real CropImageActivity, whose saved result is handed back
        // to the group screen as the crop's answer.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        idle();
        cropper.findViewById(R.id.save).performClick();
        assertTrue(cropper.isFinishing());
        shadowOf(group).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** A picture file, as a camera or the gallery leaves one. */
    private static File png() throws Exception {
        // Named by process id so that concurrent test JVMs don't share the file; each call
        // rewrites it with a 64x64 black image.
        File f = new File(System.getProperty("java.io.tmpdir"), "groups-test-" + ProcessHandle.current().pid() + ".png");
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /** The message of the latest alert, or null. */
    private static String message() {
        // Idles first, so an alert posted by the last tap already exists.
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // null when no alert has been shown.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /**
     * Decides whether a list row is the one sought.
     */
    interface RowTest {
        boolean matches(View row);
    }

    /** The row showing this text in the list in root, once the app has drawn it. */
    private static View row(View root, String text) throws Exception {
        return row(root, v -> shows(v, text));
    }

    private static View row(View root, RowTest test) throws Exception {
        View[] found = new View[1];
        // The assignment inside the condition keeps the row that the successful poll found.
        waitFor(() -> (found[0] = rowOrNull(root, test)) != null);
        return found[0];
    }

    private static View rowOrNull(View root, String text) {
        return rowOrNull(root, v -> shows(v, text));
    }

    private static View rowOrNull(View root, RowTest test) {
        // Looks only at the refreshable ListView inside root's R.id.list, and tests only children
        // that carry a tag.
        ListView list = ((PullToRefreshListView) root.findViewById(R.id.list)).getRefreshableView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getTag() != null && test.matches(list.getChildAt(i))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * True when some shown TextView at or under v has exactly this text; ViewGroups are searched
     * depth-first.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView) {
            return v.isShown() && text.equals(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
