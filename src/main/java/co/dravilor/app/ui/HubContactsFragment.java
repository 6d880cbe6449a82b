/*
 * Shows one hub in a dialog, with its name and cover in a header and a paged, pull-to-refresh list
 * of its contacts below. onCreateView reads the hub id and the first sync account's credentials,
 * builds the views and starts FetchHub, which downloads the hub record off the UI thread and hands
 * it to populateData. Contact pages come from HubContactFetcher, which is started only by onScroll
 * (next page) and onRefresh (page 1). Each fetched page is appended to mHubContacts.
 * HubContactAdapter holds that same list object, so notifying the adapter is enough to show new
 * rows.
 */
package co.dravilor.app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.dravilor.app.Contact;
import co.dravilor.app.ContactFetcher;
import co.dravilor.app.Hub;
import co.dravilor.app.R;
import co.dravilor.app.User;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the list's scroll listener, which drives paging, and as the pull-to-refresh
 * listener, which reloads from page 1.
 */
public class HubContactsFragment extends DialogFragment implements AbsListView.OnScrollListener,
		PullToRefreshBase.OnRefreshListener<ListView>  {
	
	private static final String TAG = "HubContactsFragment";
	
	private PullToRefreshListView mPullListView;
	private ListView mListView;
	private HubContactAdapter mAdapter;
	private Account mAccount;
	private ProgressBar prgLoading;
	private ImageView imgCover;
	private TextView txtName;
	private ImageView imgEdit;
	private RelativeLayout layHeader;
	private ImageView btnOK;
	
	public Hub mHub;
	public String mHubId;
	public ArrayList<Contact> mHubContacts;
	
	private DisplayImageOptions mAvatarDisplayOptions;
	private DisplayImageOptions mCoverDisplayOptions;
	
	protected ImageLoader mImageLoader = ImageLoader.getInstance();

	/**
	 * Static, so every instance of this fragment shares it; it keeps its last value when no sync
	 * account is found.
	 */
	public static String mAccountId;
	private String mAccountPass;
	
	/**
	 * Paging gate: true while a page is requested or no new rows have arrived; onScroll clears it
	 * once the row count grows and sets it again when it starts a fetch.
	 */
	private boolean mLoading = true;
	/**
	 * Page size sent to the server as the /i/ part of the contacts URL.
	 */
	private int mItemsPerPage = 10;
	private int mCurrentPage = 0;
	/**
	 * Row count seen by the list when the last page was counted; a larger count means a fetched
	 * page added rows.
	 */
	private int mTotalItems = 0;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (this.getArguments() != null) {
			mHubId = getArguments().getString("id");
		}

		// requestFeature must run before the dialog gets its content, so this comes before any
		// view setup.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Takes the first account of the sync type; with none, the credentials stay unset and go
		// into request URLs as the text null.
		if (AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync").length > 0) {
		    mAccount = AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync")[0];
		    mAccountId = mAccount.name;
		    mAccountPass = AccountManager.get(getActivity()).getPassword(mAccount);
		}
		
		mHubContacts = new ArrayList<Contact>();
		
		// Setup image loader
        initImageLoader();
		
		View v = inflater.inflate(R.layout.fragment_hub_contacts, container);

		prgLoading = (ProgressBar) v.findViewById(R.id.loading);

		imgCover = (ImageView) v.findViewById(R.id.cover);
		
		txtName = (TextView) v.findViewById(R.id.name);

		imgEdit = (ImageView) v.findViewById(R.id.edit);

		layHeader = (RelativeLayout) v.findViewById(R.id.touch_body);
		
		btnOK = (ImageView) v.findViewById(R.id.ok);
		
		// The activity is recognised by its simple class name; under CameraActivity the header
		// offers an edit icon and picks the hub instead of opening it.
		if(getActivity().getClass().getSimpleName().equals("CameraActivity")) {
			imgEdit.setVisibility(View.VISIBLE);
		}

		// Under CameraActivity a header tap selects the hub and closes the dialog; elsewhere it
		// opens GroupActivity with the hub id as extra_hub.
		layHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getActivity().getClass().getSimpleName().equals("CameraActivity")) {
					( (CameraActivity) getActivity() ).selectHub();
					dismiss();
				} else {
					Intent intent = new Intent(getActivity(), GroupActivity.class);
					intent.putExtra("extra_hub", mHubId);
					startActivity(intent);
				}
			}
		});
		
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// The adapter keeps this exact list reference, so both fetch tasks change the adapter's
		// rows directly.
		mAdapter = new HubContactAdapter(getActivity(), mHubContacts);
		
		mPullListView = (PullToRefreshListView) v.findViewById(R.id.list);

		mListView = mPullListView.getRefreshableView();
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		mPullListView.setOnRefreshListener(this);
		
		// Only the header data is fetched here; contacts start loading when the list first reports
		// a scroll state through onScroll.
		new FetchHub(getString(R.string.api5_base)).execute();
		
		return v;
		
	}
	
	@Override
	public void onResume() {
	    super.onResume();   
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    System.gc();
	}
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    // Clears drawable callbacks before the references are dropped, so backgrounds no longer
	    // point at the destroyed views.
	    unbindDrawables(mListView);
	    this.mListView = null;
	    this.mAdapter = null;
	    System.gc();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Walks the view tree, detaching background drawables and emptying each plain ViewGroup
	 * bottom-up.
	 */
	private void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    // AdapterView does not support removeAllViews, so its children are left alone; mListView
	    // itself is an AdapterView, so only its background is touched.
	    if (view instanceof ViewGroup && !(view instanceof AdapterView<?>)) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}
	
	/* FETCH HUB START */
    
	class FetchHub extends AsyncTask<String, String, Void> {
		/**
		 * Set in the background step and read in onPostExecute on the UI thread; an empty result
		 * makes JSON parsing fail and lands in the catch there.
		 */
		InputStream is = null;
		String result = "";
		String mApiBase;

		public FetchHub(String base) {
			this.mApiBase = base;
		}

		@Override
		protected Void doInBackground(String... params) {
			// The URL has the form base + account id + / + password + /stream/hubs/ + hub id.
			String api_call = this.mApiBase + mAccountId; /* API Call 1*/
			api_call = api_call + "/" + mAccountPass; /* API Call 2*/
			api_call = api_call + "/stream/hubs/" + mHubId; /* API Call 3*/
            // Log the call without the password
            Log.e(TAG, "API Call  " + this.mApiBase + mAccountId + "/***/stream/hubs/" + mHubId);

	   		// http get
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(api_call);

			// If the request throws, is stays null and the reader below fails, so result stays
			// empty.
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();

			} catch(Exception e) {
				Log.e(TAG, "Error in http connection " + e.toString());
			}
	
			// convert response to string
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
			// The response is returned through the result field, not as the task result.
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Any parsing error, including an empty result from a failed request, is caught below,
			// which also hides the spinner.
			try {
				// Parse jSON data
				JSONArray json = new JSONObject(result).getJSONArray("hub");
					
				if (json != null) {					
					// Only the first element of the hub array is used.
					JSONObject jsonData = json.getJSONObject(0);
							
					String dId = jsonData.getString("id");
					String dName = jsonData.getString("name");
					// Image paths come back relative and are given the http prefix here; the other
					// fields are taken as-is.
					String dCover = getString(R.string.prefix_http) + jsonData.getString("cover");
					String dVanity = jsonData.getString("vanity");
					String dAdded = jsonData.getString("added");
					String dAddedTimestamp = jsonData.getString("addedtimestamp");
					String dModified = jsonData.getString("modified");
					String dModifiedTimestamp = jsonData.getString("modifiedtimestamp");
					String dServerTimestamp = jsonData.getString("servertimestamp");
					String dOwner = jsonData.getString("owner");
					
					String dOwnerName = jsonData.getString("owner_name");
					String dOwnerFirstName = jsonData.getString("owner_firstname");
					String dOwnerLastName = jsonData.getString("owner_lastname");
					String dOwnerEmail = jsonData.getString("owner_email");
					String dOwnerAvatar = getString(R.string.prefix_http) + jsonData.getString("owner_avatar");
					String dOwnerVanity = jsonData.getString("owner_vanity");
					
					mHub = new Hub();
					mHub.id = dId;
					// A literal "null" string counts as no value, so the Hub keeps its default for
					// that field.
					if(!dName.equals("null")) mHub.name = dName;
					// A cover equal to prefix + default_group_cover is not stored, so the cover
					// placeholder stays in place instead of that default.
					if(!dCover.equals(getString(R.string.prefix_http) + getString(R.string.default_group_cover))) mHub.avatar = dCover;
					if(!dVanity.equals("null")) mHub.vanity = dVanity;
					if(!dAdded.equals("null")) mHub.added = dAdded;
					if(!dAddedTimestamp.equals("null")) mHub.addedTimestamp = dAddedTimestamp;
					if(!dModified.equals("null")) mHub.modified = dModified;
					if(!dModifiedTimestamp.equals("null")) mHub.modifiedTimestamp = dModifiedTimestamp;
					if(!dServerTimestamp.equals("null")) mHub.serverTimestamp = dServerTimestamp;
					if(!dOwner.equals("null")) mHub.owner = dOwner;
					
					// An owner User is built only when the owner id is non-empty; owner fields
					// follow the same null and default-avatar rules as the hub.
					if(!mHub.owner.equals("")) {
						mHub.user = new User();
						
						mHub.user.setId(mHub.owner);
				        if(!dOwnerName.equals("null")) mHub.user.setName(dOwnerName);
				        if(!dOwnerFirstName.equals("null")) mHub.user.setFirstName(dOwnerFirstName);
				        if(!dOwnerLastName.equals("null")) mHub.user.setLastName(dOwnerLastName);
				        if(!dOwnerEmail.equals("null")) mHub.user.setEmail(dOwnerEmail);

						if(!dOwnerAvatar.equals(getString(R.string.prefix_http) + getString(R.string.default_avatar))) mHub.user.setAvatar(dOwnerAvatar);
						if(!dOwnerVanity.equals("null")) mHub.user.setVanity(dOwnerVanity);
					}
				}
					
				Log.e(TAG, "Hub Fetched");

				// Runs only when every getString above succeeded; a missing key sends control to
				// the catch and the name and cover are not set.
				populateData();

			} catch(Exception e) {
				Log.e(TAG, "Error parsing data " + e.toString());
				prgLoading.setVisibility(View.INVISIBLE);
			}
		}
	}
    
	/* FETCH HUB END */
	
    private void initImageLoader() {
        // Avatars show the default avatar while loading or when the URL is empty, and the error
        // avatar when loading fails; both kinds of image are cached in memory and on disk and fade
        // in over 300 ms.
        this.mAvatarDisplayOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.im_default_avatar)
        .showImageForEmptyUri(R.drawable.im_default_avatar)
        .showImageOnFail(R.drawable.im_error_avatar)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .considerExifParams(true)
        .displayer(new FadeInBitmapDisplayer(300))
        .resetViewBeforeLoading(true)
        .build();
        
        // Covers use the same settings, except that the group cover placeholder serves for
        // loading, empty and failed cases alike.
        this.mCoverDisplayOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.im_default_group_cover)
        .showImageForEmptyUri(R.drawable.im_default_group_cover)
        .showImageOnFail(R.drawable.im_default_group_cover)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .considerExifParams(true)
        .displayer(new FadeInBitmapDisplayer(300))
        .resetViewBeforeLoading(true)
        .build();
    }

	private void populateData() {
		txtName.setText(mHub.name);

		// A null avatar, left when the cover was the default, shows the empty-URI placeholder.
		this.mImageLoader.displayImage(mHub.avatar, imgCover, mCoverDisplayOptions);
		
		prgLoading.setVisibility(View.INVISIBLE);
	}

    /* FETCH HUB CONTACTS START */
    
    class HubContactFetcher extends AsyncTask<Integer, String, Void> {
		InputStream is = null;
		String result = "";
		String mApiBase;

		public HubContactFetcher(String base) {
			this.mApiBase = base;
		}
		
		@Override
		protected void onPreExecute() {
			// This is executed on UI thread before doInBackground()

			super.onPreExecute();

			prgLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Integer...params) {
			// Page 1 means a fresh load, so earlier rows are dropped before the request;
			// onPostExecute clears again before adding.
			if(mCurrentPage == 1) {
	  			mHubContacts.clear();
	  		}
			
			String api_call = this.mApiBase + mAccountId; /* API Call 1*/
			api_call = api_call + "/" + mAccountPass; /* API Call 2*/
			api_call = api_call + "/stream/hubs/" + mHubId + "/contacts"; /* API Call 3*/
			// For example, page 2 with 10 items per page ends in /contacts/p/2/i/10.
			api_call = api_call + "/p/" + mCurrentPage + "/i/" + mItemsPerPage; /* API Call 4*/
            // Log the call without the password
            Log.e(TAG, "API Call  " + this.mApiBase + mAccountId + "/***/stream/hubs/" + mHubId + "/contacts"
                    + "/p/" + mCurrentPage + "/i/" + mItemsPerPage);

	   		// http get
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(api_call);

			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();			
			} catch (Exception e) {
				Log.e(TAG, "Error in http connection " + e.toString());
			}

			// convert response to string
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				result=sb.toString();

			} catch (Exception e) {
				Log.e(TAG, "Error converting result " + e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			try {
				// Clearing on page 1 here as well means the first page replaces the list instead
				// of being added to it.
				if(mCurrentPage == 1) {
		  			mHubContacts.clear();
		  		}
				
				// Parse jSON data
				JSONObject jsonResponse = new JSONObject(result);
				// Each element of the contact array becomes one Contact row appended in server
				// order; n counts them.
				JSONArray json = jsonResponse.getJSONArray("contact");

				int n = 0;
				for (int i = 0; i < json.length();  i++) {
					JSONObject jsonData = json.getJSONObject(i);

					String dUserId = jsonData.getString("id");
					String dUserEmail = jsonData.getString("email");
					String dUserName = jsonData.getString("name");
					String dUserFirstName = jsonData.getString("firstname");
					String dUserLastName = jsonData.getString("lastname");
					// Avatars get the http prefix, and one equal to prefix + default_avatar is
					// left unset so the row falls back to another image.
					String dUserAvatar = getString(R.string.prefix_http) + jsonData.getString("avatar");
					String dUserVanity = jsonData.getString("vanity");
					String dOwner = jsonData.getString("owner");
					
					User user = new User();

			        user.setId(dUserId);
			        user.setEmail(dUserEmail);
			        if(!dUserName.equals("null")) user.setName(dUserName);
			        if(!dUserFirstName.equals("null")) user.setFirstName(dUserFirstName);
			        if(!dUserLastName.equals("null")) user.setLastName(dUserLastName);
			        if(!dUserAvatar.equals(getString(R.string.prefix_http) + getString(R.string.default_avatar))) user.setAvatar(dUserAvatar);
			        if(!dUserVanity.equals("null")) user.setVanity(dUserVanity);
			        // The server marks the hub owner with the string 1; this flag controls the
			        // owner badge in each row.
			        if(dOwner.equals("1")) {
			        	user.owner = true;
			        } else {
			        	user.owner = false;
			        }

			        Contact contact = new Contact();

					// These rows carry a server user id and profile; contacts that have only a
					// local id are loaded by updateHolder.
					contact.user = user.getId();
					contact.profile = user;
			        
					mHubContacts.add(contact);

					n++;
				}

		        // Ends the pull-to-refresh animation whether the fetch came from a pull or from
		        // scrolling.
		        mPullListView.onRefreshComplete();

				// An empty page skips the notify, so totalItemCount stays the same and onScroll
				// does not request another page.
				if (n>0) mAdapter.notifyDataSetChanged();

				prgLoading.setVisibility(View.INVISIBLE);
	
			} catch (Exception e) {
				// On failure the rows already in the list stay; the refresh indicator and spinner
				// are still reset.
				Log.e(TAG, "Error parsing data " + e.toString());
				mPullListView.onRefreshComplete();
				prgLoading.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public class HubContactAdapter extends BaseAdapter {

		/**
		 * Replaced by the constructor with the list passed in, which is the fragment's
		 * mHubContacts.
		 */
		public ArrayList<Contact> mItems = new ArrayList<Contact>();

		private LayoutInflater mLayoutInflater = null;

		private final Context mContext;
		
		/**
		 * Cached child views of one row, stored as the row's tag so reused rows skip findViewById.
		 */
		class ViewHolder {
			public RelativeLayout layTouchBody;
			public ImageView imgAvatar;
			public TextView txtName;
			public TextView txtDescription;
			public ImageView imgOwner;
			/**
			 * Adapter position this holder last showed; refreshItem matches visible rows against
			 * it.
			 */
			public int position;
			
			public ViewHolder(View v) {
				imgAvatar = (ImageView) v.findViewById(R.id.avatar);
				txtName = (TextView) v.findViewById(R.id.user_name);
				txtDescription = (TextView) v.findViewById(R.id.user_description);
				layTouchBody =	(RelativeLayout) v.findViewById(R.id.touch_body);
				imgOwner = (ImageView) v.findViewById(R.id.owner);
			}
		}

		public HubContactAdapter(Context ctx, ArrayList<Contact> items) {
			this.mContext = ctx;
			// The list is kept by reference, so getCount follows every change made by the fetch
			// tasks.
			this.mItems = items;
			this.mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() { return this.mItems.size(); }		

		@Override
		public Object getItem(int position) { return this.mItems.get(position); }

		@Override
		public long getItemId(int position) { return position; }

		@Override	
		@SuppressLint("InflateParams")
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			ViewHolder holder;
			
			// New rows are inflated without a parent; recycled rows reuse the holder stored in
			// their tag.
			if (v == null) {
				v = this.mLayoutInflater.inflate(R.layout.item_post_contact, null);
				holder = new ViewHolder(v);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			
			// isAdded guards updateHolder, which needs getActivity and resources.
			if (isAdded() && getCount() > 0) {
				final Contact item = (Contact) getItem(position);
				updateHolder(position, holder, item);
			}
			return v;
		}
		
		/* UPDATE CURRENT CONTACT START */
		public void updateHolder(int position, ViewHolder holder, final Contact item) {
			// Binds one Contact to a row; a contact with a server profile uses that profile,
			// otherwise the local contact data is used.
			final User user = item.profile;
			holder.position = position;
			if (isAdded()) {
				// A contact with a local id but no name is filled from ContactFetcher before
				// binding, so name, photo, emails and numbers are set below.
				if(item.id!=null&&item.name==null) {
					Contact c = new ContactFetcher(getActivity()).fetch(item.id);
					item.name = c.name;
					item.photo = c.photo;
					item.emails = c.emails;
					item.numbers = c.numbers;
				}

				// Avatar priority: the profile avatar if non-empty, then the local photo, then the
				// default drawable.
				if(user!=null) {
					if(!user.getAvatar().equals("")) {
						String avatarTag = (String) holder.imgAvatar.getTag();
						
						// The view tag holds the URL already shown, so rebinding the same row does
						// not reload the same image.
						if (avatarTag == null || !avatarTag.equals(user.getAvatar())) {
							mImageLoader.displayImage(user.getAvatar(), holder.imgAvatar, mAvatarDisplayOptions);
						}
						holder.imgAvatar.setTag(user.getAvatar());
					} else if (item.photo != null) {
						String avatarTag = (String) holder.imgAvatar.getTag();
						
						if (avatarTag == null || !avatarTag.equals(item.photo)) {
							mImageLoader.displayImage(item.photo, holder.imgAvatar, mAvatarDisplayOptions);
						}
						holder.imgAvatar.setTag(item.photo);
					} else {
						holder.imgAvatar.setImageResource(R.drawable.im_default_avatar);
					}
				} else {	
					if (item.photo != null) {
						String avatarTag = (String) holder.imgAvatar.getTag();
						
						if (avatarTag == null || !avatarTag.equals(item.photo)) {
							mImageLoader.displayImage(item.photo, holder.imgAvatar, mAvatarDisplayOptions);
						}
						holder.imgAvatar.setTag(item.photo);
					} else {
						holder.imgAvatar.setImageResource(R.drawable.im_default_avatar);
					}
				}
				
				// Name priority: profile name, then profile vanity when the name is empty; local
				// contacts show their own name.
				if (user != null) {
			        if(!user.getName().equals("")) {
			        	holder.txtName.setText(user.getName());
			        } else {
			        	holder.txtName.setText(user.getVanity());
			        }
				} else {
					holder.txtName.setText(item.name);
				}
				
				// Cleared first because rows are reused and may still show the previous contact's
				// text.
				holder.txtDescription.setText("");

				// Profiles show their vanity; local contacts without emails have them loaded from
				// ContactFetcher.
				if(user != null) {
					holder.txtDescription.setText(user.getVanity());
				} else if(item.emails.isEmpty()) {
					new ContactFetcher(getActivity()).fetchContactEmails(item);
				}

				// The first non-empty phone number fills the description only if nothing has been
				// set yet.
				if(!item.numbers.isEmpty()) {
					if(item.numbers.get(0) != null && !item.numbers.get(0).number.equals("")) {
						if(holder.txtDescription.getText().equals("")) {
							holder.txtDescription.setText(item.numbers.get(0).number);
						}
					}
				} else {
					if(user==null&&item.emails.isEmpty()) holder.txtDescription.setText("");
				}
				
				// The click handler is set again on each bind so a reused row opens the contact it
				// now shows.
				holder.layTouchBody.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				        final FragmentManager fm = getActivity().getFragmentManager();
				        final ProfileCardFragment card = new ProfileCardFragment();

				        final Bundle args = new Bundle();
				        // Server users open the profile card by id, tagged with that id; local
				        // contacts open it by contact id, tagged contact_ plus the id.
				        if(item.user!=null) {
				        	args.putString("id", item.user);
					        card.setArguments(args);
					        card.show(fm, item.user);
				        } else {
				        	args.putString("contact", item.id);
					        card.setArguments(args);
					        card.show(fm, "contact_" + item.id);
				        }
					}
				});
				
				holder.imgOwner.setVisibility(View.INVISIBLE); // rows are reused: only the owner's shows it
				if(user!=null) {
					if(user.owner) {
						holder.imgOwner.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		/* UPDATE CURRENT CONTACT END */
		
		/* UPDATE SELECTED CONTACT START */
		public void updateItem(final Contact item, ViewHolder holder) {
			// Matches on profile id, so every stored contact and the given item need a non-null
			// profile; only the first match is replaced and rebound.
			if (mHubContacts.size() > 0) {
				for (int i = 0; i < mHubContacts.size(); i++) {
					if (mHubContacts.get(i).profile.getId().equals(item.profile.getId())) {
						mHubContacts.set(i, item);

						mAdapter.updateHolder(i, holder, item);
						mAdapter.notifyDataSetChanged();
						break;
					}
			    }
			}
		}
		
		/**
		 * Rebinds a row only if it is on screen; rows that are not visible pick up the data on
		 * their next getView.
		 */
		public void refreshItem(final int position) {
			if (mHubContacts.size() > position) {
				// Walk the visible rows from the last to the first
				int i = mListView.getChildCount();
				
				while (--i >= 0) {
					final View v = mListView.getChildAt(i);
					if(v != null) {
						ViewHolder holder = (ViewHolder) v.getTag();
						// Visible children are matched by the position their holder last bound,
						// not by child index.
						if (holder.position == position) {
							mAdapter.updateHolder(position, holder, mHubContacts.get(position));
							mAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}
		}
		/* UPDATE SELECTED CONTACT END */
		
	}

	/**
	 * Restarts paging at page 1 and resets the row count, so the fetched page replaces the whole
	 * list.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		mCurrentPage = 1;
		mTotalItems = 0;

		mHubContacts.clear();

		new HubContactFetcher(getActivity().getString(R.string.api5_base)).execute();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// For example, with mTotalItems 0 and 12 items reported, the count becomes 12, the page
		// goes up by 1 and the gate opens.
		if(mLoading&&(totalItemCount>mTotalItems)) {
			mLoading = false;
			mTotalItems = totalItemCount;
  			mCurrentPage++;
		}
		
		// With the gate open, reaching the last item fetches the page counted above; for example,
		// first visible 2 plus 10 visible equals 12 total.
		if(!(mLoading == true)) {
	        if((firstVisibleItem + visibleItemCount) == totalItemCount) {
	        	if(isAdded()) {
	        		prgLoading.setVisibility(View.VISIBLE);
	        	}
	        	// The gate closes right after the fetch starts, so further scroll events do not
	        	// start the same page again.
	        	new HubContactFetcher(getActivity().getString(R.string.api5_base)).execute();
	        	mLoading = true;
	        }
		}
	}
	
	/**
	 * Converts dp to pixels using the screen's horizontal dpi over the 160 baseline, rounded.
	 */
	public int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
	    // For example, 10 dp at an xdpi of 320 gives 10 × 2 = 20 px.
	    return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}
}
