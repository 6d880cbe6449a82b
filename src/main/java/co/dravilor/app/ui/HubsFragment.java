/*
 * Shows the account's hubs in a dialog list, loaded page by page from a web API and opened or
 * picked on tap. onCreateView reads the first sync account's name and password and connects a
 * pull-to-refresh list to HubAdapter, with the fragment itself handling scroll and refresh events.
 * onRefresh and onScroll start a HubFetcher, which downloads one page off the main thread and in
 * onPostExecute parses the JSON into Hub objects appended to mHubs. mHubs is the very list the
 * adapter renders, so appending followed by notifyDataSetChanged is how rows appear. mCurrentPage,
 * mTotalItems and mLoading together pick the next page to request and keep scrolling from starting
 * a second fetch while one is pending.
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

public class HubsFragment extends DialogFragment implements 
		AbsListView.OnScrollListener, PullToRefreshBase.OnRefreshListener<ListView> {
	
	private static final String TAG = "HubsFragment";
	/**
	 * Static, so it is shared by every instance; onCreateView fills it from the first sync account
	 * and each fetch puts it in the API path.
	 */
	public static String mAccountId;
	private String mAccountPass;

	private Account mAccount;

	private ProgressBar mProgressBar;
	private HubAdapter mAdapter;
	
	private RelativeLayout btnAddGroup;
	
	public ArrayList<Hub> mHubs;
	/**
	 * Id of the hub to mark with a tick; an empty value or null means no selection, and the
	 * adapter then leaves the tick alone.
	 */
	public String mHubId = "";

	/**
	 * Set before opening GroupActivity so that onResume empties the list and resets paging on
	 * return.
	 */
	public boolean mForceRefresh = false;
	/**
	 * True while a page is pending; it is cleared only when the list's item count grows in
	 * onScroll, not by a scroll alone.
	 */
	private boolean mLoading = true;
	private int mItemsPerPage = 10;
	/**
	 * Number of the next page to request; onRefresh sets it to 1 and onScroll adds one each time a
	 * page arrives.
	 */
	private int mCurrentPage = 0;
	/**
	 * Item count the list had when the last page arrived, used to detect the next arrival.
	 */
	private int mTotalItems = 0;

	private ListView mListView;
	
	private PullToRefreshListView mPullListView;

	private DisplayImageOptions mAvatarDisplayOptions;

	protected ImageLoader mImageLoader = ImageLoader.getInstance();
	
	public HubFetcher mHubFetcherTask = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no arguments mHubId stays empty; with arguments that lack "id" it becomes null.
		if (getArguments() != null)
			mHubId = getArguments().getString("id");
		
		// A window feature must be requested before the dialog's content is set, so this runs
		// before the layout is inflated.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Only the first account of this type is used; with none, the id keeps whatever value the
		// static field already held and the password stays null, and both still go into the API
		// path.
		if (AccountManager.get(getActivity()).getAccountsByType(
				"co.dravilor.app.sync").length > 0) {
			mAccount = AccountManager.get(getActivity()).getAccountsByType(
					"co.dravilor.app.sync")[0];
			mAccountId = mAccount.name;
			mAccountPass = AccountManager.get(getActivity()).getPassword(
					mAccount);
		}
		
		initImageLoader();
		
		View v = inflater.inflate(R.layout.fragment_hubs, container);
		
		mProgressBar = (ProgressBar) v.findViewById(R.id.loading);
		
		mHubs = new ArrayList<Hub>();
		// The adapter receives mHubs itself, so every change a fetcher makes to mHubs is what the
		// list shows after notifyDataSetChanged.
		mAdapter = new HubAdapter(getActivity(), mHubs);

		mPullListView = (PullToRefreshListView) v
		  		  .findViewById(R.id.list);
		mListView = mPullListView.getRefreshableView();
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		mPullListView.setOnRefreshListener(this);

		btnAddGroup = (RelativeLayout) v
				.findViewById(R.id.add_hub);
		btnAddGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The new hub has to show up on return, so the list is marked for a reset in
				// onResume.
				mForceRefresh = true;
				Intent i = new Intent(getActivity(), GroupActivity.class);
				i.putExtra("extra_owner", true);
				startActivity(i);
			}
		});
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// This only clears; no fetch starts here, so the list refills when onScroll or onRefresh
		// next starts a HubFetcher.
		if (mForceRefresh) {
			mForceRefresh = false;
			mCurrentPage = 0;
			mTotalItems = 0;
			mHubs.clear();
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		System.gc();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Must run before mListView is nulled, since the walk starts from it.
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
	 * Walks the tree, detaching background drawables and emptying plain ViewGroups; AdapterViews
	 * are skipped because they reject removeAllViews.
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
		// Loading, empty and failed avatars all show ic_hub_default; images are cached in memory
		// and on disk and fade in over 300 ms.
		mAvatarDisplayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_hub_default)
				.showImageForEmptyUri(R.drawable.ic_hub_default)
				.showImageOnFail(R.drawable.ic_hub_default)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300))
				.resetViewBeforeLoading(true)
				.build();
	}
	
	/**
	 * Builds rows from mHubs, keeping a ViewHolder in each row's tag so recycled rows skip the
	 * view lookups; item ids are just positions.
	 */
	public class HubAdapter extends BaseAdapter {

		public ArrayList<Hub> mItems = new ArrayList<Hub>();
		private LayoutInflater mLayoutInflater = null;
		private final Context mContext;

		public HubAdapter(Context context, ArrayList<Hub> items) {
			super();
			mContext = context;
			mItems = items;
			mLayoutInflater = (LayoutInflater) mContext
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
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			View view = convertView;

			if (convertView == null) {
				// It's supposed to be null because
				// it needs to recreate the view
				view = mLayoutInflater.inflate(R.layout.item_hub, null);
				holder = new ViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			// bind only while the fragment is attached
			if (isAdded() && getCount() > 0) {

				final Hub item = (Hub) getItem(position);

				updateHolder(position, holder, item);
			}
			
			return view;
		}
		
		/**
		 * Binds one hub to a holder and records its position for refreshItem; nothing is bound
		 * once the fragment is detached.
		 */
		public void updateHolder(int position, final ViewHolder holder, final Hub item) {

			holder.position = position;
			
			// bind only while the fragment is attached
			if (isAdded()) {
			
				if (item.avatar != null) {
					String tag = (String) holder.imgAvatar.getTag();

					// Comparing the tag with the URL avoids reloading an image a recycled row
					// already shows, e.g. a row whose tag holds the same cover URL starts no new
					// load.
					if (tag == null || !tag.equals(item.avatar))
						mImageLoader.displayImage(item.avatar,
								holder.imgAvatar, mAvatarDisplayOptions);

					holder.imgAvatar.setTag(item.avatar);
				} else {
					holder.imgAvatar
							.setImageResource(R.drawable.ic_hub_default);
				}
	
				holder.txtName.setText(item.name);

				// A selected row gets VISIBLE and the others INVISIBLE, which keeps the tick's
				// space in the layout.
				if (mHubId != null && mHubId.equals("") == false) {
					if (mHubId.equals(item.id)) {
						holder.imgTick.setVisibility(View.VISIBLE);
					} else {
						holder.imgTick.setVisibility(View.INVISIBLE);
					}
				}

				// A fresh listener on each bind captures this row's item, so a recycled row opens
				// its current hub.
				holder.layTouchBody.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectHub(item.id);
					}
				});
			}
		}
	
		/**
		 * Matches by id, not position, replaces the stored hub and repaints the given holder; if
		 * no id matches, nothing changes.
		 */
		public void updateItem(Hub item, ViewHolder holder) {

			if (mHubs.size() > 0) {
				for (int i = 0; i < mHubs.size(); i++) {
					if (mHubs.get(i).id.equals(item.id)) {
						mHubs.set(i, item);
						mAdapter.updateHolder(i, holder, item);
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}

		/**
		 * Scans the on-screen rows from last to first for the holder with this adapter position
		 * and rebinds it; rows that are off screen or positions past mHubs are ignored.
		 */
		public void refreshItem(int position) {

			if (mHubs.size() > position) {
				for (int i = mListView.getChildCount(); --i >= 0;) {
					View v = mListView.getChildAt(i);
					
					if (v != null) {
						ViewHolder holder = (ViewHolder) v.getTag();
						if (holder.position == position) {
							mAdapter.updateHolder(position, holder, mHubs.get(position));
							mAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}
		}

		class ViewHolder {

			public TextView txtName;
			public ImageView imgAvatar;
			public ImageView imgTick;
			public RelativeLayout layTouchBody;
			public int position;

			public ViewHolder(View v) {
				imgAvatar = (ImageView) v.findViewById(R.id.avatar);
				txtName = (TextView) v.findViewById(R.id.name);
				imgTick = (ImageView) v.findViewById(R.id.tick);
				layTouchBody = (RelativeLayout) v.findViewById(R.id.touch_body);
			}
		}
	}
	
	/**
	 * When the host activity's simple class name is CameraActivity, the id is handed back to it
	 * and the dialog closes; otherwise the hub opens in GroupActivity.
	 */
	public void selectHub(String id) {
		if (isAdded()) {
			
			// If it's the camera activity send the selected group back to it 
			if (getActivity().getClass().getSimpleName().equals("CameraActivity")) {
				((CameraActivity) getActivity()).mHubId = id;
				((CameraActivity) getActivity()).showHubContacts();
				dismiss();
			} else {
				mForceRefresh = true; // the hub may come back renamed, deleted or left
				Intent i = new Intent(getActivity(), GroupActivity.class);
				i.putExtra("extra_hub", id);
				startActivity(i);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// a new page has arrived
		if (mLoading == true && totalItemCount > mTotalItems) {
			// A page has arrived: e.g. after a refresh the count grows from 0 to 10, so
			// mTotalItems becomes 10 and mCurrentPage goes from 1 to 2, the next page to ask for.
			mLoading = false;
			mTotalItems = totalItemCount;
			mCurrentPage++;
		}

		// if user scrolls last item, fetch more
		if (mLoading == false
				&& ((firstVisibleItem + visibleItemCount) == totalItemCount)) {

			// show progress bar
			if (isAdded())
				mProgressBar.setVisibility(View.VISIBLE);

			new HubFetcher(getActivity().getString(R.string.api5_base)).execute();
			// Blocks further scroll fetches until the count grows; a page that comes back empty
			// never grows it, so scrolling stops asking for more.
			mLoading = true;
		}
	}

	/**
	 * Reads one page into result in doInBackground and parses it on the main thread in
	 * onPostExecute; the Integer arguments are never read, as page and size come from fragment
	 * fields.
	 */
	class HubFetcher extends AsyncTask<Integer, String, Void> {

		String mApiBase;

		public HubFetcher(String base) {
			super();
			mApiBase = base;
		}

		/**
		 * Shared between the two phases; result stays "" when the request or the read fails.
		 */
		InputStream is = null;
		String result = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// show progress bar
			if (isAdded())
				mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Integer... urls) {

			if (mCurrentPage == 1)
				mHubs.clear();

			// For page 2 the path ends in "/stream/hubs/p/2/i/10", after the account id and
			// password.
			String apiCall = mApiBase + mAccountId + "/" + mAccountPass;

			apiCall += "/stream/hubs";
			apiCall += "/p/" + mCurrentPage + "/i/" + mItemsPerPage;

			// keep the password out of the log
			Log.e(TAG, "API Call  " + mApiBase + mAccountId + "/***/stream/hubs/p/"
					+ mCurrentPage + "/i/" + mItemsPerPage);

			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(apiCall);

			try {
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			} catch (Exception e) {
				Log.e(TAG, "Error in http connection " + e.toString());
			}

			// convert response to string
			try {
				// If the request failed, is is still null, so this read throws and the catch below
				// logs it, leaving result empty.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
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
			// Everything is skipped once detached, since getString and the views need an attached
			// fragment.
			if (isAdded()) {
				try {

					Hub hub = new Hub();
					JSONObject jsonParent;
					
					int numEntered = 0;

					// Page 1 clears again here on the main thread, so refreshed results replace
					// the list instead of joining it.
					if (mCurrentPage == 1)
						mHubs.clear();

					// An empty or non-JSON result throws here and lands in the catch, which only
					// ends the refresh and hides the progress bar.
					jsonParent = new JSONObject(result);

					JSONArray jArray = jsonParent.getJSONArray("hub");
					for (int i = 0; i < jArray.length(); i++) {

						// A missing key makes getString throw and abandons the rest of the page;
						// hubs already added in this loop stay in mHubs.
						JSONObject jsonChild = jArray.getJSONObject(i);

						String dId = jsonChild.getString("id");
						String dName = jsonChild.getString("name");
						String dCover = getString(R.string.prefix_http)
								+ jsonChild.getString("cover");
						String dVanity = jsonChild.getString("vanity");
						String dAdded = jsonChild.getString("added");
						String dAddedTimestamp = jsonChild
								.getString("addedtimestamp");
						String dModified = jsonChild.getString("modified");
						String dModifiedTimestamp = jsonChild
								.getString("modifiedtimestamp");
						String dServerTimestamp = jsonChild
								.getString("servertimestamp");
						String dOwner = jsonChild.getString("owner");
						String dOwnerName = jsonChild.getString("owner_name");
						String dOwnerFirstName = jsonChild
								.getString("owner_firstname");
						String dOwnerLastName = jsonChild
								.getString("owner_lastname");
						String dOwnerEmail = jsonChild.getString("owner_email");
						String dOwnerAvatar = getString(R.string.prefix_http)
								+ jsonChild.getString("owner_avatar");
						String dOwnerVanity = jsonChild.getString("owner_vanity");

						hub = new Hub();

						hub.id = dId;

						// org.json's getString returns the text "null" for a JSON null, hence
						// these comparisons.
						if (dName.equals("null") == false)
							hub.name = dName;
						// A cover equal to the prefix plus the default cover leaves avatar null,
						// so the adapter shows ic_hub_default instead of downloading it.
						if (dCover.equals(getString(R.string.prefix_http)
								+ getString(R.string.default_group_cover)) == false)
							hub.avatar = dCover;
						if (dVanity.equals("null") == false)
							hub.vanity = dVanity;
						if (dAdded.equals("null") == false)
							hub.added = dAdded;
						if (dAddedTimestamp.equals("null") == false)
							hub.addedTimestamp = dAddedTimestamp;
						if (dModified.equals("null") == false)
							hub.modified = dModified;
						if (dModifiedTimestamp.equals("null") == false)
							hub.modifiedTimestamp = dModifiedTimestamp;
						if (dServerTimestamp.equals("null") == false)
							hub.serverTimestamp = dServerTimestamp;
						if (dOwner.equals("null") == false)
							hub.owner = dOwner;

						// User class
						if (hub.owner.equals("") == false) {
							// A User is attached only when the owner id is non-empty; its avatar
							// is skipped the same way when it is the default one.
							hub.user = new User();
							hub.user.setId(hub.owner);
							if (dOwnerName.equals("null") == false)
								hub.user.setName(dOwnerName);
							if (dOwnerFirstName.equals("null") == false)
								hub.user.setFirstName(dOwnerFirstName);
							if (dOwnerLastName.equals("null") == false)
								hub.user.setLastName(dOwnerLastName);
							if (dOwnerEmail.equals("null") == false)
								hub.user.setEmail(dOwnerEmail);
							if (dOwnerAvatar
									.equals(getString(R.string.prefix_http)
											+ getString(R.string.default_avatar)) == false)
								hub.user.setAvatar(dOwnerAvatar);
							if (dOwnerVanity.equals("null") == false)
								hub.user.setVanity(dOwnerVanity);
						}

						mHubs.add(hub);
						
						numEntered ++;
					}

					// Ends the pull-to-refresh spinner whether or not any items arrived.
					mPullListView.onRefreshComplete();

					// only refresh if new items added
					if (numEntered > 0) 
						mAdapter.notifyDataSetChanged();
					
					mProgressBar.setVisibility(View.INVISIBLE);

				} catch (Exception e) {
					Log.e(TAG, "Error parsing data " + e.toString());
					mPullListView.onRefreshComplete();
					mProgressBar.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Restarts paging at page 1 and empties the list before fetching; mLoading is left as it is.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		mCurrentPage = 1; // pages start at 1: page 0 let a second fetch append the hubs again
		mTotalItems = 0;
		mHubs.clear();
		new HubFetcher(getActivity().getString(R.string.api5_base)).execute();
	}
	
	/**
	 * Scales by physical horizontal dpi over 160, e.g. 10 dp on a screen with xdpi 320 gives
	 * round(10 × 2) = 20 px.
	 */
	public int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
	    return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}
}
