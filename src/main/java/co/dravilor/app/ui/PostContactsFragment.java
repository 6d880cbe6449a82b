/*
 * Shows and edits the people attached to one post inside a dialog. Without a post id the list is
 * kept locally and mirrored into the hosting CameraActivity's pending list. With a post id, pages
 * of contacts come from the server on scroll or pull-to-refresh, and adds or removes go through
 * AddPostUser and RemovePostUser, which change the list only when the response contains "success".
 * For owners, typing starts DeviceContactFetcher, which chains into MovyContactFetcher;
 * mergeResults then fills mContacts, the list behind the autocomplete's ContactAdapter.
 * mPostContacts backs PostContactAdapter, and mUsers caches every parsed profile for lookup by id.
 */
package co.dravilor.app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.dravilor.app.Contact;
import co.dravilor.app.ContactFetcher;
import co.dravilor.app.R;
import co.dravilor.app.User;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to its own list for scrolling, which drives paging, and for pull-to-refresh, which
 * reloads page one. All network work runs in inner AsyncTasks whose callbacks read and write this
 * fragment's fields, so each callback checks isAdded() before touching views.
 */
public class PostContactsFragment extends DialogFragment implements AbsListView.OnScrollListener, PullToRefreshBase.OnRefreshListener<ListView> {
	
	private final static String TAG = "PostContactsFragment";
		
	// Account 
	public static String mAccountId;
	private Account mAccount;
	/**
	 * Read from AccountManager and placed, together with mAccountId, in the path of every
	 * authenticated API URL. Both stay null when no account of the sync type exists.
	 */
	private String mAccountPass;

	private ProgressBar mProgressBar;
	/**
	 * This view and the four first-post hint views are looked up only when mPostOwner is true,
	 * because only the owner layout holds them; every use sits behind an owner or mWt check.
	 */
	private RelativeLayout layEmpty;
	private ImageView imgWt02;
	private TextView txtWt02;
	private ImageView imgWt03;
	private TextView txtWt03;
	
	// Screen
	private AutoCompleteTextView txtContact;
	private ImageView btnAdd;
	private ImageView btnOk;
	
	// Input
	public String mPostId;
	/**
	 * Decides which layout is inflated and whether the input box, add and ok buttons are wired at
	 * all, so it must be set from the arguments before inflation.
	 */
	public boolean mPostOwner = false;

	// List
	private ListView mListView;
	/**
	 * Wraps the same mPostContacts list object, so any add, remove or clear on that list appears
	 * after notifyDataSetChanged without handing the adapter a new list.
	 */
	private PostContactAdapter mAdapter;
	/**
	 * Wraps mContacts; its filter points back at mContacts, so the autocomplete dropdown always
	 * reflects the merged search results.
	 */
	private ContactAdapter mContactAdapter;
	private PullToRefreshListView mPullListView;
	public ArrayList<Contact> mPostContacts;
	
	// Pagging
	private boolean mLoading = true;
	/**
	 * Used as the page size in the post contacts URL and as the per-source cap in mergeResults.
	 */
	private int mItemsPerPage = 10;
	/**
	 * Starts at 0; the first onScroll that sees rows raises it to 1 before any fetch, so the first
	 * request asks for page 1.
	 */
	private int mCurrentPage = 0;
	/**
	 * Last total row count seen by onScroll; a larger count marks the end of the pending load.
	 */
	private int mTotalItems = 0;
	
	// Search
	public String mKeyword = "";

	// Profile
	public ArrayList<User> mUsers;
	
	// Contacts
	public ArrayList<Contact> mContacts;
	/**
	 * Per-source results kept apart so each fetcher can replace its own set; mergeResults copies
	 * from both into mContacts.
	 */
	public ArrayList<Contact> mDeviceContacts;
	public ArrayList<Contact> mMovyContacts;

	// Avatar
    private DisplayImageOptions mAvatarDisplayOptions;
    /**
     * Shared singleton, so its memory and disk caches are common to every fragment that uses it.
     */
    protected ImageLoader mImageLoader = ImageLoader.getInstance();

	// First Post
	public boolean mWt = false;

	// Fetchers
	public DeviceContactFetcher mDeviceFetcherTask = null;
	/**
	 * Kept so that each new keystroke can cancel the previous pair of tasks before starting new
	 * ones.
	 */
	public MovyContactFetcher mMovyFetcherTask = null;
        
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            
		// Keys read are "id" for the post, "owner" and "wt"; a missing boolean reads as false, so
		// with no arguments at all the dialog behaves as a read-only view of a new post.
		if (getArguments() != null) {

			mPostId = getArguments().getString("id");
			mPostOwner = getArguments().getBoolean("owner");
			mWt = getArguments().getBoolean("wt", false);

		}

		// requestFeature has to run before the dialog's content is set, which DialogFragment does
		// after this method returns; ADJUST_RESIZE shrinks the window so the input box stays above
		// the keyboard.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		View v;

		// Only the first account of the sync type is used. mAccountId is static, so the value is
		// shared with every instance and persists after this fragment goes away.
		if (AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync").length > 0) {

			mAccount = AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync")[0];

			mAccountId = mAccount.name;
			mAccountPass = AccountManager.get(getActivity()).getPassword(mAccount);
		}

		// Init Image Loader
		initImageLoader();

		// The locked layout lacks the input views, which is why every later lookup of them is
		// guarded by mPostOwner.
		if(mPostOwner){
			v = inflater.inflate(R.layout.fragment_post_contacts, container);
		}
		else{
			v = inflater.inflate(R.layout.fragment_post_contacts_locked, container);

		}

		mProgressBar = (ProgressBar) v.findViewById(R.id.loading);

		// Set pull to refresh listeners
		mPostContacts = new ArrayList<Contact>();
		mAdapter = new PostContactAdapter(getActivity(), mPostContacts);
		mPullListView = (PullToRefreshListView) v.findViewById(R.id.list);
		mListView = mPullListView.getRefreshableView();
		mListView.setAdapter(mAdapter);
		// Scroll events feed the paging logic in onScroll; the refresh listener reloads from page
		// one.
		mListView.setOnScrollListener(this);
		mPullListView.setOnRefreshListener(this);

		// Init contact fetcher
		mUsers = new ArrayList<User>();
		mContacts = new ArrayList<Contact>();
		mDeviceContacts = new ArrayList<Contact>();
		mMovyContacts = new ArrayList<Contact>();
		mContactAdapter = new ContactAdapter(getActivity(), mContacts);

		if(mPostOwner){

			layEmpty = (RelativeLayout) v.findViewById(R.id.empty);
			layEmpty.setVisibility(View.INVISIBLE);

			// First Post
			imgWt02 = (ImageView) v.findViewById(R.id.wt_02_ar);
			txtWt02 = (TextView) v.findViewById(R.id.wt_02);
			imgWt03 = (ImageView) v.findViewById(R.id.wt_03_ar);
			txtWt03 = (TextView) v.findViewById(R.id.wt_03);

		}

		// Add pending contacts if this is part of a new post
		if(mPostId == null){

			// Disable pull to refresh
			mPullListView.setPullToRefreshEnabled(false);

			// Queue post contacts
			importAddedContacts();

		}

		if(mPostOwner){
			
			txtContact = (AutoCompleteTextView) v.findViewById(R.id.contact);
			btnAdd = (ImageView) v.findViewById(R.id.add);
			btnOk = (ImageView) v.findViewById(R.id.ok);

			// the listeners
			txtContact.setAdapter(mContactAdapter);
			

			// Each change restarts the whole lookup: suggestions cleared, running fetchers
			// cancelled, a new device fetch started, which then starts the server fetch.
			txtContact.addTextChangedListener(new TextWatcher() {
			    public void afterTextChanged(Editable s) {

					// Hides the second first-post hint as soon as anything is typed; it is shown
					// again only by importAddedContacts.
					if(mWt && s.toString().length() > 0){

						// First Post
						imgWt02.setVisibility(View.INVISIBLE);
						txtWt02.setVisibility(View.INVISIBLE);

					}

			    	// Search contacts as we type
					if(s.toString().length() > 2){

						mKeyword = s.toString();

						// Clear previous contacts from suggestions
						mContacts.clear();
						mDeviceContacts.clear();
						mMovyContacts.clear();

						// Refresh adapter
						mContactAdapter.notifyDataSetChanged();

						// Kill existing fetchers if exists
						if (mDeviceFetcherTask != null)
							mDeviceFetcherTask.cancel(true);
						if (mMovyFetcherTask != null)
							mMovyFetcherTask.cancel(true);

						// Fetch all device contacts

						mDeviceFetcherTask = new DeviceContactFetcher(true);
						mDeviceFetcherTask.execute();
						
					} else {

						// Both branches do the same clearing and restart; they differ only in the
						// keyword they leave for the fetchers to read.
						mKeyword = "";

						// Clear previous contacts from suggestions
						mContacts.clear();
						mDeviceContacts.clear();
						mMovyContacts.clear();

						// Refresh adapter
						mContactAdapter.notifyDataSetChanged();						

						// Kill existing fetchers if exists
						if (mDeviceFetcherTask != null)
							mDeviceFetcherTask.cancel(true);
						if (mMovyFetcherTask != null)
							mMovyFetcherTask.cancel(true);

						// Fetch all device contacts

						mDeviceFetcherTask = new DeviceContactFetcher(true);
						mDeviceFetcherTask.execute();

					}
			    }

			    public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			    public void onTextChanged(CharSequence s, int start, int before, int count){}
			});
			
			// Adds whatever is typed as a raw email address, without picking a suggestion.
			btnAdd.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					addContactManually();
					
				}
			});

			// Closes the dialog; nothing is saved here, because every add or remove already took
			// effect when it was made.
			btnOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					dismiss();

				}
			});
			
		}
		
        return v;

    }

    
    @Override
    public void onResume() {
            super.onResume();
    }

	@Override
    public void onPause() {
        super.onPause();
        // Only a hint to the runtime; whether a collection actually happens is up to the VM.
        System.gc();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches drawables from the list before dropping the list and adapter references, so
        // views released with the fragment do not keep callbacks into it.
        unbindDrawables(mListView);
        mListView = null;
        mAdapter = null;
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	/**
	 * Walks the view tree depth first, clearing each background's callback. AdapterView subclasses
	 * are not recursed into or emptied because they throw UnsupportedOperationException on
	 * removeAllViews.
	 */
	private void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	    	view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}
	
	/**
	 * One options object shared by both adapters: default avatar while loading or for an empty
	 * URI, error avatar on failure, memory and disk caching, EXIF rotation honoured, and a 300 ms
	 * fade-in.
	 */
	private void initImageLoader(){
		
	     // Avatar display options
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
	 * The host is identified by its simple class name before casting, so any other host skips the
	 * import entirely. With nothing imported, an owner sees the first-post hint when mWt is set
	 * and the empty layout otherwise.
	 */
	private void importAddedContacts() {
		
		if(isAdded() && getActivity().getClass().getSimpleName().equals("CameraActivity")){
			
			// Add the pending contacts
			if(((CameraActivity)getActivity()).mPostContacts.size() > 0){
				
				mPostContacts.addAll(((CameraActivity)getActivity()).mPostContacts);
				
				// Refresh adapter
				mAdapter.notifyDataSetChanged();
			}
	
			if(mPostContacts.size() == 0 && mPostOwner){
 	
					if(mWt){

						// First Post
						imgWt02.setVisibility(View.VISIBLE);
						txtWt02.setVisibility(View.VISIBLE);

					} else{

						// Show empty posts view
						layEmpty.setVisibility(View.VISIBLE);

					}
			}
		
		}
		
	}
	
	/**
	 * Used for local adds and after a successful server add. A contact equal to one already listed
	 * is ignored, so a second tap on the same suggestion changes nothing.
	 */
	private void addPostContact(Contact contact){
			
		if(isAdded()){
		
				// Scans the whole list even after a match; found only records whether any entry
				// equals the new contact.
				boolean found = false;
				
				if(mPostContacts.size() > 0){
					for(int i=0; i<mPostContacts.size(); i++){
						if(mPostContacts.get(i).equals(contact))
							found = true;
					}
				}
				
				if(!found){
	
					// Add contact
					mPostContacts.add(contact);
					
					// Refresh adapter
					mAdapter.notifyDataSetChanged();
	
					// Clear box
					txtContact.setText("");
					
					// Map contacts to main queue
					if(getActivity().getClass().getSimpleName().equals("CameraActivity")){
						
						// Starting post, this will not retrive updated posts from api
						if(mPostId == null){
							
							((CameraActivity)getActivity()).mPostContacts.add(contact);
							((CameraActivity)getActivity()).forceDirectTarget();

						}
	
						if(mPostOwner) {
		
							// Disable alert if necessary
							layEmpty.setVisibility(View.INVISIBLE);
	
						}
	
					}

					// Shows the third first-post hint once at least one contact has been added.
					if(mWt){

						// First Post
						imgWt03.setVisibility(View.VISIBLE);
						txtWt03.setVisibility(View.VISIBLE);

					}
	
				}
				
		}
		
	}
		
	/**
	 * Removes entries equal to the given contact. For a new post it removes the same index from
	 * the activity's list, which depends on both lists having been filled in the same order.
	 */
	private void removePostContact(Contact contact){
		
		if(isAdded()) {

			boolean found = false;

			if (mPostContacts.size() > 0) {
				for (int i = 0; i < mPostContacts.size(); i++) {
					if (mPostContacts.get(i).equals(contact)) {

						// Remove contact
						mPostContacts.remove(i);

						// Map contacts to main queue
						if (getActivity().getClass().getSimpleName().equals("CameraActivity")) {

							// Starting post, this will not retrive updated posts from api
							if (mPostId == null) {

								((CameraActivity) getActivity()).mPostContacts.remove(i);

							}

							// Once the last contact is gone, the owner sees the empty layout
							// again.
							if (mPostContacts.size() == 0 && mPostOwner) {

								// Show empty view
								layEmpty.setVisibility(View.VISIBLE);

							}

						}

						found = true;

					}

				}

			}

			// The adapter is only refreshed when something was actually removed.
			if (found) {

				// Refresh adapter
				mAdapter.notifyDataSetChanged();

			}

		}
		
	}
	
	/**
	 * Text is trimmed before checking, so leading or trailing spaces do not fail the pattern. The
	 * new contact uses the address as both name and its only email, labelled "Custom".
	 */
	private void addContactManually(){
		
		String email = txtContact.getText().toString().trim();
		
		if(isEmailValid(email)){
			
			Contact contact = new Contact();

			contact.name = email;

			contact.addEmail(email, "Custom");
		
			// A new post just queues the contact locally; an existing post goes to the server
			// first, and the list changes only if the server answers with success.
			if(mPostId == null){
						
				addPostContact(contact);
				
			}
			else{
				
				// Add user
				if(mPostOwner){

					new AddPostUser(getString(R.string.api2_base), contact).execute();
					
				}
				
			}
			
			
		}else{
			
			// Show alert
	   		new AlertDialog.Builder(getActivity())
	   	    .setTitle(R.string.add_email_alert_error_title)
	   	    .setMessage(R.string.add_email_alert_error_message)
	   	    .setNeutralButton(R.string.ok, null)
	   	    .show();
			
		}
		
	}
		
	/**
	 * Adds one person to an existing post on the server by email, then adds them to the visible
	 * list only when the body contains "success".
	 */
	class AddPostUser extends AsyncTask<String, String, Void> {

		InputStream is = null;
		/**
		 * Starts empty, so a failed request or a missing response leaves no "success" to find and
		 * produces the generic error dialog.
		 */
		String result = "";

		String mApiBase;

		Contact mPostUser;

		public AddPostUser(String base, Contact contact) {

			mApiBase = base;

			mPostUser = contact;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if(isAdded()) {

				 txtContact.setText("");

				// Show loading
				mProgressBar.setVisibility(View.VISIBLE);

			}

		}

		@Override
		protected Void doInBackground(String... params) {

			// Build query
			String urlQuery = mApiBase+mAccountId+"/"+mAccountPass+"/posts/"+mPostId+"/users/add/"+mPostUser.getEmail();

			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(urlQuery);

			try {

				// The query carries the account password, so only the user is logged
				Log.e(TAG, "Add User "+mPostUser.getEmail());

				HttpResponse response = httpClient.execute(httpGet);

				if (response != null) {

					InputStream is = response.getEntity().getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder sb = new StringBuilder();

					String line = null;

					try {

						// Lines are joined with "\n", so the body is kept whole for the substring
						// check.
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}

					} catch (IOException e) {

						e.printStackTrace();

					} finally {
						// The stream is closed in finally so it is released even when reading
						// fails part way through.
						try {

							is.close();

						} catch (IOException e) {

							e.printStackTrace();

						}
					}

					result = sb.toString();

					Log.e(TAG, "Server Response "+result);

				}
			}

			catch (IOException e) {

				Log.e(TAG, "Server Error "+e.getMessage());

			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {

			// The task can finish after the dialog is gone, so UI changes and addPostContact are
			// skipped when the fragment is no longer added.
			if (isAdded()) {

				if(result.contains("success")){

					// Add contact to list
					addPostContact(mPostUser);

				} else {

					showGenericError();

				}

				// Update views
				mProgressBar.setVisibility(View.INVISIBLE);

			}

		}

	}

	/**
	 * Shared failure dialog for add and remove; it reuses the register error title and message
	 * strings.
	 */
	public void showGenericError(){

		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.register_alert_error_title)
				.setMessage(R.string.register_alert_error_message)
				.setNeutralButton(R.string.ok, null)
				.show();

	}



	// Pagging
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		// Paging runs only for existing posts. On the first event that reports rows, mTotalItems
		// goes from 0 to that count and mCurrentPage from 0 to 1. When the last row becomes
		// visible, the next page is requested and mLoading is set until the row count grows again.
		if(mPostId != null){
			
			if ( mLoading ){
		        // Growth of the row count is the only sign that a page arrived. A page that adds
		        // no rows leaves mLoading true, so no further pages are requested.
		        if ( totalItemCount > mTotalItems ) {
		        	mLoading = false;
		        	mTotalItems = totalItemCount;
		            mCurrentPage++;
		        }
		    }
			
			// firstVisibleItem + visibleItemCount == totalItemCount means the last row is on
			// screen; for example 6 + 4 == 10.
			if ( !mLoading && (firstVisibleItem + visibleItemCount) == totalItemCount ) {

				if(isAdded()) {

					// Update views
					mProgressBar.setVisibility(View.VISIBLE);

				}

				new PostContactFetcher(getActivity().getString(R.string.api5_base)).execute();
				
				mLoading = true;
		        
		    }
			
		}
		
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	// Refresh Stuff
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		
			// Resets paging so the reload starts at page 1 and the next growth in rows is measured
			// from zero.
			mCurrentPage = 1;
			mTotalItems = 0;
				
			// Clear the data
			mPostContacts.clear();
			new PostContactFetcher(getActivity().getString(R.string.api5_base)).execute();

	}
	
	/**
	 * Scales by horizontal physical pixels per inch over 160, the default density; 10 dp on a
	 * screen with xdpi 320 gives 20 px.
	 */
	public int dpToPx(int dp) {
	    
		DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
	    return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	    
	}
	
	// User
	
	private User getUser(String id){
		
		// Linear scan of the profile cache; returns the first profile whose id equals the
		// argument, or null when none does.
		User user = null;
		
		for(int i=0; i<mUsers.size(); i++) {
			if (mUsers.get(i).getId().equals(id)) {
				user = mUsers.get(i);
				break;
			}
		}
		
		return user;
		
	}
	
	/**
	 * Looks up one profile by a key and value and caches it in mUsers. When a contact and row
	 * holder were given, the profile is attached to that contact and its row in the post list is
	 * rebound.
	 */
	class UserFetcher extends AsyncTask<Integer, String, Void> {

		InputStream is = null;
		String result = "";

		String mApiBase;

		String mKey;
		String mValue;

		Contact mContact;

		PostContactAdapter.ViewHolder mHolder;

		/**
		 * Builds a task with no lookup target and no row; after a successful parse it only
		 * refreshes the post list.
		 */
		public UserFetcher(String base) {
			
			mApiBase = base;

			mKey = null;
			mValue = null;

			mContact = null;
			mHolder = null;

		}
		
		/**
		 * Key values used by callers are "i" for a user id, "e" for a URL-encoded email and "v"
		 * for a vanity name.
		 */
		public UserFetcher(String base, String key, String value, Contact contact, PostContactAdapter.ViewHolder holder) {
			
			mApiBase = base;

			// Search key and value
			mKey = key;
			mValue = value;

			mContact = contact;
			mHolder = holder;

		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Integer... params) {

			// Build query
			String apiCall = mApiBase;
			
			// Signed-in lookups go to base + id + "/" + password + "/contact/" + key + "/" +
			// value; without credentials the path is base + "p/" + key + "/" + value.
			if(mAccountId != null && mAccountPass != null) {
				
				apiCall += mAccountId;
				apiCall += "/";
				apiCall += mAccountPass;
				
				apiCall += "/contact/";
				
			}
			else {
				
				apiCall += "p/";
				
			}				
			
			// Append fetch type
			apiCall += mKey;
			apiCall += "/";
			apiCall += mValue;
			
			// The query carries the account password, so only the lookup is logged
			Log.e(TAG, "API Call  " + mKey + "/" + mValue);

			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(apiCall);

			// If the request fails, is stays null, reading then throws and is logged, result stays
			// "", and parsing in onPostExecute fails and is logged too, so nothing changes on
			// screen.
			try {
				
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();

			} catch (Exception e) {

				Log.e(TAG, "Error in http connection " + e.toString());

			} 

			try {

				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();

				String line = null;

				while ((line = br.readLine()) != null) {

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

			boolean added = isAdded();

			try {
				
				if(added) {
					
					// New JSON Established
					JSONObject jsonResponse = new JSONObject(result);

					// Signed in calls answer with a contact object
					String jsonTag = "user";
					
					// The signed-in path answers under "contact" and the public path under "user",
					// so the key follows the same credential test as the URL.
					if(mAccountId != null && mAccountPass != null)
						jsonTag = "contact";
					
					JSONObject jsonData = jsonResponse.getJSONObject(jsonTag);
					
					if(jsonData != null){

						String dId = jsonData.getString("id");
						String dName = jsonData.getString("name");

						String dFirstName = jsonData.getString("firstname");
						String dLastName = jsonData.getString("lastname");
						String dEmail = null;
						if(jsonData.has("email"))
							dEmail = jsonData.getString("email");
						String dAvatar = getActivity().getString(R.string.prefix_http)+jsonData.getString("avatar");

						String dVanity = jsonData.getString("vanity");
						String dFollowing = null;
						if(jsonData.has("following"))
							dFollowing = jsonData.getString("following");

						String dCountPosts = jsonData.getString("count_posts");
						String dCountFollowing = jsonData.getString("count_following");
						String dCountFollowers = jsonData.getString("count_followers");

						User user = new User();
						user.setId(dId);

						// getString turns a JSON null into the text "null", so that text marks
						// fields that are absent.
						if(!dName.equals("null"))
							user.setName(dName);

						if(!dFirstName.equals("null"))
							user.setFirstName(dFirstName);
						if(!dLastName.equals("null"))
							user.setLastName(dLastName);

						if(dEmail != null)
							user.setEmail(dEmail);

						// The server's placeholder avatar is not stored, which lets the rows fall
						// back to the device photo or the bundled default image.
						if(!dAvatar.equals(getActivity().getString(R.string.prefix_http)+getActivity().getString(R.string.default_avatar)))
							user.setAvatar(dAvatar);

						user.setVanity(dVanity);

						if(dFollowing != null){

							user.setFollowing(dFollowing);

						}

						// A "null" count becomes 0. Any other non-numeric text makes parseInt
						// throw, the outer catch logs it, and the user is neither cached nor
						// shown.
						if(!dCountPosts.equals("null"))
							user.setCountPosts(Integer.parseInt(dCountPosts));
						else
							user.setCountPosts(0);

						if(!dCountFollowing.equals("null"))
							user.setCountFollowing(Integer.parseInt(dCountFollowing));
						else
							user.setCountFollowing(0);

						if(!dCountFollowers.equals("null"))
							user.setCountFollowers(Integer.parseInt(dCountFollowers));
						else
							user.setCountFollowers(0);

						// Save user
						mUsers.add(user);

						// Save user to contacts
						if(mContact != null && mHolder != null){

							// Assign updated user to old contact coming from UI
							mContact.profile = user;

							// Update item
							mAdapter.updateItem(mContact, mHolder);

						}
						else{

							// Just refresh viewws
							mAdapter.notifyDataSetChanged();

						}
						
					}
					
				}
						
			}
			catch (Exception e) {
				
				Log.e(TAG, "Error parsing data " + e.toString());
		        
			}
					
		}

	}

	/**
	 * Loads one page of an existing post's contacts into mPostContacts, using mCurrentPage and
	 * mItemsPerPage at the time it runs.
	 */
	class PostContactFetcher extends AsyncTask<Integer, String, Void> {

		InputStream is = null;
		String result = "";

		String mApiBase;

		public PostContactFetcher(String base) {
			mApiBase = base;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			if(isAdded()) {

				// Show loading
				mProgressBar.setVisibility(View.VISIBLE);

			}

		}
		
		@Override
		protected Void doInBackground(Integer... params) {
			
			if(mCurrentPage == 1)
				mPostContacts.clear();
			
			// Build query
			String apiCall = mApiBase+mAccountId+"/"+mAccountPass;
			
			apiCall += "/post/"+mPostId+"/contacts";

			// Loading paging
			apiCall += "/p/"+mCurrentPage+"/i/"+mItemsPerPage;
			
			// The query carries the account password, so only the path after it is logged
			Log.e(TAG, "API Call  /post/" + mPostId + "/contacts/p/" + mCurrentPage + "/i/" + mItemsPerPage);

			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(apiCall);

			try {
				
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();

			} catch (Exception e) {

				Log.e(TAG, "Error in http connection " + e.toString());

			} 

			try {

				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();

				String line = null;

				while ((line = br.readLine()) != null) {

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

			boolean added = isAdded();

			try {

				if(added) {

					// Page 1 replaces the list and later pages append to it, which is how a
					// pull-to-refresh ends up showing fresh data.
					if (mCurrentPage == 1) {

						// Clean the array
						mPostContacts.clear();

					}

					// New JSON Established
					JSONObject jsonResponse = new JSONObject(result);

					// Getting array of contacts
					JSONArray json = jsonResponse.getJSONArray("contact");

					// Helper variable
					Contact contact;

					User user;

					int n = 0;

					// Looping through all items in array
					for (int i = 0; i < json.length(); i++) {

						// Getting JSON Object from Array
						JSONObject jsonData = json.getJSONObject(i);

						// Assign data
						String dUserId = jsonData.getString("id");
						String dUserEmail = jsonData.getString("email");

						String dUserName = jsonData.getString("name");

						String dUserFirstName = jsonData.getString("firstname");
						String dUserLastName = jsonData.getString("lastname");
						String dUserAvatar = getActivity().getString(R.string.prefix_http) + jsonData.getString("avatar");

						String dUserVanity = jsonData.getString("vanity");

						String dOwner = jsonData.getString("owner");

						// Assign temporary contact
						user = new User();
						user.setId(dUserId);

						// Get primary email
						user.setEmail(dUserEmail);

						if (!dUserName.equals("null"))
							user.setName(dUserName);

						if (!dUserFirstName.equals("null"))
							user.setFirstName(dUserFirstName);
						if (!dUserLastName.equals("null"))
							user.setLastName(dUserLastName);

						// Get avatar only is not avatar placeholder
						if (!dUserAvatar.equals(getActivity().getString(R.string.prefix_http) + getActivity().getString(R.string.default_avatar)))
							user.setAvatar(dUserAvatar);

						user.setVanity(dUserVanity);

						// The owner flag comes as text; only "1" marks the post owner, whose row
						// shows the owner badge instead of the remove button.
						if (dOwner.equals("1"))
							user.owner = true;
						else
							user.owner = false;

						// We got a movy user, all good
						contact = new Contact();

						// Server contacts carry only a user id and a profile, so rows take name,
						// avatar and description from the profile.
						contact.user = user.getId();

						// Assign movy user to contact
						contact.profile = user;

						// Save contact and it's user profile
						mPostContacts.add(contact);

						// Count results
						n++;

					}

					// Update view
					mPullListView.onRefreshComplete();

					if (n > 0) {

						// Update view
						mAdapter.notifyDataSetChanged();

					}

					mProgressBar.setVisibility(View.INVISIBLE);

				}

			} catch (Exception e) {

				Log.e(TAG, "Error parsing data " + e.toString());

			}

		}

	}
	
	public boolean isEmailValid(String email) {
		
        boolean isValid = false;

        String regExpn =
            "[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}";

        Pattern pattern = Pattern.compile(regExpn,Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);

        if(matcher.matches()) {
            isValid = true;
        }
        return isValid;
        
	}

	/**
	 * Counterpart of AddPostUser: asks the server to drop one person from the post and removes
	 * them from the list only when the body contains "success".
	 */
	class RemovePostUser extends AsyncTask<String, String, Void> {

		InputStream is = null;
		String result = "";

		String mApiBase;

		Contact mPostUser;

		public RemovePostUser(String base, Contact contact) {

			mApiBase = base;

			mPostUser = contact;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if(isAdded()) {

				// Show loading
				mProgressBar.setVisibility(View.VISIBLE);

			}

		}

		@Override
		protected Void doInBackground(String... params) {

			// Build query
			String urlQuery = mApiBase+mAccountId+"/"+mAccountPass+"/posts/"+mPostId+"/users/remove/"+mPostUser.getEmail();

			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(urlQuery);

			try {

				// The query carries the account password, so only the user is logged
				Log.e(TAG, "Remove User "+mPostUser.getEmail());

				HttpResponse response = httpClient.execute(httpGet);

				if (response != null) {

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

					Log.e(TAG, "Server Response "+result);

				}
			}

			catch (IOException e) {

				Log.e(TAG, "Server Error "+e.getMessage());

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {

			if (isAdded()) {

				// On failure the remove button hidden at click time stays hidden until the row is
				// bound again, which sets its visibility afresh.
				if(result.contains("success")){

					// Remove contact from list
					removePostContact(mPostUser);

				} else {

					showGenericError();

				}

				// Update views
				mProgressBar.setVisibility(View.INVISIBLE);

			}

		}

	}



	// Device Contact Fetcher
	
	class DeviceContactFetcher extends AsyncTask<Integer, String, Void> {

		/**
		 * Starts empty, so a failed lookup leaves mDeviceContacts empty rather than keeping stale
		 * entries.
		 */
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		
		/**
		 * When true, finishing the device lookup starts the server lookup, so the two never run
		 * for the same keystroke at once and the server results are merged last.
		 */
		boolean cloudSync = false;

		public DeviceContactFetcher() {}
		
		public DeviceContactFetcher(boolean sync) {

			cloudSync = sync;

		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Integer... params) {
			
			try {
				
				// Connect Fetcher
				if(mKeyword.length() > 2){
					
					// mKeyword is read when the task runs, not when it was created; the watcher
					// sets it before execute, so both agree for a fresh task.
					contacts = new ContactFetcher(getActivity()).search(mKeyword);
					
				} else {

					contacts = new ContactFetcher(getActivity()).fetchAll();
					
				}
					
			} catch(Exception e) {
				
				Log.e(TAG, "Error converting result " + e.toString());

			}	
			
			return null;

		}
		
		@Override
		protected void onPostExecute(Void v) {

			if (isAdded()) {

				try {

					// Clean items
					mDeviceContacts.clear();

					// Append contacts found
					mDeviceContacts.addAll(contacts);

				} catch (Exception e) {

					Log.e(TAG, "Error parsing data " + e.toString());

				}

				if (cloudSync) {

					// Stop fetcher of Movy Contacts
					if (mMovyFetcherTask != null)
						mMovyFetcherTask.cancel(true);

					// Fetch all movy contacts
					mMovyFetcherTask = new MovyContactFetcher(getActivity().getString(R.string.api5_base));
					mMovyFetcherTask.execute();

				}

			}
					
		}

	}

	/**
	 * Fetches the first page of server contacts matching the current keyword, caches each profile
	 * in mUsers and merges the results into the suggestions.
	 */
	class MovyContactFetcher extends AsyncTask<Integer, String, Void> {

		InputStream is = null;
		String result = "";

		// Search variable
		String queryKeyword = null;

		String mApiBase;

		public MovyContactFetcher(String base) {

			mApiBase = base;

		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Integer... params) {
			
			// Build query
			String apiCall = mApiBase+mAccountId+"/"+mAccountPass;
			
			apiCall += "/contacts";
			
			// First page of 10 results
			apiCall += "/p/1/i/10";
			
			// Keyword specific query
			if(! mKeyword.equals("") && mKeyword.length() > 2){
				
				queryKeyword = mKeyword;
				
				try {
					
					apiCall += "/k/"+URLEncoder.encode(queryKeyword, "utf-8");
					
				} catch (UnsupportedEncodingException e) {

					e.printStackTrace();
					
				}
				
			}
			
			// cancel(true) marks the task so onPostExecute will not run. With no keyword, or a
			// keyword that has since changed, the server results are never merged.
			if(queryKeyword != null){
				
				if(!mKeyword.equals(queryKeyword))
		        	cancel(true);
				
			}
			else
				cancel(true);
			
			// Clean items
			mMovyContacts.clear();

			// The query carries the account password, so only the search is logged
			Log.e(TAG, "API Call  contacts" + (queryKeyword != null ? " " + queryKeyword : ""));
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(apiCall);
	
			try {
				
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();

			} catch (Exception e) {
				
				Log.e(TAG, "Error in http connection " + e.toString());
	
			} 
			
			try {
				
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				
				String line = null;
				
				while ((line = br.readLine()) != null) {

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

			if (isAdded()) {

				try {

					if (queryKeyword != null) {

						if (!mKeyword.equals(queryKeyword))
							cancel(true);

					} else
						cancel(true);

					// Clean items
					mMovyContacts.clear();

					// New JSON Established
					JSONObject jsonResponse = new JSONObject(result);

					// Getting array of contacts
					JSONArray json = jsonResponse.getJSONArray("contact");

					// Helper variable
					User user;
					Contact contact;

					// Looping through all items in array
					for (int i = 0; i < json.length(); i++) {

						// Getting JSON Object from Array
						JSONObject jsonData = json.getJSONObject(i);

						// Assign user data
						String dId = jsonData.getString("id");
						String dName = jsonData.getString("name");
						String dFirstName = jsonData.getString("firstname");
						String dLastName = jsonData.getString("lastname");
						String dEmail = jsonData.getString("email");
						String dAvatar = getActivity().getString(R.string.prefix_http) + jsonData.getString("avatar");
						String dVanity = jsonData.getString("vanity");
						String dFollowing = jsonData.getString("following");

						user = new User();
						user.setId(dId);
						if (!dName.equals("null"))
							user.setName(dName);
						if (!dFirstName.equals("null"))
							user.setFirstName(dFirstName);
						if (!dLastName.equals("null"))
							user.setLastName(dLastName);
						if (!dEmail.equals("null"))
							user.setEmail(dEmail);
						if (!dAvatar.equals(getActivity().getString(R.string.prefix_http) + getActivity().getString(R.string.default_avatar)))
							user.setAvatar(dAvatar);
						user.setVanity(dVanity);
						user.setFollowing(dFollowing);
						// Caching the profile here is what lets ContactAdapter.getUser find it
						// later by contact.user.
						mUsers.add(user);

						// A new contact
						contact = new Contact();

						// The contact takes the profile's name and id; photo and emails stay
						// unset, so the row shows the profile avatar and vanity.
						contact.name = user.getName();
						contact.user = user.getId();

						// Assign profile data, this is a movy contact (opposed to device contact)
						contact.profile = user;

						// Add contact to global list
						mMovyContacts.add(contact);

					}

				} catch (Exception e) {

					Log.e(TAG, "Error parsing data " + e.toString());

				}

				// Runs even when parsing failed part way, so device results and any server rows
				// parsed before the error are still merged.
				mergeResults();

			}
					
		}
		
	}
	
	/**
	 * Drops entries that share a device contact id or a profile id with another entry. Device
	 * contacts have no profile and server contacts no device id, so each test only compares
	 * entries from one source.
	 */
	private void removeDupes(){
		
		for(int i=0; i<mContacts.size(); i++){
			
			Contact c1 = mContacts.get(i);
			
			if(c1 != null){
				
				for(int j=0; j<mContacts.size(); j++){
					
					Contact c2 = mContacts.get(j);
					
					if(c2 != null){
						
						if(i!=j){
							
							if(c1.id != null && c2.id != null)
								if(c1.id.equals(c2.id))
									mContacts.remove(j);
							
							if(c1.profile != null && c2.profile != null)
								if(c1.profile.getId().equals(c2.profile.getId()))
									mContacts.remove(j);
							
						}
						
					}
					
				}
				
			}
			
		}

	}
	
	/**
	 * Takes up to mItemsPerPage server contacts, then up to mItemsPerPage device contacts only
	 * when the server returned fewer than that. With 3 server and 25 device results, 3 + 10 = 13
	 * entries are added before duplicates are removed; with 10 server results no device contact is
	 * added.
	 */
	private void mergeResults(){

		// Get Movy contacts
		int initVal = 0;
		// initVal is always 0, so each source contributes its first entries and the range check
		// below always passes.
		int endVal = mItemsPerPage;
		
		if(mMovyContacts.size() > 0){
		
			for(int i=initVal; i<endVal; i++){
				
				if(i < mMovyContacts.size()){

					// Appends without clearing; the watcher clears mContacts before each search,
					// which keeps merges from piling up across keystrokes.
					mContacts.add(mMovyContacts.get(i));

				}
				
			}
		}
		
		// Get Device contacts
		
		if(mMovyContacts.size() < endVal){
			
			if(mDeviceContacts.size() > 0){
				
				if(initVal >=0 && initVal <= endVal){
					
					for(int i=initVal; i<endVal; i++){
						
						if(i < mDeviceContacts.size()){
							
							mContacts.add(mDeviceContacts.get(i));
							
						}
						
					}
					
				}
				
			}
			
		}
		
		// With nothing merged, the adapter is not notified and the dropdown keeps its last state
		// until the next change.
		if(mContacts.size() > 0){
	
			// Remove duplicates
			removeDupes();
			
			// Notify Changes
			mContactAdapter.notifyDataSetChanged();
	
		}
		
	}
	
	/**
	 * Renders the post's contacts. Rows for server users show profile data; rows for device
	 * contacts are filled from the device, and each bind may start a profile lookup that later
	 * swaps in the profile.
	 */
	public class PostContactAdapter extends BaseAdapter {
		
		public ArrayList<Contact> mItems = new ArrayList<Contact>();
		private LayoutInflater mLayoutInflater = null;
		private final Context mContext;

		public PostContactAdapter(Context context, ArrayList<Contact> items) {
			
			mContext = context;
			mItems = items;

			mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			return mItems.size();
		}
		
		@Override
		public Object getItem(int position) {
			
			return mItems.get(position);
			
		}
		
		@Override
		public long getItemId(int position) {

			// Positions double as ids, so ids are not stable when the list changes.
			return position;
		
		}

		@SuppressLint("InflateParams")
		public View getView(final int position, View convertView, final ViewGroup parent) {
			
			final ViewHolder holder;
			
			View v = convertView;

			// Recycled rows reuse the holder stored in the view tag, avoiding repeated
			// findViewById calls.
			if (v == null) {
				
				v = mLayoutInflater.inflate(R.layout.item_post_contact, null);

				holder = new ViewHolder(v);
				
				// Set tag
				v.setTag(holder);
				
			} else {
				
				holder = (ViewHolder) v.getTag();
			
			}

			// Binding is skipped after the fragment is detached because updateHolder needs
			// getActivity().
			if(isAdded() && getCount() > 0) {

				final Contact item = (Contact) getItem(position);

				updateHolder(position, holder, item);

			}

			return v;

		}

		/**
		 * Records the position in the holder and fills the avatar, name, description, click
		 * actions and the remove or owner indicators for one contact.
		 */
		public void updateHolder(final int position, final ViewHolder holder, final Contact item) {

			final User user = item.profile;

			// Save position in holder tag
			holder.position = position;

			if(isAdded()) {

				// A device contact known only by id is loaded from the device on the UI thread and
				// copied into the item, so later binds of the same item skip this load.
				if(item.id != null && item.name == null){

					Contact contact = new ContactFetcher(getActivity()).fetch(item.id);

					item.name = contact.name;
					item.photo = contact.photo;
					item.emails = contact.emails;
					item.numbers = contact.numbers;

				}

				if (user != null) {

					// Avatar order is profile avatar, then device photo, then the bundled default.
					// The URL is kept in the view tag so a recycled row showing the same image is
					// not reloaded.
					if (!user.getAvatar().equals("")){

						String avatarTag = (String) holder.imgAvatar.getTag();
						if(avatarTag == null || !avatarTag.equals(user.getAvatar())) {

							mImageLoader.displayImage(user.getAvatar(), holder.imgAvatar, mAvatarDisplayOptions);

						}

						holder.imgAvatar.setTag(user.getAvatar());

					} else {

						if (item.photo != null){

							String avatarTag = (String) holder.imgAvatar.getTag();
							if(avatarTag == null || !avatarTag.equals(item.photo)) {

								mImageLoader.displayImage(item.photo, holder.imgAvatar, mAvatarDisplayOptions);

							}

							holder.imgAvatar.setTag(item.photo);

						}
						else{

							holder.imgAvatar.setImageResource(R.drawable.im_default_avatar);

						}

					}

				} else {

					if (item.photo != null){

						String avatarTag = (String) holder.imgAvatar.getTag();
						if(avatarTag == null || !avatarTag.equals(item.photo)) {

							mImageLoader.displayImage(item.photo, holder.imgAvatar, mAvatarDisplayOptions);

						}

						holder.imgAvatar.setTag(item.photo);

					} else {

						holder.imgAvatar.setImageResource(R.drawable.im_default_avatar);

					}

				}

				if (user != null) {

					// An empty profile name falls back to the vanity name.
					if (!user.getName().equals(""))
						holder.txtName.setText(user.getName());
					else
						holder.txtName.setText(user.getVanity());

				} else {

					holder.txtName.setText(item.name);

				}

				// Default blank
				holder.txtDescription.setText("");

				if (user != null) {

					holder.txtDescription.setText(user.getVanity());

				} else {

					// Assign person detail
					if (item.emails.isEmpty()) {

						new ContactFetcher(getActivity()).fetchContactEmails(item);

					}

				}

				// Keeps the first email address for the profile lookup below; it stays "" when the
				// contact has none.
				String email = "";

				if (!item.emails.isEmpty()) {

					if (item.emails.get(0) != null && !item.emails.get(0).address.equals("")) {

						email = item.emails.get(0).address;

						holder.txtDescription.setText(item.emails.get(0).address);

					}

				} else {

					if (user == null) {

						if (item.numbers.isEmpty()) {

							new ContactFetcher(getActivity()).fetchContactNumbers(item);

						}

					}

				}

				if (!item.numbers.isEmpty()) {

					if (item.numbers.get(0) != null && !item.numbers.get(0).number.equals("")) {

						if (holder.txtDescription.getText().equals(""))
							holder.txtDescription.setText(item.numbers.get(0).number);

					}

				} else {

					if (user == null) {

						if (item.emails.isEmpty()) {

							holder.txtDescription.setText("");

						}

					}

				}

				// Contacts without a profile are looked up by user id ("i"), else by encoded email
				// ("e"), else by vanity ("v"). Each bind without a profile starts a new lookup,
				// and once one attaches a profile later binds skip this step.
				if (user == null) {

					// Associated with Movy user?
					if (item.user != null) {

						new UserFetcher(getActivity().getString(R.string.api2_base), "i", item.user, item, holder).execute();

					} else {

						if (!email.equals("")) {

							try {

								String encodedEmail = URLEncoder.encode(email, "utf-8");

								new UserFetcher(getActivity().getString(R.string.api2_base), "e", encodedEmail, item, holder).execute();

							} catch (UnsupportedEncodingException e) {

								e.printStackTrace();

								if (item.vanity != null) {

									new UserFetcher(getActivity().getString(R.string.api2_base), "v", item.vanity, item, holder).execute();

								}

							}

						} else {

							// Look by vanity
							if (item.vanity != null) {

								new UserFetcher(getActivity().getString(R.string.api2_base), "v", item.vanity, item, holder).execute();

							}

						}

					}

				}

				// Opens a profile card keyed by user id for server users, or by device contact id
				// with a "contact_" prefix in the fragment tag.
				holder.layTouchBody.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						FragmentManager fm = getActivity().getFragmentManager();
						ProfileCardFragment card = new ProfileCardFragment();

						Bundle args = new Bundle();

						if (item.user != null) {

							args.putString("id", item.user);
							card.setArguments(args);
							card.show(fm, item.user);

						} else {

							args.putString("contact", item.id);
							card.setArguments(args);
							card.show(fm, "contact_"+item.id);

						}

					}
				});

				// New posts always allow removal; non-owners never see the remove button; owners
				// see it on every row except the one matching their own account name.
				if (mPostId == null) {

					// Show Remove
					holder.btnRemove.setVisibility(View.VISIBLE);
					holder.imgOwner.setVisibility(View.INVISIBLE);

				} else {

					if (!mPostOwner) {

						holder.btnRemove.setVisibility(View.INVISIBLE);
						holder.imgOwner.setVisibility(View.INVISIBLE);

					} else {

						// Hide indicator for sure
						holder.btnRemove.setVisibility(View.INVISIBLE);
						holder.imgOwner.setVisibility(View.INVISIBLE);

						// Decide if remove button shows or not
						if (user == null) {

							if (!item.emails.isEmpty()) {

								// mAccountId is compared with the first email because the account
								// name is matched against addresses here.
								if (mAccountId.equals(item.emails.get(0).address)) {

									holder.btnRemove.setVisibility(View.INVISIBLE);
									holder.imgOwner.setVisibility(View.INVISIBLE);

								} else {

									holder.btnRemove.setVisibility(View.VISIBLE);
									holder.imgOwner.setVisibility(View.INVISIBLE);

								}

							} else {

								holder.btnRemove.setVisibility(View.VISIBLE);
								holder.imgOwner.setVisibility(View.INVISIBLE);

							}

						} else {

							if (mAccountId.equals(user.getEmail())) {

								holder.btnRemove.setVisibility(View.INVISIBLE);
								holder.imgOwner.setVisibility(View.INVISIBLE);

							} else {

								holder.btnRemove.setVisibility(View.VISIBLE);
								holder.imgOwner.setVisibility(View.INVISIBLE);

							}

						}

					}

				}

				// Hide post owner / user
				if (user != null) {

					// Applied last so it overrides the choices above: the post owner's row never
					// shows a remove button and always shows the owner badge.
					if (user.owner) {

						holder.btnRemove.setVisibility(View.INVISIBLE);
						holder.imgOwner.setVisibility(View.VISIBLE);

					}

				}

				// New posts drop the contact locally; existing posts hide the button right away
				// and remove the row only after the server confirms.
				holder.btnRemove.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (mPostId == null) {

							removePostContact(item);

						} else {

							if (mPostOwner) {

								// Hide delete button
								holder.btnRemove.setVisibility(View.INVISIBLE);

								new RemovePostUser(getString(R.string.api2_base), item).execute();

							}

						}

					}
				});

			}

		}

		/**
		 * Finds the first row whose profile id matches the updated contact, stores the contact
		 * there and rebinds the given holder before notifying. Every entry in mPostContacts needs
		 * a profile here, since the loop calls profile.getId() on each one.
		 */
		public void updateItem(final Contact item, final ViewHolder holder){

			if(mPostContacts.size() > 0){

				for(int i=0; i<mPostContacts.size(); i++){

					if(mPostContacts.get(i).profile.getId().equals(item.profile.getId())){

						// Update the saved item
						mPostContacts.set(i, item);

						// Update the holder
						mAdapter.updateHolder(i, holder, item);

						// Update views
						mAdapter.notifyDataSetChanged();

						return;

					}

				}

			}

		}

		/**
		 * Walks the visible child views from last to first and rebinds the one whose holder
		 * carries the requested position.
		 */
		public void refreshItem(int position){

			if (mPostContacts.size() > position) {

				for (int i = mListView.getChildCount(); --i >= 0;) {

					// Get view
					View v = mListView.getChildAt(i);

					if(v != null){

						ViewHolder holder =  (ViewHolder) v.getTag();

						if(holder.position == position){

							mAdapter.updateHolder(position, holder, mPostContacts.get(position));

							// Update views
							mAdapter.notifyDataSetChanged();

							return;

						}

					}

				}

			}

		}

		/**
		 * Holds the row's views plus the adapter position it was last bound to, so refreshItem can
		 * match visible views to positions.
		 */
		class ViewHolder {

			public int position;

			public ImageView imgAvatar;

			public TextView txtName;
			public TextView txtDescription;

			public RelativeLayout layTouchBody;
			public ImageView btnRemove;
			public ImageView imgOwner;

			public ViewHolder(View v) {
				
				imgAvatar = (ImageView) v.findViewById(R.id.avatar);
				txtName = (TextView) v.findViewById(R.id.user_name);
				txtDescription = (TextView) v.findViewById(R.id.user_description);
				
				layTouchBody = (RelativeLayout) v.findViewById(R.id.touch_body);
				
				btnRemove = (ImageView) v.findViewById(R.id.remove);
				
				imgOwner = (ImageView) v.findViewById(R.id.owner);
				
			}

		}
		
	}

	/**
	 * Feeds the autocomplete dropdown from mContacts. Profiles come from the mUsers cache through
	 * getUser, and tapping a suggestion adds that person to the post.
	 */
	public class ContactAdapter extends BaseAdapter implements Filterable {
		
		public ArrayList<Contact> mItems = new ArrayList<Contact>();
		private LayoutInflater mLayoutInflater = null;
		private final Context mContext;

		public ContactAdapter(Context context, ArrayList<Contact> items) {
			
			mContext = context;
			mItems = items;

			mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			return mItems.size();
		}
		
		@Override
		public Object getItem(int position) {
			
			return mItems.get(position);
			
		}
		
		@Override
		public long getItemId(int position) {

			return position;
		
		}
		
		@SuppressLint("InflateParams")
		public View getView(final int position, View convertView, final ViewGroup parent) {
			
			final ViewHolder holder;
			
			View v = convertView;

			if (v == null) {
				
				v = mLayoutInflater.inflate(R.layout.item_result_contact, null);

				holder = new ViewHolder(v);
				
				// Set tag
				v.setTag(holder);
				
			} else {
				
				holder = (ViewHolder) v.getTag();
			
			}

			if(isAdded() && getCount() > 0) {

				final Contact item = (Contact) getItem(position);

				updateHolder(position, holder, item);

			}

			return v;

		}

		public void updateHolder(final int position, final ViewHolder holder, final Contact item) {

			// Device-only suggestions find no cached profile and fall back to device data.
			final User user = getUser(item.user);

			// Save position in holder tag
			holder.position = position;

			if (user != null) {

				if (!user.getAvatar().equals("")){

					String avatarTag = (String) holder.imgAvatar.getTag();
					if(avatarTag == null || !avatarTag.equals(user.getAvatar())) {

						mImageLoader.displayImage(user.getAvatar(), holder.imgAvatar, mAvatarDisplayOptions);

					}

					holder.imgAvatar.setTag(user.getAvatar());

				} else {

					if (item.photo != null){

						String avatarTag = (String) holder.imgAvatar.getTag();
						if(avatarTag == null || !avatarTag.equals(item.photo)) {

							mImageLoader.displayImage(item.photo, holder.imgAvatar, mAvatarDisplayOptions);

						}

						holder.imgAvatar.setTag(item.photo);

					}
					else{

						holder.imgAvatar.setImageResource(R.drawable.im_default_avatar);

					}

				}

			} else {

				if (item.photo != null){

					String avatarTag = (String) holder.imgAvatar.getTag();
					if(avatarTag == null || !avatarTag.equals(item.photo)) {

						mImageLoader.displayImage(item.photo, holder.imgAvatar, mAvatarDisplayOptions);

					}

					holder.imgAvatar.setTag(item.photo);

				} else {

					holder.imgAvatar.setImageResource(R.drawable.im_default_avatar);

				}

			}
			
			if(user != null){

				if(!user.getName().equals(""))
					holder.txtName.setText(user.getName());
				else
					holder.txtName.setText(user.getVanity());
				
			} else {
				
				holder.txtName.setText(item.name);
				
			}

			if(user != null){
				
					holder.txtDescription.setText(user.getVanity());
							
			} else {

				// Assign person detail
				if(item.emails.isEmpty()){
					
					new ContactFetcher(getActivity()).fetchContactEmails(item);
					
				}

			}
			
			if (! item.emails.isEmpty()) {
				
				if (item.emails.get(0) != null && ! item.emails.get(0).address.equals("")){
				
					holder.txtDescription.setText(item.emails.get(0).address);
					
				}
			
			} else {
				
				if(user == null) {
				
					if(item.numbers.isEmpty()){
						
						new ContactFetcher(getActivity()).fetchContactNumbers(item);
						
					}
				
				}
				
			}

			if (! item.numbers.isEmpty()) {
				
				if (item.numbers.get(0) != null && ! item.numbers.get(0).number.equals("")){
				
					// Unlike the post list, a phone number here replaces an email already put in
					// the description.
					holder.txtDescription.setText(item.numbers.get(0).number);
					
				}
			
			} else {

				if(user == null){
				
					if(item.emails.isEmpty()) {

						holder.txtDescription.setText("");
				
					}
				}
			
			}


			// For a new post the contact is queued locally; for an existing post an owner's tap
			// clears the input and asks the server to add the person.
			holder.layTouchBody.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (mPostId == null) {

						addPostContact(item);

					} else {

						if (mPostOwner) {

							// Clear input
							txtContact.setText("");

							new AddPostUser(getString(R.string.api2_base), item).execute();

						}

					}

				}
			});

		}

		/**
		 * Matches by device contact id, rebinds the given holder and refreshes the dropdown.
		 */
		public void updateItem(final Contact item, final ViewHolder holder){

			if(mContacts.size() > 0){

				for(int i=0; i<mContacts.size(); i++){

					if(mContacts.get(i).id.equals(item.id)){

						// Update the saved item
						mContacts.set(i, item);

						// Update the holder
						mContactAdapter.updateHolder(i, holder, item);

						// Update views
						mContactAdapter.notifyDataSetChanged();

						return;

					}

				}

			}

		}

		/**
		 * Rebinds the visible row whose holder carries the requested position, looking through
		 * mListView's child views.
		 */
		public void refreshItem(int position){

			if (mContacts.size() > position) {

				for (int i = mListView.getChildCount(); --i >= 0;) {

					// Get view
					View v = mListView.getChildAt(i);

					if(v != null){

						ViewHolder holder =  (ViewHolder) v.getTag();

						if(holder.position == position){

							mContactAdapter.updateHolder(position, holder, mContacts.get(position));

							// Update views
							mContactAdapter.notifyDataSetChanged();

							return;

						}

					}

				}

			}

		}

		// Implement filter for on the fly results shown
		@Override
		public Filter getFilter() {

			// No text filtering happens here: any non-null constraint just points the adapter at
			// mContacts, because the fetchers already searched by keyword.
			return new Filter() {
				
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					
					FilterResults filterResults = new FilterResults();
					
					if (constraint != null) {
						
						mItems = mContacts;
			
						filterResults.values = mItems;
						filterResults.count = mItems.size();
				
					}
					
					return filterResults;
					
				}

				@Override
				protected void publishResults(CharSequence constraint,FilterResults results) {

					// A count of 0, including a null constraint, invalidates the dropdown so it
					// closes instead of showing stale rows.
					if (results != null && results.count > 0) {
						
						notifyDataSetChanged();
					
					} else {
						
						notifyDataSetInvalidated();
			
					}
					
				}
				
			};
		
		}

		/**
		 * Same role as the post list holder, with an extra source image view that the bind code
		 * shown does not set.
		 */
		class ViewHolder {

			public int position;

			public ImageView imgAvatar;
			public ImageView imgSource;

			public TextView txtName;
			public TextView txtDescription;
			public String contactId;
			
			public RelativeLayout layTouchBody;
			
			public ViewHolder(View v) {
				
				imgAvatar = (ImageView) v.findViewById(R.id.avatar);
				imgSource = (ImageView) v.findViewById(R.id.source);
			
				txtName = (TextView) v.findViewById(R.id.user_name);
				txtDescription = (TextView) v.findViewById(R.id.user_description);
				
				layTouchBody = (RelativeLayout) v.findViewById(R.id.touch_body);
				
			}

		}
		
	}
	
}
