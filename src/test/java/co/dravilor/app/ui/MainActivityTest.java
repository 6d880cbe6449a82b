/*
 * Checks MainActivity's tab bar while a confirmed account is present. Each tab click must swap
 * mCurrentFragment to that tab's fragment class, and that fragment must be the one in
 * R.id.container. startWt then sets mWt and switches the stream fragment to "messages".
 */
package co.dravilor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;

import co.dravilor.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs before each test so MainActivity opens with a stored, confirmed user instead of sending
     * the user to sign in.
     */
    @Before
    public void addAccount() {
        Application app = RuntimeEnvironment.getApplication();
        AccountManager am = AccountManager.get(app);
        Account account = new Account("user@example.com", "co.dravilor.app.sync");
        shadowOf(am).addAccount(account);
        am.setPassword(account, "secret");
        am.setUserData(account, "status", "confirmed");
    }

    @Test
    public void tabsSwitchFragments() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The stream is the starting tab once the looper has run.
        assertTrue(activity.mCurrentFragment instanceof StreamListFragment);

        clickTab(activity, R.id.tab_contacts);
        assertTrue(activity.mCurrentFragment instanceof ContactsListFragment);

        clickTab(activity, R.id.tab_notices);
        assertTrue(activity.mCurrentFragment instanceof ActivityListFragment);

        clickTab(activity, R.id.tab_settings);
        assertTrue(activity.mCurrentFragment instanceof AccountSettingsFragment);

        clickTab(activity, R.id.tab_stream);
        assertTrue(activity.mCurrentFragment instanceof StreamListFragment);

        // After startWt and a looper pass, the current stream fragment shows the "messages"
        // stream.
        activity.startWt();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.mWt);
        assertEquals("messages", ((StreamListFragment) activity.mCurrentFragment).mStream);
    }

    /**
     * Idles after the click so the fragment transaction commits before the field is compared with
     * the container's fragment.
     */
    private void clickTab(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity.mCurrentFragment, activity.getFragmentManager().findFragmentById(R.id.container));
    }
}
