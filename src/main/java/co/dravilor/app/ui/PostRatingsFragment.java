/*
 * Shows a post's ratings in a dialog, as a paged list of raters with a star button for the current
 * account's own rating. onCreateView reads the post id and the first sync account's credentials,
 * sets up the list, its adapter and listeners, and starts PostFetcher. PostFetcher's result fills
 * mPost and calls populateData, which draws the up count and the star. Pages of ratings come from
 * RatingFetcher, started by onScroll at the list's end or by pull-to-refresh, and are appended to
 * mRatings, the same list RatingAdapter shows. like() sends PostLike or PostUnlike, and a
 * successful reply calls refresh(), which reloads the post and the first ratings page.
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
import co.dravilor.app.Rating;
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
 * Serves as its own scroll listener, to load the next page at the list's end, and its own refresh
 * listener, to restart at page 1.
 */
public class PostRatingsFragment extends DialogFragment implements AbsListView.OnScrollListener, PullToRefreshBase.OnRefreshListener<ListView> {
	
	private static final String TAG = "PostRatingsFragment";
	
	/**
	 * Paging gate. True while a ratings page is awaited, or before the first item count is seen.
	 * onScroll starts no fetch while it is true.
	 */
	private boolean mLoading = true;
	public Post mPost;
  public String mPostId;
  /**
   * Static, so the value is shared by all instances and stays after this one is gone.
   * isDowningAllowed checks it against the help e-mails.
   */
  public static String mAccountId;
  private String mAccountPass;
  /**
   * Sent as the page size in the ratings URL.
   */
  private int mItemsPerPage = 10;
  /**
   * Holds the page that the next RatingFetcher requests. Page 1 also makes both RatingFetcher
   * callbacks clear mRatings first.
   */
  private int mCurrentPage = 0;
  /**
   * The list's item count that onScroll last saw. A larger count means a page has arrived.
   */
  private int mTotalItems = 0;
  private PullToRefreshListView mPullListView;
  private ListView mListView;
  private ProgressBar mProgressBar;
  private TextView txtEmptyAction;
  private RelativeLayout layEmpty;  
  
  /**
   * The same list object is given to RatingAdapter, so rows added here show up after
   * notifyDataSetChanged.
   */
  public ArrayList<Rating> mRatings;
  private RatingAdapter mAdapter;
  
  private DisplayImageOptions mAvatarDisplayOptions;
  protected ImageLoader mImageLoader = ImageLoader.getInstance();
  	
  private Account mAccount;
  
  private TextView txtUps;
  private ImageView btnUp;
  
  /**
   * Lists of help-post ids and help e-mail addresses, filled from string resources by
   * initHelpParams and read by isDowningAllowed.
   */
  private ArrayList<String> mHelpAccountPosts = new ArrayList<String>();
  private ArrayList<String> mHelpAccountEmails = new ArrayList<String>();

	@Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
  	// Throws if the fragment was created without an arguments bundle.
  	mPostId = getArguments().getString("id");
  	
  	// Runs before the view is returned, because a window feature must be requested before the
  	// dialog gets its content.
  	getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

  	// Uses only the first account of the sync type. With none, the id and password keep their
  	// earlier values, which is null for the password of a new instance.
  	if (AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync").length > 0) {
    	mAccount = AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync")[0];
    	mAccountId = mAccount.name;
    	mAccountPass = AccountManager.get(getActivity()).getPassword(mAccount);	
    }

    // Both calls use getActivity(), so they rely on the fragment being attached, which holds while
    // onCreateView runs.
    initImageLoader();
    
    initHelpParams();

		View v = inflater.inflate(R.layout.fragment_post_ratings, container);
		
		mProgressBar = (ProgressBar) v.findViewById(R.id.loading);
	  mProgressBar.setVisibility(View.VISIBLE);
	  
		// A fresh empty list on each view creation. The adapter below wraps this same instance.
		mRatings = new ArrayList<Rating>();
		mAdapter = new RatingAdapter(getActivity(), mRatings);
		
		mPullListView = (PullToRefreshListView) v.findViewById(R.id.list);
		mListView = mPullListView.getRefreshableView();
		mListView.setAdapter(mAdapter);
		// Paging starts only once onScroll reports more items than mTotalItems. No fetch is made
		// here for the ratings.
		mListView.setOnScrollListener(this);
		mPullListView.setOnRefreshListener(this);
		
    txtUps = (TextView) v.findViewById(R.id.ups);    
    btnUp = (ImageView) v.findViewById(R.id.bt_up);
		
		layEmpty = (RelativeLayout) v.findViewById(R.id.empty);
		layEmpty.setVisibility(View.INVISIBLE);
		txtEmptyAction = (TextView) v.findViewById(R.id.empty_action);
		txtEmptyAction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// mPost is null until PostFetcher's onPostExecute has parsed the post, and like()
				// reads it.
				if (mPost != null) like(); // the post is not loaded yet
			}
		});		
    
    // Only the post is requested here. The first ratings page is left to onScroll.
    new PostFetcher(getString(R.string.api2_base)).execute();
		    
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
      
      // The list view is an AdapterView, so unbindDrawables clears only its background callback
      // and does not walk its rows. The fields are then cleared for the dialog's next view.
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
   * Walks a view tree depth first, detaching each background drawable's callback so the drawable
   * no longer points back at its view.
   */
  private void unbindDrawables(View view) {
    
      if (view.getBackground() != null) {
          view.getBackground().setCallback(null);
      }
      // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException.
      // Other groups are emptied after their children have been visited.
      if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
          for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
              unbindDrawables(((ViewGroup) view).getChildAt(i));
          }
          ((ViewGroup) view).removeAllViews();
      }
  }	
	
  /**
   * Avatar options: a default picture while loading or when the URI is empty, an error picture on
   * failure, memory and disk caching, EXIF orientation applied, and a 300 ms fade-in.
   * resetViewBeforeLoading clears a recycled row's old picture first.
   */
  private void initImageLoader() {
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
   * Adds 19 help-post ids and 13 e-mail addresses. It runs on every onCreateView, so a recreated
   * view appends duplicates, which inArray handles the same way.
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
   * Returns false only when the post is a help post and the account is not a help account.
   * Example: a post outside mHelpAccountPosts gives true for any account.
   */
  public boolean isDowningAllowed(String post) {
  	return (this.inArray(this.mAccountId, this.mHelpAccountEmails) || !this.inArray(post, this.mHelpAccountPosts)); 
  }
  
  /**
   * Linear equality search. An empty haystack gives false, and the needle must be non-null because
   * equals is called on it.
   */
  public boolean inArray(String needle, ArrayList<String> haystack) {
  	boolean res = false;
  	for (int i = 0; i < haystack.size(); i++) {
  		if (needle.equals(haystack.get(i))) {
  			res = true;
  		}
  		// Setting i to the size ends the loop after the first match, so the rest of the list is
  		// not compared.
  		if (res)
  			i = haystack.size();
  	}
  	return res;
  }
	
  /**
   * Adapter over the rating list. Each row shows a rater's avatar and name and opens that user's
   * profile card when tapped.
   */
  public class RatingAdapter extends BaseAdapter {
		public ArrayList<Rating> mItems = new ArrayList<Rating>();
		private LayoutInflater mLayoutInflater = null;
		private final Context mContext;

		public RatingAdapter(final Context context, final ArrayList<Rating> items) {
			mContext = context;
			// Keeps a reference to the caller's list, not a copy, so changes to mRatings are what
			// getCount and getItem see.
			mItems = items;
			mLayoutInflater = (LayoutInflater) mContext.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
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
			// The row position is the id, so ids are not stable across clears or reloads.
			return position;
		}
		
		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			View v = convertView;

		  ViewHolder holder;
	  	
			// ViewHolder pattern: a new row is inflated and gets its holder as a tag, and a
			// recycled row reuses the holder it already has.
			if (convertView == null) {
				
				v = mLayoutInflater.inflate(R.layout.item_post_rating, null);
							
				holder = new ViewHolder(v);
				v.setTag(holder);

      }
      else
          holder = (ViewHolder)v.getTag();
			
			// Binds only while the fragment is attached. A row built after detaching is returned
			// unbound.
			if (isAdded()) {
				
				if (getCount() > 0) { 

          final Rating item = (Rating)getItem(position);
          
          updateHolder(position, holder, item);
          
      	}
			}
			
			return v;
    }
		
		/**
		 * Binds one rating into a row's holder. It records the position so refreshItem can find
		 * the row later.
		 */
		public void updateHolder(final int position, final ViewHolder holder, final Rating item) {
			
			final User user = item.getUser();
			
			holder.position = position;

    // *** Ratings Avatar
      
    if (!user.getAvatar().equals("")) {
        
      // The image view's tag stores the avatar URL last requested for it. A recycled row showing
      // the same URL skips a new load, and a different URL starts one.
      String avatarTag = (String)holder.imgAvatar.getTag();
      if (avatarTag == null || (!avatarTag.equals(user.getAvatar())))
      	mImageLoader.displayImage(user.getAvatar(), holder.imgAvatar, mAvatarDisplayOptions);
      
      holder.imgAvatar.setTag(user.getAvatar());
                  
    } else holder.imgAvatar.setImageResource(R.drawable.im_default_avatar);
    
    // *** Ratings Name
        
    if (!user.getName().equals(""))
      holder.txtName.setText(user.getName());
    else
    	holder.txtName.setText(user.getVanity());
    
    // *** Touch
    
    holder.layTouchBody.setOnClickListener(new View.OnClickListener() {
      // Opens a profile card for this rater, with the user id as both the argument and the
      // fragment tag.
      public void onClick(View v) {
        
        // Uses the fragment manager of the hosting activity, not this dialog's child manager.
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
		 * Replaces the first rating whose user id matches the given item, rebinds the given
		 * holder, and notifies the list. Nothing happens when no user matches.
		 */
		public void updateItem(final Rating item, ViewHolder holder) {
			if (mRatings.size() > 0) {
				for (int i = 0; i < mRatings.size(); i++ ) {
					if (mRatings.get(i).getUser().getId().equals(item.getUser().getId())) {
						mRatings.set(i, item);
						mAdapter.updateHolder(i, holder, item);
						mAdapter.notifyDataSetChanged();
						return;
					}
				}
			}
		}
		
    /**
     * Rebinds the row for one adapter position if it is on screen. It scans the visible children
     * from last to first and matches on holder.position, because child indexes are not adapter
     * positions.
     */
    public void refreshItem(final int position) {
      if (mRatings.size() > position) {
        int i = mListView.getChildCount();
        while (--i >= 0) {
        	final View v = mListView.getChildAt(i);
          if (v != null) {
          	final ViewHolder holder = (ViewHolder)v.getTag();
            // A position that is off screen or out of range finds no holder and leaves the list as
            // it is.
            if (holder.position == position) {

              mAdapter.updateHolder(position, holder, mRatings.get(position));
              mAdapter.notifyDataSetChanged();
              return;
            }
          }
        }
      }
    }
    
    /**
     * Caches the row's subviews so each is found once, when the row is inflated.
     */
    class ViewHolder {
      
    	public int position;
    	public RelativeLayout layTouchBody;
      public ImageView imgAvatar;
      public TextView txtName;
      
      public ViewHolder(final View v) {
        
        imgAvatar = (ImageView)v.findViewById(R.id.avatar);
        txtName = (TextView)v.findViewById(R.id.user_name);
        layTouchBody = (RelativeLayout)v.findViewById(R.id.touch_body);
        
      }
    }
  }
	
	/**
	 * Loads one page of ratings in the background. It appends the page to mRatings on the UI
	 * thread, then updates the list, spinner and empty view.
	 */
	class RatingFetcher extends AsyncTask<Integer, String, Void> {
    String baseApiUrl;
    InputStream is = null;
    String result = "";

    public RatingFetcher(final String base) {
    	baseApiUrl = base;
    }

    @Override
    protected void onPreExecute() {
    	super.onPreExecute();
    	layEmpty.setVisibility(View.INVISIBLE);
    }

    /**
     * Any failure leaves result as an empty string. The JSON parse in onPostExecute then throws,
     * and its catch only logs.
     */
    @Override
    protected Void doInBackground(Integer... params) {
    	
      // On page 1 the list is cleared here as well as in onPostExecute, so a page-1 result
      // replaces the earlier rows.
      if (mCurrentPage == 1)
        mRatings.clear();
      
      // Example: post id "abc", page 2, 10 per page gives base + "posts/abc/ratings/p/2/i/10".
      String url_select = baseApiUrl + "posts/" + mPostId + "/ratings" + "/p/" + mCurrentPage + "/i/" + mItemsPerPage;
      
      Log.e(TAG, "API Call  " + url_select);
      
      HttpClient httpClient = new DefaultHttpClient();
      HttpGet httpGet = new HttpGet(url_select);
      
      // Making HTTP Request
      try {
          
      HttpResponse httpResponse = httpClient.execute(httpGet);
        
      HttpEntity httpEntity = httpResponse.getEntity();
      
      is = httpEntity.getContent();  
      
      } catch(Exception e) {
          Log.e(TAG, "Error in http connection " + e.toString());
      }
      
      // Convert result to String
      try{

      // If the request failed, is is still null and this line throws. The second catch logs it and
      // the body is not read.
      BufferedReader br = new BufferedReader(new InputStreamReader(is));

      StringBuilder sb = new StringBuilder();
                         
      String line = null;
                         
      while ((line = br.readLine()) != null) {
        sb.append(line + "\n");
      }
                             
      is.close();
                         
      result = sb.toString();

      } catch(Exception e) {
          Log.e(TAG, "Error converting result " + e.toString());
      }

  return null;
    }

  @Override
  protected void onPostExecute(Void v) {

      // parse json data
      boolean isAdded = isAdded();
  	
  	  try{
        if (isAdded) {
        	
        	// Page 1 clears again right before appending, so rows of an earlier page are not kept.
        	if (mCurrentPage == 1) {
          	mRatings.clear();
	      	}

    	    // The reply must be an object with a "rating" array. getString throws on a missing
    	    // key, which ends the loop and skips the list, spinner and empty-view updates below.
    	    JSONObject jsonResponse = new JSONObject(result);
    	    
    	    JSONArray json = jsonResponse.getJSONArray("rating");

    	    Rating rating    = new Rating();
    	    User user = new User();
          for(int i=0; i<json.length(); i++){
        	  
      	      JSONObject jsonData = json.getJSONObject(i);

    	        String dPostId = jsonData.getString("post");
    	        String dUserId   = jsonData.getString("user");
    	        String dUserEmail   = jsonData.getString("email");
    	        String dUserName   = jsonData.getString("name");
    	        String dUserFirstName   = jsonData.getString("firstname");
    	        String dUserLastName   = jsonData.getString("lastname");
    	        // The avatar is stored as the prefix resource joined with the server path.
    	        String dUserAvatar   = getActivity().getString(R.string.prefix_http) + jsonData.getString("avatar");
    	        String dUserVanity   = jsonData.getString("vanity");
    	        String dType   = jsonData.getString("type");
    	        String dDateTimestamp   = jsonData.getString("datetimestamp");
    	        String dServerTimestamp   = jsonData.getString("servertimestamp");
    	    	  
    	        user = new User();
    	        user.setId(dUserId);
    	        user.setEmail(dUserEmail);
	          // JSON null comes back from getString as the text "null", so those fields are left
	          // unset on the User.
	          if (!dUserName.equals("null"))
	            user.setName(dUserName);
	          if (!dUserFirstName.equals("null"))
		          user.setFirstName(dUserFirstName);
	          if (!dUserLastName.equals("null"))
		          user.setLastName(dUserLastName);
	          // An avatar equal to the prefix plus the default-avatar resource is not stored, so
	          // the user keeps the User's own avatar value.
	          if (!dUserAvatar.equals(getActivity().getString(R.string.prefix_http) + getActivity().getString(R.string.default_avatar)))
	            user.setAvatar(dUserAvatar);
	          user.setVanity(dUserVanity);
	          
	  	        rating = new Rating();
	  	        rating.setPostId(dPostId);
	  	        rating.setType(dType);
	  	        rating.setDateTimestamp(dDateTimestamp);
	  	        rating.setServerTimestamp(dServerTimestamp);
	  	        rating.setUser(user);
    	    	  
            mRatings.add(rating);
          }
          
        	// Ends the pull-to-refresh animation, then redraws the list. The rise in item count is
        	// what lets onScroll advance mCurrentPage.
        	mPullListView.onRefreshComplete();
        	mAdapter.notifyDataSetChanged();
    	    mProgressBar.setVisibility(View.INVISIBLE);
    	    
    	    // The empty view shows only when nothing was loaded at all. onPreExecute hides it
    	    // again before the next fetch.
    	    if (mAdapter.getCount() == 0)
    	    	layEmpty.setVisibility(View.VISIBLE);

        }   
    
      } catch(Exception e) {
          Log.e(TAG, "Error parsing data " + e.toString());
      }
  }
  }	
  
	/**
	 * Loads the post itself with the account id and password in the URL path. The parsed post goes
	 * into mPost, then populateData redraws the star and up count.
	 */
	class PostFetcher extends AsyncTask<String, String, Void> {
	    String baseApiUrl;
	    InputStream is = null;
	    String result = "";
	
	    public PostFetcher(final String base) {
	    	baseApiUrl = base;
	    }
	
	    @Override
	    protected Void doInBackground(String... params) {
	      
	      // Example: account "a", password "p", post "7" gives base + "a/p/post/7". The log line
	      // below prints "***" in place of the password.
	      String url_select = baseApiUrl + mAccountId + "/" + mAccountPass + "/" + "post/" + mPostId;
	      
	      Log.e(TAG, "API Call  " + baseApiUrl + mAccountId + "/***/" + "post/" + mPostId);
	      
	      HttpClient httpClient = new DefaultHttpClient();
	      HttpGet httpGet = new HttpGet(url_select);
	      
	      // Making HTTP Request
	      try {
	          
	      HttpResponse httpResponse = httpClient.execute(httpGet);
	        
	      HttpEntity httpEntity = httpResponse.getEntity();
	      
	      is = httpEntity.getContent();  
	      
	      } catch(Exception e) {
	          Log.e(TAG, "Error in http connection " + e.toString());
	      }
	      
	      // Convert result to String
	      try{
	
	      BufferedReader br = new BufferedReader(new InputStreamReader(is));
	
	      StringBuilder sb = new StringBuilder();
                         
	      String line = null;
                         
	      while ((line = br.readLine()) != null) {
	        sb.append(line + "\n");
	      }
	                             
	      is.close();
	                         
	      result = sb.toString();
	
	      } catch(Exception e) {
	          Log.e(TAG, "Error converting result " + e.toString());
	      }
	
	  return null;
	    }
	
	  @Override
	  protected void onPostExecute(Void v) {
	
	      // parse json data
	      boolean isAdded = isAdded();
	  	
	  	  try{
	        if (isAdded) {
	        	
	        	// Only element 0 of the "post" array is read. An empty array makes getJSONObject
	        	// throw, and populateData is skipped.
	        	JSONArray json = new JSONObject(result).getJSONArray("post");
	        	
	        	if (json != null) {

	      	      // preview and url are stored with the prefix resource joined in front of the
	      	      // server path.
	      	      JSONObject jsonData = json.getJSONObject(0);
	
	      	        String dId = jsonData.getString("id");
	      	        String dPreview = getActivity().getString(R.string.prefix_http) + jsonData.getString("preview");
	      	        String dUrl   = getActivity().getString(R.string.prefix_http) + jsonData.getString("url");
	      	        String dDuration   = jsonData.getString("duration");
	      	        String dDateAdded   = jsonData.getString("added");
	      	        String dUserId = jsonData.getString("user");
	      	        String dDateAddedTimestamp = jsonData.getString("addedtimestamp");
	        	    String dDateModifiedTimestamp = jsonData.getString("modifiedtimestamp");
	        	    String dServerTimestamp = jsonData.getString("servertimestamp");
	      	        String dUps   = jsonData.getString("ups");
	      	        String dUpped   = jsonData.getString("upped");
	        	    String dDowns   = jsonData.getString("downs");
	        	    String dDowned   = jsonData.getString("downed");
	        	    String dComments   = jsonData.getString("comments");
	        	    String dTarget   = jsonData.getString("target");
	        	    String dParent   = jsonData.getString("parent");
	        	    String dVanity   = jsonData.getString("vanity");
	        	    String dViews   = jsonData.getString("views");
	        	    String dIndex   = jsonData.getString("index");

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
	            	
	    	        // Each count is stored as 0 when the server sends null. Any other value must
	    	        // be an integer, or parseInt throws and the catch skips populateData.
	    	        if (!dUps.equals("null"))
	                  mPost.setUps(Integer.parseInt(dUps)); 
	                else
	                  mPost.setUps(0);
	            	
	    	        if (!dUpped.equals("null"))
	                  mPost.setUpped(Integer.parseInt(dUpped)); 
	                else
	                  mPost.setUpped(0);
	    	        
	    	        if (!dDowns.equals("null"))
	                  mPost.setDowns(Integer.parseInt(dDowns)); 
	                else
	                  mPost.setDowns(0);
	    	        
	    	        if (!dDowned.equals("null"))
	                  mPost.setDowned(Integer.parseInt(dDowned)); 
	                else
	                  mPost.setDowned(0);
	    	        
	    	        if (!dComments.equals("null"))
	                  mPost.setComments(Integer.parseInt(dComments)); 
	                else
	                  mPost.setComments(0);
	    	        
	    	        mPost.setTarget(dTarget);
	    	        if (!dParent.equals("null"))
	    	          mPost.setParentId(dParent);
	    	        
	    	        mPost.setVanity(dVanity);
	    	        // views has no "null" check, so it must hold a number for populateData to run.
	    	        mPost.setViews(Integer.parseInt(dViews));
	    	        mPost.setIndex(dIndex);
	      	  }
	        	
	    	    // populateData reads mPost, which was just assigned in the block above.
	    	    mProgressBar.setVisibility(View.INVISIBLE);
	    	    
	    	    populateData();
	
	        }   
	    
	      } catch(Exception e) {
	          Log.e(TAG, "Error parsing data " + e.toString());
	      }
	  }
	} 
	
  /**
   * Reloads the post and restarts the ratings at page 1. The page state is reset and the list
   * cleared before the fetch starts, because RatingFetcher appends to mRatings.
   */
  private void refresh() {
    
    new PostFetcher(getString(R.string.api2_base)).execute();
    mCurrentPage = 1;
    mTotalItems = 0;
    mRatings.clear();
    new RatingFetcher(getActivity().getString(R.string.api5_base)).execute();
  }
  
/**
 * Converts with the screen's physical horizontal dpi against the 160 dpi baseline. Example: 10 dp
 * at an xdpi of 320 gives 20 px.
 */
public int dpToPx(int dp) {
    DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
    return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
}  
  
  /**
   * Needs mPost set. It enables the star again, which like() disabled, so a completed refresh
   * re-arms the button.
   */
  private void populateData() {
	  btnUp.setEnabled(true);
    // Example: 5 ups gives a bold "5" followed by the likes label.
    txtUps.setText(Html.fromHtml("<b>" + Integer.toString(mPost.getUps()) + "</b> " +  getActivity().getString(R.string.inline_likes)));
    if (mPost.getUpped() > 0) {
      btnUp.setImageResource(R.drawable.ic_star_yellow);
    }
    else {
      btnUp.setImageResource(R.drawable.bt_star_gray);
    }
    btnUp.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
       	like();
      }
    });  
  }

  /**
   * Shows the spinner and a disabled grey-smoke star while the request runs. Only a successful
   * reply calls refresh(), which redraws the star and re-enables it.
   */
  public void like() {
	  mProgressBar.setVisibility(View.VISIBLE);
	  btnUp.setEnabled(false);
	  btnUp.setImageResource(R.drawable.ic_star_smoke);
    // An upped count above zero means the account has already rated, so the call removes the
    // rating instead.
    if (mPost.getUpped() > 0) {
      new PostUnlike(getActivity().getString(R.string.api_post_unrate)).execute();
    }
    else {
      new PostLike(getActivity().getString(R.string.api_post_rate)).execute();
    }
  }  
  
	/**
	 * Sends an up-rating for mPost with the account credentials and reads the reply body for the
	 * log.
	 */
	class PostLike extends AsyncTask<String, String, Void> {
      String baseApiUrl;
      InputStream is = null;
      String result = "";
      Boolean success  = false;

      public PostLike(final String base) {
      	baseApiUrl = base;
      }

      @Override
      protected Void doInBackground(String... params) {

        // Example: post "7", account "a", password "p" gives base + "up/7/a/p".
        String urlQuery = baseApiUrl + "up/" + mPost.getId() + "/" + mAccountId + "/" + mAccountPass;

        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(urlQuery);
        
        try {
        	
          Log.e(TAG, "RateUp " + baseApiUrl + "up/" + mPost.getId() + "/" + mAccountId + "/***");
          
      	  HttpResponse response = httpClient.execute(httpGet);
      	  // success is set as soon as any response object exists, whatever its status code. It
      	  // goes back to false only if reading or closing the body fails.
      	  if (response != null) {
      		Log.e(TAG, "Request sent");
      		success = true;
      		
            is = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            
            StringBuilder sb = new StringBuilder();
            String line = null;
        	try {
        		while ((line = reader.readLine()) != null) {
        			sb.append(line + "\n");
        		}
        	} catch (IOException e) {
        		success = false;
        		e.printStackTrace();
        	} finally {
        		try {
        			is.close();
        		} catch (IOException e) {
        			success = false;
        			e.printStackTrace();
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

      @Override
      protected void onPostExecute(Void v) {

          boolean isAdded = isAdded();
      	  // Refreshes only when the fragment is still attached and the request counted as a
      	  // success.
      	  if (isAdded && success) { 
      		  
      		refresh();
      	  }
      }
  }	
	
	/**
	 * Mirrors PostLike for removing a rating. The only difference is a URL with no "up/" segment.
	 */
	class PostUnlike extends AsyncTask<String, String, Void> {
      String baseApiUrl;
      InputStream is = null;
      String result = "";
      Boolean success  = false;

      public PostUnlike(final String base) {
      	baseApiUrl = base;
      }

      @Override
      protected Void doInBackground(String... params) {

        // Example: post "7", account "a", password "p" gives base + "7/a/p".
        String urlQuery = baseApiUrl + mPost.getId() + "/" + mAccountId + "/" + mAccountPass;

        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(urlQuery);
        
        try {
        	
          Log.e(TAG, "UnRate " + baseApiUrl + mPost.getId() + "/" + mAccountId + "/***");
          
      	  HttpResponse response = httpClient.execute(httpGet);
      	  if (response != null) {
      		Log.e(TAG, "Request sent");
      		success = true;
      		
            is = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            
            StringBuilder sb = new StringBuilder();
            String line = null;
        	try {
        		while ((line = reader.readLine()) != null) {
        			sb.append(line + "\n");
        		}
        	} catch (IOException e) {
        		success = false;
        		e.printStackTrace();
        	} finally {
        		try {
        			is.close();
        		} catch (IOException e) {
        			success = false;
        			e.printStackTrace();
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

      @Override
      protected void onPostExecute(Void v) {

          boolean isAdded = isAdded();
      	  if (isAdded && success) { 
      		  
      		refresh();
      	  }
      }
	}  

	/**
	 * Paging, step by step. While mLoading is true, a larger item count means a page has arrived,
	 * so it records the count, moves to the next page and opens the gate. Once the last row is
	 * visible, it fetches that page and closes the gate again.
	 */
	@Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
    // Example: mTotalItems 10 and mCurrentPage 1, then page 1 lands and the count reaches 20.
    // mTotalItems becomes 20 and mCurrentPage becomes 2. A page with no rows leaves the count
    // unchanged, so no later page is requested.
    if(mLoading && totalItemCount > mTotalItems) {
        mLoading = false;
        mTotalItems = totalItemCount;
        mCurrentPage++;
    }
    
    // Fires only when the visible window reaches the last item. The gate is closed right after, so
    // further scroll calls start no second request for the same page.
    if(!mLoading && (firstVisibleItem + visibleItemCount) == totalItemCount) {
  	  mProgressBar.setVisibility(View.VISIBLE);
      new RatingFetcher(getActivity().getString(R.string.api5_base)).execute();
      mLoading = true;
    }

	}

	@Override
	public void onScrollStateChanged(AbsListView v, int s) {
  	
	}

	/**
	 * Restarts at page 1 without changing mLoading. The new page's rows then raise the count above
	 * zero, which in onScroll moves mCurrentPage to 2.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> v) {
        mCurrentPage = 1;
        mTotalItems = 0;
        mRatings.clear();
        new RatingFetcher(getActivity().getString(R.string.api5_base)).execute();
	}	
}
