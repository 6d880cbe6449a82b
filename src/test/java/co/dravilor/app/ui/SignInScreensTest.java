/*
 * Robolectric tests of the sign-in flow, each starting from an empty TestSupport server. One test
 * follows e-mail sign-up from the splash screen to a register confirmation and a pre-filled login.
 * Another logs an existing user in from ConfirmEmailActivity and checks the device account it
 * creates. The third signs in, lets the splash screen start AddressBookUploaderService, and checks
 * the contact that DeviceContacts supplies reaches the server.
 */
package co.dravilor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.EditText;

import co.dravilor.app.AddressBookUploaderService;
import co.dravilor.app.R;
import co.dravilor.app.TestSupport;
import co.dravilor.app.sync.LoginActivity;
import co.dravilor.standin.Store;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The new screens the sign-in screens open: RegisterActivity, LoginActivity, AddressBookUploaderService. */
@RunWith(RobolectricTestRunner.class)
public class SignInScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void emailLoginOpensRegisterWhichTellsToConfirm() throws Exception {
        // A new server per test; each later check reads this store.
        Store store = TestSupport.server();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.emailLogin).performClick();

        final RegisterActivity register = TestSupport.next(RegisterActivity.class);
        TestSupport.type(register, R.id.firstname, "Ann");
        TestSupport.type(register, R.id.lastname, "Lee");
        TestSupport.type(register, R.id.email, "ann@example.com");
        TestSupport.type(register, R.id.password, "secret");
        register.findViewById(R.id.register).performClick();
        // The register request finishes some time after the click, so the test waits for the
        // screen to finish before checking its effects.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return register.isFinishing();
            }
        });

        assertEquals(app.getString(R.string.login_register_completed), ShadowToast.getTextOfLatestToast());
        // The sign-up left a confirmation link on the server for the new address.
        assertNotNull(store.confirmLink("ann@example.com"));
        // The login screen that follows already holds the address just registered.
        LoginActivity login = TestSupport.next(LoginActivity.class);
        assertEquals("ann@example.com", ((EditText) login.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void confirmWithoutAccountOpensLoginWhichCreatesTheAccount() throws Exception {
        Store store = TestSupport.server();
        store.addUser("bob@example.com", "secret", "Bob", "Doe");
        // No account exists on the device, so the confirm screen is expected to hand over to
        // LoginActivity.
        Robolectric.buildActivity(ConfirmEmailActivity.class).setup();

        final LoginActivity login = TestSupport.next(LoginActivity.class);
        TestSupport.type(login, R.id.email, "bob@example.com");
        TestSupport.type(login, R.id.password, "secret");
        login.findViewById(R.id.login).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });

        AccountManager manager = AccountManager.get(app);
        Account[] accounts = manager.getAccountsByType(TestSupport.ACCOUNT_TYPE);
        // Exactly one account of the app's type, named after the address.
        assertEquals(1, accounts.length);
        assertEquals("bob@example.com", accounts[0].name);
        // The stored password is the SHA-1 hash, not the plain password.
        assertEquals(Store.sha1("secret"), manager.getPassword(accounts[0]));
        assertEquals("confirmed", manager.getUserData(accounts[0], "status"));
        // Once the account exists, MainActivity is the next screen started.
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void autoLoginStartsTheAddressBookUpload() throws Exception {
        final Store store = TestSupport.server();
        TestSupport.signIn(store, "carl@example.com", "secret", "confirmed");
        // Registers DeviceContacts under the system contacts authority, so the app's contact
        // queries reach it.
        Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.buildActivity(SplashActivity.class).setup();

        // Robolectric only records the service start, so the test builds the service from that
        // intent and starts it itself (flags 0, start id 1).
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AddressBookUploaderService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(AddressBookUploaderService.class, started).create().startCommand(0, 1);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The upload happens after the start, so the test waits until the server holds at
                // least one contact.
                return store.contacts("carl@example.com").length() > 0;
            }
        });

        JSONObject sent = store.contacts("carl@example.com").getJSONObject(0);
        assertEquals("Dana Roe", sent.getString("name"));
        assertEquals("dana@example.com", sent.getString("email"));
        assertEquals("+15550100", sent.getString("phone"));
    }

    /** The device's contacts: one person with an e-mail and a number. */
    public static class DeviceContacts extends TestSupport.Provider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String path = uri.getPath();
            MatrixCursor c;
            // Paths ending in /phones or /emails are the data URIs for numbers and addresses;
            // data1 holds the value and data2 its type (2 is mobile for a phone, 1 is home for an
            // e-mail).
            if (path.endsWith("/phones")) {
                c = new MatrixCursor(new String[] { "data1", "data2" });
                c.addRow(new Object[] { "+15550100", 2 });
            } else if (path.endsWith("/emails")) {
                c = new MatrixCursor(new String[] { "data1", "data2" });
                c.addRow(new Object[] { "dana@example.com", 1 });
            } else {
                // Any other path is treated as the contact list: one contact with _id 1 and no
                // photo.
                c = new MatrixCursor(new String[] { "_id", "display_name", "photo_thumb_uri" });
                c.addRow(new Object[] { 1, "Dana Roe", null });
            }
            return c;
        }
    }
}
