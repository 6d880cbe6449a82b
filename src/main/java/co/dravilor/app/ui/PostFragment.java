/*
 * Shows one video post in a full-screen player and wires its social actions to dialogs and to the
 * hosting PostActivity. onCreate starts PostFetcher, which fills mPost and then starts UserFetcher
 * and, on first load, MetadataFetcher; MetadataFetcher then calls populatePost, which fills the
 * views and calls playVideo. playVideo prepares mMediaPlayer asynchronously, and startPlayback
 * runs only once both onPrepared and onVideoSizeChanged have set their flags; it then launches
 * SubThread, which posts positions to mHandler for the time label and spinner. Controls fade out
 * through mFadeOut on mAnimationHandler, and every tap re-shows them. Rating requests call
 * refresh, which re-fetches the post without restarting playback.
 */
package co.dravilor.app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import co.dravilor.app.Post;
import co.dravilor.app.R;
import co.dravilor.app.User;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment itself is the player, surface and seek bar listener, so every callback reads and
 * writes the same fields. The HandlerLeak suppression covers the anonymous mHandler, which holds a
 * reference to this fragment.
 */
@SuppressLint("HandlerLeak")
public class PostFragment extends Fragment implements 
										MediaPlayer.OnBufferingUpdateListener, 
										MediaPlayer.OnCompletionListener, 
										MediaPlayer.OnPreparedListener, 
										MediaPlayer.OnVideoSizeChangedListener, 
										TextureView.SurfaceTextureListener,
										SeekBar.OnSeekBarChangeListener { 
	  /**
	   * Intent extra keys that onCreate reads only when the hosting activity's own field is null.
	   */
	  public static final String EXTRA_POST = "extra_post";
	  public static final String EXTRA_PARENT = "extra_parent";
	  public static final String EXTRA_TARGET = "extra_target";
	  public static final String EXTRA_PROFILE = "extra_profile";
	  public static final String EXTRA_VIDEO = "extra_video";
	  /**
	   * Filled in place by PostFetcher and shared with the activity by populatePost, so the
	   * activity sees later updates to the same object.
	   */
	  public Post mPost = new Post();
	  /**
	   * Starts empty so that PostFetcher sees an empty id and starts UserFetcher; UserFetcher
	   * later replaces this object with a new User.
	   */
	  public User mUser = new User();
	  public String mPostId;
	  public String mParentId;
	  public String mTarget;
	  /**
	   * Used by PostFetcher to look the post up by its vanity string when no post id is known.
	   */
	  private String mVanity;
	  /**
	   * Taken from the first account of the app's sync type; the name and password are put into
	   * every API request path below.
	   */
	  private Account mAccount;
	  private String mAccountId;
	  private String mAccountPass;
	  private String mAccountStatus;
	  /**
	   * Width and height reported by MetadataFetcher; 0 means not known yet, in which case
	   * fitVideo falls back to the player's own size. doCleanUp resets both.
	   */
	  private int mVideoWidth = 0;
	  private int mVideoHeight = 0;
	  /**
	   * Rotation in degrees; fitVideo treats 0 as not yet set and then takes the value from the
	   * post's rotation field.
	   */
	  public int mVideoRotation = 0;
	  private TextureView mPreview;
	  private Surface mSurface;
	  private RelativeLayout layPlaybackControls;
	  private RelativeLayout layToogleControls;
	  private RelativeLayout layFooter;
	  private Button btnBack;
	  private Button btnNext;
	  private Button btnPlay;
	  private Button btnPause;
	  private ProgressBar prgLoading;
	  private SeekBar mSeekbar;
	  private TextView mCurrentTime;
	  private TextView mTotalTime;
	  private ImageView imgAvatar;
	  private ImageView btnAvatar;
	  private TextView txtName;
	  private ImageView imgStarter;
	  private TextView txtIndex;
	  private TextView txtTotal;
	  private TextView txtTime;
	  private ImageView imgPrivacy;
	  private TextView txtViews;
	  private ImageView btnMore;
	  private ImageView btnRepost;
	  private ImageView btnUp;
	  private TextView txtRating;
	  private ImageView btnComment;
	  private TextView txtComments;
	  private TextView txtReposts;
	  /**
	   * Latest buffering percentage, 0 to 100, from onBufferingUpdate; SubThread uses it for the
	   * secondary progress and mHandler uses it to decide on the spinner.
	   */
	  private int buffer;
	  /**
	   * Created with the fragment and released and set to null in onPause and onDestroy; play,
	   * pause, showControls, hideControls and the progress loop all test it for null first.
	   */
	  private MediaPlayer mMediaPlayer = new MediaPlayer();
	  /**
	   * Static, so one progress thread reference is shared by all instances; onDestroy detaches
	   * its handler so it stops posting to a dead fragment.
	   */
	  private static SubThread sThread;
	  /**
	   * Playback needs both the prepared flag and the known-size flag; whichever callback comes
	   * second starts it. doCleanUp clears both before each new prepare.
	   */
	  private boolean mIsVideoSizeKnown = false;
	  private boolean mIsVideoReadyToBePlayed = false;
	  private static final String TAG = "PostFragment";
	  /**
	   * Runs mFadeOut on the main thread; every path that shows the controls removes the pending
	   * fade first so only one is queued.
	   */
	  public Handler mAnimationHandler = new Handler();
	  private boolean mCameraSupported = false;
	  /**
	   * Recomputed on every fitVideo call; true when the view itself must be rotated because the
	   * player reports a landscape frame for a 90 or 270 degree video.
	   */
	  private boolean mFixedRotation = false;
	  private DisplayImageOptions mAvatarDisplayOptions;
	  protected ImageLoader mImageLoader = ImageLoader.getInstance();
	  /**
	   * Filled by initHelpParams and searched case-insensitively by inArray inside
	   * isCommentsAllowed.
	   */
	  private ArrayList<String> mHelpAccountPosts = new ArrayList<String>();
	  private ArrayList<String> mHelpAccountEmails = new ArrayList<String>();
	  
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		// For post id, parent id and target the activity's field wins and the intent extra is only
		// the fallback; when neither is set the field stays null.
		if(((PostActivity) getActivity()).mPostId != null)
	    	mPostId = ((PostActivity) getActivity()).mPostId;
	    else if (getActivity().getIntent().hasExtra(EXTRA_POST))
	    	mPostId = getActivity().getIntent().getStringExtra(EXTRA_POST);
		    
		if(((PostActivity) getActivity()).mParentId != null)
	    	mParentId = ((PostActivity) getActivity()).mParentId;
		else if (getActivity().getIntent().hasExtra(EXTRA_PARENT))
	    	mParentId = getActivity().getIntent().getStringExtra(EXTRA_PARENT);
	    
		if(((PostActivity) getActivity()).mTarget != null)
		    mTarget = ((PostActivity) getActivity()).mTarget;
		else if (getActivity().getIntent().hasExtra(EXTRA_TARGET))
	    	mTarget = getActivity().getIntent().getStringExtra(EXTRA_TARGET);
		
	    // The vanity comes only from the activity; with no post id it makes PostFetcher use the
	    // vanity lookup path.
	    if(((PostActivity) getActivity()).mVanity != null)
		    mVanity = ((PostActivity) getActivity()).mVanity;
	    
	    // Only the first account of this type is used; when none exists, the id, password and
	    // status fields stay null.
	    if(AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync").length > 0) {
	    	mAccount = AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync")[0];
	    	mAccountId = mAccount.name;
	    	mAccountPass = AccountManager.get(getActivity()).getPassword(mAccount);
	    	mAccountStatus = AccountManager.get(getActivity()).getUserData(mAccount, "status");
	    }
	    
	    // Decided once here; the comment button reads the flag on each click.
	    checkCameraSupport(getActivity());
	    	    
	    // The fetch is started before the view is built; its result is applied only if the
	    // fragment is still added when it returns.
	    new PostFetcher(getActivity().getString(R.string.api5_base)).execute();
	  }
	  
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		  
		// The avatar options and help lists must exist before the click handlers below and
		// UserFetcher use them.
		initImageLoader();
		initHelpParams();
		
	    View v = inflater.inflate(R.layout.fragment_post, container, false);
	    
    	// Holds a partial wake lock while the player runs, so the CPU keeps decoding with the
    	// screen off; Android needs the WAKE_LOCK permission for this.
    	mMediaPlayer.setWakeMode(getActivity().getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    	
	    mSeekbar = (SeekBar) v.findViewById(R.id.seekbar);
	    mCurrentTime = (TextView) v.findViewById(R.id.currentTime);
	    mTotalTime = (TextView) v.findViewById(R.id.totalTime);
	    mPreview = (TextureView) v.findViewById(R.id.surface);
	    // Once the texture is ready, onSurfaceTextureAvailable hands its surface to the player;
	    // without it the video plays with no picture.
	    mPreview.setSurfaceTextureListener(this);
	    
	    imgAvatar = (ImageView) v.findViewById(R.id.avatar);
	    btnAvatar = (ImageView) v.findViewById(R.id.bt_avatar);
	    txtName = (TextView) v.findViewById(R.id.user_name);
	    imgStarter = (ImageView) v.findViewById(R.id.ic_starter);
	    txtIndex = (TextView) v.findViewById(R.id.index);
	    txtTotal = (TextView) v.findViewById(R.id.total);
	    txtTime = (TextView) v.findViewById(R.id.time);
	    imgPrivacy = (ImageView) v.findViewById(R.id.ic_privacy);
	    txtViews = (TextView) v.findViewById(R.id.views);
	    btnMore = (ImageView) v.findViewById(R.id.more);
	    btnRepost = (ImageView) v.findViewById(R.id.bt_repost);
	    txtReposts = (TextView) v.findViewById(R.id.reposts);
	    btnUp = (ImageView) v.findViewById(R.id.bt_up);
	    txtRating = (TextView) v.findViewById(R.id.rating);
	    btnComment = (ImageView) v.findViewById(R.id.bt_comment);
	    txtComments = (TextView) v.findViewById(R.id.comments);
	    btnPlay = (Button) v.findViewById(R.id.play);
	    btnPause = (Button) v.findViewById(R.id.pause);
	    btnBack = (Button) v.findViewById(R.id.back);
	    btnNext = (Button) v.findViewById(R.id.next);
	    layFooter = (RelativeLayout) v.findViewById(R.id.footer);
	    layPlaybackControls = (RelativeLayout) v.findViewById(R.id.playback_controls);
	    layToogleControls = (RelativeLayout) v.findViewById(R.id.toogle_controls);
	    prgLoading = (ProgressBar) v.findViewById(R.id.loading);
	    
	    // The spinner stays visible until startPlayback hides it, and mHandler shows it again
	    // while the position is 0 and buffering is incomplete.
	    prgLoading.setVisibility(View.VISIBLE);
	    
	    // Tapping the video or either control layer re-shows the controls and restarts the fade
	    // timer when playing.
	    mPreview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
        		showControls();
            }
        });
	    
	    layPlaybackControls.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
        		showControls();
            }
        });
	    
	    layToogleControls.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
        		showControls();
            }
        });
	    
	    // showControls runs before play so the fade timer that play schedules is the one left
	    // pending.
	    btnPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
        		showControls();
                play();
            }
        });
	    
	    btnPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	showControls();
                pause();
            }
        });
	    
	    // Navigation between posts belongs to the activity; the fragment only forwards the taps.
	    btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PostActivity) getActivity()).playPrevious();
            }
        });
	    
	    btnNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PostActivity) getActivity()).playNext();
            }
        });
	    
	    // Opens the profile card only when the post has a user id; the id is also the dialog tag.
	    btnAvatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				if (!mPost.getUserId().equals("")) {
					FragmentManager fm = getActivity().getFragmentManager();
					ProfileCardFragment dialog = new ProfileCardFragment();
					Bundle args = new Bundle();
					args.putString("id", mPost.getUserId());
					dialog.setArguments(args);
					dialog.show(fm, mPost.getUserId());
				}
            }
        });
	    
	    // Replying needs a camera. A confirmed account opens the camera on the thread's parent
	    // post, if comments are allowed there; any other status opens the comment list instead.
	    // Without a camera an alert is shown.
	    btnComment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
        		pause();
            	showControls();
        		if(mCameraSupported) {
					if("confirmed".equals(mAccountStatus)) {
			        	if(isAdded()) { 
			        		if(isCommentsAllowed(((PostActivity) getActivity()).mParentPost.getId())) {
			        			Intent intent = new Intent(getActivity(), CameraActivity.class);
			        			intent.putExtra("extra_post", ((PostActivity) getActivity()).mParentPost.getId());
			        			// A non-empty hub goes to the camera in place of the target, so
			        			// exactly one of the two extras is set.
			        			if(!((PostActivity) getActivity()).mParentPost.getHub().equals("")) {
				        			intent.putExtra("extra_hub", ((PostActivity) getActivity()).mParentPost.getHub());
			        			} else {
				        			intent.putExtra("extra_target", ((PostActivity) getActivity()).mParentPost.getTarget());
			        			}
			        			startActivity(intent);
			        		}	
			        	}
					} else {
						showControls();
						if(isAdded()) { 
						if(((PostActivity) getActivity()).mParentPost != null) {
						FragmentManager fm = getActivity().getFragmentManager();
						PostCommentsFragment dialog = new PostCommentsFragment();
						Bundle args = new Bundle();
						args.putString("id", ((PostActivity) getActivity()).mParentPost.getId());
						args.putString("target", ((PostActivity) getActivity()).mParentPost.getTarget());
						args.putInt("comments", ((PostActivity) getActivity()).mParentPost.getComments());
					    dialog.setArguments(args);
						dialog.show(fm, ((PostActivity) getActivity()).mParentPost.getId());
						}
						}
					}
        		} else {
        			new AlertDialog.Builder(getActivity())
        	        .setTitle(R.string.dialog_nocam_title)
        	        .setMessage(R.string.dialog_nocam_message)
        	        .setPositiveButton(R.string.ok, null)
        	        .setNegativeButton(R.string.cancel, null)
        	        .show();
        		}
            }
        });
	    
    	// The count shown is the thread's parent post count, not this post's; populatePost repeats
    	// this once the parent is known.
    	if(isAdded()) {
    		if(((PostActivity) getActivity()).mParentPost != null)
    			txtComments.setText(Integer.toString(((PostActivity) getActivity()).mParentPost.getComments()));
    	}
    	
	    // Same comment list as above, with the hub added only when it is not empty.
	    txtComments.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showControls();
				if(isAdded()) { 
	        		if(((PostActivity) getActivity()).mParentPost != null) {
						FragmentManager fm = getActivity().getFragmentManager();
						PostCommentsFragment dialog = new PostCommentsFragment();
						Bundle args = new Bundle();
						args.putString("id", ((PostActivity) getActivity()).mParentPost.getId());
						args.putString("target", ((PostActivity) getActivity()).mParentPost.getTarget());
						args.putInt("comments", ((PostActivity) getActivity()).mParentPost.getComments());
						if(!((PostActivity) getActivity()).mParentPost.getHub().equals(""))
							args.putString("hub", ((PostActivity) getActivity()).mParentPost.getHub());
						dialog.setArguments(args);
						dialog.show(fm, ((PostActivity) getActivity()).mParentPost.getId());
					}
				}
			}
		});
	    
	    // rateUp decides between rating and un-rating from the post's upped count.
	    btnUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	showControls();
            	rateUp();
            }
        });
	    
	    // The ratings list is for this post's own id, unlike comments and reposts, which go to the
	    // thread parent.
	    txtRating.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showControls();
				FragmentManager fm = getActivity().getFragmentManager();
				PostRatingsFragment dialog = new PostRatingsFragment();
				Bundle args = new Bundle();
				args.putString("id", mPostId);
				dialog.setArguments(args);
				dialog.show(fm, mPostId);
			}
		});
   
	    // Owner is true when the account name matches the loaded user's email or the activity's
	    // post owner email. Owners get delete and no report; others get report, and leave as well
	    // for a direct post. Example: a non-owner on a direct post gets report=true and
	    // leave=true, with no delete key.
	    btnMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
        		showControls();
                if(isAdded()) {
            	if (isAdded()) {
                	boolean owner = false;
                	if (mUser != null)
                		if(mUser.getEmail().equals(mAccountId))
                			owner = true;
                	if(((PostActivity) getActivity()).mPostOwner != null)
                		if(((PostActivity) getActivity()).mPostOwner.getEmail().equals(mAccountId))
                			owner = true;
                	
            		FragmentManager fm = getActivity().getFragmentManager();
            		 DialogOptionsFragment dialog = new DialogOptionsFragment();
            		Bundle args = new Bundle();
            		args.putString("type", "post"); 
            		args.putString("id", mPost.getId());
        			if(!mPost.getHub().equals("")) 
        				args.putString("hub", mPost.getHub());
            		args.putBoolean("owner", owner);
            		args.putBoolean("synopsis", true);
            		args.putBoolean("transcript", true);
            		args.putBoolean("topics", true);
            		args.putBoolean("participants", true);
            		if(!owner)
            			args.putBoolean("report", true);
            		else
            			args.putBoolean("report", false);
            		if(owner)
            			args.putBoolean("delete", true);
            		else if(mPost.getTarget().equals("direct"))
                		args.putBoolean("leave", true);
            		dialog.setArguments(args);
            		dialog.show(fm, "post" + mPost.getId());
            		}
                }
            }
        });
	    
	    // Reposts are listed for the thread parent when one is known, else for this post.
	    txtReposts.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showControls();
                if(isAdded()) {
        			String id = mPostId;
        			if (mParentId != null)
        				id = mParentId;
					FragmentManager fm = getActivity().getFragmentManager();
					PostRepostsFragment dialog = new PostRepostsFragment();
					Bundle args = new Bundle();
					args.putString("id", id);
					dialog.setArguments(args);
					dialog.show(fm, "reposts_" + id);
				}
			}
		});
		
	    // Only public posts can be reposted; the owner skips the options dialog and shares the
	    // link through the activity directly.
	    btnRepost.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showControls();
                if(isAdded() && mPost.getTarget().equals("public")) {
                	boolean owner = false;
                	if (mUser != null)
                		if(mUser.getEmail().equals(mAccountId))
                			owner = true;
                	if(!owner) {
	            		FragmentManager fm = getActivity().getFragmentManager();
	            		 DialogOptionsFragment dialog = new DialogOptionsFragment();
	            		Bundle args = new Bundle();
	            		args.putString("type", "repost"); 
	            		args.putString("id", mPost.getId());
	            		args.putBoolean("owner", owner);
	            		// A positive reposted count offers undo instead of repost, so the dialog
	            		// shows exactly one of the two.
	            		if(mPost.getReposted() > 0) {
	            			args.putBoolean("repost", false); 
	            			args.putBoolean("undo", true); 
	            		} else {
	            			args.putBoolean("repost", true);
	            			args.putBoolean("undo", false);
	            		}
	            		args.putBoolean("share", true);
	            		dialog.setArguments(args);
	            		dialog.show(fm, "repost" + mPost.getId());
                	} else {
                		((PostActivity) getActivity()).share();
                	}
                }
			}
		});
	    
	    return v;
	  }
	  
	  /**
	   * Shows the default avatar while loading or for an empty URI and the error avatar on
	   * failure, caches in memory and on disk, and fades in over 300 ms.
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
	    
	  private void initHelpParams() {
			// Help posts that only the help accounts may comment on, and the help accounts' e-mails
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
	  	 * Fades the controls 2 s after they were shown while a video plays.
	  	 */
	  	private void animateControls() {
	  		int delay = 2000;
	  		mAnimationHandler.postDelayed(mFadeOut, delay);
	  	}
		
	  	/**
	  	 * True when the account's email is a help account, or when the post is not a help post.
	  	 * Example: an ordinary account on a help post gets false and the camera does not open.
	  	 * inArray upper-cases mAccountId, so it must not be null while the email list has entries.
	  	 */
	  	public boolean isCommentsAllowed(String post) {
	  		return (inArray(mAccountId, mHelpAccountEmails) || !inArray(post, mHelpAccountPosts));
	  	}
	  	
	  	/**
	  	 * Copies the fetched post into the views and the activity, and starts playback on first
	  	 * load. Must run on the main thread after the view exists, as it touches views directly.
	  	 */
	  	private void populatePost() {
	    	if(isAdded()) 
	    		((PostActivity) getActivity()).mPost = mPost;
	    	
			mTarget = mPost.getTarget();
			
			// An empty parent id marks a thread starter, which becomes the activity's parent and
			// shows the starter icon instead of an index.
			if(mPost.getParentId().equals("")) {
				((PostActivity) getActivity()).mParentId = mPost.getId();
				imgStarter.setVisibility(View.VISIBLE);
				txtIndex.setVisibility(View.INVISIBLE);
				txtTotal.setVisibility(View.INVISIBLE);
				} else {
				// For a reply the index and a total taken from the parent's comment count are
				// shown. Example: index "3" with a parent of 12 comments reads "3" and "/12". The
				// activity's parent id must be non-null for the check below.
				mParentId = mPost.getParentId();
				if (isAdded()) {
					if(!((PostActivity) getActivity()).mParentId.equals(mParentId))
						((PostActivity) getActivity()).mParentId = mPost.getParentId();
				}
				imgStarter.setVisibility(View.INVISIBLE);
				txtIndex.setVisibility(View.VISIBLE);
				txtTotal.setVisibility(View.VISIBLE);
				
				txtIndex.setText(mPost.getIndex());
			    if(isAdded())
			    	txtTotal.setText("/" + Integer.toString(((PostActivity) getActivity()).mParentPost.getComments()));
			}
			
			// Both timestamps are in seconds and are scaled to milliseconds; measuring from the
			// server time keeps the label independent of the device clock. Example: added 1000 and
			// server 1060 gives 60 000 ms, shown as one minute ago.
			txtTime.setText(DateUtils.getRelativeTimeSpanString(Long.valueOf(mPost.getDateAddedTimestamp())*1000, Long.valueOf(mPost.getServerTimestamp())*1000, DateUtils.SECOND_IN_MILLIS));
			// Public gets the world icon, private the lock, and any other target the message icon.
			if(mPost.getTarget().equals("public"))
				imgPrivacy.setImageResource(R.drawable.ic_world_gray);
		    else if(mPost.getTarget().equals("private"))
		    	imgPrivacy.setImageResource(R.drawable.ic_lock_gray);
		    else
		    	imgPrivacy.setImageResource(R.drawable.ic_message_gray);
			txtViews.setText(mPost.getViews() + " " + getResources().getString(R.string.inline_views));
			txtRating.setText(Integer.toString(mPost.getRating()));
			
			if(isAdded()) {
				if(((PostActivity) getActivity()).mParentPost != null)
					txtComments.setText(Integer.toString(((PostActivity) getActivity()).mParentPost.getComments()));
			}
			
			// A positive upped count means this account already rated the post up.
			if(mPost.getUpped() > 0)
				btnUp.setImageResource(R.drawable.ic_star_yellow);
			else
				btnUp.setImageResource(R.drawable.bt_star_gray);

			// Repost controls exist only for public posts; for others they are hidden but keep
			// their space.
			if(mPost.getTarget().equals("public")) {
				btnRepost.setVisibility(View.VISIBLE);
				if(mPost.getReposted() > 0)
					btnRepost.setImageResource(R.drawable.ic_share_green);
				else
					btnRepost.setImageResource(R.drawable.bt_share_gray);
				txtReposts.setVisibility(View.VISIBLE);
				txtReposts.setText(Integer.toString(mPost.getReposts()));
			} else {
				btnRepost.setVisibility(View.INVISIBLE);
				txtReposts.setVisibility(View.INVISIBLE);
			}
			
			if(isAdded())
		    	((PostActivity) getActivity()).mTarget = mPost.getTarget();
			
			if (isAdded()) {
				// When the post was opened by vanity, the activity has no id yet and receives this
				// post's id and parent id here.
				if(mVanity != null && ((PostActivity) getActivity()).mPostId == null) {
					((PostActivity) getActivity()).mPostId = mPost.getId();
					if(mParentId == null)
						((PostActivity) getActivity()).mParentId = mPost.getId();
					else
						((PostActivity) getActivity()).mParentId = mPost.getParentId();
				}
			}
			
	    	// Runs only on the first load of a post with a URL, so a refresh after rating does not
	    	// restart the video. It also reports the view, whose reply updates the view count.
	    	if(!mPost.getUrl().equals("") && !mIsVideoReadyToBePlayed) {     		
    			new PostViewFlags(getString(R.string.api2_base)).execute();
    			playVideo();
	    	}
	    	
	    	// A positive commented count turns the comment icon blue.
	    	if(mPost.getCommented() > 0)
	    		btnComment.setImageResource(R.drawable.ic_comment_blue);
			else
				btnComment.setImageResource(R.drawable.bt_comment_gray);
	    }
	    
	    /**
	     * Shows the author's name and avatar; an empty avatar leaves the view alone. The name is
	     * also written into both copies of the post, which share needs to build its subject.
	     */
	    public void populateUser() {
	    	txtName.setText(mUser.getName());
	    	if(!mUser.getAvatar().equals(""))
		    mImageLoader.displayImage(mUser.getAvatar(), imgAvatar, mAvatarDisplayOptions); 
	    	if(isAdded()) {
	    		mPost.setUserName(mUser.getName());
	    		((PostActivity) getActivity()).mPost.setUserName(mUser.getName());
	    	}
		}

	    /**
	     * Called by PostViewFlags after the server returns the new view count.
	     */
	    public void updateViewFlags() {
	    	txtViews.setText(mPost.getViews() + " " + getResources().getString(R.string.inline_views));
	    }
	    
	   	/**
	   	 * Re-fetches the post; since the video is already prepared, PostFetcher then calls
	   	 * populatePost directly and only the counters and icons change.
	   	 */
	   	public void refresh() {
	   		 new PostFetcher(getActivity().getString(R.string.api5_base)).execute();
	   	}

	    /**
	     * Re-enables the repost button and restores the icon that matches the reposted count.
	     */
	    public void enableRepost() {
	    	btnRepost.setEnabled(true);
	    	if(mPost.getReposted() > 0)
				btnRepost.setImageResource(R.drawable.ic_share_green);
			else
				btnRepost.setImageResource(R.drawable.bt_share_gray);
	    }
	    
	    /**
	     * The smoke icon marks the button as busy while a request runs.
	     */
	    public void disableRepost() {
	    	btnRepost.setEnabled(false);
	    	btnRepost.setImageResource(R.drawable.ic_share_smoke);
	    }
	    
	    /**
	     * Re-enables the star after a rating request and restores its icon from the upped count.
	     */
	    public void enableLike() {
	    	btnUp.setEnabled(true);
	    	if(mPost.getUpped() > 0)
				btnUp.setImageResource(R.drawable.ic_star_yellow);
			else
				btnUp.setImageResource(R.drawable.bt_star_gray);
	    }
	    
	    public void disableLike() {
	    	btnUp.setEnabled(false);
	    	btnUp.setImageResource(R.drawable.ic_star_smoke);
	    }
	    
	    /**
	     * A pending fade is cancelled and the video is resized for the new screen size and
	     * orientation.
	     */
	    @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	    	super.onConfigurationChanged(newConfig);
	    	mAnimationHandler.removeCallbacks(mFadeOut);
			fitVideo();
	    }
	
	  	/**
	  	 * Wraps the new texture in a Surface and attaches it to the player when one exists; the
	  	 * errors the player may throw here are only printed.
	  	 */
	  	@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface,
				int width, int height) {
			try {
				 mSurface = new Surface(surface);
				 if(isAdded()) {
				 if (mSurface != null && mMediaPlayer != null) {
					 mMediaPlayer.setSurface(mSurface);
				 }
				 }
			}  catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	
		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
				int width, int height) {
			fitVideo();
		}
	
		/**
		 * Returning true lets the TextureView release the SurfaceTexture itself.
		 */
		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			return true;
		}
	
		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
	    
	    /**
	     * Resets both readiness flags, picks the 360 stream, then the 480 stream, then the raw
	     * URL, registers the callbacks and prepares asynchronously, so onPrepared comes later. The
	     * controls fade after 5 s. Any exception is logged and playback does not start.
	     */
	    @SuppressLint("NewApi")
		private void playVideo() {
	    	Log.e(TAG, "playVideo");
	    	doCleanUp();
	    	try {
	    		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);  
	    		if(!mPost.getG360().equals("")) {
	    			Log.e(TAG, "Playing (360) " + mPost.getG360());
	    			mMediaPlayer.setDataSource(getActivity(), Uri.parse(mPost.getG360()));
	    		} else if(!mPost.getG480().equals("")) {
	    			Log.e(TAG, "Playing (480) " + mPost.getG480());
	    			mMediaPlayer.setDataSource(getActivity(), Uri.parse(mPost.getG480()));
	    		} else {
	    			Log.e(TAG, "Playing (Raw) " + mPost.getUrl());
	    			mMediaPlayer.setDataSource(getActivity(), Uri.parse(mPost.getUrl()));
	    		}
	    		mMediaPlayer.setOnBufferingUpdateListener(this);
	    		mMediaPlayer.setOnCompletionListener(this);
	    		mMediaPlayer.setOnPreparedListener(this);
	    		mMediaPlayer.setOnVideoSizeChangedListener(this);
	    		mMediaPlayer.setScreenOnWhilePlaying(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				    // Scale-to-fit mode exists only from API 16, so older devices keep the
				    // player's default.
				    mMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
				}
	    		mMediaPlayer.prepareAsync();
	    		mSeekbar.setOnSeekBarChangeListener(this);
	    		mAnimationHandler.removeCallbacks(mFadeOut);
	      		int delay = 5000;
	      		mAnimationHandler.postDelayed(mFadeOut, delay);
	    	}  catch (Exception e) {
	    		Log.e(TAG, "error: " + e.getMessage(), e);
	    	}
	    }
	    
	    /**
	     * Shares only when the post has a user name, a vanity and a non-direct target; the text is
	     * the share URL prefix followed by the vanity.
	     */
	    public void share() {
	    	if(!mPost.getUserName().equals("") && !mPost.getVanity().equals("") && !mPost.getTarget().equals("direct")) {
	    		Intent i = new Intent(Intent.ACTION_SEND);
	    		i.setType("text/plain");
	    		i.putExtra(Intent.EXTRA_SUBJECT, mPost.getUserName() + " " + getString(R.string.share_post_message));
	    		i.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_post_url) + mPost.getVanity());
	    		startActivity(Intent.createChooser(i, getString(R.string.share_post_selector)));
	    		Log.e(TAG, "Share URL " + getString(R.string.share_post_url) + mPost.getVanity());
	    	} 
	    }
	    
	    /**
	     * Toggles the rating: an already upped post is un-rated, otherwise it is rated up.
	     */
	    public void rateUp() {
	    	if(mPost.getUpped() > 0) 
	    		 new PostUnRate(getActivity().getString(R.string.api_post_unrate)).execute();
	    	else
	    		 new PostRateUp(getActivity().getString(R.string.api_post_rate)).execute();
	    }
	    
	    /**
	     * Same toggle for down-rating, keyed on the downed count.
	     */
	    public void rateDown() {
	    	if(mPost.getDowned() > 0) {
	    		 new PostUnRate(getActivity().getString(R.string.api_post_unrate)).execute();
	    	} else {
	    		new PostRateDown(getActivity().getString(R.string.api_post_rate)).execute();
	    	}
	    }
	    
	    /**
	     * Either a back or a front camera is enough to allow video replies.
	     */
	    private void checkCameraSupport(Context context) {
	    	if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
	    	|| context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
	    		mCameraSupported = true;
	    	} else {
	    		mCameraSupported = false;
	    	}
	    }
	    
	    /**
	     * Only stores the percentage; SubThread and mHandler read it on their next pass.
	     */
	    @Override
	    public void onBufferingUpdate(MediaPlayer arg0, int percent) {
	        Log.v(TAG, "onBufferingUpdate percent:" + percent);
	        buffer = percent;
	    }
	
	    /**
	     * At the end the play button returns, back and next follow the activity's list, and
	     * autoplay moves on to the next post.
	     */
	    @Override
	    public void onCompletion(MediaPlayer arg0) {
	        Log.e(TAG, "onCompletion");
	        btnPlay.setVisibility(View.VISIBLE);
		    btnPause.setVisibility(View.INVISIBLE);
			if( ((PostActivity) getActivity()).hasPrevious()) 
				 btnBack.setVisibility(View.VISIBLE);
			else 
				 btnBack.setVisibility(View.INVISIBLE);
			if( ((PostActivity) getActivity()).hasNext()) 
				 btnNext.setVisibility(View.VISIBLE);
			else
				 btnNext.setVisibility(View.INVISIBLE);
	        showControls();
	        if(((PostActivity) getActivity()).mAutoplay)
	        	((PostActivity) getActivity()).playNext();
	       
	    }
	
	    /**
	     * Zero sizes are ignored and leave the known-size flag unset, so playback still waits for
	     * a real size.
	     */
	    @Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			Log.e(TAG, "onVideoSizeChanged "+width+"x"+height);
			if (width == 0 || height == 0) {
				Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
				return;
			}
			// Only the first valid size report can start playback; later size changes just refit
			// the view.
			boolean sizeWasKnown = mIsVideoSizeKnown;
			mIsVideoSizeKnown = true;
			fitVideo();
			// the size can come after onPrepared, which then leaves the start to this call
			if (!sizeWasKnown && mIsVideoReadyToBePlayed && !mPost.getUrl().equals(""))
				startPlayback();
		}
	
	    /**
	     * If the size is already known, playback starts here; otherwise onVideoSizeChanged starts
	     * it when the size arrives.
	     */
	    @Override
	    public void onPrepared(MediaPlayer mediaplayer) {
	        Log.e(TAG, "onPrepared");
	        mIsVideoReadyToBePlayed = true;
	        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
	        	if(!mPost.getUrl().equals(""))
	        		startPlayback();
	        }
	    }
	    
		/**
		 * Sizes the TextureView to the screen; does nothing before the player is prepared. The
		 * size comes from the metadata, then from the player, then from a 640x480 default.
		 */
		private void fitVideo() {
			if (mPreview != null && mIsVideoReadyToBePlayed ) {
				
				if(mVideoRotation == 0) {
					if(!mPost.getRotation().equals("0"))
						mVideoRotation = Integer.parseInt(mPost.getRotation());
					else
						mVideoRotation = 0;
				}
				
				int videoWidth = 0, videoHeight = 0;
				
				if(mVideoWidth != 0 && mVideoHeight != 0) {
					videoWidth = mVideoWidth; 
					videoHeight = mVideoHeight;
				}
				
				int mediaPlayerWidth = mMediaPlayer.getVideoWidth();
				int mediaPlayerHeight = mMediaPlayer.getVideoHeight();
				
				if(videoWidth == 0 && videoHeight == 0) {
					if(mediaPlayerWidth != 0 && mediaPlayerHeight != 0) {
						videoWidth = mediaPlayerWidth;
						videoHeight = mediaPlayerHeight;
					} else {
						videoWidth = 640;
						videoHeight = 480;
					}
				}
				
				mFixedRotation = false;
				
				// A 90 or 270 degree video for which the player still reports a landscape frame
				// equal to the chosen size needs the view itself rotated.
				if((mVideoRotation == 90 || mVideoRotation == 270) 
				&& (mediaPlayerWidth > mediaPlayerHeight 
				&& videoWidth == mediaPlayerWidth 
				&& videoHeight == mediaPlayerHeight))
					mFixedRotation = true;
				
			    Point screenSize = new Point();
			    getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
			    final int screenWidth = screenSize.x;
				final int screenHeight = screenSize.y;

				// The cast requires the preview's parent to be a LinearLayout.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mPreview.getLayoutParams();
				
				int orientation = getScreenOrientation();
				
				// The view is laid out at the video's size, rotated, and then scaled to fill the
				// screen's short side. Example: 1280x720 rotated 90 on a portrait screen 1080 wide
				// gives scale 1080/720 = 1.5.
				if (mFixedRotation) {
					mPreview.setRotation(Float.parseFloat(Integer.toString(mVideoRotation)));
					mPreview.requestLayout();
					mPreview.invalidate();
					lp.width = videoWidth;
					lp.height = videoHeight;
					lp.gravity = Gravity.CENTER;
					mPreview.setLayoutParams(lp);
					float scale;
					if(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) 
						if(mVideoRotation == 0 || mVideoRotation == 180)
							scale = (float) screenWidth / videoWidth;
						else
							scale = (float) screenWidth / videoHeight;
					else
						if(mVideoRotation == 0 || mVideoRotation == 180)
							scale = (float) screenHeight / videoHeight;
						else
							scale = (float) screenHeight / videoWidth;
					mPreview.setScaleX(scale);
					mPreview.setScaleY(scale);
					} else {
						// Without rotation any earlier transform is undone and the view is
						// letterboxed by comparing aspect ratios. Example: 1280x720 (1.78) on
						// 1080x1920 (0.56) gives width 1080 and height 1080/1.78, about 607.
						mPreview.setRotation(0f);
						mPreview.setScaleX(1f);
						mPreview.setScaleY(1f);
						mPreview.requestLayout();
						mPreview.invalidate();
						videoWidth = mediaPlayerWidth;
						videoHeight = mediaPlayerHeight;
						float videoProportion = (float) videoWidth / (float) videoHeight;
						float screenProportion = (float) screenWidth / (float) screenHeight;
						
						if (videoProportion > screenProportion) {
							lp.width = screenWidth;
							lp.height = (int) ((float) screenWidth / videoProportion);
						} else {
							lp.width = (int) (videoProportion * (float) screenHeight);
							lp.height = screenHeight;
						}
						lp.gravity = Gravity.CENTER;
						mPreview.setLayoutParams(lp);
					}
				
					mPreview.requestLayout();
					mPreview.invalidate();
			}
		}
		
		/**
		 * Maps the display rotation to an orientation constant, judging the device's natural
		 * orientation by comparing its rotation with its current width and height. Example:
		 * rotation 90 with width greater than height means a natural portrait device, so the
		 * result is landscape.
		 */
		private int getScreenOrientation() {
			int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			int orientation;
			// if the device's natural orientation is portrait:
			if ((rotation == Surface.ROTATION_0
			|| rotation == Surface.ROTATION_180) && height > width ||
			(rotation == Surface.ROTATION_90
			|| rotation == Surface.ROTATION_270) && width > height) {
			switch(rotation) {
			case Surface.ROTATION_0:
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
			case Surface.ROTATION_90:
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
			case Surface.ROTATION_180:
			orientation =
			ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			break;
			case Surface.ROTATION_270:
			orientation =
			ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			break;
			default:
			Log.e(TAG, "Unknown screen orientation. Defaulting to " +
			"portrait.");
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
			}
			}
			// if the device's natural orientation is landscape or if the device
			// is square:
			else {
			switch(rotation) {
			case Surface.ROTATION_0:
			orientation =
			ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
			case Surface.ROTATION_90:
			orientation =
			ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
			case Surface.ROTATION_180:
			orientation =
			ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			break;
			case Surface.ROTATION_270:
			orientation =
			ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			break;
			default:
			Log.e(TAG, "Unknown screen orientation. Defaulting to " +
			"landscape.");
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
			}
			}
			return orientation;
			}

	    /**
	     * Shows the controls and the activity's header on return; the preview is shown only when
	     * this post is not the thread parent. mPostId must be non-null here.
	     */
	    @Override
		public void onResume() {
			super.onResume();
				layPlaybackControls.setVisibility(View.VISIBLE);
			    layFooter.setVisibility(View.VISIBLE);
			    if(isAdded()) {
			    ((PostActivity) getActivity()).layHeader.setVisibility(View.VISIBLE);
				if(!mPostId.equals(mParentId)) {
					((PostActivity) getActivity()).imgPreview.setVisibility(View.VISIBLE);
					((PostActivity) getActivity()).btnPreview.setVisibility(View.VISIBLE);
				} else {
					((PostActivity) getActivity()).imgPreview.setVisibility(View.INVISIBLE);
					((PostActivity) getActivity()).btnPreview.setVisibility(View.INVISIBLE);
				}
			    }
		}

		/**
		 * Releases the player when the fragment leaves the screen; play, pause and the control
		 * methods then do nothing because they check for null.
		 */
		@Override
		public void onPause() {	
			super.onPause();		
			releaseMediaPlayer();
			doCleanUp();
		}
	
		@Override
		public void onDestroy() {
			super.onDestroy();
			// The progress loop reads the handler field on each send, so setting it to null makes
			// the next send throw; the loop's outer catch logs that and the thread ends.
			if(sThread != null)
				if(sThread.isAlive())
					sThread.setHandler(null);
			if(mHandler != null)
				mHandler.removeCallbacksAndMessages(mCurrentTime);
			releaseMediaPlayer();
			doCleanUp();
		}
	
		/**
		 * Releases the native player and sets the field to null so later calls and the progress
		 * loop see that it is gone.
		 */
		private void releaseMediaPlayer() {
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	
		/**
		 * Clears the sizes and both flags so the next prepare again waits for both onPrepared and
		 * onVideoSizeChanged.
		 */
		private void doCleanUp() {
			mVideoWidth = 0;
			mVideoHeight = 0;
			mIsVideoReadyToBePlayed = false;
			mIsVideoSizeKnown = false;
		}
	
		/**
		 * Hides the spinner, fits the view, starts the player, sets the seek bar range to the
		 * duration in ms, and starts a new progress thread, which replaces the static reference.
		 */
		private void startPlayback() {
			prgLoading.setVisibility(View.INVISIBLE);
			fitVideo();
			mMediaPlayer.start();
			mSeekbar.setMax(mMediaPlayer.getDuration());
			mTotalTime.setText(msToTime(mMediaPlayer.getDuration()));
			sThread = new SubThread(mHandler);
			sThread.start();
		}
	
		/**
		 * Runs on the main thread with the position in ms as msg.obj; shows the spinner while the
		 * position is still 0 and less than 100 percent is buffered.
		 */
		private Handler mHandler = new Handler()
	    {
	       @Override
	       public void handleMessage(Message msg)
	       {
	    	 if(mMediaPlayer != null) {
	    		int time = ((Integer) msg.obj).intValue();
	          	mCurrentTime.setText(msToTime(time));
	          	if(time == 0 && buffer < 100) {
	          		prgLoading.setVisibility(View.VISIBLE);
	          	} else {
	          		prgLoading.setVisibility(View.INVISIBLE);
	          	}
	    	 }
	       }
	    };

	    /**
	     * Polls the player every 100 ms until the position reaches the duration or the player is
	     * released, updating the seek bar and sending the position to the handler.
	     */
	    public class SubThread extends Thread
	    {
	      private Handler mHandler;
	
		public SubThread(Handler handler) {
			mHandler = handler;
		}
	
		public void run() {
	        Handler mHandler = this.mHandler;
	        try {
			if( mHandler != null ) {
				while( ( mMediaPlayer != null) && (mMediaPlayer.getCurrentPosition() < mMediaPlayer.getDuration()) ) {
					mSeekbar.setProgress( mMediaPlayer.getCurrentPosition());
					// The buffered percentage is turned into a position. Example: 50 percent of a
					// 60 000 ms video gives 30 000.
					mSeekbar.setSecondaryProgress(buffer * mMediaPlayer.getDuration() / 100);
					Message msg = new Message();
					msg.obj = Integer.valueOf(mMediaPlayer.getCurrentPosition());
					this.mHandler.sendMessage(msg);
					try { Thread.sleep(100);}
					catch( InterruptedException e) {
						Log.e(TAG, "Progress Loop Error " + e.getMessage());
					}
				}
			}
	        } catch(Exception e) {
	        	Log.e(TAG, "Progress Runnable Error " + e.getMessage());
	        }
		}
	
		public void setHandler(Handler handler){
			mHandler = handler;
		}
	 } 
	
	   /**
	    * Formats ms as minutes and zero-padded seconds; minutes wrap at 60, so hours are dropped.
	    * Example: 75 000 gives "1:15", 5000 gives "0:05", and 3 700 000 gives "1:40".
	    */
	   private String msToTime(int ms) {
		int s = (ms / 1000) % 60;
		int m = (ms / (60 * 1000)) % 60;
		String time = m + ":0" + s;
		if (s > 9)
			time = m + ":" + s;
		return time;
	
	  }
	   
	  /**
	   * Re-attaches the main handler to a running progress thread; sThread must already exist.
	   */
	  protected void onRestoreInstanceState(Bundle savedInstanceState) {
	  Log.e(TAG, "onRestoreInstanceState");
		if(sThread.isAlive())
			sThread.setHandler(mHandler);
	  }
	
	 /**
	  * Starts the player if it is paused, swaps to the pause button and fades the controls after 1
	  * s.
	  */
	 public void play() {
		 if (isAdded()) { 
		 if(mMediaPlayer != null) {
			 Log.e(TAG, "play");
			 if(!mMediaPlayer.isPlaying())
			 	mMediaPlayer.start();
			    btnPlay.setVisibility(View.INVISIBLE);
			    btnPause.setVisibility(View.VISIBLE);
				if( ((PostActivity) getActivity()).hasPrevious()) 
					 btnBack.setVisibility(View.VISIBLE);
				else
					 btnBack.setVisibility(View.INVISIBLE);
				if( ((PostActivity) getActivity()).hasNext()) 
					 btnNext.setVisibility(View.VISIBLE);
				else
					 btnNext.setVisibility(View.INVISIBLE);
				mAnimationHandler.removeCallbacks(mFadeOut);
				int delay = 1000;
				mAnimationHandler.postDelayed(mFadeOut, delay);
				}
			}
	 }
	
	 /**
	  * Pauses if playing and shows the play button; showControls then schedules no fade because
	  * nothing is playing.
	  */
	 public void pause() {
		 if (isAdded()) { 
		 if(mMediaPlayer != null) {
			 Log.e(TAG, "pause");
			 if(mMediaPlayer.isPlaying())
			 	mMediaPlayer.pause();
			 	btnPlay.setVisibility(View.VISIBLE);
			    btnPause.setVisibility(View.INVISIBLE);
				if( ((PostActivity) getActivity()).hasPrevious()) 
					 btnBack.setVisibility(View.VISIBLE);
				else 
					 btnBack.setVisibility(View.INVISIBLE);
				if( ((PostActivity) getActivity()).hasNext()) 
					 btnNext.setVisibility(View.VISIBLE);
				else
					 btnNext.setVisibility(View.INVISIBLE);
				showControls();
			}
		 }
	 }
	    
	 /**
	  * Cancels any pending fade, stops running animations and shows all control layers. The fade
	  * is rescheduled only while playing, and the play button is shown only once the video is
	  * prepared.
	  */
	 public void showControls() {
		 if(isAdded()) {
		 if(mMediaPlayer != null) {
			 mAnimationHandler.removeCallbacks(mFadeOut);
			 layPlaybackControls.clearAnimation();
			 layFooter.clearAnimation();
			 if(isAdded()) {
			 ((PostActivity) getActivity()).layHeader.clearAnimation();
				// The activity's preview views are shown only when this post is a reply; for the
				// thread parent they stay hidden.
				if(!mPostId.equals(mParentId)) {
					((PostActivity) getActivity()).imgPreview.clearAnimation();
					((PostActivity) getActivity()).btnPreview.clearAnimation();
				} else {
					((PostActivity) getActivity()).imgPreview.setVisibility(View.INVISIBLE);
					((PostActivity) getActivity()).btnPreview.setVisibility(View.INVISIBLE);
				}
			 }
			 layPlaybackControls.setVisibility(View.VISIBLE);
			 layFooter.setVisibility(View.VISIBLE);
			 if(isAdded()) {
			 ((PostActivity) getActivity()).layHeader.setVisibility(View.VISIBLE);
				if(!mPostId.equals(mParentId)) {
					((PostActivity) getActivity()).imgPreview.setVisibility(View.VISIBLE);
					((PostActivity) getActivity()).btnPreview.setVisibility(View.VISIBLE);
				} else {
					((PostActivity) getActivity()).imgPreview.setVisibility(View.INVISIBLE);
					((PostActivity) getActivity()).btnPreview.setVisibility(View.INVISIBLE);
				}
			 }
			 if( ((PostActivity) getActivity()).hasPrevious()) 
				 btnBack.setVisibility(View.VISIBLE);
			 else 
				 btnBack.setVisibility(View.INVISIBLE);
			 if( ((PostActivity) getActivity()).hasNext()) 
				 btnNext.setVisibility(View.VISIBLE);
			 else
				 btnNext.setVisibility(View.INVISIBLE);
			 if(mMediaPlayer.isPlaying()) {
				 btnPlay.setVisibility(View.INVISIBLE);
			     btnPause.setVisibility(View.VISIBLE);
				 animateControls();
				 } else {
				 if(mIsVideoReadyToBePlayed) {
					 btnPlay.setVisibility(View.VISIBLE);
				     btnPause.setVisibility(View.INVISIBLE);
				 }
			 }
			}
		 }
	 }
	 
	 /**
	  * Acts only while playing: clears animations and hides every control layer at once, with no
	  * fade.
	  */
	 public void hideControls() {
		 if(isAdded()) {
		 if(mMediaPlayer != null) {
			 if(mMediaPlayer.isPlaying()) {
				 layPlaybackControls.clearAnimation();
				 layFooter.clearAnimation();
				 if(isAdded()) {
				 ((PostActivity) getActivity()).layHeader.clearAnimation();
					if(!mPostId.equals(mParentId)) {
						((PostActivity) getActivity()).imgPreview.clearAnimation();
						((PostActivity) getActivity()).btnPreview.clearAnimation();
					} else {
						((PostActivity) getActivity()).imgPreview.setVisibility(View.INVISIBLE);
						((PostActivity) getActivity()).btnPreview.setVisibility(View.INVISIBLE);
					}
				 }
				 layPlaybackControls.setVisibility(View.INVISIBLE);
				 btnPlay.setVisibility(View.INVISIBLE);
			     btnPause.setVisibility(View.INVISIBLE);
				 if( ((PostActivity) getActivity()).hasPrevious()) 
					 btnBack.setVisibility(View.VISIBLE);
				 else 
					 btnBack.setVisibility(View.INVISIBLE);
				 if( ((PostActivity) getActivity()).hasNext()) 
					 btnNext.setVisibility(View.VISIBLE);
				 else
					 btnNext.setVisibility(View.INVISIBLE);
				 layFooter.setVisibility(View.INVISIBLE);
				 if(isAdded()) {
				 ((PostActivity) getActivity()).layHeader.setVisibility(View.INVISIBLE);
				 ((PostActivity) getActivity()).imgPreview.setVisibility(View.INVISIBLE);
				 ((PostActivity) getActivity()).btnPreview.setVisibility(View.INVISIBLE);
				 }
				if(!mMediaPlayer.isPlaying())
					mMediaPlayer.start();
				 }
			 }
		 }
	}
	  
	 /**
	  * Clears running animations, then fades every control layer over 1 s with one shared
	  * AlphaAnimation and sets each to GONE at the end; preview views are touched only for
	  * replies.
	  */
	 private Runnable mFadeOut = new Runnable() {
		   public void run() {
 
			   layPlaybackControls.clearAnimation();
			   layFooter.clearAnimation();
			   if(isAdded()) {
			   ((PostActivity) getActivity()).layHeader.clearAnimation();
				if(!mPostId.equals(mParentId)) {
					((PostActivity) getActivity()).imgPreview.clearAnimation();
					((PostActivity) getActivity()).btnPreview.clearAnimation();
				} else {
					((PostActivity) getActivity()).imgPreview.setVisibility(View.INVISIBLE);
					((PostActivity) getActivity()).btnPreview.setVisibility(View.INVISIBLE);
				}
			   }
			   layPlaybackControls.forceLayout();
			   layFooter.forceLayout();
			   if(isAdded()) {
			   ((PostActivity) getActivity()).layHeader.forceLayout();
				if(!mPostId.equals(mParentId)) {
					((PostActivity) getActivity()).imgPreview.forceLayout();
					((PostActivity) getActivity()).btnPreview.forceLayout();
				} else {
					((PostActivity) getActivity()).imgPreview.setVisibility(View.INVISIBLE);
					((PostActivity) getActivity()).btnPreview.setVisibility(View.INVISIBLE);
				}
			   }
			   
			 Animation fadeOut = new AlphaAnimation(1, 0);
		     fadeOut.setDuration(1000); 
		     fadeOut.setAnimationListener(new AnimationListener()
		     {
		         public void onAnimationEnd(Animation animation)
		         {   
		        	 layPlaybackControls.setVisibility(View.GONE);
				     layFooter.setVisibility(View.GONE);
				     if(isAdded()) {
				     ((PostActivity) getActivity()).layHeader.setVisibility(View.GONE);
						if(!mPostId.equals(mParentId)) {
							((PostActivity) getActivity()).imgPreview.setVisibility(View.GONE);
							((PostActivity) getActivity()).btnPreview.setVisibility(View.GONE);
						} else {
							((PostActivity) getActivity()).imgPreview.setVisibility(View.INVISIBLE);
							((PostActivity) getActivity()).btnPreview.setVisibility(View.INVISIBLE);
						}
				     }
		         }
		         public void onAnimationRepeat(Animation animation) {}
		         public void onAnimationStart(Animation animation) {}
		     });
		        
		     layPlaybackControls.startAnimation(fadeOut);
		     layFooter.startAnimation(fadeOut);
		     if(isAdded()) {
		     ((PostActivity) getActivity()).layHeader.startAnimation(fadeOut);
			 if(!mPostId.equals(mParentId)) {
				 ((PostActivity) getActivity()).imgPreview.startAnimation(fadeOut);
				 ((PostActivity) getActivity()).btnPreview.startAnimation(fadeOut);
			 } else {
					((PostActivity) getActivity()).imgPreview.setVisibility(View.INVISIBLE);
					((PostActivity) getActivity()).btnPreview.setVisibility(View.INVISIBLE);
			 }
		     }
		 }
	 };
		
	 /**
	  * Only a touch seeks and re-shows the controls; the progress thread's own updates arrive with
	  * fromTouch false and are ignored.
	  */
	 @Override
	 public void onProgressChanged(SeekBar sb, int progress, boolean fromTouch) {
		 if(isAdded()) { 
		 if(mMediaPlayer != null) {
			 if(fromTouch)
				 showControls();
		 }
		 }
		 if(isAdded()) { 
		 if (mMediaPlayer != null && fromTouch) {
		 	mMediaPlayer.seekTo(progress);
		 	mSeekbar.setProgress(progress);
		 }
		 }
	}

	 @Override
	 public void onStartTrackingTouch(SeekBar sb) {}

	 @Override
	 public void onStopTrackingTouch(SeekBar sb) {}
	 
	 /**
	  * Case-insensitive linear search that stops at the first match by jumping the index to the
	  * end. An empty list returns false; a null value throws once the list has an entry.
	  */
	 @SuppressLint("DefaultLocale")
	 public boolean inArray(String value, ArrayList<String> array) {
		 boolean result = false;
		 int i = 0;
		 while(i < array.size()) {
			 if(value.toUpperCase().equals(array.get(i).toUpperCase()))
				 result = true;
			 if(result) i = array.size();
			 else i++;
		 }
		 return result;
	 }
	 
	 // Hides the account password in request URLs written to the log
	 private String maskPassword(String url) {
		 // Without a stored password the URL is returned unchanged; otherwise every occurrence of
		 // the password is replaced.
		 if(url == null || mAccountPass == null || mAccountPass.length() == 0)
			 return url;
		 return url.replace(mAccountPass, "***");
	 }
	 
	 /**
	  * Opens the video URL in the background to read its rotation and size, then applies them on
	  * the main thread and calls populatePost.
	  */
	 class MetadataFetcher extends AsyncTask<String, String, Void> {
			
			final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
			String url;
			
			public MetadataFetcher(String url) {
				this.url = url;
			}
						
			@Override
			protected Void doInBackground(String... params) {
				try {
					Log.e(TAG, "Metadata Fetch for " + url);
					// An empty header map is passed, so the request carries no extra headers.
					mediaMetadataRetriever.setDataSource(url, new HashMap<String, String>());
				}
				catch (Exception e) { 
					Log.e(TAG, "Error " + e.toString() );
				}
				return null;
			}
		
			@Override
			@SuppressLint("InlinedApi")
			protected void onPostExecute(Void v) {
				if(isAdded()) {
				try {
					// The post's rotation is the default; from API 17 a non-empty rotation in the
					// metadata replaces it.
					if(!mPost.getRotation().equals("0"))
						mVideoRotation = Integer.parseInt(mPost.getRotation());
					else
						mVideoRotation = 0;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
					if(!mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION).isEmpty() && mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) != null)
						mVideoRotation = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
					if(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) != null)
						mVideoWidth = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
					if(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) != null)
						mVideoHeight = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
					
					Log.e(TAG, "Metadata Retrieved " + mVideoWidth + "x" + mVideoHeight + " <" + mVideoRotation);
				} catch (Exception e) {
					Log.e(TAG, "MetadataFetcher Error parsing data " + e.toString());
					e.printStackTrace(); 
				}
				// Runs even when reading metadata failed, so playback still starts and fitVideo
				// falls back to the player's size.
				populatePost();
				}
			}
		}
	 
	 /**
	  * Loads the post by id, or by encoded vanity when there is no id, and copies the JSON fields
	  * into mPost.
	  */
	 class PostFetcher extends AsyncTask<String, String, Void> {
			
        InputStream is = null;
        String result = ""; 
        String mApiBase;
        
        public PostFetcher(String base) {
        	mApiBase = base;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
        	// The path is the base, account name, password and "/post/", then the id or "v/" and
        	// the encoded vanity; with neither set it ends at "/post/".
        	String api_call = mApiBase + mAccountId + "/" + mAccountPass + "/post/";
        	if(mPostId != null)
        		api_call = api_call + mPostId;
        	else if(mVanity != null)
        		api_call = api_call + "v/" + Uri.encode(mVanity);
	        Log.e(TAG, "API Call  " + maskPassword(api_call));
	        HttpClient httpClient = new DefaultHttpClient();
	        HttpGet httpGet = new HttpGet(api_call);
	        try {
	            HttpResponse httpResponse = httpClient.execute(httpGet);
	            HttpEntity httpEntity = httpResponse.getEntity();
	            is = httpEntity.getContent();
	        } catch (Exception e1) { 
	            Log.e(TAG, "Error in http connection "+e1.toString());
	        }
	        // A failed connection leaves the stream null, so this read fails too and result stays
	        // empty; the JSON parse in onPostExecute then throws and is logged.
	        try {
	            BufferedReader br = new BufferedReader(new InputStreamReader(is));
	            StringBuilder sb = new StringBuilder();
	            String line = null;
	            while ((line = br.readLine()) != null) { 
	                sb.append(line + "\n");
	            }
	            is.close();
	            result = sb.toString();
	        } catch (Exception e1) {
	            Log.e(TAG, "Error converting result " + e1.toString());
	        }
	        return null;
		}

        @Override
        protected void onPostExecute(Void v) {
        	if(isAdded()) {
	        try {
	            JSONObject jsonData;
	            // Expects an object whose "post" array holds the post first; any other element is
	            // ignored.
	            JSONObject jsonResponse = new JSONObject(result);
	            JSONArray json = jsonResponse.getJSONArray("post");
	            String dId = null;
	            String dParent = null;
	            String dPreview = null;
	            String dUrl = null;
	            String dDuration = null;
	            String dRotation = "0";
	            String dG360 = null;
	            String dG480 = null;
	            String dG720 = null;
	            String dG1080 = null;
	            String dHls = null;
	            String dDateAdded = null;
	            String dUserId = null;
	            String dDateAddedTimestamp = null;
	            String dDateModifiedTimestamp = null;
	            String dServerTimestamp = null;
	            String dUps = null;
	            String dUpped = null;
	            String dReposts = null;
	            String dReposted = null;
	            String dComments = null;
	            String dCommented = null; 
	            String dTarget = null;
	    	    String dVanity = null;
	    	    String dViews = null;
	    	    String dIndex = null;
	    	    String dSynopsis = null;
	    	    String dTranscript = null;
	    	    String dRepost = null;
	    	    String dHub = null;
	            if(json != null) {
	                jsonData = json.getJSONObject(0);
	                dId = jsonData.getString("id");
	                dParent = jsonData.getString("parent");
	                // Preview and video paths come without a scheme, so the http prefix resource
	                // is prepended.
	                dPreview = getString(R.string.prefix_http) + jsonData.getString("preview");
	                dUrl = getString(R.string.prefix_http) + jsonData.getString("url");
	                dDuration = jsonData.getString("duration");
	                // Rotation is optional and keeps "0" when missing.
	                if (jsonData.has("rotation"))
                    dRotation = jsonData.getString("rotation");
                    dG360 = jsonData.getString("g360");
	                dG480 = jsonData.getString("g480");
	                dG720 = jsonData.getString("g720");
	                dG1080 = jsonData.getString("g1080");
	                dHls = jsonData.getString("hls");
	                dDateAdded = jsonData.getString("added");
	                dUserId = jsonData.getString("user");
	                dDateAddedTimestamp = jsonData.getString("addedtimestamp");
	                dDateModifiedTimestamp = jsonData.getString("modifiedtimestamp");
	                dServerTimestamp = jsonData.getString("servertimestamp");
	                dUps = jsonData.getString("ups");	                      
	                dUpped = jsonData.getString("upped");
	                dReposts = jsonData.getString("reposts");	                      
	                dReposted = jsonData.getString("reposted");
	                dComments = jsonData.getString("comments");
	                dCommented = jsonData.getString("commented");
	                dTarget = jsonData.getString("target");
	                dVanity = jsonData.getString("vanity");
	                dViews = jsonData.getString("views");
	                dIndex = jsonData.getString("index");
	                dSynopsis = jsonData.getString("synopsis");
	                dTranscript = jsonData.getString("transcript");
	                dRepost = jsonData.getString("repost");
	                dHub = jsonData.getString("hub");
	                    
	                mPost.setId(dId);
	                mPost.setPreview(dPreview);
	                mPost.setUrl(dUrl);
	                mPost.setDuration(dDuration);
	                mPost.setDateAdded(dDateAdded);
	                mPost.setUserId(dUserId);
	                mPost.setRotation(dRotation);
	                if(dParent != "null")
		                mPost.setParentId(dParent);
	                if(dG360 != "null")
	                	mPost.setG360(getString(R.string.prefix_http) + dG360);
	                if(dG480 != "null")
	                	mPost.setG480(getString(R.string.prefix_http) + dG480);
	                if(dG720 != "null")
	                	mPost.setG720(getString(R.string.prefix_http) + dG720);
	                if(dG1080 != "null")
	                	mPost.setG1080(getString(R.string.prefix_http) + dG1080);
	                if(dHls != "null")
	                	mPost.setHls(getString(R.string.prefix_http) + dHls);
	                mPost.setDateAddedTimestamp(dDateAddedTimestamp);
	                mPost.setDateModifiedTimestamp(dDateModifiedTimestamp);
	                mPost.setServerTimestamp(dServerTimestamp);
	                if(dUps != "null")
	                	mPost.setUps(Integer.parseInt(dUps));
	                else
	                	mPost.setUps(0);
	                if(dUpped != "null")
	                	mPost.setUpped(Integer.parseInt(dUpped));
	                else
	                	mPost.setUpped(0);
	                if(dReposts != "null")
	                	mPost.setReposts(Integer.parseInt(dReposts));
	                else
	                	mPost.setReposts(0);
	                if(dReposted != "null")
	                	mPost.setReposted(Integer.parseInt(dReposted));
	                else
	                	mPost.setReposted(0);
	                if(dComments != "null")
	                	mPost.setComments(Integer.parseInt(dComments));
	                else
	                	mPost.setComments(0);
	                if(dCommented != "null")
	                	mPost.setCommented(Integer.parseInt(dCommented));
	                else
	                	mPost.setCommented(0);
	                mPost.setTarget(dTarget);
	                mPost.setVanity(dVanity);
	                // The view count must be numeric; a parse failure here stops the copy and is
	                // caught below.
	                mPost.setViews(Integer.parseInt(dViews));
	                mPost.setIndex(dIndex);
	                if(dSynopsis != "null")
	                	mPost.setSynopsis(dSynopsis);
	                if(dTranscript != "null")
	                	mPost.setTranscript(dTranscript);
	                if(dRepost != "null")
	                	mPost.setRepost(dRepost);
	                if(dHub != "null")
	                	mPost.setHub(dHub);
	          }
	            
	            // The author is fetched only once, while mUser still has an empty id.
	            if(mUser.getId().equals("")) {
	                new UserFetcher(getActivity().getString(R.string.api2_base), mPost.getUserId()).execute();
	            }
	            
	            // Metadata is read only before the first prepare; later refreshes apply the new
	            // counters directly without restarting playback.
	            if(!mIsVideoReadyToBePlayed) {
                	new MetadataFetcher(mPost.getUrl()).execute();
                } else {
		            populatePost();
                }
	        } catch (Exception e) {
	            Log.e(TAG, "PostFetcher Error parsing data " + e.toString());
	            e.printStackTrace();
	        } 		
	     }
	   }		
	 }
	 
	 /**
	  * Loads the author's profile, using the contact path with credentials when logged in and the
	  * public "u/" path otherwise; both end in "i/" and the user id.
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

         @Override
         protected Void doInBackground(Integer... params) {
         	String api_call = mApiBase;
         	if (mAccountId != null && mAccountPass != null) 
         		api_call = api_call + mAccountId + "/" + mAccountPass + "/contact/";
         	else
         		api_call = api_call + "u/";
         	api_call = api_call + "i/" + mUserId;
 	        Log.e(TAG, "API Call  " + maskPassword(api_call));
 	        HttpClient httpClient = new DefaultHttpClient();
 	        HttpGet httpGet = new HttpGet(api_call);
 	        try {
 	            HttpResponse httpResponse = httpClient.execute(httpGet);
 	            HttpEntity httpEntity = httpResponse.getEntity();
 	            is = httpEntity.getContent();
 	        } catch (Exception e1) { 
 	            Log.e(TAG, "Error in http connection "+e1.toString());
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
 	        } catch (Exception e1) {
 	            Log.e(TAG, "Error converting result " + e1.toString());
 	            e1.printStackTrace();
 	        }
 	        return null;
 		}

         @Override
         protected void onPostExecute(Void v) {
         	if(isAdded()) {
 	        try {
 	            JSONObject jsonData;
 	            JSONObject jsonResponse = new JSONObject(result);
 	            String jsonTag;
 	            // The response key follows the path used: "contact" with credentials, "user"
 	            // without.
 	            if (mAccountId != null && mAccountPass != null) 
 	            	jsonTag = "contact";
 	            else
 	            	jsonTag = "user";
 	            JSONObject json = jsonResponse.getJSONObject(jsonTag);
 	            String dId = null;
 	            String dName = null;
 	            String dFirstName = null;
 	            String dLastName = null;
 	            String dEmail = null;
 	            String dAvatar = null;
 	            String dVanity = null;
 	            String dFollowing = null;
 	            String dCountPosts = null;
 	            String dCountFollowing = null;
 	            String dCountFollowers = null;
 	            if(json != null) {
 	                jsonData = json;
 	                dId = jsonData.getString("id");
	                dName = jsonData.getString("name");
	                dFirstName = jsonData.getString("firstname");
	                dLastName = jsonData.getString("lastname");
	                // Email and following are optional fields and stay null when missing, leaving
	                // the User defaults.
	                if(jsonData.has("email"))
	                dEmail = jsonData.getString("email");
	                dAvatar = getActivity().getString(R.string.prefix_http) + jsonData.getString("avatar");
	                dVanity = jsonData.getString("vanity");
	                if(jsonData.has("following"))
	                dFollowing = jsonData.getString("following");
	                dCountPosts = jsonData.getString("count_posts");
	                dCountFollowing = jsonData.getString("count_following");
	                dCountFollowers= jsonData.getString("count_followers");
 	                    
	                // Fields that are the string "null" are skipped so the new User keeps its
	                // defaults.
	                mUser = new User();
	                mUser.setId(dId);
	                if(!dName.equals("null")) 
	                mUser.setName(dName);
	                if(!dFirstName.equals("null")) 
	                mUser.setFirstName(dFirstName);
	                if(!dLastName.equals("null")) 
	                mUser.setLastName(dLastName);
	                if(dEmail != null) 
	                mUser.setEmail(dEmail);
	                // The server's default avatar is not stored, so the avatar stays empty and
	                // populateUser loads no image.
	                if(!dAvatar.equals(getActivity().getString(R.string.prefix_http) + getActivity().getString(R.string.default_avatar))) 
	                mUser.setAvatar(dAvatar);
	                mUser.setVanity(dVanity);
	                if(dFollowing != null) 
	                mUser.setFollowing(dFollowing);
	                if(!dCountPosts.equals("null")) 
	                mUser.setCountPosts(Integer.parseInt(dCountPosts));
	                else 
	                mUser.setCountPosts(0);
	                if(!dCountFollowing.equals("null")) 
	                mUser.setCountFollowing(Integer.parseInt(dCountFollowing));
	                else 
	                mUser.setCountFollowing(0);
	                if(!dCountFollowers.equals("null")) 
	                mUser.setCountFollowers(Integer.parseInt(dCountFollowers));
	                else 
	                mUser.setCountFollowers(0);
	          }
 	            populateUser();
 	        } catch (Exception e) {
 	            Log.e(TAG, "UserFetcher Error parsing data " + e.toString());
 	            e.printStackTrace();
 	        }
         	} 		
 	     }
 	   }		
	 
	  /**
	   * Rates the post up: the star is disabled during the request, re-enabled afterwards, and the
	   * post is refreshed on success.
	   */
	  class PostRateUp extends AsyncTask<String, String, Void> {
			
		   	private InputStream is = null;
		   	private String result = ""; 
		   	private String baseApiUrl;
		   	private Boolean success = false;
		   	
	        public PostRateUp(String base) {
	        	baseApiUrl = base;
	        }

	        @Override
	        protected void onPreExecute() {
	        	disableLike();
	        }

	        @Override
	        protected Void doInBackground(String... params) {   	
	        	// The path is the rate base, "up/", the post id, the account name and the
	        	// password.
	        	String url_select = (baseApiUrl + "up/" + mPost.getId() + "/" + mAccountId + "/" + mAccountPass);
	        	HttpClient httpClient = new DefaultHttpClient();
	        	HttpGet httpGet = new HttpGet(url_select);
	        	try {
	        		Log.e(TAG, "RateUp " + maskPassword(url_select));
	        		HttpResponse response = httpClient.execute(httpGet);
	        		if (response != null) {
	        			Log.e(TAG, "Request sent");
	        			// Success means a response arrived and its body was read, whatever its
	        			// HTTP status.
	        			success = true;
	        			InputStream is = response.getEntity().getContent();
	        			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	        			StringBuilder sb = new StringBuilder();
	        			String line = null;
	        			try {
	        				while ((line = reader.readLine()) != null) {
	        					sb.append(line + "\n");
	        				} 
	        			} catch (IOException e1) {
	        				e1.printStackTrace();
	        				success = false;
	        			} finally {
	        				try {
	        					is.close();
	        				} catch (IOException e1) {
	        					e1.printStackTrace();
	        					success = false;
	        				}
	        			}
	        			result = sb.toString();
	        			Log.e(TAG, "Server Response " + result);
	        		}
	        	} catch(IOException e) {
	        		Log.e(TAG, "Server Error " + e.getMessage());
	        		success = false;
	        	}
	        	return null;
	        }

	        @Override
	        protected void onPostExecute(Void v) {
	        	if(isAdded()) {
	        		enableLike();
	        		if(success)
	        			refresh();
	        	}
	        }
	  }
	  
	  /**
	   * Removes this account's rating; it is not wrapped by disableLike, so only refresh follows
	   * on success.
	   */
	  class PostUnRate extends AsyncTask<String, String, Void> {
			
		   	private InputStream is = null;
		   	private String result = ""; 
		   	private String baseApiUrl;
		   	private Boolean success = false;
		   	
	        public PostUnRate(String base) {
	        	baseApiUrl = base;
	        }

	        @Override
	        protected Void doInBackground(String... params) {   	
	        	// No direction segment: the unrate base is followed directly by the post id,
	        	// account name and password.
	        	String url_select = (baseApiUrl + mPost.getId() + "/" + mAccountId + "/" + mAccountPass);
	        	HttpClient httpClient = new DefaultHttpClient();
	        	HttpGet httpGet = new HttpGet(url_select);
	        	try {
	        		Log.e(TAG, "UnRate " + maskPassword(url_select));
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
	        			} catch (IOException e1) {
	        				e1.printStackTrace();
	        				success = false;
	        			} finally {
	        				try {
	        					is.close();
	        				} catch (IOException e1) {
	        					e1.printStackTrace();
	        					success = false;
	        				}
	        			}
	        			result = sb.toString();
	        			Log.e(TAG, "Server Response " + result);
	        		}
	        	} catch(IOException e) {
	        		Log.e(TAG, "Server Error " + e.getMessage());
	        		success = false;
	        	}
	        	return null;
	        }

	        @Override
	        protected void onPostExecute(Void v) {
	        	if(isAdded() && success)
        			refresh();
	        }
	  }
	  
	  /**
	   * Same flow as PostRateUp with "down/" in the path.
	   */
	  class PostRateDown extends AsyncTask<String, String, Void> {
			
		   	private InputStream is = null;
		   	private String result = ""; 
		   	private String baseApiUrl;
		   	private Boolean success = false;
		   	
	        public PostRateDown(String base) {
	        	baseApiUrl = base;
	        }

	        @Override
	        protected void onPreExecute() {
	        	disableLike();
	        }

	        @Override
	        protected Void doInBackground(String... params) {   	
	        	String url_select = (baseApiUrl + "down/" + mPost.getId() + "/" + mAccountId + "/" + mAccountPass);
	        	HttpClient httpClient = new DefaultHttpClient();
	        	HttpGet httpGet = new HttpGet(url_select);
	        	try {
	        		Log.e(TAG, "RateDown " + maskPassword(url_select));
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
	        			} catch (IOException e1) {
	        				e1.printStackTrace();
	        				success = false;
	        			} finally {
	        				try {
	        					is.close();
	        				} catch (IOException e1) {
	        					e1.printStackTrace();
	        					success = false;
	        				}
	        			}
	        			result = sb.toString();
	        			Log.e(TAG, "Server Response " + result);
	        		}
	        	} catch(IOException e) {
	        		Log.e(TAG, "Server Error " + e.getMessage());
	        		success = false;
	        	}
	        	return null;
	        }

	        @Override
	        protected void onPostExecute(Void v) {
	        	if(isAdded()) {
	        		enableLike();
	        		if(success)
	        			refresh();
	        	}
	        }
	  }
	  
	  /**
	   * Reports a view of this post and shows the view count the server returns.
	   */
	  class PostViewFlags extends AsyncTask<String, String, Void> {
			
        InputStream is = null;
        String result = ""; 
       	String baseApiUrl;
        
        public PostViewFlags(String base) {
        	baseApiUrl = base;
        }

        @Override
        protected Void doInBackground(String... params) {
        	// The path uses mPostId and ends in "/view", under the same account and password
        	// prefix as PostFetcher.
        	String url_select = (baseApiUrl + mAccountId + "/" + mAccountPass + "/post/" + mPostId + "/view");
	        Log.e(TAG, "API Call  " + maskPassword(url_select));
	        HttpClient httpClient = new DefaultHttpClient();
	        HttpGet httpGet = new HttpGet(url_select);
	        try {
	            HttpResponse httpResponse = httpClient.execute(httpGet);
	            HttpEntity httpEntity = httpResponse.getEntity();
	            is = httpEntity.getContent();
	        } catch (Exception e1) { 
	            Log.e(TAG, "Error in http connection "+e1.toString());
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
	        } catch (Exception e1) {
	            Log.e(TAG, "Error converting result " + e1.toString());
	        }
	        return null;
		}

        @Override
        protected void onPostExecute(Void v) {
        	if (isAdded()) {
	        try {
	            JSONObject jsonResponse = new JSONObject(result);
	            // Reads "views" from the first element of the "post" array and updates the label;
	            // any parse error is logged.
	            JSONArray json = jsonResponse.getJSONArray("post");
	            JSONObject jsonData;
	            String dViews = null;
	            if(json != null) {
	                jsonData = json.getJSONObject(0);
	                dViews = jsonData.getString("views");
	                mPost.setViews(Integer.parseInt(dViews));
	                updateViewFlags();
	          }
	        } catch (Exception e) {
	            Log.e(TAG, "PostViewFlags Error parsing data " + e.toString());
	            e.printStackTrace();
	        }
        	}
	     }		
	 }
}
