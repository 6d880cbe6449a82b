/*
 * Builds the account settings screen and loads the signed-in user's profile for its header.
 * onCreateView reads the first account of the sync type from AccountManager into the id, password
 * and status fields, and both background tasks build their request paths from those fields. Each
 * row's click handler opens an activity, dialog, email chooser or browser, and records in
 * refreshProfile whether returning should reload the profile. UserFetcher runs from onCreateView,
 * and again from onResume when that flag is set; its onPostExecute builds mUser and calls
 * populateUser to fill the header and rebind the profile clicks. ResendLink is started only from
 * the confirmAccount dialog and reports the server's status in a toast.
 */
package co.dravilor.app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.dravilor.app.R;
import co.dravilor.app.User;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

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

public class AccountSettingsFragment extends Fragment {
	
	/**
	 * First account of the sync type, or null when the device has none; it is set only in
	 * onCreateView.
	 */
	private Account mAccount; 
	/**
	 * Account name, used as the email extra when no user is loaded yet, shown as the header
	 * description, and placed twice in the profile request path.
	 */
	private String mAccountId;
	/**
	 * Account password read from AccountManager; both tasks put it into their request paths.
	 */
	private String mAccountPass;
	/**
	 * The account's "status" user data; the walkthrough row starts the walkthrough only when it
	 * equals "confirmed".
	 */
	private String mAccountStatus;
	/**
	 * Stays null until UserFetcher parses a response, so the click handlers set in onCreateView
	 * check it and fall back to the email extra.
	 */
	public User mUser;
	/**
	 * Shared between ResendLink's onPreExecute, which shows it, and its onPostExecute, which
	 * dismisses it.
	 */
	private ProgressDialog prgDialog;
	
	private static final String TAG = "AccountSettingsFragment";
	
	/**
	 * Process-wide singleton, so clearing its caches here also empties them for every other screen
	 * that uses getInstance.
	 */
	protected ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * Built by initImageLoader in onCreateView, which runs before any fetch can call populateUser.
	 */
	private DisplayImageOptions mAvatarDisplayOptions;
	
	private ImageView imgAvatar;
	private TextView txtName;
	private TextView txtDescription;
	private ImageView btnAvatar;
	
	private TextView btnProfile;
	private TextView btnEditProfile;
	private TextView btnFindPeople;
	private TextView btnGroups;
	private TextView btnUploadQueue;
	
	private TextView btnPosting;
	private TextView btnNotifications;
	private TextView btnUploads;
	private TextView btnClearCache;
	
	private TextView btnWalkthrough;
	private TextView btnTutorials;
	private TextView btnHelpAccount;
	private TextView btnFeedback;
	private TextView btnReportBug;
	
	private TextView btnAbout;
	private TextView btnTerms;
	private TextView btnPrivacy;
	private TextView btnWebsite;
	
	private TextView btnLogout;
	
	/**
	 * Set true by the profile and edit-profile rows and false by most others. It is never cleared
	 * after a fetch, so every resume refetches until another row sets it false.
	 */
	private boolean refreshProfile = false;
	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {   
		super.onActivityCreated(savedInstanceState);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Reads the account, inflates the layout, binds every row's listener, then starts the first
	 * profile fetch; the fields set here are what both tasks read later.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Check Account Manager
		if ((AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync")).length > 0) { 
			// When several accounts exist, index 0 is used; the AccountManager lookup is repeated
			// rather than kept in a local.
			mAccount = AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync")[0];
			mAccountId = mAccount.name;
			mAccountPass = AccountManager.get(getActivity()).getPassword(mAccount);
			mAccountStatus = AccountManager.get(getActivity()).getUserData(mAccount, "status");	
		}
		
		// Must run before the fetch below, because populateUser passes these options to
		// displayImage.
		initImageLoader();
		
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        
        imgAvatar = (ImageView) v.findViewById(R.id.avatar);
        btnAvatar = (ImageView) v.findViewById(R.id.bt_avatar);
        txtName = (TextView) v.findViewById(R.id.user_name);
        txtDescription = (TextView) v.findViewById(R.id.user_description);
        // Temporary handler; populateUser replaces it once the user is loaded, adding the email
        // and vanity extras.
        btnAvatar.setOnClickListener(new OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				// Open currently logged in profile 
				refreshProfile = true;
				
				Intent intent = new Intent(getActivity(), ProfileActivity.class);
				// Before the first fetch completes, mUser is null, so the profile is identified by
				// the account email instead of the user id.
				if(mUser != null) {
					intent.putExtra("extra_user", mUser.getId());
				} else {
					intent.putExtra("extra_email", mAccountId);
				}
				
				startActivity(intent);
			}
		});
        
        btnProfile = (TextView) v.findViewById(R.id.profile);
        btnEditProfile = (TextView) v.findViewById(R.id.edit_profile);
        btnGroups = (TextView) v.findViewById(R.id.groups);
        btnFindPeople = (TextView) v.findViewById(R.id.find_people);
        btnUploadQueue = (TextView) v.findViewById(R.id.upload_queue);     
        
       
        btnProfile.setOnClickListener(new OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				// Open currently logged in profile 
				refreshProfile = true;
					
				Intent intent = new Intent(getActivity(), ProfileActivity.class);
				if(mUser != null) {
					intent.putExtra("extra_user", mUser.getId());
				} else {
					intent.putExtra("extra_email", mAccountId);
				}
				
				startActivity(intent);
			}
		});
        
        btnEditProfile.setOnClickListener(new OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				refreshProfile = true;
				
				Intent intent = new Intent(getActivity(), EditProfileActivity.class);
				startActivity(intent);
			}
		});
        
        btnGroups.setOnClickListener(new OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				// Uses this fragment's own manager, while the tutorials and about rows use the
				// activity's manager.
				FragmentManager fm = getFragmentManager();
				HubsFragment hubDialog = new HubsFragment();
				hubDialog.show(fm, "hubs");
			}
		});
        
        btnFindPeople.setOnClickListener(new OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				// Casts the host to MainActivity and switches tabs instead of starting a new
				// activity.
				refreshProfile = false;
				((MainActivity) getActivity()).selectTab("contacts");
			}
		});
        
        btnUploadQueue.setOnClickListener(new OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				refreshProfile = false;
				
				Intent intent = new Intent(v.getContext(), UploadQueueActivity.class);
				startActivity(intent);							
			}
		});
        
        btnPosting = (TextView) v.findViewById(R.id.settings_posting);
        btnNotifications = (TextView) v.findViewById(R.id.settings_notifications);
        btnUploads = (TextView) v.findViewById(R.id.settings_uploads);
        btnClearCache = (TextView) v.findViewById(R.id.settings_clear_cache);
        
        
        btnPosting.setOnClickListener(new OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				refreshProfile = false;
				
				Intent intent = new Intent(v.getContext(), SettingsPostingActivity.class);
				startActivity(intent);							
			}
		});
        
        btnNotifications.setOnClickListener(new OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				refreshProfile = false;
				
				Intent intent = new Intent(v.getContext(), SettingsNotificationsActivity.class);
				startActivity(intent);							
			}
		});
        
        btnUploads.setOnClickListener(new OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				refreshProfile = false;
				
				Intent intent = new Intent(v.getContext(), SettingsUploadsActivity.class);
				startActivity(intent);							
			}
		});
        
        btnClearCache.setOnClickListener(new OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				// Clear image caches
				mImageLoader.clearMemoryCache();
				mImageLoader.clearDiscCache();
				Toast.makeText(getActivity(), getString(R.string.cache_cleared), Toast.LENGTH_SHORT).show();
			}
		});
        
        btnWalkthrough = (TextView) v.findViewById(R.id.help_walkthrough);
        btnTutorials = (TextView) v.findViewById(R.id.help_tutorials);
        btnHelpAccount = (TextView) v.findViewById(R.id.help_account);
        btnFeedback = (TextView) v.findViewById(R.id.help_feedback);
        btnReportBug = (TextView) v.findViewById(R.id.help_report_bug);
        
        btnWalkthrough.setOnClickListener(new OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				refreshProfile = false;
				
				// Does nothing unless the host activity's simple class name is MainActivity, which
				// also makes the cast below valid.
				if(getActivity().getClass().getSimpleName().equals("MainActivity")) {
					// Any status other than "confirmed" shows the resend-confirmation dialog
					// instead of the walkthrough.
					if(mAccountStatus.equals("confirmed")) {
						// Start Walk through
						((MainActivity) getActivity()).startWt();
					} else {
						confirmAccount();
					}
				}
							
			}
		});
        
        btnTutorials.setOnClickListener(new OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				refreshProfile = false;
				
				FragmentManager fm = getActivity().getFragmentManager();
		    	TutorialsFragment tutsDialog = new TutorialsFragment();
		    	tutsDialog.show(fm, "tutorials");						
			}
		});
        
        btnHelpAccount.setOnClickListener(new OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				refreshProfile = false;
				
				// Nav to app profile
				Intent intent = new Intent(getActivity(), ProfileActivity.class);
				// The profile id comes from a string resource, so this opens a fixed help profile
				// rather than the signed-in user.
				intent.putExtra("extra_user", getString(R.string.app_profile_help));
				startActivity(intent);							
			}
		});
        
        btnFeedback.setOnClickListener(new OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				// Send feedback
				refreshProfile = false;
				
				// The message/rfc822 type limits the handlers offered to apps that send email
				// messages.
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.app_email)});
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_message));	
				// createChooser makes the system show the picker on every click, even if a default
				// app is set.
				startActivity(Intent.createChooser(intent, getString(R.string.feedback)));						
			}
		});
        
        btnReportBug.setOnClickListener(new OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				// Report bug
				refreshProfile = false;
				
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.app_email)});
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_bug_subject));
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.report_bug_message));	
				startActivity(Intent.createChooser(intent, getString(R.string.report_bug)));									
			}
		});
        
        btnAbout = (TextView) v.findViewById(R.id.info_about);
        btnTerms = (TextView) v.findViewById(R.id.info_terms);
        btnPrivacy = (TextView) v.findViewById(R.id.info_privacy);
        btnWebsite = (TextView) v.findViewById(R.id.info_website);
        
        btnAbout.setOnClickListener(new OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				refreshProfile = false;
				
				FragmentManager fm = getActivity().getFragmentManager();
				AboutFragment about = new AboutFragment();
				about.show(fm, "about");	
			}
		});
        
        btnTerms.setOnClickListener(new OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				// Open in an external viewer
				refreshProfile = false;
				
				// The URI comes from a string resource and any app that can view it is offered in
				// the chooser.
				Intent intent = new Intent(Intent.ACTION_VIEW);
			    intent.setData(Uri.parse(getString(R.string.app_terms_of_use)));
			    startActivity(Intent.createChooser(intent, getString(R.string.terms_of_use)));										
			}
		});
        
        btnPrivacy.setOnClickListener(new OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				refreshProfile = false;
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getString(R.string.app_privacy_policy)));
				startActivity(Intent.createChooser(intent, getString(R.string.privacy_policy)));			
			}
		});
        
        btnWebsite.setOnClickListener(new OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				refreshProfile = false;
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getString(R.string.app_website)));
				startActivity(Intent.createChooser(intent, getString(R.string.website)));			
			}
		});
        
        btnLogout = (TextView) v.findViewById(R.id.logout);
        btnLogout.setOnClickListener(new OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).logout();
			}
		});
        
        // Get api user
        new UserFetcher(getActivity().getString(R.string.api2_base)).execute();
        
        return v;
    }
	
	@Override 
    public void onResume() {
		super.onResume();
		// isAdded guards getActivity, which returns null once the fragment is detached.
		if(isAdded() && refreshProfile) {
			// A fresh task is needed each time because an AsyncTask instance can be executed only
			// once.
			new UserFetcher(getActivity().getString(R.string.api2_base)).execute();
		}
		
	};
	
	@Override
    public void onPause() {
		super.onPause();
		// System.gc only asks the runtime to collect; it does not force a collection.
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
	 * Only the neutral button does work; the positive and negative buttons pass null listeners and
	 * simply close the dialog.
	 */
	public void confirmAccount() {
		// Show dialog to resend confirmation and then take action
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setIcon(R.drawable.ic_warning_dark_active);
		adb.setTitle(R.string.dialog_resend_confirmation_title);
		adb.setMessage(R.string.dialog_resend_confirmation_message);
		adb.setPositiveButton(R.string.ok, null);
		adb.setNeutralButton(R.string.resend, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	// The mailer resource string is passed as the base URL to which ResendLink appends
		    	// the credentials and "/confirm".
		    	new ResendLink(getActivity().getString(R.string.mailer_send_confirmation)).execute();
		      }
		    });
		adb.setNegativeButton(R.string.close, null);
		
		adb.show();
	}
	
	private void initImageLoader() {
		// Shows the default avatar while loading and for an empty URI and the error avatar on
		// failure, caches in memory and on disk, honours EXIF orientation, and fades in over 300
		// ms.
		mAvatarDisplayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.im_default_avatar) 
		.showImageForEmptyUri(R.drawable.im_default_avatar) 
		.showImageOnFail(R.drawable.im_error_avatar) 
		.cacheInMemory(true) 
		.cacheOnDisc(true) 
		.considerExifParams(true) 
		.displayer(new FadeInBitmapDisplayer(300))
		.resetViewBeforeLoading(true)
		.build();
	}
	
	/**
	 * Needs a non-null mUser and the views from onCreateView; UserFetcher calls it from
	 * onPostExecute on the main thread. The description line shows the account id, not a profile
	 * field.
	 */
	public void populateUser() {
	  txtName.setText(mUser.getName());
	  txtDescription.setText(mAccountId);
	  mImageLoader.displayImage(mUser.getAvatar(), imgAvatar, mAvatarDisplayOptions);
      
	  // Replaces the listeners set in onCreateView; these always send the user id, email and
	  // vanity, since mUser is known to be set here.
	  btnAvatar.setOnClickListener(new OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				refreshProfile = true;
				
				Intent intent = new Intent(getActivity(), ProfileActivity.class);
				intent.putExtra("extra_user", mUser.getId());
				intent.putExtra("extra_email", mUser.getEmail());
				intent.putExtra("extra_vanity", mUser.getVanity());
				startActivity(intent);
			}
		});
	  
	  btnProfile.setOnClickListener(new OnClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
				refreshProfile = true;
				
				Intent intent = new Intent(getActivity(), ProfileActivity.class);
				intent.putExtra("extra_user", mUser.getId());
				intent.putExtra("extra_email", mUser.getEmail());
				intent.putExtra("extra_vanity", mUser.getVanity());
				startActivity(intent);
			}
		});
	}
	
	// Util: Convert Dp to Pixel
	public int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
	    // Uses the horizontal physical dpi over the 160 baseline, not the logical density; for
	    // example xdpi 240 and dp 15 give 15 × 1.5 = 22.5, which rounds to 23.
	    return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}
	
	/**
	 * Requests a new confirmation email for the stored account and turns the server's reply into a
	 * toast; result holds the raw body between the two threads.
	 */
	class ResendLink extends AsyncTask<String, String, Void> {
		String baseApiUrl;
	    InputStream is = null;
	    String result = "";
	    Boolean success = false;
	    
	    public ResendLink(String baseApiUrl) {
			this.baseApiUrl = baseApiUrl;
		}
		
	    @Override
	    protected void onPreExecute() {
	    	// When detached, no dialog is shown; onPostExecute has the same guard, so it skips
	    	// dismiss in that case too.
	    	if(isAdded()) {
	    		prgDialog = ProgressDialog.show(getActivity(), getString(R.string.resend_confirmation_email_progress_title), getString(R.string.resend_confirmation_email_progress_message));
	    	}
	    }

		@Override
		protected Void doInBackground(String... params) {
			// The path is base + id + "/" + password + "/confirm"; for base "B/", id "a" and
			// password "p" this gives "B/a/p/confirm".
			String url_select = baseApiUrl + mAccountId + "/" + mAccountPass + "/confirm";
					
	        HttpClient httpClient = new DefaultHttpClient();

	        HttpGet httpGet = new HttpGet(url_select);
	        
	        try {
				// The password is part of the URL, so it is left out of the log
				Log.e(TAG, "RateUp " + baseApiUrl + mAccountId + "/confirm");
				// Execute request
				HttpResponse response = httpClient.execute(httpGet);
				// The whole body is read line by line, with a newline added after each line,
				// before it is stored in result.
				if(response != null) {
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
					// If the request threw, result keeps its initial empty string, so the
					// JSONObject constructor throws and the error toast is shown.
					result=sb.toString();
					Log.e(TAG, "Server Response " + result);
				}
			} catch (IOException e) {
				//Log error message and stop processing
				Log.e(TAG, "Server Error " + e.getMessage());
				success = false;
			}		
			
			return null;
		}
	
		@Override
		protected void onPostExecute(Void v) {
			if(isAdded()) {
				// Dismissed before parsing, so the dialog closes whatever the outcome of the
				// parse.
				prgDialog.dismiss();
				try {
					JSONObject jObj = new JSONObject(result);
					// Expects {"response":[{"status":...}]}; only the first element is read,
					// "SENT" gives the completed toast and any other status the error toast.
					JSONArray json = jObj.getJSONArray("response");
					
					if(json != null) {
						String status = json.getJSONObject(0).getString("status");
						if(status.equals("SENT")) {
							Toast.makeText(getActivity(), getString(R.string.resend_confirmation_email_completed), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getActivity(), getString(R.string.resend_confirmation_email_error), Toast.LENGTH_SHORT).show();
						}
					}
					Log.e(TAG, "Response Retrieved");	
				} catch (Exception e) {
					// Catch Server Error Here
					Log.e(TAG, "Error parsing data " + e.toString());
					Toast.makeText(getActivity(), getString(R.string.resend_confirmation_email_error), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Fetches the signed-in user's contact record and builds mUser from it; result is empty unless
	 * the body was read in full.
	 */
	class UserFetcher extends AsyncTask<Integer, String, Void> {
	    InputStream is = null;
	    String result = "";
	    String mApiBase;
	    
	    
		public UserFetcher(String base) {
			mApiBase = base;
		}
	 
	    @SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Integer... params) {
	    	
	    	String apiCall = mApiBase;
	        // The final path is base + id + "/" + password + "/contact/e/" + id, so the account id
	        // appears twice.
	        apiCall += mAccountId + "/" + mAccountPass + "/contact/";
	        
	        apiCall += "e/" + mAccountId;
	        // The password is part of the URL, so it is left out of the log
	        Log.e(TAG, "API Call  " + mApiBase + mAccountId + "/contact/e/" + mAccountId);
	        // Http get
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpGet httpget = new HttpGet(apiCall);
	        try {
	            HttpResponse response = httpclient.execute(httpget);
	            HttpEntity entity = response.getEntity();
	            is = entity.getContent();
	             
	        } catch(Exception e) {
	            // On failure, the stream stays null; the read below then throws into its own
	            // catch, result stays empty, and onPostExecute's parse fails and only logs.
	            Log.e(TAG, "Error in http connection " + e.toString());
	        }
	           
	        try {
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	            StringBuilder sb = new StringBuilder();
	            String line = null;
	            while ((line = reader.readLine()) != null) {
	                sb.append(line + "\n");
	            }
	            is.close();
	            result=sb.toString();
	        } catch(Exception e) {
	            Log.e(TAG, "Error converting result " + e.toString());
	        }
			return null;
		}
	
		@Override
		protected void onPostExecute(Void v) {
			if(isAdded()) {
				try {
		        	JSONObject jObj = new JSONObject(result);
		        	String type = "contact";
		        	// The "contact" key is read when both credentials are present; otherwise the
		        	// "user" key is read.
		        	if(mAccountId != null && mAccountPass != null) {
			    		type = "contact";
			    	} else { 
			    		type = "user";
			    	}
		        	
		        	JSONObject jData = jObj.getJSONObject(type);
		        	if(jData != null) {
		        		// getString throws when a key is missing, which aborts the whole parse and
		        		// leaves the header unchanged; only email and following are checked with
		        		// has first.
		        		String dId = jData.getString("id");
		        		String dName = jData.getString("name");
		        		String dFirstName = jData.getString("firstname");
		        		String dLastName = jData.getString("lastname");
		        		String dEmail = null;
		        		if(jData.has("email")) {
		        			dEmail = jData.getString("email");
		        		}
		        		// The avatar value is stored without its scheme, so the resource prefix is
		        		// added before use.
		        		String dAvatar = getActivity().getString(R.string.prefix_http) + jData.getString("avatar");
		        		String dVanity = jData.getString("vanity");
		        		
		        		String dFollowing = null;
		        		if(jData.has("following")) {
		        				dFollowing = jData.getString("following");
		        		}
		        		
		        		mUser = new User();
		        		mUser.setId(dId);
		        		
		        		// A JSON null comes back from getString as the text "null", so that text
		        		// is treated as absent and the setter is skipped.
		        		if(!dName.equals("null")) {
		        			mUser.setName(dName);
		        		}
		        		
		        		if(!dFirstName.equals("null")) {
		        			mUser.setFirstName(dFirstName);
		        		}
		        		
		        		if(!dLastName.equals("null")) {
		        			mUser.setLastName(dLastName);
		        		}
		        		
		        		if(dEmail != null) {
		        			mUser.setEmail(dEmail);
		        		}
		        		
		        		// When the avatar equals the prefixed default path, it is not stored on
		        		// the user.
		        		if(!dAvatar.equals(getActivity().getString(R.string.prefix_http) + getActivity().getString(R.string.default_avatar))) {
		        			mUser.setAvatar(dAvatar);
		        		}
		        		
		        		mUser.setVanity(dVanity);
		        		
		        		if(dFollowing != null) {
		        			mUser.setFollowing(dFollowing);
		        		}
		        		
		        		// Called only after every field is set, so the rebound click handlers
		        		// always see a complete user.
		        		populateUser();			
		        	}
		        	
				} catch (Exception e) {			
		            Log.e(TAG, "Error parsing data " + e.toString());
				}
			}
		}

		
	}
}
