/*
 * Shows a dialog for reading or editing a post's synopsis. onCreateView reads the first sync
 * account's name and password and the fragment arguments "id", "owner" and "synopsis", then wires
 * up the view. When an id is given it starts PostFetcher, whose parsed result replaces the text
 * field's contents through populateData. Pressing OK goes through save, which either hands the
 * text to CameraActivity, posts it with UpdatePostSynopsis, or simply closes the dialog. Both
 * background tasks build their URLs from the shared account fields and mPostId, parse the same
 * post JSON shape into mPost, and touch the UI only while the fragment is still added.
 */
package co.dravilor.app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.dravilor.app.Post;
import co.dravilor.app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SynopsisFragment extends DialogFragment {

    private static final String TAG = "SynopsisFragment";
    private TextView txtTitle;
    private EditText txtSynopsis;
    private ImageView btnCancel;
    private ImageView btnOk;

    /**
     * These are filled only when an account of the sync type exists. Otherwise mAccountPass stays
     * null, and string concatenation in the tasks writes the text "null" in its place.
     */
    private Account mAccount;
    public Post mPost;
    /**
     * This field is static, so one value is shared by every instance and outlives a single dialog.
     * Both tasks read it when they build their URLs.
     */
    public static String mAccountId;
    private String mAccountPass;
    /**
     * An empty id means there is no post to load. No fetch runs, and an owner's title and hint
     * keep their layout values.
     */
    public String mPostId = "";
    public boolean mOwner = true;           //If the logged in user owns the post
    /**
     * This is the initial text from the caller. It is shown only if it is not blank after
     * trimming.
     */
    public String mSynopsis = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

        // Only the first account of this type is used, even if several exist.
        if (AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync").length > 0) {
            mAccount = AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync")[0];
            mAccountId = mAccount.name;
            mAccountPass = AccountManager.get(getActivity()).getPassword(mAccount);
        }

        if (getArguments() != null) {
            // A missing "id" or "owner" argument falls back to an empty id and owner access. A
            // null "synopsis" leaves the empty default in place.
            mPostId = getArguments().getString("id", "");
            mOwner = getArguments().getBoolean("owner", true);
            if (getArguments().getString("synopsis") != null)
                mSynopsis = getArguments().getString("synopsis");
        }

        // The title feature must be requested before the dialog's content view is installed, which
        // DialogFragment does after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);


        // The dialog resizes when the soft keyboard opens, so the edit field stays visible above
        // it.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        v = inflater.inflate(R.layout.fragment_synopsis, container);

        txtTitle = (TextView) v.findViewById(R.id.title);
        txtSynopsis = (EditText) v.findViewById(R.id.synopsis);
        btnCancel = (ImageView) v.findViewById(R.id.cancel);
        btnOk = (ImageView) v.findViewById(R.id.ok);

        if (!mOwner) {
            txtTitle.setText(getString(R.string.synopsis));
            txtSynopsis.setHint(getString(R.string.synopsis_hint_public));
            // Removing the key listener blocks keyboard input, so a non-owner can read the text
            // but cannot change it.
            txtSynopsis.setKeyListener(null);
        } else {
            // An owner with no post id, meaning a new post, keeps the layout's own title and hint.
            if (!mPostId.equals("")) {
                txtTitle.setText(getString(R.string.synopsis));
                txtSynopsis.setHint(getString(R.string.synopsis_hint));
            }
        }


        // The fetch only starts here. Its result arrives later on the UI thread, after the
        // argument synopsis below has been set, so a non-empty server synopsis overwrites the
        // caller's text.
        if (!mPostId.equals("")) {
            new PostFetcher(getString(R.string.api5_base)).execute();
        }

        // For example, a synopsis of "   " trims to empty and leaves the field on its hint.
        if (!mSynopsis.trim().isEmpty()) {
            txtSynopsis.setText(mSynopsis);
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        return v;
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
        // This only asks the runtime to collect garbage after the dialog leaves the foreground.
        // The call may do nothing.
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

    /**
     * PostFetcher.onPostExecute calls this once mPost is built. An empty server synopsis leaves
     * whatever the field already holds, such as the argument text.
     */
    public void populateData() {
        if (!mPost.getSynopsis().equals("")) {
            txtSynopsis.setText(mPost.getSynopsis());
        }
    }

    public void cancel() {
        dismiss();
    }

    public void save() {
        Log.d(TAG, "Save Synopsis");
        // The host activity is recognised by its simple class name, and the cast below depends on
        // that name being CameraActivity.
        if (getActivity().getClass().getSimpleName().equals("CameraActivity")) {
            // Blank input is not copied, so CameraActivity keeps any synopsis it already had while
            // the dialog still closes.
            if (!txtSynopsis.getText().toString().trim().isEmpty()) {
                ((CameraActivity) getActivity()).mSynopsis = txtSynopsis.getText().toString().trim();
            }
            dismiss();
        } else {
            // Here the dialog does not close right away. UpdatePostSynopsis dismisses it only
            // after the server's response parses. A non-owner's OK just closes it.
            if (mOwner) {
                new UpdatePostSynopsis(getString(R.string.api5_base), txtSynopsis.getText().toString().trim()).execute();
            } else dismiss();
        }
    }

    /**
     * Loads one post with a GET. doInBackground stores the raw response body in result, and
     * onPostExecute parses it on the UI thread. The execute parameters are ignored, because
     * everything comes from the constructor and the enclosing fragment's fields.
     */
    class PostFetcher extends AsyncTask<String, String, Void> {
        String baseApiUrl;
        InputStream is = null;
        String result = "";


        public PostFetcher(String baseApiUrl) {
            this.baseApiUrl = baseApiUrl;
        }

        protected Void doInBackground(String... params) {

            // The URL shape is base + account name + "/" + password + "/post/" + id, for example
            // base + "<name>/<password>/post/42".
            String url_select = baseApiUrl + mAccountId + "/" + mAccountPass + "/post/" + mPostId;
            // The password is masked in the log
            Log.e(TAG, "API Call  " + baseApiUrl + mAccountId + "/****/post/" + mPostId);

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url_select);

            try {
                // Any failure here is only logged, and is then stays null.
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();
            } catch (Exception e) {
                Log.e(TAG, "Error in http connection " + e.toString());
            }

            // Convert response to string using String Builder
            try {
                // If the request failed, is is null and building the reader throws. The catch
                // below logs it and result stays "", so the JSON parse later fails too.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sBuilder = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so each line gets a "\n" added back.
                    sBuilder.append(line + "\n");
                }

                is.close();

                result = sBuilder.toString();

            } catch (Exception e) {
                Log.e(TAG, "Error converting result " + e.toString());
            }

            return null;
        }

        protected void onPostExecute(final Void v) {
            // After detach, getActivity() returns null, and the parsing below calls
            // getActivity().getString for the URL prefix.
            if (!isAdded()) {
                // Do not update if the fragment has not been added first
                return;
            } else {
                try {

                    // Parse JSON
                    JSONObject jObject = new JSONObject(result);
                    // The response must be an object holding a "post" array whose first element is
                    // the post. An empty result, a missing key or an empty array throws and is
                    // logged, and populateData is not reached.
                    JSONArray json = jObject.getJSONArray("post");
                    JSONObject jsonData = null;

                    if (json != null) {
                        jsonData = json.getJSONObject(0);

                        // Get values from server
                        String dId = jsonData.getString("id");
                        // Preview and url come back from the server without the prefix_http string
                        // resource, which is put in front of each here.
                        String dPreview = getActivity().getString(R.string.prefix_http) + jsonData.getString("preview");
                        String dUrl = getActivity().getString(R.string.prefix_http) + jsonData.getString("url");
                        String dDuration = jsonData.getString("duration");
                        String dDateAdded = jsonData.getString("added");
                        String dUserId = jsonData.getString("user");
                        String dDateAddedTimestamp = jsonData.getString("addedtimestamp");
                        String dDateModifiedTimestamp = jsonData.getString("modifiedtimestamp");
                        String dServerTimestamp = jsonData.getString("servertimestamp");
                        String dUps = jsonData.getString("ups");
                        String dUpped = jsonData.getString("upped");
                        String dReposts = jsonData.getString("reposts");
                        String dReposted = jsonData.getString("reposted");
                        String dComments = jsonData.getString("comments");
                        String dTarget = jsonData.getString("target");
                        String dParent = jsonData.getString("parent");
                        String dVanity = jsonData.getString("vanity");
                        String dViews = jsonData.getString("views");
                        String dIndex = jsonData.getString("index");
                        String dSynopsis = jsonData.getString("synopsis");
                        String dTranscript = jsonData.getString("transcript");
                        String dHub = jsonData.getString("hub");

                        // Create post object
                        mPost = new Post();
                        mPost.setId(dId);
                        mPost.setPreview(dPreview);
                        mPost.setUrl(dUrl);
                        mPost.setDuration(dDuration);
                        mPost.setDateAdded(dDateAdded);
                        mPost.setUserId(dUserId);
                        mPost.setDateAddedTimestamp(dDateAddedTimestamp);
                        mPost.setDateModifiedTimestamp(dDateModifiedTimestamp);
                        mPost.setServerTimestamp(dServerTimestamp);

                        // A JSON null is returned by getString as the text "null". For the five
                        // counters that text maps to 0 before Integer.parseInt can see it.
                        if (!dUps.equals("null")) {
                            mPost.setUps(Integer.parseInt(dUps));
                        } else {
                            mPost.setUps(0);
                        }

                        if (!dUpped.equals("null")) {
                            mPost.setUpped(Integer.parseInt(dUpped));
                        } else {
                            mPost.setUpped(0);
                        }

                        if (!dReposts.equals("null")) {
                            mPost.setReposts(Integer.parseInt(dReposts));
                        } else {
                            mPost.setReposts(0);
                        }

                        if (!dReposted.equals("null")) {
                            mPost.setReposted(Integer.parseInt(dReposted));
                        } else {
                            mPost.setReposted(0);
                        }

                        if (!dComments.equals("null")) {
                            mPost.setComments(Integer.parseInt(dComments));
                        } else {
                            mPost.setComments(0);
                        }

                        mPost.setTarget(dTarget);

                        // For parent, synopsis, transcript and hub, the value "null" skips the
                        // setter, so the Post keeps whatever it holds by default.
                        if (!dParent.equals("null")) {
                            mPost.setParentId(dParent);
                        }

                        mPost.setVanity(dVanity);
                        // Unlike the counters above, views goes straight to parseInt. A
                        // non-numeric value throws into the catch below and skips populateData.
                        mPost.setViews(Integer.parseInt(dViews));
                        mPost.setIndex(dIndex);

                        if (!dSynopsis.equals("null")) {
                            mPost.setSynopsis(dSynopsis);
                        }

                        if (!dTranscript.equals("null")) {
                            mPost.setTranscript(dTranscript);
                        }

                        if (!dHub.equals("null")) {
                            mPost.setHub(dHub);
                        }

                    }

                    populateData();

                } catch (Exception e) {
                    Log.e(TAG, "Error parsing data " + e.toString());
                }

            }


        }
    }

    /**
     * Sends the trimmed synopsis to the post's edit endpoint, then parses the returned post the
     * same way PostFetcher does. The dialog is dismissed only when that parse succeeds.
     */
    class UpdatePostSynopsis extends AsyncTask<String, String, Void> {
        String baseApiUrl;
        InputStream is = null;
        String result = "";
        String synopsis;
        private JSONObject jsonObj;


        public UpdatePostSynopsis(String baseApiUrl, String synopsis) {
            this.baseApiUrl = baseApiUrl;
            this.synopsis = synopsis;
        }

        protected Void doInBackground(String... params) {

            // This uses the plural "/posts/" path plus "/edit", for example base +
            // "<name>/<password>/posts/42/edit".
            String urlQuery = baseApiUrl + mAccountId + "/" + mAccountPass + "/posts/" + mPostId + "/edit";
            // The password is masked in the log
            Log.e(TAG, "API Call  " + baseApiUrl + mAccountId + "/****/posts/" + mPostId + "/edit");

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(urlQuery);

            //Add json object
            jsonObj = new JSONObject();

            try {
                // The request body becomes {"synopsis":"..."}. An empty string is still sent,
                // which can clear the server's synopsis.
                jsonObj.put("synopsis", synopsis);

            } catch (JSONException e) {
                Log.e(TAG, "JSON Error " + e.getMessage());
            }

            // The array wrapping the same object goes only into the request's HTTP parameters
            // under "post". The body carries the bare object set below.
            JSONArray postjson = new JSONArray();
            postjson.put(jsonObj);

            //Encoding UTF8 allows for foreign chars

            try {
                // "UTF8" is an accepted alias for the UTF-8 charset, so non-ASCII text is encoded
                // correctly in the body.
                httpPost.setEntity(new StringEntity( jsonObj.toString(), "UTF8" ));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            httpPost.setHeader("Content-type", "application/json");
            httpPost.getParams().setParameter("post", postjson);

            try {
                Log.e(TAG, "JSON " + jsonObj);
                HttpResponse response = httpClient.execute(httpPost);


                // The response body is read the same way as in PostFetcher, a line at a time with
                // "\n" restored.
                if (response != null) {
                    Log.e(TAG, "Data sent");

                    InputStream is = response.getEntity().getContent();

                    //read content
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sBuilder = new StringBuilder();

                    String line = null;
                    try {
                        while ((line = reader.readLine()) != null) {
                            sBuilder.append(line + "\n");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // Closing in finally releases the stream even when reading fails
                            // partway.
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    result = sBuilder.toString();
                    Log.e(TAG, "Server Response " + result);
                }

            } catch (IOException e) {
                // On an IO failure result stays "". The parse in onPostExecute then throws, so the
                // dialog stays open.
                Log.e(TAG, "Server Error " + e.getMessage());
            }

            return null;
        }

        protected void onPostExecute(final Void v) {
            if (!isAdded()) {
                // Do not update if the fragment has not been added first
                return;
            } else {
                try {

                    // Parse JSON
                    JSONObject jObject = new JSONObject(result);
                    JSONArray json = jObject.getJSONArray("post");
                    JSONObject jsonData = null;

                    if (json != null) {
                        jsonData = json.getJSONObject(0);

                        // Get values from server
                        String dId = jsonData.getString("id");
                        String dPreview = getActivity().getString(R.string.prefix_http) + jsonData.getString("preview");
                        String dUrl = getActivity().getString(R.string.prefix_http) + jsonData.getString("url");
                        String dDuration = jsonData.getString("duration");
                        String dDateAdded = jsonData.getString("added");
                        String dUserId = jsonData.getString("user");
                        String dDateAddedTimestamp = jsonData.getString("addedtimestamp");
                        String dDateModifiedTimestamp = jsonData.getString("modifiedtimestamp");
                        String dServerTimestamp = jsonData.getString("servertimestamp");
                        String dUps = jsonData.getString("ups");
                        String dUpped = jsonData.getString("upped");
                        String dReposts = jsonData.getString("reposts");
                        String dReposted = jsonData.getString("reposted");
                        String dComments = jsonData.getString("comments");
                        String dTarget = jsonData.getString("target");
                        String dParent = jsonData.getString("parent");
                        String dVanity = jsonData.getString("vanity");
                        String dViews = jsonData.getString("views");
                        String dIndex = jsonData.getString("index");
                        String dSynopsis = jsonData.getString("synopsis");
                        String dTranscript = jsonData.getString("transcript");
                        String dHub = jsonData.getString("hub");

                        // Create post object
                        mPost = new Post();
                        mPost.setId(dId);
                        mPost.setPreview(dPreview);
                        mPost.setUrl(dUrl);
                        mPost.setDuration(dDuration);
                        mPost.setDateAdded(dDateAdded);
                        mPost.setUserId(dUserId);
                        mPost.setDateAddedTimestamp(dDateAddedTimestamp);
                        mPost.setDateModifiedTimestamp(dDateModifiedTimestamp);
                        mPost.setServerTimestamp(dServerTimestamp);

                        if (!dUps.equals("null")) {
                            mPost.setUps(Integer.parseInt(dUps));
                        } else {
                            mPost.setUps(0);
                        }

                        if (!dUpped.equals("null")) {
                            mPost.setUpped(Integer.parseInt(dUpped));
                        } else {
                            mPost.setUpped(0);
                        }

                        if (!dReposts.equals("null")) {
                            mPost.setReposts(Integer.parseInt(dReposts));
                        } else {
                            mPost.setReposts(0);
                        }

                        if (!dReposted.equals("null")) {
                            mPost.setReposted(Integer.parseInt(dReposted));
                        } else {
                            mPost.setReposted(0);
                        }

                        if (!dComments.equals("null")) {
                            mPost.setComments(Integer.parseInt(dComments));
                        } else {
                            mPost.setComments(0);
                        }

                        mPost.setTarget(dTarget);

                        if (!dParent.equals("null")) {
                            mPost.setParentId(dParent);
                        }

                        mPost.setVanity(dVanity);
                        mPost.setViews(Integer.parseInt(dViews));
                        mPost.setIndex(dIndex);

                        if (!dSynopsis.equals("null")) {
                            mPost.setSynopsis(dSynopsis);
                        }

                        if (!dTranscript.equals("null")) {
                            mPost.setTranscript(dTranscript);
                        }

                        if (!dHub.equals("null")) {
                            mPost.setHub(dHub);
                        }

                    }

                    // Dismissal comes only after every field above has parsed. Any exception skips
                    // it and leaves the dialog open with the edited text.
                    dismiss();

                } catch (Exception e) {
                    Log.e(TAG, "Error parsing data " + e.toString());
                }

            }


        }
    }
}
