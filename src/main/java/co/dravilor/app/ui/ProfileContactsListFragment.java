/*
 * Shows a paged, pull-to-refresh list of the people a profile follows or is followed by, and lets
 * the signed-in account follow, message or invite them. onCreateView reads the synced account and
 * the arguments, then builds the list and its empty state. Scrolling to the bottom or pulling down
 * runs MovyContactFetcher, which builds a REST path from the credentials, the profile key, the
 * type and the page, then turns the JSON reply into Contact rows on the UI thread. ContactAdapter
 * binds those rows, and its buttons start FollowProfileUser, which rebinds one row from the server
 * reply. The adapter and every task share mContacts, mUsers and the paging fields, so these lists
 * exist only after onCreateView has run.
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * Acts as its own scroll listener for endless paging and as its own pull-to-refresh listener. Both
 * paths start the same fetch task, which appends rows to the shared mContacts list.
 */
public class ProfileContactsListFragment extends Fragment implements AbsListView.OnScrollListener, PullToRefreshBase.OnRefreshListener<ListView> {
	
	private static final String TAG = "ProfileContactsListFragment";
	
    /**
     * Credentials of the first account of the sync type. The account name and the password are
     * written straight into every API path. The name is also compared with a user's email to spot
     * the signed-in user's own row.
     */
    private Account mAccount;
    private String mAccountId;
    private String mAccountPass;
    /**
     * Only the value "confirmed" lets the message button open the camera. Any other value,
     * including null, takes the email or SMS invite branch instead.
     */
    private String mAccountStatus;
    
    /**
     * Decides the path segment: "following" asks for followings, and every other value asks for
     * followers. The empty state is set up only for the exact values "following" and "followers".
     */
    private String mType;
    
    /**
     * The fetch URL and the empty-state camera action use the first non-null of mUserId, mEmail
     * and mVanity, checked in that order.
     */
    public String mUserId;
    public String mEmail;
    public String mVanity;
    /**
     * Within this class, only FollowUser assigns this field, from its reply. refresh() reloads the
     * activity header only once it is set.
     */
    public User mUser;
    
    /**
     * Holds every user parsed from a reply. onRefresh does not clear it, so getUserByEmail can
     * find users from earlier pages and refreshes.
     */
    public ArrayList<User> mUsers;
    /**
     * This is the same list instance the adapter reads. Adding, replacing or clearing here changes
     * what the list shows at the next notifyDataSetChanged.
     */
    public ArrayList<Contact> mContacts;
    /**
     * Holds the positions recorded by the last updateVisibleItems call. isVisibleItem reads them.
     */
    public ArrayList<Integer> mVisibleItems;
    
    private DisplayImageOptions mAvatarDisplayOptions;
    
    private ContactAdapter mAdapter;
    
    private PullToRefreshListView mPullListView;
    private ListView mListView;
    
    private RelativeLayout layEmpty;
    private ImageView imgEmptyIcon;
    private TextView txtEmptyTitle;
    private TextView txtEmptySubtitle;
    private TextView txtEmptyAction;
	
	/**
	 * Paging state for onScroll. mLoading is true while a fetch is pending, mTotalItems is the
	 * list size at the last growth, and mCurrentPage is the page the next fetch asks for. Because
	 * mLoading starts true, no bottom-of-list fetch can start before the list first grows.
	 */
	private boolean mLoading = true;
	/**
	 * Sent as the page size in the "/i/" segment of each list request.
	 */
	private int mItemsPerPage = 10;
	private int mCurrentPage = 0;
	private int mTotalItems = 0;
	private ProgressBar mProgressBar;
	/**
	 * Set once in onCreateView. The message icon gets a click listener only when this is true.
	 */
	private boolean mCameraSupported = false;
	
	protected ImageLoader mImageLoader = ImageLoader.getInstance();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
        
    @Override
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);      
    }   

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// Get account information
    	if(AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync").length > 0) {
			mAccount = AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync")[0];
			mAccountId = mAccount.name;
			mAccountPass = AccountManager.get(getActivity()).getPassword(mAccount);
			mAccountStatus = AccountManager.get(getActivity()).getUserData(mAccount, "status");
		} else {
			final Intent iSplash = new Intent(getActivity(), SplashActivity.class);
			iSplash.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(iSplash);
			getActivity().finish();
		}
    	
    	// Arguments are optional. Without them, mType falls back to "following" below and all
    	// three profile keys stay null, so the URL gets no key after "/contacts/u/".
    	Bundle args = getArguments();
    	if(args != null) {
    		mType = getArguments().getString("type");
    		mUserId = getArguments().getString("id");
    		mEmail = getArguments().getString("email");
    		mVanity = getArguments().getString("vanity");
    	}
    	
    	if(mType == null) {
    		mType = "following";
    	}
    	
    	// Initialize Image Loader
    	initImageLoader();
    	
    	View v = inflater.inflate(R.layout.fragment_profile_contacts, container, false);
    	
    	mProgressBar = (ProgressBar) v.findViewById(R.id.loading);
    	
    	// Must run before rows bind, because updateHolder reads mCameraSupported when it attaches
    	// listeners.
    	checkCameraSupport(getActivity());
    	
        // The lists are created here, before the adapter and listeners that use them, so each new
        // view starts empty.
        mUsers = new ArrayList<User>();
    	mContacts = new ArrayList<Contact>();
    	mVisibleItems = new ArrayList<Integer>();
    	
        // The adapter receives mContacts itself, not a copy, which is why the tasks can append to
        // the field directly.
        mAdapter = new ContactAdapter(getActivity(), mContacts);
        
    	mPullListView = (PullToRefreshListView) v.findViewById(R.id.list);
    	// The adapter and the scroll listener go on the inner ListView. The refresh listener goes
    	// on the wrapper, which draws the pull header.
    	mListView = mPullListView.getRefreshableView();
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        
    	mPullListView.setOnRefreshListener(this);
    	
    	layEmpty = (RelativeLayout) v.findViewById(R.id.empty);
		imgEmptyIcon = (ImageView) v.findViewById(R.id.empty_icon);
		txtEmptyTitle = (TextView) v.findViewById(R.id.empty_title);
		txtEmptySubtitle = (TextView) v.findViewById(R.id.empty_subtitle);
		txtEmptyAction = (TextView) v.findViewById(R.id.empty_action);    
		
		// For "following", the empty-state action opens the camera in "direct" mode. It is
		// addressed to the viewed profile through one extra, chosen from id, then email, then
		// vanity; with no key it starts the camera without recipients.
		if(mType.equals("following")) {
			imgEmptyIcon.setImageResource(R.drawable.im_empty_contacts);
			txtEmptyTitle.setText(getResources().getString(R.string.empty_profile_following_title));
			txtEmptySubtitle.setText(getResources().getString(R.string.empty_profile_following_subtitle));
			txtEmptyAction.setText(getResources().getString(R.string.empty_profile_following_action));
			txtEmptyAction.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ArrayList<String> params = new ArrayList<String>();
					Intent iCamera = new Intent(getActivity(), CameraActivity.class);
					iCamera.putExtra("extra_target", "direct");
					if(mUserId != null) {
						params.add(mUserId);
						iCamera.putStringArrayListExtra("extra_post_users", params);
					} else if(mEmail != null) {
						params.add(mEmail);
						iCamera.putStringArrayListExtra("extra_post_emails", params);
					} else if(mVanity != null) {
						params.add(mVanity);
						iCamera.putStringArrayListExtra("extra_post_vanities", params);
					}
					startActivity(iCamera);
				}
			});
		} else if(mType.equals("followers")) {
			imgEmptyIcon.setImageResource(R.drawable.im_empty_contacts);
			txtEmptyTitle.setText(getResources().getString(R.string.empty_profile_followers_title));
			txtEmptySubtitle.setText(getResources().getString(R.string.empty_profile_followers_subtitle));
			txtEmptyAction.setText(getResources().getString(R.string.empty_profile_followers_action));
			txtEmptyAction.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new FollowUser(getString(R.string.api2_base)).execute();
				}
			});
		}
		
		// The empty state stays hidden until a fetch completes with no rows at all.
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
    	// System.gc only asks the runtime for a collection; it does not force one.
    	System.gc();
    }
    
    // Free up memory and prevent leaks
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// Unbinds before the references are dropped, so drawables stop holding callbacks into the
    	// dying views. mListView and mAdapter stay null until the next onCreateView.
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
     * Walks the view tree depth-first, clearing each background's callback and then detaching
     * children. AdapterView is skipped for removal because its removeAllViews throws
     * UnsupportedOperationException. For the ListView passed from onDestroyView, only its own
     * background is cleared.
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
     * Shows the default avatar while loading or for an empty URI, and the error avatar on failure.
     * Images are cached in memory and on disk, EXIF orientation is respected, and they fade in
     * over 300 ms. Each view is reset before a load, so a recycled row never briefly shows the
     * previous avatar.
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
    
    /* ########## CHECK CAMERA SUPPORT ########## */
	private void checkCameraSupport(Context context) {
		// Either a back or a front camera counts as support.
		if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			mCameraSupported = true;
		} else {
			mCameraSupported = false;
		}
	}
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// First step: while a fetch is pending, growth of totalItemCount past mTotalItems marks it
		// done. For example, once page 1 brings 10 rows, 10 > 0 sets mTotalItems to 10, moves
		// mCurrentPage from 1 to 2 and clears mLoading. A reply with no new rows leaves the count
		// unchanged, so mLoading stays true and paging stops.
		if (mLoading) {
            if (totalItemCount > mTotalItems) {
                mLoading = false;
                mTotalItems = totalItemCount;
                mCurrentPage++;
            }
        }      
        // Second step: once idle, a fetch starts when the last row is on screen. For example, 3 +
        // 7 == 10 means rows 3 to 9 of 10 are visible. mLoading is set right away so that the many
        // scroll events that follow start no duplicate fetch.
        if (!mLoading && (firstVisibleItem + visibleItemCount == totalItemCount)) {
        	// Now your listview has hit the bottom
        	mProgressBar.setVisibility(View.VISIBLE);
        	new MovyContactFetcher(getActivity().getString(R.string.api3_base)).execute(new Integer[] {});
        	mLoading=true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}
    
    /**
     * Records every position from the first to the last visible row, inclusive. With rows 4 to 7
     * on screen, the list becomes 4, 5, 6, 7.
     */
    public void updateVisibleItems() { 
    	int firstVisibleRow = mListView.getFirstVisiblePosition();
    	int lastVisibleRow = mListView.getLastVisiblePosition();
    	
    	mVisibleItems.clear();
    	for(int i=firstVisibleRow; i<=lastVisibleRow; i++) {
    		mVisibleItems.add(i);
    	}
    }
    
    /**
     * Scans the list linearly. Each Integer is unboxed and compared by value with the int
     * position. An empty list gives false.
     */
    public boolean isVisibleItem(int position) {
    	boolean visibility = false;
    	for(int i=0; i<mVisibleItems.size(); i++) {
    		if(mVisibleItems.get(i) == position) {
    			visibility = true;
    			break;
    		}
    	}
    	return visibility;
    }
    
    @Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Resets paging so the fetch asks for page 1 and onScroll treats the reply's count as
		// growth from 0. Clearing here empties the rows before the new reply arrives.
		mCurrentPage = 1;
		mTotalItems = 0;
		mContacts.clear();
		new MovyContactFetcher(getActivity().getString(R.string.api3_base)).execute(new Integer[] {});
	}
    
    /**
     * Scales by the screen's physical horizontal dpi over the 160 dpi baseline. For example, 10 dp
     * at an xdpi of 320 gives round(10 * 2.0) = 20 px.
     */
    public int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
	    return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}
    
    /**
     * Binds Contact rows through ViewHolder, using the position as the item id. Its mItems is the
     * fragment's mContacts, so updateItem and refreshItem can index mContacts directly.
     */
    public class ContactAdapter extends BaseAdapter {
        public ArrayList<Contact> mItems = new ArrayList<Contact>();
        private final Context mContext;
        private LayoutInflater mLayoutInflater = null;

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
		@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	// Only a new view is inflated and given a holder. A recycled view brings back its
        	// holder through its tag, along with the avatar URL tag from its last binding.
        	View v = convertView;
        	ViewHolder holder = null;
        	
        	// First let's verify the convertView is not null
        	if (convertView == null) {
        		v = mLayoutInflater.inflate(R.layout.item_contact, null);
        		holder = new ViewHolder(v);
        		v.setTag(holder);
        	} else {
        		// Get holder back...much faster than inflate
        		holder = (ViewHolder) v.getTag();
        	}
        	
        	// Binding is skipped while the fragment is detached, because updateHolder needs
        	// getActivity() and resources. In that case the view is returned unbound.
        	if(isAdded()) {
        		if(getCount() > 0) {	
    				final Contact item = (Contact) getItem(position);
    				updateHolder(position, holder, item);
    			}
        	}
        	
        	return v;
        }
        
        /**
         * Rebinds one row in full: avatar, name, description, action icons and click listeners.
         * updateItem and refreshItem also call it to redraw a visible row outside getView.
         * holder.position is recorded first so that refreshItem can find the row later.
         */
        public void updateHolder(final int position, final ViewHolder holder, final Contact item) {
        	final User user = item.profile;
        	holder.position = position;
			if(user != null) {
				// The avatar comes from the profile avatar if it is non-empty, else the contact
				// photo, else the default drawable. The chosen URL is stored as the ImageView's
				// tag, and a load starts only when the tag differs, so rebinding the same row does
				// not reload or re-fade the image.
				if (!user.getAvatar().equals("")) {
					String avatarTag = (String) holder.imgAvatar.getTag();
					if (avatarTag == null || !avatarTag.equals(user.getAvatar())) {
						mImageLoader.displayImage(user.getAvatar(), holder.imgAvatar, mAvatarDisplayOptions);
					}
					holder.imgAvatar.setTag(user.getAvatar());
				} else {
					if(item.photo != null) {
						String avatarTag = (String) holder.imgAvatar.getTag();
						if (avatarTag == null || !avatarTag.equals(item.photo)) {
							mImageLoader.displayImage(item.photo, holder.imgAvatar, mAvatarDisplayOptions);
						}
						holder.imgAvatar.setTag(item.photo);
					} else {
						holder.imgAvatar.setImageResource(R.drawable.im_default_avatar);
					}
				}
			} else {
				if(item.photo != null) {
					String avatarTag = (String) holder.imgAvatar.getTag();
					if (avatarTag == null || !avatarTag.equals(item.photo)) {
						mImageLoader.displayImage(item.photo, holder.imgAvatar, mAvatarDisplayOptions);
					}
					holder.imgAvatar.setTag(item.photo);
				} else {
					holder.imgAvatar.setImageResource(R.drawable.im_default_avatar);
				}
			}
			
			// The name is the profile name, or the vanity when that name is empty. Contacts
			// without a profile show their own name field.
			if(user != null) {
				if (!user.getName().equals("")) {
					holder.txtName.setText(user.getName());
				} else {
					holder.txtName.setText(user.getVanity());
				}
			} else {
				holder.txtName.setText(item.name);
			}
			
			// The description is written several times, and the last write wins. First comes the
			// vanity for profiles, then the first email if non-empty, then the first number if
			// non-empty. For contacts without a profile, emails and numbers are requested through
			// ContactFetcher just before the checks that read them. If both lists stay empty, the
			// text is cleared.
			if(user != null) {
				holder.txtDescription.setText(user.getVanity());
			} else if(item.emails.isEmpty()) {
				final ContactFetcher cFetcher = new ContactFetcher(getActivity());
				cFetcher.fetchContactEmails(item);
			}
			
			if(!item.emails.isEmpty()) {
				if(item.emails.get(0) != null && !item.emails.get(0).address.equals("")) {
					holder.txtDescription.setText(item.emails.get(0).address);
				}
			} else if(user == null && item.numbers.isEmpty()) {
				final ContactFetcher cFetcher = new ContactFetcher(getActivity());
				cFetcher.fetchContactNumbers(item);
			}
			
			if(!item.numbers.isEmpty()) {
				if(item.numbers.get(0) != null && !item.numbers.get(0).number.equals("")) {
					holder.txtDescription.setText(item.numbers.get(0).number);
				}
			} else if(user == null && item.emails.isEmpty()) {
				holder.txtDescription.setText("");
			}
			
			// Resets every icon to a known state first, because recycled views keep the previous
			// row's visibility. The branches below then reveal the right icon.
			holder.imgLoading.setVisibility(View.VISIBLE);
			holder.imgFollow.setVisibility(View.INVISIBLE);
			holder.imgFollowing.setVisibility(View.INVISIBLE);
			holder.imgEdit.setVisibility(View.INVISIBLE);
			holder.imgMessage.setVisibility(View.INVISIBLE);
			
			if(user != null) {
				holder.imgLoading.setVisibility(View.INVISIBLE);
				// Any value other than "1" counts as not followed. The user's own row, where the
				// profile email equals the account name, swaps the follow icons for the edit icon.
				if(!user.getFollowing().equals("1")) {
					holder.imgFollow.setVisibility(View.VISIBLE);
				} else {
					holder.imgFollowing.setVisibility(View.VISIBLE);
				}
				
				if(user.getEmail().equals(mAccountId)) {
					holder.imgFollow.setVisibility(View.INVISIBLE);
					holder.imgFollowing.setVisibility(View.INVISIBLE);
					holder.imgEdit.setVisibility(View.VISIBLE);
					holder.imgEdit.setOnClickListener(new View.OnClickListener() {
						@SuppressLint("NewApi")
						public void onClick(View v) {
							Intent iProfile = new Intent(getActivity(), EditProfileActivity.class);
							startActivity(iProfile);
						}
					});
				}
				
				// Both the follow and the following icons send the same follow request for this
				// profile. The "following" value in the reply decides which icon shows afterwards.
				holder.imgFollow.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("NewApi")
					public void onClick(View v) {
						new FollowProfileUser(getActivity().getString(R.string.api2_base), user, holder).execute();
					}
				});
				
				holder.imgFollowing.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("NewApi")
					public void onClick(View v) {
						new FollowProfileUser(getActivity().getString(R.string.api2_base), user, holder).execute();
					}
				});
			} else {
				holder.imgLoading.setVisibility(View.INVISIBLE);
				holder.imgMessage.setVisibility(View.VISIBLE);
			}
			
			// The listener is attached only when a camera exists.
			if(mCameraSupported) {
				holder.imgMessage.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("NewApi")
					public void onClick(View v) {
						// A confirmed account opens the camera with one recipient, taken from the
						// profile id, then the contact id, then the email, then the vanity, each
						// under its own extra. Otherwise the contact is invited: by an email
						// chooser to the first address, or failing that by SMS to the first
						// number, with the share text and URL.
						if(mAccountStatus.equals("confirmed")) {
							ArrayList<String> params = new ArrayList<String>();
							Intent iCamera = new Intent(getActivity(), CameraActivity.class);
							if(user != null) {
								params.add(user.getId());
								iCamera.putStringArrayListExtra("extra_post_users", params);
							} else if(item.id != null) {
								params.add(item.id);
								iCamera.putStringArrayListExtra("extra_post_contacts", params);
							} else if(item.getEmail() != null) {
								params.add(item.getEmail());
								iCamera.putStringArrayListExtra("extra_post_emails", params);
							} else if(item.vanity != null) {
								params.add(item.vanity);
								iCamera.putStringArrayListExtra("extra_post_vanities", params);
							}
							startActivity(iCamera);
						} else if(!item.emails.isEmpty()) {
							if(item.emails.get(0) != null && !item.emails.get(0).address.equals("")) {
								Intent iEmail = new Intent(Intent.ACTION_SEND);
								iEmail.setType("message/rfc822");
								iEmail.putExtra(Intent.EXTRA_EMAIL, new String[] { item.emails.get(0).address });
								iEmail.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_subject));
								iEmail.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_text) + " " + getResources().getString(R.string.share_app_url));
								startActivity(Intent.createChooser(iEmail, getResources().getString(R.string.invite)));
							}
						} else if(!item.numbers.isEmpty()) {
							if(item.numbers.get(0) != null && !item.numbers.get(0).number.equals("")) {
								Intent iMessage = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + item.numbers.get(0).number));
								iMessage.putExtra("sms_body", (getResources().getString(R.string.share_app_text) + " " + getResources().getString(R.string.share_app_url)));
					            startActivity(Intent.createChooser(iMessage, getResources().getString(R.string.invite)));
							}
						}
					}
				});
			}
			
			// Tapping the row body opens a ProfileCardFragment dialog. A row linked to a user
			// passes the user id, which is also the dialog's tag. Any other row passes the contact
			// id, tagged "contact_" + id.
			holder.layTouchBody.setOnClickListener(new View.OnClickListener() {
		       	public void onClick(View v) {
		       		FragmentManager fm = getActivity().getFragmentManager();
		       		ProfileCardFragment card = new ProfileCardFragment();
		       		Bundle args = new Bundle();
		       		if(item.user != null) {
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
         * Replaces the first row that shares the item's profile id, or else its contact id; for
         * each row the profile check runs first. It then rebinds the given holder at that index
         * and redraws. An item matching no row changes nothing.
         */
        public void updateItem(final Contact item, final ViewHolder holder) {
        	if(mContacts.size() > 0) {
	        	for(int i=0; i<mContacts.size(); i++) {
					if(mContacts.get(i).profile != null && item.profile != null && mContacts.get(i).profile.getId().equals(item.profile.getId())) {
						mContacts.set(i, item);
						mAdapter.updateHolder(i, holder, item);
						mAdapter.notifyDataSetChanged();
						break;
					} else if(mContacts.get(i).id != null && item.id != null && mContacts.get(i).id.equals(item.id)) {
						mContacts.set(i, item);
						mAdapter.updateHolder(i, holder, item);
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
        	}
        }
        
        /**
         * Rebinds the row only while it is on screen. Visible children are scanned, and the one
         * whose holder remembers that position is updated. A position past the end of mContacts is
         * ignored.
         */
        public void refreshItem(int position) {
        	if(mContacts.size() > position) {
        		// Holds the child count, so the loop visits the children from count - 1 down to 0.
        		int first = mListView.getChildCount(); 
        		for(int i=first; --i >= 0;) {
        			View v = mListView.getChildAt(i);  
        			if(v != null) {
        				ViewHolder holder = (ViewHolder) v.getTag();
        				if(holder.position == position) {
	        				mAdapter.updateHolder(position, holder, mContacts.get(position));
	        				mAdapter.notifyDataSetChanged();
	        				break;
        				}
        			}
        		}
        	}
        }
        
        /**
         * Looks up a row's child views once, so that getView does not search again on every bind.
         * position is the adapter position from the last updateHolder call.
         */
        class ViewHolder {
        	public int position;
        	public String contactId;
        	public ImageView imgAvatar;
        	public ImageView imgSource;
        	public TextView txtName;
        	public TextView txtDescription;
        	
        	public RelativeLayout layTouchBody;
        	public ImageView imgFollow;
        	public ImageView imgFollowing;
        	public ImageView imgMessage;
        	public ImageView imgEdit;
        	public ImageView imgLoading;
        	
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
    }
	
	/* ########## CONTACTS FETCHER ASYNCTASK ########## */
	class MovyContactFetcher extends AsyncTask<Integer, String, Void> {
		
		/**
		 * If the request throws, is stays null, so the read below throws and is logged. result
		 * then stays "", and onPostExecute fails to parse it and only hides the spinner.
		 */
		InputStream is = null;
	    String result = "";
	    
	    String mApiBase;
				
		public MovyContactFetcher(String base) {
			this.mApiBase = base;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoading = true;
			mProgressBar.setVisibility(View.VISIBLE);
			layEmpty.setVisibility(View.INVISIBLE);
		}
		
		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Integer... params) {	
			// Page 1 means a refresh, so earlier rows are dropped. onPostExecute clears them again
			// on the UI thread before appending.
			if(mCurrentPage == 1) {
				mContacts.clear();
			}
			
			// For example, user id 42, type "followers" and page 2 give base +
			// "<account>/<password>/contacts/u/i/42/followers/p/2/i/10". An email key is
			// URL-encoded as UTF-8; if that fails, the vanity is used, or the task is cancelled
			// when there is none.
			String apiCall = mApiBase + mAccountId + "/" + mAccountPass;
			
			apiCall += "/contacts/u/";
			if(mUserId != null) {
				apiCall += "i/" + mUserId;
			} else if(mEmail != null) {
				try {
					apiCall += "e/" + URLEncoder.encode(mEmail, "utf-8");
				} catch (UnsupportedEncodingException uee) {
					uee.printStackTrace();
					if(mVanity != null) {
						apiCall += "v/" + mVanity;
					} else {
						cancel(true);
					}
				}
			} else if(mVanity != null) {
				apiCall += "v/" + mVanity;
			}
			
			if(mType.equals("following")) {
				apiCall += "/following";
			} else {
				apiCall += "/followers";
			}
			
			apiCall += "/p/" + mCurrentPage +  "/i/" + mItemsPerPage;
			
			Log.e(TAG, "API Call  " + maskApiCall(apiCall));
			
			// Runs the blocking GET on the worker thread. Any failure is logged here and not
			// rethrown.
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(apiCall);
			HttpResponse httpResponse = null;
			HttpEntity httpEntity = null;
		
			try {
				httpResponse = httpClient.execute(httpGet);
				httpEntity = httpResponse.getEntity();
	            is = httpEntity.getContent();			
			} catch (Exception e) {
	    		Log.e(TAG, "Error in http connection " + e.toString());            
	    	}
			
			// convert response to string
	    	try {
	            // Reads the body line by line and rejoins the lines with "\n". InputStreamReader
	            // decodes with the platform's default charset.
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	            StringBuilder sb = new StringBuilder();
	            String line = null;
	            
	            while ((line = reader.readLine()) != null) {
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
			// A reply arriving after the fragment detached is dropped, because parsing needs
			// getActivity() for resource strings.
			if(isAdded()) {
				//parse JSON data
		        try {
		        	if(mCurrentPage == 1) mContacts.clear();
		        	// Expects {"contact":[...]}, where each object has id, name, firstname,
		        	// lastname, an optional email, avatar, vanity and following. Text equal to
		        	// "null", which is how org.json's getString renders a JSON null, is left
		        	// unset; a missing email counts the same way. Any missing required key throws
		        	// and ends the whole page in the catch.
		        	JSONObject jsonResponse = new JSONObject(result);
		            JSONArray json = jsonResponse.getJSONArray("contact");
		            User user = new User();
		            Contact item = new Contact();
		            for(int i = 0; i < json.length(); i++){
		            	JSONObject jsonData = json.getJSONObject(i);
		            	
		            	String dId = jsonData.getString("id");
		            	String dName = jsonData.getString("name");
		        		String dFirstName = jsonData.getString("firstname");
		        		String dLastName = jsonData.getString("lastname");
		        		String dEmail = (jsonData.has("email")) ? jsonData.getString("email") : "null";
		        		String dAvatar = getActivity().getString(R.string.prefix_http) + jsonData.getString("avatar");
		        		String dVanity = jsonData.getString("vanity");
		        		String dFollowing = jsonData.getString("following");
		        		
		        		user = new User();
		            	user.setId(dId);
		            	if(!dName.equals("null")) user.setName(dName);
		        		if(!dFirstName.equals("null")) user.setFirstName(dFirstName);
		        		if(!dLastName.equals("null")) user.setLastName(dLastName);
		        		if(!dEmail.equals("null"))user.setEmail(dEmail);
		        		// The avatar path is prefixed with prefix_http. It is left unset when it
		        		// equals the prefixed default_avatar, so the User keeps whatever avatar it
		        		// starts with.
		        		if(!dAvatar.equals(getActivity().getString(R.string.prefix_http) + getActivity().getString(R.string.default_avatar))) user.setAvatar(dAvatar);
		        		user.setVanity(dVanity);
		        		user.setFollowing(dFollowing);
		        		
		        		// Each parsed user is also cached in mUsers. Its row is linked to it by
		        		// user id and carries the profile itself.
		        		mUsers.add(user);
		        		
		        		item = new Contact();
	    				item.name = user.getName();
	    				item.user = user.getId();
	    				item.profile = user;
	    					
	    				mContacts.add(item);
		            }
		            // Ends the pull animation and redraws. The empty state shows only if the
		            // adapter holds no rows at all afterwards.
		            mPullListView.onRefreshComplete();
		            // Send a message to notify UI
					mAdapter.notifyDataSetChanged();
					mProgressBar.setVisibility(View.INVISIBLE);
					if(mAdapter.getCount() == 0) {
						layEmpty.setVisibility(View.VISIBLE);
					}
		        } catch (Exception e){
		            Log.e(TAG, "Error parsing data " + e.toString());
		            mPullListView.onRefreshComplete();
		            mProgressBar.setVisibility(View.INVISIBLE);
		        }
			}
		}
	}
	
	/* ########## USER FETCHER ASYNCTASK ########## */
	class UserFetcher extends AsyncTask<Integer, String, Void> {
		
		InputStream is = null;
	    String result = "";
	    
	    String mApiBase;
	    String mUserEmail;
				
		public UserFetcher(String base, String email) {
			this.mApiBase = base;
			this.mUserEmail = email;
		}
		
		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Integer... params) {			
			// Looks up one user by email. When mUsers already holds that email, the request is
			// skipped and the task cancelled, and AsyncTask then skips onPostExecute. The email
			// goes into the path without URL encoding.
			String apiCall = mApiBase + mAccountId + "/" + mAccountPass;
			
			if(getUserByEmail(mUserEmail) == null) {
				apiCall += "/contact/e/" + mUserEmail;
				
				Log.e(TAG, "API Call  " + maskApiCall(apiCall));
				
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(apiCall);
				HttpResponse httpResponse = null;
				HttpEntity httpEntity = null;
			
				try {
					httpResponse = httpClient.execute(httpGet);
					httpEntity = httpResponse.getEntity();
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
		            
		            result = sb.toString();
		        } catch(Exception e) {
		            Log.e(TAG, "Error converting result " + e.toString());
		        }
			} else {
				cancel(true);
			}
	    	
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			if(isAdded()) {
				//parse JSON data
		        try {
		        	// Checks the cache again on the UI thread, since another task may have cached
		        	// the same email while this one ran.
		        	if(getUserByEmail(mUserEmail) == null) {
		        		// Expects {"contact":{...}} with a single object. No email field is read
		        		// from it.
		        		JSONObject jsonData = new JSONObject(result).getJSONObject("contact");
			            User user = new User();
		            	
		            	if(jsonData != null) {
			            	String dId = jsonData.getString("id");
			            	String dName = jsonData.getString("name");
			        		String dFirstName = jsonData.getString("firstname");
			        		String dLastName = jsonData.getString("lastname");
			        		String dAvatar = getActivity().getString(R.string.prefix_http) + jsonData.getString("avatar");
			        		String dVanity = jsonData.getString("vanity");
			        		String dFollowing = jsonData.getString("following");
			        		
			        		user = new User();
			            	user.setId(dId);
			            	if(!dName.equals("null")) user.setName(dName);
			        		if(!dFirstName.equals("null")) user.setFirstName(dFirstName);
			        		if(!dLastName.equals("null")) user.setLastName(dLastName);
			        		if(!dAvatar.equals(getActivity().getString(R.string.prefix_http) + getActivity().getString(R.string.default_avatar))) user.setAvatar(dAvatar);
			        		user.setVanity(dVanity);
			        		user.setFollowing(dFollowing);
	            			
	            			mUsers.add(user);
		            		
		            		Log.e(TAG, "User Found: " + user.getName());
		            		
		            		// Links every contact that has an email equal to the user's email to
		            		// that user id, rebinding each one that is on screen. The notify call
		            		// afterwards redraws the rest.
		            		for(int i=0; i<mContacts.size(); i++) {
	            				if(!mContacts.get(i).emails.isEmpty()) {
	            					for(int j=0; j<mContacts.get(i).emails.size(); j++) {
	            						if(mContacts.get(i).emails.get(j).address.equals(user.getEmail())) {
	            			            	mContacts.get(i).user = user.getId();
	                    					if(i < mAdapter.getCount()) {
	                    						mAdapter.refreshItem(i);
	                    					}
	            						}
	            					}
	            				}
	            			}
	            			// Send a message to notify UI
							mAdapter.notifyDataSetChanged();
		            		
		            	}
		        	} else {
		        		cancel(true);
		        	}
		        } catch (Exception e){
		            Log.e(TAG, "Error parsing data " + e.toString());
		        }
			}
		}
	}
	
	/* ########## FOLLOW PROFILE USER ASYNCTASK ########## */
	class FollowProfileUser extends AsyncTask<String, String, Void> {
		
		InputStream is = null;
	    String result = "";
	    
	    String mApiBase;
	    
	    User mUser;
	    /**
	     * Holds the holder of the row whose button was tapped, so the reply can update that row's
	     * icons directly.
	     */
	    ContactAdapter.ViewHolder mHolder;
				
		public FollowProfileUser(String base, User user, ContactAdapter.ViewHolder holder) {
			this.mApiBase = base;
			this.mUser = user;
			this.mHolder = holder;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the row's spinner and hides both follow icons while the request runs.
			mHolder.imgLoading.setVisibility(View.VISIBLE);
			mHolder.imgFollow.setVisibility(View.INVISIBLE);
			mHolder.imgFollowing.setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected Void doInBackground(String... params) {	
			// Sends the request only while attached and with credentials. Otherwise result stays
			// "" and onPostExecute lands in its catch.
			if(isAdded() && mAccountId != null && mAccountPass != null) {
				String apiCall = mApiBase + mAccountId + "/"; 
				apiCall += mAccountPass;
				
				apiCall += "/contact/follow/" + mUser.getId();
				
				Log.e(TAG, "API Call  " + maskApiCall(apiCall));
				
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(apiCall);
				HttpResponse httpResponse = null;
				HttpEntity httpEntity = null;
			
				try {
					httpResponse = httpClient.execute(httpGet);
					httpEntity = httpResponse.getEntity();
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
		            
		            result = sb.toString();
		            
		            Log.e(TAG, "Server Response: " + result);
		        } catch(Exception e) {
		            Log.e(TAG, "Error converting result " + e.toString());
		        }
			}
	    	
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			if(isAdded()) {
				//parse JSON data
		        try {
		            // Expects {"contact":[...]} and reads only the first element.
		            JSONArray json = new JSONObject(result).getJSONArray("contact");
		            String dId;
	        		String dName;
	        		String dFirstName;
	        		String dLastName;
	        		String dEmail = null;
	        		String dAvatar;
	        		String dVanity;
	        		String dFollowing = null;
		            User user = null;
		            if(json != null) {
		            	JSONObject jsonData = json.getJSONObject(0);
		            	
		            	dId = jsonData.getString("id");
		            	dName = jsonData.getString("name");
		        		dFirstName = jsonData.getString("firstname");
		        		dLastName = jsonData.getString("lastname");
		        		if(jsonData.has("email")) dEmail = jsonData.getString("email");
		        		dAvatar = getActivity().getString(R.string.prefix_http) + jsonData.getString("avatar");
		        		dVanity = jsonData.getString("vanity");
		        		if(jsonData.has("following")) dFollowing = jsonData.getString("following");
		        		
		        		user = new User();
		            	user.setId(dId);
		            	if(!dName.equals("null")) user.setName(dName);
		        		if(!dFirstName.equals("null")) user.setFirstName(dFirstName);
		        		if(!dLastName.equals("null")) user.setLastName(dLastName);
		        		if(dEmail != null) user.setEmail(dEmail);
		        		if(!dAvatar.equals(getActivity().getString(R.string.prefix_http) + getActivity().getString(R.string.default_avatar))) user.setAvatar(dAvatar);
		        		user.setVanity(dVanity);
		        		// A missing "following" is stored as "0". The spinner is then hidden while
		        		// both follow icons stay hidden until the row is rebound.
		        		if(dFollowing != null) {
		        			user.setFollowing(dFollowing);
		        		} else {
			        		user.setFollowing("0");
		        		}
		        		
		        		mHolder.imgLoading.setVisibility(View.INVISIBLE);
		        		if(dFollowing != null) {
			        		if(dFollowing.equals("1")) {
			        			mHolder.imgFollow.setVisibility(View.INVISIBLE);
			        			mHolder.imgFollowing.setVisibility(View.VISIBLE);
			        		} else {
			        			mHolder.imgFollow.setVisibility(View.VISIBLE);
			        			mHolder.imgFollowing.setVisibility(View.INVISIBLE);
			        		}
		        		}
		        		
		        		// A fresh Contact carrying only the returned profile replaces the matching
		        		// row through updateItem, which also rebinds mHolder.
		        		Contact item = new Contact();
		        		item.user = user.getId();
		        		item.name = user.getName();
		        		item.profile = user;
		        		
		        		mAdapter.updateItem(item, mHolder);
		            }
		        } catch (Exception e){
		        	// Send a message to notify UI
            		mAdapter.notifyDataSetChanged();
		            Log.e(TAG, "Error parsing data " + e.toString());
		        }
			}
		}
	}
	
	/* ########## FOLLOW USER ASYNCTASK ########## */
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
			mProgressBar.setVisibility(View.VISIBLE);
			layEmpty.setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected Void doInBackground(String... params) {	
			// Follows the viewed profile by mUserId only. When the profile was opened by email or
			// vanity, the id segment holds the text "null".
			if (mAccountId != null && mAccountPass != null) {
				String apiCall = mApiBase + mAccountId + "/"; 
				apiCall += mAccountPass;
				
				apiCall += "/contact/follow/" + mUserId;
				
				Log.e(TAG, "API Call  " + maskApiCall(apiCall));
				
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(apiCall);
				HttpResponse httpResponse = null;
				HttpEntity httpEntity = null;
			
				try {
					httpResponse = httpClient.execute(httpGet);
					httpEntity = httpResponse.getEntity();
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
		            
		            result = sb.toString();
		            
		            Log.e(TAG, "Server Response: " + result);
		        } catch(Exception e) {
		            Log.e(TAG, "Error converting result " + e.toString());
		        }
			}
	    	
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			//parse JSON data
	        try {
	            // Parses the first element of "contact" into the fragment's mUser. A missing
	            // "following" leaves that field unset. refresh() then reloads the header and the
	            // list.
	            JSONArray json = new JSONObject(result).getJSONArray("contact");
	            String dId;
        		String dName;
        		String dFirstName;
        		String dLastName;
        		String dEmail = null;
        		String dAvatar;
        		String dVanity;
        		String dFollowing = null;
	            
	            if(json != null) {
	            	JSONObject jsonData = json.getJSONObject(0);
	            	
	            	dId = jsonData.getString("id");
	            	dName = jsonData.getString("name");
	        		dFirstName = jsonData.getString("firstname");
	        		dLastName = jsonData.getString("lastname");
	        		if(jsonData.has("email")) dEmail = jsonData.getString("email");
	        		dAvatar = getString(R.string.prefix_http) + jsonData.getString("avatar");
	        		dVanity = jsonData.getString("vanity");
	        		if(jsonData.has("following")) dFollowing = jsonData.getString("following");
	        		
	        		mUser = new User();
	        		mUser.setId(dId);
	            	if(!dName.equals("null")) mUser.setName(dName);
	        		if(!dFirstName.equals("null")) mUser.setFirstName(dFirstName);
	        		if(!dLastName.equals("null")) mUser.setLastName(dLastName);
	        		if(dEmail != null) mUser.setEmail(dEmail);
	        		if(!dAvatar.equals(getString(R.string.prefix_http) + getString(R.string.default_avatar))) mUser.setAvatar(dAvatar);
	        		mUser.setVanity(dVanity);
	        		if(dFollowing != null) mUser.setFollowing(dFollowing);
	            }
	            refresh();
	        } catch (Exception e){
	            Log.e(TAG, "Error parsing data " + e.toString());
	        }
		}
	}
	
	/**
	 * Searches linearly for an exact email match and returns the first match, or null when none is
	 * found. getEmail() is called on every cached user that is compared.
	 */
	private User getUserByEmail(String email) {
		User user = null;
		for(int i=0; i<mUsers.size(); i++) {
			if(mUsers.get(i).getEmail().equals(email)) {
				user = mUsers.get(i);
				break;
			}
		}
		return user;
	}
	
	// Hides the account password in logged API calls
	private String maskApiCall(String apiCall) {
		// The empty check matters because replacing an empty target would insert "****" between
		// every character. With no password, the path is returned unchanged.
		if(mAccountPass == null || mAccountPass.isEmpty()) {
			return apiCall;
		}
		return apiCall.replace(mAccountPass, "****");
	}
	
	/**
	 * The host activity must be a ProfileActivity, because it is cast to reach its UserFetcher.
	 * setRefreshing puts the pull header into its refreshing state.
	 */
	public void refresh() {
		if(mUser != null) {
			// the header reloads the whole user: counts, about and blocked change too
			((ProfileActivity) getActivity()).new UserFetcher(getString(R.string.api2_base)).execute();
		}
		mPullListView.setRefreshing(true);
    }

}
