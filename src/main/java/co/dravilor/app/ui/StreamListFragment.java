/*
 * Shows a paged, pull-to-refresh list of video posts for one stream (home, popular, messages,
 * inbox, sent, a profile, or a single hub) and lets the user open, rate, repost, share and comment
 * on them. onCreateView reads the device account and the fragment arguments into mStream and the
 * filter fields, then builds the views. switchHub, applyFilter, onRefresh and onScroll all feed
 * one path: reset or advance mCurrentPage, then run a PostFetcher whose onPostExecute parses the
 * page into mPosts, the list PostAdapter draws. While binding a row the adapter looks up authors
 * and hubs in the mUsers and mHubs caches and starts UserFetcher or HubFetcher on a miss; those
 * add to the caches and redraw the matching visible rows. Rating and repost tasks re-fetch the
 * single post afterwards so its row shows the server's counts. Every request path starts with the
 * account name and password held in fields, and all changes to mPosts, mUsers and mHubs happen on
 * the main thread.
 */
package co.dravilor.app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.view.View.OnLongClickListener;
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
import android.widget.Toast;

import co.dravilor.app.Hub;
import co.dravilor.app.Post;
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
 * StreamListFragment Class
 * 
 * This class is created to manage the Stream List of the MoVy app
 * 
 */


public class StreamListFragment extends Fragment implements OnScrollListener, OnRefreshListener<ListView> {
    
    private final static String TAG = "StreamListFragment";
    
    /**
     * Account type looked up in AccountManager. When several accounts of this type exist, only the
     * first one returned is used.
     */
    private final static String ACCOUNT_TYPE = "co.dravilor.app.sync";
    /**
     * User-data key under which the account's confirmation status is stored. The value confirmed
     * unlocks recording, commenting, and opening posts in message streams; any other value routes
     * those actions to confirmAccount.
     */
    private final static String ACCOUNT_STATUS_KEY = "status";
    /**
     * The account, its name, password and status are read once in onCreateView and keep their null
     * defaults when no account of ACCOUNT_TYPE exists. The name and password form the first two
     * path segments of every API URL built below, and maskUrl hides the password in logs.
     */
    private Account mAccount;
    private String mAccountId;
    private String mAccountRemoteId;
    private String mAccountPass;
    private String mAccountStatus;
    
    private ListView mListView;
    private PostAdapter mAdapter;
    private PullToRefreshListView mPullListView;
    
    /**
     * Shorter side of the display in pixels, set by initImageLoader. Row previews are sized to a
     * square of this width, so it must be set before the first row is inflated.
     */
    public int mScreenWidth = 0;
    
    /**
     * Current stream kind. PostFetcher, switchHub, the record button and the empty state all
     * branch on it. The values handled are main, popular, messages, messages_inbox, messages_sent,
     * profile_stream, profile_messages and hub.
     */
    public String mStream = "main";
    /**
     * A non-empty hub id makes onCreateView open the hub stream and makes onResume re-fetch the
     * hub's details each time the fragment returns.
     */
    public String mHubId = "";
    /**
     * Search filters. A non-empty keyword adds its encoded text after /k/ and a non-empty mUserId
     * adds it after /by/ in the stream URL; either one also turns the search icon blue in
     * applyFilter.
     */
    public String mKeyword = "";
    public String mUserId = "";
    public String mUserName = "";
    /**
     * mUserName, mVanity and mUserAvatar are passed to the search dialog so it can show the active
     * author filter; mVanity is also the last-choice recipient for a new recording.
     */
    public String mVanity = "";
    public String mUserAvatar = "";
    
    /**
     * Recipient candidates for a new recording, used together with mUserId and mVanity. The record
     * and empty-state handlers send only the first one present, in the order user id, contact,
     * email, vanity.
     */
    public String mContactId;
    public String mEmail;
    
    /**
     * Caches of fetched authors and hubs, searched linearly by id in getUser and getHub. Entries
     * are only ever added in this class, never removed or replaced.
     */
    public ArrayList<User> mUsers;
    public ArrayList<Hub> mHubs;
    /**
     * Posts shown by the list. PostAdapter holds this same list object, so any change here shows
     * on screen after notifyDataSetChanged.
     */
    public ArrayList<Post> mPosts;
    
    /**
     * True while a page request is outstanding. onScroll clears it when the list grows and sets it
     * again when it starts the next fetch, so scrolling cannot request a new page until the
     * previous one has grown the list.
     */
    private boolean mLoading = true;
    /**
     * Page size sent after /i/ in each stream request.
     */
    private int mItemsPerPage = 5;
    /**
     * Page number for the next request. switchHub, applyFilter and onRefresh reset it to 1, and
     * onScroll advances it once each time the list grows.
     */
    private int mCurrentPage = 0;
    /**
     * Item count the list reported when mCurrentPage last advanced; a larger reported count is how
     * onScroll detects that a page has arrived.
     */
    private int mTotalItems = 0;
    
    /**
     * Set by checkCameraSupport. Without a camera the record button is hidden and the comment
     * button shows an alert instead of opening the camera.
     */
    private boolean mCameraSupported = false;
	
    /**
     * Progress dialog shown while ResendLink runs and dismissed in its onPostExecute.
     */
    private ProgressDialog prgDialog;
    
    /**
     * Row holder of the post whose options or repost dialog was opened last. repost passes it to
     * PostRepost so the re-fetched post is drawn into that row.
     */
    public PostAdapter.ViewHolder mActiveHolder;
    
    private ProgressBar mProgressBar;
    
    /**
     * Process-wide image loader instance; each display call below passes one of the four option
     * sets built in initImageLoader.
     */
    protected ImageLoader mImageLoader = ImageLoader.getInstance();
    /**
     * The four option sets differ only in their placeholder and error drawables. All of them cache
     * in memory and on disc, honour EXIF orientation, fade in over 300 ms and clear a recycled
     * view before loading.
     */
    private DisplayImageOptions mAvatarDisplayOptions;
    private DisplayImageOptions mPreviewDisplayOptions;
    private DisplayImageOptions mStreamHubDisplayOptions;
    private DisplayImageOptions mGroupAvatarDisplayOptions;

    /**
     * Help account ids and emails, one per language resource and in the same order.
     * isCommentsAllowed checks membership only, not position.
     */
    private ArrayList<String> mHelpAccountIds = new ArrayList<String>();
    private ArrayList<String> mHelpAccountEmails = new ArrayList<String>();

    /**
     * Empty-state panel. Its icon, texts and action are reassigned per stream and by applyFilter.
     * PostFetcher shows it only when a fetch returns no posts and no fallback applies.
     */
    private RelativeLayout layEmpty;
    private ImageView imgEmptyIcon;
    private TextView txtEmptyTitle;
    private TextView txtEmptySubtitle;
    private TextView txtEmptyAction;
    
    /**
     * imgWt01 and txtWt01 are shown in the messages stream while MainActivity's mWt flag is true,
     * and hidden on resume once that flag is false.
     */
    private ImageView imgWt01;
    private TextView txtWt01;
    
    /**
     * btnConfirm and btnRecord swap visibility: the record button is shown for a confirmed account
     * and the confirm prompt otherwise.
     */
    private TextView btnConfirm;
    private ImageView btnRecord;
    
    /**
     * layListHolder gets 48 dp of top padding whenever the popular title bar or the hub header is
     * visible, so that bar does not cover the first row.
     */
    private RelativeLayout layListHolder;
    private RelativeLayout layStreamTitle;
    private RelativeLayout layHubHeader;
    public TextView txtHubName;
    private RelativeLayout layHubTouchBody;
    
    /**
     * Stream selector and search buttons. The circle images under them show the current stream's
     * icon or hub avatar, and whether a search filter is active.
     */
    private CircleImageView imgStream;
    private ImageView btnStream;
    
    private CircleImageView imgSearch;
    private ImageView btnSearch;
    
    /**
     * Hub of the hub stream. switchHub sets it, FetchHub fills its fields in place, and
     * populateHubData and the header click handler read it.
     */
    public Hub mHub;
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the view and fixes the fragment's mode, in this order: account fields, then
     * arguments, then per-stream widgets. initImageLoader must set mScreenWidth and the option
     * sets before any row is inflated. switchHub, which starts the first hub fetch, needs every
     * view field to be assigned first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // With no account of this type the account fields keep their null defaults, and onResume
        // then leaves the record and confirm buttons as the layout sets them.
        if(AccountManager.get(getActivity()).getAccountsByType(ACCOUNT_TYPE).length > 0) {
            mAccount = AccountManager.get(getActivity()).getAccountsByType(ACCOUNT_TYPE)[0];
            mAccountId = mAccount.name;
            mAccountPass = AccountManager.get(getActivity()).getPassword(mAccount);
            mAccountStatus = AccountManager.get(getActivity()).getUserData(mAccount, ACCOUNT_STATUS_KEY);
        }
        
		Bundle args = getArguments();
		if(args != null) {
			// A missing stream argument yields null here, which the default below turns into main.
			// Each of the other keys overwrites its field only when present, so unset fields keep
			// their defaults.
			mStream = getArguments().getString("stream");
            if(getArguments().getString("id") != null) { mUserId = getArguments().getString("id"); }
            if(getArguments().getString("email") != null) { mEmail = getArguments().getString("email"); }
            if(getArguments().getString("contact") != null) { mContactId = getArguments().getString("contact"); }
            if(getArguments().getString("vanity") != null) { mVanity = getArguments().getString("vanity"); }
            if(getArguments().getString("hub") != null) { mHubId = getArguments().getString("hub"); }
		}
		if(mStream == null) { mStream = "main"; }
		// A hub id overrides whatever stream was passed. For example, hub 42 passed together with
		// stream main still opens the hub stream.
		if(mHubId != null && !mHubId.equals("")) { mStream = "hub"; }
		
		// Must run before the adapter draws rows, because ViewHolder reads mScreenWidth and
		// updateHolder uses the display option sets.
		initImageLoader();
		// Fills the help account lists that isCommentsAllowed relies on.
		initHelpParams();
        
        View v = inflater.inflate(R.layout.fragment_stream, container, false);
        mProgressBar = (ProgressBar) v.findViewById(R.id.loading);
        // The spinner stays visible until a PostFetcher finishes parsing or fails to parse.
        mProgressBar.setVisibility(View.VISIBLE);
        
        mUsers = new ArrayList<User>();
        mHubs = new ArrayList<Hub>();
        mPosts = new ArrayList<Post>();
        // Adapter and fragment share the same mPosts object. All three lists are created here, so
        // they start empty each time the view is rebuilt.
        mAdapter = new PostAdapter(getActivity(), mPosts);
        
        mPullListView = (PullToRefreshListView) v.findViewById(R.id.list);
        mListView = mPullListView.getRefreshableView();
        mListView.setAdapter(mAdapter);
        // The fragment is both the scroll listener, which drives paging, and the refresh listener,
        // which drives pull-to-refresh.
        mListView.setOnScrollListener(this);
        mPullListView.setOnRefreshListener(this);
        
        imgWt01 = (ImageView) v.findViewById(R.id.wt_01_ar);
        txtWt01 = (TextView) v.findViewById(R.id.wt_01);
        
        btnRecord = (ImageView) v.findViewById(R.id.bt_record);
        // Message-type and profile streams get the message record icon; main, popular and hub get
        // the post icon. Any other stream keeps the icon set in the layout.
        if(mStream.equals("main")) {
            btnRecord.setImageResource(R.drawable.bt_record_post);
        } else if(mStream.equals("popular")) {
            btnRecord.setImageResource(R.drawable.bt_record_post);
        } else if(mStream.equals("hub")) {
            btnRecord.setImageResource(R.drawable.bt_record_post);
        } else if(mStream.equals("messages")) {
            btnRecord.setImageResource(R.drawable.bt_record_message);
        } else if(mStream.equals("messages_inbox")) {
            btnRecord.setImageResource(R.drawable.bt_record_message);
        } else if(mStream.equals("messages_sent")) {
            btnRecord.setImageResource(R.drawable.bt_record_message);
        } else if(mStream.equals("profile_stream")) {
            btnRecord.setImageResource(R.drawable.bt_record_message);
        } else if(mStream.equals("profile_messages")) {
            btnRecord.setImageResource(R.drawable.bt_record_message);
        }
        // Camera presence decides whether the record button gets its handlers or is hidden.
        checkCameraSupport(getActivity());
        if(mCameraSupported) {
            
	        // A tap opens the camera with extras that say where the recording goes: direct for
	        // message and profile streams, or the hub id for a hub stream.
	        btnRecord.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                ArrayList<String> params = new ArrayList<String>();
	                Intent intent = new Intent(getActivity(), CameraActivity.class);
	                // The first recording from the messages stream consumes MainActivity's mWt
	                // flag: it passes extra_wt once and clears the flag, so later taps do not send
	                // it.
	                if(mStream.equals("messages")) {
	                    intent.putExtra("extra_target", "direct");
	                    // The class-name check guards the cast to MainActivity.
	                    if(getActivity().getClass().getSimpleName().equals("MainActivity")) {
	                        if(((MainActivity) getActivity()).mWt) {
	                            intent.putExtra("extra_wt", true);
	                            ((MainActivity) getActivity()).mWt = false;
	                        }
	                    }
	                } else if(mStream.equals("profile_stream")) {
	                    intent.putExtra("extra_target", "direct");
                    } else if(mStream.equals("messages_inbox")) {
                        intent.putExtra("extra_target", "direct");
                    } else if(mStream.equals("messages_sent")) {
                        intent.putExtra("extra_target", "direct");
                    } else if(mStream.equals("hub") && !mHubId.equals("")) {
                        intent.putExtra("extra_hub", mHubId);
	                }
	                
	                // Only one recipient kind is sent: a user id wins over a contact, a contact
	                // over an email, an email over a vanity name. For example, with mUserId empty
	                // and mContactId 7, the camera receives extra_post_contacts holding just 7.
	                if(!mUserId.equals("")) {
	                    params.add(mUserId);
	                    intent.putStringArrayListExtra("extra_post_users", params);
	                } else if(mContactId != null) {
	                    params.add(mContactId);
	                    intent.putStringArrayListExtra("extra_post_contacts", params);
	                } else if(mEmail != null) {
	                    params.add(mEmail);
	                    intent.putStringArrayListExtra("extra_post_emails", params);
	                } else if(!mVanity.equals("")) {
	                    params.add(mVanity);
	                    intent.putStringArrayListExtra("extra_post_vanities", params);
	                }
	                
	                startActivity(intent);
	            }
	        });
	        // A long press builds the same extras without touching mWt, adds the one-tap marker,
	        // and returns true so no tap follows.
	        btnRecord.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ArrayList<String> params = new ArrayList<String>();
                    Intent intent = new Intent(getActivity(), CameraActivity.class);
                    if(mStream.equals("messages")) {
                        intent.putExtra("extra_target", "direct");
                    } else if(mStream.equals("profile_stream")) {
                        intent.putExtra("extra_target", "direct");
                    } else if(mStream.equals("messages_inbox")) {
                        intent.putExtra("extra_target", "direct");
                    } else if(mStream.equals("messages_sent")) {
                        intent.putExtra("extra_target", "direct");
                    } else if(mStream.equals("hub") && !mHubId.equals("")) {
                        intent.putExtra("extra_hub", mHubId);
                    }
                    
                    if(!mUserId.equals("")) {
                        params.add(mUserId);
                        intent.putStringArrayListExtra("extra_post_users", params);
                    } else if(mContactId != null) {
                        params.add(mContactId);
                        intent.putStringArrayListExtra("extra_post_contacts", params);
                    } else if(mEmail != null) {
                        params.add(mEmail);
                        intent.putStringArrayListExtra("extra_post_emails", params);
                    } else if(!mVanity.equals("")) {
                        params.add(mVanity);
                        intent.putStringArrayListExtra("extra_post_vanities", params);
                    }

                    intent.putExtra("extra_onetap", "onetap");
                    startActivity(intent);
                    return true;
                }
            });
	        
        } else {
            // Invisible rather than gone, so the button keeps its space in the layout.
            btnRecord.setVisibility(View.INVISIBLE);
        }
        
        layEmpty = (RelativeLayout) v.findViewById(R.id.empty);
        imgEmptyIcon = (ImageView) v.findViewById(R.id.empty_icon);
        txtEmptyTitle = (TextView) v.findViewById(R.id.empty_title);
        txtEmptySubtitle = (TextView) v.findViewById(R.id.empty_subtitle);
        txtEmptyAction = (TextView) v.findViewById(R.id.empty_action);
        
        // Each stream gets its own empty-state art, texts and action. The actions for message,
        // profile and hub streams check the account status again when tapped.
        if(mStream.equals("main")) {
            imgEmptyIcon.setImageResource(R.drawable.im_empty_stream);
            txtEmptyTitle.setText(getResources().getString(R.string.empty_stream_title));
            txtEmptySubtitle.setText(getResources().getString(R.string.empty_stream_subtitle));
            txtEmptyAction.setText(getResources().getString(R.string.empty_stream_action));
            // The home empty state switches MainActivity to its contacts tab; the cast assumes the
            // host is MainActivity.
            txtEmptyAction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).selectTab("contacts");
                }
            });
        } else if(mStream.equals("messages") || mStream.equals("messages_inbox") || mStream.equals("messages_sent")) {
            imgEmptyIcon.setImageResource(R.drawable.im_empty_messages);
            txtEmptyTitle.setText(getResources().getString(R.string.empty_messages_title));
            txtEmptySubtitle.setText(getResources().getString(R.string.empty_messages_subtitle));
            txtEmptyAction.setText(getResources().getString(R.string.empty_messages_action));
            txtEmptyAction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mAccountStatus is read when the action is tapped, so a status changed later
                    // by UserStatusFetcher applies without rebuilding the listener.
                    if(mAccountStatus.equals("confirmed")) {
                        ArrayList<String> params = new ArrayList<String>();
                        Intent intent = new Intent(getActivity(), CameraActivity.class);
                        intent.putExtra("extra_target", "direct");
                        
                        if(!mUserId.equals("")) {
                            params.add(mUserId);
                            intent.putStringArrayListExtra("extra_post_users", params);
                        } else if(mContactId != null) {
                            params.add(mContactId);
                            intent.putStringArrayListExtra("extra_post_contacts", params);
                        } else if(mEmail != null) {
                            params.add(mEmail);
                            intent.putStringArrayListExtra("extra_post_emails", params);
                        } else if(!mVanity.equals("")) {
                            params.add(mVanity);
                            intent.putStringArrayListExtra("extra_post_vanities", params);
                        }

                        startActivity(intent);
                    } else {
                        confirmAccount();
                    }
                }
            });
        } else if(mStream.equals("profile_stream")) {
            imgEmptyIcon.setImageResource(R.drawable.im_empty_stream);
            txtEmptyTitle.setText(getResources().getString(R.string.empty_profile_stream_title));
            txtEmptySubtitle.setText(getResources().getString(R.string.empty_profile_stream_subtitle));
            txtEmptyAction.setText(getResources().getString(R.string.empty_profile_stream_action));
            txtEmptyAction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mAccountStatus.equals("confirmed")) {
                        ArrayList<String> params = new ArrayList<String>();
                        Intent intent = new Intent(getActivity(), CameraActivity.class);
                        intent.putExtra("extra_target", "direct");
                        
                        if(!mUserId.equals("")) {
                            params.add(mUserId);
                            intent.putStringArrayListExtra("extra_post_users", params);
                        } else if(mContactId != null) {
                            params.add(mContactId);
                            intent.putStringArrayListExtra("extra_post_contacts", params);
                        } else if(mEmail != null) {
                            params.add(mEmail);
                            intent.putStringArrayListExtra("extra_post_emails", params);
                        } else if(!mVanity.equals("")) {
                            params.add(mVanity);
                            intent.putStringArrayListExtra("extra_post_vanities", params);
                        }

                        startActivity(intent);
                    } else {
                        confirmAccount();
                    }
                }
            });
        } else if(mStream.equals("hub") && !mHubId.equals("")) {
            imgEmptyIcon.setImageResource(R.drawable.im_empty_groups);
            txtEmptyTitle.setText(getResources().getString(R.string.empty_hub_title));
            txtEmptySubtitle.setText(getResources().getString(R.string.empty_hub_subtitle));
            txtEmptyAction.setText(getResources().getString(R.string.empty_hub_action));
            txtEmptyAction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mAccountStatus.equals("confirmed")) {
                        Intent intent = new Intent(getActivity(), CameraActivity.class);
                        intent.putExtra("extra_hub", mHubId);
                        startActivity(intent);
                    } else {
                        confirmAccount();
                    }
                }
            });
        }
        
        // Any tap on the confirm prompt opens the resend-confirmation dialog.
        btnConfirm = (TextView) v.findViewById(R.id.warning_confirm);
        btnConfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAccount();
            }
        });
        
        imgStream = (CircleImageView) v.findViewById(R.id.im_stream);
        btnStream = (ImageView) v.findViewById(R.id.bt_stream);
        // The stream selector opens the hub and stream picker dialog; the search button opens the
        // filter dialog.
        btnStream.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openStreamHubDialog();
            }
        });
        
        imgSearch = (CircleImageView) v.findViewById(R.id.im_search);
        btnSearch = (ImageView) v.findViewById(R.id.bt_search);
        btnSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openStreamSearchDialog();
            }
        });
        
        // Profile streams hide the selector and search buttons. The other streams show both, with
        // the icon for the current stream, matching the icons switchHub later sets.
        if(!mStream.equals("profile_stream") && !mStream.equals("profile_messages")) {
            imgStream.setVisibility(View.VISIBLE);
            btnStream.setVisibility(View.VISIBLE);
            
            imgSearch.setVisibility(View.VISIBLE);
            btnSearch.setVisibility(View.VISIBLE);
            
            if(mStream.equals("main")) {
                imgStream.setImageResource(R.drawable.ic_stream_home);
            } else if(mStream.equals("popular")) {
                imgStream.setImageResource(R.drawable.ic_stream_star);
            } else if(mStream.equals("messages")) {
                imgStream.setImageResource(R.drawable.ic_stream_mailbox);
            } else if(mStream.equals("messages_inbox")) {
                imgStream.setImageResource(R.drawable.ic_stream_inbox);
            } else if(mStream.equals("messages_sent")) {
                imgStream.setImageResource(R.drawable.ic_stream_outbox);
            } else if(mStream.equals("hub")) {
                imgStream.setImageResource(R.drawable.ic_stream_group);
            }
        }
        
        // Hidden until PostFetcher reports an empty result.
        layEmpty.setVisibility(View.INVISIBLE);
        
        // The hint is shown only in the messages stream and only while MainActivity's mWt flag is
        // set; onResume hides it once the flag has been cleared.
        if(getActivity().getClass().getSimpleName().equals("MainActivity")) {
	        if(((MainActivity) getActivity()).mWt) {
	            if(mStream.equals("messages")) {
	                imgWt01.setVisibility(View.VISIBLE);
	                txtWt01.setVisibility(View.VISIBLE);
	            }
	        }
        }
        
        layListHolder = (RelativeLayout) v.findViewById(R.id.listHolder);
        layStreamTitle  = (RelativeLayout) v.findViewById(R.id.stream_title);
        layHubHeader = (RelativeLayout) v.findViewById(R.id.hub_header);
        txtHubName = (TextView) v.findViewById(R.id.hub_name);
        layHubTouchBody = (RelativeLayout) v.findViewById(R.id.hub_touch_body);
        
        // Opening straight into a hub: a Hub holding only its id goes through switchHub, which
        // sets up the header and starts the first page fetch.
        if(mStream.equals("hub") && !mHubId.equals("")) {
            Hub hub = new Hub();
            hub.id = mHubId;
            switchHub("hub", hub);
        }
        
        return v;
        
    }	
	
    /**
     * Re-applies account and hint state each time the fragment comes back. An unconfirmed account
     * has its status checked with the server again. A known hub id re-fetches the hub's details,
     * so the header and avatar stay current.
     */
    @Override
	public void onResume() {
        
        super.onResume();
        
        // With no account there is no status, and neither button is toggled.
        if(mAccountStatus != null) {
            if(mAccountStatus.equals("confirmed")) {
                btnRecord.setVisibility(View.VISIBLE);
                btnConfirm.setVisibility(View.INVISIBLE);
            } else {
                btnRecord.setVisibility(View.INVISIBLE);
                btnConfirm.setVisibility(View.VISIBLE);
                
                String mUserStatusUrl = getActivity().getString(R.string.api_user_status);
                // UserStatusFetcher calls updateAccountStatus only if the server reports a status
                // different from the stored one.
                new UserStatusFetcher(mUserStatusUrl).execute();
            }
        }
        
        if(getActivity().getClass().getSimpleName().equals("MainActivity")) {
            if(!((MainActivity) getActivity()).mWt) {
                imgWt01.setVisibility(View.INVISIBLE);
                txtWt01.setVisibility(View.INVISIBLE);
            }
        }
        
        // FetchHub writes into mHub, the object switchHub set when this hub was chosen.
        if(!mHubId.equals("")) {
            String mApiBase = getActivity().getString(R.string.api5_base);
            new FetchHub(mApiBase).execute();
        }
        
	}
	
	@Override
	public void onPause() {
		super.onPause();
		//Forces garbage collection
        System.gc();
	}
	
	/**
	 * Clears drawable callbacks on the list, then releases the list and adapter; onCreateView
	 * creates new ones when the view is built again.
	 */
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
        
        unbindDrawables(mListView);
	    mListView = null;
        mAdapter = null;
        
		//Forces garbage collection
        System.gc();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	}
	
	/**
	 * Unbind any drawables on the view to avoid memory leak
	 * @param view - the view need to be unbound drawables
	 */
	private void unbindDrawables(View view) {
        // Clearing the callback stops the background drawable from keeping a reference back to its
        // view.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // AdapterView rejects removeAllViews with UnsupportedOperationException, so adapter views
        // are not descended into. The ListView passed from onDestroyView therefore only loses its
        // own background callback.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
	
	/**
     * Initialize Image Loader Options
     */
    private void initImageLoader() {
    	
    	// Reads the physical display size, then keeps the shorter side.
    	WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        
        // Using the shorter side keeps previews the same size in both orientations: on a 1080 by
        // 1920 or a 1920 by 1080 screen, mScreenWidth is 1080.
        if(width < height) {
        	mScreenWidth = width;
        } else {
        	mScreenWidth = height;
        }
    	
		// Avatars show the default avatar while loading or when there is no URL, and the error
		// avatar when the load fails. resetViewBeforeLoading clears a recycled row's old picture
		// before the new one arrives.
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
		
		// The stream-icon and group-cover sets use one drawable for loading, empty and failed
		// states, so a failed hub image looks the same as a missing one.
		mStreamHubDisplayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_stream_group)
            .showImageForEmptyUri(R.drawable.ic_stream_group)
            .showImageOnFail(R.drawable.ic_stream_group)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .considerExifParams(true)
            .displayer(new FadeInBitmapDisplayer(300))
            .resetViewBeforeLoading(true)
            .build();
		
		mGroupAvatarDisplayOptions = new DisplayImageOptions.Builder()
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
	
	/**
     * Initialize Help user IDs and user emails
     */
    private void initHelpParams() {

        // Thirteen ids, one per language suffix, followed by thirteen emails in the same order.
        mHelpAccountIds.add(getActivity().getString(R.string.app_profile_help_ar));
        mHelpAccountIds.add(getActivity().getString(R.string.app_profile_help_de));
        mHelpAccountIds.add(getActivity().getString(R.string.app_profile_help_es));
        mHelpAccountIds.add(getActivity().getString(R.string.app_profile_help_en));
        mHelpAccountIds.add(getActivity().getString(R.string.app_profile_help_fr));
        mHelpAccountIds.add(getActivity().getString(R.string.app_profile_help_id));
        mHelpAccountIds.add(getActivity().getString(R.string.app_profile_help_it));
        mHelpAccountIds.add(getActivity().getString(R.string.app_profile_help_ja));
        mHelpAccountIds.add(getActivity().getString(R.string.app_profile_help_ko));
        mHelpAccountIds.add(getActivity().getString(R.string.app_profile_help_ms));
        mHelpAccountIds.add(getActivity().getString(R.string.app_profile_help_pt));
        mHelpAccountIds.add(getActivity().getString(R.string.app_profile_help_ru));
        mHelpAccountIds.add(getActivity().getString(R.string.app_profile_help_zh));
        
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
     * Check if the device supports camera function 
     * @param context - the context as context
     */
    private void checkCameraSupport(Context context) {
        // The device counts as camera-capable when it has either a back or a front camera.
        // Recording is disabled only when both features are absent.
        if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && 
           !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            mCameraSupported = false;
        } else {
            mCameraSupported = true;
        }
    }
    
    /**
     * Method that creates the Stream Dialog
     */
    private void openStreamHubDialog() {
        // Shows the stream picker dialog.
        FragmentManager fm = getFragmentManager();
        StreamHubsFragment dialog = new StreamHubsFragment();
        Bundle args = new Bundle();
        // Passes messages as true for the three message streams and false for every other stream.
        if(mStream.equals("messages") || mStream.equals("messages_inbox") || mStream.equals("messages_sent")) {
            args.putBoolean("messages", true);
        } else {
            args.putBoolean("messages", false);
        }
        dialog.setArguments(args);
        dialog.show(fm, "stream_hubs");
    }
    
    /**
     * Method that creates the Stream Search Dialog
     */
    private void openStreamSearchDialog() {
        // Only the filters that are set are passed: the keyword, and the author id with its name
        // and avatar when known. The vanity is passed on its own whenever it is non-empty, even
        // without an author id.
        FragmentManager fm = getFragmentManager();
        StreamSearchFragment dialog = new StreamSearchFragment();
        Bundle args = new Bundle();
        if(!mKeyword.equals("")) {
            args.putString("keyword", mKeyword);
        }
        if(!mUserId.equals("")) {
            args.putString("author_id", mUserId);
            if(!mUserName.equals("")) {
                args.putString("author_name", mUserName);
            }
            if(!mUserAvatar.equals("")) {
                args.putString("author_avatar", mUserAvatar);
            }
        }
        if(mVanity != null) {
            if(!mVanity.equals("")) {
                args.putString("author_vanity", mVanity);
            }
        }
        dialog.setArguments(args);
        dialog.show(fm, "stream_search");
    }
    
    /**
     * method that switches the user stream
     * @param stream - the type of the stream
     * @param hub - the Hub of the Group Stream
     */
    public void switchHub(String stream, Hub hub) {
        // Switches the list to another stream or hub and loads its first page. Header, title bar
        // and padding are reset first and then set again by the branch for the new stream, so
        // chrome left over from a hub or the popular stream never carries over.
        mStream = stream;
        mHub = hub;
        
        layHubHeader.setVisibility(View.INVISIBLE);
        layStreamTitle.setVisibility(View.INVISIBLE);
        layListHolder.setPadding(0, 0, 0, 0);
        
        // A null hub clears the hub id. A non-null hub's id becomes mHubId even when the stream is
        // not hub.
        if(mHub != null) {
            mHubId = mHub.id;
        } else {
            mHubId = "";
            mHub = null;
        }
        
        // Any stream name not listed here falls to the last branch and resets to the home stream
        // with no hub. That includes hub with a null Hub, the profile streams, and the name stream
        // that FetchHub passes on error.
        if(mStream.equals("main")) {
            imgStream.setImageResource(R.drawable.ic_stream_home);
        } else if(mStream.equals("popular")) {
            imgStream.setImageResource(R.drawable.ic_stream_star);
            
            // Only the popular stream shows the title bar, so the list moves down by 48 dp.
            layStreamTitle.setVisibility(View.VISIBLE);
            layListHolder.setPadding(0, dpToPx(48), 0, 0);
            
        } else if(mStream.equals("messages")) {
            imgStream.setImageResource(R.drawable.ic_stream_mailbox);
        } else if(mStream.equals("messages_inbox")) {
            imgStream.setImageResource(R.drawable.ic_stream_inbox);
        } else if(mStream.equals("messages_sent")) {
            imgStream.setImageResource(R.drawable.ic_stream_outbox);
        } else if(mStream.equals("hub") && mHub != null) {
            imgStream.setImageResource(R.drawable.ic_stream_group);
            // A hub with an avatar shows the group icon while its image loads. A hub without one
            // shows the default cover straight away.
            if(!mHub.avatar.equals("")) {
                mImageLoader.displayImage(mHub.avatar, imgStream, mStreamHubDisplayOptions);
            } else {
                imgStream.setImageResource(R.drawable.im_default_group_cover);
            }
        } else {
            //Back to Home Stream
            mHub = null;
            mHubId = "";
            mStream = "main";
            imgStream.setImageResource(R.drawable.ic_stream_home);
        }
        
        // This second pass sets the empty state for the final stream. popular has no branch here
        // and keeps whatever empty state was set before.
        if(mStream.equals("main")) {
            imgEmptyIcon.setImageResource(R.drawable.im_empty_stream);
            txtEmptyTitle.setText(getResources().getString(R.string.empty_stream_title));
            txtEmptySubtitle.setText(getResources().getString(R.string.empty_stream_subtitle));
            txtEmptyAction.setText(getResources().getString(R.string.empty_stream_action));
            txtEmptyAction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).selectTab("contacts");
                }
            });
        } else if(mStream.equals("messages") || mStream.equals("messages_inbox") || mStream.equals("messages_sent")) {
            imgEmptyIcon.setImageResource(R.drawable.im_empty_messages);
            txtEmptyTitle.setText(getResources().getString(R.string.empty_messages_title));
            txtEmptySubtitle.setText(getResources().getString(R.string.empty_messages_subtitle));
            txtEmptyAction.setText(getResources().getString(R.string.empty_messages_action));
            txtEmptyAction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mAccountStatus.equals("confirmed")) {
                        ArrayList<String> params = new ArrayList<String>();
                        Intent intent = new Intent(getActivity(), CameraActivity.class);
                        intent.putExtra("extra_target", "direct");
                        
                        if(!mUserId.equals("")) {
                            params.add(mUserId);
                            intent.putStringArrayListExtra("extra_post_users", params);
                        } else if(mContactId != null) {
                            params.add(mContactId);
                            intent.putStringArrayListExtra("extra_post_contacts", params);
                        } else if(mEmail != null) {
                            params.add(mEmail);
                            intent.putStringArrayListExtra("extra_post_emails", params);
                        } else if(!mVanity.equals("")) {
                            params.add(mVanity);
                            intent.putStringArrayListExtra("extra_post_vanities", params);
                        }

                        startActivity(intent);
                    } else {
                        confirmAccount();
                    }
                }
            });
        } else if(mStream.equals("hub") && !mHubId.equals("")) {
            // The hub header replaces the title bar and uses the same 48 dp top padding.
            Log.e(TAG, "Show Hub " + mHubId);
            layHubHeader.setVisibility(View.VISIBLE);
            layListHolder.setPadding(0, dpToPx(48), 0, 0);
            
            imgEmptyIcon.setImageResource(R.drawable.im_empty_groups);
            txtEmptyTitle.setText(getResources().getString(R.string.empty_hub_title));
            txtEmptySubtitle.setText(getResources().getString(R.string.empty_hub_subtitle));
            txtEmptyAction.setText(getResources().getString(R.string.empty_hub_action));
            txtEmptyAction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mAccountStatus.equals("confirmed")) {
                        Intent intent = new Intent(getActivity(), CameraActivity.class);
                        intent.putExtra("extra_hub", mHubId);
                        startActivity(intent);
                    } else {
                        confirmAccount();
                    }
                }
            });
            
            // The name is shown only when the Hub already has one.
            if(!mHub.name.equals("")) {
                txtHubName.setText(mHub.name);
                txtHubName.setSelected(true);
            }
            
            // A Hub with no avatar yet, such as one built from an id alone, gets full details from
            // FetchHub, and populateHubData then redraws the header from them.
            if(mHub.avatar.equals("")) {
                String mApiBase = getActivity().getString(R.string.api5_base);
                new FetchHub(mApiBase).execute();
            } 
            
            // GroupActivity receives extra_owner only when the hub's owner id equals
            // mAccountRemoteId.
            layHubTouchBody.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), GroupActivity.class);
                    intent.putExtra("extra_hub", mHubId);
                    if(!mHub.owner.equals("")) {
                        if(mHub.owner.equals(mAccountRemoteId)) {
                            intent.putExtra("extra_owner", true);
                        }
                    }
                    startActivity(intent);
                }
            });
            
        }
        
        // Reset order: page 1, zero seen items, empty list, redraw, then fetch. The new
        // PostFetcher reads mCurrentPage when it is constructed, so the reset must come first.
        mProgressBar.setVisibility(View.VISIBLE);
        
        mCurrentPage = 1;
        mTotalItems = 0;
        mPosts.clear();
        mAdapter.notifyDataSetChanged();

        String mApiBase = getActivity().getString(R.string.api5_base);
        new PostFetcher(mApiBase).execute();
        
    }
    
    /**
     * method that populates the data of the hub object
     */
    public void populateHubData() {
        
        // Redraws the hub chrome from mHub after FetchHub has filled it, so mHub must not be null.
        // It mirrors the hub branch of switchHub but neither resets nor re-fetches the posts.
        mImageLoader.displayImage(mHub.avatar, imgStream, mStreamHubDisplayOptions);
        
        layHubHeader.setVisibility(View.VISIBLE);
        layListHolder.setPadding(0, dpToPx(48), 0, 0);
        
        imgEmptyIcon.setImageResource(R.drawable.im_empty_groups);
        txtEmptyTitle.setText(getResources().getString(R.string.empty_hub_title));
        txtEmptySubtitle.setText(getResources().getString(R.string.empty_hub_subtitle));
        txtEmptyAction.setText(getResources().getString(R.string.empty_hub_action));
        txtEmptyAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mAccountStatus.equals("confirmed")) {
                    Intent intent = new Intent(getActivity(), CameraActivity.class);
                    intent.putExtra("extra_hub", mHubId);
                    startActivity(intent);
                } else {
                    confirmAccount();
                }
            }
        });
        
        if(!mHub.name.equals("")) {
            txtHubName.setText(mHub.name);
            txtHubName.setSelected(true);
        }
        
        layHubTouchBody.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GroupActivity.class);
                intent.putExtra("extra_hub", mHubId);
                if(!mHub.owner.equals("")) {
                    if(mHub.owner.equals(mAccountRemoteId)) {
                        intent.putExtra("extra_owner", true);
                    }
                }
                startActivity(intent);
            }
        });
        
    }
    
    /**
     * method that applies the changes and filters the posts
     */
    public void applyFilter() {
        
        // A blue search icon and a filter-specific empty state mark an active keyword or author
        // filter. When both are cleared, only the grey icon comes back; the empty state stays as
        // the filter last set it.
        if(mKeyword.equals("") && mUserId.equals("")) {
            imgSearch.setImageResource(R.drawable.ic_stream_search);
        } else {
            imgSearch.setImageResource(R.drawable.ic_stream_search_blue);
            imgEmptyIcon.setImageResource(R.drawable.im_empty_filter);
            txtEmptyTitle.setText(getResources().getString(R.string.empty_results_title));
            txtEmptySubtitle.setText(getResources().getString(R.string.empty_results_subtitle));
            txtEmptyAction.setText(getResources().getString(R.string.empty_results_action));
            txtEmptyAction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openStreamSearchDialog();
                }
            });
        }
        
        // Same reset-then-fetch sequence as switchHub, keeping the current stream and reading the
        // filters as they stand.
        mProgressBar.setVisibility(View.VISIBLE);
        
        mCurrentPage = 1;
        mTotalItems = 0;
        mPosts.clear();
        mAdapter.notifyDataSetChanged();

        String mApiBase = getActivity().getString(R.string.api5_base);
        new PostFetcher(mApiBase).execute();
        
    }
    
    /**
     * method to check if comment is alloed as one of the preferences setup
     * @param user - the user if of the post
     * @param target - the target type of the post
     * @return true if comment is allowed
     */
    public boolean isCommentsAllowed(String user, String target) {
        
        // The rules are checked in order and the first match wins. A signed-in help account,
        // matched by its email, may comment anywhere. Any direct post allows comments. A post
        // whose author is a help account does not, and everything else does. For example, an
        // ordinary user gets false on a public post by a help id but true on a direct post by the
        // same id.
        boolean allowed = true;
        
        if(inArray(mAccountId, mHelpAccountEmails)) { allowed = true; }
        else if(target.equals("direct")) { allowed = true; }
        else if(inArray(user, mHelpAccountIds)) { allowed = false; }
        
        return allowed;
        
    }
    
    /**
     * method to check if a specific value in the array
     * @param value - the value need to prove in the array
     * @param array - the array
     * @return true if the value is in the array
     */
    public boolean inArray(String value, ArrayList<String> array) {
        // Exact, case-sensitive linear search. value must not be null, and an empty list returns
        // false.
        boolean inArray = false;
        int i = 0;
        while(i < array.size()) {
            if(value.equals(array.get(i))) {
                inArray = true;
            }
            // On a hit the index jumps to the list size to end the loop. For example, searching
            // for b in a, b, c stops after the second element and returns true.
            if(inArray) { i = array.size(); }
            else { i++; }
        }
        return inArray;
    }
    
    /**
     * Drives infinite scrolling in two steps. While mLoading is true, a reported total larger than
     * mTotalItems means a page has landed: loading ends, the new total is stored, and mCurrentPage
     * moves to the next page. Next, when not loading and the last row is on screen, the next page
     * is fetched. For example, after page 1 the list reports 5 items with mTotalItems 0, so
     * mTotalItems becomes 5 and mCurrentPage 2; scrolling to the end then requests page 2.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(mLoading) {
            if (totalItemCount > mTotalItems) {
                mLoading = false; 
                mTotalItems = totalItemCount;
                mCurrentPage++;
            }
        }
        // first plus visible equal to total means the last row is on screen.
        if (!mLoading && (firstVisibleItem + visibleItemCount == totalItemCount)) {
            mProgressBar.setVisibility(View.VISIBLE);
            String mApiBase = getActivity().getString(R.string.api5_base);
            new PostFetcher(mApiBase).execute();
            // Set after the task is created, so the task has already taken its page number from
            // mCurrentPage.
            mLoading = true;
        }
        
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Pull-to-refresh reloads page 1 of the same stream with the same filters. The list is emptied
     * without a redraw, and PostFetcher ends the refresh indicator once the page is parsed.
     */
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        mCurrentPage = 1;
        mTotalItems = 0;
        mPosts.clear();
        String mApiBase = getActivity().getString(R.string.api5_base);
        new PostFetcher(mApiBase).execute();
    }
    
    /**
     * method that converts dp to px
     * @param dp - the value in dp
     * @return the pixel value
     */
    public int dpToPx(int dp){
        // Scales by the screen's horizontal dpi over the 160 dpi baseline and rounds the result:
        // 48 dp on a 320 xdpi screen gives 96 px, and 8 dp on a 240 xdpi screen gives 12 px.
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }
    
    /**
     * Hides the account password in a request URL before it is logged
     * @param url - the request URL
     * @return the URL without the password
     */
    private String maskUrl(String url) {
        if(url == null || mAccountPass == null || mAccountPass.equals("")) { return url; }
        return url.replace(mAccountPass, "***");
    }
    
    /**
     * Adapter over mPosts that binds each post to an item_post row. InflateParams is suppressed
     * because rows are inflated with a null parent.
     */
    @SuppressLint("InflateParams")
	public class PostAdapter extends BaseAdapter {
		
		/**
		 * Replaced in the constructor by the list passed in, which is the fragment's own mPosts.
		 */
		public ArrayList<Post> mItems = new ArrayList<Post>();
		private LayoutInflater mLayoutInflater = null;
		private final Context mContext;

		/**
		 * Constructor that initializes the parameters of the custom adapter class
		 * @param context - the context as context
		 * @param items - the list of the stream posts as ArrayList
		 */
		public PostAdapter(Context context, ArrayList<Post> items) {
			mContext = context;
			mItems = items;
	        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			// The position doubles as the item id.
			return position;
		}
		
		/**
		 * Caches a row's views so a recycled row skips findViewById. position records which post
		 * the row currently shows; refreshItem matches on it.
		 */
		class ViewHolder {
			
			public int position;
			
			public ImageView imgPreview;
			public ImageView btnPreview;
			public CircleImageView imgAvatar;
			public ImageView btnAvatar;
			public TextView txtName;
			public TextView txtDuration;
			public ImageView imgPrivacy;
			public TextView txtViews;
			public ImageView btnMore;
			public TextView txtTime;
			public ImageView btnUp;
			public TextView txtRating;
			public ImageView btnRepost;
			public TextView txtReposts;
			public TextView txtComments;
			public ImageView btnComment;
            public RelativeLayout layReposted;
			public CircleImageView imgReposted;
			public ImageView btnReposted;
			public RelativeLayout layGroupCover;
            public CircleImageView imgCover;
            public ImageView btnCover;
            public TextView txtSynopsis;
            
			public ViewHolder(View v) {
				imgPreview = (ImageView) v.findViewById(R.id.preview);
				btnPreview = (ImageView) v.findViewById(R.id.bt_preview);
				imgAvatar = (CircleImageView) v.findViewById(R.id.avatar);
				btnAvatar = (ImageView) v.findViewById(R.id.bt_avatar);
				txtName = (TextView) v.findViewById(R.id.user_name);
				txtDuration = (TextView) v.findViewById(R.id.duration);
				imgPrivacy = (ImageView) v.findViewById(R.id.ic_privacy);
				txtViews = (TextView) v.findViewById(R.id.views);
				btnMore = (ImageView) v.findViewById(R.id.more);
				txtTime = (TextView) v.findViewById(R.id.time);
				btnUp = (ImageView) v.findViewById(R.id.bt_up);
				txtRating = (TextView) v.findViewById(R.id.rating);
				btnRepost = (ImageView) v.findViewById(R.id.bt_repost);
				txtReposts = (TextView) v.findViewById(R.id.reposts);
				txtComments = (TextView) v.findViewById(R.id.comments);
				btnComment = (ImageView) v.findViewById(R.id.bt_comment);
				layReposted = (RelativeLayout) v.findViewById(R.id.reposted);
				imgReposted = (CircleImageView) v.findViewById(R.id.reposted_avatar);
				btnReposted = (ImageView) v.findViewById(R.id.bt_reposted_avatar);
				layGroupCover = (RelativeLayout) v.findViewById(R.id.group_cover);
                imgCover = (CircleImageView) v.findViewById(R.id.cover);
                btnCover = (ImageView) v.findViewById(R.id.bt_cover);
                txtSynopsis = (TextView) v.findViewById(R.id.synopsis);
				
				// Makes the preview an mScreenWidth square, for example 1080 by 1080 px on a
				// screen whose shorter side is 1080.
				ViewGroup.LayoutParams lp = imgPreview.getLayoutParams();
				lp.width = mScreenWidth;
				lp.height = mScreenWidth;
				imgPreview.setLayoutParams(lp);
				
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			ViewHolder holder;
	        // A new row gets a holder stored as its tag, and a recycled row reuses that tag, so
	        // every row view carries a ViewHolder.
	        if(convertView == null){
	        	v = mLayoutInflater.inflate(R.layout.item_post, null);
	        	holder = new ViewHolder(v);
	        	v.setTag(holder);
	        } else {
	        	holder = (ViewHolder) v.getTag();
	        }
	        
	        // Binding is skipped once the fragment is detached, because updateHolder needs
	        // getActivity and the fragment's resources.
	        if(isAdded()) {
	        	if(getCount() > 0) {
			        final Post item = (Post) getItem(position);
			        updateHolder(position, holder, item);
	        	}
	        }
	        
			return v;
		}
		
		/**
		 * Updates the Holder of the item
		 * @param position - the ID of the value
		 * @param holder - the post holder view
		 * @param item - the object details
		 */
		public void updateHolder(final int position, final ViewHolder holder, final Post item) {
			
			// Looks up the author, reposter and hub in the caches. On a miss the matching fetcher
			// starts, and the row is drawn now with defaults; when the user or hub arrives, the
			// fetcher redraws visible rows of posts by that author or in that hub.
			final User user = getUser(item.getUserId());
			final User reauthor = getUser(item.getReauthor());
			final Hub hub = getHub(item.getHub());
			
			holder.position = position;
			
			// Several rows by the same uncached author each start a UserFetcher. Each fetcher
			// checks the cache again, so once one has stored the user, later ones skip the
			// network.
			if(user == null) {
                String mApiBase = getActivity().getString(R.string.api2_base);
		    	new UserFetcher(mApiBase, item.getUserId()).execute();
			}
            if(reauthor == null) {
                String mApiBase = getActivity().getString(R.string.api2_base);
                new UserFetcher(mApiBase, item.getReauthor()).execute();
            }
            // Only posts that belong to a hub look one up.
            if(!item.getHub().equals("")) {
	            if(hub == null) {
	                String mApiBase = getActivity().getString(R.string.api5_base);
	                new HubFetcher(mApiBase, item.getHub()).execute();
	            }
            }
			
			// The preview and its tap target both take the square height.
			holder.imgPreview.getLayoutParams().height = mScreenWidth;
			holder.btnPreview.getLayoutParams().height = mScreenWidth;
			
			// The tag holds the URL last requested for this view, so rebinding the same post does
			// not restart the load, which would clear the picture first.
			String previewTag = (String)holder.imgPreview.getTag();
			if(previewTag == null || !previewTag.equals(item.getPreview())) {
			    mImageLoader.displayImage(item.getPreview(), holder.imgPreview, mPreviewDisplayOptions);
	        }
			holder.imgPreview.setTag(item.getPreview());
			
			// An empty avatar URL shows the default drawable directly. A known name is also copied
			// into the post, because share needs it later.
			if(user != null) {
			    if(!user.getAvatar().equals("")) {
			        String avatarTag = (String)holder.imgAvatar.getTag();
	                if(avatarTag == null || !avatarTag.equals(user.getAvatar())) {
	                	mImageLoader.displayImage(user.getAvatar(), holder.imgAvatar, mAvatarDisplayOptions);
	                }
			        holder.imgAvatar.setTag(user.getAvatar());
			    } else {
	        		holder.imgAvatar.setImageResource(R.drawable.im_default_avatar);
	        	}
			    if(!user.getName().equals("")) {
			        holder.txtName.setText(user.getName());
			        item.setUserName(user.getName());
			    }
			} else {
				holder.imgAvatar.setImageResource(R.drawable.im_default_avatar);
			}
			
			holder.txtDuration.setText(item.getDuration());
			holder.txtViews.setText(String.valueOf(item.getViews()) + " " + getResources().getString(R.string.inline_views));
			// Reposts show time since the repost and other posts time since posting, both measured
			// against the server's timestamp rather than the device clock. Timestamps are in
			// seconds and must parse as numbers: added 1000 with server 1300 gives 5 minutes ago.
			if(item.getRepost().equals("")) {
	            holder.txtTime.setText((String)DateUtils.getRelativeTimeSpanString(Long.valueOf(item.getDateAddedTimestamp()) * 1000, Long.valueOf(item.getServerTimestamp()) * 1000, DateUtils.SECOND_IN_MILLIS));
			} else {
			    holder.txtTime.setText((String)DateUtils.getRelativeTimeSpanString(Long.valueOf(item.getReaddedTimestamp()) * 1000, Long.valueOf(item.getServerTimestamp()) * 1000, DateUtils.SECOND_IN_MILLIS));
			}
			holder.txtRating.setText(String.valueOf(item.getRating()));
			holder.txtComments.setText(String.valueOf(item.getComments()));
			
			// With a synopsis present, it is shown and tapping it opens the synopsis dialog. Right
			// padding is 8 dp inside a hub stream. Elsewhere it ends up 88 dp for a repost and 56
			// dp for any other post, because the if/else after the first check always sets the
			// final value.
			if(!item.getSynopsis().equals("")) {
			    holder.txtSynopsis.setVisibility(View.VISIBLE);
			    holder.txtSynopsis.setText(item.getSynopsis());
			    holder.txtSynopsis.setSelected(true);
			    if(!mHubId.equals("")) {
			        holder.txtSynopsis.setPadding(dpToPx(8), 0, dpToPx(8), 0);
			    } else {
			        if(item.getRepost().equals("") && item.getHub().equals("")) {
			            holder.txtSynopsis.setPadding(dpToPx(8), 0, dpToPx(8), 0);
			        } 
			        if(!item.getRepost().equals("")) {
			            holder.txtSynopsis.setPadding(dpToPx(8), 0, dpToPx(88), 0);
			        } else {
			            holder.txtSynopsis.setPadding(dpToPx(8), 0, dpToPx(56), 0);
			        }
			    }
			    holder.txtSynopsis.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
                        FragmentManager fm = getActivity().getFragmentManager();
                        SynopsisFragment dialog = new SynopsisFragment();
                        Bundle args = new Bundle();
                        args.putString("id", item.getId());
                        // The viewer owns the post when the author's email equals the account
                        // name. An author not yet cached counts as not the owner.
                        boolean owner = false;
                        if(user != null) {
                        	if(user.getEmail().equals(mAccountId)) {
                        		owner = true;
                        	}
                        }
                        args.putBoolean("owner", owner);
                        dialog.setArguments(args);
                        dialog.show(fm, "post_synopsis");
                    }
				});
			} else {
			    holder.txtSynopsis.setVisibility(View.INVISIBLE);
			}
			
			// A reposted post shows the reposter's avatar. Tapping it opens the reposter's profile
			// card, once the author id is known.
			if(!item.getRepost().equals("")) {
                holder.layReposted.setVisibility(View.VISIBLE);
                if(reauthor != null) {
                    mImageLoader.displayImage(reauthor.getAvatar(), holder.imgReposted, mAvatarDisplayOptions);
                } else {
                    holder.imgReposted.setImageResource(R.drawable.im_default_avatar);
                }
                holder.btnReposted.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!item.getUserId().equals("") && isAdded()) {
                            FragmentManager fm = getActivity().getFragmentManager();
                            ProfileCardFragment dialog = new ProfileCardFragment();
                            Bundle args = new Bundle();
                            args.putString("id", item.getReauthor());
                            dialog.setArguments(args);
                            dialog.show(fm, item.getReauthor());
                        }
                    }
                });
            } else {
                holder.layReposted.setVisibility(View.INVISIBLE);
            }
			
			// The repost control starts hidden and is shown only for public posts. The repost
			// count text is updated either way.
			holder.btnRepost.setVisibility(View.INVISIBLE);
			holder.txtReposts.setVisibility(View.INVISIBLE);
			holder.txtReposts.setText(String.valueOf(item.getReposts()));
			if(item.getTarget().equals("public")) {
			    holder.imgPrivacy.setImageResource(R.drawable.ic_world_gray);
			    holder.btnRepost.setVisibility(View.VISIBLE);
			    holder.txtReposts.setVisibility(View.VISIBLE);
			    if(item.getReposted() > 0) {
			        holder.btnRepost.setImageResource(R.drawable.ic_share_green);
			    } else {
		            holder.btnRepost.setImageResource(R.drawable.bt_share_gray);
			    }
	        } else {
	            // Privacy icon: world for public, group for hub posts, lock for private, and a
	            // message icon for direct or any other target.
	            if(!item.getHub().equals("")) {
	                holder.imgPrivacy.setImageResource(R.drawable.ic_group_gray);
	            } else {
	                if(item.getTarget().equals("direct")) {
	                    holder.imgPrivacy.setImageResource(R.drawable.ic_message_gray);
	                } else if(item.getTarget().equals("private")) {
	                    holder.imgPrivacy.setImageResource(R.drawable.ic_lock_gray);
	                } else {
	                    holder.imgPrivacy.setImageResource(R.drawable.ic_message_gray);
	                }
                }
	        }
            // upped, reposted and commented are per-viewer flags from the server; any value above
            // 0 colours the matching icon.
            if(item.getUpped() > 0) {
                holder.btnUp.setImageResource(R.drawable.ic_star_yellow);
            } else {
                holder.btnUp.setImageResource(R.drawable.bt_star_gray);
            }
            if(item.getCommented() > 0) {
                holder.btnComment.setImageResource(R.drawable.ic_comment_blue);
            } else {
                holder.btnComment.setImageResource(R.drawable.bt_comment_gray);
            }
            
            // The group cover appears on hub posts only outside the hub stream, where the header
            // already shows the hub.
            if(!item.getHub().equals("") && !mStream.equals("hub")) {
                holder.layGroupCover.setVisibility(View.VISIBLE);
                if(hub != null) {
                    mImageLoader.displayImage(hub.avatar, holder.imgCover, mGroupAvatarDisplayOptions);
                } else {
                    holder.imgCover.setImageResource(R.drawable.im_default_group_cover);
                }
            } else {
                holder.layGroupCover.setVisibility(View.INVISIBLE);
            }
            
            // Listeners are recreated on every bind, so each one captures the row's current post,
            // author and holder.
            holder.btnPreview.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				    // Because && binds tighter than ||, this reads as not in a message stream, or
				    // account confirmed. Only unconfirmed users in a message stream get the
				    // confirm dialog instead of the post.
				    if(!mStream.equals("messages") && !mStream.equals("messages_inbox") && !mStream.equals("messages_sent") || mAccountStatus.equals("confirmed")) {
				    	Intent intent = new Intent(getActivity(), PostActivity.class);
	                    intent.putExtra("extra_post", item.getId());
	                    intent.putExtra("extra_video", item.getUrl());
	                    intent.putExtra("extra_parent", item.getId());
	                    startActivity(intent);
	                } else {
	                    confirmAccount();
	                }
				}
			});
			
            holder.btnAvatar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				    if(!item.getUserId().equals("") && isAdded()) {
			            FragmentManager fm = getActivity().getFragmentManager();
			            ProfileCardFragment dialog = new ProfileCardFragment();
			            Bundle args = new Bundle();
			            args.putString("id", item.getUserId());
			            dialog.setArguments(args);
			            dialog.show(fm, item.getUserId());
	                }
				}
			});
            
            holder.btnMore.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				    if(isAdded()) { 
				        // Remembers the row so that a repost chosen from the options dialog can
				        // redraw it.
				        mActiveHolder = holder;
				        boolean owner = false;
	                    if(user != null) {
	                        if(user.getEmail().equals(mAccountId)) { 
	                            owner = true;
	                        }
	                    }
	                    
				        FragmentManager fm = getActivity().getFragmentManager();
                        DialogOptionsFragment dialog = new DialogOptionsFragment();
                        Bundle args = new Bundle();
                        args.putString("type", "post");
                        args.putString("id", item.getId());
                        if(!item.getHub().equals("")) {
                            args.putString("hub", item.getHub());
                        }
                        args.putBoolean("owner", owner);
                        args.putBoolean("synopsis", true);
                        args.putBoolean("transcript", true);
                        args.putBoolean("topics", true);
                        args.putBoolean("participants", true);
                        // Report is offered only on other people's posts.
                        if(!owner) {
                            args.putBoolean("report", true);
                        } else {
                            args.putBoolean("report", false);
                        }
                        dialog.setArguments(args);
                        dialog.show(fm, "post" + item.getId());
				    }
				}
			});
            
            holder.btnUp.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				    // Toggles the viewer's rating: a rated post is unrated, an unrated one is
				    // rated up. On success both tasks re-fetch the post and redraw this holder.
				    if(item.getUpped() > 0) {
	                    new PostUnRate(getString(R.string.api_post_unrate), item.getId(), holder).execute();
	                } else {
	                    new PostRateUp(getString(R.string.api_post_rate), item.getId(), holder).execute();
	                }
				}
			});
            
            holder.txtRating.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
                    if(isAdded()) {
                        FragmentManager fm = getActivity().getFragmentManager();
                        PostRatingsFragment dialog = new PostRatingsFragment();
                        Bundle args = new Bundle();
                        args.putString("id", item.getId());
                        dialog.setArguments(args);
                        dialog.show(fm, item.getId());
                    }
				}
			});
            
            holder.btnRepost.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				    // Repost is handled only for public posts. Non-owners get a dialog offering
				    // repost or undo, chosen from the reposted flag, plus share. The author's own
				    // post goes straight to share.
				    if(isAdded() && item.getTarget().equals("public")) {
				        mActiveHolder = holder;
				        boolean owner = false;
                        if(user != null) {
                            if(user.getEmail().equals(mAccountId)) { 
                                owner = true;
                            }
                        }
                        if(!owner) {
                            FragmentManager fm = getActivity().getFragmentManager();
                            DialogOptionsFragment dialog = new DialogOptionsFragment();
                            Bundle args = new Bundle();
                            args.putString("type", "repost");
                            args.putString("id", item.getId());
                            args.putBoolean("owner", owner);
                            if(item.getReposted() > 0) {
                                args.putBoolean("repost", false);
                                args.putBoolean("undo", true);
                            } else {
                                args.putBoolean("repost", true);
                                args.putBoolean("undo", false);
                            }
                            args.putBoolean("share", true);
                            dialog.setArguments(args);
                            dialog.show(fm, "repost" + item.getId());
                        } else {
                            share(item.getId());
                        }
                    }
				}
			});
            
            holder.txtReposts.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
                    if(isAdded()) {
                        FragmentManager fm = getActivity().getFragmentManager();
                        PostRepostsFragment dialog = new PostRepostsFragment();
                        Bundle args = new Bundle();
                        args.putString("id", item.getId());
                        dialog.setArguments(args);
                        dialog.show(fm, item.getId());
                    }
				}
			});
            
            holder.btnComment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks, in order, that a camera exists, that the account is confirmed, and
                    // then isCommentsAllowed; a disallowed comment does nothing. The reply is sent
                    // to the same hub, or keeps the parent post's target.
                    if(mCameraSupported) {	
                        if(mAccountStatus.equals("confirmed")) {
	                        if(isCommentsAllowed(item.getUserId(), item.getTarget())) {
	                            Intent intent = new Intent(getActivity(), CameraActivity.class);
	                            intent.putExtra("extra_post", item.getId());
	                            if(!item.getHub().equals("")) {
	                                intent.putExtra("extra_hub", item.getHub());
	                            } else {
	                                intent.putExtra("extra_target", item.getTarget());
	                            }
	                            startActivity(intent);
	                        }
                        } else {
                            confirmAccount();
                        }
                    } else {
                        // Without a camera, an alert is shown whose buttons only dismiss it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.dialog_nocam_title)
                               .setMessage(R.string.dialog_nocam_message)
                               .setPositiveButton(R.string.ok, null)
                               .setNegativeButton(R.string.cancel, null)
                               .show();
                    }
                }
            });
            
            holder.txtComments.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	FragmentManager fm = getActivity().getFragmentManager();
                    PostCommentsFragment dialog = new PostCommentsFragment();
                    Bundle args = new Bundle();
                    args.putString("id", item.getId());
                    args.putString("target", item.getTarget());
                    args.putInt("comments", item.getComments());
                    // The comments dialog gets the hub too, so it can treat hub posts apart from
                    // others.
                    if(!item.getHub().equals("")) {
                        args.putString("hub", item.getHub());
                    }
                    dialog.setArguments(args);
                    dialog.show(fm, item.getId());
                }
            });
            
            holder.btnCover.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Tapping a hub post's cover opens that hub's member list; for posts without a
                	// hub it does nothing.
                	if(!item.getHub().equals("")) {
	                    FragmentManager fm = getFragmentManager();
	                    HubContactsFragment dialog = new HubContactsFragment();
	                    Bundle args = new Bundle();
	                    args.putString("id", item.getHub());
	                    dialog.setArguments(args);
	                    dialog.show(fm, "hub_contacts");
                	}
                }
            });
            
		}
		
		/**
		 * Updates the Holder of the selected item
		 * @param item - the object details
		 * @param holder - the post holder view
		 */
		public void updateItem(Post item, ViewHolder holder) {
			
			// Replaces the post that has the same id, redraws the given holder, and notifies the
			// list. An unknown id or an empty list changes nothing. The holder is written
			// directly, so it should still be the row showing that post.
			int pos;
			
			if(mPosts.size() > 0) {
				for(int i = 0; i < mPosts.size(); i++) {
					if(mPosts.get(i).getId().equals(item.getId())) {
						pos = i;
						mPosts.set(i, item);
						mAdapter.updateHolder(pos, holder, item);
						mAdapter.notifyDataSetChanged();
						return;
					} 
				}
			} else {
				return;
			}
			
		}
		
		/**
		 * Refresh and Item using Adapter
		 * @param position - the position of the item to refresh
		 */
		public void refreshItem(int position) {
		    
		    ViewHolder holder;
		    
			// Scans the visible children from last to first for the holder showing this position,
			// and redraws only that row. Children without a ViewHolder tag are skipped. Positions
			// that are off screen need nothing, because getView binds them when they scroll in.
			if(mPosts.size() > position) {
				int i = mListView.getChildCount();
	            while (--i >= 0) {
	                View v = mListView.getChildAt(i);
	                holder = (ViewHolder) v.getTag();
	                if(holder != null) {
		                if(holder.position == position) {
			        	    mAdapter.updateHolder(position, holder, mPosts.get(position));
			        	    mAdapter.notifyDataSetChanged();
		        	        break;
		                }
	                }
	            }
			}
		}
		
	}
	
	/**
	 * Loads one page of the current stream and merges it into mPosts. The URL is built and the
	 * request made on the background thread; parsing and every list change happen in onPostExecute
	 * on the main thread.
	 */
	class PostFetcher extends AsyncTask<Integer, String, Void> {

		/**
		 * is and result carry the response from doInBackground to onPostExecute; result stays
		 * empty if the request fails.
		 */
		InputStream is = null;
	    String result = "";
	    String mApiBase;
	    int mPage = mCurrentPage; // the page asked for, read on the main thread before onScroll moves it
		
		public PostFetcher(String base) {
			mApiBase = base;
		}
	    
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Hides any previous empty state while the load runs.
			layEmpty.setVisibility(View.INVISIBLE);
			
		}

	    protected Void doInBackground(Integer... params) {
	    	
	    	// URL layout: base, account name, password, /stream, the stream path, /by/ author, /p/
	    	// page, /i/ page size, /k/ keyword. For example, main with no author, page 2 and
	    	// keyword cats gives base + NAME/PASSWORD/stream/main/by/x/p/2/i/5/k/cats.
	    	String apiCall = mApiBase + mAccountId + "/" + mAccountPass;
	    	apiCall += "/stream";
	    	
	    	// Stream paths: profile_stream reads /main and profile_messages reads /messages,
	    	// narrowed by the author id. A hub stream with no id, and any unknown stream, also
	    	// read /main. With no author filter the author segment is x.
	    	if(mStream.equals("main")) {
	    	    
	    	    apiCall += "/main";

                if(!mUserId.equals("")) { apiCall += "/by/" + mUserId; } else { apiCall += "/by/x"; }
                
	    	} else if(mStream.equals("popular")) {
                
                apiCall += "/popular";

                if(!mUserId.equals("")) { apiCall += "/by/" + mUserId; } else { apiCall += "/by/x"; }
                
            } else if(mStream.equals("messages")) {
                
                apiCall += "/messages";
                
                if(!mUserId.equals("")) { apiCall += "/by/" + mUserId; } else { apiCall += "/by/x"; }
                
            } else if(mStream.equals("messages_inbox")) {
                
                apiCall += "/messages/inbox";
                
                if(!mUserId.equals("")) { apiCall += "/by/" + mUserId; } else { apiCall += "/by/x"; }

            } else if(mStream.equals("messages_sent")) {
                
                apiCall += "/messages/sent";
                
                if(!mUserId.equals("")) { apiCall += "/by/" + mUserId; } else { apiCall += "/by/x"; }
                
            } else if(mStream.equals("profile_stream")) {
                
                apiCall += "/main";

                if(!mUserId.equals("")) { apiCall += "/by/" + mUserId; } else { apiCall += "/by/x"; }
                
            } else if(mStream.equals("profile_messages")) {
                
                apiCall += "/messages";
                
                if(!mUserId.equals("")) { apiCall += "/by/" + mUserId; } else { apiCall += "/by/x"; }

            } else if(mStream.equals("hub") && !mHubId.equals("")) {
	    	    
	    	    apiCall += "/hubs/" + mHubId;
	    	    
	    	    if(!mUserId.equals("")) { apiCall += "/by/" + mUserId; } else { apiCall += "/by/x"; }

	    	} else {
                
                apiCall += "/main";

                if(!mUserId.equals("")) { apiCall += "/by/" + mUserId; } else { apiCall += "/by/x"; }
                
            }
	    	
	    	apiCall += "/p/" + mPage + "/i/" + mItemsPerPage;
	    	
	    	// The keyword is URL-encoded as UTF-8, so funny cats is sent as funny+cats. An empty
	    	// keyword sends x.
	    	if(!mKeyword.equals("")) {
	    	    try {
	    	        apiCall += "/k/" + URLEncoder.encode(mKeyword, "utf-8");
	    	    } catch (UnsupportedEncodingException e) {
	    	        e.printStackTrace();
	    	        apiCall += "/k/x";
	    	    }
	    	} else {
	    	    apiCall += "/k/x";
	    	}
	    	
	    	Log.e(TAG, "API Call  " + maskUrl(apiCall));
	    	
	    	HttpClient httpClient = new DefaultHttpClient();
	    	HttpGet httpGet = new HttpGet(apiCall);
	    	
	    	// A failed request leaves is null, so the read below throws and is caught, and result
	    	// stays empty. onPostExecute then fails to parse, logs the error and hides the
	    	// spinner.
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
	            String line;
	            // Lines are rejoined with newlines; JSONObject ignores the trailing whitespace.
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
	     * Runs only while the fragment is attached, because it needs getActivity for the URL
	     * prefix and may call switchHub.
	     */
	    protected void onPostExecute(Void v) {
	    	if(isAdded()) {
		    	try {
		    		
		    		// Page 1 replaces the list; later pages append to it.
		    		if(mCurrentPage == 1) { mPosts.clear(); }
		    		
		    		JSONObject jsonResponse = new JSONObject(result);
			    		
				    	JSONArray json = jsonResponse.getJSONArray("post");
				    	Post post = new Post();
				    	
				    	for(int i = 0; i < json.length(); i++){
				    		
				    		JSONObject jsonData = json.getJSONObject(i);
				    		
				    		String dId = jsonData.getString("id");
					        // Preview and video paths arrive relative and get the prefix_http
					        // resource in front of them.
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
							String dCommented = jsonData.getString("commented");
							String dViews = jsonData.getString("views");
							String dSynopsis = jsonData.getString("synopsis");
							String dTranscript = jsonData.getString("transcript");
							String dImg1 = jsonData.getString("img1");
							String dImg2 = jsonData.getString("img2");
							String dImg3 = jsonData.getString("img3");
							String dImg4 = jsonData.getString("img4");
							String dImg5 = jsonData.getString("img5");
							String dTarget = jsonData.getString("target");
							String dParent = jsonData.getString("parent");
                            String dVanity = jsonData.getString("vanity");
                            String dHub = jsonData.getString("hub");
                            String dRepost = jsonData.getString("repost");
                            String dReauthor = jsonData.getString("reauthor");
                            String dReadded = jsonData.getString("readded");
                            String dReaddedTimestamp = jsonData.getString("readdedtimestamp");
							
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
							// Counters arrive as strings. The literal null becomes 0; anything
							// else must parse as an int, or parsing stops at that post and ends in
							// the catch below.
							if(!dUps.equals("null")) { post.setUps(Integer.parseInt(dUps)); } else { post.setUps(0); }
							if(!dUpped.equals("null")) { post.setUpped(Integer.parseInt(dUpped)); } else { post.setUpped(0); }
							if(!dReposts.equals("null")) { post.setReposts(Integer.parseInt(dReposts)); } else { post.setReposts(0); }
                            if(!dReposted.equals("null")) { post.setReposted(Integer.parseInt(dReposted)); } else { post.setReposted(0); }
							if(!dComments.equals("null")) { post.setComments(Integer.parseInt(dComments)); } else { post.setComments(0); }
                            if(!dCommented.equals("null")) { post.setCommented(Integer.parseInt(dCommented)); } else { post.setCommented(0); }
							if(!dViews.equals("null")) { post.setViews(Integer.parseInt(dViews)); } else { post.setViews(0); }
							// Optional text fields are set only when present, otherwise the Post
							// keeps its own defaults.
							if(!dSynopsis.equals("null")) { post.setSynopsis(dSynopsis); }
							if(!dTranscript.equals("null")) { post.setTranscript(dTranscript); }
							if(!dImg1.equals("null")) { post.setImg1(dImg1); }
							if(!dImg2.equals("null")) { post.setImg2(dImg2); }
							if(!dImg3.equals("null")) { post.setImg3(dImg3); }
							if(!dImg4.equals("null")) { post.setImg4(dImg4); }
							if(!dImg5.equals("null")) { post.setImg5(dImg5); }
							post.setTarget(dTarget);
							if(!dParent.equals("null")) { post.setParentId(dParent); }
							post.setVanity(dVanity);
							if(!dHub.equals("null")) { post.setHub(dHub); }
							if(!dRepost.equals("null")) { post.setRepost(dRepost); }
							if(!dReauthor.equals("null")) { post.setReauthor(dReauthor); }
							post.setReadded(dReadded);
							post.setReaddedTimestamp(dReaddedTimestamp);
							
							// A post whose id is already in mPosts is skipped, so overlapping
							// pages or a repeated request never duplicate a row.
							if(!hasItem(post)) { mPosts.add(post); }
							
				    	}
				    	// Ends the pull-to-refresh indicator even when the fetch came from
				    	// scrolling or a stream switch.
				    	mPullListView.onRefreshComplete();
				    	mAdapter.notifyDataSetChanged();
				    	mProgressBar.setVisibility(View.INVISIBLE);
				    	
				    	// An empty result chooses a fallback. An unfiltered home stream switches
				    	// to popular. An unfiltered messages or inbox stream loads a single help
				    	// post through FixedPostFetcher. Anything else, including every filtered
				    	// search, shows the empty panel.
				    	if(mPosts.size() == 0) {
				    	      if(mStream.equals("main") && mKeyword.equals("") && mUserId.equals("")) {
				    	          // switchHub resets paging and runs a new PostFetcher for
				    	          // popular. An empty popular stream shows the empty panel, so
				    	          // this never repeats.
				    	          switchHub("popular", null);
			                } else if((mStream.equals("messages") || mStream.equals("messages_inbox")) && mKeyword.equals("") && mUserId.equals("")) {
			                    String mApiHelpBase = getActivity().getString(R.string.api5_base);
			                    new FixedPostFetcher(mApiHelpBase, getActivity().getString(R.string.app_help_post_messages)).execute();
			                } else {
			                    layEmpty.setVisibility(View.VISIBLE);
			                }
				    	}
				    	
				} catch (Exception e) {
		    		// Any parse failure, including an empty result after a failed request, only
		    		// hides the spinner.
		    		Log.e(TAG, "Error parsing data " + e.toString());
		    		mProgressBar.setVisibility(View.INVISIBLE);
		    	}
	    	}
	    }
		
	}
	
	/**
	 * Re-fetches one post by id after a rating or repost change, and passes it to updateItem along
	 * with the row holder that started the action.
	 */
	class SinglePostFetcher extends AsyncTask<String, String, Void> {

		InputStream is = null;
	    String result = "";
		Post post;
		String baseApiUrl;
		String targetPost;
		PostAdapter.ViewHolder holder;
	    
	    public SinglePostFetcher(String baseApiUrl, String targetPost, PostAdapter.ViewHolder holder) {
	        this.baseApiUrl = baseApiUrl;
            this.targetPost = targetPost;
            this.holder = holder;
	    }

	    protected Void doInBackground(String... params) {
	    		    	
	    	String url_select = this.baseApiUrl;
			// Single-post URL: base, account name, password, /post/, post id.
			url_select += mAccountId + "/"  + mAccountPass + "/post/" + targetPost;
			Log.e(TAG, "API Call  " + maskUrl(url_select));
	    	HttpClient httpClient = new DefaultHttpClient();
	    	HttpGet httpGet = new HttpGet(url_select);
	    	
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
	            String line;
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
	    
	    protected void onPostExecute(Void v) {
	    	if(isAdded()) {
		    	try {
		    		
		    		// Only the first element of the post array is read. An empty array throws and
		    		// is caught, leaving the row as it was.
		    		JSONArray json = new JSONObject(result).getJSONArray("post");
		    		
			    	if(json != null){
	                    JSONObject jsonData = json.getJSONObject(0);
                        String dId = jsonData.getString("id");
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
						String dCommented = jsonData.getString("commented");
						String dTarget = jsonData.getString("target");
						String dParent = jsonData.getString("parent");
						String dVanity = jsonData.getString("vanity");
						String dViews = jsonData.getString("views");
						String dSynopsis = jsonData.getString("synopsis");
						String dTranscript = jsonData.getString("transcript");
						String dImg1 = jsonData.getString("img1");
						String dImg2 = jsonData.getString("img2");
						String dImg3 = jsonData.getString("img3");
						String dImg4 = jsonData.getString("img4");
						String dImg5 = jsonData.getString("img5");
						String dIndex = jsonData.getString("index");
						String dHub = jsonData.getString("hub");
                        String dRepost = jsonData.getString("repost");
                        String dReauthor = jsonData.getString("reauthor");
                        String dReadded = jsonData.getString("readded");
                        String dReaddedTimestamp = jsonData.getString("readdedtimestamp");
						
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
						if(!dUps.equals("null")) { post.setUps(Integer.parseInt(dUps)); } else { post.setUps(0); }
						if(!dUpped.equals("null")) { post.setUpped(Integer.parseInt(dUpped)); } else { post.setUpped(0); }
						if(!dReposts.equals("null")) { post.setReposts(Integer.parseInt(dReposts)); } else { post.setReposts(0); }
                        if(!dReposted.equals("null")) { post.setReposted(Integer.parseInt(dReposted)); } else { post.setReposted(0); }
						if(!dComments.equals("null")) { post.setComments(Integer.parseInt(dComments)); } else { post.setComments(0); }
                        if(!dCommented.equals("null")) { post.setCommented(Integer.parseInt(dCommented)); } else { post.setCommented(0); }
						if(!dSynopsis.equals("null")) { post.setSynopsis(dSynopsis); }
						if(!dTranscript.equals("null")) { post.setTranscript(dTranscript); }
						if(!dImg1.equals("null")) { post.setImg1(dImg1); }
						if(!dImg2.equals("null")) { post.setImg2(dImg2); }
						if(!dImg3.equals("null")) { post.setImg3(dImg3); }
						if(!dImg4.equals("null")) { post.setImg4(dImg4); }
						if(!dImg5.equals("null")) { post.setImg5(dImg5); }
						post.setTarget(dTarget);
						if(!dParent.equals("null")) { post.setParentId(dParent); }
						post.setVanity(dVanity);
						// views is parsed without the null check the other counters get, so a
						// literal null ends in the catch and the row is not updated.
						post.setViews(Integer.parseInt(dViews));
						post.setIndex(dIndex);
						if(!dHub.equals("null")) { post.setHub(dHub); }
						if(!dRepost.equals("null")) { post.setRepost(dRepost); }
						if(!dReauthor.equals("null")) { post.setReauthor(dReauthor); }
						post.setReadded(dReadded);
						post.setReaddedTimestamp(dReaddedTimestamp);
				    	
			    	}
			    	
			    	Log.e(TAG, "Post Fetched");
			    	
			    	// updateItem swaps the post into mPosts by id and redraws the holder.
			    	mAdapter.updateItem(post, holder);
			    	
				} catch (Exception e) {
		    		Log.e(TAG, "Error parsing data " + e.toString());
		    	}
	    	}
		}
		
	}
	
	/**
	 * Loads one fixed help post, whose id comes from a string resource, to fill an otherwise empty
	 * messages or inbox stream. It uses the same request and parsing as SinglePostFetcher.
	 */
	class FixedPostFetcher extends AsyncTask<String, String, Void> {

        InputStream is = null;
        String result = "";
        Post post;
        String baseApiUrl;
        String targetPost;
        
        public FixedPostFetcher(String baseApiUrl, String targetPost) {
            this.baseApiUrl = baseApiUrl;
            this.targetPost = targetPost;
        }

        protected Void doInBackground(String... params) {
                        
            String url_select = this.baseApiUrl;
            // Same single-post URL form: base, account name, password, /post/, the help post id.
            url_select += mAccountId + "/"  + mAccountPass + "/post/" + targetPost;
            Log.e(TAG, "API Call  " + maskUrl(url_select));
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url_select);
            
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
                String line;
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
         * Parses the help post and shows it in the list if no other posts have arrived in the
         * meantime.
         */
        protected void onPostExecute(Void v) {
            if(isAdded()) {
                try {
                    
                    JSONArray json = new JSONObject(result).getJSONArray("post");
                    
                    if(json != null){
                        JSONObject jsonData = json.getJSONObject(0);
                        String dId = jsonData.getString("id");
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
                        String dCommented = jsonData.getString("commented");
                        String dTarget = jsonData.getString("target");
                        String dParent = jsonData.getString("parent");
                        String dVanity = jsonData.getString("vanity");
                        String dViews = jsonData.getString("views");
                        String dSynopsis = jsonData.getString("synopsis");
                        String dTranscript = jsonData.getString("transcript");
                        String dImg1 = jsonData.getString("img1");
                        String dImg2 = jsonData.getString("img2");
                        String dImg3 = jsonData.getString("img3");
                        String dImg4 = jsonData.getString("img4");
                        String dImg5 = jsonData.getString("img5");
                        String dIndex = jsonData.getString("index");
                        String dHub = jsonData.getString("hub");
                        String dRepost = jsonData.getString("repost");
                        String dReauthor = jsonData.getString("reauthor");
                        String dReadded = jsonData.getString("readded");
                        String dReaddedTimestamp = jsonData.getString("readdedtimestamp");
                        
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
                        if(!dUps.equals("null")) { post.setUps(Integer.parseInt(dUps)); } else { post.setUps(0); }
                        if(!dUpped.equals("null")) { post.setUpped(Integer.parseInt(dUpped)); } else { post.setUpped(0); }
                        if(!dReposts.equals("null")) { post.setReposts(Integer.parseInt(dReposts)); } else { post.setReposts(0); }
                        if(!dReposted.equals("null")) { post.setReposted(Integer.parseInt(dReposted)); } else { post.setReposted(0); }
                        if(!dComments.equals("null")) { post.setComments(Integer.parseInt(dComments)); } else { post.setComments(0); }
                        if(!dCommented.equals("null")) { post.setCommented(Integer.parseInt(dCommented)); } else { post.setCommented(0); }
                        if(!dSynopsis.equals("null")) { post.setSynopsis(dSynopsis); }
                        if(!dTranscript.equals("null")) { post.setTranscript(dTranscript); }
                        if(!dImg1.equals("null")) { post.setImg1(dImg1); }
                        if(!dImg2.equals("null")) { post.setImg2(dImg2); }
                        if(!dImg3.equals("null")) { post.setImg3(dImg3); }
                        if(!dImg4.equals("null")) { post.setImg4(dImg4); }
                        if(!dImg5.equals("null")) { post.setImg5(dImg5); }
                        post.setTarget(dTarget);
                        if(!dParent.equals("null")) { post.setParentId(dParent); }
                        post.setVanity(dVanity);
                        post.setViews(Integer.parseInt(dViews));
                        post.setIndex(dIndex);
                        if(!dHub.equals("null")) { post.setHub(dHub); }
                        if(!dRepost.equals("null")) { post.setRepost(dRepost); }
                        if(!dReauthor.equals("null")) { post.setReauthor(dReauthor); }
                        post.setReadded(dReadded);
                        post.setReaddedTimestamp(dReaddedTimestamp);
                        
                    }
                    
                    Log.e(TAG, "Post Fetched");
                    
                    // Added only if the list is still empty, so a page that arrived in the
                    // meantime is not mixed with the help post.
                    if(mPosts.size() == 0) {
				    	mPosts.add(post);
                    	mPullListView.onRefreshComplete();
				    	mAdapter.notifyDataSetChanged();
				    	mProgressBar.setVisibility(View.INVISIBLE);
                    }
                    
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing data " + e.toString());
                }
            }
        }
        
    }
	
	/**
	 * Sends the rate-up request. On success it re-fetches the post, so the count and star icon
	 * come from the server.
	 */
	class PostRateUp extends AsyncTask<String, String, Void> {

		InputStream is = null;
	    String result = "";
	    Boolean success = false;
	    
	    String baseApiUrl;
	    String targetPost; 
	    PostAdapter.ViewHolder holder;
	    
	    public PostRateUp(String baseApiUrl, String targetPost, PostAdapter.ViewHolder holder) {
	        this.baseApiUrl = baseApiUrl;
	        this.targetPost = targetPost;
	        this.holder = holder;
	    }

	    protected Void doInBackground(String... params) {
	    		    	
			// Rate-up URL: base, up/, post id, account name, password.
			String urlQuery = baseApiUrl + "up/" + targetPost;
	    	urlQuery += "/" + mAccountId;
            urlQuery += "/" + mAccountPass;
	    	HttpClient httpClient = new DefaultHttpClient();
	    	HttpGet httpGet = new HttpGet(urlQuery);
	    	
	    	try {
	    		Log.e(TAG, "RateUp " + maskUrl(urlQuery));
	            HttpResponse response = httpClient.execute(httpGet);
	            // success means a response came back and its body was read without an IOException.
	            // The body is only logged.
	            if(response != null) {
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
	    
	    /**
	     * The re-fetched post is drawn into the holder captured when the star was tapped.
	     */
	    protected void onPostExecute(Void v) {
	    	if(isAdded()) {
	            if(success) {
	            	new SinglePostFetcher(getActivity().getString(R.string.api5_base), targetPost, holder).execute();
	            }
	    	}
	    }
		
	}
	
	/**
	 * Counterpart of PostRateUp for removing a rating, with the same success rule and re-fetch.
	 */
	class PostUnRate extends AsyncTask<String, String, Void> {

		InputStream is = null;
	    String result = "";
	    Boolean success = false;
	    
	    String baseApiUrl;
	    String targetPost; 
	    PostAdapter.ViewHolder holder;
	    
	    public PostUnRate(String baseApiUrl, String targetPost, PostAdapter.ViewHolder holder) {
	        this.baseApiUrl = baseApiUrl;
	        this.targetPost = targetPost;
	        this.holder = holder;
	    }

	    protected Void doInBackground(String... params) {
	    		    	
			// Unrate URL: base, post id, account name, password, with no up/ segment.
			String urlQuery = baseApiUrl + targetPost;
	    	urlQuery += "/" + mAccountId;
            urlQuery += "/" + mAccountPass;
	    	HttpClient httpClient = new DefaultHttpClient();
	    	HttpGet httpGet = new HttpGet(urlQuery);
	    	
	    	try {
	    		Log.e(TAG, "UnRate " + maskUrl(urlQuery));
	            HttpResponse response = httpClient.execute(httpGet);
	            if(response != null) {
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
	    	if(isAdded()) {
	            if(success) {
	            	new SinglePostFetcher(getActivity().getString(R.string.api5_base), targetPost, holder).execute();
	            }
	    	}
	    }
		
	}
	
	/**
	 * Reposts targetPost for the signed-in account, then re-fetches it so the reposted flag and
	 * count update in the row taken from mActiveHolder.
	 */
	class PostRepost extends AsyncTask<String, String, Void> {

        InputStream is = null;
        String result = "";
        Boolean success = false;
        
        String baseApiUrl;
        String targetPost; 
        PostAdapter.ViewHolder holder;
        
        public PostRepost(String baseApiUrl, String targetPost, PostAdapter.ViewHolder holder) {
            this.baseApiUrl = baseApiUrl;
            this.targetPost = targetPost;
            this.holder = holder;
        }

        protected Void doInBackground(String... params) {
                        
            // Repost URL: base, account name, password, /repost/, post id.
            String urlQuery = baseApiUrl + mAccountId + "/" + mAccountPass + "/repost/" + targetPost;
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(urlQuery);
            
            try {
                Log.e(TAG, "Repost " + maskUrl(urlQuery));
                HttpResponse response = httpClient.execute(httpGet);
                if(response != null) {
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
            if(isAdded()) {
                if(success) {
                    new SinglePostFetcher(getActivity().getString(R.string.api5_base), targetPost, holder).execute();
                }
            }
        }
        
    }
	
	/**
	 * Fetches one author's profile into mUsers, then redraws the visible rows of that author's
	 * posts.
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
	    
		@SuppressLint("NewApi")
	    protected Void doInBackground(Integer... params) {
	    	
			// The cache is checked again on the background thread. If another fetch has already
			// stored the user, cancel(true) makes AsyncTask call onCancelled instead of
			// onPostExecute, so nothing is parsed.
			User user = getUser(mUserId);
			
			if(user  == null) {
			
		    	String apiCall = mApiBase + mAccountId + "/" + mAccountPass;
		    	// Profile URL: base, account name, password, /u/i/, user id.
		    	apiCall += "/u/i/" + mUserId;
		    	
		    	Log.e(TAG, "API Call  " + maskUrl(apiCall));
		    	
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
		            String line;
		            while ((line = br.readLine()) != null) {
		                sb.append(line + "\n");
		            }
	
		            is.close();
		            result = sb.toString();
		    	} catch (Exception e) {
		    		Log.e(TAG, "Error converting result " + e.toString());
		    	}
		    	
			} else {
				
				cancel(true);
				
			}
	    	
			return null;
			
	    }
	    
	    protected void onPostExecute(Void v) {
	    	if(isAdded()) {
		    	try {
		    		
		        	// Checked once more on the main thread, so two overlapping fetches for one
		        	// user add it only once.
		        	User user = getUser(mUserId);
		        	
		        	if(user  == null) {
			    		
			    		JSONObject jsonData = new JSONObject(result).getJSONObject("user");
		    			user = new User();
		    			
				    	if(jsonData != null) {
				    		
				    		String dId = jsonData.getString("id");
				    		String dName = jsonData.getString("name");
				    		String dFirstName = jsonData.getString("firstname");
				    		String dLastName = jsonData.getString("lastname");
				    		// email is optional in the response; a missing email is treated like
				    		// the literal null and leaves the User's email unset.
				    		String dEmail = "null";
				    		if(jsonData.has("email")) {
					    		dEmail = jsonData.getString("email");
				    		}
					        // An avatar equal to the prefixed default_avatar path is not stored,
					        // so rows show the local default drawable instead of downloading it.
					        String dAvatar = getActivity().getString(R.string.prefix_http) + jsonData.getString("avatar");
					        String dVanity = jsonData.getString("vanity");
							
							user.setId(dId);
							
					    	if(!dName.equals("null")) {
					    		user.setName(dName);
					    	}
				    		if(!dFirstName.equals("null")) {
				    			user.setFirstName(dFirstName);
				    		}
				    		if(!dLastName.equals("null")) {
				    			user.setLastName(dLastName);
				    		}
				    		if(!dEmail.equals("null")) {
				    			user.setEmail(dEmail);
				    		}
					    	if(!dAvatar.equals(getActivity().getString(R.string.prefix_http) + getActivity().getString(R.string.default_avatar))) {
					    		user.setAvatar(dAvatar);
					    	}
					    	user.setVanity(dVanity);
				    	}
				    	
				    	// Added before the refresh is posted, so updateHolder finds the user and
				    	// starts no further fetch for it.
				    	mUsers.add(user);
				    	
				    	final User fetchedUser = user;
				    	// Posted to the list's message queue, so rows are redrawn after this
				    	// callback returns; refreshItem touches only rows that are on screen.
				    	mListView.post(new Runnable() {
						    @Override
						    public void run() {
						    	for(int i = 0; i < mPosts.size(); i++) {
						    		if(mPosts.get(i).getUserId().equals(fetchedUser.getId()) && isAdded()) {
						    			mAdapter.refreshItem(i);
						    		}
						    	}
						    }
				    	});
					    mAdapter.notifyDataSetChanged();
			    		
		        	} else {
		        		
		        		cancel(true);
		        		
		        	}
			    	
				} catch (Exception e) {
		    		Log.e(TAG, "Error parsing data " + e.toString());
		    	}
	    	}
	    }
		
	}
	
	/**
	 * Loads the details of the current hub, mHubId, into the shared mHub object and redraws the
	 * header through populateHubData. A response without a hub key sends the fragment back to the
	 * home stream.
	 */
	class FetchHub extends AsyncTask<String, String, Void> {

        InputStream is = null;
        String result = "";
        String mApiBase;
        
        public FetchHub(String base) {
            mApiBase = base;
        }
        
        protected Void doInBackground(String... params) {
            
            String apiCall = mApiBase + mAccountId + "/" + mAccountPass;
            // Hub URL: base, account name, password, /stream/hubs/, hub id.
            apiCall += "/stream/hubs/" + mHubId;
            
            Log.e(TAG, "API Call  " + maskUrl(apiCall));
            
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
                String line;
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
        
        protected void onPostExecute(Void v) {
            if(isAdded()) {
                try {
                    
                    JSONObject jsonResponse = new JSONObject(result);
                    
                    // A response with no hub key means the hub could not be loaded.
                    if(jsonResponse.has("hub")) {
                        
                        JSONArray json = jsonResponse.getJSONArray("hub");
                        
                        if(json != null){
                            JSONObject jsonData = json.getJSONObject(0);
                            
                            String dId = jsonData.getString("id");
                            String dName = jsonData.getString("name");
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
                            
                            // Fields are written into mHub in place, so the header click handler,
                            // which reads mHub, sees the new owner at once. A literal null leaves
                            // that field as it was.
                            mHub.id = dId;
                            if(!dName.equals("null")) {
                                mHub.name = dName;
                            }
                            // A cover equal to the prefixed default_group_cover path is not
                            // stored, so the default drawable is used instead.
                            if(!dCover.equals(getString(R.string.prefix_http) + getString(R.string.default_group_cover))) {
                                mHub.avatar = dCover;
                            }
                            if(!dVanity.equals("null")) {
                                mHub.vanity = dVanity;
                            }
                            if(!dAdded.equals("null")) {
                                mHub.added = dAdded;
                            }
                            if(!dAddedTimestamp.equals("null")) {
                                mHub.addedTimestamp = dAddedTimestamp;
                            }
                            if(!dModified.equals("null")) {
                                mHub.modified = dModified;
                            }
                            if(!dModifiedTimestamp.equals("null")) {
                                mHub.modifiedTimestamp = dModifiedTimestamp;
                            }
                            if(!dServerTimestamp.equals("null")) {
                                mHub.serverTimestamp = dServerTimestamp;
                            }
                            if(!dOwner.equals("null")) {
                                mHub.owner = dOwner;
                            }
                            
                            // Owner details become a User only when an owner id is known.
                            if(!mHub.owner.equals("")) {
                            
                                mHub.user = new User();
                                mHub.user.setId(mHub.owner);
                                if(!dOwnerName.equals("null")) {
                                    mHub.user.setName(dOwnerName);
                                }
                                if(!dOwnerFirstName.equals("null")) {
                                    mHub.user.setFirstName(dOwnerFirstName);
                                }
                                if(!dOwnerLastName.equals("null")) {
                                    mHub.user.setLastName(dOwnerLastName);
                                }
                                if(!dOwnerEmail.equals("null")) {
                                    mHub.user.setEmail(dOwnerEmail);
                                }
                                if(!dOwnerAvatar.equals(getString(R.string.prefix_http) + getString(R.string.default_avatar))) {
                                    mHub.user.setAvatar(dOwnerAvatar);
                                }
                                if(!dOwnerVanity.equals("null")) {
                                    mHub.user.setVanity(dOwnerVanity);
                                }
                            
                            }
                            
                            // Added to mHubs only when no hub with this id is cached yet.
                            if(getHub(mHub.id) == null) { 
                                mHubs.add(mHub);
                            }
                            
                        }
                        
                        Log.e(TAG, "Hub Fetched");
                        
                        populateHubData();
                        
                    } else {
                        Log.e(TAG, "Hub Error");
                        // switchHub treats the name stream as unknown and falls back to the home
                        // stream with no hub.
                        switchHub("stream", null);
                    }
                    
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing data " + e.toString());
                }
            }
        }
        
    }
	
	/**
	 * Loads a hub referenced by a post into mHubs so the row can show its cover. It uses the same
	 * request and parsing as FetchHub, but into a new Hub.
	 */
	class HubFetcher extends AsyncTask<Integer, String, Void> {

		InputStream is = null;
	    String result = "";
	    String mApiBase;
	    String hubId;
		
		public HubFetcher(String base, String id) {
			mApiBase = base;
			hubId = id;
		}
	    
		@SuppressLint("NewApi")
	    protected Void doInBackground(Integer... params) {
	    	
			// As in UserFetcher, a hub already cached cancels the task before any request, so
			// onPostExecute does not run.
			Hub hub = getHub(hubId);
			
			if(hub  == null) {
			
		    	String apiCall = mApiBase + mAccountId + "/" + mAccountPass;
		    	apiCall += "/stream/hubs/" + hubId;
		    	
		    	Log.e(TAG, "API Call  " + maskUrl(apiCall));
		    	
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
		            String line;
		            while ((line = br.readLine()) != null) {
		                sb.append(line + "\n");
		            }
	
		            is.close();
		            result = sb.toString();
		    	} catch (Exception e) {
		    		Log.e(TAG, "Error converting result " + e.toString());
		    	}
		    	
			} else {
				
				cancel(true);
				
			}
	    	
			return null;
			
	    }
	    
	    protected void onPostExecute(Void v) {
	        if(isAdded()) {
	            try {
	                
	                Hub hub = getHub(hubId);
	                
	                // Checked again on the main thread, so overlapping fetches for one hub add it
	                // only once.
	                if(hub  == null) {
	                    
	                    JSONObject jsonResponse = new JSONObject(result);
	                    
	                    if(jsonResponse.has("hub")) {
	                        
	                        JSONArray json = jsonResponse.getJSONArray("hub");
	                        
	                        hub = new Hub();
	                        
	                        if(json != null){
		                        JSONObject jsonData = json.getJSONObject(0);
		                        
		                        String dId = jsonData.getString("id");
	                            String dName = jsonData.getString("name");
	                            String dCover = getActivity().getString(R.string.prefix_http) + jsonData.getString("cover");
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
	                            String dOwnerAvatar = getActivity().getString(R.string.prefix_http) + jsonData.getString("owner_avatar");
	                            String dOwnerVanity = jsonData.getString("owner_vanity");
	                            
	                            hub.id = dId;
	                            if(!dName.equals("null")) {
	                                hub.name = dName;
	                            }
	                            if(!dCover.equals(getActivity().getString(R.string.prefix_http) + getActivity().getString(R.string.default_group_cover))) {
	                                hub.avatar = dCover;
	                            }
	                            if(!dVanity.equals("null")) {
	                                hub.vanity = dVanity;
	                            }
	                            if(!dAdded.equals("null")) {
	                                hub.added = dAdded;
	                            }
	                            if(!dAddedTimestamp.equals("null")) {
	                                hub.addedTimestamp = dAddedTimestamp;
	                            }
	                            if(!dModified.equals("null")) {
	                                hub.modified = dModified;
	                            }
	                            if(!dModifiedTimestamp.equals("null")) {
	                                hub.modifiedTimestamp = dModifiedTimestamp;
	                            }
	                            if(!dServerTimestamp.equals("null")) {
	                                hub.serverTimestamp = dServerTimestamp;
	                            }
	                            if(!dOwner.equals("null")) {
	                                hub.owner = dOwner;
	                            }
	                            
	                            if(!hub.owner.equals("")) {
	                            
		                            hub.user = new User();
		                            hub.user.setId(hub.owner);
		                            if(!dOwnerName.equals("null")) {
		                                hub.user.setName(dOwnerName);
		                            }
		                            if(!dOwnerFirstName.equals("null")) {
		                                hub.user.setFirstName(dOwnerFirstName);
		                            }
		                            if(!dOwnerLastName.equals("null")) {
		                                hub.user.setLastName(dOwnerLastName);
		                            }
		                            if(!dOwnerEmail.equals("null")) {
		                                hub.user.setEmail(dOwnerEmail);
		                            }
		                            if(!dOwnerAvatar.equals(getActivity().getString(R.string.prefix_http) + getActivity().getString(R.string.default_avatar))) {
		                                hub.user.setAvatar(dOwnerAvatar);
		                            }
		                            if(!dOwnerVanity.equals("null")) {
		                                hub.user.setVanity(dOwnerVanity);
		                            }
	                            
	                            }
	                            
	                        }
                            
                            // Added before the refresh runs, so rebinding the rows finds the hub
                            // and starts no new fetch.
                            mHubs.add(hub);
                            
                            final Hub fetchedHub = hub;
                            mListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    for(int i = 0; i < mPosts.size(); i++) {
                                        if(!mPosts.get(i).getHub().equals("") && mPosts.get(i).getHub().equals(fetchedHub.id) && isAdded()) {
                                            mAdapter.refreshItem(i);
                                        }
                                    }
                                }
                            });
                            mAdapter.notifyDataSetChanged();
	                        
	                    }
	                    
	                } else {
	                    
	                    cancel(true);
	                    
	                }
	                
	            } catch (Exception e) {
	                Log.e(TAG, "Error parsing data " + e.toString());
	            }
	        }
	    }
		
	}
	
	/**
	 * Check if post is in the post list
	 * @param post - the post object as Post
	 * @return - The boolean value of the result
	 */
	private boolean hasItem(Post post) {
		// Linear search by post id that returns at the first match, so false means every post was
		// compared. This runs once for each incoming post, so the cost grows with the list.
		boolean hasItem = false;
		for(int i = 0; i < mPosts.size(); i++) {
			if(post.getId().equals(mPosts.get(i).getId())) {
				return true;
			} else {
				hasItem = false;
			}
		}
		return hasItem;
	}
	
	/**
	 * Gets the object of the selected post
	 * @param id - The ID of the target object
	 * @return - The post as post object
	 */
	private Post getPost(String id) {
		// A null or empty id returns null without scanning; otherwise the first post with that id
		// is returned.
		if(id != null) {
			if(!id.equals("")) {
			
				for(int i = 0; i < mPosts.size(); i++) {
					if(mPosts.get(i).getId().equals(id)) {
						 return mPosts.get(i);
					}
				}
				 
				return null;
			
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Get user by ID from the users ArrayList
	 * @param userId - The ID of the target user
	 * @return The User object
	 */
	private User getUser(String userId) {
		// userId must not be null. An empty id returns null without scanning; otherwise the first
		// cached user with that id is returned.
		if(!userId.equals("")) {
			
			for(int i = 0; i < mUsers.size(); i++) {
				if(mUsers.get(i).getId().equals(userId)) {
					 return mUsers.get(i);
				}
			}
			 
			return null;
		
		} else {
			return null;
		}
	}
	
	/**
	 * Get hub by ID from the hubs ArrayList
	 * @param hubId - The ID of the target hub
	 * @return The Hub object
	 */
	private Hub getHub(String hubId) {
		// hubId must not be null. An empty id returns null without scanning; otherwise the first
		// cached hub with that id is returned.
		if(!hubId.equals("")) {
			
			for(int i = 0; i < mHubs.size(); i++) {
				if(mHubs.get(i).id.equals(hubId)) {
					 return mHubs.get(i);
				}
			}
			 
			return null;
		
		} else {
			return null;
		}
	}
	
	/**
	 * Show confirmation warning message
	 */
	public void confirmAccount() {
		// Warns that the account is unconfirmed. OK and Close only dismiss the dialog; Resend
		// starts ResendLink to request a new confirmation.
		new AlertDialog.Builder(getActivity())
        .setIcon(R.drawable.ic_warning_dark_active)
        .setTitle(R.string.dialog_resend_confirmation_title)
        .setMessage(R.string.dialog_resend_confirmation_message)
        .setPositiveButton(R.string.ok, null)
        .setNeutralButton(R.string.resend, new DialogInterface.OnClickListener() {
			@Override
		    public void onClick(DialogInterface dialog, int id) {
				String mailSendConfirmationUrl = getActivity().getString(R.string.mailer_send_confirmation);
				new ResendLink(mailSendConfirmationUrl).execute();
		    }
		})
	    .setNegativeButton(R.string.close, null)
        .show();
	}
	
	/**
	 * method that updates the status of the user
	 * @param status - the status as string to be set
	 */
	public void updateAccountStatus(String status) {
        // Stores the status on the account first, then copies it into the field and swaps the
        // record and confirm buttons. mAccount must be set, which holds whenever a status was read
        // from it.
        AccountManager.get(getActivity()).setUserData(mAccount, ACCOUNT_STATUS_KEY, status);
        mAccountStatus = status;
        if(mAccountStatus.equals("confirmed")) {
            btnRecord.setVisibility(View.VISIBLE);
            btnConfirm.setVisibility(View.INVISIBLE);
        } else {
            btnRecord.setVisibility(View.INVISIBLE);
            btnConfirm.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * method that posts a repost to the server
     * @param target - the target post as string
     */
    public void repost(String target) {
        // Uses mActiveHolder, set when the options or repost dialog opened, as the row to redraw
        // after the repost.
        new PostRepost(getString(R.string.api5_base), target, mActiveHolder).execute();
    }
    
    /**
     * method to share a post link
     * @param id - the post id as string
     */
    public void share(String id) {

        // Shares only posts in the current list that are public and have both a vanity and an
        // author name; updateHolder copies the name in once the author has loaded. Other posts get
        // an alert instead, and an id not in mPosts does nothing.
        Post post = getPost(id);
        
        if(post != null) {
            
            //It's a public video
            if(!post.getUserName().equals("") && !post.getVanity().equals("") && post.getTarget().equals("public")) {

                // Plain-text send intent shown through a chooser. The subject is the author name
                // with a message; the text is share_post_url followed by the vanity.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, post.getUserName() + " " + getString(R.string.share_post_message));
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_post_url) + post.getVanity());
                startActivity(Intent.createChooser(i, getString(R.string.share_post_selector)));
                Log.e(TAG, "Share URL " + getString(R.string.share_post_url) + post.getVanity());
                
            } else {
                
                //It's not a public video
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.share_alert_error_title)
                       .setMessage(R.string.share_alert_error_message)
                       .setNeutralButton(R.string.ok, null)
                       .show();
                
            }
            
        }
        
    }
    
    /**
     * Reads the account's status from the server and applies it through updateAccountStatus when
     * it differs from the stored one.
     */
    class UserStatusFetcher extends AsyncTask<String, String, Void> {

        InputStream is = null;
        String result = "";
        String baseApiUrl;

        public UserStatusFetcher(String baseApiUrl) {
            this.baseApiUrl = baseApiUrl;
        }

        protected Void doInBackground(String... params) {
                        
            String url_select = this.baseApiUrl;
            // Status URL: base, account name, password, /status.
            url_select += mAccountId + "/"  + mAccountPass + "/status";
            Log.e(TAG, "API Call  " + maskUrl(url_select));
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url_select);
            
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
                String line;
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
        
        protected void onPostExecute(Void v) {
            if(isAdded()) {
                try {
                    
                    JSONArray json = new JSONObject(result).getJSONArray("user");
                    
                    if(json != null){
                        JSONObject jsonData = json.getJSONObject(0);
                        String dStatus = jsonData.getString("status");
                        // Only the first element of the user array is read. An unchanged status
                        // leaves the buttons alone.
                        if(!dStatus.equals(mAccountStatus)) {
                            updateAccountStatus(dStatus);
                        }
                    }
                    
                    Log.e(TAG, "User Status Fetched");
                    
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing data " + e.toString());
                }
            }
        }
        
    }
    
    /**
     * Asks the server to send the confirmation again. A progress dialog is shown while it runs,
     * and a toast reports the outcome.
     */
    class ResendLink extends AsyncTask<String, String, Void> {

        InputStream is = null;
        String result = "";
        Boolean success = false;
        
        String baseApiUrl;
        
        public ResendLink(String baseApiUrl) {
            this.baseApiUrl = baseApiUrl;
        }

        @Override
        protected void onPreExecute() {
            // Kept in prgDialog so onPostExecute can dismiss it.
            if(isAdded()) {
                prgDialog = ProgressDialog.show(getActivity(), getString(R.string.resend_confirmation_email_progress_title), getString(R.string.resend_confirmation_email_progress_message));
            }
        }
        
        protected Void doInBackground(String... params) {

            // Confirm URL: base, account name, password, /confirm.
            String urlQuery = this.baseApiUrl + mAccountId + "/";
            urlQuery += mAccountPass;
            urlQuery += "/confirm";
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(urlQuery);
            
            try {
                Log.e(TAG, "RateUp " + maskUrl(urlQuery));
                HttpResponse response = httpClient.execute(httpGet);
                if(response != null) {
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
            if(isAdded()) {
                // Dismissed before parsing, so it closes even when the response is unreadable.
                prgDialog.dismiss();
                try {

                    JSONArray json = new JSONObject(result).getJSONArray("response");
                    
                    if(json != null){
                        JSONObject jsonData = json.getJSONObject(0);
                        String dStatus = jsonData.getString("status");
                        // Only the status SENT counts as success. Any other status, or a parse
                        // failure, shows the error toast.
                        if(dStatus.equals("SENT")) {
                            Toast.makeText(getActivity(), getString(R.string.resend_confirmation_email_completed), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.resend_confirmation_email_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                    Log.e(TAG, "Response Retrieved");
                    
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing data " + e.toString());
                    Toast.makeText(getActivity(), getString(R.string.resend_confirmation_email_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
        
    }
	
}
