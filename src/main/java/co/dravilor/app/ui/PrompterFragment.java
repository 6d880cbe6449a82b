/*
 * A dialog for viewing or editing a video's transcript. onCreateView loads the account credentials
 * and the arguments (post id, owner flag, initial text) and makes the text read-only for
 * non-owners. When a post id is given it starts PostFetcher, whose result goes into mTranscript
 * and is shown by populateData. OK calls save, which either hands the text to the hosting
 * CameraActivity or, for an owner with a post id, posts it through UpdatePostTranscript, which
 * closes the dialog only when the reply contains a post. Both tasks read the fragment's shared
 * account and post fields, and drop their result if the fragment is no longer added.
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
import android.widget.Toast;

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

/**
 * Teleprompter: the script of a video. Inside CameraActivity its OK keeps the text in
 * CameraActivity.mTranscript, which is sent as the new post's transcript. With a post id it
 * shows that post's transcript, and the owner can save a new one.
 */
public class PrompterFragment extends DialogFragment {

    private static final String TAG = "PrompterFragment";
    private TextView txtTitle;
    private EditText txtTranscript;
    private ImageView btnCancel;
    private ImageView btnOk;

    private Account mAccount;
    /**
     * Static, so the value last set by any instance is shared by all; it is assigned only when an
     * account exists.
     */
    public static String mAccountId;
    private String mAccountPass;
    /**
     * Empty means no post: nothing is fetched, and outside CameraActivity OK just dismisses.
     */
    public String mPostId = "";
    public boolean mOwner = true;           //If the logged in user owns the post
    /**
     * Filled from the "transcript" argument, then replaced by PostFetcher's value unless the
     * server returns the text "null".
     */
    public String mTranscript = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

        // Only the first account of this type is used.
        if (AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync").length > 0) {
            mAccount = AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync")[0];
            mAccountId = mAccount.name;
            mAccountPass = AccountManager.get(getActivity()).getPassword(mAccount);
        }

        if (getArguments() != null) {
            // A missing id becomes "", and a missing owner flag counts as owner.
            mPostId = getArguments().getString("id", "");
            mOwner = getArguments().getBoolean("owner", true);
            if (getArguments().getString("transcript") != null)
                mTranscript = getArguments().getString("transcript");
        }

        // requestFeature must be called before the dialog's content is set, which happens after
        // onCreateView returns; it removes the title bar.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Resizing keeps the edit text above the soft keyboard.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        v = inflater.inflate(R.layout.fragment_prompter, container);

        txtTitle = (TextView) v.findViewById(R.id.title);
        txtTranscript = (EditText) v.findViewById(R.id.transcript);
        btnCancel = (ImageView) v.findViewById(R.id.cancel);
        btnOk = (ImageView) v.findViewById(R.id.ok);

        txtTitle.setText(getString(R.string.post_options_transcript));

        if (!mOwner) {
            txtTranscript.setHint(getString(R.string.prompter_hint_public));
            // A null key listener stops typing, so non-owners can read but not change the text.
            txtTranscript.setKeyListener(null);
        } else {
            txtTranscript.setHint(getString(R.string.prompter_hint));
        }

        if (!mPostId.equals("")) {
            // The fetch is asynchronous: the argument text is shown first and replaced when the
            // reply arrives.
            new PostFetcher(getString(R.string.api5_base)).execute();
        }

        // A whitespace-only transcript leaves the field empty so the hint shows.
        if (!mTranscript.trim().isEmpty()) {
            txtTranscript.setText(mTranscript);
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

    public void populateData() {
        // Unlike the check in onCreateView, this also sets text that is only whitespace.
        if (!mTranscript.equals("")) {
            txtTranscript.setText(mTranscript);
        }
    }

    public void cancel() {
        dismiss();
    }

    public void save() {
        Log.d(TAG, "Save Transcript");
        // Trimmed, so leading and trailing whitespace is never saved.
        String text = txtTranscript.getText().toString().trim();
        // The host is recognised by its simple class name before the cast.
        if (getActivity().getClass().getSimpleName().equals("CameraActivity")) {
            // An empty script clears it, so no transcript is sent
            ((CameraActivity) getActivity()).mTranscript = text.isEmpty() ? null : text;
            ((CameraActivity) getActivity()).updatePrompter();
            dismiss();
        } else {
            // Non-owners, and dialogs with no post id, close without saving; for an owner the
            // dialog stays open until the request returns.
            if (mOwner && !mPostId.equals("")) {
                new UpdatePostTranscript(getString(R.string.api5_base), text).execute();
            } else dismiss();
        }
    }

    /**
     * Fetches the post as JSON; result stays "" when the request or the read fails.
     */
    class PostFetcher extends AsyncTask<String, String, Void> {
        String baseApiUrl;
        InputStream is = null;
        String result = "";

        public PostFetcher(String baseApiUrl) {
            this.baseApiUrl = baseApiUrl;
        }

        protected Void doInBackground(String... params) {

            // The credentials are path segments of the URL.
            String url_select = baseApiUrl + mAccountId + "/" + mAccountPass + "/post/" + mPostId;
            // The password is masked in the log
            Log.e(TAG, "API Call  " + baseApiUrl + mAccountId + "/****/post/" + mPostId);

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url_select);

            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();
            } catch (Exception e) {
                Log.e(TAG, "Error in http connection " + e.toString());
            }

            // Convert response to string using String Builder
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sBuilder = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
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
            if (!isAdded()) {
                // Do not update if the fragment has not been added first
                return;
            } else {
                try {

                    // Parse JSON
                    JSONObject jObject = new JSONObject(result);
                    JSONArray json = jObject.getJSONArray("post");

                    if (json != null) {
                        // Only the first post is read. org.json's getString turns a JSON null into
                        // the text "null", which the check below filters out.
                        String dTranscript = json.getJSONObject(0).getString("transcript");

                        if (!dTranscript.equals("null")) {
                            mTranscript = dTranscript;
                        }
                    }

                    // Runs even when nothing changed; populateData ignores an empty transcript.
                    populateData();

                } catch (Exception e) {
                    Log.e(TAG, "Error parsing data " + e.toString());
                }

            }

        }
    }

    /**
     * Sends {"transcript": text} as a JSON POST to the post's edit URL, then checks the reply.
     */
    class UpdatePostTranscript extends AsyncTask<String, String, Void> {
        String baseApiUrl;
        String result = "";
        String transcript;
        private JSONObject jsonObj;

        public UpdatePostTranscript(String baseApiUrl, String transcript) {
            this.baseApiUrl = baseApiUrl;
            this.transcript = transcript;
        }

        protected Void doInBackground(String... params) {

            // The credentials and post id are path segments of the URL.
            String urlQuery = baseApiUrl + mAccountId + "/" + mAccountPass + "/posts/" + mPostId + "/edit";
            // The password is masked in the log
            Log.e(TAG, "API Call  " + baseApiUrl + mAccountId + "/****/posts/" + mPostId + "/edit");

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(urlQuery);

            //Add json object
            jsonObj = new JSONObject();

            try {
                // An empty string is sent as "" here; only the CameraActivity branch of save turns
                // it into null.
                jsonObj.put("transcript", transcript);

            } catch (JSONException e) {
                Log.e(TAG, "JSON Error " + e.getMessage());
            }

            //Encoding UTF8 allows for foreign chars

            try {
                // The body is encoded in UTF-8 so non-ASCII characters survive.
                httpPost.setEntity(new StringEntity(jsonObj.toString(), "UTF8"));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            httpPost.setHeader("Content-type", "application/json");

            try {
                // Only IOException is caught; on failure result stays "", so onPostExecute shows
                // the error toast.
                HttpResponse response = httpClient.execute(httpPost);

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
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    result = sBuilder.toString();
                    Log.e(TAG, "Server Response " + result);
                }

            } catch (IOException e) {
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

                    // The reply carries the updated post
                    JSONObject jObject = new JSONObject(result);
                    // The value is not used; the call only checks that the reply has a non-empty
                    // "post" array, and throws otherwise so the error path runs.
                    jObject.getJSONArray("post").getJSONObject(0);

                    // The dialog closes only after a reply that contains a post.
                    dismiss();

                } catch (Exception e) {
                    Log.e(TAG, "Error parsing data " + e.toString());
                    // On failure the dialog stays open with the text, so the user can try again.
                    Toast.makeText(getActivity(), R.string.prompter_error_save, Toast.LENGTH_SHORT).show();
                }

            }

        }
    }
}
