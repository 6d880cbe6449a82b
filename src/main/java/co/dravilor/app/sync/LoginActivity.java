package co.dravilor.app.sync;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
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
import co.dravilor.app.ui.MainActivity;
import co.dravilor.app.ui.RegisterActivity;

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
 * Signs the user in and creates the only account of type co.dravilor.app.sync: name = e-mail,
 * password = the secret the server returns (the hash every URL carries), user-data "status".
 * Started with extra_email + extra_password (social flows: the password is already the server's
 * hash) it signs in at once; with extra_email alone it only fills in the e-mail.
 */
public class LoginActivity extends AccountAuthenticatorActivity {

	private static final String TAG = "LoginActivity";

	public static final String ACCOUNT_TYPE = "co.dravilor.app.sync";
	public static final String EXTRA_EMAIL = "extra_email";
	public static final String EXTRA_PASSWORD = "extra_password";

	EditText txtEmail, txtPassword;
	Button btnLogin;
	TextView txtRegister;

	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getActionBar() != null) {
			getActionBar().hide();
		}

		setContentView(R.layout.activity_login);

		txtEmail = (EditText) findViewById(R.id.email);
		txtPassword = (EditText) findViewById(R.id.password);
		btnLogin = (Button) findViewById(R.id.login);
		txtRegister = (TextView) findViewById(R.id.register);

		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		txtRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), RegisterActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});

		String email = getIntent().getStringExtra(EXTRA_EMAIL);
		String password = getIntent().getStringExtra(EXTRA_PASSWORD);
		if (email != null) {
			txtEmail.setText(email);
		}
		if (savedInstanceState == null && email != null && password != null) {
			// social sign-in: the password is the server's hash already
			startLogin(email, password);
		}
	}

	protected void login() {
		String email = txtEmail.getText().toString().trim();
		String password = txtPassword.getText().toString().trim();

		if (email.matches("") || password.matches("")) {
			Toast.makeText(this, getString(R.string.login_error_empty), Toast.LENGTH_LONG).show();
		} else if (!isEmailValid(email)) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.register_alert_error_title)
				.setMessage(R.string.register_alert_error_invalid_email)
				.setNeutralButton(R.string.ok, null)
				.show();
		} else {
			try {
				startLogin(email, SHA1.hash(password));
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	private void startLogin(String email, String hashedPassword) {
		setFormEnabled(false);
		progressDialog = ProgressDialog.show(LoginActivity.this,
				getString(R.string.login_progress_title),
				getString(R.string.login_progress_message));
		new LoginRequest(email, hashedPassword).execute();
	}

	private void setFormEnabled(boolean enabled) {
		txtEmail.setEnabled(enabled);
		txtPassword.setEnabled(enabled);
		btnLogin.setEnabled(enabled);
	}

	public boolean isEmailValid(String email) {
		String regExpn = "[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}";
		Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * Stores the account (replacing any other account of the type, as the app uses the first one)
	 * and opens the main screen.
	 */
	private void loggedIn(String email, String password, String status, String token) {
		AccountManager manager = AccountManager.get(this);
		Account account = new Account(email, ACCOUNT_TYPE);

		for (Account other : manager.getAccountsByType(ACCOUNT_TYPE)) {
			if (!other.name.equals(email)) {
				manager.removeAccount(other, null, null);
			}
		}
		if (!manager.addAccountExplicitly(account, password, null)) {
			// the account exists already: refresh its secret
			manager.setPassword(account, password);
		}
		manager.setUserData(account, "status", status);
		if (token != null) {
			manager.setUserData(account, AccountManager.KEY_AUTHTOKEN, token);
		}

		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, email);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
		setAccountAuthenticatorResult(result);

		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void loginFailed(String message) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		setFormEnabled(true);
		txtPassword.setText("");
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	class LoginRequest extends AsyncTask<String, String, Void> {

		String result = "";
		private String mEmail;
		private String mPassword;

		public LoginRequest(String email, String password) {
			mEmail = email;
			mPassword = password;
		}

		@Override
		protected Void doInBackground(String... params) {
			String urlQuery = getString(R.string.api_login);
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(urlQuery);
			JSONObject json = new JSONObject();
			try {
				json.put("email", mEmail);
				json.put("password", mPassword);
			} catch (JSONException e) {
				Log.e(TAG, "JSON Error " + e.getMessage());
			}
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
					Log.e(TAG, "Server Response length " + result.length());
				}
			} catch (IOException e) {
				Log.e(TAG, "Server Error " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			try {
				JSONObject jsonResponse = new JSONObject(result);
				if (jsonResponse.has("user")) {
					JSONArray json = jsonResponse.getJSONArray("user");
					JSONObject jObject = json.getJSONObject(0);
					if (jObject.has("id") && jObject.has("password")) {
						String status = jObject.optString("status", "");
						String token = jObject.has("token") ? jObject.getString("token") : null;
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						loggedIn(mEmail, jObject.getString("password"), status, token);
						return;
					}
				}
				String error = jsonResponse.optString("error", "");
				loginFailed(error.equals("") ? getString(R.string.login_error) : error);
			} catch (JSONException e) {
				Log.e(TAG, "Error parsing data " + e.toString());
				loginFailed(getString(R.string.login_error_connection));
			}
		}
	}
}
