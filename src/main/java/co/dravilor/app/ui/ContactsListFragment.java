/*
 * Shows a paged, searchable, pull-to-refresh list that merges contacts stored on the device with
 * contacts returned by a remote contacts API. From each row the user can follow a user, open a
 * profile card, or start a camera post or an invite. Scrolling to the end drives paging: early
 * pages start DeviceContactFetcher, which then chains MovyContactFetcher, and later pages start
 * MovyContactFetcher alone. Its onPostExecute parses the JSON into mMovyContacts and calls
 * mergeResults, which appends one page of remote and device contacts to mContacts, the list the
 * adapter shows. The paging counters, the contact lists and mUsers are fields shared by the text
 * watcher, onRefresh, the tasks and the adapter, so each reset clears them all together.
 */
package co.dravilor.app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to its own list's scroll events to load further pages, and to the pull gesture to reset
 * the list.
 */
public class ContactsListFragment extends Fragment implements AbsListView.OnScrollListener,
		PullToRefreshBase.OnRefreshListener<ListView> {

	private final static String TAG = "ContactsListFragment";

	private PullToRefreshListView mPullListView;
	private ListView mListView;
	private ContactAdapter mAdapter;
	private RelativeLayout layEmpty;
	private ProgressBar mProgressBar;
	
	
	/**
	 * Read from the first sync account in onCreateView. The id and password become path segments
	 * of every API call, and mAccountStatus decides whether the message button opens the camera or
	 * an invite.
	 */
	private String mAccountId, mAccountPass, mAccountStatus;
	private Account mAccount;

	/**
	 * Users parsed from API responses. addUser keeps at most one entry per id, and the adapter
	 * looks rows up here by Contact.user.
	 */
	public ArrayList<User> mUsers;
	/**
	 * The very list handed to ContactAdapter, so entries added or cleared here appear after
	 * notifyDataSetChanged.
	 */
	public ArrayList<Contact> mContacts;
	/**
	 * mMovyContacts accumulates remote pages. mDeviceContacts is replaced as a whole by each
	 * device fetch.
	 */
	public ArrayList<Contact> mMovyContacts;
	public ArrayList<Contact> mDeviceContacts;
	/**
	 * Positions filled by updateVisibleItems and searched by isVisibleItem.
	 */
	public ArrayList<Integer> mVisibleItems;

	public EditText txtKeyword;

	/**
	 * Starts true, so the first onScroll that sees more than zero items clears it and moves to
	 * page 1 before any fetch starts.
	 */
	private boolean mLoading = true;

	/**
	 * Page size, used both for the merge slices and for the /i/ segment of the remote call.
	 */
	private int mItemsPerPage = 10;
	/**
	 * Remote page being shown. Pages 0 and 1 are loaded through the device fetch.
	 */
	private int mCurrentPage = 0;
	/**
	 * Next slice of mDeviceContacts to append. 0 is treated as 1 by mergeResults.
	 */
	private int mCurrentDevicePage = 0;
	/**
	 * Item count that onScroll last accepted as growth of the list.
	 */
	private int mTotalItems = 0;
	/**
	 * Remote responses processed. onScroll advances mCurrentPage only when this has caught up, so
	 * no page is skipped before its response arrives.
	 */
	private int mFetchedPages = 0;
	
	/**
	 * Counts of contacts appended from each source. They are reset together with the other paging
	 * state.
	 */
	private int mAddedDeviceContacts = 0;
	private int mAddedMovyContacts = 0;
	
	/**
	 * Set to the typed text only when it is longer than 2 characters, otherwise "".
	 */
	public String mKeyword = "";

	/**
	 * Set by checkCameraSupport. Rows attach a message click listener only when it is true.
	 */
	private boolean mCameraSupported = false;

	protected ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mAvatarDisplayOptions;

	/**
	 * The latest tasks are kept so that starting a new fetch can cancel the one still running.
	 */
	public DeviceContactFetcher mDeviceFetcherTask = null;
	public MovyContactFetcher mMovyFetcherTask = null;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With no sync account the splash activity is started and this activity finished, but the
		// view is still built and returned below.
		if(android.accounts.AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync").length>0){
			mAccount = AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync")[0];
			mAccountId = mAccount.name;
			mAccountPass = AccountManager.get(getActivity()).getPassword(mAccount);
			mAccountStatus = AccountManager.get(getActivity()).getUserData(mAccount,"status");
		}else{
			Intent i = new Intent(getActivity(), SplashActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			getActivity().finish();
		}

		// Must run before any row is bound, because updateHolder passes mAvatarDisplayOptions to
		// the image loader.
		initImageLoader();

		View v = inflater.inflate(R.layout.fragment_contacts, container, false);
		
		mProgressBar = (ProgressBar) v.findViewById(R.id.loading);
		
		checkCameraSupport(getActivity());

		// All lists are recreated each time the view is created, and the adapter receives
		// mContacts itself.
		mUsers = new ArrayList<User>();
		mContacts = new ArrayList<Contact>();
		mDeviceContacts = new ArrayList<Contact>();
		mMovyContacts = new ArrayList<Contact>();
		mVisibleItems = new ArrayList<Integer>();

		mAdapter = new ContactAdapter(getActivity(), mContacts);

		mPullListView = (PullToRefreshListView) v.findViewById(R.id.list);
		mListView = mPullListView.getRefreshableView();
		mListView.setAdapter(mAdapter);
		// The scroll listener is what triggers every page load.
		mListView.setOnScrollListener(this);
		mPullListView.setOnRefreshListener(this);

		txtKeyword = (EditText) v.findViewById(R.id.keyword);
		
		// Any edit resets paging and clears all lists. The keyword is kept only past 2 characters:
		// "ab" gives "" and "abc" gives "abc". An empty list with mLoading true and mTotalItems 0
		// lets the next onScroll start a fresh fetch.
		txtKeyword.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if(s.toString().length()>2){
					mKeyword = s.toString();
					mLoading = true;
					mCurrentPage = 0;
					mCurrentDevicePage = 0;
					mFetchedPages = 0;
					mTotalItems = 0;
					mAddedDeviceContacts = 0;
					mAddedMovyContacts = 0;
					mContacts.clear();
					mDeviceContacts.clear();
					mMovyContacts.clear();
					mAdapter.notifyDataSetChanged();
					// layEmpty is assigned further down in onCreateView. This runs only on later
					// edits, by which time it is set.
					layEmpty.setVisibility(View.INVISIBLE);
				}else{
					mKeyword = "";
					mLoading = true;
					mCurrentPage = 0;
					mCurrentDevicePage = 0;
					mFetchedPages = 0;
					mTotalItems = 0;
					mAddedDeviceContacts = 0;
					mAddedMovyContacts = 0;
					mContacts.clear();
					mDeviceContacts.clear();
					mMovyContacts.clear();
					mAdapter.notifyDataSetChanged();
				}


			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
		});
		
		// The empty layout starts hidden. mergeResults shows it when nothing was merged and the
		// search field is empty.
		layEmpty = (RelativeLayout) v.findViewById(R.id.empty);
		layEmpty.setVisibility(View.INVISIBLE);
		
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// System.gc only asks the runtime to collect.
		System.gc();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// mListView is an AdapterView, so unbindDrawables only unhooks its background and leaves
		// its children alone. Nulling the fields drops the references once the view is gone.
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
	 * Detaches background drawable callbacks and removes children recursively. AdapterView is
	 * excluded because its removeAllViews throws UnsupportedOperationException.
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

	private void initImageLoader() {

		// Default avatar while loading or for an empty URI, error avatar on failure, memory and
		// disk caching, and a 300 ms fade. resetViewBeforeLoading clears recycled rows so they
		// don't show the previous image.
		mAvatarDisplayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.im_default_avatar)
				.showImageForEmptyUri(R.drawable.im_default_avatar)
				.showImageOnFail(R.drawable.im_error_avatar).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300))
				.resetViewBeforeLoading(true).build();
	}



	/**
	 * A back or a front camera is enough to count as support.
	 */
	private void checkCameraSupport(Context context) {
		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)
				&& !context.getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_CAMERA_FRONT)) {
			// Device has no camera

			mCameraSupported = false;
		} else {
			mCameraSupported = true;
		}
	}

	/**
	 * First block: while loading, growth past mTotalItems means the last fetch landed. The new
	 * count is recorded, and the page advances if its response was processed. For example, after a
	 * reset with page 0 and fetched 0 the first growth gives page 1. After remote page 1, fetched
	 * is 1, so the next growth gives page 2.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		if (mLoading && totalItemCount > mTotalItems) {
			mLoading = false;
			mTotalItems = totalItemCount;
			if (mFetchedPages >= mCurrentPage)
				mCurrentPage++;
		}

		// Fires when the last visible position reaches the end of the list. Pages 0 and 1 run a
		// device fetch with cloudSync true, which cancels both running tasks and starts the remote
		// fetch afterwards. Later pages fetch remote only.
		if (!mLoading && (firstVisibleItem + visibleItemCount == totalItemCount)) {
			mProgressBar.setVisibility(View.VISIBLE);
			if (mCurrentPage<=1) {
				Log.e(TAG, "Fetching from Device... P "+mCurrentPage+" PD "+mCurrentDevicePage);
				if(mDeviceFetcherTask!=null)
					mDeviceFetcherTask.cancel(true);
				if(mMovyFetcherTask!=null)
					mMovyFetcherTask.cancel(true);
				mDeviceFetcherTask = new DeviceContactFetcher(true);
				mDeviceFetcherTask.execute();
			} else {
				Log.e(TAG, "Fetching from Movy... P "+mCurrentPage+" PD "+mCurrentDevicePage);
				if(mMovyFetcherTask!=null)
					mMovyFetcherTask.cancel(true);
				mMovyFetcherTask = new MovyContactFetcher(getActivity().getString(R.string.api5_base));
				mMovyFetcherTask.execute();
			}

			// Blocks further fetches until onScroll sees the list grow again.
			mLoading = true;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Records every position from the first to the last visible row, inclusive.
	 */
	public void updateVisibleItems() {

		int firstVisibleRow = mListView.getFirstVisiblePosition();
		int lastVisibleRow = mListView.getLastVisiblePosition();

		mVisibleItems.clear();

		for (int i = firstVisibleRow; i <= lastVisibleRow; i++) {
			mVisibleItems.add(i);
		}

	}

	public boolean isVisibleItem(int position) {

		boolean visible = false;

		for (int i = 0; i < mVisibleItems.size(); i++) {
			if (mVisibleItems.get(i) == position) {
				visible = true;
				break;
			}
		}

		return visible;
	}


	/**
	 * The same reset as the text watcher, but the keyword is kept. Nothing is fetched here: the
	 * cleared list lets onScroll restart from page 1, and mergeResults ends the refresh indicator
	 * once contacts exist.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		mLoading = true;
		mCurrentPage = 0;
		mCurrentDevicePage = 0;
		mFetchedPages = 0;
		mTotalItems = 0;
		mAddedDeviceContacts = 0;
		mAddedMovyContacts = 0;
		mContacts.clear();
		mDeviceContacts.clear();
		mMovyContacts.clear();
		mAdapter.notifyDataSetChanged();

	}
	
	/**
	 * Scales by the physical horizontal dpi over 160. For example, xdpi 320 turns 10 dp into 20
	 * px.
	 */
	public int dpToPx(int dp){
		DisplayMetrics display = getActivity().getResources().getDisplayMetrics();
		return Math.round(dp * (display.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	// Hides the account password in URLs that are written to the log
	private String maskPassword(String url) {
		// Every occurrence is replaced. A null or empty password returns the url unchanged, so
		// replace never gets an empty target.
		if (url == null || mAccountPass == null || mAccountPass.isEmpty())
			return url;
		return url.replace(mAccountPass, "***");
	}

	/**
	 * Linear search by user id, returning null when nothing matches. Device contacts with a null
	 * user id therefore get null.
	 */
	private User getUser(String id){
		User found = null;
		
		for(int i=0;i<mUsers.size();i++){
			if(mUsers.get(i).getId().equals(id)){
				found = mUsers.get(i);
				break;
			}
		}
		
		return found;
	}
	
	/**
	 * For each non-null entry i, an entry j is removed when both have the same non-null contact
	 * id, or both carry profiles with the same user id.
	 */
	private void removeDupes() {
		
		for(int i=0;i<mContacts.size();i++){
			Contact c1 = mContacts.get(i);
			if(c1!=null){
				for(int j=0;j<mContacts.size();j++){
					Contact c2 = mContacts.get(j);
					if(c2!=null && i!=j){
						
						if(c1.id!=null && c2.id!=null)
							if(c1.id.equals(c2.id)){
								mContacts.remove(j);
							}
						
						if(c1.profile!=null && c2.profile!=null)
							if(c1.profile.getId().equals(c2.profile.getId())){
								mContacts.remove(j);
							}
					}
				}
			}
		}
		
	}
	
	/**
	 * On a remote page past 1 that has remote data while the display list was cleared (as the text
	 * watcher and onRefresh do), nothing is appended. The remote task is cancelled and the refresh
	 * indicator is shown instead.
	 */
	private void mergeResults(){
		
		if(mCurrentPage>1 && mMovyContacts.size()>0 && mContacts.size()==0){
			if(mMovyFetcherTask!=null)
				mMovyFetcherTask.cancel(true);
			
			mPullListView.setRefreshing(true);
			
		}else{
			
			// Page p covers remote indices (p-1)*10 to p*10-1, so page 2 gives 10 to 19. Indices
			// past the list size are skipped. Page 0 gives a start of -10, which fails start>=0,
			// so nothing merges.
			int start = (mCurrentPage-1) * mItemsPerPage;
			int end = mCurrentPage * mItemsPerPage;
			
			if(start>=0 && start<=end){
				if(mMovyContacts.size()>0){
					for(int i=start;i<end;i++){
						if(i<mMovyContacts.size()){
							mContacts.add(mMovyContacts.get(i));
							mAddedMovyContacts++;
						}
					}
				}
				
				
				// Device contacts are appended only once the remote list is shorter than this
				// page's end. For example, with 14 remote contacts on page 2 (end 20), device
				// slice 1 (indices 0 to 9) is added and mCurrentDevicePage becomes 2.
				if(mMovyContacts.size()<end && mDeviceContacts.size()>0){
					
					// Maps page 0 to 1 so the first device slice starts at index 0.
					if(mCurrentDevicePage==0){
						mCurrentDevicePage=1;
					}
					
					start = (mCurrentDevicePage-1) * mItemsPerPage;
					end = mCurrentDevicePage * mItemsPerPage;
					
					if(start>=0 && start<=end){
						
						for(int i=start;i<end;i++){
							if(i<mDeviceContacts.size()){
								mContacts.add(mDeviceContacts.get(i));
								mAddedDeviceContacts++;
							}
						}
						
						mCurrentDevicePage++;
						
					}
					
				}
				
				// Duplicates are removed before notifying. Refresh completion and hiding the
				// progress bar happen only when rows exist. An empty result shows the empty layout
				// only when the search field is blank.
				if(mContacts.size()>0){
					removeDupes();
					layEmpty.setVisibility(View.INVISIBLE);
					mPullListView.onRefreshComplete();
					mAdapter.notifyDataSetChanged();
					mProgressBar.setVisibility(View.INVISIBLE);
				}else{
					if(txtKeyword.getText().toString().equals("")){
						layEmpty.setVisibility(View.VISIBLE);			
					}
				}
			}
		}

		
	}

	
	/**
	 * Loads device contacts off the main thread through ContactFetcher: a search when the keyword
	 * is longer than 2 characters, otherwise every contact. onPostExecute swaps the result into
	 * mDeviceContacts. If the fetch throws, contacts keeps its empty initial list.
	 */
	class DeviceContactFetcher extends AsyncTask<Integer, String, Void> {

		ArrayList<Contact> contacts = new ArrayList<Contact>();
		boolean cloudSync = false;

		public DeviceContactFetcher() {

		}

		public DeviceContactFetcher(boolean cloudAfter) {
			cloudSync = cloudAfter;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Raising mLoading keeps onScroll from starting another fetch while this one runs.
			mLoading = true;
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(final Integer... params) {

			try {

				if(mKeyword.length()>2){
					contacts = new ContactFetcher(getActivity()).search(mKeyword);
				}else{
					contacts = new ContactFetcher(getActivity()).fetchAll();
				}
			} catch (Exception e) {
				Log.e(TAG, "Error converting result " + e.toString());
			}

			return null;
		}

		protected void onPostExecute(final Void unused) {

			// The fragment may have been detached while the task ran. Without this check
			// getActivity would be null below.
			if (isAdded()) {
				try {
					mDeviceContacts.clear();
					mDeviceContacts.addAll(contacts);					
					

				} catch (Exception e) {
					Log.e(TAG, "Error parsing data " + e.toString());
				}

				// Chaining means the device contacts are already in place when the remote response
				// reaches mergeResults, which falls back to them.
				if (cloudSync) {
					if(mMovyFetcherTask!=null)
						mMovyFetcherTask.cancel(true);
					mMovyFetcherTask = new MovyContactFetcher(getActivity().getString(R.string.api5_base));
					mMovyFetcherTask.execute();

				}

			}

		}
	}
	
	/**
	 * Builds the paged contacts URL and reads the response body into result. onPostExecute turns
	 * each element of the "contact" array into a User and a Contact, counts the page, and merges.
	 */
	class MovyContactFetcher extends AsyncTask<Integer, String, Void> {

		InputStream is = null;
		String result = "";
		String queryKeyword = null, mApiBase;

		public MovyContactFetcher(String apiBase) {
			mApiBase = apiBase;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mLoading = true;
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(final Integer... params) {

			// Page 1 starts a new remote list. It is cleared again in onPostExecute.
			if (mCurrentPage == 1)
				mMovyContacts.clear();

			String apicall = mApiBase + mAccountId
					+ "/" + mAccountPass + "/contacts"
					+ "/p/" + mCurrentPage + "/i/" + mItemsPerPage;

			// Only a keyword longer than 2 characters is sent, URL-encoded as UTF-8 after /k/.
			// queryKeyword remembers what this request carries.
			if (!mKeyword.equals("") && mKeyword.length() > 2) {

				queryKeyword = mKeyword;

				try {
					apicall += "/k/" + URLEncoder.encode(queryKeyword, "utf-8");

				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			}

			// Cancels itself if mKeyword changed since the URL was built. cancel(true) marks the
			// task, so the request below still runs, but onCancelled replaces onPostExecute.
			if (queryKeyword != null) {
				if (!mKeyword.equals(queryKeyword))
					cancel(true);
			} else {
				if (!mKeyword.equals(""))
					cancel(true);

			}

			Log.e(TAG, "API Call  " + maskPassword(apicall));
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(apicall);
			HttpResponse httpResponse;

			// If the connection fails, is stays null. Reading then throws into the catch, and
			// result stays "", so parsing later fails and is logged.
			try {
				httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();
			} catch (Exception e) {
				Log.e(TAG, "Error in http connection " + e.toString());
			}

			try {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(is));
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

		protected void onPostExecute(final Void unused) {

			if (isAdded()) {
				try {

					// Repeats the page-1 clear on the main thread, so the first page's parse
					// starts from an empty remote list.
					if (mCurrentPage == 1)
						mMovyContacts.clear();

					// The text may have changed while the request ran. Returning here also skips
					// mFetchedPages and mergeResults.
					if (queryKeyword != null) {
						if (!mKeyword.equals(queryKeyword))
							cancel(true);
					} else {
						if (!mKeyword.equals(""))
							cancel(true);
					}
					if (isCancelled()) return; // the keyword changed: a newer fetch brings its results

					JSONObject jsonResponse = new JSONObject(result);
					JSONArray json = jsonResponse.getJSONArray("contact");

					for (int i = 0; i < json.length(); i++) {
						JSONObject jsonData = json.getJSONObject(i);

						// getString throws when a key is absent, which stops the loop. Contacts
						// already added stay. A JSON null comes back as the string "null", so the
						// checks below leave such fields unset.
						String dId = jsonData.getString("id");
						String dName = jsonData.getString("name");
						String dFirstName = jsonData.getString("firstname");
						String dLastName = jsonData.getString("lastname");
						// Defaults to "null" so a missing email is skipped by the same check as a
						// JSON null.
						String dEmail = "null";

						if (jsonData.has("email"))
							dEmail = jsonData.getString("email");

						// Prefixed with prefix_http, then compared with that prefix plus
						// default_avatar, so the placeholder path leaves the avatar unset.
						String dAvatar = getActivity().getString(R.string.prefix_http)
								+ jsonData.getString("avatar");
						String dVanity = jsonData.getString("vanity");

						String dFollowing = jsonData.getString("following");

						User user = new User();
						user.setId(dId);

						if (!dName.equals("null"))
							user.setName(dName);

						if (!dFirstName.equals("null"))
							user.setFirstName(dFirstName);

						if (!dLastName.equals("null"))
							user.setLastName(dLastName);

						if (!dEmail.equals("null"))
							user.setEmail(dEmail);

						if (!dAvatar.equals(getActivity().getString(R.string.prefix_http)
								+ getActivity().getString(R.string.default_avatar)))
							user.setAvatar(dAvatar);

						user.setVanity(dVanity);

						user.setFollowing(dFollowing);

						// Replaces any earlier user with this id, so getUser in the adapter finds
						// the newest data.
						addUser(user);

						// Contact.user links the row to its mUsers entry. Contact.id stays unset,
						// so removeDupes and updateMovyContact match remote contacts by profile
						// id.
						Contact contact = new Contact();
						contact.name = user.getName();
						contact.user = user.getId();
						contact.profile = user;
						mMovyContacts.add(contact);

					}

				} catch (Exception e) {
					Log.e(TAG, "Error parsing data " + e.toString());
				}

				// Counted even when parsing failed, so onScroll can still advance the page.
				mFetchedPages++;
				
				mergeResults();

			}

		}
	}

	/**
	 * Fetches one user. With credentials the path is id/password/contact/ and the response key is
	 * "contact"; without them the path is p/ and the key is "user". With a contact and holder it
	 * updates that row, otherwise it refreshes the whole list.
	 */
	class UserFetcher extends AsyncTask<Integer, String, Void> {

		InputStream is = null;
		String result = "";
		String mKey, mValue, mApiBase;
		Contact mContact;
		ContactAdapter.ViewHolder mHolder;

		public UserFetcher(String apiBase) {
			mApiBase = apiBase;
			mKey = null;
			mValue = null;
			mContact = null;
			mHolder = null;
		}

		public UserFetcher(String apiBase, String key, String value,
				Contact contact, ContactAdapter.ViewHolder holder) {

			mApiBase = apiBase;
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
		protected Void doInBackground(final Integer... params) {

			String apicall = mApiBase;

			if (mAccountId != null && mAccountPass != null) {
				apicall += mAccountId
						+ "/" + mAccountPass + "/contact/";
			} else {
				apicall += "p/";
			}

			// mKey and mValue are appended as two path segments.
			apicall += mKey + "/" + mValue;

			Log.e(TAG, "API Call  " + maskPassword(apicall));
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(apicall);
			HttpResponse httpResponse;

			try {
				httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();
			} catch (Exception e) {
				Log.e(TAG, "Error in http connection " + e.toString());
			}

			try {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(is));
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

		protected void onPostExecute(final Void unused) {

			if (isAdded()) {
				try {

					JSONObject jsonResponse = new JSONObject(result);
					String jsonTag;

					if (mAccountId != null && mAccountPass != null) {
						jsonTag = "contact";
					} else {
						jsonTag = "user";
					}

					// getJSONObject throws when the key is absent, so that case goes to the catch.
					JSONObject jsonData = jsonResponse.getJSONObject(jsonTag);

					if (jsonData != null) {

						String dId = jsonData.getString("id");
						String dName = jsonData.getString("name");
						String dFirstName = jsonData.getString("firstname");
						String dLastName = jsonData.getString("lastname");
						String dEmail = null;

						if (jsonData.has("email"))
							dEmail = jsonData.getString("email");

						String dAvatar = getActivity().getString(R.string.prefix_http)
								+ jsonData.getString("avatar");
						String dVanity = jsonData.getString("vanity");

						String dFollowing = null;

						if (jsonData.has("following"))
							dFollowing = jsonData.getString("following");

						String dCountPosts = jsonData.getString("count_posts");
						String dCountFollowing = jsonData
								.getString("count_following");
						String dCountFollowers = jsonData
								.getString("count_followers");

						User user = new User();
						user.setId(dId);

						if (!dName.equals("null"))
							user.setName(dName);

						if (!dFirstName.equals("null"))
							user.setFirstName(dFirstName);

						if (!dLastName.equals("null"))
							user.setLastName(dLastName);

						if (dEmail != null)
							user.setEmail(dEmail);

						if (!dAvatar.equals(getActivity().getString(R.string.prefix_http)
								+ getActivity().getString(R.string.default_avatar)))
							user.setAvatar(dAvatar);

						user.setVanity(dVanity);

						if (dFollowing != null)
							user.setFollowing(dFollowing);

						// Counts sent as null become 0. Other values go through parseInt, and a
						// NumberFormatException lands in the catch.
						if (!dCountPosts.equals("null")) {
							user.setCountPosts(Integer.parseInt(dCountPosts));
						} else {
							user.setCountPosts(0);
						}

						if (!dCountFollowing.equals("null")) {
							user.setCountFollowing(Integer
									.parseInt(dCountFollowing));
						} else {
							user.setCountFollowing(0);
						}

						if (!dCountFollowers.equals("null")) {
							user.setCountFollowers(Integer
									.parseInt(dCountFollowers));
						} else {
							user.setCountFollowers(0);
						}

						addUser(user);

						// With a row, the profile is attached and replaced in mMovyContacts, then
						// in mContacts, and the row is rebound.
						if (mContact != null && mHolder != null) {
							mContact.profile = user;
							updateMovyContact(mContact);
							mAdapter.updateItem(mContact, mHolder);

						} else {
							mAdapter.notifyDataSetChanged();
						}

					}

				} catch (Exception e) {
					Log.e(TAG, "Error parsing data " + e.toString());
				}
			}

		}
	}

	/**
	 * Sends the follow request for one user. The follow and following buttons both start this same
	 * request, and the "following" flag in the response decides which icon shows afterwards.
	 */
	class FollowUser extends AsyncTask<String, String, Void> {

		InputStream is = null;
		String result = "", mApiBase;
		User mUser;
		ContactAdapter.ViewHolder mHolder;

		public FollowUser(String apiBase, User user, ContactAdapter.ViewHolder holder) {
			mApiBase = apiBase;
			mUser = user;
			mHolder = holder;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Only the loading icon shows while the request runs.
			mHolder.imgLoading.setVisibility(View.VISIBLE);
			mHolder.imgFollow.setVisibility(View.INVISIBLE);
			mHolder.imgFollowing.setVisibility(View.INVISIBLE);

		}

		@Override
		protected Void doInBackground(final String... params) {

			// Sends nothing when detached or without credentials. result then stays "", parsing
			// fails, and the catch refreshes the list.
			if (isAdded()) {
				if (mAccountId != null && mAccountPass != null) {

					String apicall = mApiBase + mAccountId
							+ "/" + mAccountPass
							+ "/contact/follow/" + mUser.getId();

					Log.e(TAG, "API Call  " + maskPassword(apicall));
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(apicall);
					HttpResponse httpResponse;

					try {
						httpResponse = httpClient.execute(httpGet);
						HttpEntity httpEntity = httpResponse.getEntity();
						is = httpEntity.getContent();
					} catch (Exception e) {
						Log.e(TAG, "Error in http connection " + e.toString());
					}

					try {
						BufferedReader br = new BufferedReader(
								new InputStreamReader(is));
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = br.readLine()) != null) {
							sb.append(line + "\n");
						}
						is.close();
						result = sb.toString();

						Log.e(TAG, "Server Response: " + result);
					} catch (Exception e) {
						Log.e(TAG, "Error converting result " + e.toString());
					}
				}
			}

			return null;
		}

		protected void onPostExecute(final Void unused) {

			boolean added = isAdded();

			try {

				if (added) {
					JSONObject jsonResponse = new JSONObject(result);
					JSONArray json = jsonResponse.getJSONArray("contact");

					if (json != null) {
						JSONObject jsonData = json.getJSONObject(0);

						String dId = jsonData.getString("id");
						String dName = jsonData.getString("name");
						String dFirstName = jsonData.getString("firstname");
						String dLastName = jsonData.getString("lastname");
						String dEmail = null;

						if (jsonData.has("email"))
							dEmail = jsonData.getString("email");

						String dAvatar = getActivity().getString(R.string.prefix_http)
								+ jsonData.getString("avatar");
						String dVanity = jsonData.getString("vanity");

						String dFollowing = null;

						if (jsonData.has("following"))
							dFollowing = jsonData.getString("following");

						User user = new User();
						user.setId(dId);

						if (!dName.equals("null"))
							user.setName(dName);

						if (!dFirstName.equals("null"))
							user.setFirstName(dFirstName);

						if (!dLastName.equals("null"))
							user.setLastName(dLastName);

						if (dEmail != null)
							user.setEmail(dEmail);

						if (!dAvatar.equals(getActivity().getString(R.string.prefix_http)
								+ getActivity().getString(R.string.default_avatar)))
							user.setAvatar(dAvatar);

						user.setVanity(dVanity);

						if (dFollowing != null) {
							user.setFollowing(dFollowing);
						} else {
							// A missing flag is stored as "0", so updateHolder shows the follow
							// button. The icons here are changed only when the flag was present.
							user.setFollowing("0");
						}

						mHolder.imgLoading.setVisibility(View.INVISIBLE);

						if (dFollowing != null) {
							if (dFollowing.equals("1")) {
								mHolder.imgFollow.setVisibility(View.INVISIBLE);
								mHolder.imgFollowing
										.setVisibility(View.VISIBLE);
							} else {
								mHolder.imgFollow.setVisibility(View.VISIBLE);
								mHolder.imgFollowing
										.setVisibility(View.INVISIBLE);
							}
						}

						// The new Contact has no contact id, so updateMovyContact and updateItem
						// match it by profile id.
						Contact contact = new Contact();
						contact.user = user.getId();
						contact.name = user.getName();
						contact.profile = user;
						addUser(user);
						updateMovyContact(contact);
						mAdapter.updateItem(contact, mHolder);

					}
				}

			} catch (Exception e) {
				// Rebinding lets updateHolder reset the icons from the stored user after a failed
				// parse.
				mAdapter.notifyDataSetChanged();
				Log.e(TAG, "Error parsing data " + e.toString());
			}

		}
	}
	
	/**
	 * Drops any stored user with the same id, then appends u, so the newest copy ends up last.
	 */
	public void addUser(User u) {

		if (mUsers.size() > 0) {
			for (int i = 0; i < mUsers.size(); i++) {
				if (mUsers.get(i).getId().equals(u.getId())) {
					mUsers.remove(i);
				}
			}
		}

		mUsers.add(u);
	}
	
	/**
	 * Replaces the first remote contact whose profile id matches. Entries without a profile are
	 * skipped, and nothing is added when none match.
	 */
	public void updateMovyContact(Contact c) {

		if (mMovyContacts.size() > 0) {
			for (int i = 0; i < mMovyContacts.size(); i++) {
				if (mMovyContacts.get(i).profile!=null && c.profile!=null)
					if (mMovyContacts.get(i).profile.getId().equals(c.profile.getId())) {
						mMovyContacts.set(i, c);
						break;
					}
			}
		}

	}

	
	/**
	 * mItems is the mContacts list itself, not a copy.
	 */
	public class ContactAdapter extends BaseAdapter {

		public ArrayList<Contact> mItems = new ArrayList<Contact>();
		private final Context mContext;
		private LayoutInflater mLayoutInflater = null;

		public ContactAdapter(Context context, ArrayList<Contact> items) {
			super();

			this.mContext = context;
			this.mItems = items;
			this.mLayoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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
			// The position doubles as the id, so ids change whenever the list changes.
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View v = convertView;
			ViewHolder holder;
			
			// Each inflated row gets one ViewHolder stored as its tag. Recycled rows reuse it.
			if (convertView == null) {
				v = mLayoutInflater.inflate(R.layout.item_contact, null);
				
				holder = new ViewHolder(v);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			// Binding uses getActivity and fragment fields, so it is skipped once the fragment is
			// detached.
			if (isAdded()) {
				if(getCount()>0){
					
					final Contact item = (Contact) getItem(position);
					
					updateHolder(position, holder, item);
					
				}
			}

			return v;
		}
		
		/**
		 * position records which list item the row currently shows. refreshItem uses it to find
		 * the view.
		 */
		class ViewHolder{
			public String contactId;
			public ImageView imgAvatar,imgSource;
			public TextView txtName,txtDescription;
			public RelativeLayout layTouchBody;
			public ImageView imgFollow,imgFollowing,imgMessage,imgEdit,imgLoading;
			public int position;
			
			public ViewHolder(View v) {
				imgAvatar = (ImageView) v.findViewById(R.id.avatar);
				imgSource = (ImageView) v.findViewById(R.id.source);
				txtName = (TextView) v.findViewById(R.id.user_name);
				txtDescription = (TextView) v.findViewById(R.id.user_description);
				layTouchBody = (RelativeLayout) v.findViewById(R.id.touch_body);
				imgFollow = (ImageView) v.findViewById(R.id.follow);
				imgFollowing = (ImageView) v.findViewById(R.id.following);
				imgMessage = (ImageView) v.findViewById(R.id.message);
				imgEdit = (ImageView) v.findViewById(R.id.edit);
				imgLoading = (ImageView) v.findViewById(R.id.loading);
			}
		}
		
		/**
		 * Binds one row. A user found in mUsers marks a remote contact; null marks a device
		 * contact.
		 */
		public void updateHolder(int newPosition, final ViewHolder holder, final Contact item){
		
			final User user = getUser(item.user);
			
			holder.position = newPosition;
			
			if (user!=null) {
				if (!user.getAvatar().equals("")) {
					// The avatar view's tag holds the last URL requested for it. Rebinding with
					// the same URL skips a reload, and a different URL starts one.
					String avatar = (String) holder.imgAvatar.getTag();
					if(avatar==null || !avatar.equals(user.getAvatar())){
						mImageLoader.displayImage(user.getAvatar(),
								holder.imgAvatar,
								mAvatarDisplayOptions); 
					}
					holder.imgAvatar.setTag(user.getAvatar());
				}else{
					if(item.photo!=null){
						String avatar = (String) holder.imgAvatar.getTag();
						if(avatar==null || !avatar.equals(item.photo)){
							mImageLoader.displayImage(item.photo,
									holder.imgAvatar,
									mAvatarDisplayOptions); 
						}
						holder.imgAvatar.setTag(item.photo);
					}else{
						holder.imgAvatar.setImageResource(R.drawable.im_default_avatar);
					}
				}
			} else {
				
				if(item.photo!=null){
					String avatar = (String) holder.imgAvatar.getTag();
					if(avatar==null || !avatar.equals(item.photo)){
						mImageLoader.displayImage(item.photo,
								holder.imgAvatar,
								mAvatarDisplayOptions); 
					}
					holder.imgAvatar.setTag(item.photo);
				}else{
					holder.imgAvatar.setImageResource(R.drawable.im_default_avatar);
				}

			}
			
			
			// A remote user shows its name, or its vanity when the name is empty. A device contact
			// shows its own name.
			if (user!=null) {

				if(!user.getName().equals("")){
					holder.txtName.setText(user.getName());
				}else{
					holder.txtName.setText(user.getVanity());
				}

			} else {
				holder.txtName.setText(item.name);
			}
			
		
			if(user!=null){
				holder.txtDescription.setText(user.getVanity());
				
			}else{
				
				// A device contact without emails has them filled by ContactFetcher while the row
				// binds.
				if(item.emails.isEmpty()){
					new ContactFetcher(getActivity()).fetchContactEmails(item);
					
				}

			}
			
			// Each write overrides the one before: vanity, then the first email, then the first
			// number. A device contact with both an email and a number therefore shows the number.
			// The text is blanked only for a device contact with neither.
			if(!item.emails.isEmpty()){
				
				if(item.emails.get(0) != null && !item.emails.get(0).address.equals("")){
					
					holder.txtDescription.setText(item.emails.get(0).address);
					
				}

			}else{
				if(user==null && item.numbers.isEmpty()){
					new ContactFetcher(getActivity()).fetchContactNumbers(item);
				}
			}
			
			if(!item.numbers.isEmpty()){
				
				if(item.numbers.get(0) != null && !item.numbers.get(0).number.equals("")){
					
					holder.txtDescription.setText(item.numbers.get(0).number);

				}

			}else{
				if(user==null && item.emails.isEmpty()){
					holder.txtDescription.setText("");
				}
			}
			
			
			// Every icon is reset on each bind because rows are recycled. Then a remote user gets
			// follow or following, or edit when its email equals mAccountId. A device contact gets
			// message.
			holder.imgLoading.setVisibility(View.VISIBLE);
			holder.imgFollow.setVisibility(View.INVISIBLE);
			holder.imgFollowing.setVisibility(View.INVISIBLE);
			holder.imgEdit.setVisibility(View.INVISIBLE);
			holder.imgMessage.setVisibility(View.INVISIBLE);

			if (user!=null) {
				holder.imgLoading.setVisibility(View.INVISIBLE);

				if (!user.getFollowing().equals("1")) {
					holder.imgFollow.setVisibility(View.VISIBLE);

				} else {
					holder.imgFollowing.setVisibility(View.VISIBLE);

				}

				if (user.getEmail().equals(mAccountId)) {
					holder.imgFollow.setVisibility(View.INVISIBLE);
					holder.imgFollowing.setVisibility(View.INVISIBLE);
					holder.imgEdit.setVisibility(View.VISIBLE);

					holder.imgEdit
							.setOnClickListener(new View.OnClickListener() {

								@SuppressLint("NewApi")
								@Override
								public void onClick(View v) {

									Intent i = new Intent(getActivity(),
											EditProfileActivity.class);
									startActivity(i);

								}
							});

				}

				// Both icons start the same FollowUser request against api2_base.
				holder.imgFollow
						.setOnClickListener(new View.OnClickListener() {

							@SuppressLint("NewApi")
							@Override
							public void onClick(View v) {

								new FollowUser(getActivity().getString(R.string.api2_base), user, holder).execute();

							}
						});

				holder.imgFollowing
						.setOnClickListener(new View.OnClickListener() {

							@SuppressLint("NewApi")
							@Override
							public void onClick(View v) {
								new FollowUser(getActivity().getString(R.string.api2_base), user, holder).execute();

							}
						});

			} else {

				holder.imgLoading.setVisibility(View.INVISIBLE);
				holder.imgMessage.setVisibility(View.VISIBLE);
			}
			
			// With a confirmed account the camera opens with one recipient, chosen in order: user
			// id, contact id, email, vanity. The extra's key names the kind. Otherwise an invite
			// goes out by email to the first address, or by SMS to the first number.
			if(mCameraSupported){
				
				holder.imgMessage
						.setOnClickListener(new View.OnClickListener() {

							@SuppressLint("NewApi")
							@Override
							public void onClick(View v) {

								if (mAccountStatus.equals("confirmed")) {

									ArrayList<String> params = new ArrayList<String>();
									Intent i = new Intent(getActivity(),
											CameraActivity.class);

									if (user!=null) {

										params.add(user.getId());
										i.putStringArrayListExtra(
												"extra_post_users", params);
									} else {

										if(item.id != null){
											params.add(item.id);
											i.putStringArrayListExtra(
													"extra_post_contacts", params);

										}else{
											
											if(item.getEmail() != null){
												
												params.add(item.getEmail());
												i.putStringArrayListExtra(
														"extra_post_emails", params);

												
											}else{
												
												if(item.vanity != null){
													params.add(item.vanity);
													i.putStringArrayListExtra(
															"extra_post_vanities", params);
												}
												
											}
										}

									}

									startActivity(i);

								} else {
									
									if(!item.emails.isEmpty()){
										
										if(item.emails.get(0) != null && !item.emails.get(0).address.equals("")){
											
											Intent sharingIntent = new Intent(Intent.ACTION_SEND);
											sharingIntent.setType("message/rfc822");
											sharingIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {item.emails.get(0).address});
											sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_subject));
											sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_text)+" "+getResources().getString(R.string.share_app_url));
											startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.invite)));											
											
										}
										
									}else{
										
										if(!item.numbers.isEmpty() && item.numbers.get(0) != null && !item.numbers.get(0).number.equals("")){
											Intent sharingIntent = new Intent(
											    android.content.Intent.ACTION_SENDTO, Uri.parse("smsto:" + item.numbers.get(0).number));
											sharingIntent.putExtra("sms_body", getResources().getString(R.string.share_app_text)+" "+getResources().getString(R.string.share_app_url));
											startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.invite)));
										}
										
									}

								}

							}
						});

			}

			// Opens the profile card. A remote contact passes "id" and uses the user id as tag. A
			// device contact passes "contact" and the tag "contact_" plus its id.
			holder.layTouchBody.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final FragmentManager fm = getActivity().getFragmentManager();
					ProfileCardFragment card = new ProfileCardFragment();
					Bundle args = new Bundle();
					if (item.user != null) {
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
			
		}
		
		/**
		 * Finds the first entry matching by profile id, or else by contact id. It replaces that
		 * entry and rebinds the given holder at that position.
		 */
		public void updateItem(Contact c, ViewHolder holder) {

			if (mContacts.size() > 0) {
				for (int i = 0; i < mContacts.size(); i++) {
					
					if(mContacts.get(i).profile!=null && c.profile!=null)
						if (mContacts.get(i).profile.getId().equals(c.profile.getId())) {
							mContacts.set(i, c);
							mAdapter.updateHolder(i, holder, c);
							mAdapter.notifyDataSetChanged();
							break;
						}
						
					if(mContacts.get(i).id!=null && c.id!=null)
						if (mContacts.get(i).id.equals(c.id)) {
							mContacts.set(i, c);
							mAdapter.updateHolder(i, holder, c);
							mAdapter.notifyDataSetChanged();
							break;
						}

				}
			}

		}
		
		/**
		 * Walks the visible rows from last to first and rebinds the one whose holder shows
		 * position. A position past the list size does nothing.
		 */
		public void refreshItem(int position){

			if (mContacts.size() > position) {
				
				int i = mListView.getChildCount();

				while (--i >= 0) {
					
					View v = mListView.getChildAt(i);
					
					if(v != null){
						
						ViewHolder holder = (ViewHolder) v.getTag();
						
						if(holder.position==position){
							mAdapter.updateHolder(position, holder, mContacts.get(position));
							mAdapter.notifyDataSetChanged();
							break;
						}
					}

				}

			}
			
		}
		
	}

}
