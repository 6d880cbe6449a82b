/*
 * Shows a profile screen for either a server-side user, found by id, email or vanity name, or a
 * device contact, and lets the viewer follow, block, unblock, message, invite or edit. onCreate
 * reads identifiers from the launching intent and from the first account of the sync type, binds
 * views and opens the posts tab; onResume then starts a UserFetcher or loads the contact. The
 * nested AsyncTasks build HTTP GET URLs from the account name and password, read the body on a
 * worker thread, parse JSON in onPostExecute, write into the shared mUser and call populateUser to
 * redraw. The identifier fields mUserId, mEmail, mVanity and mContactId are shared by all of these
 * and are passed to the tab fragments through selectTab and populateContainer.
 */
package co.dravilor.app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.dravilor.app.Contact;
import co.dravilor.app.ContactFetcher;
import co.dravilor.app.R;
import co.dravilor.app.User;

import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileActivity extends Activity {
	
	/**
	 * Log tag for every message this activity writes, including the masked API URLs and the raw
	 * server responses.
	 */
	private static final String TAG = "ProfileActivity";
	
	/**
	 * Intent extra keys that callers use to say whose profile to show; any subset may be present,
	 * and onCreate reads each one that is.
	 */
	public static final String EXTRA_USER         = "extra_user";
	public static final String EXTRA_EMAIL        = "extra_email";
	public static final String EXTRA_PROFILE      = "extra_profile";
	public static final String EXTRA_VANITY       = "extra_vanity";
	public static final String EXTRA_CONTACT      = "extra_contact";
	
	/**
	 * Static, so it is shared by every instance in the process. onCreate sets it from the first
	 * sync account, and populateUser compares it with the fetched email to detect the viewer's own
	 * profile. If no account exists, onCreate leaves it as it was, so a value set by an earlier
	 * instance stays.
	 */
	public static String mAccountId;
	private Account mAccount;
	/**
	 * Account password read in onCreate and placed as a path segment in every authenticated API
	 * URL; redact masks it before those URLs are logged.
	 */
	private String mAccountPass;
	
	/**
	 * Identifiers of the profile being shown, where null means unknown. They come from the intent,
	 * and populateUser later overwrites the last three with non-empty server values.
	 */
	public String mContactId;
	public String mUserId;
	public String mEmail;
	public String mVanity;
	
	/**
	 * Created up front so populateUser and the click listeners can call getters before any fetch
	 * has finished; the code treats an empty string from these getters as "not set".
	 */
	public User mUser = new User();
	public Contact mContact = new Contact();
	
	private ImageView imgAvatar;
	private ImageView imgLoading;
	private ImageView imgLoadingBlock;
	private TextView txtName;
	private TextView txtDescription;
	
	private ImageView btnAvatar;
	private ImageView btnName;
	private ImageView btnFollow;
	private ImageView btnFollowing;
	private ImageView btnMessage;
	private ImageView btnInvite;
	private ImageView btnEdit;
	private ImageView btnBlock;
	private ImageView btnUnblock;
	
	private TextView txtCountPosts;
	private TextView lblPosts;
	private TextView txtCountFollowing;
	private TextView lblFollowing;
	private TextView txtCountFollowers;
	private TextView lblFollowers;
	
	private LinearLayout mTabs;
	private LinearLayout mTabPosts;
	private LinearLayout mTabFollowing;
	private LinearLayout mTabFollowers;
	/**
	 * Name of the selected tab: "posts", "following" or "followers" from selectTab, or
	 * "profile_messages" set by populateContact.
	 */
	private String mCurrentTab;
	
	/**
	 * Set by checkCameraSupport in onCreate; when false the message button gets no click listener
	 * at all.
	 */
	private boolean mCameraSupported = false;
	
	/**
	 * Built by initImageLoader and used for every avatar shown through mImageLoader.
	 */
	private DisplayImageOptions mAvatarDisplayOptions;
	protected ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * Fragment that populateContainer puts into R.id.container; selectTab and populateContact each
	 * replace it with a new instance.
	 */
	private Fragment mCurrentFragment;
	
    @Override
    public void onStart() {
        super.onStart();
        // Analytics activity tracking; this start call is paired with the stop call in onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }
	
    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The first account of this type is used when several exist. Without one, mAccount and
        // mAccountPass stay null, so later requests use the public "p/" path and follow, block and
        // unblock send nothing.
        if (AccountManager.get(this).getAccountsByType("co.dravilor.app.sync").length > 0) {
	        mAccount = AccountManager.get(this).getAccountsByType("co.dravilor.app.sync")[0];
	        mAccountId = mAccount.name;
	        mAccountPass = AccountManager.get(this).getPassword(mAccount);
        }
        
        ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setTitle("");
		actionBar.hide();
        
		// For a VIEW intent the second path segment becomes the vanity name: a path of /u/alice
		// gives segments [u, alice] and mVanity "alice". A path with fewer than two segments sets
		// nothing.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			Uri uri = getIntent().getData();
			List<String> segs = uri.getPathSegments();
			if (segs.size() > 1) {
				mVanity = segs.get(1);
			}
 		}
		
        // Extras are read after the URI, so EXTRA_VANITY overrides a vanity taken from the URI.
        // EXTRA_EMAIL is read after EXTRA_PROFILE and wins when both are given.
        if (getIntent().hasExtra(EXTRA_PROFILE)) {
        	mEmail = getIntent().getStringExtra(EXTRA_PROFILE);
        }
        if (getIntent().hasExtra(EXTRA_USER)) {
        	mUserId = getIntent().getStringExtra(EXTRA_USER);
        }
        if (getIntent().hasExtra(EXTRA_EMAIL)) {
        	mEmail = getIntent().getStringExtra(EXTRA_EMAIL);
        }
        if (getIntent().hasExtra(EXTRA_VANITY)) {
        	mVanity = getIntent().getStringExtra(EXTRA_VANITY);
        }
        if (getIntent().hasExtra(EXTRA_CONTACT)) {
        	mContactId = getIntent().getStringExtra(EXTRA_CONTACT);
        }
        
        Log.e(TAG, "ProfileActivity Vanity " + mVanity);
        
        // The display options must exist before populateUser or populateContact call displayImage
        // with them.
        initImageLoader();
        
        // The layout must be inflated before the findViewById calls below; the screen is then
        // locked to portrait.
        setContentView(R.layout.activity_profile);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        imgAvatar        = (ImageView) findViewById(R.id.avatar);
        btnAvatar        = (ImageView) findViewById(R.id.bt_avatar);
        txtName          = (TextView)  findViewById(R.id.user_name);
        btnName          = (ImageView) findViewById(R.id.bt_name);
        txtDescription   = (TextView)  findViewById(R.id.user_description);
        imgLoading       = (ImageView) findViewById(R.id.loading);
        btnFollow        = (ImageView) findViewById(R.id.follow);
        btnFollowing     = (ImageView) findViewById(R.id.following);
        btnMessage       = (ImageView) findViewById(R.id.message);
        btnInvite        = (ImageView) findViewById(R.id.invite);
        btnEdit          = (ImageView) findViewById(R.id.edit);
        imgLoadingBlock  = (ImageView) findViewById(R.id.loadingBlock);
        btnBlock         = (ImageView) findViewById(R.id.block);
        btnUnblock       = (ImageView) findViewById(R.id.unblock);
        mTabs            = (LinearLayout) findViewById(R.id.tabs);
        mTabPosts        = (LinearLayout) findViewById(R.id.bt_posts);
        mTabFollowing    = (LinearLayout) findViewById(R.id.bt_following);
        mTabFollowers    = (LinearLayout) findViewById(R.id.bt_followers);
        txtCountPosts    = (TextView) findViewById(R.id.posts_count);
        lblPosts         = (TextView) findViewById(R.id.posts_label);
        txtCountFollowing = (TextView) findViewById(R.id.following_count);
        lblFollowing     = (TextView) findViewById(R.id.following_label);
        txtCountFollowers = (TextView) findViewById(R.id.followers_count);
        lblFollowers     = (TextView) findViewById(R.id.followers_label);
        
        // initTabs needs the tab views found above. It opens the posts tab at once, using only the
        // identifiers known from the intent at this point.
        initTabs();
        
        btnAvatar.setOnClickListener(new OnClickListener() {
        	@SuppressLint("NewApi")
			public void onClick(View v) {
        		// The full-size viewer opens only when an avatar URL is set; the URL is passed
        		// under "extra_url".
        		if (!mUser.getAvatar().equals("")) {
		            Intent intent = new Intent(v.getContext(), FullImageActivity.class);
		        	intent.putExtra("extra_url", mUser.getAvatar());
		        	startActivity(intent);
        		}
            }
        });
        
		// Must run before the mCameraSupported check just below, which decides whether the message
		// button responds.
		checkCameraSupport(this);
		
		if (mCameraSupported) {
			btnMessage.setOnClickListener(new OnClickListener() {
	        	@SuppressLint("NewApi")
				public void onClick(View v) {
		            // Exactly one recipient is chosen, in priority order: user id, contact id,
		            // email, vanity. Each choice uses a different extra key; when all four are
		            // null the camera starts with only "extra_target".
		            ArrayList<String> params = new ArrayList<String>();
		            Intent intent = new Intent(v.getContext(),CameraActivity.class);
		        	intent.putExtra("extra_target","direct");
		        	if (mUserId != null) {
		        		params.add(mUserId);
		        		intent.putStringArrayListExtra("extra_post_users", params);
		        	} else if (mContactId != null) {
		        		params.add(mContactId);
		        		intent.putStringArrayListExtra("extra_post_contacts", params);
		        	} else if (mEmail != null) {
		        		params.add(mEmail);
		        		intent.putStringArrayListExtra("extra_post_emails", params);
		        	} else if (mVanity != null) {
		        		params.add(mVanity);
		        		intent.putStringArrayListExtra("extra_post_vanities", params);
		        	}
		        	startActivity(intent);
	            }
	        });
		}
		
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu resource, so the options menu has no items.
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // onResume runs on each return to the foreground, so the profile is fetched again each
        // time, for example after EditProfileActivity closes. The server lookup wins whenever any
        // of the three server identifiers is known; the device contact is loaded only when none
        // is. The contact fetch is a direct call on the main thread.
        if (mUserId != null || mEmail != null || mVanity != null) {
	        // Lookup and follow use the api2 base resource, while block and unblock use api4.
	        UserFetcher fetcher = new UserFetcher(getString(R.string.api2_base));
			fetcher.execute();
        } else if (mContactId != null) {
        	mContact = new ContactFetcher(this).fetch(mContactId);
        	populateContact();
        }
    }
    
    @Override
    public void onPause() {
    	super.onPause();
        // Asks for a garbage collection on pause and again in onDestroy.
        System.gc();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
        System.gc();
    }
    
    private void initImageLoader() {
		// Shows the default avatar while loading and for an empty URI, and the error avatar on
		// failure. Results are cached in memory and on disk and fade in over 300 ms. Resetting the
		// view first keeps a previous avatar from showing while a new one loads.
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
    
    private void initTabs() {
        // Set before selectTab runs, so the comparison in selectTab sees equal values on this
        // first call.
        mCurrentTab = "posts";
        selectTab(mCurrentTab);
        mTabPosts.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
            	selectTab("posts");
            }
        });
        mTabFollowing.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		selectTab("following");
            }
        });
        mTabFollowers.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		selectTab("followers");
            }
        });
    }
    
    /**
     * Paints all three tabs gray; selectTab then paints only the chosen tab red.
     */
    private void clearTabStates() {
    	mTabPosts.setBackgroundResource(R.drawable.bt_tab_top_gray);
    	txtCountPosts.setTextColor(getResources().getColorStateList(R.color.bt_tab_gray));
        lblPosts.setTextColor(getResources().getColorStateList(R.color.bt_tab_gray));
    	mTabFollowing.setBackgroundResource(R.drawable.bt_tab_top_gray);
    	txtCountFollowing.setTextColor(getResources().getColorStateList(R.color.bt_tab_gray));
        lblFollowing.setTextColor(getResources().getColorStateList(R.color.bt_tab_gray));
    	mTabFollowers.setBackgroundResource(R.drawable.bt_tab_top_gray);
    	txtCountFollowers.setTextColor(getResources().getColorStateList(R.color.bt_tab_gray));
        lblFollowers.setTextColor(getResources().getColorStateList(R.color.bt_tab_gray));
    }
    
    /**
     * Builds a new fragment for the tag from the identifiers known right now and swaps it into the
     * container. An unknown tag such as "profile_messages" changes nothing. Tapping the tab that
     * is already selected rebuilds and reloads its fragment.
     */
    private void selectTab(String tag) {
    	
    	boolean valid = false;
    	Bundle args   = new Bundle();
    	
    	if (tag.equals("posts")) {
    		valid = true;
    		clearTabStates();
        	mTabPosts.setBackgroundResource(R.drawable.bt_tab_top_red);
        	txtCountPosts.setTextColor(getResources().getColorStateList(R.color.bt_tab_red));
            lblPosts.setTextColor(getResources().getColorStateList(R.color.bt_tab_red));
        	mCurrentFragment = new StreamListFragment();
            // Posts use the "profile_stream" stream and also pass the contact id; the following
            // and followers tabs do not pass it.
            args.putString("stream", "profile_stream");
        	if (mUserId != null) {
            	args.putString("id", mUserId);
            }
            if (mEmail != null) {
            	args.putString("email", mEmail);
            }
            if (mContactId != null) {
            	args.putString("contact", mContactId);
            }
            if (mVanity != null) {
            	args.putString("vanity", mVanity);
            }
            mCurrentFragment.setArguments(args);
    	} else if (tag.equals("following")) {
    		valid = true;
    		clearTabStates();
    		mTabFollowing.setBackgroundResource(R.drawable.bt_tab_top_red);
        	txtCountFollowing.setTextColor(getResources().getColorStateList(R.color.bt_tab_red));
            lblFollowing.setTextColor(getResources().getColorStateList(R.color.bt_tab_red));
            mCurrentFragment = new ProfileContactsListFragment();
    		// Following and followers share one fragment class and are told apart only by the
    		// "type" argument.
    		args.putString("type", "following");
    		if (mUserId != null) {
            	args.putString("id", mUserId);
            }
            if (mEmail != null) {
            	args.putString("email", mEmail);
            }
            if (mVanity != null) {
            	args.putString("vanity", mVanity);
            }
            mCurrentFragment.setArguments(args);
        } else if (tag.equals("followers")) {
        	valid = true;
        	clearTabStates();
        	mTabFollowers.setBackgroundResource(R.drawable.bt_tab_top_red);
        	txtCountFollowers.setTextColor(getResources().getColorStateList(R.color.bt_tab_red));
            lblFollowers.setTextColor(getResources().getColorStateList(R.color.bt_tab_red));
            mCurrentFragment = new ProfileContactsListFragment();
    		args.putString("type", "followers");
    		if (mUserId != null) {
            	args.putString("id", mUserId);
            }
            if (mEmail != null) {
            	args.putString("email", mEmail);
            }
            if (mVanity != null) {
            	args.putString("vanity", mVanity);
            }
            mCurrentFragment.setArguments(args);
        }
    	
    	// populateContainer runs for any valid tag, including one equal to mCurrentTab, which is
    	// how reselecting a tab reloads it.
    	if (valid) {
    		if (!mCurrentTab.equals(tag)) {
    	        mCurrentTab = tag;
    	    }
    			
    	    populateContainer();
    	}
    }
    
    private void checkCameraSupport(Context context) {
		// The camera counts as available when either a back or a front camera feature is reported.
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && 
			!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			mCameraSupported = false;
		} else {
			mCameraSupported = true;
		}
	}
	
	/**
	 * Redraws the header from mUser and is called at the end of each task's onPostExecute. The
	 * visibility blocks run in order and later ones override earlier ones: follow state first,
	 * then blocked state, then the own-profile check. It ends by copying server identifiers back
	 * into the activity fields.
	 */
	public void populateUser() {
		
		mTabs.setVisibility(View.VISIBLE);
		
		// Falls back to the vanity name when no display name is set; the description line below
		// also shows the vanity.
		if (!mUser.getName().equals("")) {
			txtName.setText(mUser.getName());
		} else {
			txtName.setText(mUser.getVanity());
		}
		
		txtDescription.setText(mUser.getVanity());
		
		txtCountPosts.setText(String.valueOf(mUser.getCountPosts()));
		
		txtCountFollowing.setText(String.valueOf(mUser.getCountFollowing()));
		
		txtCountFollowers.setText(String.valueOf(mUser.getCountFollowers()));
		
		// The about button appears only when about text exists. The dialog receives the user id as
		// an argument and uses that id as its fragment tag.
		if (!mUser.getAbout().equals("")) {
			btnName.setVisibility(View.VISIBLE);
			btnName.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
	            	FragmentManager fm = getFragmentManager();
	    			ProfileAboutFragment dialog = new ProfileAboutFragment();
	    			Bundle args = new Bundle();
	    			args.putString("id", mUser.getId());
	    			dialog.setArguments(args);
	    			dialog.show(fm, mUser.getId());
	            }
	        });
		} else {
			btnName.setVisibility(View.INVISIBLE);
		}
		
		mImageLoader.displayImage(mUser.getAvatar(), imgAvatar, mAvatarDisplayOptions);
		
		// An empty follow state means the relation is unknown, for example after a public "p/"
		// lookup whose response has no "following" field. In that case the loading image stays
		// visible and the action buttons stay hidden.
		if (!mUser.getFollowing().equals("")) {
			
			imgLoading.setVisibility(View.INVISIBLE);
			btnMessage.setVisibility(View.VISIBLE);
			btnInvite.setVisibility(View.INVISIBLE);
			btnEdit.setVisibility(View.INVISIBLE);
			// Only "1" counts as following; any other non-empty value, such as "0", shows the
			// Follow button.
			if (mUser.getFollowing().equals("1")) {
				btnFollow.setVisibility(View.INVISIBLE);
				btnFollowing.setVisibility(View.VISIBLE);
			} else {
				btnFollow.setVisibility(View.VISIBLE);
				btnFollowing.setVisibility(View.INVISIBLE);
			}
			
			// Both buttons start the same FollowUser request. The new follow state is taken from
			// the server's reply in FollowUser.onPostExecute.
			btnFollow.setOnClickListener(new OnClickListener() {
	        	@SuppressLint("NewApi")
				public void onClick(View v) {
		            FollowUser follow = new FollowUser(getString(R.string.api2_base));
		    		follow.execute();
	            }
	        });
	        
			btnFollowing.setOnClickListener(new OnClickListener() {
	        	@SuppressLint("NewApi")
				public void onClick(View v) {
		            FollowUser follow = new FollowUser(getString(R.string.api2_base));
		    		follow.execute();
	            }
	        });
			
		} else {
			imgLoading.setVisibility(View.VISIBLE);
			btnMessage.setVisibility(View.INVISIBLE);
			btnInvite.setVisibility(View.INVISIBLE);
			btnEdit.setVisibility(View.INVISIBLE);
			btnFollow.setVisibility(View.INVISIBLE);
			btnFollowing.setVisibility(View.INVISIBLE);
		}
		
		// A blocked value above zero shows Unblock, hides both follow buttons and keeps Message
		// visible, overriding the follow block above. With 0, the Block button is shown instead.
		if (mUser.blocked > 0) {
			imgLoadingBlock.setVisibility(View.INVISIBLE);
			btnBlock.setVisibility(View.INVISIBLE);
			btnUnblock.setVisibility(View.VISIBLE);
			
			imgLoading.setVisibility(View.INVISIBLE);
			btnMessage.setVisibility(View.VISIBLE);
			btnInvite.setVisibility(View.INVISIBLE);
			btnEdit.setVisibility(View.INVISIBLE);
			btnFollow.setVisibility(View.INVISIBLE);
			btnFollowing.setVisibility(View.INVISIBLE);
		} else {
			imgLoadingBlock.setVisibility(View.INVISIBLE);
			btnBlock.setVisibility(View.VISIBLE);
			btnUnblock.setVisibility(View.INVISIBLE);
		}
		
		// The profile counts as the viewer's own when the fetched email equals the account name.
		// That hides every action except Edit. When mAccountId is null, equals returns false.
		if (mUser.getEmail().equals(mAccountId)) {
			imgLoading.setVisibility(View.INVISIBLE);
			btnMessage.setVisibility(View.INVISIBLE);
			btnInvite.setVisibility(View.INVISIBLE);
			btnEdit.setVisibility(View.VISIBLE);
			btnFollow.setVisibility(View.INVISIBLE);
			btnFollowing.setVisibility(View.INVISIBLE);
			btnBlock.setVisibility(View.INVISIBLE);
			btnUnblock.setVisibility(View.INVISIBLE);
			
			btnEdit.setOnClickListener(new OnClickListener() {
	        	@SuppressLint("NewApi")
				public void onClick(View v) {
		            Intent intent = new Intent(v.getContext(),EditProfileActivity.class);
		        	startActivity(intent);
	            }
	        });
		} else {
			// Block and unblock handlers are attached only on other users' profiles; the buttons
			// themselves were shown or hidden by the blocked check above.
			btnBlock.setOnClickListener(new OnClickListener() {
	        	@SuppressLint("NewApi")
				public void onClick(View v) {
		            blockUser();
	            }
	        });
			
			btnUnblock.setOnClickListener(new OnClickListener() {
	        	@SuppressLint("NewApi")
				public void onClick(View v) {
		            unblockUser();
	            }
	        });
		}
		
		// Copies server identifiers back so later tab selections and tasks use them. An empty
		// server value does not clear an identifier that is already known.
		if (!mUser.getId().equals("")) {
			mUserId = mUser.getId();
		}
		if (!mUser.getEmail().equals("")) {
			mEmail = mUser.getEmail();
		}
		if (!mUser.getVanity().equals("")) {
			mVanity = mUser.getVanity();
		}
		
	}
	
	/**
	 * Shows a device contact with the tab bar hidden and only the Invite action. It then starts
	 * one server lookup for each of the contact's email addresses. Finally it puts a
	 * "profile_messages" stream into the container.
	 */
	public void populateContact() {
		
		mTabs.setVisibility(View.INVISIBLE);
		
		txtName.setText(mContact.name);
		
		mImageLoader.displayImage(mContact.photo, imgAvatar, mAvatarDisplayOptions);
		
		// Emails take priority over numbers; a phone number is shown only when the email list is
		// empty. If the first email is blank, the description stays unchanged even when numbers
		// exist.
		if (!mContact.emails.isEmpty()) {
			if (mContact.emails.get(0) != null && !mContact.emails.get(0).address.equals("")) {
				txtDescription.setText(mContact.emails.get(0).address);
			}
		} else if (!mContact.numbers.isEmpty()) {
			if (mContact.numbers.get(0) != null && !mContact.numbers.get(0).number.equals("")) {
				txtDescription.setText(mContact.numbers.get(0).number);
			}
		}
		
		imgLoading.setVisibility(View.INVISIBLE);
		btnFollow.setVisibility(View.INVISIBLE);
		btnFollowing.setVisibility(View.INVISIBLE);
		btnMessage.setVisibility(View.INVISIBLE);
		btnInvite.setVisibility(View.VISIBLE);
		btnEdit.setVisibility(View.INVISIBLE);
		
		btnInvite.setOnClickListener(new OnClickListener() {
        	@SuppressLint("NewApi")
			public void onClick(View v) {
	            // Invitations follow the same order as the description: an email through a chooser
	            // of apps that handle message/rfc822, otherwise an SMS through an smsto: URI with
	            // the text in "sms_body".
	            if (!mContact.emails.isEmpty()) {
        			if (mContact.emails.get(0) != null && !mContact.emails.get(0).address.equals("")) {
        				Intent intent = new Intent(Intent.ACTION_SEND);
        		        intent.setType("message/rfc822");
        		        
        		        intent.putExtra(Intent.EXTRA_EMAIL,new String[]{mContact.emails.get(0).address});
        		        intent.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.share_app_subject));
        		        intent.putExtra(Intent.EXTRA_TEXT,getResources().getString(R.string.share_app_text)+" "+getResources().getString(R.string.share_app_url));
        		        
        		        startActivity(Intent.createChooser(intent,getResources().getString(R.string.invite)));
        			}
        		} else if (!mContact.numbers.isEmpty()) {
        			if (mContact.numbers.get(0) != null && !mContact.numbers.get(0).number.equals("")) {
        				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+mContact.numbers.get(0).number));
        				intent.putExtra("sms_body", getResources().getString(R.string.share_app_text)+" "+getResources().getString(R.string.share_app_url));
        				startActivity(Intent.createChooser(intent,getResources().getString(R.string.invite)));
        			}
        		}
            }
        });
		
		// The fetchers run asynchronously, so mUser's id is still empty on every pass and one
		// request starts for each address. Each request that succeeds calls populateUser, which
		// switches the header to that user.
		if (!mContact.emails.isEmpty()) {
			for (int i=0; i< mContact.emails.size(); i++) {
				
				if (mUser.getId().equals("")) { // no user found for this contact yet
					UserFetcher fetcher = new UserFetcher(getString(R.string.api2_base),mContact.emails.get(i).address);
					fetcher.execute();
				}
	        }
		}
		
		// The contact stream always gets the contact id, plus whichever server identifiers are
		// already known.
		Bundle args = new Bundle();
		mCurrentFragment = new StreamListFragment();
        args.putString("stream", "profile_messages");
        args.putString("contact", mContactId);
        if (mUserId != null) {
        	args.putString("id", mUserId);
        }
        if (mEmail != null) {
        	args.putString("email", mEmail);
        }
        if (mVanity != null) {
        	args.putString("vanity", mVanity);
        }
        mCurrentFragment.setArguments(args);
        // "profile_messages" is not a tag that selectTab accepts, so a later
        // selectTab(mCurrentTab) from UserFetcher leaves this fragment in place.
        mCurrentTab = "profile_messages";
        
		populateContainer();
		
	}
	
	/**
	 * Replaces whatever fragment the container holds with mCurrentFragment; commit schedules the
	 * change rather than applying it at once.
	 */
	public void populateContainer() {
		FragmentTransaction t = getFragmentManager().beginTransaction();
		t.replace(R.id.container, mCurrentFragment);
		t.commit();
	}
	
	/**
	 * Converts using the horizontal physical dpi divided by the 160 dpi baseline, so 10 dp on a
	 * screen with an xdpi of 320 gives Math.round(10 * 2.0) = 20 px.
	 */
	public int dpToPx(int dp) {
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
	    return Math.round(dp*(metrics.xdpi/DisplayMetrics.DENSITY_DEFAULT));
	}
	
	// Keeps the account password out of logged API calls
	private String redact(String apiCall) {
		if (mAccountPass == null || mAccountPass.isEmpty()) {
			return apiCall;
		}
		return apiCall.replace(mAccountPass, "****");
	}
	
	private static String encodePathSegment(String value) {
		try {
			return URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	public void blockUser() {
		// Asks for confirmation first; only Yes starts BlockUser, and No simply dismisses the
		// dialog.
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.ic_warning_red)
		.setTitle(R.string.dialog_block_title)
		.setMessage(R.string.dialog_block_message)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new BlockUser(getString(R.string.api4_base)).execute();
			}
		})
		.setNegativeButton(R.string.no, null)
		.show();
	}
	
	public void unblockUser() {
		// Mirrors blockUser, with the unblock texts, and only Yes starts UnblockUser.
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.ic_warning_red)
		.setTitle(R.string.dialog_unblock_title)
		.setMessage(R.string.dialog_unblock_message)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new UnblockUser(getString(R.string.api4_base)).execute();
			}
		})
		.setNegativeButton(R.string.no, null)
		.show();
	}
	
	/**
	 * Hides both block buttons behind a spinner, sends the block request for mUserId, stores the
	 * returned blocked flag in mUser and redraws. String.valueOf turns a null mUserId into the
	 * text "null", which is then sent as the id.
	 */
	class BlockUser extends AsyncTask<String, String, Void> {
		
		/**
		 * Hold the response stream and body text between the worker thread and onPostExecute.
		 * result stays "" when no request is made or reading fails; parsing "" then throws, the
		 * catch logs it, and populateUser is not called.
		 */
		InputStream is = null;
		String result = "";
		String mApiBase;
		
	    public BlockUser(String base) {
	      this.mApiBase = base;
	    }

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        imgLoadingBlock.setVisibility(View.VISIBLE);
	        btnBlock.setVisibility(View.INVISIBLE);
	        btnUnblock.setVisibility(View.INVISIBLE);
	    }
	    
	    @Override
	    protected Void doInBackground(String... params) {
	    	
	    	// The request is sent only when both the account name and the password are known.
	    	if (mAccountId != null && mAccountPass != null) {
	    		
	    		String apiCall = mApiBase+mAccountId+"/"+mAccountPass+"/block/"+encodePathSegment(String.valueOf(mUserId));
	        	Log.e(TAG, "API Call  " + redact(apiCall));
		    		
		        HttpClient httpClient = new DefaultHttpClient();
		        HttpGet httpGet = new HttpGet(apiCall);
		
		        try {
		            HttpResponse httpResponse = httpClient.execute(httpGet);
		            HttpEntity httpEntity = httpResponse.getEntity();
		            is = httpEntity.getContent();
		        } catch (Exception e) {
		        	Log.e(TAG, "Error in http connection "+e.toString());
		        }
		
		        try {
		            // Reads the whole body line by line, adding a newline after each line. If the
		            // request failed and is is still null, the resulting exception is caught and
		            // logged here.
		            BufferedReader br = new BufferedReader(new InputStreamReader(is));
		            StringBuilder sb = new StringBuilder();
		
		            String line = null;
		            while ((line = br.readLine()) != null) {
		                sb.append(line + "\n");
		            }
		            is.close();
		            result = sb.toString();
		        	Log.e(TAG, "Server Response: "+ result);
		        }
		        catch(Exception e) {
		        	Log.e(TAG, "Error converting result "+e.toString());
		        }
	    	}

	        return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void v) {
	        //parse JSON data
	        try {
	            // Expects an object shaped like {"contact":{"blocked":"1"}}. A missing key or
	            // non-numeric text throws into the catch; "1" becomes mUser.blocked = 1, and
	            // populateUser then shows Unblock.
	            JSONObject jsonResponse = new JSONObject(result);
	            JSONObject jsonData = jsonResponse.getJSONObject("contact");
	            if (jsonData != null) {
	            	String dBlocked = jsonData.getString("blocked");
	            	
	            	if (dBlocked != null) {
	            		if (mUser != null) {
	            			mUser.blocked = Integer.parseInt(dBlocked);
	            		}
	            	}
            	}
	            // populateUser also restores the block buttons hidden in onPreExecute.
	            populateUser();
	        } catch(Exception e) {
	        	Log.e(TAG, "Error parsing data "+e.toString());
	        }
	        
	    }
	}
	
	/**
	 * Sends the follow request for mUserId, then copies the first entry of the returned contact
	 * array into mUser. Counts, the blocked flag and the about text are not updated from this
	 * reply.
	 */
	class FollowUser extends AsyncTask<String, String, Void> {
		
		InputStream is = null;
		String result = "";
		String mApiBase;
		
	    public FollowUser(String base) {
	      this.mApiBase = base;
	    }

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        
	        // The spinner stays visible and both follow buttons stay hidden until populateUser
	        // runs in onPostExecute.
	        imgLoading.setVisibility(View.VISIBLE);
			btnFollow.setVisibility(View.INVISIBLE);
			btnFollowing.setVisibility(View.INVISIBLE);
	    }
	    
	    @Override
	    protected Void doInBackground(String... params) {
	    	
	    	if (mAccountId != null && mAccountPass != null) {
	    		
	    		// Same URL layout as the block call, but with the "/contact/follow/" path.
	    		String apiCall = mApiBase+mAccountId+"/"+mAccountPass+"/contact/follow/"+encodePathSegment(String.valueOf(mUserId));
	        	Log.e(TAG, "API Call  " + redact(apiCall));
		    		
		        HttpClient httpClient = new DefaultHttpClient();
		        HttpGet httpGet = new HttpGet(apiCall);
		
		        try {
		            HttpResponse httpResponse = httpClient.execute(httpGet);
		            HttpEntity httpEntity = httpResponse.getEntity();
		            is = httpEntity.getContent();
		        } catch (Exception e) {
		        	Log.e(TAG, "Error in http connection "+e.toString());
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
		        	Log.e(TAG, "Server Response: "+ result);
		        }
		        catch(Exception e) {
		        	Log.e(TAG, "Error converting result "+e.toString());
		        }
	    	}

	        return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void v) {
	        //parse JSON data
	        try {
	            // Unlike the block replies, "contact" here is an array and only element 0 is read;
	            // an empty array makes getJSONObject(0) throw into the catch.
	            JSONArray jsonArray = new JSONObject(result).getJSONArray("contact");
	            if (jsonArray != null) {

	            	String dEmail = null;
	                String dFollowing = null;
	            	
	                JSONObject jsonData = jsonArray.getJSONObject(0);
	            	
	            	String dId = jsonData.getString("id");
	            	String dName = jsonData.getString("name");
	            	String dFirstName = jsonData.getString("firstname");
	            	String dLastName = jsonData.getString("lastname");
	            	if (jsonData.has("email")) {
	            		dEmail = jsonData.getString("email");
	            	}
	            	
	            	// The avatar URL is the prefix resource plus the server path. It is stored
	            	// only when it differs from prefix plus the default-avatar resource, so a
	            	// default avatar leaves the previous one in place.
	            	String dAvatar = getString(R.string.prefix_http)+jsonData.getString("avatar");

	            	String dVanity = jsonData.getString("vanity");
	            	if (jsonData.has("following")) {
	                    dFollowing = jsonData.getString("following");
	            	}
	            	
	            	// mUser is replaced by a new User only if it is null; otherwise the fields
	            	// below are updated in place.
	            	if (mUser == null) {
	            		mUser = new User();
	            	}
		        	
		        	mUser.setId(dId);
	            	// org.json's getString returns the text "null" for a JSON null, so these
	            	// checks keep the previous value instead of storing that text.
	            	if (!dName.equals("null")) {
	            		mUser.setName(dName);
	            	}
	            	if (!dFirstName.equals("null")) {
	            		mUser.setFirstName(dFirstName);
	            	}
	            	if (!dLastName.equals("null")) {
	            		mUser.setLastName(dLastName);
	            	}
	            	if (dEmail != null) {
	            		mUser.setEmail(dEmail);
	            	}
	            	if (!dAvatar.equals(getString(R.string.prefix_http)+getString(R.string.default_avatar))) {
	            		mUser.setAvatar(dAvatar);
	            	}
	            	
	            	// Vanity is stored without a "null" check, unlike the name fields above.
	            	mUser.setVanity(dVanity);
	            	if (dFollowing != null) {
	            		mUser.setFollowing(dFollowing);
	            	}
	            	
	            }
	            populateUser();
	        } catch(Exception e) {
	        	Log.e(TAG, "Error parsing data "+e.toString());
	        }
	        
	    }
	}
	
	/**
	 * Same flow as BlockUser, but calls the "/unblock/" path and hides both block buttons while
	 * the request runs.
	 */
	class UnblockUser extends AsyncTask<String, String, Void> {
		
		InputStream is = null;
		String result = "";
		String mApiBase;
		
	    public UnblockUser(String base) {
	      this.mApiBase = base;
	    }

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        imgLoadingBlock.setVisibility(View.VISIBLE);
	        btnBlock.setVisibility(View.INVISIBLE);
	        btnUnblock.setVisibility(View.INVISIBLE);
	    }
	    
	    @Override
	    protected Void doInBackground(String... params) {
	    	
	    	if (mAccountId != null && mAccountPass != null) {
	    		
	    		// Built like the block URL; a null mUserId is sent as the text "null".
	    		String apiCall = mApiBase+mAccountId+"/"+mAccountPass+"/unblock/"+encodePathSegment(String.valueOf(mUserId));
	        	Log.e(TAG, "API Call  " + redact(apiCall));
		    		
		        HttpClient httpClient = new DefaultHttpClient();
		        HttpGet httpGet = new HttpGet(apiCall);
		
		        try {
		            HttpResponse httpResponse = httpClient.execute(httpGet);
		            HttpEntity httpEntity = httpResponse.getEntity();
		            is = httpEntity.getContent();
		        } catch (Exception e) {
		        	Log.e(TAG, "Error in http connection "+e.toString());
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
		        	Log.e(TAG, "Server Response: "+ result);
		        }
		        catch(Exception e) {
		        	Log.e(TAG, "Error converting result "+e.toString());
		        }
	    	}

	        return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void v) {
	        //parse JSON data
	        try {
	            // Reads the same {"contact":{"blocked":...}} shape as BlockUser; a value of 0
	            // makes populateUser show Block again.
	            JSONObject jsonResponse = new JSONObject(result);
	            JSONObject jsonData = jsonResponse.getJSONObject("contact");
	            if (jsonData != null) {
	            	String dBlocked = jsonData.getString("blocked");
	            	
	            	if (dBlocked != null) {
	            		if (mUser != null) {
	            			mUser.blocked = Integer.parseInt(dBlocked);
	            		}
	            	}
            	}
	            populateUser();
	        } catch(Exception e) {
	        	Log.e(TAG, "Error parsing data "+e.toString());
	        }
	        
	    }
	}
	
	/**
	 * Loads one profile and fills mUser with every field the screen shows. The two-argument
	 * constructor looks up a given email, which populateContact uses once per contact address; the
	 * one-argument form uses the activity's identifiers.
	 */
	class UserFetcher extends AsyncTask<Integer, String, Void> {
		
		InputStream is = null;
		String result = "";
		String mApiBase;
		String mUserEmail;
		
	    public UserFetcher(String base) {
	      this.mApiBase = base;
	      this.mUserEmail = null;
	    }
	    
	    public UserFetcher(String base, String email) {
		      this.mApiBase = base;
		      this.mUserEmail = email;
	    }
	    
	    @SuppressLint("NewApi")
		@Override
	    protected Void doInBackground(Integer... params) {
	    	
	    	// With an account the URL is base + name/password/contact/, otherwise base + "p/". One
	    	// selector is then added: the constructor email, else mUserId, else mEmail, else
	    	// mVanity. A public lookup of vanity "alice" gives base + "p/v/alice". With no
	    	// identifier at all, the URL ends after the prefix.
	    	String apiCall = mApiBase;
	    	if (mAccountId != null && mAccountPass != null) {
	    		apiCall += mAccountId + "/" + mAccountPass + "/contact/";
	    	} else {
	    		apiCall += "p/";
	    	}
	    	if (mUserEmail != null) {
	    		apiCall += "e/" + encodePathSegment(mUserEmail);
	    	} else if (mUserId != null) {
	    		apiCall += "i/"+encodePathSegment(mUserId);
	    	} else if (mEmail != null) {
	    		// If encoding fails, the vanity name is used when known. Otherwise the task is
	    		// cancelled, which skips onPostExecute, but this method still goes on to send the
	    		// request.
	    		try {
					apiCall += "e/" + URLEncoder.encode(mEmail,"utf-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					if (mVanity != null) {
			    		apiCall += "v/"+encodePathSegment(mVanity);
			    	} else {
			    		this.cancel(true);
			    	}
				}
	    	} else if (mVanity != null) {
	    		apiCall += "v/"+encodePathSegment(mVanity);
	    	}
	    	
	    	// Logged through redact so the password segment appears as asterisks.
	    	Log.e(TAG, "API Call  " + redact(apiCall));
	    	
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
	        }
	        catch(Exception e) {
	        	Log.e(TAG, "Error converting result " + e.toString());
	        }
	
	        return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void v) {
	        //parse JSON data
	        try {
	        	JSONObject jsonResponse = new JSONObject(result);
	        	String jsonTag;
	        	// The response key follows the same account check as the URL: "contact" for the
	        	// authenticated path, "user" for the public one.
	        	if (mAccountId != null && mAccountPass != null) {
	        		jsonTag = "contact";
	        	} else {
	        		jsonTag = "user";
	        	}
	            JSONObject jsonData = jsonResponse.getJSONObject(jsonTag);
	            if (jsonData != null) {
	            	String dEmail = null;
	                String dFollowing = null;
	            	
	            	String dId = jsonData.getString("id");
	            	String dName = jsonData.getString("name");
	            	String dFirstName = jsonData.getString("firstname");
	            	String dLastName = jsonData.getString("lastname");
	            	if (jsonData.has("email")) {
	            		dEmail = jsonData.getString("email");
	            	}
	            	
	            	String dAvatar = getString(R.string.prefix_http)+jsonData.getString("avatar");

	            	String dVanity = jsonData.getString("vanity");
	            	if (jsonData.has("following")) {
	                    dFollowing = jsonData.getString("following");
	            	}
	            	
	            	// These are read as text. A JSON null ("null") becomes 0, and other text goes
	            	// through parseInt, which throws into the catch before populateUser runs.
	            	String dCountPosts = jsonData.getString("count_posts");
	                String dCountFollowing = jsonData.getString("count_following");
	                String dCountFollowers = jsonData.getString("count_followers");
	                
	                // Unlike the counts, a null blocked flag or null about text leaves the earlier
	                // value in mUser.
	                String dBlocked = jsonData.getString("blocked");
	                
	                String dAbout = jsonData.getString("about");
		            
		            // Writes into the existing mUser, so any field that is skipped below keeps the
		            // value from an earlier fetch.
		            mUser.setId(dId);
	            	if (!dName.equals("null")) {
	            		mUser.setName(dName);
	            	}
	            	if (!dFirstName.equals("null")) {
	            		mUser.setFirstName(dFirstName);
	            	}
	            	if (!dLastName.equals("null")) {
	            		mUser.setLastName(dLastName);
	            	}
	            	if (dEmail != null) {
	            		mUser.setEmail(dEmail);
	            	}
	            	if (!dAvatar.equals(getString(R.string.prefix_http)+getString(R.string.default_avatar))) {
	            		mUser.setAvatar(dAvatar);
	            	}
	            	mUser.setVanity(dVanity);
	            	if (dFollowing != null) {
	            		mUser.setFollowing(dFollowing);
	            	}
	            	if (!dCountPosts.equals("null")) {
	                	mUser.setCountPosts(Integer.parseInt(dCountPosts));
	                } else {
	                	mUser.setCountPosts(0);
	                }
	                if (!dCountFollowing.equals("null")) {
	                	mUser.setCountFollowing(Integer.parseInt(dCountFollowing));
	                } else {
	                	mUser.setCountFollowing(0);
	                }
	                if (!dCountFollowers.equals("null")) {
	                	mUser.setCountFollowers(Integer.parseInt(dCountFollowers));
	                } else {
	                	mUser.setCountFollowers(0);
	                }
	                
	                if (!dBlocked.equals("null")) {
	                	mUser.blocked =  Integer.parseInt(dBlocked);
	                }
	                
	                if (!dAbout.equals("null")) {
	                	mUser.setAbout(dAbout);
	                }
	                
	                // Captured before populateUser, because populateUser fills mUserId. Example: a
	                // profile opened by vanity only builds the posts tab without an id; after this
	                // fetch mUserId is set and the tab is rebuilt. On later resumes noId is false,
	                // so no rebuild happens. In contact mode, mCurrentTab is "profile_messages"
	                // and selectTab does nothing.
	                boolean noId = mUserId == null;
	                populateUser();
	                if (noId && mUserId != null) {
	                	selectTab(mCurrentTab); // the posts tab filters by id, known only now
	                }
	            }
	        	
	        }
	        catch(Exception e) {
	        	Log.e(TAG, "Error parsing data "+e.toString());
	        }
	
	    }
	}
    
}
