/*
 * Plays a post thread (a root post and its reply posts) in a full-screen activity and runs the
 * account actions on it. onCreate reads the first synced account, the intent extras or the second
 * path segment of a VIEW link, then starts ParentPostFetcher. If the fetched post has a parent, it
 * is stored as mPost and the fetch repeats for the parent. The root then becomes mParentPost and
 * loadPost runs: it shows the preview and hub cover, pages replies into mPosts, fetches the owner
 * and plays through a new PostFragment. Navigation moves mPostId along the queue root, mPosts[0],
 * mPosts[1] and so on. Every AsyncTask's onPostExecute writes shared activity fields on the main
 * thread.
 */
package co.dravilor.app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import co.dravilor.app.Hub;
import co.dravilor.app.Post;
import co.dravilor.app.R;
import co.dravilor.app.User;
import co.dravilor.app.widget.CircleImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class PostActivity extends Activity {	
	private static final String TAG = "PostActivity";
	/**
	 * onCreate reads EXTRA_POST, EXTRA_VIDEO, EXTRA_TARGET and EXTRA_PARENT as string extras; a
	 * key that is absent leaves its field untouched.
	 */
	public static final String EXTRA_POST = "extra_post";
	public static final String EXTRA_PROFILE = "extra_profile";
	public static final String EXTRA_VIDEO = "extra_video";
	public static final String EXTRA_TARGET = "extra_target";
	public static final String EXTRA_PARENT = "extra_parent";
	public static final String EXTRA_SUBSTREAM = "extra_substream";
		
	/**
	 * Replaced by each playPost call and null until the first one; refresh and PostRepost call
	 * into it, and refresh checks for null first.
	 */
	public PostFragment mCurrentFragment;
	
	/**
	 * Id of the post chosen for play. Navigation compares it with mParentId and with the ids in
	 * mPosts to find the current queue position, so it must be non-null before any of those
	 * methods run.
	 */
	public String mPostId;
	public String mVanity;
	/**
	 * Once ParentPostFetcher has resolved the root, this holds the root's id; the queue treats
	 * that id as the slot before mPosts[0].
	 */
	public String mParentId;
	/**
	 * Filled only when the requested post turns out to be a reply; onResume, share and delete read
	 * it.
	 */
	public Post mPost = new Post();
	/**
	 * Starts as an empty Post so click handlers can read it before the fetch; it is replaced by a
	 * new object once the root arrives.
	 */
	public Post mParentPost = new Post();
	/**
	 * Replaced by UserFetcher; viewParticipants compares its email with the account name.
	 */
	public User mPostOwner = new User();
	/**
	 * Filled field by field by FetchHub; loadPost and populateHubData read its avatar.
	 */
	public Hub mHub = new Hub();
	public String mUrl;
	public String mTarget;
	/**
	 * Toggled by the autoplay button; within this class it is only flipped, along with the button
	 * icon.
	 */
	public boolean mAutoplay = true;
	/**
	 * Reply posts in the order the server returns them, appended page by page by PostFetcher.
	 * Nothing here clears it or removes duplicates.
	 */
	public ArrayList<Post> mPosts = new ArrayList<Post>();
	
	/**
	 * One-based page number sent to the replies API; PostFetcher increments it after each parsed
	 * page.
	 */
	private int mCurrentPage = 1;
	private int mItemsPerPage = 10;
	/**
	 * First account of the sync type, or null when none exists; in that case mAccountId and
	 * mAccountPass stay null too, and UserFetcher switches to its public URL.
	 */
	private Account mAccount;
	private String mAccountId;
	private String mAccountPass;
	
	public ImageView imgPreview, btnPreview, btnAutoplay;
	public RelativeLayout layHeader, layGroupCover;
	public ImageView btnCover;
	public CircleImageView imgCover;
		
	/**
	 * Preview images get a separate error drawable; hub covers use one drawable for the loading,
	 * empty and failed states.
	 */
	private DisplayImageOptions mPreviewDisplayOptions;
	private DisplayImageOptions mGroupAvatarDisplayOptions;
	protected ImageLoader mImageLoader = ImageLoader.getInstance();
	
	/**
	 * Shared by the delete and leave flows; each show call overwrites it and the hide methods
	 * dismiss whichever is current.
	 */
	private ProgressDialog mProgressDialog;
	
	/**
	 * Set in onPause so onResume can tell a return from the background apart from the first resume
	 * after onCreate.
	 */
	private boolean mPaused = false;
	
	@Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
	
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      // Only the first account of the type is used; its name is the account id and its stored
      // password goes into the API URLs.
      if(AccountManager.get(PostActivity.this).getAccountsByType("co.dravilor.app.sync").length > 0){
  		mAccount = AccountManager.get(PostActivity.this).getAccountsByType("co.dravilor.app.sync")[0];
  		mAccountId = mAccount.name;
  		mAccountPass = AccountManager.get(PostActivity.this).getPassword(mAccount);
  	  }
  		
  	  // Keeps the screen on and hides the status bar while this activity is in front.
  	  getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  	  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
  	  // Hides the action bar entirely, and clears its title, logo and home button as well.
  	  ActionBar actionBar = getActionBar();
   	  actionBar.setDisplayShowTitleEnabled(false); 
   	  actionBar.setDisplayUseLogoEnabled(false); 
   	  actionBar.setHomeButtonEnabled(false); 
   	  actionBar.setTitle("");
   	  actionBar.hide();
   	  
   	  // Makes the hardware volume keys adjust the media stream while this activity is in front.
   	  PostActivity.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

      if(getIntent().hasExtra(EXTRA_POST)){
  		mPostId = getIntent().getStringExtra(EXTRA_POST);
  	  }
      if(getIntent().hasExtra(EXTRA_VIDEO)){
    	mUrl = getIntent().getStringExtra(EXTRA_VIDEO);
      }
      if(getIntent().hasExtra(EXTRA_TARGET)){
      	mTarget = getIntent().getStringExtra(EXTRA_TARGET);
      }
      if(getIntent().hasExtra(EXTRA_PARENT)){
        mParentId = getIntent().getStringExtra(EXTRA_PARENT);
      }
      
      // Deep links carry a vanity name as the second path segment; for a path /p/abc the segments
      // are [p, abc] and mVanity becomes abc. Shorter paths leave mVanity null.
      if(Intent.ACTION_VIEW.equals(getIntent().getAction())){
    	List<String> segments = getIntent().getData().getPathSegments();
        if (segments.size() > 1)
          mVanity = segments.get(1);
  	  }
      
      // Views and display options must exist before the fetch below, because its onPostExecute
      // calls loadPost, which writes to these views with these options.
      initImageLoader();
      initViews();
      
      // Starts the chain that resolves the root post; loadPost runs only after it succeeds.
      new ParentPostFetcher(getString(R.string.api5_base)).execute();
   }
   
   private void initImageLoader(){
       // Both option sets cache in memory and on disk, honour EXIF orientation, fade in over 300
       // ms and clear the view before each load.
       this.mPreviewDisplayOptions = new DisplayImageOptions.Builder()
   		.showImageOnLoading(R.drawable.im_default_preview)
		.showImageForEmptyUri(R.drawable.im_default_preview)
		.showImageOnFail(R.drawable.im_error_preview)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(300))
		.resetViewBeforeLoading(true)
		.build();
       this.mGroupAvatarDisplayOptions = new DisplayImageOptions.Builder()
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
   
   private void initViews() {
	   // The layout must be inflated before the findViewById calls below, or they return null.
	   setContentView(R.layout.activity_post);
   		
       imgPreview = (ImageView) findViewById(R.id.preview);
   	   btnPreview = (ImageView) findViewById(R.id.bt_preview);
   	   btnAutoplay = (ImageView) findViewById(R.id.autoplay);
   	   layHeader = (RelativeLayout) findViewById(R.id.header);
   	   layGroupCover = (RelativeLayout) findViewById(R.id.group_cover);
   	   imgCover = (CircleImageView) findViewById(R.id.cover);
   	   btnCover = (ImageView) findViewById(R.id.bt_cover);
   	   
   	   btnPreview.setOnClickListener(new View.OnClickListener(){
   			@Override
   			public void onClick(View v) {
   				// Switches play to the root: both its id and its url are copied before playPost
   				// builds the fragment.
   				if(mParentPost != null){
   					mPostId = mParentPost.getId();
   					mUrl = mParentPost.getUrl();
   					playPost();
   				}
   			}
   	   });
   	   
   	   btnAutoplay.setOnClickListener(new View.OnClickListener(){
			@Override
  			@SuppressLint("NewApi")
   			public void onClick(View v) {
   				// Each tap flips mAutoplay and shows the icon for the new state.
   				if(mAutoplay){
   					btnAutoplay.setImageResource(R.drawable.ic_preview_light);
   					mAutoplay = false;
   				}else{
   					btnAutoplay.setImageResource(R.drawable.ic_auto_light);
   					mAutoplay = true;
   				}
   			}
   	   });
   	   
   	   btnCover.setOnClickListener(new View.OnClickListener(){
 			@Override
  			public void onClick(View v) {
  				// Opens the hub members dialog only when the root belongs to a hub; the hub id is
  				// passed under the argument key id.
  				if(mParentPost != null && !mParentPost.getHub().equals("")){
  		 			FragmentManager fm = getFragmentManager();
  		 			HubContactsFragment dialog = new HubContactsFragment();
  		 			Bundle args = new Bundle();
  		 			args.putString("id", mParentPost.getHub());
  		 			dialog.setArguments(args);
  		 			dialog.show(fm, "hub_contacts");
  				}
  			}
  	   });
   }
   	
     
   @Override
   protected void onResume() {
       super.onResume();
       // The first resume after onCreate skips this, because mPaused is still false; later resumes
       // rebuild the fragment when mPost has a non-empty url.
       if(mPaused){
	       mPaused = false;
	       if(mPost != null && !mPost.getUrl().equals("")){
	    	   playPost();
	       }
       }
   }
   
   @Override
   protected void onPause() {
	   // The flag is set before super.onPause, so it is already true when any pause work runs.
	   mPaused = true;
       super.onPause();
   }
     
     
   /**
    * Called by ParentPostFetcher once mParentPost holds the root. It shows the preview and then
    * the hub cover, or starts FetchHub, which calls populateHubData when done. It starts the first
    * replies page and the owner fetch, then plays at once, so mPosts may still be empty when the
    * fragment first appears.
    */
   private void loadPost(){
	   Log.e(TAG, "Parent Post Loaded");

		mImageLoader.displayImage(mParentPost.getPreview(), imgPreview, mPreviewDisplayOptions);
		if(!mParentPost.getHub().equals("")){
			layGroupCover.setVisibility(View.VISIBLE);
			if(!mHub.avatar.equals("")){
				mImageLoader.displayImage(mHub.avatar, imgCover, mGroupAvatarDisplayOptions);
			}else{
				new FetchHub(getString(R.string.api5_base)).execute();
			}
		}else{
			layGroupCover.setVisibility(View.INVISIBLE);
		}

	    new PostFetcher(getString(R.string.api2_base)).execute();
	    new UserFetcher(getString(R.string.api2_base), mParentPost.getUserId()).execute();

	    playPost();
   }
   
   public void playPost(){
	   // Takes no arguments, so callers set mPostId (and mUrl where needed) first; each call
	   // builds a fresh PostFragment and replaces whatever is in R.id.container.
	   mCurrentFragment = new PostFragment();
	   FragmentTransaction t = this.getFragmentManager().beginTransaction();
	   t.replace(R.id.container, mCurrentFragment);
	   t.commit();
   }

   public void refresh(){
	   // Does nothing before the first playPost, since no fragment exists yet.
	   if(mCurrentFragment != null){
		   mCurrentFragment.refresh();
	   }
   }
   
   public void populateHubData(){
	   // Called by FetchHub after parsing; when the avatar is still empty, the placeholder from
	   // loadPost stays.
	   if(!mHub.avatar.equals("")){
		   mImageLoader.displayImage(mHub.avatar, imgCover, mGroupAvatarDisplayOptions);
	   }
   }
   
   // Keeps the account password out of logged request URLs
   private String hidePassword(String url){
	   if(mAccountPass == null || mAccountPass.equals("")){
		   return url;
	   }
	   return url.replace(mAccountPass, "***");
   }
   
   /**
    * True when the current post is the root or any loaded reply. PostFetcher uses it to stop
    * paging once the requested reply has been loaded. Example: mPostId 42, with mPosts holding ids
    * 40, 41, 42, gives true.
    */
   public boolean inQueue(){
	   if(mPostId.equals(mParentId)){
		   Log.e(TAG, "Post is in queue"); 
		   return true;
	   }else if(mPosts.size() > 0){
		   for(int i=0;i<mPosts.size();i++){
			   if(mPostId.equals(mPosts.get(i).getId())){
				 Log.e(TAG, "Post is in queue");  
			  	 return true; 
			   }
		   }
	   }
	  Log.e(TAG, "Post is NOT in queue"); 
	  return false;
   }
   
   /**
    * The loop does not break, so the last matching index wins. With three replies, index 1 gives 2
    * < 3, true; index 2 gives 3 < 3, false. At the root it is true only when at least one reply is
    * loaded; an id not found gives false.
    */
   public boolean hasNext(){
	   if(mPosts.size() > 0){
		   if(mPostId.equals(mParentId)){
			  return true; 
		   }else{
			   int mCurrentPosition = -1;
			   for(int i=0;i<mPosts.size();i++){
				   if(mPostId.equals(mPosts.get(i).getId())){
					  mCurrentPosition = i;
				   }
			   }
			  if(mCurrentPosition > -1){
				  mCurrentPosition++;
				  if(mCurrentPosition < mPosts.size()){
					  return true;
				  }
			  } 
		   }
	   }
	  return false;
   }
   
   /**
    * Only mPostId changes here. From the root it moves to mPosts[0]; otherwise it moves from the
    * last match at index i to i + 1 and does nothing at the end of the list.
    */
   public void playNext(){
	   if(mPosts.size() > 0){
		   if(mPostId.equals(mParentId)){
			  mPostId = mPosts.get(0).getId();
			  playPost();
		   }else{
			   int mCurrentPosition = -1;
			   for(int i=0;i<mPosts.size();i++){
				   if(mPostId.equals(mPosts.get(i).getId())){
					  mCurrentPosition = i;
				   }
			   }
			  if(mCurrentPosition > -1){
				  mCurrentPosition++;
				  if(mCurrentPosition < mPosts.size()){
					  mPostId = mPosts.get(mCurrentPosition).getId();
					  playPost();
				  }
			  } 
		   }
		   // Loads another page while the root reports more replies than are held. Example: 25
		   // comments and 10 loaded fetches page mCurrentPage. This check runs even when no move
		   // happened.
		   if(mParentPost.getComments() > mPosts.size()){
			   new PostFetcher(getString(R.string.api2_base)).execute();
		   }
	   }
   }
   
   /**
    * False at the root. True for any reply found, including index 0, because the post before
    * mPosts[0] is the root.
    */
   public boolean hasPrevious(){
	   if(mPosts.size() > 0){
		   if(mPostId.equals(mParentId)){
			  return false; 
		   }else{
			   int mCurrentPosition = -1;
			   for(int i=0;i<mPosts.size();i++){
				   if(mPostId.equals(mPosts.get(i).getId())){
					  mCurrentPosition = i;
				   }
			   }
			  if(mCurrentPosition > -1){
				  return true;
			  } 
		   }
	   }
	  return false;
   }
   
   /**
    * From index k it moves to k - 1; from index 0 it returns to the root, e.g. mPosts ids 40, 41
    * with mPostId 40 sets mPostId to mParentId. An id not found leaves everything unchanged.
    */
   public void playPrevious(){
	   if(mPosts.size() > 0){
		   if(mPostId.equals(mParentId)){
			  return; 
		   }else{
			   int mCurrentPosition = -1;
			   for(int i=0;i<mPosts.size();i++){
				   if(mPostId.equals(mPosts.get(i).getId())){
					  mCurrentPosition = i;
				   }
			   }
			  if(mCurrentPosition > -1){
				  mCurrentPosition--;
				  if(mCurrentPosition > -1){
					  mPostId = mPosts.get(mCurrentPosition).getId();
					  playPost();
				  }else{
					  mPostId = mParentId;
					  playPost();
				  }
			  } 
		   }
	   }

   }
   
   public void viewParticipants(){
	   // Does nothing until the root id is known. The owner flag is set only when the root owner's
	   // email equals the account name and the root target is direct.
	   if(mParentId != null){
		    FragmentManager fm = getFragmentManager();
		    PostContactsFragment dialog = new PostContactsFragment();
		    Bundle args = new Bundle();
		    args.putString("id", mParentId);
		    if(mPostOwner != null && mParentPost != null){
			    if(mPostOwner.getEmail().equals(mAccountId) && mParentPost.getTarget().equals("direct")){
				    args.putBoolean("owner", true);
			    }
		    }
		    dialog.setArguments(args);
		    dialog.show(fm, "post_contacts");
	   }
   }
   
   public void delete(){
	   // Confirmation comes first; yes shows the progress dialog and starts PostDelete, no just
	   // closes the dialog.
	   new AlertDialog.Builder(PostActivity.this)
	    .setIcon(R.drawable.ic_warning_red)
	    .setTitle(R.string.dialog_delete_title)
	    .setMessage(R.string.dialog_delete_message)
	    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	 showDeleting();
				 new PostDelete(getString(R.string.api_post_delete)).execute();
	        }
	    })
	    .setNegativeButton(R.string.no, null)
	    .show();
   }
   
   public void showDeleting() {
	    mProgressDialog = ProgressDialog.show(PostActivity.this, getString(R.string.dialog_deleting_title), getString(R.string.dialog_deleting_title));
   }
	    
   public void hideDeleting() {
	    // The null check covers a hide that comes before any show; the dialog is the one shared
	    // with leave.
	    if (mProgressDialog != null) {
	    	mProgressDialog.dismiss();
	    }
   }
   
   public void leave(){
	   // Confirmation comes first; yes shows the progress dialog and starts PostLeave, which
	   // finishes the activity when done.
	   new AlertDialog.Builder(PostActivity.this)
	    .setIcon(R.drawable.ic_warning_red)
	    .setTitle(R.string.dialog_leave_title)
	    .setMessage(R.string.dialog_leave_message)
	    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	showLeaving();
				new PostLeave(getString(R.string.api4_base)).execute();
	        }
	    })
	    .setNegativeButton(R.string.no, null)
	    .show();
   }
   
   public void showLeaving() {
	    mProgressDialog = ProgressDialog.show(PostActivity.this, getString(R.string.dialog_leaving_title), getString(R.string.dialog_leaving_title));
   }
	    
   public void hideLeaving() {
	    if (mProgressDialog != null) {
	    	mProgressDialog.dismiss();
	    }
   }
   
   public void repost(){
	  // Sharing your own root is allowed, but reposting it goes to share instead; other users'
	  // roots are reposted only when their target is public, and any other target shows the error
	  // dialog.
	  if(mParentPost.getUserEmail().equals(mAccountId)){
		  share();
	  }else{
	      if(mParentPost.getTarget().equals("public")){
	    	new PostRepost(getString(R.string.api5_base)).execute();
	      }else{
	    	new AlertDialog.Builder(PostActivity.this)
	 	    .setTitle(R.string.share_alert_error_title)
	 	    .setMessage(R.string.share_alert_error_message)
	 	    .setNeutralButton(R.string.ok, null)
	 	    .show();  
	      }
	   }
   }
   
   public void share(){
	   // Needs the owner name and vanity of mPost, not of the root, and a public root; if any of
	   // these fails, the same error dialog as repost is shown.
	   if(mPost.getUserName().equals("") || mPost.getVanity().equals("") || !mParentPost.getTarget().equals("public")){
		new AlertDialog.Builder(PostActivity.this)
	 	    .setTitle(R.string.share_alert_error_title)
	 	    .setMessage(R.string.share_alert_error_message)
	 	    .setNeutralButton(R.string.ok, null)
	 	    .show();  
	   }else{
		    // Sends plain text through the system chooser: share_post_url followed by the post
		    // vanity, with the owner name in the subject.
		    Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, mPost.getUserName() + " " + getString(R.string.share_post_message));
			i.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_post_url) + mPost.getVanity());
			startActivity(Intent.createChooser(i, getString(R.string.share_post_selector)));
			Log.e(TAG, "Share URL "+getString(R.string.share_post_url) + mPost.getVanity());
	   }
   }
   
   /**
    * Resolves the root post of the thread, which can take two rounds: a reply is fetched first,
    * then its parent.
    */
   class ParentPostFetcher extends AsyncTask<String, String, Void> { 
		
		InputStream is = null;
	    String result = "";
		String mApiBase;
		
		public ParentPostFetcher(String base) {
			mApiBase = base;
		}
			 
	    @Override
	    protected void onPreExecute(){
	        super.onPreExecute();
	    }
	
	    @Override
	    protected Void doInBackground(String... params) {
	    		          
	    	// The account id and password are path segments of the URL. The id is picked in the
	    	// order mParentId, mPostId, then the vanity under v/, encoded so that a b becomes
	    	// a%20b; with none of these the URL ends at post/.
	    	String apiCall = mApiBase+mAccountId+"/"+mAccountPass+"/post/";
	    	if(mParentId != null){
	    		apiCall = apiCall + mParentId;
	    	}else if(mPostId != null){
	    		apiCall = apiCall + mPostId;
	    	}else if(mVanity != null){
	    		apiCall = apiCall + "v/" + Uri.encode(mVanity);
	    	}
	    	Log.e(TAG, "API Call  " + hidePassword(apiCall));
	         
	        // Making HTTP request
	        HttpClient httpClient = new DefaultHttpClient();
	        HttpGet httpGet = new HttpGet(apiCall);
	        // On a connection failure is stays null. The next block then fails building the
	        // reader, which is caught and logged, so result stays empty and onPostExecute logs a
	        // parse error.
	        try {
	            HttpResponse httpResponse = httpClient.execute(httpGet);
	            HttpEntity httpEntity = httpResponse.getEntity();
	            is = httpEntity.getContent();           
	             
	        } catch (Exception e) {
	        	Log.e(TAG, "Error in http connection "+e.toString());
	        }
	        
	        try {
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	            StringBuilder sb = new StringBuilder();
	            String line;
	            // readLine strips line breaks, so one newline is put back after each line.
	            while ((line = reader.readLine()) != null) {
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
	    	try {
	            JSONObject jsonResponse = new JSONObject(result);	            	
	            JSONArray json = jsonResponse.getJSONArray("post");
	            if(json != null){
	            	// Only the first element of the post array is read; an empty array throws and
	            	// lands in the catch below.
	            	JSONObject jsonData = json.getJSONObject(0);
	            	String dId = jsonData.getString("id");
		    		// Preview and url arrive without a scheme, so prefix_http is put in front of
		    		// them.
		    		String dPreview = getString(R.string.prefix_http) + jsonData.getString("preview");
		    		String dUrl = getString(R.string.prefix_http) + jsonData.getString("url");
		    		String dDuration = jsonData.getString("duration");
		    		String dDateAdded = jsonData.getString("added");
		    		String dUserId = jsonData.getString("user");
		    		String dHub = jsonData.getString("hub");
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
		    		String dIndex = jsonData.getString("index");
		    		
		    		// A JSON null comes back from getString as the text null, so every optional
		    		// field is compared with that string.
		    		if(!dParent.equals("null")){
		    			Log.e(TAG, "Post is not Parent... Fetching Parent Post");
		    			// Reply branch. Example: a request for 42, whose parent is 7, sets mPostId
		    			// 42 and mParentId 7. Because the next fetch prefers mParentId, it asks
		    			// for post 7; that response has parent null and takes the root branch.
		    			mPostId=dId;
		    			mParentId=dParent;
		    			mPost = new Post();
		    			mPost.setId(dId);
			    		mPost.setPreview(dPreview);
			    		mPost.setUrl(dUrl);
			    		mPost.setDuration(dDuration);
			    		mPost.setDateAdded(dDateAdded);
			    		mPost.setUserId(dUserId);
			    		if(!dHub.equals("null")){
			    			mPost.setHub(dHub);
			    		}
			    		mPost.setDateAddedTimestamp(dDateAddedTimestamp);
			    		mPost.setDateModifiedTimestamp(dDateModifiedTimestamp);
			    		mPost.setServerTimestamp(dServerTimestamp);
			    		// A null counter becomes 0; non-numeric text makes parseInt throw, which
			    		// abandons the whole parse through the catch below.
			    		if(!dUps.equals("null")){
			    			mPost.setUps(Integer.parseInt(dUps));
			    		}else{
			    			mPost.setUps(0);
			    		}
			    		if(!dUpped.equals("null")){
			    			mPost.setUpped(Integer.parseInt(dUpped));
			    		}else{
			    			mPost.setUpped(0);
			    		}
			    		if(!dReposts.equals("null")){
			    			mPost.setReposts(Integer.parseInt(dReposts));
			    		}else{
			    			mPost.setReposts(0);
			    		}
			    		if(!dReposted.equals("null")){
			    			mPost.setReposted(Integer.parseInt(dReposted));
			    		}else{
			    			mPost.setReposted(0);
			    		}
			    		if(!dComments.equals("null")){
			    			mPost.setComments(Integer.parseInt(dComments));
			    		}else{
			    			mPost.setComments(0);
			    		}
			    		if(!dCommented.equals("null")){
			    			mPost.setCommented(Integer.parseInt(dCommented));
			    		}else{
			    			mPost.setCommented(0);
			    		}
			    		mPost.setTarget(dTarget);
			    		if(!dParent.equals("null")){
			    			mPost.setParentId(dParent);
			    		}
			    		mPost.setVanity(dVanity);
			    		if(!dViews.equals("null")){
			    			mPost.setViews(Integer.parseInt(dViews));
			    		}else{
			    			mPost.setViews(0);
			    		}
			    		mPost.setIndex(dIndex);
			    		
			    		// A new task is needed because each AsyncTask instance runs only once.
			    		new ParentPostFetcher(getString(R.string.api5_base)).execute();
		    		}else{
		    			Log.e(TAG, "Parent Post Fetched");
		    			// An id that is already set, from the extra or from the reply branch, is
		    			// kept so play starts at the requested post; otherwise the root itself
		    			// plays.
		    			if(mPostId == null){
		    				mPostId = dId;
		    			}
		    			mParentId = dId;
		    			mParentPost = new Post();
		    			mParentPost.setId(dId);
			    		mParentPost.setPreview(dPreview);
			    		mParentPost.setUrl(dUrl);
			    		mParentPost.setDuration(dDuration);
			    		mParentPost.setDateAdded(dDateAdded);
			    		mParentPost.setUserId(dUserId);
			    		if(!dHub.equals("null")){
			    			mParentPost.setHub(dHub);
			    		}
			    		mParentPost.setDateAddedTimestamp(dDateAddedTimestamp);
			    		mParentPost.setDateModifiedTimestamp(dDateModifiedTimestamp);
			    		mParentPost.setServerTimestamp(dServerTimestamp);
			    		if(!dUps.equals("null")){
			    			mParentPost.setUps(Integer.parseInt(dUps));
			    		}else{
			    			mParentPost.setUps(0);
			    		}
			    		if(!dUpped.equals("null")){
			    			mParentPost.setUpped(Integer.parseInt(dUpped));
			    		}else{
			    			mParentPost.setUpped(0);
			    		}
			    		if(!dReposts.equals("null")){
			    			mParentPost.setReposts(Integer.parseInt(dReposts));
			    		}else{
			    			mParentPost.setReposts(0);
			    		}
			    		if(!dReposted.equals("null")){
			    			mParentPost.setReposted(Integer.parseInt(dReposted));
			    		}else{
			    			mParentPost.setReposted(0);
			    		}
			    		if(!dComments.equals("null")){
			    			mParentPost.setComments(Integer.parseInt(dComments));
			    		}else{
			    			mParentPost.setComments(0);
			    		}
			    		if(!dCommented.equals("null")){
			    			mParentPost.setCommented(Integer.parseInt(dCommented));
			    		}else{
			    			mParentPost.setCommented(0);
			    		}
			    		mParentPost.setTarget(dTarget);
			    		if(!dParent.equals("null")){
			    			mParentPost.setParentId(dParent);
			    		}
			    		mParentPost.setVanity(dVanity);
			    		if(!dViews.equals("null")){
			    			mParentPost.setViews(Integer.parseInt(dViews));
			    		}else{
			    			mParentPost.setViews(0);
			    		}
			    		mParentPost.setIndex(dIndex);
			    		
			    		// The root is complete at this point, so loadPost can read its hub and
			    		// user id.
			    		loadPost();
		    		}
	            }
	    	} catch (Exception e) {
	           Log.e(TAG, "Error parsing data "+e.toString());
	    	}
	    }
   }
   
   /**
    * Fetches the root post's hub and fills mHub; nothing happens when the response has no hub key.
    */
   class FetchHub extends AsyncTask<String, String, Void> { 
		
		InputStream is = null;
	    String result = "";
		String mApiBase;
		
		public FetchHub(String base) {
			mApiBase = base;
		}
	
	    @Override
	    protected Void doInBackground(String... params) {
	    		          
	    	// The hub id comes from mParentPost, so this task must run after the root is fetched.
	    	String apiCall = mApiBase+mAccountId+"/"+mAccountPass+"/stream/hubs/"+mParentPost.getHub();
	    	Log.e(TAG, "API Call  " + hidePassword(apiCall));
	         
	        // Making HTTP request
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
	            String line;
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
	        try {
		            JSONObject jsonResponse = new JSONObject(result);
		            if(jsonResponse.has("hub")){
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
		        			
		        			mHub.id = dId;
			    			if(!dName.equals("null")){
		        				mHub.name = dName;
		        			}
			    			// A cover equal to prefix_http plus default_group_cover is ignored, so
			    			// the avatar stays as it was and the placeholder remains.
			    			if(!dCover.equals(getString(R.string.prefix_http)+getString(R.string.default_group_cover))){
			    				mHub.avatar = dCover;
				    		}
			    			if(!dVanity.equals("null")){
			    				mHub.vanity = dVanity;
			    			}
			    			if(!dAdded.equals("null")){
			    				mHub.added = dAdded;
			    			}
			    			if(!dAddedTimestamp.equals("null")){
			    				mHub.addedTimestamp = dAddedTimestamp;
			    			}
			    			if(!dModified.equals("null")){
			    				mHub.modified = dModified;
			    			}
			    			if(!dModifiedTimestamp.equals("null")){
			    				mHub.modifiedTimestamp = dModifiedTimestamp;
			    			}
			    			if(!dServerTimestamp.equals("null")){
			    				mHub.serverTimestamp = dServerTimestamp;
				    		}
			    			if(!dOwner.equals("null")){
				    			mHub.owner = dOwner;
				    		}
			    			// The owner User is built only when an owner id is known, whether from
			    			// this response or from an earlier one.
			    			if(!mHub.owner.equals("")){
			    				mHub.user = new User();
			        			mHub.user.setId(mHub.owner);
			        			if(!dOwnerName.equals("null")){
			        				mHub.user.setName(dOwnerName);
			        			}
			        			if(!dOwnerFirstName.equals("null")){
			        				mHub.user.setFirstName(dOwnerFirstName);
			        			}
			        			if(!dOwnerLastName.equals("null")){
			        				mHub.user.setLastName(dOwnerLastName);
			        			}
			        			if(!dOwnerEmail.equals("null")){
			        				mHub.user.setEmail(dOwnerEmail);
			        			}
			        			if(!dOwnerAvatar.equals(getString(R.string.prefix_http)+getString(R.string.default_avatar))){
			        				mHub.user.setAvatar(dOwnerAvatar);
		        				}
			        			if(!dOwnerVanity.equals("null")){
			        				mHub.user.setVanity(dOwnerVanity);
			        			}
			    			}
		    	    	}
		            	Log.e(TAG, "Hub Fetched");
		    			// Called only when the response has a hub key.
		    			populateHubData();
		            }
	        } catch (Exception e) {
	           Log.e(TAG, "Error parsing data "+e.toString());
	        }
	    }
   }
   
   /**
    * Fetches the root post's owner into mPostOwner; the user id is taken at construction time.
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
	    		          
	    	String apiCall = mApiBase;
	    	// Signed in, the URL is base + id/pass/contact/i/<user>; without an account it is base
	    	// + u/i/<user>. The response key follows the same choice below.
	    	if(mAccountId != null && mAccountPass != null){
	    		apiCall = apiCall+mAccountId+"/"+mAccountPass+"/contact/";
	    	}else{
	    		apiCall = apiCall+"u/";
	    	}
	    	apiCall = apiCall+"i/"+mUserId;
	    	
	    	Log.e(TAG, "API Call  " + hidePassword(apiCall));
	         
	        // Making HTTP request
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
	            String line;
	            while ((line = br.readLine()) != null) {
	                sb.append(line + "\n");
	            }
	            is.close();
	            result=sb.toString();
	        } catch (Exception e) {
	        	Log.e(TAG, "Error converting result "+e.toString());
	        	e.printStackTrace();
	        }
	        return null;
	    }
	
	    @Override
	    protected void onPostExecute(Void v) {
    	   try {
	    		JSONObject jsonResponse = new JSONObject(result);
	    		String jsonTag;
	    		if(mAccountId != null && mAccountPass != null){
		    		jsonTag = "contact";
		    	}else{
		    		jsonTag = "user";
		    	}
	    		// A missing key throws, so a mismatched response is logged and mPostOwner keeps
	    		// its previous value.
	    		JSONObject jsonData = jsonResponse.getJSONObject(jsonTag);
	    		
	    		if(jsonData != null){
					String dId = jsonData.getString("id");
		        	String dName = jsonData.getString("name");
		        	String dFirstName = jsonData.getString("firstname");
		        	String dLastName = jsonData.getString("lastname");
		        	String dEmail = null;
		        	// Email and following may be absent from the response, so they stay null and
		        	// are then skipped.
		        	if(jsonData.has("email")){
		        		dEmail = jsonData.getString("email");
		        	}
		        	String dAvatar = getString(R.string.prefix_http) + jsonData.getString("avatar");
		        	String dVanity = jsonData.getString("vanity");
		        	String dFollowing = null;
		        	if(jsonData.has("following")){
		        		dFollowing = jsonData.getString("following");
		        	}
		        	String dCountPosts = jsonData.getString("count_posts");
		        	String dCountFollowing = jsonData.getString("count_following");
		        	String dCountFollowers = jsonData.getString("count_followers");
		        	
		        	mPostOwner = new User();
		        	mPostOwner.setId(dId);
		        	if(!dName.equals("null")){
		        		mPostOwner.setName(dName);
		        	}
		        	if(!dFirstName.equals("null")){
		        		mPostOwner.setFirstName(dFirstName);
		        	}
		        	if(!dLastName.equals("null")){
		        		mPostOwner.setLastName(dLastName);
		        	}
		        	if(dEmail != null){
		        		mPostOwner.setEmail(dEmail);
		        	}
		        	// The default avatar url is treated as no avatar.
		        	if(!dAvatar.equals(getString(R.string.prefix_http)+getString(R.string.default_avatar))){
		        		mPostOwner.setAvatar(dAvatar);
		        	}
		        	mPostOwner.setVanity(dVanity);
		        	if(dFollowing != null){
		        		mPostOwner.setFollowing(dFollowing);
		        	}
		        	if(!dCountPosts.equals("null")){
		        		mPostOwner.setCountPosts(Integer.parseInt(dCountPosts));
		        	}else{
		        		mPostOwner.setCountPosts(0);
		        	}
		        	if(!dCountFollowing.equals("null")){
		        		mPostOwner.setCountFollowing(Integer.parseInt(dCountFollowing));
		        	}else{
		        		mPostOwner.setCountFollowing(0);
		        	}
		        	if(!dCountFollowers.equals("null")){
		        		mPostOwner.setCountFollowers(Integer.parseInt(dCountFollowers));
		        	}else{
		        		mPostOwner.setCountFollowers(0);
		        	}		
	    		}
	        } catch (Exception e) {
	           Log.e(TAG, "UserFetcher Error parsing data "+e.toString());
	           e.printStackTrace();
	        }
	    }
   }
   
   /**
    * Loads one page of replies to the root into mPosts, then chains further pages until the
    * current post is in the queue.
    */
   class PostFetcher extends AsyncTask<Integer, String, Void> { 
		
		InputStream is = null;
	    String result = "";
		String mApiBase;
		
		public PostFetcher(String base) {
			mApiBase = base;
		}
			 
	    @Override
	    protected void onPreExecute(){
	        super.onPreExecute();
	    }
	
	    @Override
	    protected Void doInBackground(Integer... params) {
	    		          
	    	// Example with root 7, page 2 and 10 per page: base +
	    	// id/pass/stream/7/comments/p/2/i/10/o/a.
	    	String apiCall = mApiBase+mAccountId+"/"+mAccountPass;
	    	apiCall = apiCall+"/stream/"+mParentId+"/comments";
	    	apiCall = apiCall+"/p/"+mCurrentPage+"/i/"+mItemsPerPage;
	    	apiCall = apiCall+"/o/a";
	    	
	    	Log.e(TAG, "API Call  " + hidePassword(apiCall));
	         
	        // Making HTTP request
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
	            String line;
	            while ((line = br.readLine()) != null) {
	                sb.append(line + "\n");
	            }
	            is.close();
	            result=sb.toString();
	            Log.e(TAG, "Comments Fetched for "+mCurrentPage+" page");
	            Log.e(TAG, "Comments Response "+result);
	        } catch (Exception e) {
	        	Log.e(TAG, "Error converting result "+e.toString());
	        }
	        return null;
	    }
	
	    @Override
	    protected void onPostExecute(Void v) {
	    	try {
	            JSONObject jsonResponse = new JSONObject(result);
	            JSONArray json = jsonResponse.getJSONArray("post");
    		    
    			if(json != null){
    	    		// Replies carry downs and downed counters, where the root parse reads reposts
    	    		// and comments instead.
    	    		for(int i=0;i<json.length();i++){
    	    			JSONObject jsonData = json.getJSONObject(i);
    	    			String dId = jsonData.getString("id");
    		    		String dPreview = getString(R.string.prefix_http) + jsonData.getString("preview");
    		    		String dUrl = getString(R.string.prefix_http) + jsonData.getString("url");
    		    		String dDuration = jsonData.getString("duration");
    		    		String dDateAdded = jsonData.getString("added");
    		    		String dUserId = jsonData.getString("user");
    		    		String dDateAddedTimestamp = jsonData.getString("addedtimestamp");
    		    		String dDateModifiedTimestamp = jsonData.getString("modifiedtimestamp");
    		    		String dServerTimestamp = jsonData.getString("servertimestamp");
    		    		String dUps = jsonData.getString("ups");
    		    		String dUpped = jsonData.getString("upped");
    		    		String dDowns = jsonData.getString("downs");
    		    		String dDowned = jsonData.getString("downed");
    		    		String dViews = jsonData.getString("views");
    		    		String dTarget = jsonData.getString("target");
    		    		String dParent = jsonData.getString("parent");
    		    		String dVanity = jsonData.getString("vanity");
    		    		String dIndex = jsonData.getString("index");
    		    		
    		    		Post p = new Post();
    		    		p.setId(dId);
    		    		p.setPreview(dPreview);
    		    		p.setUrl(dUrl);
    		    		p.setDuration(dDuration);
    		    		p.setDateAdded(dDateAdded);
    		    		p.setUserId(dUserId);
    		    		p.setDateAddedTimestamp(dDateAddedTimestamp);
    		    		p.setDateModifiedTimestamp(dDateModifiedTimestamp);
    		    		p.setServerTimestamp(dServerTimestamp);
    		    		if(!dUps.equals("null")){
    		    			p.setUps(Integer.parseInt(dUps));
    		    		}else{
    		    			p.setUps(0);
    		    		}
    		    		if(!dUpped.equals("null")){
    		    			p.setUpped(Integer.parseInt(dUpped));
    		    		}else{
    		    			p.setUpped(0);
    		    		}
    		    		if(!dDowns.equals("null")){
    		    			p.setDowns(Integer.parseInt(dDowns));
    		    		}else{
    		    			p.setDowns(0);
    		    		}
    		    		if(!dDowned.equals("null")){
    		    			p.setDowned(Integer.parseInt(dDowned));
    		    		}else{
    		    			p.setDowned(0);
    		    		}
    		    		if(!dViews.equals("null")){
    		    			p.setViews(Integer.parseInt(dViews));
    		    		}else{
    		    			p.setViews(0);
    		    		}
    		    		p.setTarget(dTarget);
    		    		if(!dParent.equals("null")){
    		    			p.setParentId(dParent);
    		    		}
    		    		p.setVanity(dVanity);
    		    		p.setIndex(dIndex);
    		    		// Appended in response order, without checking whether the id is already
    		    		// held.
    		    		mPosts.add(p);
    	    		}
    	    		
    	    		// The page moves on after each parse. Example: if the requested reply is the
    	    		// 23rd with 10 per page, pages 1 and 2 give 20 posts not yet in the queue, and
    	    		// page 3 holds it, so paging stops. An empty page also stops it.
    	    		mCurrentPage++;
    	    		if(!inQueue() && json.length() > 0){
    	    			new PostFetcher(getString(R.string.api2_base)).execute();
    	    		}
    	    	}
	    	} catch (Exception e) {
	           Log.e(TAG, "Error parsing data "+e.toString());
	    	}
	    }
   }
   
   /**
    * Reposts the thread root and refreshes the fragment when a response arrived.
    */
   class PostRepost extends AsyncTask<String, String, Void> { 
		
		InputStream is = null;
	    String result = "";
	    Boolean success = false;
	    String baseApiUrl;
		
		public PostRepost(String baseApiUrl) {
			this.baseApiUrl = baseApiUrl;
		}
		
		@Override
		protected void onPreExecute() {
			// The repost control stays disabled until onPostExecute re-enables it, whatever the
			// outcome.
			mCurrentFragment.disableRepost();
		}
			
		@Override
		protected Void doInBackground(String... params) {	
			String postId;
			// Id order: mParentId, then mPost's parent, then mPostId; with none of these the task
			// returns early and success stays false.
			if(mParentId != null){
				postId = mParentId;
	    	}else if(mPost.getParentId() != null){
	    		postId = mPost.getParentId();
	    	}else if(mPostId != null){
	    		postId = mPostId;
	    	}else{
	    		return null;
	    	}
		    String urlQuery = baseApiUrl+mAccountId+"/"+mAccountPass+"/repost/"+postId;
		    HttpClient httpClient = new DefaultHttpClient();
		    HttpGet httpGet = new HttpGet(urlQuery);
		    try { 
			    Log.e(TAG, "Repost "+hidePassword(urlQuery));   
			    HttpResponse response = httpClient.execute(httpGet);
			    if (response != null) {
				    Log.e(TAG, "Request sent");
				    // Success means only that a response arrived; the body is logged but not
				    // inspected, and read or close errors reset it to false.
				    success = true;
				    InputStream is = response.getEntity().getContent();
				    BufferedReader reader = new BufferedReader( new InputStreamReader( is ));
					   StringBuilder sb = new StringBuilder();
	
					   String line;
					   try {
					       while (( line = reader.readLine()) != null) {
						       sb.append( line ).append( "\n" );
					       }
					   } catch (IOException ioe) {
					       ioe.printStackTrace();
					       success = false;
					   } finally {
					       try {
					           is.close();
					       } catch (IOException ioe) {
					           ioe.printStackTrace();
					           success = false;
					       }
					   }
				    result = sb.toString();
				    Log.e(TAG, "Server Response "+result);
			    }
			} catch (IOException e) {
				Log.e(TAG, "Server Error "+e.getMessage());
				success = false;
			}
	        return null;
	    }
	
	    @Override
	    protected void onPostExecute(Void v) {
	    	// Re-enabling comes first, so the control comes back even when the request failed.
	    	mCurrentFragment.enableRepost();
    		if(success){
    			refresh();
    		}
	    }
   }
   
   /**
    * Asks the server to remove the account from the thread, then closes the activity.
    */
   class PostLeave extends AsyncTask<String, String, Void> { 
		
		InputStream is = null;
	    String result = "";
	    String baseApiUrl;
		
		public PostLeave(String baseApiUrl) {
			this.baseApiUrl = baseApiUrl;
		}	
		
		@Override
		protected Void doInBackground(String... params) {	
			String postId;
			// Same id order as PostRepost: mParentId, mPost's parent, then mPostId.
			if(mParentId != null){
				postId = mParentId;
	    	}else if(mPost.getParentId() != null){
	    		postId = mPost.getParentId();
	    	}else if(mPostId != null){
	    		postId = mPostId;
	    	}else{
	    		return null;
	    	}
		    String urlQuery = baseApiUrl+mAccountId+"/"+mAccountPass+"/leave/post/"+postId;
		    HttpClient httpClient = new DefaultHttpClient();
		    HttpGet httpGet = new HttpGet(urlQuery);
		    try { 
			    Log.e(TAG, "Leave "+hidePassword(urlQuery));   
			    HttpResponse response = httpClient.execute(httpGet);
			    if (response != null) {
				    Log.e(TAG, "Request sent");
				    InputStream is = response.getEntity().getContent();
				    BufferedReader reader = new BufferedReader( new InputStreamReader( is ));
					   StringBuilder sb = new StringBuilder();
	
					   String line;
					   try {
					       while (( line = reader.readLine()) != null) {
						       sb.append( line ).append( "\n" );
					       }
					   } catch (IOException ioe) {
					       ioe.printStackTrace();
					   } finally {
					       try {
					           is.close();
					       } catch (IOException ioe) {
					           ioe.printStackTrace();
					       }
					   }
				    result = sb.toString();
				    Log.e(TAG, "Server Response "+result);
			    }
			} catch (IOException e) {
				Log.e(TAG, "Server Error "+e.getMessage());
			}
	        return null;
	    }
	
	    @Override
	    protected void onPostExecute(Void v) {
	    	// Runs whether or not the request succeeded; the activity finishes either way.
	    	hideLeaving();
    		finish();	
	    }
 }
   
 /**
  * Deletes mPost with an HTTP DELETE and closes the activity when done.
  */
 class PostDelete extends AsyncTask<String, String, Void> { 
		
		InputStream is = null;
	    String result = "";
	    String baseApiUrl;
		
		public PostDelete(String baseApiUrl) {
			this.baseApiUrl = baseApiUrl;
		}	
		
		@Override
		protected Void doInBackground(String... params) {	
		    // Here the post id comes before the account segments: base + postId/id/pass.
		    String urlQuery = baseApiUrl+mPost.getId()+"/"+mAccountId+"/"+mAccountPass;
		    HttpClient httpClient = new DefaultHttpClient();
		    HttpDelete httpDelete = new HttpDelete(urlQuery);
		    try { 
			    Log.e(TAG, "Delete "+hidePassword(urlQuery));   
			    HttpResponse response = httpClient.execute(httpDelete);
			    if (response != null) {
				    Log.e(TAG, "Request sent");
				    InputStream is = response.getEntity().getContent();
				    BufferedReader reader = new BufferedReader( new InputStreamReader( is ));
					   StringBuilder sb = new StringBuilder();
	
					   String line;
					   try {
					       while (( line = reader.readLine()) != null) {
						       sb.append( line ).append( "\n" );
					       }
					   } catch (IOException ioe) {
					       ioe.printStackTrace();
					   } finally {
					       try {
					           is.close();
					       } catch (IOException ioe) {
					           ioe.printStackTrace();
					       }
					   }
				    result = sb.toString();
				    Log.e(TAG, "Server Response "+result);
			    }
			} catch (IOException e) {
				Log.e(TAG, "Server Error "+e.getMessage());
			}
	        return null;
	    }
	
	    @Override
	    protected void onPostExecute(Void v) {
	    	// Dismisses the progress dialog and finishes whatever the server replied, including
	    	// after an error.
	    	hideDeleting();
    		finish();	
	    }
 }
}
