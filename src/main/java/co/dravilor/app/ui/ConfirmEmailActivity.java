/*
 * Decides on start whether the user goes to the main screen, to login, or through email
 * confirmation. A link opened with the VIEW action carries an email and token, which
 * ConfirmEmailRequest posts as JSON to the confirm endpoint. Otherwise a stored, unconfirmed
 * account gets a dialog offering login or a resent link through ResendLink. Each task reads the
 * response body into its result field on a background thread and acts on it in onPostExecute,
 * ending at LoginActivity or back at the dialog. The stored account's name and password, read in
 * onCreate, reach ResendLink through fields.
 */
package co.dravilor.app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.dravilor.app.R;
import co.dravilor.app.sync.LoginActivity;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class ConfirmEmailActivity extends Activity {
	
	/**
	 * Set in onCreate and used by the dialog listeners and both tasks as the context for intents,
	 * toasts and the progress dialog.
	 */
	private Context mContext;
	/**
	 * Email and token are filled only from a VIEW link's path and are sent by ConfirmEmailRequest.
	 */
	private String paramEmail;
	private String paramToken;
	/**
	 * Created when the resend button is pressed and dismissed in ResendLink.onPostExecute.
	 */
	private ProgressDialog progressDialog;
	
	private static final String TAG = "ConfirmEmailActivity";

	/**
	 * These four are filled only when an account of the app's sync type exists; otherwise they
	 * stay null.
	 */
	private Account mAccount;
	private String mAccountId;
	private String mAccountPass;
	/**
	 * User data stored under "status"; only the exact value "confirmed" skips this screen.
	 */
	private String mAccountStatus;
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking for this screen, paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	/************************************************
	 * ACTIVITY UI EVENTS
	 ************************************************/
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*****************************************************
		 * OPEN MAIN IF ACCOUNT IS CONFIRMED, LOGIN IF NO ACCOUNT
		 *****************************************************/

		if (AccountManager.get(this).getAccountsByType("co.dravilor.app.sync").length > 0) {

			// When several accounts of the type exist, only the first is used.
			mAccount = AccountManager.get(this).getAccountsByType("co.dravilor.app.sync")[0];
			mAccountId = mAccount.name;
			mAccountPass = AccountManager.get(this).getPassword(mAccount);
			mAccountStatus = AccountManager.get(this).getUserData(mAccount, "status");
			// Any other status, including a missing one, falls through to the confirmation UI
			// below.
			if ("confirmed".equals(mAccountStatus)) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return;
			}

		} else if (!"android.intent.action.VIEW".equals(getIntent().getAction())) {
			// no account and no link to confirm: log in (a link is confirmed first, then login opens)
			Intent intent = new Intent(this, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return;
		}
		
		/**********************************************
		 * CUSTOMIZE ACTION BAR LAYOUT
		 **********************************************/
		
		ActionBar actionBar = getActionBar();
		actionBar.setTitle("");
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setCustomView(R.layout.actionbar_standard);
		// The custom action bar view supplies the back, title and menu widgets looked up next;
		// back simply closes this activity.
		View v = actionBar.getCustomView();

		ImageView imgBack = (ImageView) v.findViewById(R.id.back);
		imgBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		/*****************************************************************
		 * Set Section Title
		 *****************************************************************/

		TextView txtTitle = (TextView) v.findViewById(R.id.title);
		txtTitle.setText(getResources().getString(R.string.dialog_resend_confirmation_title));
		
		ImageView imgMenu = (ImageView)v.findViewById(R.id.menu);
		// INVISIBLE rather than GONE keeps the menu icon's space in the layout while hiding it.
		imgMenu.setVisibility(View.INVISIBLE);
		
		/**********************************************
		 * END CUSTOMIZE ACTION BAR LAYOUT
		 **********************************************/
		
		setContentView(R.layout.activity_confirm_email);
		
		mContext = this;
		
		if ("android.intent.action.VIEW".equals(getIntent().getAction())) {
			// For a link whose path segments are a, b, email, token the size is 4, so index 2 is
			// taken as the email and index 3 as the token; a path with three or fewer segments
			// sends nothing and leaves the screen as it is.
			List<String> segments = getIntent().getData().getPathSegments();
			if(segments.size() > 3){
				paramEmail = segments.get(2);
				paramToken = segments.get(3);
				Log.e(TAG, "Email: " + paramEmail);
				new ConfirmEmailRequest().execute();
			}
		}else{
			// Reached only with a stored account that is not confirmed, since no account without a
			// link was already sent to login above.
			confirmAccount();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything gives an empty options menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/*************************************************
	 * EXTERNAL ACTIONS
	 *************************************************/
	
	public void restartApp () {
		// Sends SplashActivity an EXIT extra with CLEAR_TOP, then closes this activity.
		Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("EXIT", true);
		startActivity(intent);
		finish();
	}
	
	/*************************************************
	 * INTERNAL ACTIONS
	 *************************************************/
	
	public void confirmAccount(){
		// Shown when no link was opened or when confirmation failed; OK and Close both go to
		// login, while Resend starts ResendLink and a progress dialog.
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.ic_warning_dark_active)
		.setTitle(R.string.dialog_failed_confirmation_title)
		.setMessage(R.string.dialog_failed_confirmation_message)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(mContext, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		})
		.setNeutralButton(R.string.resend, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The task starts before progressDialog is assigned, yet onPostExecute cannot see
				// it unset, because it runs on the UI thread only after this click handler has
				// returned.
				new ResendLink(getString(R.string.mailer_send_confirmation)).execute();
				progressDialog = ProgressDialog.show(mContext, getString(R.string.resend_confirmation_email_progress_title), getString(R.string.resend_confirmation_email_progress_message));
			}
		})
		.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(mContext, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		})
		.show();
	}
	
	/*************************************************
	 * ASYNCTASK CONFIRMATION EMAIL REQUEST
	 *************************************************/
	
	class ConfirmEmailRequest extends AsyncTask<String, String, Void> {
	
		InputStream is 		= null;
		/**
		 * Starts empty so that a failed request leaves "" for onPostExecute to parse.
		 */
		String result 		= "";
		private JSONObject json;
		
		@SuppressLint("SimpleDateFormat")
		protected Void doInBackground(String... params) {
	
			/*****************************************************
			 * Request data to server
			 *****************************************************/
			String urlQuery = getString(R.string.api_register_confirm);
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(urlQuery);
			// The body is one JSON object holding email and token; the same object wrapped in an
			// array is also set as a request parameter named "post".
			json = new JSONObject();
			try {
				json.put("email", paramEmail);
				json.put("token", paramToken);
			} catch (JSONException e) {
				Log.e(TAG, "JSON Error " + e.getMessage());
			}
			JSONArray postjson = new JSONArray();
			postjson.put(json);
			try {
				httpPost.setEntity(new StringEntity(json.toString(), "UTF8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			httpPost.setHeader( "Content-type", "application/json");
			httpPost.getParams().setParameter("post", postjson);
			try {
				HttpResponse response = httpClient.execute(httpPost);
				// Reads the whole body line by line, adding a newline after each, and closes the
				// stream in every case; a read error keeps the lines read before it.
				if (response != null) {
					Log.e(TAG, "Data sent");
					InputStream is = response.getEntity().getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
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
					result = sb.toString();
					Log.e(TAG, "Server Response " + result);
				}
			} catch (IOException e) {
				// A network failure leaves result empty, which onPostExecute turns into the error
				// path.
				Log.e(TAG, "Server Error " + e.getMessage());
			}
	
			return null;
		}
	
		protected void onPostExecute(Void v) {
			try {
				// An empty or non-JSON result throws JSONException here, showing the error toast
				// and the dialog again.
				JSONObject jsonResponse = new JSONObject(result);
				if(jsonResponse.has("user")){
					JSONArray json = jsonResponse.getJSONArray("user");
					if(json != null){
						// Success needs a "user" array whose first object has an "id"; an empty
						// array throws on index 0 and lands in the catch below.
						if(json.getJSONObject(0).has("id")){
							Toast.makeText(mContext, getString(R.string.confirmation_email_completed), Toast.LENGTH_LONG).show();
							Intent intent = new Intent(mContext, LoginActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}else{
							Toast.makeText(mContext, getString(R.string.confirmation_email_error), Toast.LENGTH_SHORT).show();
							confirmAccount();
						}
					}
				}else{
					Toast.makeText(mContext, getString(R.string.confirmation_email_error), Toast.LENGTH_SHORT).show();
					confirmAccount();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(mContext, getString(R.string.confirmation_email_error), Toast.LENGTH_SHORT).show();
				confirmAccount();
			}
		}
		
	}
	
	/*************************************************
	 * ASYNCTASK RESEND LINK
	 *************************************************/
	
	class ResendLink extends AsyncTask<String, String, Void> {
	
		InputStream is 		= null;
		String result 		= "";
		/**
		 * Base URL from a string resource; the account name, a slash, the password and "/confirm"
		 * are appended with nothing inserted before the name.
		 */
		String baseApiUrl;
		/**
		 * Set true once a response arrives and false on a read, close or network error.
		 */
		Boolean success		= false;
		
		public ResendLink(String baseApiUrl){
			this.baseApiUrl = baseApiUrl;
		}
		
		protected Void doInBackground(String... params) {
	
			/*****************************************************
			 * Request data to server
			 *****************************************************/
			String urlQuery = this.baseApiUrl + mAccountId + "/" + mAccountPass + "/confirm";
			// For base B, account "u1" and password "p", the request is a GET to B followed by
			// "u1/p/confirm".
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(urlQuery);
			try {
				Log.e(TAG, "RateUp " + this.baseApiUrl + mAccountId);
				HttpResponse response = httpClient.execute(httpGet);
				if (response != null) {
					Log.e(TAG, "Request sent");
					success = true;
					InputStream is = response.getEntity().getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder sb = new StringBuilder();
					String line = null;
					try {
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
					} catch (IOException e) {
						e.printStackTrace();
						success = false;
					} finally {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
							success = false;
						}
					}
					result = sb.toString();
					Log.e(TAG, "Server Response " + result);
				}
			} catch (IOException e) {
				Log.e(TAG, "Server Error " + e.getMessage());
				success = false;
			}
	
			return null;
		}
	
		protected void onPostExecute(Void v) {
			// Closes the progress dialog first, so it is gone whatever the response holds.
			progressDialog.dismiss();
	
			try {
				JSONObject jsonResponse = new JSONObject(result);
				// Expects a "response" array whose first object has status "SENT"; any other
				// status gets the error toast, and a missing key, empty array or unparsable body
				// is caught below.
				JSONArray json = jsonResponse.getJSONArray("response");
				if(json != null){
					if(json.getJSONObject(0).getString("status").equals("SENT")){
						Toast.makeText(mContext, getString(R.string.resend_confirmation_email_completed), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(mContext, getString(R.string.resend_confirmation_email_error), Toast.LENGTH_SHORT).show();
					}
				}
				Log.e(TAG, "Response Retrieved");
			} catch (Exception e) {
				Log.e(TAG, "Error parsing data " + e.toString());
				Toast.makeText(mContext, getString(R.string.resend_confirmation_email_error), Toast.LENGTH_SHORT).show();
			}
			
			// Every outcome, sent or not, ends by opening login and closing this activity.
			Intent intent = new Intent(mContext, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		
	}
	
}
