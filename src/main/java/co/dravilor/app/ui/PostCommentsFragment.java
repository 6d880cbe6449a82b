/*
 * Shows the comments of one post in a dialog and pages them in from an HTTP JSON API as the list
 * scrolls, or all at once after a pull-to-refresh or a sort change. onCreateView has to run first,
 * because it builds the lists, the adapter and the image options, and reads the first account of
 * the sync type whose name and password go into every request path. Each AsyncTask does its HTTP
 * work in doInBackground and changes the shared mPosts and mUsers lists only in onPostExecute,
 * after checking isAdded. PostAdapter renders mPosts, starts a UserFetcher for any author not yet
 * in mUsers, and rebinds rows once that author arrives. A rating toggle runs PostRateUp or
 * PostUnRate, then SinglePostFetcher, which puts the refreshed post back into the list and rebinds
 * its holder.
 */
package co.dravilor.app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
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

import co.dravilor.app.Post;
import co.dravilor.app.R;
import co.dravilor.app.User;
import co.dravilor.app.widget.CircleImageView;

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

public class PostCommentsFragment extends DialogFragment implements
        AbsListView.OnScrollListener,
        PullToRefreshBase.OnRefreshListener<ListView> {

	/**
	 * Log tag used by every network task in this class; several ordinary events, such as each
	 * request URL, are logged at error level under it.
	 */
	private static final String TAG = "PostCommentsFragment";
	/**
	 * Despite its name, this ends up holding three quarters of the shorter screen side (set in
	 * initImageLoader), and it is used as the row height of the preview image and its button.
	 */
	public int mScreenWidth = 0;
	private Account mAccount;
	/**
	 * Static, so the value set by the latest onCreateView is shared by all instances. It stays
	 * null when no account of the sync type exists.
	 */
	public static String mAccountId;
	private String mAccountPass;
	private String mAccountStatus;
	public String mPostId;
	public String mHubId;
	public String mPostTarget;
	/**
	 * Sort order sent as the last path segment of each page request: "d" or "a", toggled by
	 * switchSorting.
	 */
	public String mSort;
	public int mCommentsCount;
	private TextView txtComments;
	private ImageView btnSort;
	private ImageView mRecord;
	public Post mPost;
	public ArrayList<Post> mPosts;
	public ArrayList<User> mUsers;
	/**
	 * Set to the row whose "more" button was pressed last, so that row can be found after the
	 * options dialog closes.
	 */
	public PostAdapter.ViewHolder mActiveHolder;
	private RelativeLayout layEmpty;
	private TextView txtEmptyAction;
	private ProgressBar mProgressBar;
	private PullToRefreshListView mPullListView;
	private ListView mListView;
	private PostAdapter mAdapter;
	private DisplayImageOptions mAvatarDisplayOptions;
	private DisplayImageOptions mPreviewDisplayOptions;
	/**
	 * True while a page request is outstanding or before the first page is counted; onScroll
	 * clears it when the item count grows and sets it again when it starts a fetch.
	 */
	private boolean mLoading = true;
	/**
	 * Page size sent to the server in the "/i/" segment of every comment request.
	 */
	private int mItemsPerPage = 5;
	/**
	 * Last page number requested; onScroll raises it by one per growth in item count, and
	 * onRefresh resets it to 1.
	 */
	private int mCurrentPage = 0;
	/**
	 * Item count recorded when the page last advanced; onScroll only counts a new page once
	 * totalItemCount goes above this value.
	 */
	private int mTotalItems = 0;
	private boolean mCameraSupported = false;
	protected ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * Post ids read from string resources; isCommentsAllowed refuses comments on these unless the
	 * account is in mHelpAccountEmails.
	 */
	private ArrayList<String> mHelpAccountPosts = new ArrayList<String>();
	private ArrayList<String> mHelpAccountEmails = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The arguments bundle is required here; a missing "comments" int reads as 0, which later
		// triggers ParentPostFetcher.
		mPostId = getArguments().getString("id");
		mPostTarget = getArguments().getString("target");
		mCommentsCount = getArguments().getInt("comments");
		mHubId = getArguments().getString("hub");
		// remove the dialog's title
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// get account
		if (AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync").length > 0) {
			// Only the first account of this type is used; with none, the id, password and status
			// fields stay null, and the camera buttons stay hidden because the status is not
			// "confirmed".
			mAccount = AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync")[0];
			mAccountId = mAccount.name;
			mAccountPass = AccountManager.get(getActivity()).getPassword(mAccount);
			mAccountStatus = AccountManager.get(getActivity()).getUserData(mAccount, "status");
		}
		// init image loader
		initImageLoader();
		// help post settings
		initHelpParams();
		// init activity
		View v = inflater.inflate(R.layout.fragment_comments, container);
		// loading
		mProgressBar = (ProgressBar) v.findViewById(R.id.loading);
		mProgressBar.setVisibility(View.VISIBLE);
		// count & sort
		txtComments = (TextView) v.findViewById(R.id.comments);
		btnSort = (ImageView) v.findViewById(R.id.sort);
		// update view
		txtComments.setText(Html.fromHtml("<b>" + Integer.toString(mCommentsCount) + "</b> " + 
				getActivity().getString(R.string.inline_comments)));
		// add click listener
		mSort = "d";
		// The default order is descending, and the icon shown has to match mSort because
		// switchSorting decides the next state from mSort alone.
		btnSort.setImageResource(R.drawable.bt_sort_descending_gray);
		btnSort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchSorting();
			}
		});
		// array list
		mUsers = new ArrayList<User>();
		mPosts = new ArrayList<Post>();
		// The adapter keeps a reference to this same list, so every add, clear or set on mPosts
		// shows up after notifyDataSetChanged without handing the list over again.
		mAdapter = new PostAdapter(getActivity(), mPosts);
		// get listview
		mPullListView = (PullToRefreshListView) v.findViewById(R.id.list);
		mListView = mPullListView.getRefreshableView();
		mListView.setAdapter(mAdapter);
		// config listview and events
		mListView.setOnScrollListener(this);
		// No comment request starts here. The first page is fetched from onScroll once the list
		// reports more items than mTotalItems, or from onRefresh.
		mPullListView.setOnRefreshListener(this);
		// init camera
		mRecord = (ImageView) v.findViewById(R.id.bt_record);
		// Has to run before the check below, because mCameraSupported is false until this call
		// sets it.
		checkCameraSupport(getActivity());
		// Recording is wired up only for confirmed accounts on devices with a camera; otherwise
		// the button is hidden. onResume applies the same check again to visibility.
		if (mCameraSupported && "confirmed".equals(mAccountStatus)) {
			mRecord.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// check the permissions
					if (isCommentsAllowed(mPostId)) {
						// The hub id takes precedence over the target: exactly one of "extra_hub"
						// or "extra_target" is sent, depending on whether mHubId is null.
						Intent intent = new Intent(getActivity(), CameraActivity.class);
						intent.putExtra("extra_post", mPostId);
						if (mHubId != null) intent.putExtra("extra_hub", mHubId);
						else intent.putExtra("extra_target", mPostTarget);
						startActivity(intent);
					}
				}
			});
			// add long press event
			mRecord.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// check the permissions
					if (isCommentsAllowed(mPostId)) {
						Intent intent = new Intent(getActivity(), CameraActivity.class);
						intent.putExtra("extra_post", mPostId);
						if (mHubId != null) intent.putExtra("extra_hub", mHubId);
						else intent.putExtra("extra_target", mPostTarget);
						// A long press starts the same camera screen with an extra "extra_onetap"
						// flag; returning true consumes the event, so no normal click fires
						// afterwards.
						intent.putExtra("extra_onetap", "onetap");
						startActivity(intent);
					}
					return true;
				}
			});
		} else {
			// INVISIBLE instead of GONE keeps the button's space in the layout.
			mRecord.setVisibility(View.INVISIBLE);
		}
		// When the caller already passed a comment count and a target, the record icon is chosen
		// now. Otherwise the parent post is fetched and populateParentPost sets the count, target
		// and icon later; for example, comments 0 with target "direct" still goes to the fetch.
		if (mCommentsCount != 0 && mPostTarget != null) {
			if (mPostTarget.equals("direct")) mRecord.setImageResource(R.drawable.bt_record_reply);
			else mRecord.setImageResource(R.drawable.bt_record_comment);
		} else {
			// This is the only use of the api5_base resource; every other fetch here uses
			// api2_base.
			new ParentPostFetcher(getString(R.string.api5_base)).execute();
		}
		// empty activity text
		layEmpty = (RelativeLayout) v.findViewById(R.id.empty);
		txtEmptyAction = (TextView) v.findViewById(R.id.empty_action);
		// The empty-state action repeats every condition of the record button, including the
		// camera and status checks, because this listener is attached whether or not the record
		// button was enabled.
		txtEmptyAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCameraSupported && "confirmed".equals(mAccountStatus) && isCommentsAllowed(mPostId)) {
					Intent intent = new Intent(getActivity(), CameraActivity.class);
					intent.putExtra("extra_post", mPostId);
					if (mHubId != null) intent.putExtra("extra_hub", mHubId);
					else intent.putExtra("extra_target", mPostTarget);
					startActivity(intent);
				}
			}
		});
		// Stays hidden until PostFetcher finishes with zero items.
		layEmpty.setVisibility(View.INVISIBLE);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The camera flag and the account status are both fixed after onCreateView, so this keeps
		// the button's visibility in line with the setup made there.
		if (mCameraSupported && "confirmed".equals(mAccountStatus)) {
			mRecord.setVisibility(View.VISIBLE);
		} else {
			mRecord.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Only a hint to the runtime to collect garbage; nothing in this class depends on it.
		System.gc();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// mListView is a ListView and so an AdapterView, so unbindDrawables only detaches its
		// background callback and does not walk its rows. The adapter and list references are then
		// dropped.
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
	 * Detaches each background drawable's callback and empties every plain ViewGroup below the
	 * given view. AdapterView subclasses are skipped, because their removeAllViews throws
	 * UnsupportedOperationException.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
		    view.getBackground().setCallback(null);
		}
		// Children are visited before removeAllViews, because the loop reads getChildCount and
		// getChildAt, which would be empty after removal.
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
		        unbindDrawables(((ViewGroup) view).getChildAt(i));
		    }
		    ((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Works out the preview size and builds two image-loader option sets, for avatars and for
	 * previews. Both use loading, empty and error placeholders, memory and disk caching, EXIF
	 * orientation, a 300 ms fade-in, and a reset of the view before each load.
	 */
	private void initImageLoader() {
		// get display size
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		// update screen width
		if (width < height) {
			mScreenWidth = width;
		} else {
			mScreenWidth = height;
		}
		// Example: a 1080x1920 display in portrait gives the shorter side 1080, and 1080 * 0.75 =
		// 810.0 truncates to 810; rotating to 1920x1080 still yields 810.
		mScreenWidth = Double.valueOf(mScreenWidth * 0.75).intValue();
		// Avatar options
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
		// Preview options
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
	 * Fills the two lookup lists that isCommentsAllowed uses, with 19 post ids and 13 account
	 * emails, all read from string resources. It appends without clearing, so each call adds
	 * another full copy.
	 */
	private void initHelpParams() {
		// add post ids
		mHelpAccountPosts.add(getActivity().getString(R.string.app_help_post_tour_ar));
		// The order of the entries doesn't matter, since inArray only checks whether a value is
		// present.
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
		// add help account emails
		mHelpAccountEmails.add(getActivity().getString(R.string.app_email_help_ar));
		// These are compared with mAccountId, the name of the sync account, so they have to match
		// that name exactly.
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
	 * Needs mPost from ParentPostFetcher. The comment count shown here is then also used by every
	 * row's "/total" label when notifyDataSetChanged rebinds the rows.
	 */
	private void populateParentPost() {
		// get post parameters
		mCommentsCount = mPost.getComments();
		mPostTarget = mPost.getTarget();
		// update view
		txtComments.setText(Html.fromHtml("<b>" + Integer.toString(mCommentsCount) + "</b> " + 
				getActivity().getString(R.string.inline_comments)));
		if (mPostTarget.equals("direct")) mRecord.setImageResource(R.drawable.bt_record_reply);
		else mRecord.setImageResource(R.drawable.bt_record_comment);
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * A device counts as supported when it has either a back or a front camera; only when both
	 * features are missing does the flag stay false.
	 */
	private void checkCameraSupport(Context context){
		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)
				&& !context.getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_CAMERA_FRONT)) {
			mCameraSupported = false;
		} else {
			mCameraSupported = true;
		}
	}
	
	/**
	 * Flips mSort between "d" and "a" and swaps the icon. Any value other than "d" is treated as
	 * ascending, so it switches to "d".
	 */
	private void switchSorting() {
		if (mSort.equals("d")) {
			mSort = "a";
			btnSort.setImageResource(R.drawable.bt_sort_ascending_gray);
		} else {
			mSort = "d";
			btnSort.setImageResource(R.drawable.bt_sort_descending_gray);
		}
		// The spinner is turned on first so that the pull-to-refresh header is shown during the
		// request that onRefresh starts.
		mPullListView.setRefreshing(true);
		onRefresh(mPullListView); // setRefreshing only shows the spinner
	}
	
	/**
	 * Help accounts may comment everywhere; any other account is blocked only on the listed help
	 * posts. For example, an account not in the email list gets false for a post id found in
	 * mHelpAccountPosts, and true for any other post.
	 */
	public boolean isCommentsAllowed(String post) {
		if (inArray(mAccountId, mHelpAccountEmails)) return true;
		else {
			if (inArray(post, mHelpAccountPosts)) return false;
			else return true;
		}
	}
	
	/**
	 * A linear search with exact, case-sensitive String.equals. value.equals is called on each
	 * entry, so value has to be non-null whenever the list is non-empty; an empty list gives false
	 * for any value.
	 */
	public boolean inArray(String value, ArrayList<String> array) {
		boolean found = false;
		int i = 0;
		while (i < array.size()) {
			if (value.equals(array.get(i))) found = true;
			// Jumping i to the end stops the loop right after the first match instead of scanning
			// the rest.
			if (found) i = array.size();
			else i++;
		}
		return found;
	}
	
	/**
	 * Pages are driven entirely by this callback. For example, with 5 items on page 1 and the
	 * bottom row visible, a new total of 10 counts page 2 and clears mLoading; then first+visible
	 * == 10 starts the fetch and sets mLoading again.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Counts a new page only while a load is flagged and the total has grown, so repeated
		// scroll events with the same total do not advance mCurrentPage.
		if (mLoading && totalItemCount > mTotalItems) {
			mLoading = false;
			mTotalItems = totalItemCount;
			mCurrentPage++;
		}
		// Fires only when the last item is fully reached (first visible plus visible count equals
		// the total) and no load is flagged.
		if (!mLoading && (firstVisibleItem + visibleItemCount) == totalItemCount) {
			mProgressBar.setVisibility(View.VISIBLE);
			new PostFetcher(getActivity().getString(R.string.api2_base)).execute();
			mLoading = true;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Resets paging to page 1 and clears the list before fetching. mLoading is left as it is, so
	 * onScroll counts the next growth from a total of 0.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Has to be set before the PostFetcher below is built, because the fetcher copies
		// mCurrentPage into mPage in its field initializer.
		mCurrentPage = 1;
		mTotalItems = 0;
		mPosts.clear();
		new PostFetcher(getActivity().getString(R.string.api2_base)).execute();
	}
	
	/**
	 * Uses the horizontal physical dpi, not the density bucket; for example, 10 dp with xdpi 320
	 * gives round(10 * 320 / 160) = 20 px.
	 */
	public int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
	    return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}
	
	/**
	 * Linear lookup in the author cache by id; returns null when the author is not loaded yet,
	 * which updateHolder and UserFetcher both use as the signal to fetch.
	 */
	private User getUser(String id) {
		for (int i = 0 ; i < mUsers.size(); i++) {
			if (mUsers.get(i).getId().equals(id)) {
				return mUsers.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Decides membership by post id only, so a later copy of an already listed comment is ignored
	 * rather than replacing the stored one.
	 */
	private boolean hasItem(Post post) {
		for (int i = 0 ; i < mPosts.size(); i++) {
			if (post.getId().equals(mPosts.get(i).getId())) {
				return true;
			}
		}
		return false;
	}
	
	// masks the account password in a request url before it is logged
	private static String hidePassword(String url, String password) {
		if (password == null || password.length() == 0) return url;
		return url.replace("/" + password, "/***");
	}
	
	/**
	 * Binds mPosts to comment rows and wires each row's buttons; it also holds updateItem and
	 * refreshItem, which SinglePostFetcher and UserFetcher use to rebind single rows.
	 */
	public class PostAdapter extends BaseAdapter {

		/**
		 * The constructor overwrites this initial empty list with the caller's list, which here is
		 * the fragment's mPosts.
		 */
		public ArrayList<Post> mItems = new ArrayList<Post>();
		private final Context mContext;
		private LayoutInflater mLayoutInflater = null;

		/**
		 * The inflater is taken from the passed context.
		 */
		public PostAdapter(Context context, ArrayList<Post> items) {

			this.mContext = context;
			this.mItems = items;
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

		/**
		 * The null parent lets the inflated row skip the parent's layout params.
		 */
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View v = convertView;
			// New rows get a ViewHolder stored in the view tag; recycled rows reuse theirs, so
			// updateHolder must reset every field it sets conditionally.
			if (convertView == null) {
				v = mLayoutInflater.inflate(R.layout.item_comment, null);
				holder = new ViewHolder(v);
				v.setTag(holder);
			} else
				holder = (ViewHolder) v.getTag();
			// Skips binding once the fragment is detached, because updateHolder uses getActivity
			// for strings and click targets.
			if (isAdded() && getCount() > 0) {
				Post item = (Post) getItem(position);
				updateHolder(position, holder, item);
			}
			return v;
		}

		/**
		 * Fills one row from a Post and the cached author, then replaces every click listener.
		 * Listeners capture item, user and holder as they are at bind time, so a later bind of the
		 * same view installs fresh ones.
		 */
		public void updateHolder(final int position, final ViewHolder holder, final Post item) {
			final User user = getUser(item.getUserId());
			// set view position
			holder.position = position;
			// Every bind of a row whose author is not cached starts a UserFetcher; duplicates for
			// the same id are dropped by the getUser checks inside that task.
			if (user == null) new UserFetcher(
					getActivity().getString(R.string.api2_base), item.getUserId()).execute();
			// update width & height
			holder.imgPreview.getLayoutParams().height = mScreenWidth;
            // Makes the preview and its button as tall as mScreenWidth, for example 810 px on a
            // 1080-wide portrait screen.
            holder.btnPreview.getLayoutParams().height = mScreenWidth;
			// THUMBNAIL
			String previewTag = (String) holder.imgPreview.getTag();
			// The tag holds the URL that was last requested for this view, so rebinding the same
			// post does not restart the download and the fade-in.
			if (previewTag == null || !previewTag.equals(item.getPreview())) {
				mImageLoader.displayImage(item.getPreview(), holder.imgPreview, mPreviewDisplayOptions);
			}
			holder.imgPreview.setTag(item.getPreview());
			// AVATAR
			if (user != null) {
				// update avatar
				if (!user.getAvatar().equals("")) {
					// The avatar uses the same tag check as the preview; an empty avatar string
					// shows the bundled default without any request.
					String avatarTag = (String) holder.imgAvatar.getTag();
					if (avatarTag == null || !avatarTag.equals(user.getAvatar())) {
						mImageLoader.displayImage(user.getAvatar(), holder.imgAvatar, mAvatarDisplayOptions);
					}
					holder.imgAvatar.setTag(user.getAvatar());
				} else {
					holder.imgAvatar.setImageResource(R.drawable.im_default_avatar);
				}
				// update name
				if (!user.getName().equals("")) {
					holder.txtName.setText(user.getName());
				}
			} else {
				holder.imgAvatar.setImageResource(R.drawable.im_default_avatar);
			}
			// update info
			holder.txtDuration.setText(item.getDuration());
			// Uses the fragment-wide count, not the post's own, so every row shows the same total,
			// for example "/12".
			holder.txtTotal.setText("/" + String.valueOf(mCommentsCount));
			holder.txtIndex.setText(item.getIndex());
			// Both timestamps are server seconds and are turned into milliseconds; the span is
			// measured against the server's time, not the device clock. For example, added 1000
			// and server 4600 differ by 3600 s and are shown as one hour ago.
			holder.txtTime.setText(DateUtils.getRelativeTimeSpanString
					(Long.valueOf(item.getDateAddedTimestamp()) * 1000,
					Long.valueOf(item.getServerTimestamp()) * 1000, DateUtils.SECOND_IN_MILLIS));
			// update rating
			holder.txtRating.setText(String.valueOf(item.getRating()));
			// highlight if upped
			if (item.getUpped() > 0) {
				// Any positive upped value counts as rated by this account; the same test decides
				// whether the star button rates or removes a rating.
				holder.btnUp.setImageResource(R.drawable.ic_star_yellow);
			} else {
				holder.btnUp.setImageResource(R.drawable.bt_star_gray);
			}
			// EVENTS
			// preview
			holder.btnPreview.setOnClickListener(new View.OnClickListener() {
				// Direct posts cannot be played by unconfirmed accounts; they get an information
				// dialog instead.
				@Override
				public void onClick(View v) {
					if (isAdded()) {
						// item.getTarget() must be non-null here; PostFetcher always sets it from
						// the "target" field.
						if (item.getTarget().equals("direct") && !"confirmed".equals(mAccountStatus)) {
							new AlertDialog.Builder(getActivity())
							.setIcon(R.drawable.ic_warning_dark_active)
							.setTitle(R.string.dialog_resend_confirmation_title)
							.setMessage(R.string.dialog_resend_confirmation_message)
							.setPositiveButton(R.string.ok, null)
							.show();
						} else {
							// Inside PostActivity the chosen comment plays in place and the dialog
							// closes; from any other host a new PostActivity is started. The check
							// compares the simple class name, so a subclass with another name
							// takes the second branch.
							if (getActivity().getClass().getSimpleName().equals("PostActivity")) {
								((PostActivity) getActivity()).mPostId = item.getId();
								((PostActivity) getActivity()).mUrl = item.getUrl();
								((PostActivity) getActivity()).playPost();
								dismiss();
							} else {
								// open post activity
								Intent intent = new Intent(getActivity(), PostActivity.class);
								// Both "extra_post" and "extra_parent" get the comment's own id.
								intent.putExtra("extra_post", item.getId());
								intent.putExtra("extra_video", item.getUrl());
								intent.putExtra("extra_parent", item.getId());
								startActivity(intent);
							}
						}
					}
				}
			});
			// avatar
			holder.btnAvatar.setOnClickListener(new View.OnClickListener() {
				// Empty user ids open no profile card; the dialog tag is the user id.
				@Override
				public void onClick(View v) {
					// The empty-string test runs before isAdded, so getUserId has to be non-null.
					if (!item.getUserId().equals("") && isAdded()) {
						FragmentManager fm = getActivity().getFragmentManager();
						ProfileCardFragment dialog = new ProfileCardFragment();
						Bundle args = new Bundle();
						args.putString("id", item.getUserId());
						dialog.setArguments(args);
						dialog.show(fm, item.getUserId());
					}
				}
			});
			// more
			holder.btnMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isAdded()) {
						// set active holder
						mActiveHolder = holder;
						// check owner
						boolean owner = false;
						// the author is the current account
						if (user != null && user.getEmail().equals(mAccountId)) owner = true;
						// open dialog
						FragmentManager fm = getActivity().getFragmentManager();
						// The options dialog is told whether the current account wrote this
						// comment. Ownership is false whenever the author is not cached yet, which
						// also turns reporting on.
						DialogOptionsFragment dialog = new DialogOptionsFragment();
						Bundle args = new Bundle();
						args.putString("type", "post");
						args.putString("id", item.getId());
						// owner comes from comparing the author's email with the sync account
						// name.
						args.putBoolean("owner", owner);
						args.putBoolean("synopsis", true);
						args.putBoolean("transcript", true);
						args.putBoolean("topics", true);
						args.putBoolean("participants", false);
						// enable reporting if not owner
						if (!owner) args.putBoolean("report", true);
						else args.putBoolean("report", false);
						// The tag "post" + id lets the fragment manager tell one comment's options
						// dialog from another's.
						dialog.setArguments(args);
						dialog.show(fm, "post" + item.getId());
					}
				}
			});
			// rate up
			holder.btnUp.setOnClickListener(new View.OnClickListener() {
				// Each tap sends one request and the star only changes after SinglePostFetcher
				// brings back the post, so the icon shows the server state and not the tap.
				@Override
				public void onClick(View v) {
					// Rated posts are unrated and unrated ones are rated, decided by the upped
					// value the row was last bound with.
					if (item.getUpped() > 0) {
						new PostUnRate(getString(R.string.api_post_unrate), item.getId(), holder).execute();
					} else {
						new PostRateUp(getString(R.string.api_post_rate), item.getId(), holder).execute();
					}
				}
			});
			// rating
			holder.txtRating.setOnClickListener(new View.OnClickListener() {
				// Tapping the rating number opens the list of ratings for this comment, tagged by
				// the post id.
				@Override
				public void onClick(View v) {
					FragmentManager fm = getActivity().getFragmentManager();
					PostRatingsFragment dialog = new PostRatingsFragment();
					Bundle args = new Bundle();
					args.putString("id", item.getId());
					dialog.setArguments(args);
					dialog.show(fm, item.getId());
				}
			});
		}
		
		/**
		 * Replaces the stored post that has the same id, rebinds the given holder with that index
		 * and refreshes the list. If no id matches, or the list is empty, nothing changes.
		 */
		public void updateItem(final Post item, final ViewHolder holder) {
			if (mPosts.size() > 0) {
				// find current item & replace
				for (int i = 0; i < mPosts.size(); i++) {
					// Only the first post with a matching id is replaced; hasItem keeps ids in
					// mPosts unique.
					if (mPosts.get(i).getId().equals(item.getId())) {
						mPosts.set(i, item);
						// update holder
						mAdapter.updateHolder(i, holder, item);
						// update adapter
						mAdapter.notifyDataSetChanged();
						return;
					}
				}
			}
		}
		
		/**
		 * Rebinds the on-screen row whose holder was last bound at this position. Positions
		 * outside mPosts, or rows that are scrolled off screen, are left for normal getView
		 * binding.
		 */
		public void refreshItem(final int position) {
			if (mPosts.size() > position) {
		        // Walks the visible children from last to first and stops at the first match.
		        for (int i = mListView.getChildCount(); --i >= 0;) {
		            final View v = mListView.getChildAt(i);
		            final ViewHolder holder = (ViewHolder) v.getTag();
		            // Holders are matched by the position recorded in updateHolder, not by post
		            // id.
		            if (holder != null && holder.position == position) {
		            	// get post
		            	final Post item = mPosts.get(position);
		            	// update holder
						mAdapter.updateHolder(position, holder, item);
						// update adapter
						mAdapter.notifyDataSetChanged();
		            	return;
		            }
		        }
			}
		}

		/**
		 * Caches the row's child views once per inflated row, so getView does not call
		 * findViewById again.
		 */
		class ViewHolder {

			/**
			 * Adapter position this holder was last bound to; refreshItem uses it to find a row on
			 * screen.
			 */
			public int position;
			public ImageView imgPreview;
			public ImageView btnPreview;
			public CircleImageView imgAvatar;
			public ImageView btnAvatar;
			public TextView txtName;
			public TextView txtDuration;
			public TextView txtIndex;
			public TextView txtTotal;
			public TextView txtTime;
			public ImageView btnMore;
			public ImageView btnUp;
			public TextView txtRating;

			public ViewHolder(View v) {
				imgPreview = (ImageView) v.findViewById(R.id.preview);
				btnPreview = (ImageView) v.findViewById(R.id.bt_preview);
				imgAvatar = (CircleImageView) v.findViewById(R.id.avatar);
				btnAvatar = (ImageView) v.findViewById(R.id.bt_avatar);
				txtName = (TextView) v.findViewById(R.id.user_name);
				txtDuration = (TextView) v.findViewById(R.id.duration);
				txtIndex = (TextView) v.findViewById(R.id.index);
				txtTotal = (TextView) v.findViewById(R.id.total);
				txtTime = (TextView) v.findViewById(R.id.time);
				btnMore = (ImageView) v.findViewById(R.id.more);
				btnUp = (ImageView) v.findViewById(R.id.bt_up);
				txtRating = (TextView) v.findViewById(R.id.rating);
			}
		}
	}
	
	/**
	 * Loads one page of comments for mPostId and merges them into mPosts without duplicates. The
	 * result is only parsed on the main thread.
	 */
	class PostFetcher extends AsyncTask<Integer, String, Void> {
		InputStream is = null;
	    String result = "";
		String mApiBase;
		int mPage = mCurrentPage; // the page asked for, read on the main thread before onScroll moves it
		
		public PostFetcher(String base) {
			mApiBase = base;
		}
	    
	    /**
	     * Hides the empty-state layout before each request so it reappears only if this page
	     * leaves the list empty.
	     */
	    @Override
        protected void onPreExecute() {
			super.onPreExecute();
            // hide empty layout
			layEmpty.setVisibility(View.INVISIBLE);
        }

	    /**
	     * Any connection failure leaves is null, so reading it throws and result stays "";
	     * onPostExecute then fails to parse "" and goes to its catch branch.
	     */
	    @Override
		protected Void doInBackground(Integer... params) {
			// Example path for page 2 sorted descending: base + id + "/" + password + "/stream/" +
			// postId + "/comments/p/2/i/5/o/d".
			String apiCall = mApiBase + mAccountId + "/" + mAccountPass;
			apiCall += "/stream/" + mPostId + "/comments";
			apiCall += "/p/" + mPage + "/i/" + mItemsPerPage;
			apiCall +="/o/" + mSort;
			// Masks the password before the URL reaches the log.
			Log.e(TAG, "API Call  " + hidePassword(apiCall, mAccountPass));
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(apiCall);
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();
			} catch (Exception e) {
				Log.e(TAG, "Error in http connection " + e.toString());
			}
			// Lines are joined with "\n", so the parsed text ends with a newline that the JSON
			// parser ignores.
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
	    
		/**
		 * Runs on the main thread and is the only place this task changes mPosts; after the
		 * fragment is detached it does nothing.
		 */
		@Override
		protected void onPostExecute(Void v) {
			try {
				// The list view, progress bar and adapter are touched only while the fragment is
				// attached.
				if (isAdded()) {
					// clear array
					if (mCurrentPage == 1) {
						// Checks the fragment's current page at the time results arrive, not this
						// task's mPage; on page 1 the list is cleared again before any rows are
						// added.
						mPosts.clear();
					}
					// get json main object
					JSONObject jsonResponse = new JSONObject(result);
					// get json data array
					JSONArray json = jsonResponse.getJSONArray("post");
					// The object created here is replaced on every pass of the loop before it is
					// used.
					Post post = new Post();
					// parse data
					String dId;
					String dPreview;
					String dUrl;
					String dDuration;
					String dDateAdded;
					String dUserId;
					String dDateAddedTimestamp;
					String dDateModifiedTimestamp;
					String dServerTimestamp;
					String dUps;
					String dUpped;
					String dDowns;
					String dDowned;
					String dViews;
					String dTarget;
					String dParent;
					String dVanity;
					String dIndex;
					// loop through
					for (int i = 0; i < json.length(); i++) {
						JSONObject jsonData = json.getJSONObject(i);
						// get data
						dId = jsonData.getString("id");
						// Preview and video paths come as relative values and are prefixed with
						// the prefix_http string resource.
						dPreview = getActivity().getString(R.string.prefix_http) + jsonData.getString("preview");
						dUrl = getActivity().getString(R.string.prefix_http) + jsonData.getString("url");
						dDuration = jsonData.getString("duration");
						dDateAdded = jsonData.getString("added");
						dUserId = jsonData.getString("user");
						dDateAddedTimestamp = jsonData.getString("addedtimestamp");
						dDateModifiedTimestamp = jsonData.getString("modifiedtimestamp");
						dServerTimestamp = jsonData.getString("servertimestamp");
						dUps = jsonData.getString("ups");
						dUpped = jsonData.getString("upped");
						dDowns = jsonData.getString("downs");
						dDowned = jsonData.getString("downed");
						dViews = jsonData.getString("views");
						dTarget = jsonData.getString("target");
						dParent = jsonData.getString("parent");
						dVanity = jsonData.getString("vanity");
						dIndex = jsonData.getString("index");
						// set data
						post = new Post();
						post.setId(dId);
						post.setPreview(dPreview);
						post.setUrl(dUrl);
						post.setDuration(dDuration);
						post.setDateAdded(dDateAdded);
						post.setUserId(dUserId);
						post.setDateAddedTimestamp(dDateAddedTimestamp);
						post.setDateModifiedTimestamp(dDateModifiedTimestamp);
						post.setServerTimestamp(dServerTimestamp);
						// org.json's getString returns the text "null" for a JSON null, so each
						// count falls back to 0 in that case; other non-numeric text makes
						// parseInt throw and ends parsing of the whole page.
						if (!dUps.equals("null")) post.setUps(Integer.parseInt(dUps));
						else post.setUps(0);
						if (!dUpped.equals("null")) post.setUpped(Integer.parseInt(dUpped));
						else post.setUpped(0);
						if (!dDowns.equals("null")) post.setDowns(Integer.parseInt(dDowns));
						else post.setDowns(0);
						if (!dDowned.equals("null")) post.setDowned(Integer.parseInt(dDowned));
						else post.setDowned(0);
						if (!dViews.equals("null")) post.setViews(Integer.parseInt(dViews));
						else post.setViews(0);
						post.setTarget(dTarget);
						// Parent stays unset when the server sends null.
						if (!dParent.equals("null")) post.setParentId(dParent);
						post.setVanity(dVanity);
						post.setIndex(dIndex);
						// add item
						if (!hasItem(post)) {
							// Duplicates are checked by id against everything already listed, so
							// overlapping pages add each comment only once.
							mPosts.add(post);
						}
					}
					// refresh complete
					mPullListView.onRefreshComplete();
					// notify adapter
					mAdapter.notifyDataSetChanged();
					// hide loading
					mProgressBar.setVisibility(View.INVISIBLE);
					// check if empty
					if (mAdapter.getCount() == 0) {
						// The empty layout is only shown, never hidden, here; onPreExecute of the
						// next fetch hides it again.
						layEmpty.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				// Parse failures, including the empty result after a failed connection, still stop
				// the refresh spinner and hide the progress bar, so the list does not stay in a
				// loading state.
				Log.e(TAG, "Error parsing data " + e.toString());
				if (isAdded()) {
					mPullListView.onRefreshComplete();
					mProgressBar.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	/**
	 * Loads one author by id into mUsers and then rebinds the on-screen rows written by that
	 * author. Several tasks for the same id can be started by updateHolder, and the two getUser
	 * checks keep the cache to one entry per id.
	 */
	class UserFetcher extends AsyncTask<Integer, String, Void> {
		InputStream is = null;
		String result = "";
		String mApiBase;
		String mUserId;
		
		public UserFetcher(String base, String id) {
			mApiBase = base;
			mUserId = id;
		}

		/**
		 * If the author is already cached when the task starts, it cancels itself; AsyncTask then
		 * calls onCancelled instead of onPostExecute, so nothing is parsed.
		 */
		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Integer... params) {
			// check if user exists
			if (getUser(mUserId) == null) {
				// The request path is base + id + "/" + password + "/u/i/" + user id.
				String apiCall = mApiBase + mAccountId + "/" + mAccountPass;
				apiCall += "/u/i/" + mUserId;
				Log.e(TAG, "API Call  " + hidePassword(apiCall, mAccountPass));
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
				// Cancelled tasks skip onPostExecute, so a cached author is never added twice by a
				// task that finds it here.
				cancel(true);
			}
			return null;
		}

		/**
		 * Runs on the main thread; only here is a parsed author added to mUsers.
		 */
		@Override
		protected void onPostExecute(Void v) {
			// The parse and cache update are skipped once the fragment is detached.
			if (isAdded()) {
				try {
					// re-check existing user
					if (getUser(mUserId) == null) {
						// get json main object
						JSONObject jsonResponse = new JSONObject(result);
						// get json data object
						JSONObject jsonData = jsonResponse.getJSONObject("user");
						// parse data
						final User user = new User();
						String dId;
						String dName;
						String dFirstName;
						String dLastName;
						String dAvatar;
						String dVanity;
						String dEmail;
						if (jsonData != null) {
							// get data
							dId = jsonData.getString("id");
							dName = jsonData.getString("name");
							dFirstName = jsonData.getString("firstname");
							dLastName = jsonData.getString("lastname");
							dAvatar = getActivity().getString(R.string.prefix_http) + jsonData.getString("avatar");
							dVanity = jsonData.getString("vanity");
							dEmail = jsonData.getString("email");
							// set item data
							user.setId(dId);
							// Fields the server sends as JSON null (read as the text "null") are
							// left unset on the User.
							if (!dName.equals("null")) user.setName(dName);
							if (!dFirstName.equals("null")) user.setFirstName(dFirstName);
							if (!dLastName.equals("null")) user.setLastName(dLastName);
							// check if default avatar is used
							if (!dAvatar.equals(getActivity().getString(R.string.prefix_http) + getActivity().getString(R.string.default_avatar))) {
								// An avatar path equal to the server's default avatar is not
								// stored, so the row keeps showing the bundled default image
								// instead of downloading one.
								user.setAvatar(dAvatar);
							}
							user.setVanity(dVanity);
							user.setEmail(dEmail);
							// add item
							mUsers.add(user);
							// Posted to the list view's queue, so it runs after this method
							// returns and after the notifyDataSetChanged below. It rebinds only
							// visible rows of this author, through refreshItem.
							mListView.post(new Runnable() {
								@Override
								public void run() {
									// Every post by this author is checked, since one author can
									// have several comments on screen.
									for (int i = 0; i < mPosts.size(); i++) {
										if (isAdded() && mPosts.get(i).getUserId().equals(user.getId())) {
											mAdapter.refreshItem(i);
										}
									}
								}
							});
							// notify adapter
							mAdapter.notifyDataSetChanged();
						}   
					} else {
						// A second task for the same id finishing after the first one finds the
						// author cached and stops here.
						cancel(true);
					}
				} catch (Exception e) {
					Log.e(TAG, "Error parsing data " + e.toString());
				}
			}
		}
	}
	
	/**
	 * Fetches the commented post itself when the caller passed no count or target. It fills mPost,
	 * may set mHubId, and calls populateParentPost to update the header and the record icon.
	 */
	class ParentPostFetcher extends AsyncTask<String, String, Void> {
		InputStream is = null;
		String result = "";
		String baseApiUrl;
		
		public ParentPostFetcher(String baseApiUrl) {
			this.baseApiUrl = baseApiUrl;
		}

		/**
		 * Uses the api5_base URL passed to the constructor with the path id/password/post/postId.
		 */
		@Override
		protected Void doInBackground(String... params) {
			// get data from server
			// prepare the query
			String url_select = baseApiUrl + mAccountId + "/" + mAccountPass + "/post/" + mPostId;
			// Only the masked form of the request URL is logged.
			Log.e(TAG, "API Call  " + hidePassword(url_select, mAccountPass));
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url_select);
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();
			} catch (Exception e) {
				Log.e(TAG, "Error in http connection " + e.toString());
			}
			// convert response to string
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

		/**
		 * Runs on the main thread; a missing "post" array or field makes the JSON calls throw,
		 * which is logged, and populateParentPost is not called.
		 */
		@Override
		protected void onPostExecute(Void v) {
			try {
				if (isAdded()) {
					// get json main object
					JSONObject jsonResponse = new JSONObject(result);
					// get json data array
					JSONArray json = jsonResponse.getJSONArray("post");
					
					// getJSONArray throws rather than returning null, so this test is always true;
					// the first element is taken as the post.
					if (json != null) {
						// parse data
						String dId;
						String dPreview;
						String dUrl;
						String dDuration;
						String dDateAdded;
						String dUserId;
						String dHub;
						String dDateAddedTimestamp;
						String dDateModifiedTimestamp;
						String dServerTimestamp;
						String dUps;
						String dUpped;
						String dDowns;
						String dDowned;
						String dComments;
						String dTarget;
						String dParent;
						String dVanity;
						String dViews;
						String dIndex;
						// get data
						JSONObject jsonData = json.getJSONObject(0);
						// get data
						dId = jsonData.getString("id");
						// The same prefix_http resource is added in front of the preview and video
						// paths as in PostFetcher.
						dPreview = getActivity().getString(R.string.prefix_http) + jsonData.getString("preview");
						dUrl = getActivity().getString(R.string.prefix_http) + jsonData.getString("url");
						dDuration = jsonData.getString("duration");
						dDateAdded = jsonData.getString("added");
						dUserId = jsonData.getString("user");
						dHub = jsonData.getString("hub");
						dDateAddedTimestamp = jsonData.getString("addedtimestamp");
						dDateModifiedTimestamp = jsonData.getString("modifiedtimestamp");
						dServerTimestamp = jsonData.getString("servertimestamp");
						dUps = jsonData.getString("ups");
						dUpped = jsonData.getString("upped");
						dDowns = jsonData.getString("downs");
						dDowned = jsonData.getString("downed");
						dComments = jsonData.getString("comments");
						dTarget = jsonData.getString("target");
						dParent = jsonData.getString("parent");
						dVanity = jsonData.getString("vanity");
						dViews = jsonData.getString("views");
						dIndex = jsonData.getString("index");
						// set data
						mPost = new Post();
						mPost.setId(dId);
						mPost.setPreview(dPreview);
						mPost.setUrl(dUrl);
						mPost.setDuration(dDuration);
						mPost.setDateAdded(dDateAdded);
						mPost.setUserId(dUserId);
						// A hub read here replaces mHubId, so the camera intents built afterwards
						// send "extra_hub" instead of "extra_target".
						if (!dHub.equals("null")) {
							mPost.setHub(dHub);
							mHubId = dHub;
						}
						mPost.setDateAddedTimestamp(dDateAddedTimestamp);
						mPost.setDateModifiedTimestamp(dDateModifiedTimestamp);
						mPost.setServerTimestamp(dServerTimestamp);
						if (!dUps.equals("null")) mPost.setUps(Integer.parseInt(dUps));
						else mPost.setUps(0);
						if (!dUpped.equals("null")) mPost.setUpped(Integer.parseInt(dUpped));
						else mPost.setUpped(0);
						if (!dDowns.equals("null")) mPost.setDowns(Integer.parseInt(dDowns));
						else mPost.setDowns(0);
						if (!dDowned.equals("null")) mPost.setDowned(Integer.parseInt(dDowned));
						else mPost.setDowned(0);
						// The parent's comment count becomes the fragment-wide count shown in the
						// header and in each row's "/total" label.
						if (!dComments.equals("null")) mPost.setComments(Integer.parseInt(dComments));
						else mPost.setComments(0);
						mPost.setTarget(dTarget);
						if (!dParent.equals("null")) mPost.setParentId(dParent);
						mPost.setVanity(dVanity);
						// Unlike the other counts, views is parsed without the "null" check, so a
						// JSON null here throws and skips populateParentPost.
						mPost.setViews(Integer.parseInt(dViews));
						mPost.setIndex(dIndex);
					}
					// populate the layout with main post data
					populateParentPost();
				}
			} catch (Exception e) {
				Log.e(TAG, "Error parsing data " + e.toString());
			}
		}
	}
	
	/**
	 * Sends a rating for one post, then refetches that post through SinglePostFetcher so the row
	 * shows the server's new rating and upped state.
	 */
	class PostRateUp extends AsyncTask<String, String, Void> {
		InputStream is = null;
		String result = "";
		String baseApiUrl;
		String targetPost;
		/**
		 * Set in the background thread and read in onPostExecute, which AsyncTask runs after
		 * doInBackground returns.
		 */
		Boolean success = false;
		PostAdapter.ViewHolder holder;
		
		public PostRateUp(String baseApiUrl, String targetPost, PostAdapter.ViewHolder holder) {
			this.baseApiUrl = baseApiUrl;
			this.targetPost = targetPost;
			this.holder = holder;
		}
		
		@Override
		protected Void doInBackground(String... params) {
			// The path layout differs from the unrate call: base + "up/" + post id + "/" + account
			// id + "/" + password.
			String urlQuery = baseApiUrl + "up/" + targetPost + "/" + mAccountId + "/" + mAccountPass;
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(urlQuery);
			try {
				Log.e(TAG, "RateUp " + hidePassword(urlQuery, mAccountPass));
				HttpResponse response = httpClient.execute(httpGet);
				// success becomes true as soon as execute returns a response, whatever its status
				// code; it drops back to false only if reading or closing the body fails.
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
			// The refetch runs only when the request went through and the fragment is still
			// attached.
			if (isAdded() && success) {
				new SinglePostFetcher(getActivity().getString(R.string.api2_base), targetPost, holder).execute();
			}
		}
	}
	
	/**
	 * Removes this account's rating from one post and then refetches the post with
	 * SinglePostFetcher, just like PostRateUp.
	 */
	class PostUnRate extends AsyncTask<String, String, Void> {
		InputStream is = null;
		String result = "";
		String baseApiUrl;
		String targetPost;
		Boolean success = false;
		PostAdapter.ViewHolder holder;

		public PostUnRate(String baseApiUrl, String targetPost, PostAdapter.ViewHolder holder) {
			this.baseApiUrl = baseApiUrl;
			this.targetPost = targetPost;
			this.holder = holder;
		}

		@Override
		protected Void doInBackground(String... params) {
			// The unrate endpoint takes no "up/" segment: base + post id + "/" + account id + "/"
			// + password.
			String urlQuery = baseApiUrl + targetPost + "/" + mAccountId + "/" + mAccountPass;
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(urlQuery);
			try {
				Log.e(TAG, "UnRate " + hidePassword(urlQuery, mAccountPass));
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
			// Refetches the post only after a request that went through, while the fragment is
			// still attached.
			if (isAdded() && success) {
				new SinglePostFetcher(getActivity().getString(R.string.api2_base), targetPost, holder).execute();
			}
		}
	}
	
	/**
	 * Reloads a single post by id after a rating change and hands it to PostAdapter.updateItem
	 * together with the holder that started the change.
	 */
	class SinglePostFetcher extends AsyncTask<String, String, Void> {
		InputStream is = null;
		String result = "";
		String baseApiUrl;
		String targetPost;
		Post post;
		PostAdapter.ViewHolder holder;
		
		public SinglePostFetcher(String baseApiUrl, String targetPost, PostAdapter.ViewHolder holder) {
			this.baseApiUrl = baseApiUrl;
			this.targetPost = targetPost;
			this.holder = holder;
		}

		@Override
		protected Void doInBackground(String... params) {
			// get data from server
			// prepare the query
			String url_select = baseApiUrl + mAccountId + "/" + mAccountPass + "/post/" + targetPost;
			// The same masked logging as the other fetchers, with path id/password/post/postId
			// against api2_base.
			Log.e(TAG, "API Call  " + hidePassword(url_select, mAccountPass));
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url_select);
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();
			} catch (Exception e) {
				Log.e(TAG, "Error in http connection " + e.toString());
			}
			// convert response to string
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

		/**
		 * Parse errors are only logged, so the row keeps its old rating and star until some later
		 * bind.
		 */
		@Override
		protected void onPostExecute(Void v) {
			try {
				if (isAdded()) {
					// get json main object
					JSONObject jsonResponse = new JSONObject(result);
					// get json data array
					JSONArray json = jsonResponse.getJSONArray("post");
					
					// Always true, since getJSONArray throws instead of returning null; only the
					// first array element is read.
					if (json != null) {
						// parse data
						String dId;
						String dPreview;
						String dUrl;
						String dDuration;
						String dDateAdded;
						String dUserId;
						String dDateAddedTimestamp;
						String dDateModifiedTimestamp;
						String dServerTimestamp;
						String dUps;
						String dUpped;
						String dDowns;
						String dDowned;
						String dComments;
						String dTarget;
						String dParent;
						String dVanity;
						String dViews;
						String dIndex;
						// get data
						JSONObject jsonData = json.getJSONObject(0);
						// get data
						dId = jsonData.getString("id");
						dPreview = getActivity().getString(R.string.prefix_http) + jsonData.getString("preview");
						dUrl = getActivity().getString(R.string.prefix_http) + jsonData.getString("url");
						dDuration = jsonData.getString("duration");
						dDateAdded = jsonData.getString("added");
						dUserId = jsonData.getString("user");
						dDateAddedTimestamp = jsonData.getString("addedtimestamp");
						dDateModifiedTimestamp = jsonData.getString("modifiedtimestamp");
						dServerTimestamp = jsonData.getString("servertimestamp");
						dUps = jsonData.getString("ups");
						dUpped = jsonData.getString("upped");
						dDowns = jsonData.getString("downs");
						dDowned = jsonData.getString("downed");
						dComments = jsonData.getString("comments");
						dTarget = jsonData.getString("target");
						dParent = jsonData.getString("parent");
						dVanity = jsonData.getString("vanity");
						dViews = jsonData.getString("views");
						dIndex = jsonData.getString("index");
						// set data
						post = new Post();
						post.setId(dId);
						post.setPreview(dPreview);
						post.setUrl(dUrl);
						post.setDuration(dDuration);
						post.setDateAdded(dDateAdded);
						post.setUserId(dUserId);
						post.setDateAddedTimestamp(dDateAddedTimestamp);
						post.setDateModifiedTimestamp(dDateModifiedTimestamp);
						post.setServerTimestamp(dServerTimestamp);
						if (!dUps.equals("null")) post.setUps(Integer.parseInt(dUps));
						else post.setUps(0);
						if (!dUpped.equals("null")) post.setUpped(Integer.parseInt(dUpped));
						else post.setUpped(0);
						if (!dDowns.equals("null")) post.setDowns(Integer.parseInt(dDowns));
						else post.setDowns(0);
						if (!dDowned.equals("null")) post.setDowned(Integer.parseInt(dDowned));
						else post.setDowned(0);
						if (!dComments.equals("null")) post.setComments(Integer.parseInt(dComments));
						else post.setComments(0);
						post.setTarget(dTarget);
						if (!dParent.equals("null")) post.setParentId(dParent);
						post.setVanity(dVanity);
						post.setViews(Integer.parseInt(dViews));
						post.setIndex(dIndex);
					}
					// updateItem matches by id, so a refetched post that is no longer in mPosts,
					// for example after a refresh, changes nothing.
					Log.e(TAG, "Post Fetched");
					// update item
					mAdapter.updateItem(post, holder);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error parsing data " + e.toString());
			}
		}
	}
}
