package co.dravilor.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the device contacts to the server, then stops (IntentService). Started with no extras
 * by SplashActivity on auto-login. Body: {"contacts":[{"name","email","phone"}]}, with the
 * first e-mail and number of each contact (JSON null when it has none); contacts with neither
 * are left out.
 */
public class AddressBookUploaderService extends IntentService {

	private static final String TAG = "AddressBookUploaderService";

	public AddressBookUploaderService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Account[] accounts = AccountManager.get(this).getAccountsByType("co.dravilor.app.sync");
		if (accounts.length == 0) {
			return;
		}
		if (checkCallingOrSelfPermission(android.Manifest.permission.READ_CONTACTS)
				!= PackageManager.PERMISSION_GRANTED) {
			Log.e(TAG, "No permission to read contacts");
			return;
		}
		String accountId = accounts[0].name;
		String accountPass = AccountManager.get(this).getPassword(accounts[0]);

		JSONArray contacts = new JSONArray();
		try {
			ContactFetcher fetcher = new ContactFetcher(this);
			ArrayList<Contact> list = fetcher.fetchAll();
			for (Contact contact : list) {
				fetcher.fetchContactNumbers(contact);
				fetcher.fetchContactEmails(contact);
				if (contact.emails.size() == 0 && contact.numbers.size() == 0) {
					continue;
				}
				JSONObject item = new JSONObject();
				item.put("name", contact.name);
				item.put("email", contact.emails.size() > 0
						? contact.emails.get(0).address : JSONObject.NULL);
				item.put("phone", contact.numbers.size() > 0
						? contact.numbers.get(0).number : JSONObject.NULL);
				contacts.put(item);
			}
		} catch (JSONException e) {
			Log.e(TAG, "JSON Error " + e.getMessage());
			return;
		} catch (RuntimeException e) {
			Log.e(TAG, "Error reading contacts " + e.toString());
			return;
		}
		if (contacts.length() == 0) {
			return;
		}

		JSONObject json = new JSONObject();
		try {
			json.put("contacts", contacts);
		} catch (JSONException e) {
			Log.e(TAG, "JSON Error " + e.getMessage());
		}

		String urlQuery = getString(R.string.api_address_book) + accountId + "/" + accountPass;
		// the password part of the URL is left out of the log
		Log.e(TAG, "API Call " + getString(R.string.api_address_book) + accountId + "/");
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(urlQuery);
		try {
			httpPost.setEntity(new StringEntity(json.toString(), "UTF8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		httpPost.setHeader("Content-type", "application/json");
		try {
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
				} finally {
					is.close();
				}
				Log.e(TAG, "Sent " + contacts.length() + " contacts, response length " + sb.length());
			}
		} catch (IOException e) {
			Log.e(TAG, "Server Error " + e.getMessage());
		}
	}
}
