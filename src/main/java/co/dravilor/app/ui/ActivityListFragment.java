/*
 * Shows a paged, pull-to-refresh list of activity notices for the signed-in account, with an "all"
 * tab and an "unread" tab. The account name and password from the account manager go into the path
 * of each notice request, and NoticeFetcher appends one page at a time to mNotices, which the list
 * adapter reads directly. Rows fill in lazily: when a row's user is not in mUsers or its notice
 * has no read status, the adapter starts UserFetcher or UnreadNoticeFetcher, and their results
 * redraw the visible rows. onScroll moves mCurrentPage forward and requests the next page when the
 * last row comes into view, while a tab switch, pull-to-refresh or mark-all-as-read starts again
 * from page 1.
 */
package co.dravilor.app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.dravilor.app.Notice;
import co.dravilor.app.R;
import co.dravilor.app.User;
import co.dravilor.app.widget.CircleImageView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The scroll callback drives paging and the pull-to-refresh callback reloads from page 1.
 * onCreateView registers both on the list.
 */
public class ActivityListFragment extends Fragment implements OnScrollListener, OnRefreshListener<ListView> {
	
	private static final String TAG = "ActivityListFragment";
	/**
	 * Holds the shorter side of the display in pixels, set by initImageLoader, so it keeps the
	 * portrait width in either orientation. For example, a 1920x1080 landscape size gives 1080.
	 */
	public int mScreenWidth = 0;
	private PullToRefreshListView mPullListView;
	private ListView mListView;

	private TextView mTabAll;
	private TextView mTabUnread;
	private TextView mMarkAllAsRead;

	/**
	 * Holds "all" or "unread". Each fetcher copies it when constructed, so a page that arrives
	 * after the user switched tabs can be recognised and dropped.
	 */
	public String mCurrentTab;
	
	private RelativeLayout layEmpty;
	
	private TextView txtEmptyAction;

	private ProgressBar mProgressBar;
	
	/**
	 * Users loaded by UserFetcher, searched one by one in getUser. Nothing in this class removes
	 * entries, so once a user is here the adapter stops asking for it.
	 */
	public ArrayList<User> mUsers;
	/**
	 * The adapter holds this same list instance, so clearing or appending here changes the rows
	 * the list shows at its next notifyDataSetChanged.
	 */
	public ArrayList<Notice> mNotices;
	
	private NoticeAdapter mAdapter;

	private Account mAccount;
	private String mAccountId;
	private String mAccountPass;
	
	/**
	 * Starts true. onScroll clears it once the list's item count grows past mTotalItems, and sets
	 * it again each time it starts a fetch, so at most one scroll-triggered request is
	 * outstanding.
	 */
	private boolean mLoading = true;
	
	/**
	 * The page size sent in the request path as "/i/10".
	 */
	private int mItemsPerPage = 10;
	/**
	 * The 1-based page number sent as "/p/<n>". It is read when a NoticeFetcher runs its
	 * background work, not when the fetcher is built.
	 */
	private int mCurrentPage = 0;
	/**
	 * The item count the list had when the last page arrived. onScroll compares it against the
	 * live count to tell that new rows came in.
	 */
	private int mTotalItems = 0;
	
	/**
	 * Created by ClearNotices before its request and dismissed after it.
	 */
	private ProgressDialog mProgress;
	
	protected ImageLoader mImageLoader = ImageLoader.getInstance();
	
	/**
	 * Both option sets are built in initImageLoader, which onCreateView calls before any row can
	 * be bound.
	 */
	private DisplayImageOptions mAvatarDisplayOptions;
	private DisplayImageOptions mPreviewDisplayOptions;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Reads the first account of the sync type into mAccount, mAccountId and mAccountPass. When
	 * there is none, it starts SplashActivity and finishes the host activity. Either way it then
	 * inflates the layout and wires the tabs, list, adapter and empty view. With no account the
	 * view is still returned, and the id and password fields stay null.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Get user account
		if (AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync").length > 0) {
			// When several accounts of this type exist, only the first is used.
			mAccount = AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync")[0];
			mAccountId = mAccount.name;
			mAccountPass = AccountManager.get(getActivity()).getPassword(mAccount);
		} else {
			// Log out
			Intent login = new Intent(getActivity(), SplashActivity.class);
			// CLEAR_TOP closes the activities above an existing SplashActivity in the task and
			// brings that one forward, instead of stacking a new copy.
			login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(login);
			getActivity().finish();
		}
		
		// init ImageLoader
        this.initImageLoader();
		
		View v = inflater.inflate(R.layout.fragment_activity, container, false);
		
		// Progress bar
		mProgressBar = (ProgressBar) v.findViewById(R.id.loading);
		// Visible from the start. NoticeFetcher hides it once a page has been parsed or has
		// failed.
		mProgressBar.setVisibility(View.VISIBLE);
		
		// Mark all as read
		mMarkAllAsRead = (TextView) v.findViewById(R.id.mark_all_as_read);
		mMarkAllAsRead.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends a DELETE for all notices. ClearNotices then reloads the list itself, so
				// nothing else is needed here.
				new ClearNotices(getActivity().getString(R.string.api_clear_all_notices)).execute();
			}
		});
		
		// Tabs
		mTabAll = (TextView) v.findViewById(R.id.all);
		mTabUnread = (TextView) v.findViewById(R.id.unread);
		// This must run after mMarkAllAsRead is looked up, because selectTab changes that view's
		// visibility.
		this.initTabs();
		
		// Adapter
		mUsers = new ArrayList<User>();
		mNotices = new ArrayList<Notice>();
		// The adapter wraps the same list object as mNotices, not a copy.
		mAdapter = new NoticeAdapter(getActivity(), mNotices);
		
		// ListView
		mPullListView = (PullToRefreshListView) v.findViewById(R.id.list);
		// The pull-to-refresh wrapper owns an inner ListView. Scrolling is observed on the inner
		// list and the refresh gesture on the wrapper.
		mListView = mPullListView.getRefreshableView();
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		mPullListView.setOnRefreshListener(this);
		
		// Empty
		layEmpty = (RelativeLayout) v.findViewById(R.id.empty);
		txtEmptyAction = (TextView) v.findViewById(R.id.empty_action);
		// The cast requires the host activity to be MainActivity.
		txtEmptyAction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).selectTab("contacts");
			}
		});
		// Stays hidden until a fetch parses successfully and leaves the adapter with zero rows.
		layEmpty.setVisibility(View.INVISIBLE);
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// System.gc only asks the VM for a collection; the VM may ignore the request.
		super.onPause();
		
		// Cleanup
		System.gc();
	}
	
	@Override
	public void onDestroyView() {
		// Unbinds drawables from the list view, then drops the list and adapter references so they
		// do not outlive the destroyed view hierarchy.
		super.onDestroyView();

		// unbindDrawables
		this.unbindDrawables(mListView);
		
		// Set variables to null
		mListView = null;
		mAdapter = null;
		
		// Cleanup
		System.gc();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Walks the view tree depth-first. It detaches each background drawable's callback so the
	 * drawable no longer refers to its view, and empties each ViewGroup after its children are
	 * done. AdapterView subclasses are neither recursed into nor emptied, because AdapterView does
	 * not support removeAllViews. So for the ListView passed from onDestroyView, only its own
	 * background is unbound.
	 */
	private void unbindDrawables(View view) {
	 	if (view.getBackground() != null) {
	 		view.getBackground().setCallback(null);
	 	}
	    if (view instanceof ViewGroup && !(view instanceof AdapterView<?>)) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            this.unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}
	
	/**
	 * The two option sets differ only in their placeholders. Both show a default image while
	 * loading or for an empty URI and an error image on failure. Both cache in memory and on disk,
	 * honour EXIF orientation and fade in over 300 ms. Both reset the view before loading, so a
	 * recycled row does not briefly show its previous image.
	 */
	private void initImageLoader() {
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		// Takes the smaller of the two sides, so the result does not depend on rotation.
		if (width < height) {
			mScreenWidth = width;
		} else {
			mScreenWidth = height;
		}
		
		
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
		
		mPreviewDisplayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.im_default_preview)
			.showImageForEmptyUri(R.drawable.im_default_preview)
			.showImageOnFail(R.drawable.im_error_preview)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(300))
			.resetViewBeforeLoading(true)
			.build();
	}
	
	/**
	 * mCurrentTab is set to "all" before calling selectTab("all"), so selectTab sees no change. It
	 * only styles the tabs and starts no fetch here.
	 */
	private void initTabs() {
		mCurrentTab = "all";
		this.selectTab("all");
		mTabAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab("all");
			}
		});
		mTabUnread.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab("unread");
			}
		});
	}
	
	/**
	 * Restyles the tabs so the chosen one is red and the other gray, and shows mark-all-as-read
	 * only on the unread tab. Only "all" and "unread" change the styling and mCurrentTab. When the
	 * requested tag differs from the current tab, paging restarts at page 1 with an empty list and
	 * a fetch for the new tab.
	 */
	public void selectTab(String tag) {
		boolean changed = false;
		// mCurrentTab must already be set, which initTabs does before its first call.
		if (!mCurrentTab.equals(tag)) changed = true;
		if (tag.equals("all")) {
			mCurrentTab = "all";
			mTabAll.setBackgroundResource(R.drawable.bt_tab_top_red);
			mTabAll.setTextColor(getResources().getColorStateList(R.color.bt_tab_red));
			
			mTabUnread.setBackgroundResource(R.drawable.bt_tab_top_gray);
			mTabUnread.setTextColor(getResources().getColorStateList(R.color.bt_tab_gray));
			
			mMarkAllAsRead.setVisibility(View.INVISIBLE);
			
		} else if (tag.equals("unread")) {
			mCurrentTab = "unread";
			mTabAll.setBackgroundResource(R.drawable.bt_tab_top_gray);
			mTabAll.setTextColor(getResources().getColorStateList(R.color.bt_tab_gray));
			
			mTabUnread.setBackgroundResource(R.drawable.bt_tab_top_red);
			mTabUnread.setTextColor(getResources().getColorStateList(R.color.bt_tab_red));
			
			mMarkAllAsRead.setVisibility(View.VISIBLE);
		}
		
		if (changed) {
			// Load
			mCurrentPage = 1;
			mTotalItems = 0;
			mNotices.clear();
			// The fetcher copies mCurrentTab in its constructor, which is why the tab is updated
			// above before this line.
			new NoticeFetcher(getActivity().getString(R.string.api5_base)).execute();
			mLoading = true;
		}
	}
	
	/**
	 * Works as a small state machine run on every scroll callback. While a load is outstanding, it
	 * waits for the item count to grow, then records that count and moves to the next page number.
	 * Once idle, it fetches that page when the bottom row is on screen. Trace: with mTotalItems 10
	 * and page 2, scrolling to the end fetches page 2. When ten more rows arrive the count reaches
	 * 20, so mTotalItems becomes 20 and the page becomes 3.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		// Load items
		if (mLoading) {
			// We loaded, now we wait for more scroll
			if (totalItemCount > mTotalItems) {
				// If a fetch adds no new rows, the count never grows. mLoading then stays true,
				// and no further page is requested until a tab switch or refresh resets the state.
				mLoading = false;
				mTotalItems = totalItemCount;
				mCurrentPage += 1;
			}
		}

		// The last row is on screen when the first visible index plus the visible count reaches
		// the total. For example, 5 + 5 == 10.
		if (!mLoading && firstVisibleItem + visibleItemCount == totalItemCount) {
			mProgressBar.setVisibility(View.VISIBLE);
			new NoticeFetcher(getActivity().getString(R.string.api5_base)).execute();
			mLoading = true;
		}
	}
						
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
	/**
	 * Called by the pull-to-refresh view and by reloadNotices. It reloads page 1 of the current
	 * tab after emptying the list.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Load
		mCurrentPage = 1;
		mTotalItems = 0;
		mNotices.clear();
		new NoticeFetcher(getActivity().getString(R.string.api5_base)).execute();
	}
	
	/**
	 * Downloads one page of notices for the tab captured at construction. On the UI thread, it
	 * parses the response's "notice" array into Notice objects and appends those not already
	 * present to mNotices.
	 */
	class NoticeFetcher extends AsyncTask<Integer, String, Void> {
		InputStream is = null;
		/**
		 * Stays "" when the request or the read fails. Parsing "" as JSON then throws, and
		 * onPostExecute takes its error branch.
		 */
		String result = "";
		String mApiBase;
		String mCurrentTabFetch;
		
		public NoticeFetcher(String base) {
			super();
			mApiBase = base;
			// Captures the tab at creation so the tab checks in both phases can compare it against
			// the tab shown later.
			mCurrentTabFetch = mCurrentTab;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Hidden during the load so a previous empty state does not flash over incoming rows.
			layEmpty.setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected Void doInBackground(Integer...sections) {
			if (mCurrentPage == 1) mNotices.clear();
			
			// cancel if we left
			if (!mCurrentTabFetch.equals(mCurrentTab)) {
				// cancel does not stop this method, so the request below still runs. A cancelled
				// task skips onPostExecute, though, so nothing from this page reaches the list.
				this.cancel(true);
			}
			
			String apiCall = "";
			// The path takes the form base + id + "/" + password + "/activity", then "/unread" on
			// the unread tab, then "/p/<page>/i/<size>". For example, page 2 of the unread tab
			// ends in "/activity/unread/p/2/i/10".
			apiCall = mApiBase + mAccountId + "/" + mAccountPass + "/activity";
			if (mCurrentTabFetch.equals("unread")) apiCall += "/unread";
			apiCall += "/p/" + mCurrentPage + "/i/" + mItemsPerPage;
			Log.e(TAG, "API Call  " + apiCall.replace("/" + mAccountPass + "/", "/***/"));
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
				// If the connection failed, is is still null, so constructing the reader throws.
				// The catch below logs this and result stays "".
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
				
				while ((line = br.readLine()) != null) {
					// readLine strips line terminators, so each line is re-joined with "\n".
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
			// isAdded guards every getActivity and view access below, since the fragment may have
			// been detached while the request ran.
			if (isAdded()) {
				try {
					// drop the page if we left its tab
					if (!mCurrentTabFetch.equals(mCurrentTab)) {
						return;
					}
					
					if (mCurrentPage == 1) mNotices.clear();
					
					// Expects an object with a "notice" array. A missing key or invalid text
					// throws into the catch, which ends the refresh spinner and hides the progress
					// bar without redrawing the list.
					JSONObject jsonResponse = new JSONObject(result);
					JSONArray json = jsonResponse.getJSONArray("notice");
					
					Notice n = new Notice();
					
					for (int i = 0; i < json.length(); i++) {
						JSONObject jsonData = json.getJSONObject(i);
						
						String dId = jsonData.getString("id");
						String dType = jsonData.getString("type");
						String dRelId = jsonData.getString("rel_id");
						String dUserId = jsonData.getString("user");
						String dUnread = jsonData.getString("unread");
						String dDate = jsonData.getString("date");
						String dDateTimestamp = jsonData.getString("datetimestamp");
						// getString throws when a key is missing, which abandons the rest of the
						// page in the catch below. Rows added before that point stay in mNotices.
						String dServerTimestamp = jsonData.getString("servertimestamp");
						
						Notice notice = new Notice();
						// Connection notices carry no preview or url. For every other type, the
						// http prefix resource is put in front of the relative value sent by the
						// server.
						if (!dType.equals("conn_req") && !dType.equals("conn_new")) {
							String dPreview = getActivity().getString(R.string.prefix_http) + jsonData.getString("preview");
							String dUrl = getActivity().getString(R.string.prefix_http) + jsonData.getString("url");
							notice.setPreview(dPreview);
							notice.setUrl(dUrl);
						}
						notice.setId(dId);
						notice.setType(dType);
						notice.setUserId(dUserId);
						notice.setDate(dDate);
						notice.setDateTimestamp(dDateTimestamp);
						notice.setServerTimestamp(dServerTimestamp);
						
						// Android's getString returns a JSON null as the text "null", so that text
						// marks an absent related id, which is then left unset.
						if (!dRelId.equals("null")) notice.setRelId(dRelId);
						
						// Maps the unread field as follows. "null" or "0" becomes read. "?" leaves
						// the flag unset, so the adapter later asks UnreadNoticeFetcher. Any other
						// value, such as "1", becomes unread.
						if (!dUnread.equals("null") && !dUnread.equals("0") && !dUnread.equals("?")) {
							notice.setUnread(true);
						} else if (!dUnread.equals("?")) {
							notice.setUnread(false);
						}
						
						// Add notice
						if (!hasItem(notice)) mNotices.add(notice);
					}
					
					// Update adapter
					mPullListView.onRefreshComplete();
					mAdapter.notifyDataSetChanged();
					mProgressBar.setVisibility(View.INVISIBLE);
					
					// Only a successful parse that leaves no rows shows the empty view. The error
					// branch leaves it hidden.
					if (mAdapter.getCount() == 0) layEmpty.setVisibility(View.VISIBLE);
				
				} catch (Exception e) {
					Log.e(TAG, "Error parsing data " + e.toString());
					mPullListView.onRefreshComplete();
					mProgressBar.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	/**
	 * Fetches one user by id from the "u/i/<id>" path when mUsers lacks it, stores it, and redraws
	 * the visible rows of that user's notices. Each row bound without a cached user starts one of
	 * these, so several can request the same id at once. The second cache check in onPostExecute
	 * drops any result that arrives after the first has been stored.
	 */
	class UserFetcher extends AsyncTask<Integer, String, Void> {
		InputStream is = null;
		String result = "";
		String mApiBase;
		String mUserId;
		
		public UserFetcher(String base, String id) {
			super();
			mApiBase = base;
			mUserId = id;
		}
		
		@Override
		@SuppressLint("NewApi")
		protected Void doInBackground(Integer...sections) {
			
			// if we don't have the user
			if (getUser(mUserId) == null) {
				String apiCall = "";
				apiCall = mApiBase + "u/i/" + mUserId;
				Log.e(TAG, "API Call  " + apiCall);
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
			} else {
				// cancel if we have the user
				this.cancel(true);
			}
			
			return null;
		}
	
		@Override
		protected void onPostExecute(Void v) {
			
			if (isAdded()) {
				try {
					
					// if we don't have the user
					if (getUser(mUserId) == null) {

						// Expects an object with a "user" object holding id, name, firstname,
						// lastname, avatar and vanity. A missing key throws into the catch and the
						// user is not stored.
						JSONObject jsonResponse = new JSONObject(result);
						JSONObject jsonData = jsonResponse.getJSONObject("user");
						
						User u = new User();
						
						if (jsonData != null) {
							String dId = jsonData.getString("id");
							String dName = jsonData.getString("name");
							String dFirstName = jsonData.getString("firstname");
							String dLastName = jsonData.getString("lastname");
							String dAvatar = getActivity().getString(R.string.prefix_http) + jsonData.getString("avatar");
							String dVanity = jsonData.getString("vanity");

							User user = new User();
							
							user.setId(dId);
							
							// Fields whose value is the text "null" are left unset on the User.
							if (!dName.equals("null")) user.setName(dName);
							if (!dFirstName.equals("null")) user.setFirstName(dFirstName);
							if (!dLastName.equals("null")) user.setLastName(dLastName);
							// The server's default avatar path, with the http prefix added, is not
							// stored as the user's avatar.
							if (!dAvatar.equals(getActivity().getString(R.string.prefix_http) + getActivity().getString(R.string.default_avatar))) user.setAvatar(dAvatar);
							user.setVanity(dVanity);
							
							mUsers.add(user);
						
							// Update adapter
							for (int i = 0; i < mNotices.size(); i++) {
								if (mNotices.get(i).getUserId().equals(user.getId())) {
									if (i < mAdapter.getCount()) mAdapter.refreshItem(i);
								}
							}
							mAdapter.notifyDataSetChanged();
						
						}
					} else {
						this.cancel(true);
					}
										
				} catch (Exception e) {
					Log.e(TAG, "Error parsing data " + e.toString());
				}
			}
		}
	}
	
	/**
	 * Asks the server for the read status of one notice whose unread flag is unset, using base +
	 * id + "/" + password + "/post/<notice id>/status/unread". It then writes the result into
	 * every notice with that id and redraws those rows.
	 */
	class UnreadNoticeFetcher extends AsyncTask<Integer, String, Void> {
		InputStream is = null;
		String result = "";
		String mApiBase;
		String mNoticeId;
		Notice mNotice;
		
		public UnreadNoticeFetcher(String base, String id) {
			super();
			mApiBase = base;
			mNoticeId = id;
		}
		
		@Override
		@SuppressLint("NewApi")
		protected Void doInBackground(Integer...sections) {
			// Cancels without a request when the notice is no longer in the list or already has a
			// status, for example after a refresh replaced the rows.
			mNotice = getNotice(mNoticeId);
			
			if (mNotice != null) {
				// Only if has no read status
				if (mNotice.getUnread() == null) {
					String apiCall = "";
					apiCall = mApiBase + mAccountId + "/" + mAccountPass + "/post/" + mNoticeId + "/status/unread";
					// The password segment is masked before logging, as in NoticeFetcher.
					Log.e(TAG, "API Call  " + apiCall.replace("/" + mAccountPass + "/", "/***/"));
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
				} else {
					// Do nothing
					this.cancel(true);
				}
			} else {
				this.cancel(true);
			}
			
			return null;
		}
	
		@Override
		protected void onPostExecute(Void v) {
			
			if (isAdded()) {
				try {
					
					// Looks the notice up again because the list may have been cleared or refilled
					// while the request ran.
					mNotice = getNotice(mNoticeId);
					if (mNotice != null) {
						// Only if has no read status
						if (mNotice.getUnread() == null) {
							
							JSONObject jsonResponse = new JSONObject(result);
							JSONObject jsonData = jsonResponse.getJSONObject("result");
							
							if (jsonData != null) {
								// Only "1" counts as unread; "0" or any other value counts as
								// read.
								String status = jsonData.getString("status"); // 0 read, 1 unread
								
								boolean unread;
								if (status.equals("1")) {
									unread = true;
								} else {
									unread = false;
								}
								
								// Every entry with this id is updated, not just the first. Null
								// entries are skipped.
								for (int i = 0; i < mNotices.size(); i++) {
									if (mNotices.get(i) != null) {
										if (mNotices.get(i).getId().equals(mNoticeId)) {
											mNotices.get(i).setUnread(unread);
											mAdapter.refreshItem(i);
										}
									}
								}
								mAdapter.notifyDataSetChanged();
								
							}
						} else {
							// Do nothing
							this.cancel(true);
						}
					} else {
						this.cancel(true);
					}

				} catch (Exception e) {
					Log.e(TAG, "Error parsing data " + e.toString());
				}
			}
		}
	}
	
	/**
	 * Linear search by id that returns the first match, or null when the user is not cached.
	 */
	private User getUser(String id) {
		User u = null;
		for (int i = 0; i < mUsers.size(); i++) {
			if (mUsers.get(i).getId().equals(id)) {
				u = mUsers.get(i);
				return u;
			}
		}
		return u;
	}
	
	/**
	 * Linear search by id alone that returns the first match, or null when no notice has that id.
	 */
	private Notice getNotice(String id) {
		Notice n = null;
		for (int i = 0; i < mNotices.size(); i++) {
			if (mNotices.get(i).getId().equals(id)) {
				n = mNotices.get(i);
				return n;
			}
		}
		return n;
	}
	
	/**
	 * A notice counts as a duplicate only when its id, user id and date all equal those of an
	 * existing entry. A row that a later page or a repeated fetch returns again is therefore not
	 * added twice.
	 */
	private boolean hasItem(Notice notice) {
		boolean has = false;
		for (int i = 0; i < mNotices.size(); i++) {
			if (notice.getId().equals(mNotices.get(i).getId()) && notice.getUserId().equals(mNotices.get(i).getUserId()) && notice.getDate().equals(mNotices.get(i).getDate())) {
				has = true;
				return has;
			}
		}
		return has;
	}
	
	/**
	 * Row adapter over mNotices. Item ids are plain positions, and each row's ViewHolder records
	 * its position so refreshItem can find the row again.
	 */
	public class NoticeAdapter extends BaseAdapter {
		public ArrayList<Notice> mItems = new ArrayList<Notice>();
		private final Context mContext;
		private LayoutInflater mLayoutInflater = null;
		
		public NoticeAdapter(Context context, ArrayList<Notice> items) {
			super();
			
			this.mContext = context;
			// Replaces the empty list from the field initializer with the caller's list, so mItems
			// and mNotices are the same object.
			this.mItems = items;
			this.mLayoutInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		 * Reuses the recycled row and its holder when given one, and otherwise inflates a row and
		 * stores a new holder in its tag. The row is bound only while the fragment is attached and
		 * the list is non-empty; otherwise it is returned as it was.
		 */
		@Override
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			Notice item;
			
			ViewHolder holder;
			
			if (v == null) {
				v = mLayoutInflater.inflate(R.layout.item_notice, null);
				holder = new ViewHolder(v);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			
			if (isAdded()) {
				if (this.getCount() > 0) {
					item = (Notice) getItem(position);
				
					// Render the rest of the items
					updateHolder(position, holder, item);
				}
			}
			
			return v;
		}
		
		/**
		 * Binds one notice to a row. As side effects, it starts an UnreadNoticeFetcher when the
		 * read status is unset and a UserFetcher when the user is not cached. getView calls this
		 * on every bind, so a row scrolled back into view before those fetches finish starts
		 * another request for the same data.
		 */
		public void updateHolder(int position, ViewHolder holder, Notice item) {
			ViewHolder h = holder;
			Notice i = item;
			User u = getUser(i.getUserId());
			
			// Stored so refreshItem can match on-screen rows to list indexes.
			h.position = position;
			
			// An unread notice gets a white body and a darker name. A read notice, or one with
			// unknown status, gets an off-white body and a lighter name.
			if (i.getUnread() != null) {
				if (i.getUnread() == true) {
					h.layBody.setBackgroundColor(getActivity().getResources().getColor(R.color.White));
					h.txtName.setTextColor(getActivity().getResources().getColor(R.color.DarkerDarkGray));
					
				} else {
					h.layBody.setBackgroundColor(getActivity().getResources().getColor(R.color.WhiteSmoke));
					h.txtName.setTextColor(getActivity().getResources().getColor(R.color.LightDarkGray));
				}
			} else {
				h.layBody.setBackgroundColor(getActivity().getResources().getColor(R.color.WhiteSmoke));
				h.txtName.setTextColor(getActivity().getResources().getColor(R.color.LightDarkGray));
				
				UnreadNoticeFetcher nofetcher = new UnreadNoticeFetcher(getActivity().getString(R.string.api2_base), i.getId());
				nofetcher.execute();
			}
			
			if (u == null) {
				UserFetcher fetcher = new UserFetcher(getActivity().getString(R.string.api2_base), i.getUserId());
				fetcher.execute();
			}
			
			// Name
			if (u != null) {
				// Falls back to the vanity name when the display name is empty.
				if (!u.getName().equals("")) {
					h.txtName.setText(u.getName());
				} else {
					h.txtName.setText(u.getVanity());
				}
			} else {
				h.txtName.setText("");
			}
			
			// Avatar
			if (u != null) {
				if (!u.getAvatar().equals("")) {
					// The avatar view's tag holds the last URL it loaded, so rebinding the same
					// URL skips a reload that would otherwise reset the image and fade it in
					// again.
					String avatarTag = (String) h.imgAvatar.getTag();
					if (avatarTag == null || !avatarTag.equals(u.getAvatar())) mImageLoader.displayImage(u.getAvatar(), h.imgAvatar, mAvatarDisplayOptions);
					h.imgAvatar.setTag(u.getAvatar());
				} else {
					h.imgAvatar.setImageResource(R.drawable.im_default_avatar);
				}
			} else {
				h.imgAvatar.setImageResource(R.drawable.im_default_avatar);
			}
			
			// Date
			try {
				// Both timestamps are in seconds and are turned into milliseconds. The age is
				// measured against the server's time, not the device clock. For example, 1000 and
				// 1060 give a 60-second span, shown as one minute ago. Any failure, such as a
				// non-numeric value, shows the default time text.
				h.txtTime.setText((String) DateUtils.getRelativeTimeSpanString(Long.valueOf(i.getDateTimestamp()) * 1000, Long.valueOf(i.getServerTimestamp()) * 1000, DateUtils.SECOND_IN_MILLIS));
			} catch (Exception ex) {
				h.txtTime.setText(getResources().getString(R.string.default_time));
			}
			
			// Activity
			if (i.getType().equals("post_new")) {
				h.imgActivityType.setImageResource(R.drawable.ic_post_gray);
				h.txtActivityMessage.setText(getActivity().getString(R.string.notice_activity_post_new));
			} else if (i.getType().equals("post_reply")) {
				h.imgActivityType.setImageResource(R.drawable.ic_comment_gray);
				h.txtActivityMessage.setText(getActivity().getString(R.string.notice_activity_post_reply));
			} else if (i.getType().equals("post_comment")) {
				h.imgActivityType.setImageResource(R.drawable.ic_comment_gray);
				h.txtActivityMessage.setText(getActivity().getString(R.string.notice_activity_post_comment));
			} else if (i.getType().equals("like")) {
				h.imgActivityType.setImageResource(R.drawable.ic_star_yellow);
				h.txtActivityMessage.setText(getActivity().getString(R.string.notice_activity_like));
			} else if (i.getType().equals("repost")) {
				h.imgActivityType.setImageResource(R.drawable.ic_share_green);
				h.txtActivityMessage.setText(getActivity().getString(R.string.notice_activity_repost));
			} else if (i.getType().equals("conn_req")) {
				h.imgActivityType.setImageResource(R.drawable.ic_follow_gray);
				h.txtActivityMessage.setText(getActivity().getString(R.string.notice_activity_conn_req));
			} else if (i.getType().equals("conn_new")) {
				h.imgActivityType.setImageResource(R.drawable.ic_connected_gray);
				h.txtActivityMessage.setText(getActivity().getString(R.string.notice_activity_conn_new));
			} else if (i.getType().equals("message_new")) {
				h.imgActivityType.setImageResource(R.drawable.ic_message_gray);
				h.txtActivityMessage.setText(getActivity().getString(R.string.notice_activity_message_new));
			} else if (i.getType().equals("message_reply")) {
				h.imgActivityType.setImageResource(R.drawable.ic_message_gray);
				h.txtActivityMessage.setText(getActivity().getString(R.string.notice_activity_message_reply));
			} else if (i.getType().equals("message_view")) {
				h.imgActivityType.setImageResource(R.drawable.ic_eye_gray);
				h.txtActivityMessage.setText(getActivity().getString(R.string.notice_activity_message_view));
			} else if (i.getType().equals("group")) {
				h.imgActivityType.setImageResource(R.drawable.ic_group_gray);
				h.txtActivityMessage.setText(getActivity().getString(R.string.notice_activity_group));
			} else if (i.getType().equals("group_post")) {
				h.imgActivityType.setImageResource(R.drawable.ic_post_gray);
				h.txtActivityMessage.setText(getActivity().getString(R.string.notice_activity_group_post));
			} else if (i.getType().equals("group_post_view")) {
				h.imgActivityType.setImageResource(R.drawable.ic_post_gray);
				h.txtActivityMessage.setText(getActivity().getString(R.string.notice_activity_group_post_view));
			}
			
			// Preview
			if (!i.getType().equals("conn_new") && !i.getType().equals("conn_req") && !i.getType().equals("group")) {
				h.imgPreview.setVisibility(View.VISIBLE);
				h.btnPreview.setVisibility(View.VISIBLE);
				String previewTag = (String) h.imgPreview.getTag();
				// Uses the same tag check as the avatar, so an unchanged preview URL is not
				// reloaded.
				if (previewTag == null || !previewTag.equals(i.getPreview())) mImageLoader.displayImage(i.getPreview(), h.imgPreview, mPreviewDisplayOptions);
				h.imgPreview.setTag(i.getPreview());
				
				h.btnPreview.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Launch post
						Intent postActivity = new Intent(getActivity(), PostActivity.class);
						postActivity.putExtra("extra_post", i.getId());
						postActivity.putExtra("extra_video", i.getUrl());
						// When getRelId is empty the notice's own id is sent as the parent;
						// otherwise its rel id is sent.
						if (i.getRelId().equals("")) {
							postActivity.putExtra("extra_parent", i.getId());
						} else {
							postActivity.putExtra("extra_parent", i.getRelId());
						}
						startActivity(postActivity);
						
						// Only the row's colours change to the read style. The notice's unread
						// flag is untouched, so the next bind draws it from that flag again.
						h.layBody.setBackgroundColor(getActivity().getResources().getColor(R.color.WhiteSmoke));
						h.txtName.setTextColor(getActivity().getResources().getColor(R.color.LightDarkGray));
					}
				});
				h.layTouchBody.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Launch post
						Intent postActivity = new Intent(getActivity(), PostActivity.class);
						postActivity.putExtra("extra_post", i.getId());
						postActivity.putExtra("extra_video", i.getUrl());
						if (i.getRelId().equals("")) {
							postActivity.putExtra("extra_parent", i.getId());
						} else {
							postActivity.putExtra("extra_parent", i.getRelId());
						}
						startActivity(postActivity);
						
						h.layBody.setBackgroundColor(getActivity().getResources().getColor(R.color.WhiteSmoke));
						h.txtName.setTextColor(getActivity().getResources().getColor(R.color.LightDarkGray));
					}
				});
			} else if (i.getType().equals("group")) {
				h.imgPreview.setVisibility(View.VISIBLE);
				h.btnPreview.setVisibility(View.VISIBLE);
				String previewTag = (String) h.imgPreview.getTag();
				if (previewTag == null || !previewTag.equals(i.getPreview())) mImageLoader.displayImage(i.getPreview(), h.imgPreview, mPreviewDisplayOptions);
				h.imgPreview.setTag(i.getPreview());
				
				h.btnPreview.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Launch hub
						Intent groupActivity = new Intent(getActivity(), GroupActivity.class);
						groupActivity.putExtra("extra_hub", i.getId());
						startActivity(groupActivity);
					}
				});
				h.layTouchBody.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Launch hub
						Intent groupActivity = new Intent(getActivity(), GroupActivity.class);
						groupActivity.putExtra("extra_hub", i.getId());
						startActivity(groupActivity);
					}
				});
			} else {
				h.imgPreview.setVisibility(View.INVISIBLE);
				h.btnPreview.setVisibility(View.INVISIBLE);
				h.layTouchBody.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// u is captured at bind time. If the user was not cached then, a tap does
						// nothing until the row is bound again.
						if (u != null) {
							Intent profileActivity = new Intent(getActivity(), ProfileActivity.class);
							profileActivity.putExtra("extra_user", u.getId());
							startActivity(profileActivity);
							
							h.layBody.setBackgroundColor(getActivity().getResources().getColor(R.color.WhiteSmoke));
							h.txtName.setTextColor(getActivity().getResources().getColor(R.color.LightDarkGray));
						}
					}
				});
			}
			
			// Click on Avatar
			h.btnAvatar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Shows a profile card dialog for the notice's user, tagged with the user id,
					// and only while the fragment is attached.
					if (!i.getUserId().equals("") && isAdded()) {
						FragmentManager fm = getActivity().getFragmentManager();
						ProfileCardFragment profileCard = new ProfileCardFragment();
						Bundle profileBundle = new Bundle();
						profileBundle.putString("id", i.getUserId());
						profileCard.setArguments(profileBundle);
						profileCard.show(fm, i.getUserId());
					}
				}
			});	
		}
		
		/**
		 * Caches the child views of one row so binding avoids repeated findViewById calls.
		 * position is rewritten on every bind.
		 */
		class ViewHolder {
			public int position;
			public CircleImageView imgAvatar;
			public ImageView btnAvatar;
			public ImageView imgPreview;
			public ImageView btnPreview;
			public TextView txtName;
			public ImageView imgActivityType;
			public TextView txtActivityMessage;
			public TextView txtTime;
			
			public RelativeLayout layBody;
			public RelativeLayout layTouchBody;
			
			public ViewHolder(View v) {
				imgAvatar = (CircleImageView) v.findViewById(R.id.avatar);
				btnAvatar = (ImageView) v.findViewById(R.id.bt_avatar);
				
				imgPreview = (ImageView) v.findViewById(R.id.preview);
				btnPreview = (ImageView) v.findViewById(R.id.bt_preview);
				
				txtName = (TextView) v.findViewById(R.id.user_name);
				imgActivityType = (ImageView) v.findViewById(R.id.ic_activity_type);
				txtActivityMessage = (TextView) v.findViewById(R.id.activity_message);
				txtTime = (TextView) v.findViewById(R.id.time);
				
				layBody = (RelativeLayout) v.findViewById(R.id.layout_body);
				layTouchBody = (RelativeLayout) v.findViewById(R.id.touch_body);
				
			}
		}
		
		/**
		 * Replaces the first notice with the same id, rebinds the given holder to it and redraws
		 * the list.
		 */
		public void updateItem(Notice item, ViewHolder holder) {
			if (mNotices.size() > 0) {
				for (int i = 0; i < mNotices.size(); i++) {
					if (mNotices.get(i).getId().equals(item.getId())) {
						mNotices.set(i, item);
						updateHolder(i, holder, item);
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
		
		/**
		 * Scans the visible children from last to first for the row whose holder position equals
		 * position, and rebinds only that row. Positions that are off screen are ignored, since
		 * getView binds them when they appear.
		 */
		public void refreshItem(int position) {
			if (mNotices.size() > position) {
				int i = mListView.getChildCount();
				while (--i >= 0) {
				    final View v = mListView.getChildAt(i);
				    // To check, see that the position tag matches the id you're looking for; the list's
				    // pull-to-refresh header and footer carry no tag.
				    if (v != null && v.getTag() != null) {
				        ViewHolder holder = (ViewHolder) v.getTag();
				        if(holder.position == (position)) {
				        	updateHolder(position, holder, mNotices.get(position));
				        	mAdapter.notifyDataSetChanged();
				        	break;
				        }
				    }
				}
			}
		}
	}
	
	/**
	 * Sends an HTTP DELETE to base + "user/" + id + "/" + password with a progress dialog shown,
	 * then reloads the list and counts. The response text is only logged, so the reload happens
	 * whatever the server answered.
	 */
	class ClearNotices extends AsyncTask<String, String, Void> {
		InputStream is = null;
		String result = "";
		String baseApiUrl;
		
		public ClearNotices(String url) {
			super();
			baseApiUrl = url;
		}
		
		@Override
	    protected void onPreExecute() {
	         super.onPreExecute();
	         // The dialog is kept in the fragment field so onPostExecute can dismiss it.
	         mProgress = ProgressDialog.show(getActivity(), getString(R.string.dialog_reading_notices_title), getString(R.string.dialog_reading_notices_message));
	    }
		
		@Override
		protected Void doInBackground(String... params) {
			String urlQuery = baseApiUrl + "user/" + mAccountId + "/" + mAccountPass;

			HttpClient httpclient = new DefaultHttpClient();
			HttpDelete httpdel = new HttpDelete(urlQuery);
			
			try {
				// The logged URL replaces the password with "***".
				Log.e(TAG, "Delete " + baseApiUrl + "user/" + mAccountId + "/***");
		        HttpResponse response = httpclient.execute(httpdel);

		        if (response != null) {
		        	Log.e(TAG, "Request sent");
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
		        	        // The stream is closed in finally so it is released even if reading
		        	        // fails partway through.
		        	        is.close();
		        	    } catch (IOException e) {
		        	        e.printStackTrace();
		        	    }
		        	}
		        	result=sb.toString();
		        	Log.e(TAG, "Server Response " + result);
		        }
		        
		    } catch(IOException e){
		    	Log.e(TAG, "Server Error " + e.getMessage());
		    }

			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			if (isAdded()) {
				// dismiss the dialog once the notices are cleared
				mProgress.dismiss();
				// The reload runs after the dialog closes, so the list shows the server state
				// after the delete.
				reloadNotices();
			}
		}
	}
	
	/**
	 * Refreshes the notice counts in MainActivity, shows the pull-to-refresh spinner, then reloads
	 * page 1 of the current tab. The call is ignored while the fragment is detached.
	 */
	public void reloadNotices() {
		if (isAdded()) {
			((MainActivity) getActivity()).loadNoticesCounts();
			mPullListView.setRefreshing(true);
			onRefresh(mPullListView); // setRefreshing only shows the spinner
		}
	}
	
	/**
	 * Scales by the display's horizontal physical density over the 160 dpi baseline, rounded to
	 * the nearest pixel. For example, 10 dp at 320 xdpi gives 20 px.
	 */
	public int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
	    return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

}
