/*
 * Robolectric tests that drive the profile, contacts, profile-edit and crop screens against the
 * in-process server that TestSupport.server() returns, one job or rule per test. setUp signs the
 * first account in on the device, adds a second user on the server and empties the AddressBook
 * rows before registering it as the contacts provider. Each test clicks views, then uses waitFor
 * to poll until the app's fetches have answered. It checks the screens, and it checks the server
 * through as() and contact(), which call the api2 routes directly. tearDown calls settle() so no
 * answer from one test lands in the next.
 */
package co.dravilor.app.jobs;

import static co.dravilor.app.TestSupport.ACCOUNT_TYPE;
import static co.dravilor.app.TestSupport.chosen;
import static co.dravilor.app.TestSupport.closeAlert;
import static co.dravilor.app.TestSupport.http;
import static co.dravilor.app.TestSupport.inGallery;
import static co.dravilor.app.TestSupport.listRow;
import static co.dravilor.app.TestSupport.loadingStops;
import static co.dravilor.app.TestSupport.next;
import static co.dravilor.app.TestSupport.server;
import static co.dravilor.app.TestSupport.settle;
import static co.dravilor.app.TestSupport.signIn;
import static co.dravilor.app.TestSupport.text;
import static co.dravilor.app.TestSupport.type;
import static co.dravilor.app.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;

import co.dravilor.app.Post;
import co.dravilor.app.R;
import co.dravilor.app.TestSupport;
import co.dravilor.app.ui.ContactsListFragment;
import co.dravilor.app.ui.CropImageActivity;
import co.dravilor.app.ui.EditProfileActivity;
import co.dravilor.app.ui.FullImageActivity;
import co.dravilor.app.ui.MainActivity;
import co.dravilor.app.ui.ProfileAboutFragment;
import co.dravilor.app.ui.ProfileActivity;
import co.dravilor.app.ui.ProfileCardFragment;
import co.dravilor.app.ui.ProfileContactsListFragment;
import co.dravilor.app.ui.SplashActivity;
import co.dravilor.app.ui.StreamListFragment;
import co.dravilor.standin.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Profiles and contacts: each job run from its screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesJobsTest {

    /**
     * The first address is the account signed in on the device; the second is the other user whose
     * profile, card and contact rows the tests open.
     */
    private static final String ANN = "ann@example.com", BOB = "bob@example.com";

    private Application app;
    private Store store;
    /**
     * Server ids of the two users, kept apart from the e-mail constants because intents and posts
     * take ids while the api2 routes take e-mails.
     */
    private String ann, bob;

    @Before
    public void setUp() throws Exception {
        // Used for string resources and for AccountManager checks of the stored account.
        app = RuntimeEnvironment.getApplication();
        // The store is used in two ways: it seeds data straight in (addUser, addPost) and it
        // counts or cuts off requests (requests, cutOff) so tests can assert what the app sent.
        store = server();
        signIn(store, ANN, "secret1", "confirmed");
        ann = store.userId(ANN);
        bob = store.addUser(BOB, "secret2", "Bob", "Stone");
        // rows is static and would keep contacts from the previous test, so it is emptied before
        // the provider is registered and before any test adds device contacts.
        AddressBook.rows.clear();
        // Registers AddressBook under the contacts authority, so every query the app makes on
        // ContactsContract URIs is answered from rows.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    @After
    public void tearDown() throws Exception {
        settle(); // no fetch of this test answers into the next one
    }

    // ---- U1-U13, one test a job -----------------------------------------------------------------

    @Test
    public void u1OpensAProfileByIdWithTheCountsTheServerHolds() throws Exception {
        // A third user lets the profile show one followed account and one follower at the same
        // time.
        String carl = store.addUser("carl@example.com", "secret3", "Carl", "Reed");
        store.addPost(bob, null, "public", "one");
        store.addPost(bob, null, "public", "two");
        // Follows via the api2 route as the second user, which sets his following count to 1.
        as(BOB, "secret2", "contact/follow/" + carl);
        // The reverse follow sets his followers count to 1, so the header must show 2 posts, 1
        // following and 1 follower.
        as("carl@example.com", "secret3", "contact/follow/" + bob);
        ProfileActivity p = profile(new Intent().putExtra(ProfileActivity.EXTRA_USER, bob));
        // The follow button only appears once the profile fetch has answered, so it marks the
        // point where the counts are filled in.
        waitFor(() -> visible(p, R.id.follow));
        assertEquals("Bob Stone", text(p, R.id.user_name));
        assertEquals("bobstone", text(p, R.id.user_description));
        assertEquals("2", text(p, R.id.posts_count));
        assertEquals("1", text(p, R.id.following_count));
        assertEquals("1", text(p, R.id.followers_count));
        assertTrue(visible(p, R.id.block));
        assertFalse(visible(p, R.id.edit));
        // A profile opens on its posts stream in the container by default.
        assertTrue(p.getFragmentManager().findFragmentById(R.id.container) instanceof StreamListFragment);
    }

    @Test
    public void u2AProfileLinkOpensOnThePostsOfThatUserOnly() throws Exception {
        // A post by the signed-in user is added so that the loop below proves the stream is
        // filtered to the linked user.
        store.addPost(ann, null, "public", "mine");
        store.addPost(bob, null, "public", "one");
        store.addPost(bob, null, "public", "two");
        // Opens from a VIEW intent whose last path segment is the user's handle instead of an
        // EXTRA_USER id; the profile resolves that handle on the server.
        ProfileActivity p = profile(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8080/u/bobstone")));
        waitFor(() -> posts(p).size() == 2);
        assertEquals("Bob Stone", text(p, R.id.user_name));
        for (Post post : posts(p)) assertEquals(bob, post.getUserId());
    }

    @Test
    public void u3TheFollowingTabListsWhomTheUserFollowsWithTheFollowState() throws Exception {
        String carl = store.addUser("carl@example.com", "secret3", "Carl", "Reed");
        as(BOB, "secret2", "contact/follow/" + carl);
        ProfileActivity p = profile(new Intent().putExtra(ProfileActivity.EXTRA_USER, bob));
        // Clicking the tab swaps the container fragment; container() idles the main looper so that
        // transaction has committed before the cast.
        p.findViewById(R.id.bt_following).performClick();
        ProfileContactsListFragment tab = (ProfileContactsListFragment) container(p);
        // mContacts fills asynchronously, so the test polls until the one followed user is
        // present.
        waitFor(() -> tab.mContacts.size() == 1);
        View row = listRow(tab.getView(), 0);
        assertEquals("Carl Reed", text(row, R.id.user_name));
        // The row shows follow and not following because the signed-in user does not follow the
        // third user.
        assertTrue(visible(row, R.id.follow));
    }

    @Test
    public void aFollowingTabTheServerDoesNotAnswerStopsItsSpinner() throws Exception {
        // Requests to this path get no answer, so the test checks that the tab hides its loading
        // indicator on failure instead of spinning forever.
        store.cutOff("/following");
        ProfileActivity p = profile(new Intent().putExtra(ProfileActivity.EXTRA_USER, bob));
        p.findViewById(R.id.bt_following).performClick();
        Fragment tab = container(p);
        loadingStops(tab.getView());
    }

    @Test
    public void u4AContactRowOpensTheProfileCardWhoseProfileButtonOpensTheProfile() throws Exception {
        // One post, so the card's description starts with "1 POSTS".
        store.addPost(bob, null, "public", "one");
        ContactsListFragment tab = contactsTab();
        // The list merges sources and loads asynchronously, so row positions are found by name
        // instead of by a fixed index.
        waitFor(() -> names(tab).contains("Bob Stone"));
        listRow(tab.getView(), names(tab).indexOf("Bob Stone")).findViewById(R.id.touch_body).performClick();
        // The card is shown as a dialog fragment tagged with the user's id; fragment() idles the
        // looper so the show has committed.
        ProfileCardFragment card = (ProfileCardFragment) fragment(tab.getActivity(), bob);
        waitFor(() -> visible(card.getView(), R.id.follow));
        assertEquals("Bob Stone", text(card.getView(), R.id.user_name));
        assertTrue(text(card.getView(), R.id.user_description).startsWith("1 POSTS"));
        card.getView().findViewById(R.id.profile).performClick();
        // next() returns the activity the card started; its EXTRA_USER must carry the id of the
        // user on the card.
        assertEquals(bob, next(ProfileActivity.class).getIntent().getStringExtra(ProfileActivity.EXTRA_USER));
    }

    @Test
    public void u5TheNameButtonShowsWhatTheUserWroteAboutThemselves() throws Exception {
        // Sets the second user's about text through profile-update, signed with his e-mail and
        // hashed password as another client would do.
        post("profile-update", new JSONObject().put("email", BOB).put("password", Store.sha1("secret2")).put("about", "I film birds."));
        ProfileActivity p = profile(new Intent().putExtra(ProfileActivity.EXTRA_USER, bob));
        // bt_name becomes visible once the profile has loaded.
        waitFor(() -> visible(p, R.id.bt_name));
        p.findViewById(R.id.bt_name).performClick();
        // The about dialog is tagged with the user's id, like the card.
        ProfileAboutFragment about = (ProfileAboutFragment) fragment(p, bob);
        waitFor(() -> text(about.getView(), R.id.user_about).equals("I film birds."));
        assertEquals("Bob Stone", text(about.getView(), R.id.user_name));
    }

    @Test
    public void u6FollowAndUnfollowChangeTheServerAndSwapTheButtons() throws Exception {
        ProfileActivity p = profile(new Intent().putExtra(ProfileActivity.EXTRA_USER, bob));
        waitFor(() -> visible(p, R.id.follow));
        // Follow swaps to the following button after the server answers, not before, which is why
        // the test waits.
        p.findViewById(R.id.follow).performClick();
        waitFor(() -> visible(p, R.id.following));
        assertFalse(visible(p, R.id.follow));
        // The contact view is the signed-in user's view of the other user, so "following" is a
        // string flag and count_followers counts the new follow.
        assertEquals("1", contact(BOB).getString("following"));
        assertEquals(1, contact(BOB).getInt("count_followers"));
        p.findViewById(R.id.following).performClick();
        waitFor(() -> visible(p, R.id.follow));
        assertEquals("0", contact(BOB).getString("following"));
    }

    @Test
    public void u7BlockAndUnblockAfterYesChangeTheServerAndSwapTheButtons() throws Exception {
        ProfileActivity p = profile(new Intent().putExtra(ProfileActivity.EXTRA_USER, bob));
        waitFor(() -> visible(p, R.id.block));
        p.findViewById(R.id.block).performClick();
        // Block and unblock first ask for confirmation; without tapping the positive button no
        // request is sent and the buttons never swap.
        yes();
        waitFor(() -> visible(p, R.id.unblock));
        assertFalse(visible(p, R.id.block));
        // "blocked" comes back as an integer, unlike "following".
        assertEquals(1, contact(BOB).getInt("blocked"));
        p.findViewById(R.id.unblock).performClick();
        yes();
        waitFor(() -> visible(p, R.id.block));
        assertEquals(0, contact(BOB).getInt("blocked"));
    }

    @Test
    public void u8TheContactsTabMergesServerUsersWithTheAddressBookAndSearches() throws Exception {
        // This device contact has no phone, so only its e-mail row exists in AddressBook.
        addDeviceContact("Dana Field", "dana@example.com", null);
        ContactsListFragment tab = contactsTab();
        waitFor(() -> names(tab).contains("Dana Field") && names(tab).contains("Bob Stone"));
        // "Test User" is the signed-in account, which is listed too; its own row offers edit where
        // other users' rows offer follow.
        assertTrue(names(tab).contains("Test User"));
        View own = listRow(tab.getView(), names(tab).indexOf("Test User"));
        assertTrue(visible(own, R.id.edit));
        assertTrue(visible(listRow(tab.getView(), names(tab).indexOf("Bob Stone")), R.id.follow));

        // The keyword filters both sources: "bob" matches only the server user and "dana" only the
        // device contact, whose name AddressBook matches without regard to case.
        tab.txtKeyword.setText("bob");
        waitFor(() -> names(tab).equals(Arrays.asList("Bob Stone")));
        tab.txtKeyword.setText("dana");
        waitFor(() -> names(tab).equals(Arrays.asList("Dana Field")));
    }

    @Test
    public void u9AnAddressBookRowOpensItsCardThenItsContactPage() throws Exception {
        // rows was empty, so this contact gets id "1" and its card is tagged "contact_1".
        addDeviceContact("Dana Field", "dana@example.com", "+15550101");
        ContactsListFragment tab = contactsTab();
        waitFor(() -> names(tab).contains("Dana Field"));
        listRow(tab.getView(), names(tab).indexOf("Dana Field")).findViewById(R.id.touch_body).performClick();
        ProfileCardFragment card = (ProfileCardFragment) fragment(tab.getActivity(), "contact_1");
        assertEquals("Dana Field", text(card.getView(), R.id.user_name));
        // A device contact has no server profile, so its e-mail stands in the description line.
        assertEquals("dana@example.com", text(card.getView(), R.id.user_description));
        card.getView().findViewById(R.id.profile).performClick();

        ProfileActivity p = next(ProfileActivity.class);
        assertEquals("Dana Field", text(p, R.id.user_name));
        assertEquals("dana@example.com", text(p, R.id.user_description));
        // A contact who is not a user gets invite instead of the tabs, and the container shows the
        // "profile_messages" stream.
        assertTrue(visible(p, R.id.invite));
        assertFalse(visible(p, R.id.tabs));
        assertEquals("profile_messages", ((StreamListFragment) container(p)).mStream);
    }

    @Test
    public void aDeviceContactWhoIsAUserShowsAsThatUserOnThePageAndTheCardFollowsThem() throws Exception {
        // The device contact's e-mail is the second user's account, so the page should show the
        // server's name and counts instead of the address-book name.
        addDeviceContact("Priya (phone book)", BOB, null);
        store.addPost(bob, null, "public", "one");
        ProfileActivity p = profile(new Intent().putExtra(ProfileActivity.EXTRA_CONTACT, "1"));
        waitFor(() -> text(p, R.id.user_name).equals("Bob Stone"));
        assertEquals("1", text(p, R.id.posts_count));
        assertTrue(visible(p, R.id.follow));
        assertFalse(visible(p, R.id.invite));

        // Builds the card by hand with a "contact" argument and the "contact_1" tag, the same form
        // a device-contact row produces.
        ProfileCardFragment card = new ProfileCardFragment();
        Bundle args = new Bundle();
        args.putString("contact", "1");
        card.setArguments(args);
        card.show(p.getFragmentManager(), "contact_1");
        // Lets the dialog's transaction commit and its view exist before the text is polled.
        TestSupport.idle();
        waitFor(() -> text(card.getView(), R.id.user_name).equals("Bob Stone"));
        assertTrue(visible(card.getView(), R.id.follow));
        assertFalse(visible(card.getView(), R.id.invite));
        // Following from the card changes the server the same way the profile's button does.
        card.getView().findViewById(R.id.follow).performClick();
        waitFor(() -> visible(card.getView(), R.id.following));
        assertEquals("1", contact(BOB).getString("following"));
    }

    @Test
    public void u10InviteSendsTheAppLinkByMailToTheContactsFirstAddress() throws Exception {
        // Row id "1" matches the EXTRA_CONTACT below; the invite reads the contact's e-mail rows
        // through AddressBook.
        addDeviceContact("Dana Field", "dana@example.com", "+15550101");
        ProfileActivity p = profile(new Intent().putExtra(ProfileActivity.EXTRA_CONTACT, "1"));
        p.findViewById(R.id.invite).performClick();
        // chosen() returns the intent wrapped in the chooser the invite starts.
        Intent mail = chosen();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"dana@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.share_app_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the share text and the app URL joined by one space.
        assertEquals(app.getString(R.string.share_app_text) + " " + app.getString(R.string.share_app_url),
                mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void u11EditFromTheOwnProfileStoresTheNewFields() throws Exception {
        ProfileActivity p = profile(new Intent().putExtra(ProfileActivity.EXTRA_USER, ann));
        waitFor(() -> visible(p, R.id.edit));
        p.findViewById(R.id.edit).performClick();
        EditProfileActivity edit = next(EditProfileActivity.class);
        // The form loads the profile asynchronously; save stays disabled until then, and typing
        // earlier would be overwritten when it loads.
        waitFor(() -> edit.findViewById(R.id.save).isEnabled() && text(edit, R.id.firstname).equals("Test"));
        assertEquals(ANN, text(edit, R.id.email));
        type(edit, R.id.firstname, "Annie");
        type(edit, R.id.about, "Hello there");
        save(edit);
        okUpdated(edit);
        // The server rebuilds name from firstname and lastname, so "Annie" plus the existing
        // "User" gives "Annie User".
        assertEquals("Annie User", contact(ANN).getString("name"));
        assertEquals("Hello there", contact(ANN).getString("about"));
    }

    @Test
    public void u12APictureFromTheGalleryIsCroppedUploadedAndServedToTheProfile() throws Exception {
        EditProfileActivity edit = editProfile();
        pickFromGallery(edit, picture("face.png"));
        // Returning the gallery pick makes the form start the crop activity for result; its intent
        // carries the picked image.
        IntentForResult cropRequest = shadowOf(edit).getNextStartedActivityForResult();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest.intent).setup().get();
        crop.findViewById(R.id.rotate_right).performClick();
        crop.findViewById(R.id.save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // Hands the crop's result intent back to the form, which then uploads the image on save.
        shadowOf(edit).receiveResult(cropRequest.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        save(edit);
        okUpdated(edit);

        String avatar = contact(ANN).getString("avatar");
        // The server stores the avatar without a scheme: host, /media/i/, one path word, then an
        // avatar_ PNG name.
        assertTrue(avatar, avatar.matches("localhost:8080/media/i/\\w+/avatar_.*\\.png"));
        ProfileActivity p = profile(new Intent().putExtra(ProfileActivity.EXTRA_USER, ann));
        waitFor(() -> p.mUser.getAvatar().equals("http://" + avatar));
        // A GET under /media/i/ shows the image loader really fetched the uploaded file.
        waitFor(() -> store.requests("GET /media/i/") > 0); // the image loader fetched it from the server
    }

    @Test
    public void u13TheAvatarInTheAboutDialogOpensFullSize() throws Exception {
        post("profile-update", new JSONObject().put("email", BOB).put("password", Store.sha1("secret2"))
                .put("about", "I film birds.").put("avatar", "localhost:8080/media/hub_cover.png"));
        ProfileActivity p = profile(new Intent().putExtra(ProfileActivity.EXTRA_USER, bob));
        waitFor(() -> visible(p, R.id.bt_name));
        p.findViewById(R.id.bt_name).performClick();
        ProfileAboutFragment about = (ProfileAboutFragment) fragment(p, bob);
        // The about dialog's user starts with an empty avatar until its fetch answers.
        waitFor(() -> !about.mUser.getAvatar().equals(""));
        about.getView().findViewById(R.id.bt_avatar).performClick();
        FullImageActivity full = next(FullImageActivity.class);
        assertEquals("http://localhost:8080/media/hub_cover.png", full.getIntent().getStringExtra("extra_url"));
        waitFor(() -> full.findViewById(R.id.loading).getVisibility() == View.GONE);
        // A BitmapDrawable shows the image was fetched and decoded, not just that the spinner
        // stopped.
        assertTrue(((ImageView) full.findViewById(R.id.full_image)).getDrawable() instanceof BitmapDrawable);
    }

    // ---- rules the jobs rest on -------------------------------------------------------------------

    @Test
    public void ownProfileOffersEditWhereAnothersOffersFollowAndBlock() throws Exception {
        // opened as the settings tab does, with the e-mail only
        ProfileActivity own = profile(new Intent().putExtra(ProfileActivity.EXTRA_EMAIL, ANN));
        // Opened by e-mail only, the page still resolves to the signed-in user and shows edit.
        waitFor(() -> visible(own, R.id.edit));
        assertEquals("Test User", text(own, R.id.user_name));
        // None of the actions aimed at another user may appear on the own profile.
        for (int id : new int[] {R.id.follow, R.id.following, R.id.block, R.id.unblock, R.id.message}) {
            assertFalse(visible(own, id));
        }
        // The stream below is filtered to the resolved user id, not left empty.
        assertEquals(ann, ((StreamListFragment) container(own)).mUserId);

        ProfileActivity other = profile(new Intent().putExtra(ProfileActivity.EXTRA_USER, bob));
        waitFor(() -> visible(other, R.id.follow));
        assertTrue(visible(other, R.id.block));
        assertFalse(visible(other, R.id.edit));
    }

    @Test
    public void editFormRefusesEmptyFieldsAMalformedEmailAndAShortPassword() throws Exception {
        EditProfileActivity edit = editProfile();
        // A blank of one space counts as empty and is refused with a toast.
        type(edit, R.id.lastname, " ");
        edit.findViewById(R.id.save).performClick();
        assertEquals(app.getString(R.string.register_error_empty), ShadowToast.getTextOfLatestToast());

        type(edit, R.id.lastname, "Lee");
        // An address with no dot in the domain is refused with a dialog.
        type(edit, R.id.email, "ann@example");
        edit.findViewById(R.id.save).performClick();
        assertDialog(R.string.register_alert_error_invalid_email);

        type(edit, R.id.email, ANN);
        // Four characters are refused; the later "abcde" shows five is the minimum.
        type(edit, R.id.password, "abcd");
        edit.findViewById(R.id.save).performClick();
        assertDialog(R.string.register_alert_error_invalid_password);
        // settle() lets any stray request finish, so zero profile-update calls proves none of the
        // refusals reached the server.
        settle();
        assertEquals(0, store.requests("profile-update"));

        type(edit, R.id.password, "abcde"); // five characters are enough
        save(edit);
        okUpdated(edit);
        // After saving, the device account's password is the hash of the new password, so later
        // api2 calls sign with it.
        assertEquals(Store.sha1("abcde"), AccountManager.get(app).getPassword(AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE)[0]));
        // The server now takes the new password and holds the new last name.
        assertEquals("Lee", as(ANN, "abcde", "contact/e/" + ANN).getJSONObject("contact").getString("lastname"));
    }

    @Test
    public void aNewEmailSignsOutToTheSplashAndClosesTheForm() throws Exception {
        EditProfileActivity edit = editProfile();
        type(edit, R.id.email, "ann@example.org");
        save(edit);
        // Changing the e-mail finishes the form instead of showing the updated dialog.
        waitFor(() -> edit.isFinishing());
        // The device account is removed, which signs the user out.
        assertEquals(0, AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE).length);
        // The server keeps the same user id under the new address.
        assertEquals(ann, store.userId("ann@example.org"));
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The progress dialog must be dismissed, not left over the splash screen.
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing()); // the progress dialog
    }

    @Test
    public void deletingThePictureRestoresTheDefaultAvatarOnTheServer() throws Exception {
        // Gives the account a non-default avatar first, so restoring the default is visible.
        post("profile-update", new JSONObject().put("email", ANN).put("password", Store.sha1("secret1"))
                .put("avatar", "localhost:8080/media/hub_cover.png"));
        EditProfileActivity edit = editProfile();
        edit.findViewById(R.id.avatar_mask).performClick();
        // The fourth menu item deletes the picture; it takes effect on save with no upload.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        save(edit);
        okUpdated(edit);
        assertEquals(app.getString(R.string.default_avatar), contact(ANN).getString("avatar"));
        assertEquals(0, store.requests("upload/image"));
    }

    @Test
    public void aFailedUploadOrCropKeepsTheAvatarTheServerHas() throws Exception {
        EditProfileActivity edit = editProfile();
        pickFromGallery(edit, picture("face.png"));
        IntentForResult cropRequest = shadowOf(edit).getNextStartedActivityForResult();
        // The folder inside Pictures where the crop saves its output.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Movy");
        // deleteTree clears a folder left by an earlier test so a plain file can take its path.
        deleteTree(folder);
        new FileOutputStream(folder).close(); // a file where the crop's folder should be: the save fails
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest.intent).setup().get();
        crop.findViewById(R.id.save).performClick();
        // The crop cannot write its output and answers RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());

        File empty = new File(app.getCacheDir(), "avatar_empty.png");
        new FileOutputStream(empty).close(); // the server refuses an empty upload
        // Feeds the form an empty image as if a crop had succeeded, to test the upload failure
        // path.
        shadowOf(edit).receiveResult(cropRequest.intent, Activity.RESULT_OK, new Intent().putExtra("extra_image", empty.getPath()));
        save(edit);
        waitFor(() -> app.getString(R.string.edit_profile_alert_error_message)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The upload is tried once; after it fails, no profile-update is sent and the server
        // avatar stays the default.
        assertEquals(1, store.requests("upload/image"));
        assertEquals(0, store.requests("profile-update"));
        assertEquals(app.getString(R.string.default_avatar), contact(ANN).getString("avatar"));
    }

    @Test
    public void aProfileTheFormCannotFetchStopsTheSpinnerAndSaysSo() throws Exception {
        // The form's profile fetch gets no answer, so it must give up on its own.
        store.cutOff("GET /profile/");
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        loadingStops(edit.getWindow().getDecorView());
        assertEquals(app.getString(R.string.alert_error_message), ShadowToast.getTextOfLatestToast());
        // Save stays disabled, so an unloaded form can't overwrite the profile with blank fields.
        assertFalse(edit.findViewById(R.id.save).isEnabled());
    }

    @Test
    public void followingFromTheEmptyFollowersTabRefreshesTheWholeHeader() throws Exception {
        // An about text and a post give the header fields that a partial refresh could lose.
        post("profile-update", new JSONObject().put("email", BOB).put("password", Store.sha1("secret2")).put("about", "Birds."));
        store.addPost(bob, null, "public", "one");
        ProfileActivity p = profile(new Intent().putExtra(ProfileActivity.EXTRA_USER, bob));
        waitFor(() -> visible(p, R.id.follow));
        p.findViewById(R.id.bt_followers).performClick();
        Fragment tab = container(p);
        // The second user has no followers, so the tab shows its empty view with an action to
        // follow.
        waitFor(() -> visible(tab.getView(), R.id.empty));
        tab.getView().findViewById(R.id.empty_action).performClick();
        // Following from the tab must update the header's button and follower count.
        waitFor(() -> visible(p, R.id.following) && text(p, R.id.followers_count).equals("1"));
        assertEquals("1", text(p, R.id.posts_count));
        // The post count and name button still being right shows the whole header was reloaded,
        // not just the follow state.
        assertTrue(visible(p, R.id.bt_name));
    }

    // ---- helpers --------------------------------------------------------------------------------

    private static ProfileActivity profile(Intent intent) {
        // setup() takes the activity through create, start and resume; its fetches keep running
        // after this returns.
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    private static EditProfileActivity editProfile() throws Exception {
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // Both conditions mean the profile fetch has answered, so callers type over loaded values.
        waitFor(() -> edit.findViewById(R.id.save).isEnabled() && edit.mUser != null);
        return edit;
    }

    private ContactsListFragment contactsTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab switch commits a fragment transaction; idling the main looper makes
        // mCurrentFragment the contacts tab.
        main.findViewById(R.id.tab_contacts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ContactsListFragment) main.mCurrentFragment;
    }

    private static Fragment container(Activity a) {
        // Transactions commit on the main looper, so it is idled before the lookup or a
        // just-clicked tab would not be found yet.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getFragmentManager().findFragmentById(R.id.container);
    }

    private static Fragment fragment(Activity a, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return a.getFragmentManager().findFragmentByTag(tag);
    }

    private static List<Post> posts(Activity a) {
        // Does not idle, so it can be polled inside waitFor.
        Fragment f = a.getFragmentManager().findFragmentById(R.id.container);
        // Returns an empty list while the container is not a stream or its posts are still null,
        // so polling never throws.
        return f instanceof StreamListFragment && ((StreamListFragment) f).mPosts != null
                ? ((StreamListFragment) f).mPosts : new ArrayList<Post>();
    }

    private static List<String> names(ContactsListFragment tab) {
        List<String> l = new ArrayList<String>();
        // Reads the names from rendered rows, so a name counts only once its row exists in the
        // list view.
        for (int i = 0; i < tab.mContacts.size(); i++) l.add(text(listRow(tab.getView(), i), R.id.user_name));
        return l;
    }

    private static boolean visible(Activity a, int id) {
        // Throws if the view with that id is absent, which fails the test at that point.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean visible(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void yes() {
        // Taps the positive button of the most recent alert dialog, which is the confirmation just
        // opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void save(EditProfileActivity edit) {
        edit.findViewById(R.id.save).performClick();
    }

    /** Waits for the "updated" dialog, taps OK and sees the form close. */
    private void okUpdated(EditProfileActivity edit) throws Exception {
        // The dialog's title identifies the success dialog; closeAlert waits for it, taps OK and
        // checks that the form closes.
        closeAlert(edit, app.getString(R.string.edit_profile_alert_updated_title));
    }

    private void assertDialog(int message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Checks the message of the latest dialog, then dismisses it so the next check sees a new
        // dialog.
        assertEquals(app.getString(message), shadowOf(d).getMessage().toString());
        d.dismiss();
    }

    /** "select" in the avatar menu, answered by the gallery with this file. */
    private static void pickFromGallery(EditProfileActivity edit, File file) {
        edit.findViewById(R.id.avatar_mask).performClick();
        // The second menu item opens the gallery picker as a chooser for result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // Answers the chooser with the URI inGallery gives the file, as a gallery pick would.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(inGallery(file)));
    }

    /** A picture in the device's Pictures folder. */
    private static File picture(String name) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Makes sure the Pictures folder exists before writing into it.
        dir.mkdirs();
        File f = new File(dir, name);
        // A 200 by 160 solid-colour bitmap written as PNG gives the crop a real decodable image.
        Bitmap b = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    private static void deleteTree(File f) {
        // listFiles returns null for a plain file or a missing path, so the loop handles both
        // without a check.
        File[] kids = f.listFiles();
        for (int i = 0; kids != null && i < kids.length; i++) deleteTree(kids[i]);
        f.delete();
    }

    private static void addDeviceContact(String name, String email, String phone) {
        // Ids are 1-based and follow insertion order: the first contact gets "1", the second "2".
        AddressBook.rows.add(new String[] {String.valueOf(AddressBook.rows.size() + 1), name, email, phone});
    }

    /** What the server answers ann about this user (her contact view of them). */
    private static JSONObject contact(String email) throws Exception {
        // This is the signed-in user's view of the given user, so fields such as following and
        // blocked describe her relation to them.
        return as(ANN, "secret1", "contact/e/" + email).getJSONObject("contact");
    }

    /** An api2 call by another client of the server, signed in as this user. */
    private static JSONObject as(String email, String password, String route) throws Exception {
        // Signs with the e-mail and the hash of the password in the path, bypassing the app
        // entirely.
        return new JSONObject(http("GET", "api2/" + email + "/" + Store.sha1(password) + "/" + route, null));
    }

    private static JSONObject post(String route, JSONObject body) throws Exception {
        // Sends the JSON body as the raw POST body of the route.
        return new JSONObject(http("POST", route, body.toString()));
    }

    /** The device's address book: contacts (all, by id, by name filter), their phone numbers and e-mails. */
    public static class AddressBook extends TestSupport.Provider {
        /**
         * Each row holds id, name, e-mail and phone; the list is static so the provider instance
         * Robolectric creates sees what the test added.
         */
        static final List<String[]> rows = new ArrayList<String[]>(); // id, name, email, phone

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> path = uri.getPathSegments();
            // A first segment of "contacts" means a contacts query; any other path is a data query
            // for phones or e-mails.
            if (path.get(0).equals("contacts")) {
                MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI});
                // In a filter URI the third segment is the typed text, e.g. contacts/filter/dana
                // gives "dana"; shorter paths mean no filter.
                String filter = path.size() > 2 ? path.get(2).toLowerCase() : null;
                for (String[] r : rows) {
                    // byId is true when a selection argument is given and this row's id differs
                    // from it, so such rows are skipped; args {"1"} keeps only row "1".
                    boolean byId = args != null && args.length > 0 && !r[0].equals(args[0]);
                    if (!byId && (filter == null || r[1].toLowerCase().contains(filter))) c.addRow(new Object[] {r[0], r[1], null});
                }
                return c;
            }
            // The second segment picks the column: "phones" reads the phone field, anything else
            // the e-mail field.
            boolean phones = path.get(1).equals("phones");
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Data.DATA1, ContactsContract.Data.DATA2});
            for (String[] r : rows) {
                String value = phones ? r[3] : r[2];
                // This branch needs a selection argument holding the contact id; a null phone or
                // e-mail adds no row, so a contact without a phone gives an empty cursor.
                if (r[0].equals(args[0]) && value != null) c.addRow(new Object[] {value, 1});
            }
            return c;
        }
    }
}
