/*
 * Collects first name, last name, e-mail and password, checks them locally, and registers the user
 * with a JSON POST. register checks the fields in order (empty names or e-mail, then the e-mail
 * pattern, then the password length), hashes the password with SHA1, disables the form, shows a
 * progress dialog and starts RegisterRequest. Its onPostExecute dismisses the dialog and calls
 * registered when the reply holds a user with an id, or registerFailed, which re-enables the form,
 * otherwise. The login link opens LoginActivity with any e-mail already typed.
 */
package co.dravilor.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.dravilor.app.R;
import co.dravilor.app.SHA1;
import co.dravilor.app.sync.LoginActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * E-mail sign-up. On success the user is told to confirm the e-mail and LoginActivity opens
 * with the e-mail filled in.
 */
public class RegisterActivity extends Activity {

	private static final String TAG = "RegisterActivity";

	EditText txtFirstName, txtLastName, txtEmail, txtPassword;
	Button btnRegister;
	TextView txtLogin;

	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getActionBar() != null) {
			getActionBar().hide();
		}

		setContentView(R.layout.activity_register);

		txtFirstName = (EditText) findViewById(R.id.firstname);
		txtLastName = (EditText) findViewById(R.id.lastname);
		txtEmail = (EditText) findViewById(R.id.email);
		txtPassword = (EditText) findViewById(R.id.password);
		btnRegister = (Button) findViewById(R.id.register);
		txtLogin = (TextView) findViewById(R.id.login);

		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});

		txtLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), LoginActivity.class);
				String email = txtEmail.getText().toString().trim();
				// Only a non-empty e-mail is passed on.
				if (!email.equals("")) {
					intent.putExtra(LoginActivity.EXTRA_EMAIL, email);
				}
				startActivity(intent);
			}
		});
	}

	protected void register() {
		String firstName = txtFirstName.getText().toString().trim();
		String lastName = txtLastName.getText().toString().trim();
		String email = txtEmail.getText().toString().trim();
		String password = txtPassword.getText().toString().trim();

		// matches("") is true only for an empty string. The password is not part of this check, so
		// an empty password reaches isPasswordValid and gets the invalid-password alert.
		if (firstName.matches("") || lastName.matches("") || email.matches("")) {
			Toast.makeText(this, getString(R.string.register_error_empty), Toast.LENGTH_LONG).show();
		} else if (!isEmailValid(email)) {
			alertInvalid(R.string.register_alert_error_invalid_email);
		} else if (!isPasswordValid(password)) {
			alertInvalid(R.string.register_alert_error_invalid_password);
		} else {
			try {
				// The hash runs before the form is locked, so if it throws, the form stays enabled
				// and no dialog appears; only the hash is sent to the server.
				String hash = SHA1.hash(password);
				setFormEnabled(false);
				progressDialog = ProgressDialog.show(RegisterActivity.this,
						getString(R.string.login_register_progress_title),
						getString(R.string.login_progress_message));
				new RegisterRequest(firstName, lastName, email, hash).execute();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isEmailValid(String email) {
		String regExpn = "[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}";
		Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	public boolean isPasswordValid(String password) {
		// The length is counted after trimming: "ab c " becomes "ab c", 4 characters, and is
		// rejected.
		return (password.length() >= 5);
	}

	private void alertInvalid(int message) {
		new AlertDialog.Builder(this)
			.setTitle(R.string.register_alert_error_title)
			.setMessage(message)
			.setNeutralButton(R.string.ok, null)
			.show();
	}

	/**
	 * The register button is disabled too, so a second request cannot start while one runs.
	 */
	private void setFormEnabled(boolean enabled) {
		txtFirstName.setEnabled(enabled);
		txtLastName.setEnabled(enabled);
		txtEmail.setEnabled(enabled);
		txtPassword.setEnabled(enabled);
		btnRegister.setEnabled(enabled);
	}

	private void registered(String email) {
		Toast.makeText(this, getString(R.string.login_register_completed), Toast.LENGTH_LONG).show();
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra(LoginActivity.EXTRA_EMAIL, email);
		startActivity(intent);
		// Finishing means Back from the login screen does not return to the filled form.
		finish();
	}

	private void registerFailed(String message) {
		setFormEnabled(true);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * The JSON body is built in the constructor; mEmail is kept so registered can pass it to the
	 * login screen.
	 */
	class RegisterRequest extends AsyncTask<String, String, Void> {

		String result = "";
		private JSONObject json;
		private String mEmail;

		public RegisterRequest(String firstName, String lastName, String email, String password) {
			mEmail = email;
			json = new JSONObject();
			try {
				json.put("firstname", firstName);
				json.put("lastname", lastName);
				json.put("email", email);
				json.put("password", password);
			} catch (JSONException e) {
				Log.e(TAG, "JSON Error " + e.getMessage());
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			// The endpoint comes from a string resource; no account credentials are in the URL.
			String urlQuery = getString(R.string.api_register);
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(urlQuery);
			try {
				httpPost.setEntity(new StringEntity(json.toString(), "UTF8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			httpPost.setHeader("Content-type", "application/json");
			try {
				// the request body holds the password, so it is not logged
				HttpResponse response = httpClient.execute(httpPost);
				if (response != null) {
					InputStream is = response.getEntity().getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder sb = new StringBuilder();
					String line;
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
				Log.e(TAG, "Server Error " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// The dialog is dismissed before parsing, so it closes on every outcome.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			try {
				JSONObject jsonResponse = new JSONObject(result);
				// Success needs a "user" array whose first element has an "id"; for example
				// {"user":[{"id":5}]} opens the login screen.
				if (jsonResponse.has("user")) {
					JSONArray users = jsonResponse.getJSONArray("user");
					if (users.getJSONObject(0).has("id")) {
						registered(mEmail);
						return;
					}
				}
				// Otherwise the server's "error" text is shown, or the generic registration error
				// when it is missing or empty.
				String error = jsonResponse.optString("error", "");
				registerFailed(error.equals("") ? getString(R.string.login_register_error) : error);
			} catch (JSONException e) {
				Log.e(TAG, "Error parsing data " + e.toString());
				registerFailed(getString(R.string.login_error_connection));
			}
		}
	}
}
