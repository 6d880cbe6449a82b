/*
 * A dialog fragment that shows one post's repost count and a paged, pull-to-refresh list of the
 * users who reposted it, and lets the signed-in account repost the post. onCreateView reads the
 * post id from the arguments, loads the first sync account's name and password, builds the views
 * and starts PostFetcher, whose result fills mPost and lets populateData wire the repost button.
 * Pages of reposts come from RepostFetcher, started by onScroll when the list bottom is reached,
 * or by onRefresh and refresh, which reset paging to page 1. PostRepost sends the repost request
 * and, on success, calls refresh, which fetches the post and the first page again. The background
 * tasks and the UI share mCurrentPage, mReposts and the adapter.
 */
package co.dravilor.app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.dravilor.app.Post;
import co.dravilor.app.R;
import co.dravilor.app.Repost;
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
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to list scrolling to load further pages and to the pull-down gesture to reload from page
 * 1.
 */
public class PostRepostsFragment extends DialogFragment 
	implements AbsListView.OnScrollListener, PullToRefreshBase.OnRefreshListener<ListView> { 
	
	private static final String TAG = "PostRepostsFragment";
	public RepostAdapter mAdapter;
	/**
	 * This is the same list instance the adapter reads, so fetchers change it and then call
	 * notifyDataSetChanged instead of handing the adapter a new list.
	 */
	public ArrayList<Repost> mReposts;
	public Post mPost;
	private ListView mListView;
	private PullToRefreshListView mPullListView;
	private ProgressBar mProgressBar;
	/**
	 * Starts true so that onScroll requests nothing until the list's item count has grown past
	 * mTotalItems; a fetch sets it true again until its rows arrive.
	 */
	private boolean mLoading = true;
	/**
	 * Sent as the "/i/" segment of the reposts URL.
	 */
	private int mItemsPerPage = 10;
    /**
     * The 1-based page sent to the server; 0 means nothing has been paged yet, and 1 tells
     * RepostFetcher to replace the list rather than append to it.
     */
    private int mCurrentPage = 0;
    /**
     * The list view's item count when the page last advanced, used to detect that a fetch added
     * rows.
     */
    private int mTotalItems = 0;
    private Account mAccount;
    /**
     * Static, so it is shared by every instance and keeps the value from an earlier instance when
     * no account exists now.
     */
    public static String mAccountId;
    private String mAccountPass;
    public String mPostId;
	private RelativeLayout layEmpty;
	private DisplayImageOptions mAvatarDisplayOptions;
	private TextView txtReposts;
	private ImageView btnRepost;
	private TextView txtEmptyAction;
	
	// Image loader
	protected ImageLoader mImageLoader = ImageLoader.getInstance();
	
	// Help Info
	private ArrayList<String> mHelpAccountPosts = new ArrayList<String>();
	/**
	 * Filled by initHelpParams; an account id found here makes isDowningAllowed true for every
	 * post.
	 */
	private ArrayList<String> mHelpAccountEmails = new ArrayList<String>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The caller must set an arguments bundle with an "id" string; without a bundle this line
		// throws.
		mPostId = getArguments().getString("id");
		
		// Removes the dialog title bar; a window feature has to be requested before the dialog's
		// content is set.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		// Init Account
    	if (AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync").length > 0) {
    		// Only the first account of this type is used; with none, mAccount and mAccountPass
    		// stay null.
    		mAccount = AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync")[0];
    		mAccountId = mAccount.name;
    		// The password is put into the URLs built by PostFetcher and PostRepost.
    		mAccountPass = AccountManager.get(getActivity()).getPassword(mAccount);
    	}
    		
    	// Init Image Loader
    	initImageLoader();
		
    	// Init Help Params
    	initHelpParams();
		
		View v = inflater.inflate(R.layout.fragment_post_reposts, container);
		
		mProgressBar = (ProgressBar) v.findViewById(R.id.loading);
		// Stays visible until PostFetcher or a RepostFetcher finishes.
		mProgressBar.setVisibility(View.VISIBLE);
		
		mReposts = new ArrayList<Repost>();
		// The adapter keeps this list itself, not a copy.
		mAdapter = new RepostAdapter(getActivity(), mReposts);
		
		mPullListView = (PullToRefreshListView) v.findViewById(R.id.list);
		// The adapter and scroll listener go on the inner ListView, while the refresh listener
		// goes on the pull-to-refresh wrapper.
		mListView = mPullListView.getRefreshableView();
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
        mPullListView.setOnRefreshListener(this);
		
		txtReposts = (TextView) v.findViewById(R.id.reposts);
		btnRepost = (ImageView) v.findViewById(R.id.bt_repost);
		
		layEmpty = (RelativeLayout) v.findViewById(R.id.empty);
		// Shown again only when a RepostFetcher finishes with an empty list.
		layEmpty.setVisibility(View.INVISIBLE);
		
		txtEmptyAction = (TextView) v.findViewById(R.id.empty_action);
		txtEmptyAction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				repost();
			}
		});
		
		// Populate Post
		new PostFetcher(getString(R.string.api5_base)).execute();
    	
    	return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	@Override
    public void onPause(){
        super.onPause();
        // Only a hint to the VM, which may ignore it.
        System.gc();
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// mListView is an AdapterView, so unbindDrawables clears only its background callback and
    	// does not walk or remove its rows.
    	unbindDrawables(mListView);
    	mListView = null;
    	mAdapter = null;
    	System.gc();
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    
    /**
     * Walks the view tree and detaches each background drawable's callback so the drawables stop
     * referring to their views. It recurses into ViewGroups and empties them, but skips
     * AdapterViews, whose removeAllViews throws UnsupportedOperationException.
     */
    private void unbindDrawables(View view) {
    	if (view.getBackground() != null) {
    		view.getBackground().setCallback(null);
    	}
    	
        if (view instanceof ViewGroup && 
        		!(view instanceof AdapterView)) {
        	
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
    
    private void initImageLoader() {
    	// Avatar options used by updateHolder: the default avatar while loading or for an empty
    	// URI, the error avatar on failure, memory and disk caching, a 300 ms fade, and a reset
    	// before loading so a recycled row does not briefly show the previous user's avatar.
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
     * Fills 19 post strings and 13 account strings from resources; list order does not matter
     * because inArray only tests membership. It needs the fragment attached, since it calls
     * getActivity.
     */
    private void initHelpParams() {
    	
		mHelpAccountPosts.add(getActivity().getString(R.string.app_help_post_tour_ar));
		mHelpAccountPosts.add(getActivity().getString(R.string.app_help_post_tour_de));
		mHelpAccountPosts.add(getActivity().getString(R.string.app_help_post_tour_es));
		mHelpAccountPosts.add(getActivity().getString(R.string.app_help_post_tour_en));
		mHelpAccountPosts.add(getActivity().getString(R.string.app_help_post_tour_fr));
		mHelpAccountPosts.add(getActivity().getString(R.string.app_help_post_tour_id));
		mHelpAccountPosts.add(getActivity().getString(R.string.app_help_post_tour_it));
		mHelpAccountPosts.add(getActivity().getString(R.string.app_help_post_tour_ja));
		mHelpAccountPosts.add(getActivity().getString(R.string.app_help_post_tour_ko));
		mHelpAccountPosts.add(getActivity().getString(R.string.app_help_post_tour_ms));
		mHelpAccountPosts.add(getActivity().getString(R.string.app_help_post_tour_pt));
		mHelpAccountPosts.add(getActivity().getString(R.string.app_help_post_tour_ru));
		mHelpAccountPosts.add(getActivity().getString(R.string.app_help_post_tour_zh));
		mHelpAccountPosts.add(getActivity().getString(R.string.app_help_post_messages));
		mHelpAccountPosts.add(getActivity().getString(R.string.app_help_post_delete));
		mHelpAccountPosts.add(getActivity().getString(R.string.app_help_post_comment));
		mHelpAccountPosts.add(getActivity().getString(R.string.app_help_post_rate));
		mHelpAccountPosts.add(getActivity().getString(R.string.app_help_post_camera));
		mHelpAccountPosts.add(getActivity().getString(R.string.app_help_post_settings));
		
		mHelpAccountEmails.add(getActivity().getString(R.string.app_email_help_ar));
		mHelpAccountEmails.add(getActivity().getString(R.string.app_email_help_de));
		mHelpAccountEmails.add(getActivity().getString(R.string.app_email_help_es));
		mHelpAccountEmails.add(getActivity().getString(R.string.app_email_help_en));
		mHelpAccountEmails.add(getActivity().getString(R.string.app_email_help_fr));
		mHelpAccountEmails.add(getActivity().getString(R.string.app_email_help_id));
		mHelpAccountEmails.add(getActivity().getString(R.string.app_email_help_it));
		mHelpAccountEmails.add(getActivity().getString(R.string.app_email_help_ja));
		mHelpAccountEmails.add(getActivity().getString(R.string.app_email_help_ko));
		mHelpAccountEmails.add(getActivity().getString(R.string.app_email_help_ms));
		mHelpAccountEmails.add(getActivity().getString(R.string.app_email_help_pt));
		mHelpAccountEmails.add(getActivity().getString(R.string.app_email_help_ru));
		mHelpAccountEmails.add(getActivity().getString(R.string.app_email_help_zh));
		
    }
	
	/**
	 * True when the account id is one of the help emails, or when the post is not one of the help
	 * posts. For example, a post equal to one of the 19 help post strings, viewed by an account
	 * outside the 13 emails, gives false.
	 */
	public boolean isDowningAllowed(String post) {
    	return inArray(mAccountId, mHelpAccountEmails) || 
    			!inArray(post, mHelpAccountPosts);
    }
    
    /**
     * Linear scan with equals that ends the loop early by setting i to the size; an empty list
     * returns false. value must not be null because equals is called on it.
     */
    public boolean inArray(String value, ArrayList<String> array) {
    	boolean isFound = false;
    	
    	for (int i = 0; i < array.size(); i++) {
    		if (value.equals(array.get(i))) {
    			isFound = true;
    		}
    		if (isFound) {
    			i = array.size();
    		}
    	}
    	return isFound;
    }
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// Advances the page once the item count has grown since the last fetch. Example with 10
		// per page: page 1 adds 10 rows, the count rises above mTotalItems, mLoading clears,
		// mTotalItems takes the new count and mCurrentPage becomes 2. If a page returns no rows,
		// the count never grows, mLoading stays true and no further page is requested.
		if (mLoading && (totalItemCount > mTotalItems)) {
            mLoading = false;
            mTotalItems = totalItemCount;
            mCurrentPage++;
        }
		
		// A fetch starts only when the last item is visible, and mLoading is set at once so later
		// scroll callbacks do not start a second request for the same page.
		if (!mLoading && 
				((firstVisibleItem + visibleItemCount) == totalItemCount)) {
			mProgressBar.setVisibility(View.VISIBLE);
			new RepostFetcher(getActivity().getString(R.string.api5_base)).execute();
            mLoading = true;
        }
		
	}
	
	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState) {
		
	}
	
	@Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Page 1 makes RepostFetcher replace the list; mTotalItems is reset to 0 so the next
		// growth in the item count advances the page again.
		mCurrentPage = 1;
        mTotalItems = 0;
        
        mReposts.clear();
        new RepostFetcher(getActivity().getString(R.string.api5_base)).execute();
    }
	
	/**
	 * Unlike onRefresh, this also fetches the post again so the count and button state reflect a
	 * new repost; PostRepost calls it after a successful request.
	 */
	private void refresh() {
		new PostFetcher(getString(R.string.api5_base)).execute();
		
		mCurrentPage = 1;
        mTotalItems = 0;
        
        mReposts.clear();
        new RepostFetcher(getActivity().getString(R.string.api5_base)).execute();
	}
	
	/**
	 * Scales by the physical horizontal dpi (xdpi) over 160 rather than the density bucket; for
	 * example, xdpi 320 turns 10 dp into round(10 × 2.0) = 20 px.
	 */
	public int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
	    return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}
	
	/**
	 * Needs mPost, so only PostFetcher calls it after parsing. It re-enables the button that
	 * repost disabled, shows the count in bold and picks the green icon when the account has
	 * reposted and the gray one otherwise.
	 */
	private void populateData(){
		
		btnRepost.setEnabled(true);
		
		txtReposts.setText(Html.fromHtml("<b>" + Integer.toString(mPost.getReposts()) + "</b> " 
				+ getActivity().getString(R.string.inline_reposts)));
		
		if (mPost.getReposted() > 0) {
			btnRepost.setImageResource(R.drawable.ic_share_green);
		} else {
			btnRepost.setImageResource(R.drawable.bt_share_gray);
		}
		
		btnRepost.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				repost();
			}
		});
	}
	
	/**
	 * Disables the button and shows the smoke icon while the request runs, which blocks a second
	 * tap; populateData enables it again after refresh fetches the post.
	 */
	public void repost(){
		mProgressBar.setVisibility(View.VISIBLE);
		btnRepost.setEnabled(false);
		btnRepost.setImageResource(R.drawable.ic_share_smoke);
		new PostRepost(getActivity().getString(R.string.api5_base)).execute();
	}
	
	/*
	 * 
	 * Single Post Fetch Method
	 * 
	 * */
	
	class PostFetcher extends  AsyncTask<String, String, Void>{
		/**
		 * Written on the background thread and read in onPostExecute; result stays empty when the
		 * request or read fails, and parsing an empty string then throws into the catch there.
		 */
		InputStream is = null;
		String result = "";
		String baseApiUrl;
		
		// constructor
		public PostFetcher(String baseApiUrl) {
			this.baseApiUrl = baseApiUrl;
		}
		
		@Override
		protected Void doInBackground(String... params) {
			// Builds base + account id + "/" + password + "/post/" + post id.
			String url_select = baseApiUrl + 
					mAccountId + "/" + 
					mAccountPass + "/post/" + 
					mPostId;
			// The account password is part of the URL, so it is masked in the log
			Log.e(TAG, "API Call  " + baseApiUrl + mAccountId + "/***/post/" + mPostId);
			
			// Perform APIcall
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url_select);
			
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();
			} catch (Exception e) {
				Log.e(TAG, "Error in http connection "+e.toString());
			}
			// Convert response to string
			try {
				// If the connection failed, is is still null, so this throws and the catch leaves
				// result empty.
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = br.readLine()) != null) {
					// Each line gets a newline appended; line breaks do not affect the JSON parse.
					sb.append(line + "\n");
				}
				is.close();
				result=sb.toString();
			} catch (Exception e) {
				Log.e(TAG, "Error converting result "+e.toString());
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			// Checked on the UI thread because the fragment may have been detached while the
			// request ran, and getActivity would then return null.
			boolean isAdded = isAdded();
			
			try {
				if (isAdded) {
					// Parse JSON Data
					JSONObject jsonResponse = new JSONObject(result);
					JSONArray json = jsonResponse.getJSONArray("post");
					
					if (json != null) {
						// Only the first element of the "post" array is used.
						JSONObject jsonData = json.getJSONObject(0);
						String dId = jsonData.getString("id");
						// The http prefix resource is prepended because the server sends preview
						// and url paths without a scheme.
						String dPreview = getActivity().getString(R.string.prefix_http) + jsonData.getString("preview");
						String dUrl = getActivity().getString(R.string.prefix_http) + jsonData.getString("url");
						String dDuration = jsonData.getString("duration");
						String dDateAdded = jsonData.getString("added");
						String dUserId = jsonData.getString("user");
						String dDateAddedTimestamp = jsonData.getString("addedtimestamp");
						String dDateModifiedTimestamp = jsonData.getString("modifiedtimestamp");
						String dServerTimestamp = jsonData.getString("servertimestamp");
						String dUps = jsonData.getString("ups");
						String dUpped = jsonData.getString("upped");
						String dReposts = jsonData.getString("reposts");
						String dReposted = jsonData.getString("reposted");
						String dComments = jsonData.getString("comments");
						String dTarget = jsonData.getString("target");
						String dParent = jsonData.getString("parent");
						String dVanity = jsonData.getString("vanity");
						String dViews = jsonData.getString("views");
						String dIndex = jsonData.getString("index");
						
						// Populate Posts
						mPost = new Post();
						mPost.setId(dId);
						mPost.setPreview(dPreview);
						mPost.setUrl(dUrl);
						mPost.setDuration(dDuration);
						mPost.setDateAdded(dDateAdded);
						mPost.setUserId(dUserId);
						mPost.setDateAddedTimestamp(dDateAddedTimestamp);
						mPost.setDateModifiedTimestamp(dDateModifiedTimestamp);
						mPost.setServerTimestamp(dServerTimestamp);
						// org.json's getString returns the text "null" for a JSON null, so each
						// nullable count falls back to 0.
						if (!dUps.equals("null")) {
							mPost.setUps(Integer.parseInt(dUps));
						} else {
							mPost.setUps(0);
						}
						if (!dUpped.equals("null")) {
							mPost.setUpped(Integer.parseInt(dUpped));
						} else {
							mPost.setUpped(0);
						}
						if (!dReposts.equals("null")) {
							mPost.setReposts(Integer.parseInt(dReposts));
						} else {
							mPost.setReposts(0);
						}
						if (!dReposted.equals("null")) {
							mPost.setReposted(Integer.parseInt(dReposted));
						} else {
							mPost.setReposted(0);
						}
						if (!dComments.equals("null")) {
							mPost.setComments(Integer.parseInt(dComments));
						} else {
							mPost.setComments(0);
						}
						mPost.setTarget(dTarget);
						// A null parent is left unset on the Post.
						if (!dParent.equals("null")) {
							mPost.setParentId(dParent);
						}
						mPost.setVanity(dVanity);
						mPost.setViews(Integer.parseInt(dViews));
						mPost.setIndex(dIndex);
					}
					mProgressBar.setVisibility(View.INVISIBLE);
					populateData();
				}
			} catch (Exception e) {
				Log.e(TAG, "Error parsing data "+e.toString());
				// A parse failure only hides the progress bar; mPost and the button keep their
				// previous state.
				if (isAdded) mProgressBar.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Sends the repost as a GET carrying the account credentials. success depends only on getting
	 * a response and reading its body without an IOException; the body is logged but not parsed.
	 */
	class PostRepost extends AsyncTask<String, String, Void>{
		InputStream is = null;
		String result = "";
		Boolean success = false;
		String baseApiUrl;
		
		// constructor
		public PostRepost(String baseApiUrl) {
			this.baseApiUrl = baseApiUrl;
		}
		
		protected Void doInBackground(String... urlstr) {
			// Builds base + account id + "/" + password + "/repost/" + post id.
			String urlQuery = baseApiUrl + 
					mAccountId + "/" + 
					mAccountPass + 
					"/repost/" + mPostId;
			
			HttpClient httpClient = new DefaultHttpClient();
		 	HttpGet httpGet = new HttpGet(urlQuery);
		 	
			try {
				// The account password is part of the URL, so it is masked in the log
				Log.e(TAG, "Repost " + baseApiUrl + mAccountId + "/***/repost/" + mPostId);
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
							// The stream is closed even when reading failed, and an IOException
							// from either step clears success.
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
							success = false;
						}
					}
					result = sb.toString();
					Log.e(TAG, "Server Response " + result);
				}
				
			} catch (IOException e) {
				Log.e(TAG, "Server Error " + e.getMessage());
				success = false;
			}
			return null;
		}
		
		protected void onPostExecute(Void v) {
			// The post and the first page are reloaded only when the request went through and the
			// fragment is still attached.
			if (isAdded() && success){
				refresh();
			}
		}
	}
	
	/*
	 * 
	 * Reposts Fetch Methods
	 * 
	 */
	
	class RepostFetcher extends  AsyncTask<Integer, String, Void>{
		/**
		 * Written on the background thread and read in onPostExecute; result stays empty on a
		 * failed request, so parsing then throws into the catch.
		 */
		InputStream is = null;
		String result = "";
		String baseApiUrl;
		
		// constructor
		public RepostFetcher(String baseApiUrl) {
			this.baseApiUrl = baseApiUrl;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before each fetch, so the empty view is hidden while a page
			// loads.
			layEmpty.setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected Void doInBackground(Integer... params) {
			// Empty the list, if refreshing
			if (mCurrentPage == 1) {
				mReposts.clear();
			}
			
			// The account is not part of this URL; for example, page 2 with 10 per page ends in
			// "/reposts/p/2/i/10".
			String url_select = baseApiUrl + 
					"posts/" +
					mPostId + "/reposts" + 
					"/p/" + mCurrentPage + "/i/" + mItemsPerPage;
			
			Log.e(TAG, "API Call  "+url_select);
			
			// Perform APIcall
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url_select);
			
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();
			} catch (Exception e) {
				Log.e(TAG, "Error in http connection "+e.toString());
			}
			
			// Convert response to string
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				result=sb.toString();
			} catch (Exception e) {
				Log.e(TAG, "Error converting result "+e.toString());
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			boolean isAdded = isAdded();
			
			try {
				if (isAdded) {
					// Cleared again on the UI thread just before appending, so page 1 replaces the
					// rows instead of adding to them.
					if (mCurrentPage == 1) {
						mReposts.clear();
					}
					
					// Parse JSON Data
					JSONObject jsonResponse = new JSONObject(result);
					JSONArray json = jsonResponse.getJSONArray("repost");
					
					// Each entry becomes a User wrapped in a Repost and is appended in the order
					// the server sent it.
					for (int i = 0; i < json.length(); i++) {
						JSONObject jsonData = json.getJSONObject(i);
						String dPostId = jsonData.getString("id");
						String dUserId = jsonData.getString("user");
						String dUserEmail = jsonData.getString("email");
						String dUserName = jsonData.getString("name");
						String dUserFirstName = jsonData.getString("firstname");
						String dUserLastName = jsonData.getString("lastname");
						String dUserAvatar = getActivity().getString(R.string.prefix_http) + jsonData.getString("avatar");
						String dUserVanity = jsonData.getString("vanity");
						String dDateTimestamp = jsonData.getString("datetimestamp");
						String dServerTimestamp = jsonData.getString("servertimestamp");
						
						// Populate User
						User tmpUser;
						tmpUser = new User();
						tmpUser.setId(dUserId);
						tmpUser.setEmail(dUserEmail);
						// Fields the server sent as JSON null arrive as the text "null" and are
						// left unset on the User.
						if (!dUserName.equals("null")) {
							tmpUser.setName(dUserName);
						}
						if (!dUserFirstName.equals("null")) {
							tmpUser.setFirstName(dUserFirstName);
						}
						if (!dUserLastName.equals("null")) {
							tmpUser.setLastName(dUserLastName);
						}
						// When the server sent its default avatar path, no avatar is stored, so
						// the User keeps its own value.
						if (!dUserAvatar.equals(getActivity().getString(R.string.prefix_http) + 
								getActivity().getString(R.string.default_avatar))) {
							tmpUser.setAvatar(dUserAvatar);
						}
						tmpUser.setVanity(dUserVanity);
						
						
						// Populate Repost
						Repost tmpRepost;
						tmpRepost = new Repost();
						tmpRepost.setPostId(dPostId);
						tmpRepost.setDateTimestamp(dDateTimestamp);
						tmpRepost.setServerTimestamp(dServerTimestamp);
						tmpRepost.setUser(tmpUser);
						
						mReposts.add(tmpRepost);
						
					}
					// Ends the pull indicator before the adapter is told that the rows changed.
					mPullListView.onRefreshComplete();
					mAdapter.notifyDataSetChanged();
					mProgressBar.setVisibility(View.INVISIBLE);
					
					// The empty view appears only when the whole list is empty, not when a later
					// page returns no rows.
					if (mAdapter.getCount() == 0) {
						layEmpty.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Error parsing data "+e.toString());
				// On a parse failure the rows already loaded stay, and only the indicators are
				// stopped.
				if (isAdded) {
					mPullListView.onRefreshComplete();
					mProgressBar.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	/**
	 * Reads the fragment's mReposts directly and binds rows through a ViewHolder stored in each
	 * row's tag.
	 */
	public class RepostAdapter extends BaseAdapter {
		private final Context mContext;
		public ArrayList<Repost> mItems = new ArrayList<Repost>();
		private LayoutInflater mLayoutInflater = null;
		
		public RepostAdapter(final Context context, ArrayList<Repost> items) {
			super();
			mContext = context;
			mItems = items;
			mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return mItems.size();
		}
		
		@Override
		public Object getItem(final int position) {
			return mItems.get(position);
		}
		
		@Override
		public long getItemId(final int position) {
			// The position serves as the id, so ids are not stable when the list is cleared and
			// reloaded.
			return position;
		}
		
		@SuppressLint("InflateParams") @Override
		public View getView(final int position, View view, final ViewGroup viewGroup) {
			ViewHolder holder = null;
			View v = view;
			// A row is inflated only when the ListView offers no recycled view; otherwise the
			// holder stored in its tag is reused.
			if (view == null) {
				v = mLayoutInflater.inflate(R.layout.item_post_repost, null);
				holder = new ViewHolder(v);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			// Binding is skipped once the fragment is detached, since the click listener that
			// updateHolder sets uses getActivity.
			if (isAdded() && getCount() > 0) {
				Repost item = (Repost) getItem(position);
				updateHolder(position, holder, item);
			}
			return v;
		}
		
		public void updateHolder(int position, ViewHolder holder, Repost item) {
			// Populate User
			final User user = item.getUser();
			
			holder.position = position;
			
			// The avatar URL is kept in the image view's tag, so a recycled row already showing
			// this URL skips another load. A user with no avatar gets the default drawable.
			if (!user.getAvatar().equals("")) {
				String avatarTag = (String) holder.imgAvatar.getTag();
				if (avatarTag == null ||
						!avatarTag.equals(user.getAvatar())) {
					mImageLoader.displayImage(user.getAvatar(), holder.imgAvatar, mAvatarDisplayOptions);
				}
				holder.imgAvatar.setTag(user.getAvatar());
			} else {
				holder.imgAvatar.setImageResource(R.drawable.im_default_avatar);
			}
			
			// Falls back to the vanity name when the user has no name.
			if (!user.getName().equals("")) {
				holder.txtName.setText(user.getName());
			} else {
				holder.txtName.setText(user.getVanity());
			}
			
			// Opens a ProfileCardFragment with the user's id as its "id" argument and as the
			// fragment tag.
			holder.layTouchBody.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					FragmentManager fm = getActivity().getFragmentManager();
					ProfileCardFragment card = new ProfileCardFragment();
					
					Bundle args = new Bundle();
					args.putString("id", user.getId());
					card.setArguments(args);
					
					card.show(fm, user.getId());
				}
			});
		}
		
		/**
		 * Replaces the first repost whose user id matches the item's, rebinds the given holder and
		 * notifies the adapter, then stops by setting i to the size.
		 */
		public void updateItem(Repost item, ViewHolder holder) {
			if (mReposts.size() > 0) {
				for (int i = 0; i < mReposts.size(); i++) {
					if (mReposts.get(i).getUser().getId().equals(item.getUser().getId())) {
						mReposts.set(i, item);
						mAdapter.updateHolder(i, holder, item);
						mAdapter.notifyDataSetChanged();
						i = mReposts.size();
					}
				}
			}
		}
		
		/**
		 * Searches the visible rows from last to first for a holder bound to this position and
		 * rebinds it; positions at or beyond the list size are ignored.
		 */
		public void refreshItem(int position) {
			if (mReposts.size() > position) {
				for (int i = mListView.getChildCount(); --i >= 0; ) {
					View v = mListView.getChildAt(i);
					if (v != null) {
						ViewHolder holder = (ViewHolder) v.getTag();
						if (holder.position == position) {
							mAdapter.updateHolder(position, holder, mReposts.get(position));
							mAdapter.notifyDataSetChanged();
							i = -1;
						}
					}
				}
			}
		}
		
		/**
		 * Caches a row's subviews; position records the list position last bound, which
		 * refreshItem matches against.
		 */
		class ViewHolder {
			public int position;
			public ImageView imgAvatar;
			public TextView txtName;
			public RelativeLayout layTouchBody;
			
			public ViewHolder(View v) {
				imgAvatar = (ImageView) v.findViewById(R.id.avatar);
				txtName = (TextView) v.findViewById(R.id.user_name);
				layTouchBody = (RelativeLayout) v.findViewById(R.id.touch_body);
			}
		}
	}
}
