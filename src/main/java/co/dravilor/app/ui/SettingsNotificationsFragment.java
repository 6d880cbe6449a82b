/*
 * Shows a notification settings screen whose eight notification keys are mirrored on a server.
 * onCreate reads the first account of the sync type and its password, inflates the preference XML,
 * registers for changes, and starts a PreferenceFetcher that writes the server values into shared
 * preferences and the screen. After that first fetch, init turns false, and each later change to
 * one of the eight keys is sent by UpdatePreference as a GET carrying the key and value in its
 * path. A failed update shows a toast and fetches again, so the screen returns to the server's
 * values.
 */
package co.dravilor.app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;
import android.widget.Toast;

import co.dravilor.app.R;
import co.dravilor.support.PreferenceListFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsNotificationsFragment extends PreferenceListFragment implements SharedPreferences.OnSharedPreferenceChangeListener, PreferenceListFragment.OnPreferenceAttachedListener {
	private static final String TAG = "SettingsNotificationsFragment";

	private String mAccountId;
	private String mAccountPass;
	private Account mAccount;
	/**
	 * Stays true until the first fetch has parsed without error. While true, updatePref only
	 * refreshes summaries, so values written by the fetch itself are not sent back to the server.
	 */
	private Boolean init = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Takes the first account of the sync type. Its name and stored password are built into
		// every API URL that the two tasks request.
		mAccount = AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync")[0]; 
		mAccountId = mAccount.name;
		mAccountPass = AccountManager.get(getActivity()).getPassword(mAccount);
		
		PreferenceManager prefManager = getPreferenceManager();
		addPreferencesFromResource(R.xml.settings_notifications);
		
		SharedPreferences sharedPref = prefManager.getSharedPreferences();
		sharedPref.registerOnSharedPreferenceChangeListener(this);
		// The fetch starts only after the XML is inflated, because onPostExecute looks up
		// preferences on this screen by key.
		new PreferenceFetcher(getString(R.string.api_get_preferences)).execute();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered again on each resume because onPause removes the listener. While paused,
		// changes are neither re-summarised nor sent.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Each changed key goes through updatePref, which refreshes its summary and, once the
		// first fetch is done, may upload the value.
		updatePref(findPreference(key));
		Log.e(TAG,"pref " + key + " changed");
	}
	
	/**
	 * Recurses through categories so nested preferences get summaries. Anything that is not a
	 * category is handed straight to updatePrefSummary.
	 */
	private void initSummary(Preference p) {
		if (p instanceof PreferenceCategory) {
			PreferenceCategory pCat = (PreferenceCategory)p;
			for(int i = 0; i < pCat.getPreferenceCount(); i++) {
				initSummary(pCat.getPreference(i));
			}
		} else {
			updatePrefSummary(p);
		}
	}
	
	/**
	 * Only list and text preferences get a summary; other types keep theirs. A list shows its
	 * entry label, not its stored value: for example, value "1" with entry "Daily" shows "Daily".
	 */
	private void updatePrefSummary(Preference p) {
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			p.setSummary(listPref.getEntry());
		} 
		if (p instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) p;
			p.setSummary(editTextPref.getText());
		}		
	}
	
	@Override
	public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
	}
	
	// Sends a changed notification setting to the server once the initial fetch is done
	@SuppressLint("NewApi")
	private void updatePref(Preference p) {
		updatePrefSummary(p);
		if(!init) {
			final String key = p.getKey();
			// Only these eight keys are mirrored on the server. Any other key changes locally
			// only.
			if (key.equals("settings_notifications_newmsg") ||
					key.equals("settings_notifications_reply") ||
					key.equals("settings_notifications_newpost") ||
					key.equals("settings_notifications_comment") ||
					key.equals("settings_notifications_sidecomment") ||
					key.equals("settings_notifications_connreq") ||
					key.equals("settings_notifications_newconn") ||
					key.equals("settings_notifications_newgroup")) {

				final String value;
				// On ICE_CREAM_SANDWICH and later, toggles are read as SwitchPreference; before
				// that, as CheckBoxPreference. Either becomes the string "true" or "false", and
				// any other type is read as a list value.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					if(p instanceof SwitchPreference) {
						if (((SwitchPreference)p).isChecked()) {
							value = "true";
						} else {
							value = "false";
						}
					} else {
						value = ((ListPreference)p).getValue();
					}
				} else {
					if(p instanceof CheckBoxPreference) {
						if (((CheckBoxPreference)p).isChecked()) {
							value = "true";
						} else {
							value = "false";
						}
					} else {
						value = ((ListPreference)p).getValue();
					}
				}
				new UpdatePreference(getString(R.string.api_update_preference), key, value).execute();
			}
		}
	}
	
	class PreferenceFetcher extends AsyncTask<Integer, String, Void> {

		InputStream is = null;
		String result = "";
		String baseApiUrl;
		
		public PreferenceFetcher(String base) {
			baseApiUrl = base;
		}
		
		@Override
		protected Void doInBackground(Integer... arg0) {
			// The URL is base, account name, "/", password, then "/preferences". The log line
			// below replaces the password with ***.
			String url_select = baseApiUrl + mAccountId + "/" + mAccountPass + "/preferences";
			Log.e(TAG, "API Call  " + baseApiUrl + mAccountId + "/***/preferences");
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url_select);
			try {
				HttpResponse response = httpClient.execute(httpGet);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			} catch (Exception e) {
				Log.e(TAG, "Error in http connection " + e.toString());
			}

			// Reading sits in its own try. If the request failed, is is still null, this block
			// throws and is logged, and result stays "". The JSON parse in onPostExecute then
			// throws and is logged too.
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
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
		protected void onPostExecute(Void v) {
			try {
				// Skips all work if the fragment was detached while the request ran, because
				// getActivity and getPreferenceScreen need an attached fragment.
				if(isAdded()) {	
					JSONObject jsonData = new JSONObject(result);
					// Expects an object with a "pref" array whose items carry "tag" and "value"
					// strings.
					JSONArray prefs = jsonData.getJSONArray("pref");
					
					if(init) {
						// Only on the first fetch, setDefaultValues writes the XML defaults for
						// keys that have no value yet. The server values in the loop then override
						// them.
						PreferenceManager.setDefaultValues(getActivity(), R.xml.settings_notifications, true);						
					}
					
					SharedPreferences defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor ed = defaultSharedPref.edit();
					
					for(int i = 0; i < prefs.length(); i++) {
						JSONObject pref = prefs.getJSONObject(i);
						final String dKey = pref.getString("tag");
						final String dValue = pref.getString("value");
						if(dKey.equals("settings_notifications_newmsg")
								|| dKey.equals("settings_notifications_reply")
								|| dKey.equals("settings_notifications_newpost")
								|| dKey.equals("settings_notifications_comment")
								|| dKey.equals("settings_notifications_sidecomment")
								|| dKey.equals("settings_notifications_connreq")
								|| dKey.equals("settings_notifications_newconn")
								|| dKey.equals("settings_notifications_newgroup")) {						
							
							ed.remove(dKey);
							ed.putString(dKey, dValue);
							((ListPreference) getPreferenceScreen().findPreference(dKey)).setValue(dValue); // the screen shows it too
							// Refreshes the summary after setValue so the list shows the label for
							// the server's value.
							updatePrefSummary(getPreferenceScreen().findPreference(dKey));
						}
					}
					ed.commit();
					
					// Summaries for the whole screen are built only on the first fetch. Later
					// fetches refresh only the keys handled in the loop above.
					if(init) {
						int prefCount = getPreferenceScreen().getPreferenceCount();
						for(int i = 0; i < prefCount; i++) {
							Preference p = getPreferenceScreen().getPreference(i);
							initSummary(p);
						}
					}
					
					// Cleared only when parsing gets this far. After an exception, init stays true
					// and later changes are not sent.
					init = false;
					Log.e(TAG,"Preferences Fetched");
				}
			} catch (Exception e) {
				Log.e(TAG, "Error parsing data " + e.toString());
			}
		}
	}
	
	class UpdatePreference extends AsyncTask<String, String, Void> {

		InputStream is = null;
		String result = "";
		/**
		 * Becomes true once any response object arrives, whatever its status. It is set to false
		 * on an IO error while sending, reading or closing.
		 */
		Boolean success = false;
		String baseApiUrl;
		String key;
		String value;

		public UpdatePreference(String base, String k, String v) {
			baseApiUrl = base;
			key = k;
			value = v;
		}
		
		@Override
		protected Void doInBackground(String... arg0) {
			// For example, key settings_notifications_reply with value true gives a URL ending in
			// "/preferences/set/settings_notifications_reply/true".
			String url_select = baseApiUrl + mAccountId + "/" + mAccountPass + "/preferences/set/" + key + "/" + value;
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url_select);

			try {
				Log.e(TAG, "API Call " + baseApiUrl + mAccountId + "/***/preferences/set/" + key + "/" + value);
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

					// The body is only logged. Success does not depend on its content.
					result = sb.toString();
					Log.e(TAG, "Server Response " + result);
				}

			} catch (IOException e) {
				Log.e(TAG, "Server Error " + e.getMessage());
				success = false;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			// When the update failed and the fragment is still attached, a toast is shown and a
			// new fetch resets the screen to the values the server holds.
			if (isAdded() && !success) {
				Toast.makeText(getActivity(), getString(R.string.error_settings_update_failed), Toast.LENGTH_SHORT).show();
				new PreferenceFetcher(getString(R.string.api_get_preferences)).execute();
			}
		}
	}
}
