/*
 * Shows a dialog listing hubs the user can jump to: either group hubs paged from a web API, or a
 * fixed set of message folders, chosen by the "messages" argument. onCreateView reads the first
 * sync account's name and password and builds a list whose adapter shares the mHubs list; in the
 * message view it fills that list directly. In the group view, scrolling to the bottom and
 * pull-to-refresh each start a HubFetcher, which downloads one page of JSON on a background thread
 * and appends parsed Hub rows on the main thread. The adapter draws rows by position, so the first
 * two group rows or three message rows are fixed entries. Tapping a row passes a stream type and
 * hub to MainActivity and dismisses the dialog.
 */
package co.dravilor.app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.DialogFragment;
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
 * Serves as its own scroll and refresh listener, so the paging counters below are read and changed
 * only on the main thread, except that HubFetcher reads mPage and mItemsPerPage in the background.
 */
public class StreamHubsFragment extends DialogFragment implements AbsListView.OnScrollListener,PullToRefreshBase.OnRefreshListener<ListView> {

	private final static String TAG = "StreamHubsFragment";

	private PullToRefreshListView mPullListView;
	private ListView mListView;
	private HubAdapter mAdapter;
	private ProgressBar mProgressBar;
	/**
	 * Starts true so that the first onScroll call records the initial item count and page number
	 * before any fetch is allowed.
	 */
	private boolean mLoading = true;
	/**
	 * Sent as the "/i/" segment of every request, so each page asks for up to 10 hubs.
	 */
	private int mItemsPerPage = 10;
	/**
	 * Incremented by onScroll each time the list grows; a HubFetcher copies it when constructed,
	 * so the request uses the page number current at that moment.
	 */
	private int mCurrentPage = 0;
	/**
	 * Item count last seen by onScroll; paging resumes only when totalItemCount rises above it.
	 */
	private int mTotalItems = 0;
	private String mAccountPass;
	/**
	 * Same list object the adapter holds, so adding to or clearing it changes the rows once
	 * notifyDataSetChanged is called.
	 */
	public ArrayList<Hub> mHubs;

	public boolean mMessageStream = false;

	/**
	 * Set when the add button opens GroupActivity; onResume then empties the list so it is rebuilt
	 * on return.
	 */
	public boolean mForceRefresh = false;

	private Account mAccount;
	/**
	 * Static so HubFetcher can read it through the class name when building the request path.
	 */
	public static String mAccountId;

	protected ImageLoader mImageLoader = ImageLoader.getInstance(); 
	private DisplayImageOptions mAvatarDisplayOptions; 	

	public HubFetcher mHubFetcherTask = null;

	private RelativeLayout btnAddGroup;

	/**
	 * Layout, listeners and starting rows depend on mMessageStream, so the argument must be read
	 * before anything is inflated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// check stream type
		if (this.getArguments() != null) mMessageStream = this.getArguments().getBoolean("messages");

		// set dialog window properties 
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);  

		// check account 
		if(AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync").length > 0) {
			// Takes the first account of the sync type; if there is none, the account fields keep
			// their earlier values.
			mAccount = AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync")[0];
			mAccountId = mAccount.name;
			mAccountPass = AccountManager.get(getActivity()).getPassword(mAccount);
		}

		// initialise image loader for avatars
		initImageLoader(); 

		// inflate layoud according to stream type
		View v;
		if (mMessageStream) {
			v = inflater.inflate(R.layout.fragment_stream_hubs_messages, container);
		} else {
			v = inflater.inflate(R.layout.fragment_stream_hubs, container);
		}

		// update progress bar
		mProgressBar = (ProgressBar)v.findViewById(R.id.loading);

		// update adapter
		mHubs = new ArrayList<Hub>();
		// The adapter is given mHubs itself rather than a copy, which is what lets the fetcher and
		// the refresh methods change rows by editing mHubs.
		mAdapter = new HubAdapter(getActivity(),mHubs);
		mPullListView = (PullToRefreshListView)v.findViewById(R.id.list);
		mListView = mPullListView.getRefreshableView();
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this); 
		mPullListView.setOnRefreshListener(this); 

		// message dialog
		if (mMessageStream) {

			// The message list is static, so pull-to-refresh is turned off and onScroll never
			// fetches for it.
			mPullListView.setPullToRefreshEnabled(false);

			// populate defaults
			Hub hub = new Hub();

			// The same Hub object is added three times; the adapter draws message rows 0 to 2 from
			// their positions alone, not from the name or id stored here.
			hub.id = "0";
			hub.name = getActivity().getString(R.string.stream_messages); 
			mHubs.add(hub);

			hub.id = "0";
			hub.name = getActivity().getString(R.string.stream_inbox); 
			mHubs.add(hub);

			hub.id = "0";
			hub.name = getActivity().getString(R.string.stream_sent); 
			mHubs.add(hub);

		}

		// groups stream
		else {

			// hub add button
			btnAddGroup = (RelativeLayout)v.findViewById(R.id.add_hub);

			// listen for click
			btnAddGroup.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// refresh the list when returning
					mForceRefresh = true;

					// go to group activity from here
					Intent intent = new Intent(getActivity(),GroupActivity.class);
					// Starts GroupActivity with the owner flag set.
					intent.putExtra("extra_owner", true);
					startActivity(intent);	
				}
			});

		}

		return v;
	}

	/**
	 * After a forced refresh the counters and list are reset, so the next onScroll sees the count
	 * rise from 0, advances the page and starts fetching again.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// check force refresh
		if (mForceRefresh) {
			mForceRefresh = false;
			mCurrentPage = 0;
			mTotalItems = 0;
			mHubs.clear();
			mAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onPause(){

		// clearn up
		super.onPause();
		System.gc();

	}

	/**
	 * Releases the list's drawables and drops the list and adapter references once the view
	 * hierarchy is destroyed.
	 */
	@Override
	public void onDestroyView() {

		// clean up
		super.onDestroyView();
		// mListView is an AdapterView, so this call only detaches its own background callback and
		// does not recurse into its rows.
		unbindDrawables(mListView);
		mListView = null;
		mAdapter = null;
		System.gc();

	}

	@Override
	public void onDestroy() {

		// clean up
		super.onDestroy();

	}	

	/**
	 * Clean up views to prevent memory leaks
	 * @param view
	 */
	private void unbindDrawables(View view) {

		// Detaching the callback stops the drawable from keeping a reference to the view.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}

		// AdapterView is skipped because its removeAllViews throws UnsupportedOperationException;
		// every other ViewGroup has its children processed first and then removed.
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Initialise image loader and options for avatars
	 */
	private void initImageLoader() {

		// display options for hub avatars
		mAvatarDisplayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_hub_default) // any default icon from drawables
		.showImageForEmptyUri(R.drawable.ic_hub_default) // from drawables
		.showImageOnFail(R.drawable.ic_hub_default) // from drawables
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(300)) // adds fade animation
		.resetViewBeforeLoading(true)
		.build();

	}

	/**
	 * Switch to specified hub
	 * @param streamType
	 * @param hub
	 */
	public void switchHub(String streamType,Hub hub) {

		// Does nothing when the fragment is not attached; otherwise the host activity must be a
		// MainActivity, or the cast fails.
		if (isAdded()) {
			((MainActivity)getActivity()).switchHub(streamType,hub);
			this.dismiss();
		}

	}	

	/**
	 * Worked case: mLoading true, mTotalItems 0, totalItemCount 5 gives mLoading false,
	 * mTotalItems 5 and page 1; if rows 0 to 4 are all visible, a fetch for page 1 starts and
	 * mLoading is true again. A fetch that adds no rows leaves the count at 5, so no further page
	 * is requested.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// check for messages stream
		if (!mMessageStream) {

			// set total items if greater than before
			if (mLoading && totalItemCount>mTotalItems) {
				mLoading = false;
				mTotalItems = totalItemCount;
				mCurrentPage++;
			}

			// send refresh request when scroll at bottom
			if (!mLoading && firstVisibleItem+visibleItemCount==totalItemCount) {

				// set progress bar visible
				if (isAdded()) mProgressBar.setVisibility(View.VISIBLE);

				// refresh list items 
				new HubFetcher(getActivity().getString(R.string.api5_base)).execute();

				// update loading
				mLoading = true;

			}

		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// do nothing
	}	

	/**
	 * Called by the pull gesture; the fetcher for page 1 also clears the list and puts back the
	 * two fixed rows before the downloaded ones.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {

		// clear previous posts
		mCurrentPage = 1; // pages start at 1: page 0 let the scroll listener append page 1 again
		mTotalItems = 0;
		mHubs.clear();

		// refresh items
		new HubFetcher(getActivity().getString(R.string.api5_base)).execute();

	}

	/**
	 * Get pixel equivalent of dp units 
	 * @param dp
	 * @return
	 */
	public int dpToPx(int dp) {

		DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
		// Scales by horizontal pixels per inch over 160, the default density; with xdpi 320,
		// dpToPx(10) returns 20.
		return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));

	}	

	/**
	 * Hub API parser task
	 */
	class HubFetcher extends AsyncTask<Integer, String, Void> {

		String mApiBase;
		InputStream is = null;
		String result = "";
		int mPage = mCurrentPage; // the page asked for, read on the main thread before onScroll moves it

		/**
		 * The base address is read from resources on the main thread and passed in, because the
		 * background method must not touch the fragment's resources.
		 */
		public HubFetcher(String base) {
			this.mApiBase = base;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isAdded()) mProgressBar.setVisibility(View.VISIBLE);
		}

		/**
		 * Returns nothing; the response text is left in result for onPostExecute to parse.
		 */
		@Override
		protected Void doInBackground(Integer... params) {

			// prepare api call
			String apiCall = mApiBase+StreamHubsFragment.mAccountId+"/"+mAccountPass;
			apiCall += "/stream/hubs";
			// For page 2 the path ends in "/stream/hubs/p/2/i/10", after the base, account name
			// and password.
			apiCall += "/p/"+mPage+"/i/"+mItemsPerPage;

			// call the api via http get
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(apiCall);

			// If the request fails, is stays null, so the read below throws and result stays
			// empty; parsing the empty string then fails in onPostExecute, which only hides the
			// progress views.
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet); 
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();

			} catch (Exception e) { 
				Log.e(TAG, "Error in http connection "+e.toString()); 
			}

			// convert response to string 
			try {

				// Reads the body line by line and appends a newline after each line.
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line = null;
				StringBuilder sb = new StringBuilder();

				//read content
				while ((line = br.readLine()) != null) {
					sb.append(line + "\n");
				}

				is.close();
				result = sb.toString();

			} catch (Exception e) {
				Log.e(TAG, "Error converting result "+e.toString());
			}

			// return result
			return null;
		}	

		/**
		 * Runs on the main thread, where mHubs and the views may be changed; nothing is done if
		 * the fragment has been detached meanwhile.
		 */
		@Override
		protected void onPostExecute(Void v) {

			// set current fragment
			boolean added = isAdded();

			// try parse the result
			try {
				if (added) {

					// set default
					Hub hub = new Hub();
					int n = 0;

					// Page 1 starts a new list: it clears the old rows and adds two placeholders
					// for the fixed main and popular entries, which the adapter draws at positions
					// 0 and 1.
					if (mPage==1) {
						mHubs.clear();
						hub.id = "0";
						hub.name = getActivity().getString(R.string.stream_main);
						mHubs.add(hub);
						n++;
						hub.id = "0";
						hub.name = getActivity().getString(R.string.stream_popular);
						mHubs.add(hub);
						n++;
					}

					// create json object and get hubs array
					JSONObject jsonResponse = new JSONObject(result);
					// Expects a top-level object with a "hub" array; if the key is missing,
					// getJSONObject or getJSONArray throws and the catch below only stops the
					// progress views.
					JSONArray json = jsonResponse.getJSONArray("hub");

					// iterate through result 
					for (int i = 0; i<json.length(); i++ ) {

						// extract object at index
						JSONObject jsonData = json.getJSONObject(i); 

						// get data
						String dId = jsonData.getString("id");
						String dName = jsonData.getString("name");
						String dCover = getString(R.string.prefix_http)+jsonData.getString("cover");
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
						String dOwnerAvatar = getString(R.string.prefix_http)+jsonData.getString("owner_avatar");
						String dOwnerVanity = jsonData.getString("owner_vanity");

						//create hub object
						Hub fetchedHub = new Hub();

						// check and add data
						fetchedHub.id = dId;
						// org.json's getString returns the text "null" for a JSON null, so fields
						// holding that text are left at the Hub's own defaults.
						if (!dName.equals("null")) fetchedHub.name = dName;
						// A cover equal to the prefixed default cover is not stored, so avatar
						// stays as the Hub default and the adapter shows the built-in hub icon.
						if (!dCover.equals(getString(R.string.prefix_http)+getString(R.string.default_group_cover))) fetchedHub.avatar = dCover;
						if (!dVanity.equals("null")) fetchedHub.vanity = dVanity;
						if (!dAdded.equals("null")) fetchedHub.added = dAdded;
						if (!dAddedTimestamp.equals("null")) fetchedHub.addedTimestamp = dAddedTimestamp;
						if (!dModified.equals("null")) fetchedHub.modified = dModified;
						if (!dModifiedTimestamp.equals("null")) fetchedHub.modifiedTimestamp = dModifiedTimestamp;
						if (!dServerTimestamp.equals("null")) fetchedHub.serverTimestamp = dServerTimestamp;
						if (!dOwner.equals("null")) fetchedHub.owner = dOwner;

						// add user object
						if (!fetchedHub.owner.equals("")) {
							// A User is attached only when an owner id was set, and it receives
							// the owner fields with the same "null" and default-avatar filtering.
							fetchedHub.user = new User();
							fetchedHub.user.setId(fetchedHub.owner);
							if (!dOwnerName.equals("null")) fetchedHub.user.setName(dOwnerName);
							if (!dOwnerFirstName.equals("null")) fetchedHub.user.setFirstName(dOwnerFirstName);
							if (!dOwnerLastName.equals("null")) fetchedHub.user.setLastName(dOwnerLastName);
							if (!dOwnerEmail.equals("null")) fetchedHub.user.setEmail(dOwnerEmail);
							if (!dOwnerAvatar.equals(getString(R.string.prefix_http)+getString(R.string.default_avatar))) fetchedHub.user.setAvatar(dOwnerAvatar);
							if (!dOwnerVanity.equals("null")) fetchedHub.user.setVanity(dOwnerVanity);
						}

						// add item to list
						mHubs.add(fetchedHub);
						// Counts every row added on this call, the two fixed rows included, so
						// page 1 with an empty array still gives n equal to 2.
						n++;

					}

					// complete loader
					mPullListView.onRefreshComplete();

					// update adapter
					if (n>0) {
						// Runs only when rows were added; an empty later page leaves the adapter
						// as it is.
						mAdapter.notifyDataSetChanged();
					}

					// clean up
					mProgressBar.setVisibility(View.INVISIBLE);

				}
			}

			catch (Exception e) {
				// Any parse or network failure ends here; the refresh indicator and spinner are
				// reset so the list is not left in a loading state.
				Log.e(TAG,"Error parsing data "+e.toString());
				if (added) {
					mPullListView.onRefreshComplete();
					mProgressBar.setVisibility(View.INVISIBLE);
				}
			}

		}

	}

	/**
	 * Hub adapter class
	 */
	public class HubAdapter extends BaseAdapter {

		private final Context mContext;
		public ArrayList<Hub> mItems = new ArrayList<Hub>();
		private LayoutInflater mLayoutInflater = null;

		public HubAdapter(Context context, ArrayList<Hub> items) {

			mContext = context;
			// Keeps the caller's list reference, so getCount and getItem always reflect the
			// current mHubs.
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

		/**
		 * Rows are inflated with a null parent, and each view keeps its ViewHolder in its tag so
		 * recycled views skip the findViewById calls.
		 */
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// create holder for efficiency
			View v = convertView;
			ViewHolder holder;

			// create and initialise holder
			if (convertView == null) { 
				v = mLayoutInflater.inflate(R.layout.item_hub, null); 
				holder = new ViewHolder(v); v.setTag(holder); 
			} else { 
				holder = (ViewHolder)v.getTag(); 
			}

			// get item
			if (isAdded() && getCount() > 0) {

				final Hub item = (Hub)getItem(position);

				// update holder
				updateHolder(position, holder, item);

			}

			// return view
			return v;
		}

		/**
		 * Fills a row from its position and, in the group list, from the item; click listeners are
		 * replaced on every bind so a recycled view never keeps an earlier row's action.
		 */
		public void updateHolder(final int position,ViewHolder holder, final Hub item) {

			// save position
			holder.position = position;

			// update info
			if (isAdded()) {

				// In the group list positions 0 and 1 are always main and popular, whatever the
				// Hub at those positions holds.
				if (!mMessageStream) {

					// fixed main stream entry
					if (holder.position==0) {
						holder.imgAvatar.setImageResource(R.drawable.ic_hub_main);
						holder.txtName.setText(getActivity().getString(R.string.stream_main));
						holder.layTouchBody.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								switchHub("main",null);
							}
						});
					}

					else if (holder.position==1) {
						holder.imgAvatar.setImageResource(R.drawable.ic_hub_popular);
						holder.txtName.setText(getActivity().getString(R.string.stream_popular));
						holder.layTouchBody.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								switchHub("popular",null);
							}
						});
					}

					else {

						// add group avatar any
						if (item.avatar != null) {
							// The avatar URL is stored in the image view's tag, so a recycled view
							// already showing the same URL is not loaded again.
							String avatarTag = (String)holder.imgAvatar.getTag();
							if (avatarTag == null || !avatarTag.equals(item.avatar)) {
								mImageLoader.displayImage(item.avatar,holder.imgAvatar,mAvatarDisplayOptions);
							}
							holder.imgAvatar.setTag(item.avatar);
						} else {
							holder.imgAvatar.setImageResource(R.drawable.ic_hub_default);
						}

						holder.txtName.setText(item.name);
						holder.layTouchBody.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								switchHub("hub",item);
							}
						});
					}

				}

				// messages stream
				else {

					// default
					if (holder.position==0) {
						// Message rows use only positions 0 to 2; other positions have no branch
						// and keep whatever the recycled view showed.
						holder.imgAvatar.setImageResource(R.drawable.ic_hub_mailbox);
						holder.txtName.setText(getActivity().getString(R.string.stream_messages));
						holder.layTouchBody.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								switchHub("messages",null);
							}
						});
					}

					else if (holder.position==1) {
						holder.imgAvatar.setImageResource(R.drawable.ic_hub_inbox);
						holder.txtName.setText(getActivity().getString(R.string.stream_inbox));
						holder.layTouchBody.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								switchHub("messages_inbox",null);
							}
						});
					}

					else if (holder.position==2) {
						holder.imgAvatar.setImageResource(R.drawable.ic_hub_outbox);
						holder.txtName.setText(getActivity().getString(R.string.stream_sent));
						holder.layTouchBody.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								switchHub("messages_sent",null);
							}
						});
					}

				}

			}

		}

		/**
		 * Replaces the first row whose id matches the item's; since the fixed rows use id "0", an
		 * item with that id replaces row 0.
		 */
		public void updateItem(final Hub item,ViewHolder holder) {

			// check count
			if (mHubs.size() > 0) {

				// iterate hub data to find id
				for (int i = 0; i < mHubs.size(); i++) {

					// check hub id
					if (mHubs.get(i).id.equals(item.id)) {

						// update stream data and adapter
						mHubs.set(i, item);
						// Rebinds the given holder at once and then asks the list to redraw all
						// its rows.
						mAdapter.updateHolder(i, holder, item);
						mAdapter.notifyDataSetChanged();

						// exit out
						return;
					}

				}
			}			
		}

		/**
		 * Rebinds one row only if it is on screen; positions not in mHubs or not currently visible
		 * are ignored.
		 */
		public void refreshItem(int position) {

			// check count
			if (mHubs.size() > position) {

				// Visible children are checked from the last to the first, and the match uses the
				// position saved in each holder by updateHolder.
				int i = mListView.getChildCount();

				while (--i >= 0) {

					View v = mListView.getChildAt(i);
					if (v != null) {						

						// create holder
						ViewHolder holder = (ViewHolder)v.getTag();

						// check position
						if (holder.position == position) {

							// update adapter
							mAdapter.updateHolder(position,holder,mHubs.get(position));
							mAdapter.notifyDataSetChanged();

							// exit now
							return;
						}


					}
				}
			}			
		}


		/**
		 * Caches the avatar, name and touch area views of one item_hub row.
		 */
		class ViewHolder {

			/**
			 * Position most recently bound into this holder; refreshItem uses it to find the
			 * visible row for a given index.
			 */
			public int position;

			// view elements
			public ImageView imgAvatar;
			public TextView txtName;
			public RelativeLayout layTouchBody;

			// constructor
			public ViewHolder(View v) {
				imgAvatar = (ImageView)v.findViewById(R.id.avatar);
				txtName = (TextView)v.findViewById(R.id.name);
				layTouchBody = (RelativeLayout)v.findViewById(R.id.touch_body);
			}
		}
	}

}
