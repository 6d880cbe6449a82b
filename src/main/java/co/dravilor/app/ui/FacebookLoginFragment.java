/*
 * Runs a Facebook sign-in screen and links the account to the app's backend. The LoginButton opens
 * a session through UiLifecycleHelper, and every session state change arrives at
 * onSessionStateChange. Once the user has tapped the button and the session is open, a Graph "me"
 * request collects the profile. A second request gets the picture URL, and then connectViaFacebook
 * POSTs the collected fields as JSON. If the first "user" entry in the reply has an id,
 * LoginActivity starts with the email and the returned password; otherwise a toast reports the
 * error.
 */
package co.dravilor.app.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import co.dravilor.app.R;
import co.dravilor.app.sync.LoginActivity;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.zenvatec.Preferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginFragment extends Fragment {

	private LoginButton authButton;
	private String TAG = "FacebookLoginFragment";
	/**
	 * Shared preferences store that receives the token, name, id and email as soon as they are
	 * known.
	 */
	private Preferences mPreferences;
	/**
	 * One dialog is reused for both the fetching and the linking messages; it is hidden between
	 * phases, never dismissed.
	 */
	ProgressDialog prgDialog;
	/**
	 * The profile fields below are filled by the Graph callbacks and read by
	 * connectViaFacebook.doInBackground, which sends only the ones that are non-null.
	 */
	private String mFacebookUserId;
    private String mFacebookUserName;
    private String mFacebookUserFirstName;
    private String mFacebookUserLastName;
    private String mFacebookUserEmail;
    private String mFacebookUserToken;
    private String mFacebookUserAvatar;
    /**
     * Taken from the server's reply and passed to LoginActivity as "extra_password".
     */
    private String mPassword;
    Toast mToast;
    
    /**
     * True from onPreExecute until loginWithFacebook or alertFacebookLinkingError clears it; the
     * picture callback skips a new link while it is set.
     */
    public boolean mConnecting = false;
    /**
     * Set only by a button tap and never cleared here, so every later resume with an open session
     * fetches the profile again.
     */
    public boolean mConnectFacebook = false;
    
 // Facebook
 	private UiLifecycleHelper uiHelper;
 	private Session.StatusCallback callback = new Session.StatusCallback() {
 		@Override
 		public void call(Session session, SessionState state,
 				Exception exception) {
 			onSessionStateChange(session, state, exception);
 		}
 	};

 	@Override
 	public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		// The helper needs the callback at construction; each lifecycle override below forwards to
 		// it.
 		uiHelper = new UiLifecycleHelper(getActivity(), callback);
 		uiHelper.onCreate(savedInstanceState);
 		mPreferences = Preferences.getInstance(getActivity());
 		prgDialog = new ProgressDialog(getActivity());
 		mToast = new Toast(getActivity());
 	}

 	@Override
 	public View onCreateView(LayoutInflater inflater, ViewGroup container,
 			Bundle savedInstanceState) {

 		View view = inflater.inflate(R.layout.fragment_splash_facebook, container, false);

 		authButton = (LoginButton) view.findViewById(R.id.facebookLogin);
 		// Sending the login result to this fragment makes it arrive in onActivityResult, which
 		// hands it to the helper; the "email" permission is what makes the profile's email
 		// property available.
 		authButton.setFragment(this);
 		authButton.setReadPermissions(Arrays.asList("public_profile", "email"));
 		
 		authButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e(TAG, "Connect to Facebook");
				mConnectFacebook = true;
				// A session that is already open or closed is handled right away, so a second tap
				// goes on to fetching without waiting for a new state change.
				Session session = Session.getActiveSession();
		        if (session != null &&
		               (session.isOpened() || session.isClosed()) ) {
		            onSessionStateChange(session, session.getState(), null);
		        }
			}
		});
 		
 		
 		return view;
 	}
 	
 	
 	private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
 		if (state.isOpened()) {
 			Log.e(TAG, "Facebook Logged in...");
 			// The token and the Login flag are stored on every opened state, whether or not a
 			// fetch follows.
 			mPreferences.setToken(session.getAccessToken());
 			mFacebookUserToken = session.getAccessToken();
 			Preferences.Login = true;
 			if(mConnectFacebook){
 				Log.e(TAG, "GETTING FACEBOOK DATA");
 				prgDialog.setMessage(getString(R.string.connect_facebook_fetching));
 				prgDialog.show();
 				Request.newMeRequest(session, new Request.GraphUserCallback() {

 					@Override
 					public void onCompleted(GraphUser user,
 							Response response) {
 						// When user is null the request has failed; nothing else runs and the
 						// fetching dialog stays visible.
 						if (null != user) {
 							
 							Log.e(TAG, "FACEBOOK DATA GOTTEN");
 							
 							mPreferences.setName(user.getName());
 							mPreferences.setId(user.getId());
 							String email;
 							try {
 								email = user.getProperty("email")
 										.toString();
 							} catch (NullPointerException npe) {
 								email = user.getUsername()
 										+ "@facebook.com";
 							}
 							mPreferences.setEmail(email);
 							
 							mFacebookUserId = user.getId();
 							mFacebookUserName = user.getName();
 							mFacebookUserFirstName = user.getFirstName();
 							mFacebookUserLastName = user.getLastName();
 							mFacebookUserEmail = (String) user
 									.getProperty("email");
 							// This overwrites the cast value above with the same fallback logic,
 							// so mFacebookUserEmail ends up equal to the stored email.
 							try {
 								mFacebookUserEmail = user.getProperty("email").toString();
 							} catch (NullPointerException npe) {
 								mFacebookUserEmail = user.getUsername() + "@facebook.com";
 							}
 							prgDialog.hide();
 							Bundle params = new Bundle();
 							// redirect=false makes /me/picture answer with JSON whose data.url
 							// holds the image address, instead of the image itself.
 							params.putBoolean("redirect", false);
 							params.putString("type", "large");
 							new Request(session, "/me/picture", params, HttpMethod.GET, 
 							    new Request.Callback() {
 							        @Override
 							        public void onCompleted(Response response) {
 							        	String url = null;
 							        	try {
											 url = response.getGraphObject().getInnerJSONObject().getJSONObject("data").getString("url");
										} catch (JSONException e) {
											e.printStackTrace();
										}
 							        	if(url != null){
 							        		mFacebookUserAvatar = url;
 							        		mFacebookUserAvatar = mFacebookUserAvatar.replace("https://", "");
 							        		mFacebookUserAvatar = mFacebookUserAvatar.replace("http://", "");
 							        	}
 							        	if(!mConnecting){
 							        		if(mFacebookUserEmail != null){
 							        			// The reply can arrive after the fragment has been
 							        			// detached, when getActivity() would give nothing to
 							        			// start the task with.
 							        			if(isAdded()){
 							        				new connectViaFacebook(getActivity()).execute();
 							        			}
 							        		} else {
 							        			alertFacebookEmailError();
 							        		}
 							        	}
 							        }                   
 							       
 							}).executeAsync();
 						}	
 					}

 				}).executeAsync();	
 			}

 		} else if (state.isClosed()) {
 			// Logged out...
 			mPreferences.setToken("null");
 			mFacebookUserToken = null;
			Preferences.Login = false;
 			Log.e(TAG, "Facebook Logged out...");
 		}
 	}
 	


	
	/**
	 * This method and the two below show a toast only while the fragment is attached; only the
	 * linking error also clears mConnecting.
	 */
	public void alertFacebookEmailError(){
		if(isAdded()){
			mToast = Toast.makeText(getActivity(), getString(R.string.connect_facebook_error), Toast.LENGTH_SHORT);
			mToast.show();
			Log.e(TAG, "ERROR WHEN GETTING FACEBOOK EMAIL ADDRESS");
		}
		
	}
	
	public void alertFacebookError(){
		if(isAdded()){
			mToast = Toast.makeText(getActivity(), getString(R.string.connect_facebook_error), Toast.LENGTH_SHORT);
			mToast.show();
			Log.e(TAG, "ERROR WHEN GETTING FACEBOOK DATA");
		}
	}
	
	public void alertFacebookLinkingError(){
		if(isAdded()){
			mToast = Toast.makeText(getActivity(), getString(R.string.connect_facebook_linking_error), Toast.LENGTH_SHORT);
			mToast.show();
			mConnecting = false;
	 		Log.e(TAG, "ERROR LINKING FACEBOOK");
		}
	}
	
	/**
	 * Finishing the host activity keeps Back from returning to this screen after LoginActivity
	 * starts.
	 */
	private void loginWithFacebook () {
		if(isAdded()){
			mConnecting = false;
	 		Intent i = new Intent( getActivity() , LoginActivity.class);
	 		i.putExtra("extra_email", mFacebookUserEmail);
	 		i.putExtra("extra_password", mPassword);
	 		startActivity(i);
	 		getActivity().finish();
		}
	}
 	
 	
 	

 	@Override
 	public void onResume() {
 		super.onResume();
 		// Runs the state handler for a session that was already open or closed when the fragment
 		// comes back.
 		Session session = Session.getActiveSession();
        if (session != null &&
               (session.isOpened() || session.isClosed()) ) {
            onSessionStateChange(session, session.getState(), null);
        }
 		uiHelper.onResume();
 	}


 	@Override
 	public void onActivityResult(int requestCode, int resultCode, Intent data) {
 		super.onActivityResult(requestCode, resultCode, data);
 		uiHelper.onActivityResult(requestCode, resultCode, data);
 	}

 	@Override
 	public void onPause() {
 		super.onPause();
 		uiHelper.onPause();
 	}

 	@Override
 	public void onDestroy() {
 		super.onDestroy();
 		uiHelper.onDestroy();
 	}

 	@Override
 	public void onSaveInstanceState(Bundle outState) {
 		super.onSaveInstanceState(outState);
 		uiHelper.onSaveInstanceState(outState);
 	}

	/**
	 * Needs onCreateView to have run, since authButton is only assigned there.
	 */
	public void setRotation(float rotation) {
		authButton.setRotation(rotation);
	}

 	/**
 	 * Built on the UI thread from the picture callback, so the constructor can set the dialog
 	 * message; doInBackground still calls getString, which needs the fragment to be attached.
 	 */
 	class connectViaFacebook extends AsyncTask<String, String, Void>{

 		private JSONObject json;
 		InputStream is = null;
 		String result = "";

 		public connectViaFacebook(Context context) {
 			if(prgDialog != null){
 				prgDialog.setMessage(getString(R.string.connect_facebook_linking));
 			}
 		}

 		@Override
 		protected void onPreExecute() {
 			if(prgDialog != null){
 				prgDialog.show();
 			}
 			mConnecting = true;
 			Log.e(TAG, "LINKING FACEBOOK");
 		}

 		@SuppressLint("SimpleDateFormat") @Override
 		protected Void doInBackground(String... params) {

 			String urlQuery = getString(R.string.api_connect_social);

 			HttpClient httpClient = new DefaultHttpClient();
 			HttpPost httpPost = new HttpPost(urlQuery);
 			// Each field is added only when non-null, so a JSONException is the only thing that
 			// can leave the object partly filled.
 			json = new JSONObject();
 			JSONArray postjson;
 			try {
 				if(mFacebookUserName != null)
 					json.put("name", mFacebookUserName);
 				if(mFacebookUserFirstName != null)
 					json.put("firstname", mFacebookUserFirstName);
 				if(mFacebookUserLastName != null)
 					json.put("lastname", mFacebookUserLastName);
 				if(mFacebookUserEmail != null)
 					json.put("email", mFacebookUserEmail);
 				if(mFacebookUserId != null)
 					json.put("fb_id", mFacebookUserId);
 				if(mFacebookUserToken != null)
 					json.put("fb_token", mFacebookUserToken);
 				if(mFacebookUserAvatar != null)
 					json.put("avatar", mFacebookUserAvatar);
 			} catch (JSONException e) {
 				Log.e(TAG, "JSON Error "+ e.getMessage());

 			}

 			// The body holds just the object; the one-element array is attached only as a client
 			// parameter named "post".
 			postjson = new JSONArray();
 	        postjson.put(json);
 			try {
 				httpPost.setEntity(new StringEntity(json.toString(), "UTF8"));
 			} catch (UnsupportedEncodingException e) {
 				e.printStackTrace();
 			}
 			httpPost.setHeader("Content-type", "application/json");
 			httpPost.getParams().setParameter("post", postjson);
 			try {
 				// The payload carries the Facebook token, so it is not logged
 				Log.e(TAG, "JSON prepared");
 				// The whole reply is read line by line, with a newline kept after each line, and
 				// the stream is closed in finally.
 				HttpResponse response = httpClient.execute(httpPost);
 				if(response != null){
 					Log.e(TAG, "Data sent");
 					InputStream is = response.getEntity().getContent();
 					BufferedReader reader = new BufferedReader(new InputStreamReader(
 							is));

 					StringBuilder sb = new StringBuilder();
 					String line = null;
 					try {
 						while ((line = reader.readLine()) != null) {
 							sb.append(line + "\n");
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

 					// If the request throws, result stays "", and parsing it in onPostExecute
 					// fails with a JSONException, which leads to the linking error.
 					result = sb.toString();
 					// The response carries the account password, so only its size is logged
 					Log.e(TAG, "Server Response length " + result.length());
 				}
 			} catch (IOException e) {
 				Log.e(TAG, "Server Error " + e.getMessage());
 			}
 			return null;
 		}

 		@Override
 		protected void onPostExecute(Void result) {
 			// Remove progress dialog
 			if(prgDialog != null){
 				prgDialog.hide();
 			}
 			// Parsing happens only while mConnecting is still set.
 			if(mConnecting){
 				try {

 					JSONObject jsonResponse = new JSONObject(this.result);
 					if(jsonResponse.has("user")){
 						JSONArray json = jsonResponse.getJSONArray("user");
 						if(json != null){
 							// Only the first entry is used. The password is read before the id
 							// check, so a reply without "password" also ends in the JSONException
 							// branch.
 							JSONObject jsonData = json.getJSONObject(0);
 							mPassword = jsonData.getString("password");
 							if(jsonData.has("id")){
 								loginWithFacebook();
 							} else {
 								alertFacebookLinkingError();
 							}
 						}
 					} else {
 						alertFacebookLinkingError();
 					}

 				} catch (JSONException e) {
 					e.printStackTrace();
 					alertFacebookLinkingError();
 				}
 			}
 		}
 	}

}
