/*
 * Drives the app's sign-in and account jobs through Robolectric. Each test builds the screen where
 * a job starts (splash, register, login, confirm e-mail or main) and clicks or types into its
 * views. It then checks the outcome: the account in AccountManager, toasts, alert dialogs, started
 * activities, and what the Store from server() holds. setUp takes a Store, clears the Facebook
 * active session and the static contact rows, and tees System.out into console so mails() can read
 * the confirmation links the server prints. The helpers signUp, logIn and unconfirmedAccount chain
 * the same screens the jobs use, so later tests build on earlier flows.
 */
package co.dravilor.app.jobs;

import static co.dravilor.app.TestSupport.ACCOUNT_TYPE;
import static co.dravilor.app.TestSupport.http;
import static co.dravilor.app.TestSupport.next;
import static co.dravilor.app.TestSupport.server;
import static co.dravilor.app.TestSupport.settle;
import static co.dravilor.app.TestSupport.signIn;
import static co.dravilor.app.TestSupport.type;
import static co.dravilor.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import co.dravilor.app.AddressBookUploaderService;
import co.dravilor.app.R;
import co.dravilor.app.TestSupport;
import co.dravilor.app.sync.LoginActivity;
import co.dravilor.app.ui.ConfirmEmailActivity;
import co.dravilor.app.ui.MainActivity;
import co.dravilor.app.ui.RegisterActivity;
import co.dravilor.app.ui.SplashActivity;
import co.dravilor.standin.Store;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in and account: each job run from its screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * Captured once, when the class loads, so tearDown can put the real stream back after setUp
     * replaces System.out in every test.
     */
    private static final PrintStream stdout = System.out;
    /**
     * Filled by the tee in setUp one byte per char, which keeps ASCII output readable; mails()
     * runs its regex over it.
     */
    private final StringBuffer console = new StringBuffer(); // what the stand-in server printed

    private Application app;
    private Store store;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = server();
        // Without this, a session opened by an earlier test's Facebook sign-in could carry into
        // this one.
        com.facebook.Session.setActiveSession(null);
        // rows is static and outlives each test instance, so contacts set up by S2 would otherwise
        // show up in later tests.
        DeviceContacts.rows.clear();
        // Each byte is written to the real stdout and also appended to console; autoflush is on.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                stdout.write(b);
                console.append((char) b);
            }
        }, true));
    }

    @After
    public void tearDown() throws Exception {
        // Restored before settle(), so any output after this point reaches only the real stdout
        // and not a dropped buffer.
        System.setOut(stdout);
        settle(); // no fetch of this test answers into the next one
    }

    // ---- S1-S11, one test a job ---------------------------------------------------------------

    @Test
    public void s1LauncherOffersTheThreeWaysToSignIn() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs the tasks posted to the main looper so the splash's views are in their final state
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.googleLogin).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.emailLogin).getVisibility());
        assertNotNull(splash.findViewById(R.id.facebookFrame).findViewById(R.id.facebookLogin));
        assertNotNull(splash.findViewById(R.id.camera_preview));
        // With no account stored, the splash stays open; S2 shows the opposite case.
        assertFalse(splash.isFinishing());
    }

    @Test
    public void s2AutoLoginOpensMainAndS10UploadsTheAddressBook() throws Exception {
        // A confirmed account is stored first, so the splash is expected to skip sign-in.
        signIn(store, "ann@example.com", "secret1", "confirmed");
        // Three contacts get ids 1, 2 and 3: one with both e-mail and number, one with neither,
        // and one with only a number.
        deviceContacts(new String[] {"Bob Smith", "bob@example.com", "+15550100"}, new String[] {"No Address", null, null},
                new String[] {"Cy Phone", null, "+15550101"});
        // Granted before the splash is built, because the test expects the upload service to be
        // started during setup.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Because an account is present, the splash finishes during setup() itself, with no
        // waiting.
        assertTrue(splash.isFinishing());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AddressBookUploaderService.class.getName(), service.getComponent().getClassName());
        next(MainActivity.class);

        // Robolectric only records started services, so the recorded intent is replayed into a
        // service built here by hand.
        Robolectric.buildService(AddressBookUploaderService.class, service).create().startCommand(0, 1);
        // The upload runs asynchronously; this waits until the Store holds at least one contact
        // for the user.
        waitFor(() -> store.contacts("ann@example.com").length() > 0);
        JSONArray kept = store.contacts("ann@example.com");
        assertEquals(2, kept.length()); // a contact with neither e-mail nor number is left out
        // Entries follow the row order: Bob (id 1) comes first and Cy (id 3) second, because
        // contact 2 is dropped.
        assertEquals("bob@example.com", kept.getJSONObject(0).getString("email"));
        assertEquals("+15550100", kept.getJSONObject(0).getString("phone"));
        assertTrue(kept.getJSONObject(1).isNull("email"));
        assertEquals("+15550101", kept.getJSONObject(1).getString("phone"));
    }

    @Test
    public void s4LogInWithEmailStoresTheAccountAndOpensMain() throws Exception {
        store.addUser("ann@example.com", "secret1", "Ann", "Lee");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.emailLogin).performClick();
        RegisterActivity register = next(RegisterActivity.class);
        type(register, R.id.email, "ann@example.com");
        register.findViewById(R.id.login).performClick();
        LoginActivity login = next(LoginActivity.class);
        // A null e-mail leaves the address alone, so this relies on LoginActivity arriving with
        // the address typed on the register screen.
        logIn(login, null, "secret1");
        waitFor(() -> login.isFinishing());

        Account account = account();
        assertEquals("ann@example.com", account.name);
        // The account keeps Store.sha1 of the password, not the plain text.
        assertEquals(Store.sha1("secret1"), AccountManager.get(app).getPassword(account));
        // A user created with addUser reads as confirmed, unlike one made through sign-up (S3).
        assertEquals("confirmed", AccountManager.get(app).getUserData(account, "status"));
        next(MainActivity.class);
    }

    @Test
    public void s3SignUpMakesAnUnconfirmedUserAndMailsTheLink() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.emailLogin).performClick();
        signUp(next(RegisterActivity.class), "Ann", "Lee", "ann@example.com", "secret1");

        assertEquals(app.getString(R.string.login_register_completed), ShadowToast.getTextOfLatestToast());
        // Exactly one confirmation link was printed for the address at sign-up.
        assertEquals(1, mails("ann@example.com").size());
        LoginActivity login = next(LoginActivity.class);
        // The login screen opens with the new address already filled in.
        assertEquals("ann@example.com", ((EditText) login.findViewById(R.id.email)).getText().toString());
        logIn(login, "ann@example.com", "secret1");
        waitFor(() -> account() != null);
        // Logging in before confirming still stores an account, but with status "unconfirmed".
        assertEquals("unconfirmed", AccountManager.get(app).getUserData(account(), "status"));
    }

    @Test
    public void s5FacebookSignInGoesThroughConnectSocialToLogin() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.facebookLogin).performClick();
        // The Facebook path finishes asynchronously, so the test waits rather than asserting at
        // once.
        waitFor(() -> splash.isFinishing());

        LoginActivity login = next(LoginActivity.class);
        assertEquals("fb.user@localhost", login.getIntent().getStringExtra("extra_email"));
        waitFor(() -> login.isFinishing());
        assertEquals("fb.user@localhost", account().name);
        // The password handed to LoginActivity in extra_password is the one saved on the account.
        assertEquals(login.getIntent().getStringExtra("extra_password"), AccountManager.get(app).getPassword(account()));
        assertEquals("confirmed", AccountManager.get(app).getUserData(account(), "status"));
        next(MainActivity.class);
    }

    @Test
    public void s6GoogleSignInStopsAtTheUnreachableProfileThenConnectsTheProfile() throws Exception {
        // Puts a Google-type account on the device so the Google button has an account to sign in
        // with.
        shadowOf(AccountManager.get(app)).addAccount(new Account("gina@gmail.com", "com.google"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.googleLogin).performClick();
        // The profile request cannot be reached here, so it ends in connect_google_error and the
        // splash stays open.
        waitFor(() -> app.getString(R.string.connect_google_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(splash.isFinishing());

        // what people/me would answer: the flow goes on from UserProfileTask's callback
        splash.onSuccess("{\"id\":\"1122\",\"displayName\":\"Gina Rossi\",\"name\":{\"givenName\":\"Gina\","
                + "\"familyName\":\"Rossi\"},\"emails\":[{\"value\":\"gina@gmail.com\"}],"
                + "\"image\":{\"url\":\"https://lh3.googleusercontent.com/a/photo.jpg?sz=50\"}}");
        // Feeding the profile JSON to onSuccess resumes the flow, which ends by closing the
        // splash.
        waitFor(() -> splash.isFinishing());
        LoginActivity login = next(LoginActivity.class);
        waitFor(() -> login.isFinishing());
        assertEquals("gina@gmail.com", account().name);
        String pass = AccountManager.get(app).getPassword(account());
        // The contact is read back through the api2_base URL, built from the e-mail, the stored
        // password hash and the contact path.
        JSONObject me = new JSONObject(http("GET", app.getString(R.string.api2_base) + "gina@gmail.com/" + pass
                + "/contact/e/gina@gmail.com", null));
        assertEquals("lh3.googleusercontent.com/a/photo.jpg", me.getJSONObject("contact").getString("avatar"));
        next(MainActivity.class);
    }

    @Test
    public void s7TheMailedLinkConfirmsTheEmail() throws Exception {
        // The register screen is built directly, without the splash, and the LoginActivity it
        // starts is consumed on the next line.
        signUp(Robolectric.buildActivity(RegisterActivity.class).setup().get(), "Ann", "Lee", "ann@example.com", "secret1");
        next(LoginActivity.class);

        // The first link printed for the address is opened as an ACTION_VIEW intent, the way a
        // mail client would open it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(mails("ann@example.com").get(0)));
        // The manifest's intent filter must route this link to ConfirmEmailActivity.
        assertEquals(ConfirmEmailActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Robolectric.buildActivity(ConfirmEmailActivity.class, link).setup();
        waitFor(() -> app.getString(R.string.confirmation_email_completed).equals(ShadowToast.getTextOfLatestToast()));
        LoginActivity login = next(LoginActivity.class);
        // Login is the only screen started after confirming; nothing else follows it.
        assertNull(shadowOf(app).getNextStartedActivity());

        logIn(login, "ann@example.com", "secret1");
        waitFor(() -> account() != null);
        assertEquals("confirmed", AccountManager.get(app).getUserData(account(), "status"));
    }

    @Test
    public void s8ResendTheConfirmationMailFromTheStream() throws Exception {
        unconfirmedAccount("ann@example.com", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View warning = main.findViewById(R.id.warning_confirm);
        waitFor(() -> warning.getVisibility() == View.VISIBLE);
        // The warning opens a dialog; its neutral button asks for the mail to be sent again.
        warning.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> app.getString(R.string.resend_confirmation_email_completed).equals(ShadowToast.getTextOfLatestToast()));
        // Two links: the one from sign-up plus the one from the resend.
        assertEquals(2, mails("ann@example.com").size());
    }

    @Test
    public void s9TheStreamPicksUpTheConfirmedStatus() throws Exception {
        // The account is saved as unconfirmed; the test passes only once MainActivity rewrites the
        // status from the server.
        Account account = signIn(store, "ann@example.com", "secret1", "unconfirmed");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "confirmed".equals(AccountManager.get(app).getUserData(account, "status")));
        // Once confirmed, the record button shows and the confirmation warning is hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.bt_record).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.warning_confirm).getVisibility());
    }

    @Test
    public void s11LogOutRemovesTheAccountAndShowsSignIn() throws Exception {
        signIn(store, "ann@example.com", "secret1", "confirmed");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_settings).performClick();
        // Lets the settings fragment attach, so the logout view exists before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.logout).performClick();
        waitFor(() -> main.isFinishing());
        assertNull(account());
        SplashActivity splash = next(SplashActivity.class);
        assertFalse(splash.isFinishing());
    }

    // ---- rules and error paths the jobs rest on ------------------------------------------------------

    @Test
    public void aWrongPasswordIsRefusedAndStoresNoAccount() throws Exception {
        store.addUser("ann@example.com", "secret1", "Ann", "Lee");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, "ann@example.com", "secret2");
        // The login button is enabled again only when the refused request has ended, so it marks
        // the end of the wait.
        waitFor(() -> login.findViewById(R.id.login).isEnabled());
        assertEquals(app.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
        // A refused login also clears the password field.
        assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
        assertNull(account());
        assertFalse(login.isFinishing());
    }

    @Test
    public void theFormsRefuseEmptyAndMalformedFieldsBeforeAskingTheServer() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An empty password is caught on the device with a toast and no server call.
        logIn(login, "ann@example.com", "");
        assertEquals(app.getString(R.string.login_error_empty), ShadowToast.getTextOfLatestToast());
        // "ann@example" has no dot after the @ and is refused through an alert dialog, not a
        // toast.
        logIn(login, "ann@example", "secret1");
        assertEquals(app.getString(R.string.register_alert_error_invalid_email), latestAlertMessage());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        signUp(register, "Ann", "", "ann@example.com", "secret1");
        assertEquals(app.getString(R.string.register_error_empty), ShadowToast.getTextOfLatestToast());
        signUp(register, "Ann", "Lee", "ann.example.com", "secret1");
        assertEquals(app.getString(R.string.register_alert_error_invalid_email), latestAlertMessage());
        // "abcd" is refused with the invalid-password alert.
        signUp(register, "Ann", "Lee", "ann@example.com", "abcd");
        assertEquals(app.getString(R.string.register_alert_error_invalid_password), latestAlertMessage());
        // After the looper drains, none of the refused forms has started a screen, sent a mail or
        // created a user.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, mails("ann@example.com").size());
        assertNull(store.userId("ann@example.com"));
    }

    @Test
    public void signingUpTwiceWithOneAddressIsRefused() throws Exception {
        store.addUser("ann@example.com", "secret1", "Ann", "Lee");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        signUp(register, "Ann", "Lee", "ann@example.com", "secret2");
        assertFalse(register.isFinishing());
        // The server's own refusal text is shown as the toast, word for word.
        assertEquals("This e-mail address is already registered.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, mails("ann@example.com").size());
    }

    @Test
    public void anUnknownConfirmationTokenConfirmsNothing() throws Exception {
        signUp(Robolectric.buildActivity(RegisterActivity.class).setup().get(), "Ann", "Lee", "ann@example.com", "secret1");
        LoginActivity login = next(LoginActivity.class);
        // The last path segment is swapped, so a link ending "/abc123" would end "/wrongtoken"
        // instead.
        Intent wrong = new Intent(Intent.ACTION_VIEW, Uri.parse(mails("ann@example.com").get(0).replaceAll("[^/]+$", "wrongtoken")));
        ConfirmEmailActivity confirm = Robolectric.buildActivity(ConfirmEmailActivity.class, wrong).setup().get();
        waitFor(() -> app.getString(R.string.confirmation_email_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.dialog_failed_confirmation_message), latestAlertMessage());
        // On failure the confirm screen stays open with its alert and starts no other screen.
        assertFalse(confirm.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        logIn(login, "ann@example.com", "secret1");
        waitFor(() -> account() != null);
        // The failed link left the user unconfirmed on the server.
        assertEquals("unconfirmed", AccountManager.get(app).getUserData(account(), "status"));
    }

    @Test
    public void theConfirmScreenSendsAConfirmedUserToMainAndNoAccountToLoginOnce() throws Exception {
        // Built from the api_login base; the token is arbitrary, since an already confirmed user
        // is expected to go straight to Main.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.api_login)).buildUpon()
                .path("account/confirm/ann@example.com/anytoken").build());
        signIn(store, "ann@example.com", "secret1", "confirmed");
        ConfirmEmailActivity confirmed = Robolectric.buildActivity(ConfirmEmailActivity.class, link).setup().get();
        assertTrue(confirmed.isFinishing());
        next(MainActivity.class);
        AccountManager.get(app).removeAccountExplicitly(account());
        // Built with no intent and, after the line above, no account, so it is expected to send
        // the user to Login.
        ConfirmEmailActivity none = Robolectric.buildActivity(ConfirmEmailActivity.class).setup().get();
        assertTrue(none.isFinishing());
        next(LoginActivity.class);

        // After everything pending has run, neither screen has started a second activity or shown
        // a dialog, so each navigated once.
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aGoogleProfileWithoutEmailOrPictureEndsInTheLinkingError() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.googleLogin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A profile with no e-mails and no image must end in the linking error with no account
        // stored.
        splash.onSuccess("{\"id\":\"77\",\"displayName\":\"No Mail\"}");
        waitFor(() -> app.getString(R.string.connect_google_linking_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(splash.isFinishing());
        assertNull(account());
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** Fills in RegisterActivity and signs up, as S3 does; waits until the screen is done. */
    private static void signUp(RegisterActivity register, String first, String last, String email, String password)
            throws Exception {
        type(register, R.id.firstname, first);
        type(register, R.id.lastname, last);
        type(register, R.id.email, email);
        type(register, R.id.password, password);
        register.findViewById(R.id.register).performClick();
        // Either condition ends the wait: finishing means success, and a re-enabled register
        // button means refusal, so the helper returns in both cases.
        waitFor(() -> register.isFinishing() || register.findViewById(R.id.register).isEnabled());
    }

    /** A new user signed up and logged in, not yet confirmed (S3 then S4). */
    private void unconfirmedAccount(String email, String password) throws Exception {
        signUp(Robolectric.buildActivity(RegisterActivity.class).setup().get(), "Ann", "Lee", email, password);
        LoginActivity login = next(LoginActivity.class);
        logIn(login, email, password);
        waitFor(() -> login.isFinishing());
        // Takes the MainActivity start off the queue so later next() and getNextStartedActivity
        // checks do not see it.
        shadowOf(app).getNextStartedActivity();
    }

    /** Types into LoginActivity (a null e-mail keeps the one filled in) and taps log-in. */
    private static void logIn(Activity login, String email, String password) {
        if (email != null) type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.login).performClick();
    }

    /** The app's only account, or null. */
    private Account account() {
        // Returns only the first account of the app's type, since these tests expect at most one.
        Account[] accounts = AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length == 0 ? null : accounts[0];
    }

    private static CharSequence latestAlertMessage() {
        // Assumes the latest dialog is an AlertDialog; any other kind fails the cast.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage();
    }

    /** The confirmation links the stand-in server "mailed" to this address (it prints them). */
    private List<String> mails(String email) {
        List<String> links = new ArrayList<String>();
        // Pattern.quote keeps the dots in the address literal, and \S+ takes the link up to the
        // next whitespace. Matches come in print order, so get(0) is the earliest mail.
        Matcher m = Pattern.compile("stand-in mail to " + Pattern.quote(email) + ": confirm with (\\S+)").matcher(console);
        while (m.find()) links.add(m.group(1));
        return links;
    }

    /** The device's contacts, each {name, e-mail, number} (null: none). */
    private static void deviceContacts(String[]... contacts) {
        // Ids are the 1-based position as a string, restarting at 1 because setUp clears rows. The
        // provider is then registered under the contacts authority.
        for (String[] c : contacts) DeviceContacts.rows.add(new String[] {String.valueOf(DeviceContacts.rows.size() + 1), c[0], c[1], c[2]});
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    /** The device's contacts provider: contacts, their phone numbers and e-mails. */
    public static class DeviceContacts extends TestSupport.Provider {
        /**
         * Each row is {id, name, email, phone}, with null meaning the contact has none.
         */
        static final java.util.List<String[]> rows = new java.util.ArrayList<String[]>(); // id, name, email, phone

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String path = uri.getPath();
            // The contacts query returns every row with its id, its name and a null thumbnail.
            if (path.startsWith("/contacts")) {
                MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI});
                for (String[] r : rows) c.addRow(new Object[] {r[0], r[1], null});
                return c;
            }
            // Any path not starting with /contacts is treated as a data query: /data/phones gives
            // numbers and every other path gives e-mails.
            boolean phones = path.startsWith("/data/phones");
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Data.DATA1, ContactsContract.Data.DATA2});
            // Keeps only the row whose id equals args[0] and has the asked-for column set. Contact
            // 2 therefore yields no rows either way. DATA2 is always 1.
            for (String[] r : rows) if (r[0].equals(args[0]) && r[phones ? 3 : 2] != null) c.addRow(new Object[] {r[phones ? 3 : 2], 1});
            return c;
        }
    }
}
