/*
 * Shows a user's name, avatar and about text in a dialog, using data fetched from a JSON web API.
 * onCreateView reads the first sync account's name and password from AccountManager, binds the
 * views and reads the id, email and vanity arguments. When an id is present it starts a
 * UserFetcher. The fetcher builds a request path and reads the response body into a string in the
 * background. Back on the UI thread it parses a "contact" or "user" object into a fresh User and
 * calls populateUser to fill the views.
 */
package co.dravilor.app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import co.dravilor.app.R;
import co.dravilor.app.User;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ProfileAboutFragment extends DialogFragment {
    private static final String TAG = "ProfileAboutFragment";
    private TextView txtName;
    private ImageView imgAvatar;
    private ImageView btnAvatar;
    public String mUserId;
    public String mVanity;
    public String mEmail;
    private DisplayImageOptions mAvatarDisplayOptions;
    private TextView txtAbout;
    private Account mAccount;
    /**
     * Static, so it is shared by every instance and read directly by UserFetcher both to build the
     * path and to pick the JSON key.
     */
    public static String mAccountId;
    private String mAccountPass;
    protected ImageLoader mImageLoader = ImageLoader.getInstance();

    /**
     * Replaced wholesale by onPostExecute once a response parses, so holders of the old reference
     * keep the empty user.
     */
    public User mUser = new User();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {


        // Runs before any fetch starts so the display options already exist when populateUser
        // passes them to the image loader.
        initImageLoader();

        View view = inflater.inflate(R.layout.fragment_profile_about,
                container);

        // Only the first account of this type is used. With none, mAccountPass stays null, so the
        // fetcher takes the public "u/" path even if mAccountId kept an earlier value.
        if (AccountManager.get(getActivity()).getAccountsByType(
                "co.dravilor.app.sync").length > 0) {
            mAccount = AccountManager.get(getActivity()).getAccountsByType(
                    "co.dravilor.app.sync")[0];
            mAccountId = mAccount.name;
            mAccountPass = AccountManager.get(getActivity()).getPassword(
                    mAccount);

        }

        imgAvatar = (ImageView) view.findViewById(R.id.avatar);
        btnAvatar = (ImageView) view.findViewById(R.id.bt_avatar);
        txtName = (TextView) view.findViewById(R.id.user_name);
        txtAbout = (TextView) view.findViewById(R.id.user_about);

        btnAvatar.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // Clicks do nothing until a fetch sets a non-empty avatar, which onPostExecute
                // skips when the server returns the default avatar path.
                if (!mUser.getAvatar().equals("")) {
                    Intent intent = new Intent(v.getContext(),
                            FullImageActivity.class);
                    intent.putExtra("extra_url", mUser.getAvatar());
                    startActivity(intent);
                }
            }
        });

        // The fragment must be created with an arguments Bundle; any of the three keys may be
        // absent and read as null.
        mUserId = getArguments().getString("id");
        mEmail = getArguments().getString("email");
        mVanity = getArguments().getString("vanity");
        
        //Removes the dialog title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Only an id starts a fetch here, so a dialog given just an email or vanity shows the
        // empty layout.
        if (mUserId != null) {
            new UserFetcher(getActivity().getString(R.string.api2_base)).execute();
        }


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        System.gc();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initImageLoader() {
        // Shows the default avatar while loading or for an empty URI and the error avatar on
        // failure. It caches in memory and on disk and fades images in over 300 ms.
        mAvatarDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.im_default_avatar)
                .showImageForEmptyUri(R.drawable.im_default_avatar)
                .showImageOnFail(R.drawable.im_error_avatar)
                .cacheInMemory(true).cacheOnDisc(true)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .resetViewBeforeLoading(true).build();

    }

    @SuppressLint("DefaultLocale")
    public void populateUser() {
        // Falls back to the vanity name when no display name was set; must run on the UI thread
        // after the views are bound.
        if (!mUser.getName().equals("")) {
            txtName.setText(mUser.getName());
        } else {
            txtName.setText(mUser.getVanity());
        }
        mImageLoader.displayImage(mUser.getAvatar(), imgAvatar,
                mAvatarDisplayOptions);
        txtAbout.setText(mUser.getAbout());
        txtAbout.setMovementMethod(new ScrollingMovementMethod());
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getActivity().getResources()
                .getDisplayMetrics();
        // Scales by the physical horizontal dpi over the 160 baseline rather than the logical
        // density. For example, with xdpi 320, 10 dp gives 20 px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * The stream and result fields carry the response from doInBackground to onPostExecute; result
     * stays empty if the request or read fails.
     */
    class UserFetcher extends AsyncTask<Integer, String, Void> {

        String mApiBase;
        InputStream is = null;
        String result = "";
        String mUserEmail;

        public UserFetcher(String apiBase) {
            this.mApiBase = apiBase;
            mUserEmail = null;
        }

        /**
         * An email given here is appended as is and takes precedence over the fragment's id, email
         * and vanity.
         */
        public UserFetcher(String apiBase, String email) {
            this.mApiBase = apiBase;
            this.mUserEmail = email;
        }

        @SuppressLint("NewApi")
        @Override
        protected Void doInBackground(Integer... arg0) {
            // The path is base, then either account/password/contact/ or u/, then a selector. For
            // example, id "42" with no account gives base + "u/i/42".
            String apiCall = mApiBase;
            if (mAccountId != null && mAccountPass != null) {
                apiCall += mAccountId + "/" + mAccountPass + "/contact/";
            } else {
                apiCall += "u/";
            }
            if (mUserEmail != null) {
                apiCall += "e/" + mUserEmail;

            } else if (mUserId != null) {
                apiCall += "i/" + mUserId;
            } else if (mEmail != null) {

                try {
                    apiCall += "e/" + URLEncoder.encode(mEmail, "utf-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                    if (mVanity != null) {
                        apiCall += "v/" + mVanity;
                    } else {
                        cancel(true);
                    }
                }

            } else if (mVanity != null) {
                apiCall += "v/" + mVanity;
            }

            // the account password is part of the URL, keep it out of the log
            String loggedCall = apiCall;
            // An empty password is skipped because replacing the empty string would insert the
            // mask between every character.
            if (mAccountPass != null && !mAccountPass.isEmpty()) {
                loggedCall = apiCall.replace(mAccountPass, "****");
            }
            Log.e(TAG, "API Call  " + loggedCall);

            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(apiCall);

            try {
                // A connection failure is only logged; the stream stays null, the read below then
                // fails and is logged, and result stays empty.
                HttpResponse response = httpclient.execute(httpget);
                HttpEntity entity = response.getEntity();

                is = entity.getContent();
            } catch (Exception e) {
                Log.e(TAG, "Error in http connection " + e.toString());
            }

            // convert response to string
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();

                String line = null;
                // readLine strips line terminators, so a newline is re-added after each line.
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                is.close();

                result = sb.toString();
            } catch (Exception e) {
                Log.e(TAG, "Error converting result " + e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void garbage) {

            // The fragment may have been detached while the request ran, and getActivity would
            // then return null in the parsing below.
            if (!isAdded()) {
                return;
            }

            // parse json data
            try {
                // An empty or malformed body throws here and is caught below, leaving the views as
                // they were.
                JSONObject jObject = new JSONObject(result);
                JSONObject data;
                String response;
                // Picks the key matching the path branch chosen in doInBackground: the account
                // path returns "contact", the public one "user".
                if (mAccountId != null && mAccountPass != null) {
                    response = "contact";
                } else {
                    response = "user";
                }
                data = jObject.getJSONObject(response);

                if (data != null) {

                    String id = data.getString("id");
                    String name = data.getString("name");
                    String firstName = data.getString("firstname");
                    String lastName = data.getString("lastname");
                    String email = null;
                    if (data.has("email")) {
                        email = data.getString("email");
                    }

                    // The API returns a relative avatar path, so the prefix is prepended. The
                    // check below compares against the prefixed default path so that the default
                    // avatar is never stored.
                    String avatar = getActivity().getString(
                            R.string.prefix_http)
                            + data.getString("avatar");

                    String vanity = data.getString("vanity");
                    String following = null;
                    if (data.has("following")) {
                        following = data.getString("following");
                    }
                    String countPosts = data.getString("count_posts");
                    String countFollowing = data.getString("count_following");
                    String countFollowers = data.getString("count_followers");
                    String blocked = data.getString("blocked");
                    String about = data.getString("about");

                    mUser = new User();
                    mUser.setId(id);
                    // getString turns a JSON null into the text "null", so each optional field is
                    // compared against that literal.
                    if (!name.equals("null")) {
                        mUser.setName(name);
                    }
                    if (!firstName.equals("null")) {
                        mUser.setFirstName(firstName);
                    }
                    if (!lastName.equals("null")) {
                        mUser.setLastName(lastName);
                    }
                    if (email != null) {
                        mUser.setEmail(email);
                    }
                    if (!avatar.equals(getActivity().getString(
                            R.string.prefix_http)
                            + getActivity().getString(
                                    R.string.default_avatar))) {
                        mUser.setAvatar(avatar);
                    }
                    mUser.setVanity(vanity);
                    if (following != null) {
                        mUser.setFollowing(following);
                    }
                    // Null counts become 0, while non-numeric text throws NumberFormatException,
                    // which aborts the whole update.
                    if (!countPosts.equals("null")) {
                        mUser.setCountPosts(Integer.parseInt(countPosts));
                    } else {
                        mUser.setCountPosts(0);
                    }
                    if (!countFollowing.equals("null")) {
                        mUser.setCountFollowing(Integer
                                .parseInt(countFollowing));
                    } else {
                        mUser.setCountFollowing(0);
                    }
                    if (!countFollowers.equals("null")) {
                        mUser.setCountFollowers(Integer
                                .parseInt(countFollowers));
                    } else {
                        mUser.setCountFollowers(0);
                    }
                    // A null blocked value leaves the field at whatever the new User starts with.
                    if (!blocked.equals("null")) {
                        mUser.blocked = Integer.parseInt(blocked);
                    }
                    if (!about.equals("null")) {
                        mUser.setAbout(about);
                    }
                    // Reached only when every required key was present and every number parsed, so
                    // the views never show a half-filled user.
                    populateUser();

                }

            } catch (Exception e) {
                // Any missing key, such as "vanity" or "about", lands here and the dialog keeps
                // its previous content.
                Log.e(TAG, "Error parsing data " + e.toString());
            }

        }

    };

}
