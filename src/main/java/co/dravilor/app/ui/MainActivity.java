/*
 * Hosts the main tabbed screen for the first account of the app's account type. onCreate reads
 * that account, or sends the user to SplashActivity when none exists. It then wires four tab
 * labels to selectTab, which goes through showFragment (directly, or through showStream for the
 * stream tab) to swap the fragment in the container and recolour the tabs with markTab.
 * mCurrentTab and mCurrentFragment record what is shown, and the tab tag survives recreation
 * through the saved state. On every resume a background task fetches unread notices and shows a
 * capped count badge on the notices tab.
 */
package co.dravilor.app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import co.dravilor.app.Hub;
import co.dravilor.app.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Main screen: tabs for the stream, contacts, notices and settings.
 */
public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";

    /**
     * Account type used to look up the stored account; the first match supplies the id and
     * password that NoticesCountFetcher puts in its URL.
     */
    private static final String ACCOUNT_TYPE = "co.dravilor.app.sync";
    /**
     * Intent extra carrying a hub id to open in the main stream; it is read both at creation and
     * in onNewIntent.
     */
    private static final String EXTRA_HUB = "extra_hub";
    /**
     * Bundle key for the current tab tag, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String STATE_TAB = "tab";

    private Account mAccount;
    private String mAccountId;
    private String mAccountPass;

    /**
     * Set by showFragment and on restore; switchHub forwards only when this holds a
     * StreamListFragment.
     */
    public Fragment mCurrentFragment;
    /**
     * Walkthrough flag, set to true by startWt; this class never clears it.
     */
    public boolean mWt = false;
    private String mCurrentTab;

    private TextView mTabStream;
    private TextView mTabContacts;
    private TextView mTabNotices;
    private TextView mTabSettings;
    private TextView txtNoticesCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If several accounts of the type exist, only the first is used.
        if (AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE).length > 0) {
            mAccount = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE)[0];
            mAccountId = mAccount.name;
            mAccountPass = AccountManager.get(this).getPassword(mAccount);
        } else {
            // No session: back to the login screen
            Intent login = new Intent(this, SplashActivity.class);
            // CLEAR_TOP removes any activities above an existing SplashActivity; the finish and
            // return below keep the rest of onCreate from running without an account.
            login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(login);
            finish();
            return;
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        setContentView(R.layout.activity_main);

        mTabStream = (TextView) findViewById(R.id.tab_stream);
        mTabContacts = (TextView) findViewById(R.id.tab_contacts);
        mTabNotices = (TextView) findViewById(R.id.tab_notices);
        mTabSettings = (TextView) findViewById(R.id.tab_settings);
        txtNoticesCount = (TextView) findViewById(R.id.notices_count);
        // The badge stays hidden until loadNoticesCounts finds at least one unread notice.
        txtNoticesCount.setVisibility(View.INVISIBLE);

        mTabStream.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                selectTab("stream");
            }
        });
        mTabContacts.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                selectTab("contacts");
            }
        });
        mTabNotices.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                selectTab("notices");
            }
        });
        mTabSettings.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                selectTab("settings");
            }
        });

        // The fragment manager restores the fragment, so only the tab highlight is redone here. A
        // new fragment is built only when the container is empty, which avoids stacking a second
        // fragment over the restored one.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_TAB) != null) {
            // The fragment manager has restored the fragment itself
            mCurrentTab = savedInstanceState.getString(STATE_TAB);
            mCurrentFragment = getFragmentManager().findFragmentById(R.id.container);
            markTab(mCurrentTab);
            if (mCurrentFragment == null) {
                selectTab(mCurrentTab);
            }
        } else {
            // Fresh start: open the main stream on the hub from the intent; showStream ignores a
            // null or empty hub id.
            showStream("main", getIntent().getStringExtra(EXTRA_HUB));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent rather than the one that
        // created the activity.
        setIntent(intent);
        // Without the hub extra, whatever tab is showing is kept.
        if (intent.hasExtra(EXTRA_HUB)) {
            showStream("main", intent.getStringExtra(EXTRA_HUB));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running on every resume refreshes the badge after the user returns from other screens.
        loadNoticesCounts();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The stored tag lets onCreate re-mark the right tab after recreation.
        outState.putString(STATE_TAB, mCurrentTab);
    }

    /**
     * Shows the tab "stream", "contacts", "notices" or "settings".
     */
    public void selectTab(String tag) {
        // Any tag other than these three, "stream" included, falls back to the main stream with no
        // hub; every call builds a new fragment, even for the tab already shown.
        if (tag.equals("contacts")) {
            showFragment(tag, new ContactsListFragment());
        } else if (tag.equals("notices")) {
            showFragment(tag, new ActivityListFragment());
        } else if (tag.equals("settings")) {
            showFragment(tag, new AccountSettingsFragment());
        } else {
            showStream("main", null);
        }
    }

    /**
     * Switches the stream shown in the stream tab (called from StreamHubsFragment).
     */
    public void switchHub(String stream, Hub hub) {
        // Calls made while another tab is showing are ignored.
        if (mCurrentFragment instanceof StreamListFragment) {
            ((StreamListFragment) mCurrentFragment).switchHub(stream, hub);
        }
    }

    /**
     * Starts the walkthrough: the messages stream shows the first hint.
     */
    public void startWt() {
        mWt = true;
        showStream("messages", null);
    }

    /**
     * Fetches the first page of unread notices and shows their count on the notices tab.
     */
    public void loadNoticesCounts() {
        // mAccount is set only in onCreate, so without an account no request is made.
        if (mAccount != null) {
            new NoticesCountFetcher(getString(R.string.api5_base)).execute();
        }
    }

    /**
     * Removes the account and goes back to the login screen.
     */
    public void logout() {
        // Removal runs asynchronously; with a null handler the callback runs on the main thread
        // after it finishes, then opens SplashActivity with an EXIT extra of true and finishes
        // this activity.
        AccountManager.get(this).removeAccount(mAccount, new AccountManagerCallback<Boolean>() {
            @Override
            public void run(AccountManagerFuture<Boolean> future) {
                Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
                finish();
            }
        }, null);
    }

    /**
     * For example, showStream("main", "") gives arguments holding only stream=main, while a
     * non-empty hub id adds "hub"; the fragment always goes under the "stream" tab.
     */
    private void showStream(String stream, String hubId) {
        Fragment fragment = new StreamListFragment();
        Bundle args = new Bundle();
        args.putString("stream", stream);
        if (hubId != null && !hubId.equals("")) {
            args.putString("hub", hubId);
        }
        fragment.setArguments(args);
        showFragment("stream", fragment);
    }

    /**
     * The fields are updated before the transaction so switchHub and onSaveInstanceState see the
     * new fragment at once. replace removes whatever fragment held the container, and commit runs
     * the swap asynchronously.
     */
    private void showFragment(String tag, Fragment fragment) {
        mCurrentTab = tag;
        mCurrentFragment = fragment;
        markTab(tag);
        FragmentTransaction t = getFragmentManager().beginTransaction();
        t.replace(R.id.container, mCurrentFragment);
        t.commit();
    }

    private void markTab(String tag) {
        // tabs and tags are parallel arrays, so tabs[i] belongs to tags[i]. Exactly one tab is
        // selected when the tag is one of the four, and none otherwise.
        TextView[] tabs = { mTabStream, mTabContacts, mTabNotices, mTabSettings };
        String[] tags = { "stream", "contacts", "notices", "settings" };
        for (int i = 0; i < tabs.length; i++) {
            boolean selected = tags[i].equals(tag);
            tabs[i].setSelected(selected);
            tabs[i].setBackgroundResource(selected ? R.drawable.bt_tab_top_red : R.drawable.bt_tab_top_gray);
            tabs[i].setTextColor(getResources().getColorStateList(selected ? R.color.bt_tab_red : R.color.bt_tab_gray));
        }
    }

    /**
     * Reads the activity's account fields; result stays "" on any network error, and onPostExecute
     * then fails to parse it and only logs.
     */
    class NoticesCountFetcher extends AsyncTask<Void, Void, Void> {
        InputStream is = null;
        String result = "";
        String mApiBase;

        public NoticesCountFetcher(String base) {
            super();
            mApiBase = base;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The account id and password are path segments of the request URL.
            String apiCall = mApiBase + mAccountId + "/" + mAccountPass + "/activity/unread/p/1/i/10";
            // The password segment is replaced with *** before logging.
            Log.e(TAG, "API Call  " + apiCall.replace("/" + mAccountPass + "/", "/***/"));
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(apiCall);
            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();

                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // Each line gets "\n" appended, which the JSON parser treats as whitespace.
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                result = sb.toString();
            } catch (Exception e) {
                Log.e(TAG, "Error in http connection " + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The activity may be finishing by the time the request returns, and its views are
            // then left alone.
            if (isFinishing()) {
                return;
            }
            try {
                // Expects a top-level "notice" array; a missing key throws, is caught below, and
                // leaves the badge as it was.
                int count = new JSONObject(result).getJSONArray("notice").length();
                if (count > 0) {
                    // Counts of 10 or more are capped in the label: 3 shows "3", 10 shows "9+".
                    txtNoticesCount.setText(count >= 10 ? "9+" : Integer.toString(count));
                    txtNoticesCount.setVisibility(View.VISIBLE);
                } else {
                    txtNoticesCount.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error parsing data " + e.toString());
            }
        }
    }
}
