package co.dravilor.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import java.net.BindException;
import java.util.concurrent.Callable;

import co.dravilor.standin.StandInServer;
import co.dravilor.standin.Store;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the stand-in server, a signed-in account, and waiting for the app's background work. */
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

    /** Runs the main looper until the condition holds, while the app's AsyncTasks work; fails after 15 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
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

    /** The next activity the app started, created and resumed as Android would. */
    public static <T extends Activity> T next(Class<T> type) throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
