/*
 * Lets the signed-in account view, create or edit a group (a hub) and its member list through a
 * remote HTTP API. onCreate reads the account and intent extras and builds the views; for an
 * existing hub it starts FetchHub, whose result populateData uses to settle ownership and, for the
 * owner, switch the screen into edit mode. Members live in mHubContacts, shown by
 * HubContactAdapter and paged in by HubContactFetcher from onScroll and pull-to-refresh. Typed
 * search text drives MovyContactFetcher, which fills mContacts for the autocomplete
 * ContactAdapter. Saving goes through createHub or updateHub, which may run UploadAvatar first and
 * then chain to CreateHub or UpdateHub; every request puts the account name and password in the
 * URL path.
 */
package co.dravilor.app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.dravilor.app.Contact;
import co.dravilor.app.ContactFetcher;
import co.dravilor.app.Hub;
import co.dravilor.app.R;
import co.dravilor.app.User;

import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One hub screen, which also listens to list scrolling for paging and to pull-to-refresh for
 * reloading. Nearly all state sits in instance fields shared by the UI callbacks and the nested
 * AsyncTasks. Their onPostExecute methods run on the main thread and change the same lists and
 * flags, so the order in which replies arrive decides the final state.
 */
@SuppressLint("HandlerLeak")
public class GroupActivity extends Activity implements AbsListView.OnScrollListener, PullToRefreshBase.OnRefreshListener<ListView> 
{
	private static final String TAG = "GroupActivity";

	/**
	 * EXTRA_HUB carries the hub id as a string; without it the screen creates a new hub.
	 * EXTRA_OWNER is a boolean that only sets the starting edit mode, because populateData sets
	 * mOwner to true again when the fetched hub's owner e-mail matches the account.
	 */
	public static final String EXTRA_HUB = "extra_hub";
	public static final String EXTRA_OWNER = "extra_owner";
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. PICK_IMAGE and
	 * TAKE_IMAGE both continue into EDIT_IMAGE, so every new picture passes through the crop
	 * screen before it becomes mFinalAvatar.
	 */
	public static final int PICK_IMAGE = 1;
	public static final int EDIT_IMAGE = 2;
	public static final int TAKE_IMAGE = 3;
	
	private Account mAccount;
	private String mAccountPass;
	/**
	 * Account name, also compared with owner e-mails to decide ownership and to hide the Remove
	 * button on the account's own row. It is static, so all instances of the activity share the
	 * same value.
	 */
	public static String mAccountId;
	/**
	 * A null value means create mode. Paging, the Remove button, the delete and leave buttons and
	 * the save path all branch on it.
	 */
	public String mHubId;
	/**
	 * Set only by FetchHub, so it stays null while creating; the cover-reset menu item does
	 * nothing in that case.
	 */
	public Hub mHub;
	public boolean mOwner = false;
	
	/**
	 * Profiles collected by MovyContactFetcher and UserFetcher. ContactAdapter looks rows up here
	 * through getUser, which returns the first entry with a matching id.
	 */
	public ArrayList<User> mUsers;
	
	/**
	 * Autocomplete suggestions from the latest keyword search, bound to ContactAdapter. This is
	 * the same list object the adapter holds, so clear and add here followed by
	 * notifyDataSetChanged update the dropdown.
	 */
	public ArrayList<Contact> mContacts;
	/**
	 * Members of the hub, or while creating the members that CreateHub will send as e-mails.
	 * HubContactAdapter holds this exact list object.
	 */
	public ArrayList<Contact> mHubContacts;
	private ContactAdapter mContactAdapter;
	private HubContactAdapter mAdapter;
	private ProgressBar prgLoading;

	private RelativeLayout layContactSearchBox;
	ImageView btnAdd;
	private AutoCompleteTextView txtContact;
	
	ImageView imgAvatar;
	ImageView btnAvatar;
	ImageView btnAvatarCancel;
	ImageView btnLeave;
	ImageView btnDelete;
	EditText txtName;
	ImageView btnOK;
	ImageView btnCancel;
	
	/**
	 * File URI passed to the camera as EXTRA_OUTPUT. The TAKE_IMAGE branch reads the photo's path
	 * from here, not from the result intent, because the camera writes the image to this URI.
	 */
	Uri mTakenPicture;
	
	/**
	 * mSelectedAvatar is the source image (a local path or the hub's current cover) and is what
	 * the crop screen receives. mFinalAvatar is what gets saved: the cropped file path until
	 * UploadAvatar replaces it with the uploaded URL. Both start as the default_group_cover
	 * string.
	 */
	String mSelectedAvatar = "";
	String mFinalAvatar = "";
	/**
	 * Set to true once UploadAvatar has stored a server URL in mFinalAvatar. Picking, capturing or
	 * resetting a cover sets it back to false, so the next save uploads again.
	 */
	boolean mAvatarUploaded = false;
	/**
	 * Paging latch for onScroll: true while a page request is outstanding, and at start until the
	 * item count first grows.
	 */
	private boolean mLoading = true;
	/**
	 * True when the cover changed during this visit. CreateHub and UpdateHub send a cover field
	 * only when it is set, and updateHub skips the request entirely without it if the name is
	 * unchanged.
	 */
	public boolean newAvatar = false;
	private PullToRefreshListView mPullListView;
	private ListView mListView;
	private RelativeLayout layListHolder;
	
	/**
	 * mCurrentPage is the page number last requested, 0 before any request, and mItemsPerPage
	 * fixes the page size sent to the server. mTotalItems is the list's item count when the page
	 * last advanced; onScroll compares new counts against it.
	 */
	private int mItemsPerPage = 10;
	private int mCurrentPage = 0;
	private int mTotalItems = 0;
	
	/**
	 * Holds the search text only when it is longer than two characters; otherwise it is empty.
	 * MovyContactFetcher reads it both when building its URL and when judging whether its reply is
	 * stale.
	 */
	public String mKeyword = "";
	/**
	 * The most recent suggestion request. Every keystroke cancels it before starting a new one.
	 */
	public MovyContactFetcher mMovyFetcherTask = null;
	
	protected ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mGroupAvatarDisplayOptions;
	private DisplayImageOptions mAvatarDisplayOptions;
	private ProgressDialog mProgressDialog;

	/**
	 * Reports activity start and stop to Google Analytics through EasyTracker. The calls in
	 * onStart and onStop are meant to stay paired.
	 */
	@Override
	public void onStart()
	{
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop()
	{
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Precondition: at least one account of this sync type exists. With none, indexing [0]
        // throws ArrayIndexOutOfBoundsException and the screen fails to open.
        mAccount = AccountManager.get(this).getAccountsByType("co.dravilor.app.sync")[0];
		mAccountId = mAccount.name;
		// Kept in memory to build API URLs. Every request below places it in the path right after
		// the account name.
		mAccountPass = AccountManager.get(this).getPassword(mAccount);

		// The action bar's title and logo are cleared and the bar is hidden; the layout supplies
		// its own OK, Cancel, Leave and Delete buttons.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setTitle("");	    
		actionBar.hide();

        // The display options must exist before any displayImage call, including the calls in
        // populateData and in both adapters' updateHolder.
        initImageLoader();
		
		if(getIntent().hasExtra(EXTRA_HUB))
		{
			mHubId = getIntent().getStringExtra(EXTRA_HUB);
		}

		if(getIntent().hasExtra(EXTRA_OWNER))
		{
			mOwner = getIntent().getBooleanExtra(EXTRA_OWNER, false);
		}

		setContentView(R.layout.activity_group);
		
		imgAvatar = (ImageView) findViewById(R.id.avatar);
		btnAvatar = (ImageView) findViewById(R.id.avatar_mask);
		btnAvatarCancel = (ImageView) findViewById(R.id.avatar_cancel);
		btnLeave = (ImageView) findViewById(R.id.leave);
		btnDelete = (ImageView) findViewById(R.id.delete);
		txtName = (EditText) findViewById(R.id.name);
		
		btnOK = (ImageView) findViewById(R.id.ok);
		btnCancel = (ImageView) findViewById(R.id.cancel);

		prgLoading = (ProgressBar)findViewById(R.id.loading);

		// Until a hub loads or a picture is chosen, both avatar fields hold the default cover
		// string. createHub and updateHub compare mFinalAvatar with it to decide whether an upload
		// is needed.
		mSelectedAvatar = this.getString(R.string.default_group_cover);
		mFinalAvatar = mSelectedAvatar;
		
		mHubContacts = new ArrayList<Contact>();
		// The adapter wraps mHubContacts itself, so changing that list and then calling
		// notifyDataSetChanged updates the member list.
		mAdapter = new HubContactAdapter(GroupActivity.this, mHubContacts);
		
		mPullListView = (PullToRefreshListView) findViewById(R.id.list);
		mListView = mPullListView.getRefreshableView();
		mListView.setAdapter(mAdapter);
		// onScroll drives paging and onRefresh reloads from page 1. Both start HubContactFetcher;
		// onCreate itself does not request any members.
		mListView.setOnScrollListener(this);
		mPullListView.setOnRefreshListener(this);
		
		txtContact = (AutoCompleteTextView)findViewById(R.id.contact);
		btnAdd = (ImageView)findViewById(R.id.add);
		
        mUsers = new ArrayList<User>();
        mContacts = new ArrayList<Contact>();
		// The suggestion adapter is created here but attached to the search field only in
		// makeEditable, so non-owners never see suggestions.
		mContactAdapter = new ContactAdapter(GroupActivity.this, mContacts);
        
		// Non-owners get read-only name and search fields. For an existing hub, populateData may
		// call makeEditable later, once the fetched owner e-mail shows that the account owns the
		// hub.
		if(!mOwner)
		{
			txtName.setFocusable(false);
			txtContact.setFocusable(false);
		}
		else
		{
	        makeEditable();
		}

        // Only the hub header is fetched here; member rows arrive through onScroll paging.
        if(mHubId != null)
        {
			new FetchHub(GroupActivity.this.getString(R.string.api5_base)).execute();
        }

		btnAvatar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				
				// The order of this array sets the `which` index handled below: 0 take a photo, 1
				// select from the gallery, 2 edit (crop), 3 delete the cover.
				final String items[] = {getString(R.string.profile_picture_take), getString(R.string.profile_picture_select), getString(R.string.profile_picture_edit), getString(R.string.profile_picture_delete)};
					
				AlertDialog.Builder ab = new AlertDialog.Builder(v.getContext());
			    ab.setTitle(getString(R.string.profile_picture));
			    ab.setItems(items, new DialogInterface.OnClickListener() {

					@SuppressLint("SimpleDateFormat")
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
						
						switch(which)
						{
						case 0:
									
							// Photos go to a subfolder of the public Pictures directory. A failed
							// mkdirs is only logged, and the camera is launched anyway.
							File picDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Movy");
							if (! picDirectory.exists())
							{
								if (! picDirectory.mkdirs())
								{
									Log.d(TAG, "Failed to create directory");
								}
							}
								
							// The file name joins a timestamp with a random number from 100000 to
							// 999999 (min + nextInt(900000)). Two captures in the same second
							// therefore usually get different names.
							String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
							
							int min = 100000;
							int max = 1000000;
							
							Random r = new Random();
							int random = min + r.nextInt(max - min);

							File newPic = new File(picDirectory.getPath() + File.separator + "photo_" + timeStamp + "_" + random + ".png");

							Intent intentcamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// Stored before launching so onActivityResult can find the file, since
							// the camera result for EXTRA_OUTPUT is written to this URI.
							mTakenPicture = Uri.fromFile(newPic);
							intentcamera.putExtra(MediaStore.EXTRA_OUTPUT, mTakenPicture);
							
							startActivityForResult(intentcamera, TAKE_IMAGE);
							
							break;
						case 1:
							// Gallery pick limited to local content through a chooser; the result
							// comes back as PICK_IMAGE.
							Intent intentpick = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							intentpick.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
							startActivityForResult(Intent.createChooser(intentpick, getString(R.string.dialog_select_image)), PICK_IMAGE);
							
							break;
						case 2:
							// Cropping needs a newly chosen image. With none chosen yet, the item
							// falls back to picking one, exactly like option 1.
							if(newAvatar)
							{
								Intent intentcrop = new Intent(v.getContext(), CropImageActivity.class);
								intentcrop.putExtra("extra_image", mSelectedAvatar);
								startActivityForResult(intentcrop, EDIT_IMAGE);
							}
							else
							{
								Intent intentpick2 = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								intentpick2.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
								startActivityForResult(Intent.createChooser(intentpick2, GroupActivity.this.getString(R.string.dialog_select_image)), PICK_IMAGE);
							}
							
							break;
						// Delete works as a toggle between the hub's saved cover and the empty
						// cover. It does nothing while creating, because mHub is still null.
						case 3:
							
							if(mHub != null)
							{
								if(!mHub.avatar.equals(""))
								{
									mSelectedAvatar = mHub.avatar;
								}
								else
								{
									mSelectedAvatar = GroupActivity.this.getString(R.string.default_group_cover);
								}
							
								mFinalAvatar = mSelectedAvatar;
								mAvatarUploaded = false;

								// If a new cover was pending, it is discarded: newAvatar goes
								// false and the saved cover is shown again, unless it equals the
								// default cover string. Otherwise the cover is marked changed to
								// the default string and the empty-cover drawable is shown; the
								// next UpdateHub sends that string as the cover.
								if(newAvatar)
								{
									newAvatar = false;
									
									if(!mHub.avatar.equals(GroupActivity.this.getString(R.string.default_group_cover)))
									{
										mImageLoader.displayImage(mHub.avatar, imgAvatar, mGroupAvatarDisplayOptions);
									}
								}
								else
								{
									newAvatar = true;
									imgAvatar.setImageResource(R.drawable.im_empty_group_cover);
									mSelectedAvatar = GroupActivity.this.getString(R.string.default_group_cover);
									mFinalAvatar = mSelectedAvatar;
								}
							}
														
							break;
						}
					}
			    });
			    	    
			    ab.show();
			}
		});

		btnOK.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// OK saves only for the owner: an existing hub is updated and a new one is
				// created. For anyone else it simply closes the screen.
				if(mOwner)
				{
					if(mHubId != null)
					{
						updateHub();
					}
					else
					{
						createHub();
					}
				}
				else
				{
					GroupActivity.this.finish();
				}
			}
			
		});
		
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GroupActivity.this.finish();
			}
			
		});
    }
	
    /**
     * Switches the screen into owner edit mode. It shows the search box and cover button, enables
     * the name and search fields, and wires search, Add and Delete. onCreate calls it for intent
     * owners, and populateData calls it when the fetched owner e-mail matches the account.
     */
    private void makeEditable()
    {
    	// A hub not yet created has no server members to reload and cannot be left or deleted, so
    	// pull-to-refresh and both buttons are turned off or hidden.
    	if(mHubId == null)
		{
			mPullListView.setPullToRefreshEnabled(false);
			
			btnLeave.setVisibility(View.INVISIBLE);
			btnDelete.setVisibility(View.INVISIBLE);
		}
		else
		{
			btnLeave.setVisibility(View.INVISIBLE);
			btnDelete.setVisibility(View.VISIBLE);
		}
    	
    	layListHolder = (RelativeLayout)findViewById(R.id.listHolder);
    	// Adds 48dp of top padding to the list holder while the search box is visible; dpToPx
    	// converts the value to pixels for this screen.
    	layListHolder.setPadding(0, this.dpToPx(48), 0, 0);

		layContactSearchBox = (RelativeLayout)findViewById(R.id.searchbox);

		layContactSearchBox.setVisibility(View.VISIBLE);

    	btnAvatar.setVisibility(View.VISIBLE);
    	
    	txtName.setEnabled(true);
    	txtName.setFocusable(true);
    	txtName.setFocusableInTouchMode(true);
    	
    	txtContact.setEnabled(true);
    	txtContact.setFocusable(true);
    	txtContact.setFocusableInTouchMode(true);
    	
        txtContact.setAdapter(mContactAdapter);
		txtContact.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Searches start at three characters. For example, "ab" clears the suggestions,
				// while "abc" sends the keyword abc. The earlier request is cancelled first, so
				// AsyncTask skips its onPostExecute and an older reply cannot replace newer
				// suggestions.
				if(s.toString().length() > 2)
				{
					mKeyword = s.toString();
					mContacts.clear();
					mContactAdapter.notifyDataSetChanged();
					
					if(mMovyFetcherTask != null)
					{
						mMovyFetcherTask.cancel(true);
					}
					
					mMovyFetcherTask = new MovyContactFetcher(GroupActivity.this.getString(R.string.api5_base));
					mMovyFetcherTask.execute();
				}
				else
				{
					// Short text still starts a request, but with mKeyword empty that task cancels
					// itself in doInBackground. Its onPostExecute is skipped, so the suggestions
					// stay cleared.
					mKeyword = "";
					mContacts.clear();
					mContactAdapter.notifyDataSetChanged();
					
					if(mMovyFetcherTask != null)
					{
						mMovyFetcherTask.cancel(true);
					}
					
					mMovyFetcherTask = new MovyContactFetcher(GroupActivity.this.getString(R.string.api5_base));
					mMovyFetcherTask.execute();
				}
			}
		});
        
		btnAdd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addContactManually();
			}
		});

		btnDelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Deletion is offered only to the owner; the confirmation dialog in delete
				// performs the actual request.
				if(mOwner)
				{
					delete();
				}
			}
		});
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode)
		{
		// Resolves the picked content URI to a file path through the MediaStore DATA column and
		// shows the image at once. It then opens the crop screen on that file; the crop result
		// returns as EDIT_IMAGE.
		case PICK_IMAGE:
			
			if(resultCode==RESULT_OK)
			{
				// A newly chosen image makes any earlier upload outdated, so the next save uploads
				// again.
				mAvatarUploaded = false;
				newAvatar = true;

				Log.e(TAG, "Data Result " + data.getData().toString());
				
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				
				Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
				cursor.moveToFirst();
				
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String filePath = cursor.getString(columnIndex);
				cursor.close(); 
				Log.e(TAG, "File Path " + filePath);
				
				mSelectedAvatar = filePath;
				mFinalAvatar = mSelectedAvatar;
				mImageLoader.displayImage("file://" + filePath, imgAvatar, mGroupAvatarDisplayOptions);
				imgAvatar.setScaleType(ScaleType.CENTER_CROP);
									
				Log.d(TAG, "Seleted Avatar: " + mSelectedAvatar);
				
				Intent intent = new Intent(GroupActivity.this, CropImageActivity.class);
				intent.putExtra("extra_image", mSelectedAvatar);
				startActivityForResult(intent, EDIT_IMAGE);
			}
							
			break;
		// Only mFinalAvatar takes the cropped file. mSelectedAvatar keeps the uncropped source, so
		// choosing Edit again crops from the original rather than from the previous crop.
		case EDIT_IMAGE:
			
			if(resultCode==RESULT_OK)
			{
				String filePath = data.getStringExtra("extra_image");
				
				Log.e(TAG, "File Path " + filePath);

				mFinalAvatar = filePath;
				mImageLoader.displayImage("file://" + filePath, imgAvatar, mGroupAvatarDisplayOptions);
				imgAvatar.setScaleType(ScaleType.CENTER_CROP);
									
				Log.d(TAG, "Seleted Avatar: " + mSelectedAvatar);
			}
			
			break;
		// Reads the photo path from the stored mTakenPicture rather than from the result intent.
		// When that field is null, a generic error dialog is shown and nothing changes.
		case TAKE_IMAGE:

			if(resultCode==RESULT_OK)
			{
				if(mTakenPicture != null)
				{
					mAvatarUploaded = false;
					newAvatar = true;

					String filePath = mTakenPicture.getPath();
					
					Log.e(TAG, "File Path " + filePath);
					
					mSelectedAvatar = filePath;
					mFinalAvatar = mSelectedAvatar;
					mImageLoader.displayImage("file://" + filePath, imgAvatar, mGroupAvatarDisplayOptions);
					imgAvatar.setScaleType(ScaleType.CENTER_CROP);
										
					Log.d(TAG, "Seleted Avatar: " + mSelectedAvatar);
					
					Intent intent = new Intent(GroupActivity.this, CropImageActivity.class);
					intent.putExtra("extra_image", mSelectedAvatar);
					startActivityForResult(intent, EDIT_IMAGE);
				}
				else
				{
	        		new AlertDialog.Builder(GroupActivity.this)
	        		.setTitle(R.string.alert_error_title)
	                .setMessage(R.string.alert_error_message)
	                .setNeutralButton(R.string.ok, null)
	                .show();
				}
			}

			break;
		}
	}

	@Override
	protected void onResume() {
	    super.onResume();
	}

	@Override
	public void onPause()
	{
	    super.onPause();
		System.gc();
	}
	
	@Override
	public void onDestroy()
	{
	    super.onDestroy();
        // Detaches drawable callbacks from the member list's views, then drops the list and
        // adapter references before asking for a garbage collection.
        unbindDrawables(mListView);
        mListView = null;
    	mAdapter = null;
        System.gc();    
    }

    /**
     * Recursively clears background drawable callbacks so drawables stop pointing at their views.
     * AdapterView subclasses are not searched or emptied, because AdapterView.removeAllViews
     * throws UnsupportedOperationException. mListView is itself an AdapterView, so for it only its
     * own background is detached.
     */
    private void unbindDrawables(View view)
    {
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
     * Builds two option sets that differ only in their placeholder. Group covers fall back to
     * im_default_group_cover, and member avatars to im_default_avatar, while loading, for empty
     * URIs and on failure. Both cache in memory and on disc, follow EXIF orientation and fade in
     * over 300 ms.
     */
    private void initImageLoader()
    {
    	mGroupAvatarDisplayOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.im_default_group_cover) // resource or drawable
        .showImageForEmptyUri(R.drawable.im_default_group_cover) // resource or drawable
        .showImageOnFail(R.drawable.im_default_group_cover) // resource or drawable
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .considerExifParams(true)
        .displayer(new FadeInBitmapDisplayer(300))
        .resetViewBeforeLoading(true)
        .build();
        
    	mAvatarDisplayOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.im_default_avatar) // resource or drawable
        .showImageForEmptyUri(R.drawable.im_default_avatar) // resource or drawable
        .showImageOnFail(R.drawable.im_default_avatar) // resource or drawable
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .considerExifParams(true)
        .displayer(new FadeInBitmapDisplayer(300))
        .resetViewBeforeLoading(true)
        .build();
    }
    
    // Masks the account password in text that goes to the log.
    private String hidePassword(String text)
    {
    	if(text == null || mAccountPass == null || mAccountPass.length() == 0)
    	{
    		return text;
    	}
    	
    	return text.replace(mAccountPass, "****");
    }
    
    /**
     * Fills the form from mHub once FetchHub finishes. When the hub owner's e-mail equals the
     * account name, mOwner becomes true and edit mode is switched on. Otherwise mOwner keeps its
     * current value and only the Leave button is added.
     */
    private void populateData()
    {
        txtName.setText(mHub.name);

        if(mHub.user.getEmail().equals(mAccountId))
        {
        	mOwner = true;
        	makeEditable();
        }
        else
        {
			btnLeave.setVisibility(View.VISIBLE);
			// Leave is wired only here, so it exists only for accounts that do not own a fetched
			// hub.
			btnLeave.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!mOwner)
			        {
						leave();
			        }
				}
			});
        }
		
        mImageLoader.displayImage(mHub.avatar, imgAvatar, mGroupAvatarDisplayOptions);

		// A hub without a cover makes the default cover string the selection, so the later
		// comparisons against default_group_cover in createHub and updateHub treat it as no upload
		// needed.
		if(!mHub.avatar.equals(""))
		{
			mSelectedAvatar = mHub.avatar;
		}
		else
		{
			mSelectedAvatar = GroupActivity.this.getString(R.string.default_group_cover);
		}
		
		mFinalAvatar = mSelectedAvatar;
		// Hides the spinner shown during the initial load once the header is on screen.
		prgLoading.setVisibility(View.INVISIBLE);
    }
    
	private void addHubContact(Contact contact)
	{
		boolean duplicate = false;
		
		if(mHubContacts.size() > 0)
		{
			for(int c = 0; c < mHubContacts.size(); c++)
			{
				if(mHubContacts.get(c).equals(contact) || (contact.getEmail() != null && contact.getEmail().equalsIgnoreCase(mHubContacts.get(c).getEmail())))
				{
					duplicate = true;
				}
			}
		}
		
		if(!duplicate)
		{
			mHubContacts.add(contact);
			mAdapter.notifyDataSetChanged();
			txtContact.setText("");
		}
	}
	
	/**
	 * Removes entries equal to the given contact and refreshes the list only if something was
	 * removed.
	 */
	private void removeHubContact(Contact contact)
	{
		boolean found = false;
		
		if(mHubContacts.size() > 0)
		{
			for(int c = 0; c < mHubContacts.size(); c++)
			{
				if(mHubContacts.get(c).equals(contact))
				{
					mHubContacts.remove(c);
					found = true;
				}
			}
		}
		
		if(found)
		{
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Turns the typed text into a member. A valid address becomes a Contact named after the
	 * address, holding one e-mail of type "Custom". While creating, it is added locally; for an
	 * existing hub, only the owner sends it through AddHubContact, which adds it locally after a
	 * success reply. Invalid text shows an alert instead.
	 */
	private void addContactManually()
	{
		String email = txtContact.getText().toString().trim();
		
		if(isEmailValid(email))
		{
			Contact contact = new Contact();
			
			contact.name = email;
			contact.addEmail(email, "Custom");
			
			if(mHubId == null)
			{
				addHubContact(contact);
			}
			else
			{
				if(mOwner)
				{
					new AddHubContact(getString(R.string.api5_base), contact).execute();
				}
			}
		}
		else
		{
    		new AlertDialog.Builder(GroupActivity.this)
    		.setTitle(R.string.add_email_alert_error_title)
            .setMessage(R.string.add_email_alert_error_message)
            .setNeutralButton(R.string.ok, null)
            .show();
		}
	}
	
	public void showGenericError()
	{
		new AlertDialog.Builder(GroupActivity.this)
		.setTitle(R.string.alert_error_title)
        .setMessage(R.string.alert_error_message)
        .setNeutralButton(R.string.ok, null)
        .show();
	}
	
	/**
	 * Endless paging for existing hubs. While mLoading is set, a growing item count means the
	 * previous reply has landed: the page advances and the latch opens. Reaching the last row then
	 * requests that page and closes the latch. Example: page 1 was requested with 10 items
	 * counted, and its reply brings the count to 20; the page becomes 2, mTotalItems becomes 20,
	 * and page 2 is requested once first + visible equals 20. A reply that adds no rows never
	 * raises the count, so no later page is requested.
	 */
	@Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if(mHubId != null)
		{
			if (mLoading)
			{
				if (totalItemCount > mTotalItems)
				{
					mLoading = false;
					mTotalItems = totalItemCount;
					mCurrentPage++;
				}
			}
	
			if (!mLoading && (firstVisibleItem + visibleItemCount == totalItemCount))
			{
				prgLoading.setVisibility(View.VISIBLE);
				new HubContactFetcher(GroupActivity.this.getString(R.string.api5_base)).execute();
				mLoading = true;
			}
		}
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	/**
	 * Pull-to-refresh restarts at page 1. The counters are reset and the list is emptied before
	 * the fetch, and HubContactFetcher clears again for page 1.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		mCurrentPage = 1;
		mTotalItems = 0;
		
		mHubContacts.clear();
		new HubContactFetcher(this.getString(R.string.api5_base)).execute();
	}
	
    /**
     * Converts dp using the physical horizontal dpi rather than the density bucket: px = round(dp
     * * xdpi / 160). Example: 48dp on a screen with xdpi 320 gives 96px.
     */
    public int dpToPx(int dp)
	{
	    DisplayMetrics displayMetrics = GroupActivity.this.getResources().getDisplayMetrics();
	    return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}
    
    /**
     * Linear scan of mUsers that returns the first profile whose id equals the argument, or null
     * when none matches or the list is empty.
     */
    private User getUser(String id)
    {
    	User user = null;
    	
    	for(int a = 0; a < mUsers.size(); a++)
    	{
    		if(mUsers.get(a).getId().equals(id))
    		{
    			user = mUsers.get(a);
    			break;
    		}
    	}
		
    	return user;
    }

	/**
	 * Loads one page of hub members. doInBackground downloads the reply as text; onPostExecute
	 * parses it on the main thread and appends, for each entry, a Contact wrapping a User.
	 */
	class HubContactFetcher extends AsyncTask<Integer, String, Void>
	{
		InputStream is = null;
	    String result = "";
    	String mApiBase;
	    
	    public HubContactFetcher(String base)
	    {
	    	mApiBase = base;
	    }
	    
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			prgLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Integer... args)
		{
			// Page 1 means a fresh load, so old rows are dropped here and again just before
			// parsing in onPostExecute.
			if(mCurrentPage == 1)
			{
				mHubContacts.clear();
			}
			
			// URL shape: base + account + "/" + password +
			// "/stream/hubs/<hub>/contacts/p/<page>/i/<perPage>". For example, the second page of
			// 10 ends in "/contacts/p/2/i/10".
			String apiCall = mApiBase;

			apiCall += mAccountId + "/" + mAccountPass;

			apiCall += "/stream/hubs/" + mHubId + "/contacts";	

			apiCall += "/p/" + mCurrentPage + "/i/" + mItemsPerPage;

			Log.e(TAG, "API Call  " + hidePassword(apiCall));

			// Download the data.
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(apiCall);

			try
			{
				// A network failure is only logged. `is` then stays null, the read below throws
				// and is caught, result stays empty, and onPostExecute fails to parse it and just
				// logs.
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			}
			catch(Exception e)
			{
				Log.e(TAG, "Error in http connection "+e.toString());
			}

			// Read the result from the webservice.
			try
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
				
				while ((line = br.readLine()) != null) {
		            sb.append(line + "\n");
		        }
				
				is.close();
				result = sb.toString();
			}
			catch(Exception e)
			{
				Log.e(TAG, "Error converting result "+e.toString());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			try
			{
				if(mCurrentPage == 1)
				{
					mHubContacts.clear();
				}
				
				// Expects an object with a "contact" array. Each entry must contain every key read
				// below; a missing key makes getString throw, the loop stops there, and rows added
				// before it stay in the list.
				JSONObject jsonResponse = new JSONObject(result);
				JSONArray json = jsonResponse.getJSONArray("contact");
				
				Contact contact = new Contact();
				User user = new User();

				int contactCountOverall = 0;					

				for(int i = 0; i < json.length(); i++)
				{
					JSONObject jsonData = json.getJSONObject(i);

					String dUserId = jsonData.getString("id");
					String dUserEmail = jsonData.getString("email");
					String dUserName = jsonData.getString("name");
					String dUserFirstName = jsonData.getString("firstname");
					String dUserLastName = jsonData.getString("lastname");
					// The server sends avatar paths, so prefix_http is prepended. A value equal to
					// prefix_http + default_avatar counts as no avatar, and the row shows the
					// placeholder. org.json returns the text "null" for JSON nulls, which is why
					// the string checks compare with "null".
					String dUserAvatar = getString(R.string.prefix_http) + jsonData.getString("avatar");
					String dUserVanity = jsonData.getString("vanity");
					String dOwner = jsonData.getString("owner");

					user = new User();
					user.setId(dUserId);
					user.setEmail(dUserEmail);
					if(!dUserName.equals("null")) { user.setName(dUserName); }
					if(!dUserFirstName.equals("null")) { user.setFirstName(dUserFirstName); }
					if(!dUserLastName.equals("null")) { user.setLastName(dUserLastName); }
					if(!dUserAvatar.equals(getString(R.string.prefix_http) + getString(R.string.default_avatar))) { user.setAvatar(dUserAvatar); }
					if(!dUserVanity.equals("null")) { user.setVanity(dUserVanity); }
					
					// The owner flag arrives as text, and only "1" marks the owner. The adapter
					// uses it to show the owner badge and hide Remove on that row.
					if(dOwner.equals("1"))
					{
						user.owner = true;
					}
					else
					{
						user.owner = false;
					}

					contact = new Contact();
					contact.user = user.getId();
					contact.profile = user;
					mHubContacts.add(contact);
					
					contactCountOverall++;
				}
				
				// Ends the pull-to-refresh spinner whether or not rows arrived. The adapter is
				// notified only when at least one row was parsed.
				mPullListView.onRefreshComplete();
				
				if(contactCountOverall > 0)
				{
					mAdapter.notifyDataSetChanged();
				}
				
				prgLoading.setVisibility(View.INVISIBLE);
			}
			catch(Exception e)
			{
				Log.e(TAG, "Error parsing data "+e.toString());
			}
		}
	}

	/**
	 * Fetches the first page of up to 10 contacts matching mKeyword for the search dropdown.
	 * Results replace mContacts, their profiles are added to mUsers, and mergeResults then removes
	 * duplicates and refreshes ContactAdapter.
	 */
	class MovyContactFetcher extends AsyncTask<Integer, String, Void>
	{
		InputStream is = null;
	    String result = "";

	    String queryKeyword = null;
	    
    	String mApiBase;
	    
	    public MovyContactFetcher(String base)
	    {
	    	mApiBase = base;
	    }
	    
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Integer... args)
		{
			String apiCall = mApiBase;

			apiCall += mAccountId + "/" + mAccountPass;
			apiCall += "/contacts";
			apiCall += "/p/1/i/10";

			// Snapshot of the keyword this request uses. Only keywords longer than two characters
			// are sent, URL-encoded as UTF-8; for example, "a b c" becomes "/k/a+b+c".
			if(!mKeyword.equals("") && mKeyword.length() > 2)
			{
				queryKeyword = mKeyword;
				
				try {
					apiCall += "/k/" + URLEncoder.encode(queryKeyword, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			// A request with no keyword, or whose keyword has changed since the snapshot, marks
			// itself cancelled. AsyncTask then calls onCancelled instead of onPostExecute, so its
			// rows never reach the dropdown.
			if(queryKeyword != null)
			{
				if(!mKeyword.equals(queryKeyword))
				{
					this.cancel(true);
				}
			}
			else
			{
				this.cancel(true);
			}

			mContacts.clear();
			
			Log.e(TAG, "API Call  " + hidePassword(apiCall));

			// Download the data.
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(apiCall);

			try
			{
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			}
			catch(Exception e)
			{
				Log.e(TAG, "Error in http connection "+e.toString());
			}

			// Read the result from the webservice.
			try
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
				
				while ((line = br.readLine()) != null) {
		            sb.append(line + "\n");
		        }
				
				is.close();
				result = sb.toString();
			}
			catch(Exception e)
			{
				Log.e(TAG, "Error converting result "+e.toString());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			try
			{
				// Compares the snapshot with the current mKeyword again now that the reply has
				// arrived, and marks the task cancelled when they differ or when no keyword was
				// sent.
				if(queryKeyword != null)
				{
					if(!mKeyword.equals(queryKeyword))
					{
						this.cancel(true);
					}
				}
				else
				{
					this.cancel(true);
				}

				mContacts.clear();
				
				JSONObject jsonResponse = new JSONObject(result);
				JSONArray json = jsonResponse.getJSONArray("contact");
				
				User user = new User();
				Contact contact = new Contact();

				// Each entry becomes a User kept in mUsers, plus a Contact that copies the user's
				// name and id. The e-mail is left unset when it is "null", while vanity and
				// following are stored as received.
				for(int i = 0; i < json.length(); i++)
				{
					JSONObject jsonData = json.getJSONObject(i);

					String dId = jsonData.getString("id");
					String dName = jsonData.getString("name");
					String dFirstName = jsonData.getString("firstname");
					String dLastName = jsonData.getString("lastname");
					String dEmail = jsonData.getString("email");
					String dAvatar = getString(R.string.prefix_http) + jsonData.getString("avatar");
					String dVanity = jsonData.getString("vanity");
					String dFollowing = jsonData.getString("following");

					user = new User();
					user.setId(dId);
					if(!dName.equals("null")) { user.setName(dName); }
					if(!dFirstName.equals("null")) { user.setFirstName(dFirstName); }
					if(!dLastName.equals("null")) { user.setLastName(dLastName); }
					if(!dEmail.equals("null")) { user.setEmail(dEmail); }
					if(!dAvatar.equals(getString(R.string.prefix_http) + getString(R.string.default_avatar))) { user.setAvatar(dAvatar); }
					user.setVanity(dVanity);
					user.setFollowing(dFollowing);
					
					mUsers.add(user);
					
					contact = new Contact();
					contact.name = user.getName();
					contact.user = user.getId();
					contact.profile = user;
					mContacts.add(contact);
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "Error parsing data "+e.toString());
			}

			// Runs even after a parse failure, so whatever mContacts holds at that point is
			// deduplicated and shown.
			mergeResults();
		}
	}
    
	/**
	 * List adapter over the mHubContacts list object itself. Rows are item_post_contact views,
	 * recycled with a ViewHolder kept in each view's tag.
	 */
	public class HubContactAdapter extends BaseAdapter 
	{
		final private Context mContext;
		public ArrayList<Contact> mItems = new ArrayList<Contact>();
		private LayoutInflater mLayoutInflater = null;

		public HubContactAdapter(Context context, ArrayList<Contact> items)
		{
			mContext = context;
			mItems = items;

			mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() 
		{
			return mItems.size();
		}

		public Object getItem(int position) 
		{
			return mItems.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		@SuppressLint("InflateParams")
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			// Inflates a new row only when no recycled view is offered. Otherwise it reuses the
			// holder from the view's tag and rebinds it through updateHolder.
			View v = convertView;

			final ViewHolder holder;

			if(convertView == null)
			{
				v = mLayoutInflater.inflate(R.layout.item_post_contact, null);

				holder = new ViewHolder(v);
				v.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)v.getTag();
			}

			if(getCount() > 0)
			{
				final Contact item = (Contact) getItem(position);
				updateHolder(position, holder, item);
			}

			return v;
		}
		
		/**
		 * Binds one member row and may start lookups that bind it again later. A device contact
		 * with an id but no name yet is filled in synchronously from ContactFetcher. A row without
		 * a profile starts a UserFetcher, whose reply stores the profile and calls updateItem to
		 * rebind.
		 */
		public void updateHolder(int position, final ViewHolder holder, final Contact item)
		{
			final User user = item.profile;
			holder.position = position;
					
			if(item.id != null && item.name == null)
			{
				Contact c = new ContactFetcher(GroupActivity.this.getApplicationContext()).fetch(item.id);
				
				item.name = c.name;
				item.photo = c.photo;
				
				item.emails = c.emails;
				item.numbers = c.numbers;
			}
			
			// Avatar priority: the profile's avatar, then the contact's photo, then the default
			// drawable. The image view's tag remembers the last URL shown, so a recycled row
			// already showing the same picture is not reloaded; a different or missing tag
			// triggers displayImage.
			if(user != null)
			{
				if(!user.getAvatar().equals(""))
				{
					String avatarTag = (String) holder.imgAvatar.getTag();
					
					if(avatarTag == null)
					{
						mImageLoader.displayImage(user.getAvatar(), holder.imgAvatar, mAvatarDisplayOptions);
					}
					else if(!avatarTag.equals(user.getAvatar()))
					{
						mImageLoader.displayImage(user.getAvatar(), holder.imgAvatar, mAvatarDisplayOptions);
					}
					
					holder.imgAvatar.setTag(user.getAvatar());
				}
				else if(item.photo != null)
				{
					String avatarTag = (String) holder.imgAvatar.getTag();
					
					if(avatarTag == null)
					{
						mImageLoader.displayImage(item.photo, holder.imgAvatar, mAvatarDisplayOptions);
					}
					else if(!avatarTag.equals(item.photo))
					{
						mImageLoader.displayImage(item.photo, holder.imgAvatar, mAvatarDisplayOptions);
					}
					
					holder.imgAvatar.setTag(item.photo);
				}
				else
				{
					holder.imgAvatar.setImageResource(R.drawable.im_default_avatar);
				}
			}
			else if(item.photo != null)
			{
				String avatarTag = (String) holder.imgAvatar.getTag();
				
				if(avatarTag == null)
				{
					mImageLoader.displayImage(item.photo, holder.imgAvatar, mAvatarDisplayOptions);
				}
				else if(!avatarTag.equals(item.photo))
				{
					mImageLoader.displayImage(item.photo, holder.imgAvatar, mAvatarDisplayOptions);
				}
				
				holder.imgAvatar.setTag(item.photo);
			}
			else
			{
				holder.imgAvatar.setImageResource(R.drawable.im_default_avatar);
			}
				
			// A profile shows its name, or its vanity when the name is empty. A row without a
			// profile shows the contact's own name.
			if(user != null)
			{
				if(!user.getName().equals(""))
				{
					holder.txtName.setText(user.getName());
				}
				else
				{
					holder.txtName.setText(user.getVanity());
				}
			}
			else
			{
				holder.txtName.setText(item.name);
			}

			// Description priority: it starts empty, takes the profile's vanity, and is
			// overwritten by the first non-empty e-mail. A phone number is written only while the
			// text still equals an empty string. For device contacts, empty e-mail and number
			// lists are loaded from ContactFetcher on demand.
			holder.txtDescription.setText("");
			
			if(user != null)
			{
				holder.txtDescription.setText(user.getVanity());
			}
			else
			{
				if(item.emails.isEmpty())
				{
					new ContactFetcher(GroupActivity.this.getApplicationContext()).fetchContactEmails(item);
				}
			}
			
			// The first e-mail is kept for the profile lookup below, even when the row already has
			// a profile.
			String email = "";
			
			if(!item.emails.isEmpty())
			{
				if(item.emails.get(0) != null && !item.emails.get(0).address.equals(""))
				{
					email = item.emails.get(0).address;
					holder.txtDescription.setText(item.emails.get(0).address);
				}
			}
			else
			{
				if(user == null && item.numbers.isEmpty())
				{
					new ContactFetcher(GroupActivity.this.getApplicationContext()).fetchContactNumbers(item);
				}
			}
			
			if(!item.numbers.isEmpty())
			{
				if(item.numbers.get(0) != null && !item.numbers.get(0).number.equals(""))
				{
					if(holder.txtDescription.getText().equals(""))
					{
						holder.txtDescription.setText(item.numbers.get(0).number);
					}
				}
			}
			else
			{
				if(user == null && item.emails.isEmpty())
				{
					holder.txtDescription.setText("");
				}
			}

			// A row without a profile looks one up by, in order of preference, user id (key "i"),
			// the first e-mail URL-encoded (key "e"), or vanity (key "v"). A row with none of
			// these starts no lookup.
			if(user == null)
			{
				if(item.user != null)
				{
					new UserFetcher(GroupActivity.this.getString(R.string.api2_base), "i", item.user, item, holder).execute();
				}
				else
				{
					if(!email.equals(""))
					{
						String encodedEmail;
						
						try
						{
							encodedEmail = URLEncoder.encode(email, "utf-8");
							new UserFetcher(GroupActivity.this.getString(R.string.api2_base), "e", encodedEmail, item, holder).execute();
						} 
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
							
							if(item.vanity != null)
							{
								new UserFetcher(GroupActivity.this.getString(R.string.api2_base), "v", item.vanity, item, holder).execute();
							}
						}
					}
					else
					{
						if(item.vanity != null)
						{
							new UserFetcher(GroupActivity.this.getString(R.string.api2_base), "v", item.vanity, item, holder).execute();
						}
					}
				}
			}

			// Tapping a row opens a ProfileCardFragment. It is keyed by user id when one is known;
			// otherwise by the device contact id, with a "contact_" prefix on the fragment tag.
			holder.layTouchBody.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FragmentManager fm = GroupActivity.this.getFragmentManager();
					ProfileCardFragment card = new ProfileCardFragment();
					Bundle args = new Bundle();
					
					if(item.user != null)
					{
						args.putString("id", item.user);
						card.setArguments(args);
						card.show(fm, item.user);
					}
					else
					{
						args.putString("contact", item.id);
						card.setArguments(args);
						card.show(fm, "contact_" + item.id);
					}
				}
			});
			
			// Remove button visibility: shown while creating, hidden for non-owners of an existing
			// hub. For the owner, it is shown on every row except the account's own, matched by
			// first e-mail when there is no profile and by profile e-mail otherwise. The owner
			// badge stays hidden in all of these branches.
			if(mHubId == null)
			{
				holder.btnRemove.setVisibility(View.VISIBLE);
				holder.imgOwner.setVisibility(View.INVISIBLE);
			}
			else
			{
				if(!mOwner)
				{
					holder.btnRemove.setVisibility(View.INVISIBLE);
					holder.imgOwner.setVisibility(View.INVISIBLE);
				}
				else
				{
					holder.btnRemove.setVisibility(View.INVISIBLE);
					holder.imgOwner.setVisibility(View.INVISIBLE);
					
					if(user == null)
					{
						if(!item.emails.isEmpty())
						{
							if(mAccountId.equals(item.emails.get(0).address))
							{
								holder.btnRemove.setVisibility(View.INVISIBLE);
								holder.imgOwner.setVisibility(View.INVISIBLE);
							}
							else
							{
								holder.btnRemove.setVisibility(View.VISIBLE);
								holder.imgOwner.setVisibility(View.INVISIBLE);
							}
						}
						else
						{
							holder.btnRemove.setVisibility(View.VISIBLE);
							holder.imgOwner.setVisibility(View.INVISIBLE);
						}
					}
					else
					{
						if(mAccountId.equals(user.getEmail()))
						{
							holder.btnRemove.setVisibility(View.INVISIBLE);
							holder.imgOwner.setVisibility(View.INVISIBLE);
						}
						else
						{
							holder.btnRemove.setVisibility(View.VISIBLE);
							holder.imgOwner.setVisibility(View.INVISIBLE);
						}
					}
				}
			}

			// A profile marked as owner overrides the rules above: no Remove button, and the owner
			// badge is shown.
			if(user != null)
			{
				if(user.owner)
				{
					holder.btnRemove.setVisibility(View.INVISIBLE);
					holder.imgOwner.setVisibility(View.VISIBLE);
				}
			}
			
			holder.btnRemove.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// While creating, removal only changes the local list. For an existing hub,
					// the button is hidden at once, and RemoveHubContact removes the row when the
					// server replies with success.
					if(mHubId == null)
					{
						removeHubContact(item);
					}
					else
					{
						if(mOwner)
						{
							// Removal is only allowed while the hub has more than two members
							if(mHubContacts.size() > 2)
							{
								// Example: with 3 members, removal goes ahead and leaves 2. With
								// 2, the empty-members alert appears instead.
								holder.btnRemove.setVisibility(View.INVISIBLE);
								new RemoveHubContact(getString(R.string.api5_base), item).execute();
							}
							else
							{
					    		GroupActivity.this.showErrorEmptyMembers();
							}
						}					
					}
				}
			});
		}
		
		/**
		 * Called by UserFetcher once a profile arrives. It replaces the member whose profile id
		 * equals the new profile's id, rebinds the given holder for that index and refreshes the
		 * list; the search stops at the first match.
		 */
		public void updateItem(final Contact item, ViewHolder holder)
		{
			if(mHubContacts.size() > 0)
			{
				for(int c = 0; c < mHubContacts.size(); c++)
				{
					if(mHubContacts.get(c).profile.getId().equals(item.profile.getId()))
					{
						mHubContacts.set(c, item);
						mAdapter.updateHolder(c, holder, item);
						mAdapter.notifyDataSetChanged();

						break;
					}
				}
			}
		}

		public void refreshItem(int position)
		{
			// Rebinds the on-screen row bound to the given position, scanning the list's children
			// from last to first by their holder's position. Nothing happens when the position is
			// past the end of mHubContacts or no visible row holds it.
			if(mHubContacts.size() > position)
			{
		        int first = mListView.getChildCount();

				for (int i = --first; i >= 0; --i)
				{
					final View v = mListView.getChildAt(i);

					if(v != null)
					{
						final ViewHolder holder = (ViewHolder)v.getTag();

						if(holder.position == position)
						{
							mAdapter.updateHolder(position, holder, mHubContacts.get(position));
							mAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}
		}

		class ViewHolder
		{
			public ImageView imgAvatar;
			public TextView txtName;
			public TextView txtDescription;
			public RelativeLayout layTouchBody;
			public ImageView btnRemove;
			public ImageView imgOwner;
			
			/**
			 * The list index this holder was last bound to, which refreshItem uses to find the
			 * row.
			 */
			public int position;

			public ViewHolder(View v)
			{
				imgAvatar = (ImageView) v.findViewById(R.id.avatar);
				txtName = (TextView) v.findViewById(R.id.user_name);
				txtDescription = (TextView) v.findViewById(R.id.user_description);
				layTouchBody = (RelativeLayout) v.findViewById(R.id.touch_body);
				btnRemove = (ImageView) v.findViewById(R.id.remove);
				imgOwner = (ImageView) v.findViewById(R.id.owner);
			}
		}
	}

	/**
	 * Dropdown adapter for the search field over mContacts. Profile data is looked up in mUsers by
	 * the contact's user id, not read from the contact itself.
	 */
	public class ContactAdapter extends BaseAdapter implements Filterable
	{
		final private Context mContext;
		public ArrayList<Contact> mItems = new ArrayList<Contact>();
		private LayoutInflater mLayoutInflater = null;

		public ContactAdapter(Context context, ArrayList<Contact> items)
		{
			mContext = context;
			mItems = items;

			mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() 
		{
			return mItems.size();
		}

		public Object getItem(int position) 
		{
			return mItems.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		@SuppressLint("InflateParams")
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;

			final ViewHolder holder;

			if(convertView == null)
			{
				v = mLayoutInflater.inflate(R.layout.item_result_contact, null);

				holder = new ViewHolder(v);
				v.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)v.getTag();
			}

			if(getCount() > 0)
			{
				final Contact item = (Contact) getItem(position);
				updateHolder(position, holder, item);
			}

			return v;
		}

		/**
		 * Uses the same avatar and name rules as the member list. Here, though, the description
		 * ends with the first phone number whenever one exists, even over an e-mail, and tapping
		 * adds the contact instead of opening a profile.
		 */
		public void updateHolder(int position, ViewHolder holder, final Contact item)
		{
			final User user = getUser(item.user);
			holder.position = position;

			if(user != null)
			{
				if(!user.getAvatar().equals(""))
				{
					String avatarTag = (String) holder.imgAvatar.getTag();
					
					if(avatarTag == null)
					{
						mImageLoader.displayImage(user.getAvatar(), holder.imgAvatar, mAvatarDisplayOptions);
					}
					else if(!avatarTag.equals(user.getAvatar()))
					{
						mImageLoader.displayImage(user.getAvatar(), holder.imgAvatar, mAvatarDisplayOptions);
					}
					
					holder.imgAvatar.setTag(user.getAvatar());
				}
				else if(item.photo != null)
				{
					String avatarTag = (String) holder.imgAvatar.getTag();
					
					if(avatarTag == null)
					{
						mImageLoader.displayImage(item.photo, holder.imgAvatar, mAvatarDisplayOptions);
					}
					else if(!avatarTag.equals(item.photo))
					{
						mImageLoader.displayImage(item.photo, holder.imgAvatar, mAvatarDisplayOptions);
					}
					
					holder.imgAvatar.setTag(item.photo);
				}
				else
				{
					holder.imgAvatar.setImageResource(R.drawable.im_default_avatar);
				}
			}
			else if(item.photo != null)
			{
				String avatarTag = (String) holder.imgAvatar.getTag();
				
				if(avatarTag == null)
				{
					mImageLoader.displayImage(item.photo, holder.imgAvatar, mAvatarDisplayOptions);
				}
				else if(!avatarTag.equals(item.photo))
				{
					mImageLoader.displayImage(item.photo, holder.imgAvatar, mAvatarDisplayOptions);
				}

				holder.imgAvatar.setTag(item.photo);
			}
			else
			{
				holder.imgAvatar.setImageResource(R.drawable.im_default_avatar);
			}
			
			if(user != null)
			{
				if(!user.getName().equals(""))
				{
					holder.txtName.setText(user.getName());
				}
				else
				{
					holder.txtName.setText(user.getVanity());
				}
			}
			else
			{
				holder.txtName.setText(item.name);
			}

			if(user != null)
			{
				holder.txtDescription.setText(user.getVanity());
			}
			else
			{
				if(item.emails.isEmpty())
				{
					new ContactFetcher(GroupActivity.this.getApplicationContext()).fetchContactEmails(item);
				}
			}
			
			if(!item.emails.isEmpty())
			{
				if(item.emails.get(0) != null && !item.emails.get(0).address.equals(""))
				{
					holder.txtDescription.setText(item.emails.get(0).address);
				}
			}
			else
			{
				if(user == null && item.numbers.isEmpty())
				{
					new ContactFetcher(GroupActivity.this.getApplicationContext()).fetchContactNumbers(item);
				}
			}
			
			if(!item.numbers.isEmpty())
			{
				if(item.numbers.get(0) != null && !item.numbers.get(0).number.equals(""))
				{
					holder.txtDescription.setText(item.numbers.get(0).number);
				}
			}
			else
			{
				if(user == null && item.emails.isEmpty())
				{
					holder.txtDescription.setText("");
				}
			}
			
			holder.layTouchBody.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// While creating, the chosen contact is added locally and duplicates are
					// ignored. For an existing hub, only the owner sends it to the server,
					// clearing the search text first.
					if(mHubId == null)
					{
						addHubContact(item);
					}
					else
					{
						if(mOwner)
						{
							txtContact.setText("");
							new AddHubContact(getString(R.string.api5_base), item).execute();
						}
					}
				}
			});
		}

		/**
		 * Replaces the suggestion that has the same device contact id, rebinds the given holder at
		 * that index and refreshes the dropdown.
		 */
		public void updateItem(final Contact item, ViewHolder holder)
		{
			if(mContacts.size() > 0)
			{
				for(int c = 0; c < mContacts.size(); c++)
				{
					if(mContacts.get(c).id.equals(item.id))
					{
						mContacts.set(c, item);
						mContactAdapter.updateHolder(c, holder, item);
						mContactAdapter.notifyDataSetChanged();

						break;
					}
				}
			}
		}

		public void refreshItem(int position)
		{
			if(mContacts.size() > position)
			{
		        int first = mListView.getChildCount();

				for (int i = --first; i >= 0; --i)
				{
					final View v = mListView.getChildAt(i);

					if(v != null)
					{
						final ViewHolder holder = (ViewHolder)v.getTag();

						if(holder.position == position)
						{
							mContactAdapter.updateHolder(position, holder, mContacts.get(position));
							mContactAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}
		}
		
		@Override		
		public Filter getFilter() 
		{			
			// Performs no local narrowing. For any non-null constraint it publishes the whole
			// mContacts list, which MovyContactFetcher filled from the server's keyword search. A
			// result with no items invalidates the data set rather than just notifying a change.
			Filter filter = new Filter() 			
			{
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results)
				{
					if(results != null && results.count > 0) {
						notifyDataSetChanged();
					}
					else {
						notifyDataSetInvalidated();
					}
				}

				@Override			
				protected FilterResults performFiltering(CharSequence constraint)
				{
					FilterResults filterResults = new FilterResults();

					if(constraint != null)
					{
						mItems = mContacts;
						filterResults.values = mItems; 
						filterResults.count = mItems.size();
					}

					return filterResults;
				}			
			};		
			
			return filter;
		}			

		class ViewHolder
		{
			public ImageView imgAvatar;
			public ImageView imgSource;
			public TextView txtName;
			public TextView txtDescription;
			public RelativeLayout layTouchBody;
			public String contactId;
			
			public int position;

			public ViewHolder(View v)
			{
				imgAvatar = (ImageView) v.findViewById(R.id.avatar);
				imgSource = (ImageView) v.findViewById(R.id.source);
				txtName = (TextView) v.findViewById(R.id.user_name);
				txtDescription = (TextView) v.findViewById(R.id.user_description);
				layTouchBody = (RelativeLayout) v.findViewById(R.id.touch_body);
			}
		}
	}
	
	/**
	 * Looks up one user profile by a key and a value. When both account fields are set, it calls
	 * base + account + "/" + password + "/contact/" + key + "/" + value and reads the reply's
	 * "contact" object; otherwise it calls base + "p/" + key + "/" + value and reads "user".
	 * Example: key "i" with value 42 ends in "/contact/i/42".
	 */
	class UserFetcher extends AsyncTask<Integer, String, Void>
	{
		InputStream is = null;
	    String result = "";
	    String mApiBase, mKey, mValue;
	    Contact mContact;
	    HubContactAdapter.ViewHolder mHolder;
	    
	    /**
	     * Built without a contact and holder, the task only caches the user and refreshes the
	     * member list when the reply arrives.
	     */
	    public UserFetcher(String base)
	    {
	    	mApiBase = base;
	    	mKey = null;
	    	mValue = null;
	    	mContact = null;
	    	mHolder = null;
	    }
	    
	    public UserFetcher(String base, String key, String value, Contact contact, HubContactAdapter.ViewHolder holder)
	    {
	    	mApiBase = base;
	    	mKey = key;
	    	mValue = value;
	    	mContact = contact;
	    	mHolder = holder;
	    }
	    
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Integer... args)
		{
			String apiCall = mApiBase;

			if(mAccountId != null && mAccountPass != null)
			{
				apiCall += mAccountId + "/" + mAccountPass + "/contact/";
			}
			else
			{
				apiCall += "p/";
			}

			apiCall += mKey + "/" + mValue;
			
			Log.e(TAG, "API Call  " + hidePassword(apiCall));

			// Download the data.
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(apiCall);

			try
			{
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			}
			catch(Exception e)
			{
				Log.e(TAG, "Error in http connection "+e.toString());
			}

			// Read the result from the webservice.
			try
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
				
				while ((line = br.readLine()) != null) {
		            sb.append(line + "\n");
		        }
				
				is.close();
				result = sb.toString();
			}
			catch(Exception e)
			{
				Log.e(TAG, "Error converting result "+e.toString());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			try
			{
				JSONObject jsonResponse = new JSONObject(result);
				
				String jsonTag = "";

				if(mAccountId != null && mAccountPass != null)
				{
					jsonTag = "contact";
				}
				else
				{
					jsonTag = "user";
				}
				
				JSONObject jsonData = jsonResponse.getJSONObject(jsonTag);

				if(jsonData != null)
				{
					String dId = jsonData.getString("id");
					String dName = jsonData.getString("name");
					String dFirstName = jsonData.getString("firstname");
					String dLastName = jsonData.getString("lastname");
					String dEmail = null;

					// E-mail and following are optional in the reply and are stored only when
					// present. The other keys read here are required; a missing one throws, and
					// the profile is dropped through the catch below.
					if(jsonData.has("email"))
					{
						dEmail = jsonData.getString("email");
					}
					
					String dAvatar = getString(R.string.prefix_http) + jsonData.getString("avatar");
					String dVanity = jsonData.getString("vanity");
					String dFollowing = null;
					
					if(jsonData.has("following"))
					{
						dFollowing = jsonData.getString("following");
					}
					
					String dCountPosts = jsonData.getString("count_posts");
					String dCountFollowing = jsonData.getString("count_following");
					String dCountFollowers = jsonData.getString("count_followers");

					User user = new User();
					user.setId(dId);
					if(!dName.equals("null")) { user.setName(dName); }
					if(!dFirstName.equals("null")) { user.setFirstName(dFirstName); }
					if(!dLastName.equals("null")) { user.setLastName(dLastName); }
					if(dEmail != null) { user.setEmail(dEmail); }
					
					if(!dAvatar.equals(getString(R.string.prefix_http) + getString(R.string.default_avatar))) { user.setAvatar(dAvatar); }
					user.setVanity(dVanity);
					
					if(dFollowing != null)
					{
						user.setFollowing(dFollowing);
					}

					// Counts arrive as text. "null" becomes 0, and anything else goes through
					// Integer.parseInt, which throws on non-numeric text and drops the whole
					// profile through the catch below.
					if(!dCountPosts.equals("null")) { user.setCountPosts(Integer.parseInt(dCountPosts)); }
					else { user.setCountPosts(0); }

					if(!dCountFollowing.equals("null")) { user.setCountFollowing(Integer.parseInt(dCountFollowing)); }
					else { user.setCountFollowing(0); }

					if(!dCountFollowers.equals("null")) { user.setCountFollowers(Integer.parseInt(dCountFollowers)); }
					else { user.setCountFollowers(0); }

					// The profile is cached before being attached, so ContactAdapter's getUser can
					// also find it. Then either the waiting row is rebound through updateItem or
					// the member list is simply refreshed.
					mUsers.add(user);
					
					if(mContact != null && mHolder != null)
					{
						mContact.profile = user;
						mAdapter.updateItem(mContact, mHolder);
					}
					else
					{
						mAdapter.notifyDataSetChanged();
					}
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "Error parsing data "+e.toString());
			}
		}
	}
	
	/**
	 * Loads the hub header (name, cover and owner) into a new Hub and then calls populateData. On
	 * any parse failure only a log line is written, and the form keeps its initial state.
	 */
	class FetchHub extends AsyncTask<String, String, Void>
	{
		InputStream is = null;
	    String result = "";
    	String mApiBase;
	    
	    public FetchHub(String base)
	    {
	    	mApiBase = base;
	    }
	    
		@Override
		protected Void doInBackground(String... args)
		{
			String apiCall = mApiBase;

			// URL shape: base + account + "/" + password + "/stream/hubs/" + hub id.
			apiCall += mAccountId + "/" + mAccountPass + "/stream/hubs/" + mHubId;
			Log.e(TAG, "API Call  " + hidePassword(apiCall));

			// Download the data.
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(apiCall);

			try
			{
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			}
			catch(Exception e)
			{
				Log.e(TAG, "Error in http connection "+e.toString());
			}

			// Read the result from the webservice.
			try
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
				
				while ((line = br.readLine()) != null) {
		            sb.append(line + "\n");
		        }
				
				is.close();
				result = sb.toString();
			}
			catch(Exception e)
			{
				Log.e(TAG, "Error converting result "+e.toString());
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			try
			{
				JSONObject jsonResponse = new JSONObject(result);
				JSONArray json = jsonResponse.getJSONArray("hub");

				if(json != null)
				{
					// Only the first element of the "hub" array is read.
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

					mHub = new Hub();
					mHub.id = dId;
					if(!dName.equals("null")) { mHub.name = dName; }
					// A cover equal to prefix_http + default_group_cover leaves mHub.avatar at its
					// initial value, so populateData falls back to the default cover string.
					if(!dCover.equals(getString(R.string.prefix_http) + getString(R.string.default_group_cover))) { mHub.avatar = dCover; }
					if(!dVanity.equals("null")) { mHub.vanity = dVanity; }
					if(!dAdded.equals("null")) { mHub.added = dAdded; }
					if(!dAddedTimestamp.equals("null")) { mHub.addedTimestamp = dAddedTimestamp; }
					if(!dModified.equals("null")) { mHub.modified = dModified; }
					if(!dModifiedTimestamp.equals("null")) { mHub.modifiedTimestamp = dModifiedTimestamp; }
					if(!dServerTimestamp.equals("null")) { mHub.serverTimestamp = dServerTimestamp; }
					if(!dOwner.equals("null")) { mHub.owner = dOwner; }
					
					// Owner details are attached only when an owner id is present. populateData
					// reads the owner's e-mail from this User to decide whether the account owns
					// the hub.
					if(!mHub.owner.equals(""))
					{
						mHub.user = new User();

						mHub.user.setId(mHub.owner);
						if(!dOwnerName.equals("null")) { mHub.user.setName(dOwnerName); }
						if(!dOwnerFirstName.equals("null")) { mHub.user.setFirstName(dOwnerFirstName); }
						if(!dOwnerLastName.equals("null")) { mHub.user.setLastName(dOwnerLastName); }
						if(!dOwnerEmail.equals("null")) { mHub.user.setEmail(dOwnerEmail); }
						if(!dOwnerAvatar.equals(getString(R.string.prefix_http) + getString(R.string.default_avatar))) { mHub.user.setAvatar(dOwnerAvatar); }
						if(!dOwnerVanity.equals("null")) { mHub.user.setVanity(dOwnerVanity); }
					}
				}
				
		        Log.e(TAG, "Hub Fetched");
				populateData();
			}
			catch(Exception e)
			{
				Log.e(TAG, "Error parsing data "+e.toString());
			}
		}
	}
	
	/**
	 * Asks the server to add a member by e-mail, using GET base + account + "/" + password +
	 * "/stream/hubs/<hub>/contacts/add/<email>". A reply whose text contains "success" counts as
	 * accepted, and only then is the contact added locally; anything else shows the generic error.
	 */
	class AddHubContact extends AsyncTask<String, String, Void>
	{
		InputStream is = null;
	    String result = "";
    	String mApiBase;
    	Contact mContact;
    	
	    public AddHubContact(String base, Contact contact)
	    {
	    	mApiBase = base;
	    	mContact = contact;
	    }

	    @Override
	    protected void onPreExecute()
	    {
	    	super.onPreExecute();
	    	// Clears the search box and shows the spinner before the request starts; onPostExecute
	    	// hides the spinner again on both outcomes.
	    	txtContact.setText("");
	    	prgLoading.setVisibility(View.VISIBLE);
	    }
	    
	    @Override
		protected Void doInBackground(String... args)
		{
			String urlQuery = mApiBase + mAccountId + "/" + mAccountPass + "/stream/hubs/" + mHubId + "/contacts/add/" + mContact.getEmail();

			// Create HTTPClient and Http Get
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(urlQuery);

			try
			{
				Log.e(TAG, "Add Contact " + hidePassword(urlQuery));
				
				// Do the GET call and store the result.
				HttpResponse response = client.execute(httpGet);

				if(response!=null)
				{
					InputStream in = response.getEntity().getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					StringBuilder str = new StringBuilder();
					String line = null;
					
					try
					{
						while ((line = reader.readLine()) != null)
						{
							str.append(line + "\n");
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					finally
					{
						try
						{
							in.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}

					result = str.toString();
					Log.e(TAG, "Server Response " + result);
				}
			}
			catch (IOException e)
			{
				Log.e(TAG, "Server Error " + e.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			if(result.contains("success"))
			{
				addHubContact(mContact);
			}
			else
			{
				showGenericError();
			}

			prgLoading.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Mirrors AddHubContact with "/contacts/remove/<email>". On a reply containing "success", the
	 * contact is taken out of mHubContacts; otherwise the generic error is shown.
	 */
	class RemoveHubContact extends AsyncTask<String, String, Void>
	{
		InputStream is = null;
	    String result = "";
    	String mApiBase;
    	Contact mContact;
    	
	    public RemoveHubContact(String base, Contact contact)
	    {
	    	mApiBase = base;
	    	mContact = contact;
	    }

	    @Override
	    protected void onPreExecute()
	    {
	    	super.onPreExecute();
	    	prgLoading.setVisibility(View.VISIBLE);
	    }
	    
	    @Override
		protected Void doInBackground(String... args)
		{
			String urlQuery = mApiBase + mAccountId + "/" + mAccountPass + "/stream/hubs/" + mHubId + "/contacts/remove/" + mContact.getEmail();

			// Create HTTPClient and Http Get
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(urlQuery);

			try
			{
				Log.e(TAG, "Remove Contact " + hidePassword(urlQuery));
				
				// Do the GET call and store the result.
				HttpResponse response = client.execute(httpGet);

				if(response!=null)
				{
					InputStream in = response.getEntity().getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					StringBuilder str = new StringBuilder();
					String line = null;
					
					try
					{
						while ((line = reader.readLine()) != null)
						{
							str.append(line + "\n");
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					finally
					{
						try
						{
							in.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}

					result = str.toString();
					Log.e(TAG, "Server Response " + result);
				}
			}
			catch (IOException e)
			{
				Log.e(TAG, "Server Error " + e.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			if(result.contains("success"))
			{
				removeHubContact(mContact);
			}
			else
			{
				showGenericError();
			}

			prgLoading.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Uploads the cover file named by mFinalAvatar as one multipart/form-data part named
	 * uploadedfile. On success it continues the save with UpdateHub or CreateHub.
	 */
	class UploadAvatar extends AsyncTask<String, String, Void>
	{
    	HttpURLConnection connection = null;
    	DataOutputStream outputStream = null;
    	DataInputStream inputStream = null;	 
    	File fileToUpload;
    	
    	String urlToUpload = mFinalAvatar.replace("file://", "");
    	String urlServer = GroupActivity.this.getString(R.string.api_upload_image);

    	String filename;
    	
    	int headerSize, bytesAvailable, bufferSize, bytesRead, totalSize, bytesSent;
    	
    	byte[] buffer;
    	String lineEnd = "\r\n";
    	String twoHyphens = "--";
    	String boundary =  "*****";
    	/**
    	 * Chunk ceiling of 256 KiB, that is 262144 bytes per read.
    	 */
    	int maxBufferSize = 256*1024;
    	
        InputStream is = null;
	    String result = "";

	    public UploadAvatar()
	    {
	    	
	    }
	    
	    @Override
		protected Void doInBackground(String... args)
		{
	    	try
	    	{
	    		// Checkes if the image exists, if not it won't bother trying to do anything else.
	    		fileToUpload = new File(urlToUpload);
	    		FileInputStream fileInputStream = new FileInputStream(fileToUpload);
	    		URL url = new URL(urlServer);

	    		connection = (HttpURLConnection) url.openConnection();

	    		connection.setDoInput(true);						// Allow Inputs
	    		connection.setDoOutput(true);						// Allow Outputs
	    		connection.setUseCaches(false);						// Don't use a Cached Copy
	    		
	    		// The body length for fixed-length streaming is the file size from available() +
	    		// headerSize + the file name's length. Example: a 600000-byte file "photo.png"
	    		// gives 600000 + 89 + 9 = 600098 bytes.
	    		headerSize = 67 + 22;
	    		bytesAvailable = fileInputStream.available(); 		// Create a buffer of maximum size
	    		bufferSize = Math.min(bytesAvailable, maxBufferSize);
	    		buffer = new byte[bufferSize];
	    		filename = urlToUpload.substring( urlToUpload.lastIndexOf('/') + 1 );
	    		totalSize = bytesAvailable + headerSize + filename.length();
	    		// Fixed-length mode has to be set before getOutputStream. After that, the bytes
	    		// written below must add up to exactly totalSize.
	    		connection.setFixedLengthStreamingMode(totalSize);
	    		
	    		Log.e(TAG, "Uploading " + filename);

	    		connection.setRequestMethod("POST");
	    		connection.setRequestProperty("Connection", "Keep-Alive");
	    		connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

	    		outputStream = new DataOutputStream( connection.getOutputStream() );
	    		outputStream.writeBytes(twoHyphens + boundary + lineEnd);
	    		// Part header naming the form field and the file. A blank line follows, and then
	    		// the file bytes.
	    		outputStream.writeBytes("Content-Disposition: form-data; name='uploadedfile';filename='" + filename + "'" + lineEnd);
	    		outputStream.writeBytes(lineEnd);

	    		// Read file
	    		bytesRead = fileInputStream.read(buffer, 0, bufferSize);
	    		bytesSent = 0;

	    		// Copies the file in chunks of at most 256 KiB, sizing each chunk from
	    		// available(). Progress is logged from the second chunk on, as bytesSent * 100 /
	    		// totalSize. In the 600098-byte example, the second pass logs 262144 * 100 /
	    		// 600098 = 43%.
	    		while (bytesRead > 0)
	    		{
	    			if(bytesSent > 0)
	    			{
	    				int pg = (bytesSent * 100) / totalSize;
	    				Log.e(TAG, pg + "% Uploaded ");
	    			}
	    			
	    			bytesSent += bufferSize;
	    			outputStream.write(buffer, 0, bufferSize);
		    		bytesAvailable = fileInputStream.available();
		    		bufferSize = Math.min(bytesAvailable, maxBufferSize);
		    		bytesRead = fileInputStream.read(buffer, 0, bufferSize);		    		
	    		}

	    		outputStream.writeBytes(lineEnd);
	    		// The closing boundary ends with two extra hyphens, which marks the end of the
	    		// multipart body.
	    		outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

	    		// Read the server response.
				InputStream in = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder str = new StringBuilder();
				String line = null;
				
				try
				{
					while ((line = reader.readLine()) != null)
					{
						str.append(line + "\n");
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				finally
				{
					try
					{
						in.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}

				result = str.toString();
				
				Log.e(TAG, "Server Response " + result);
				
				JSONArray jsonArray = new JSONObject(result).getJSONArray("file");
					
				if(jsonArray != null)
				{
					String dUrl = jsonArray.getJSONObject(0).getString("url");
					
					mFinalAvatar = dUrl.replace("http://", "");
					
					Log.e(TAG, "Avatar Uploaded: " + mFinalAvatar);
					
					mAvatarUploaded = true;
				}
				else
				{
					mFinalAvatar = GroupActivity.this.getString(R.string.default_avatar);
					
					Log.e(TAG, "Error Uploading Avatar");
					
					mAvatarUploaded = false;
				}
	    		
	    		fileInputStream.close();
	    		outputStream.flush();
	    		outputStream.close();
				outputStream = null;
				connection.disconnect();
	    	}
	    	catch(Exception e)
	    	{
	    		Log.e(TAG, "Error sending data "+e.toString());
	    	}

			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			// Runs on the main thread after the upload. On success it chains to the request
			// matching the screen's mode, which reads the uploaded URL from mFinalAvatar.
			if(!mAvatarUploaded)
			{
				// the cover did not upload: save nothing rather than the local file path
				alertError();
			}
			else if(mOwner)
	        {
				if(mHubId != null)
				{
					new UpdateHub().execute();
				}
				else
				{
					new CreateHub().execute();
				}
	        }
		}
	}

	/**
	 * Dismisses the progress dialog and shows a confirmation that closes the screen when
	 * acknowledged; alertUpdated below behaves the same way with its own texts.
	 */
	public void alertCreated()
	{
		hideDialog();
		
		new AlertDialog.Builder(GroupActivity.this)
		.setTitle(R.string.create_hub_alert_updated_title)
        .setMessage(R.string.create_hub_alert_updated_message)
        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
			{
            	GroupActivity.this.finish();
			}
        })
        .show();
	}
	
	public void alertUpdated()
	{
		hideDialog();
		
		new AlertDialog.Builder(GroupActivity.this)
		.setTitle(R.string.update_hub_alert_updated_title)
        .setMessage(R.string.update_hub_alert_updated_message)
        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
			{
            	GroupActivity.this.finish();
			}
        })
        .show();
	}
	
	/**
	 * Dismisses the progress dialog and leaves the screen open, so the user can correct the form
	 * and save again.
	 */
	public void alertError()
	{
		hideDialog();
		
		new AlertDialog.Builder(GroupActivity.this)
		.setTitle(R.string.alert_error_title)
        .setMessage(R.string.alert_error_message)
        .setNeutralButton(R.string.ok, null)
        .show();
	}

	class CreateHub extends AsyncTask<String, String, Void>
	{
        InputStream is = null;
	    String result = "";
	    
	    private JSONObject json;
	    
		@SuppressLint("SimpleDateFormat")
		@Override
		protected Void doInBackground(String... params)
		{
			String urlQuery = GroupActivity.this.getString(R.string.api5_base) + mAccountId + "/" + mAccountPass + "/stream/hubs/create";

			// Create HTTPClient and Http Post
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(urlQuery);
			
			json = new JSONObject();

			try
			{
				json.put("name", txtName.getText().toString().trim());

				if(mHubContacts.size() > 0)
				{
					JSONArray jsonMembersArray = new JSONArray();
					
					for(int i = 0; i < mHubContacts.size(); i++)
					{
						// Member i is stored at index i, so the array keeps the list's order.
						jsonMembersArray.put(i, mHubContacts.get(i).getEmail());
					}
					
					json.put("members", jsonMembersArray);
					Log.e(TAG, "JSON Members " + jsonMembersArray.toString());
				}
				
				if(newAvatar)
				{
					// mFinalAvatar holds the uploaded URL at this point, or the default cover
					// string when the cover was reset.
					json.put("cover", mFinalAvatar);
				}
			}
			catch (JSONException e)
			{
				Log.e(TAG, "JSON Error " + e.getMessage());
			}

			JSONArray postjson = new JSONArray();
			postjson.put(json);
			
			try
			{
				// The JSON text is sent as the UTF-8 request body. The same object, wrapped in a
				// one-element array, is also attached to the request's HttpParams under "post".
				httpPost.setEntity(new StringEntity(json.toString(), "UTF8"));
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			
			httpPost.setHeader("Content-type", "application/json");
			httpPost.getParams().setParameter("post", postjson);

			try
			{
				Log.e(TAG, "API Call " + hidePassword(urlQuery));
				Log.e(TAG, "JSON " + json);

				// Do the POST call and store the result.
				HttpResponse response = httpClient.execute(httpPost);

				if(response!=null)
				{
					Log.e(TAG, "Data sent");
					
					InputStream in = response.getEntity().getContent();
					
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					StringBuilder str = new StringBuilder();
					String line = null;
					
					try
					{
						while ((line = reader.readLine()) != null)
						{
							str.append(line + "\n");
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					finally
					{
						try
						{
							in.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}

					result = str.toString();
					Log.e(TAG, "Server Response " + result);
				}
			}
			catch (IOException e)
			{
				Log.e(TAG, "Server Error " + e.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			// An empty or non-JSON reply, such as the empty result left by a network error, throws
			// JSONException and ends in alertError.
			try
			{
				JSONObject jsonResponse = new JSONObject(result);

				if(jsonResponse.has("hub"))
				{
					JSONArray json = jsonResponse.getJSONArray("hub");

					if(json != null)
					{
						JSONObject jsonData = json.getJSONObject(0);

						if(jsonData.has("id"))
						{
							GroupActivity.this.alertCreated();
						}
						else
						{
							GroupActivity.this.alertError();
						}
					}
				}
				else
				{
					GroupActivity.this.alertError();
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				GroupActivity.this.alertError();
			}
		}
	}

	/**
	 * Same request and reply handling as CreateHub, posted to "/stream/hubs/<hub>/edit" with only
	 * the name and, when newAvatar is set, the cover. Members change separately through
	 * AddHubContact and RemoveHubContact.
	 */
	class UpdateHub extends AsyncTask<String, String, Void>
	{
        InputStream is = null;
	    String result = "";
	    
	    private JSONObject json;
	    
		@SuppressLint("SimpleDateFormat")
		@Override
		protected Void doInBackground(String... params)
		{
			String urlQuery = GroupActivity.this.getString(R.string.api5_base) + mAccountId + "/" + mAccountPass + "/stream/hubs/" + mHubId + "/edit";

			// Create HTTPClient and Http Post
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(urlQuery);
			
			json = new JSONObject();

			try
			{
				json.put("name", txtName.getText().toString().trim());

				if(newAvatar)
				{
					json.put("cover", mFinalAvatar);
				}
			}
			catch (JSONException e)
			{
				Log.e(TAG, "JSON Error " + e.getMessage());
			}

			JSONArray postjson = new JSONArray();
			postjson.put(json);
			
			try
			{
				httpPost.setEntity(new StringEntity(json.toString(), "UTF8"));
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			
			httpPost.setHeader("Content-type", "application/json");
			httpPost.getParams().setParameter("post", postjson);

			try
			{
				Log.e(TAG, "API Call " + hidePassword(urlQuery));
				Log.e(TAG, "JSON " + json);

				// Do the POST call and store the result.
				HttpResponse response = httpClient.execute(httpPost);

				if(response!=null)
				{
					Log.e(TAG, "Data sent");
					
					InputStream in = response.getEntity().getContent();
					
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					StringBuilder str = new StringBuilder();
					String line = null;
					
					try
					{
						while ((line = reader.readLine()) != null)
						{
							str.append(line + "\n");
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					finally
					{
						try
						{
							in.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}

					result = str.toString();
					Log.e(TAG, "Server Response " + result);
				}
			}
			catch (IOException e)
			{
				Log.e(TAG, "Server Error " + e.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			try
			{
				JSONObject jsonResponse = new JSONObject(result);

				if(jsonResponse.has("hub"))
				{
					JSONArray json = jsonResponse.getJSONArray("hub");

					if(json != null)
					{
						JSONObject jsonData = json.getJSONObject(0);

						if(jsonData.has("id"))
						{
							GroupActivity.this.alertUpdated();
						}
						else
						{
							GroupActivity.this.alertError();
						}
					}
				}
				else
				{
					GroupActivity.this.alertError();
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				GroupActivity.this.alertError();
			}
		}
	}

    /**
     * Asks for confirmation first. Yes shows a progress dialog and runs GroupDelete; No just
     * closes the dialog.
     */
    public void delete()
	{
		new AlertDialog.Builder(GroupActivity.this)
		.setIcon(R.drawable.ic_warning_red)
	    .setTitle(R.string.dialog_group_delete_title)
	    .setMessage(R.string.dialog_group_delete_message)
	    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton)
	        {
	        	showDeleting();
	        	new GroupDelete(GroupActivity.this.getString(R.string.api5_base)).execute();
	        }
	    })
	    .setNegativeButton(R.string.no, null).show();
	}

    public void showDeleting()
    {
    	mProgressDialog = ProgressDialog.show(GroupActivity.this, GroupActivity.this.getString(R.string.dialog_group_deleting_title), GroupActivity.this.getString(R.string.dialog_group_deleting_title));
    }

	/**
	 * mProgressDialog refers to whichever progress dialog was shown last (saving, deleting or
	 * leaving), and this dismisses that one. With none shown yet it does nothing.
	 */
	public void hideDialog()
	{
		if(mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		} 
	}

	/**
	 * Sends GET base + account + "/" + password + "/delete/hub/<hub>". onPostExecute dismisses the
	 * dialog and closes the screen whatever the reply was, including after a network error.
	 */
	class GroupDelete extends AsyncTask<String, String, Void>
	{
        InputStream is = null;
	    String result = "";
    	String baseApiUrl;
    	
        public GroupDelete(String baseApi)
        {
        	baseApiUrl = baseApi;
        }
	
        @Override
        protected Void doInBackground(String... params)
        {
    		String urlQuery = baseApiUrl + mAccountId + "/" + mAccountPass + "/delete/hub/" + mHubId;
    		
    		HttpClient httpClient = new DefaultHttpClient();
    		HttpGet httpGet = new HttpGet(urlQuery);

    		try
    		{
    			Log.e(TAG, "Delete " + hidePassword(urlQuery));
        		HttpResponse response = httpClient.execute(httpGet);
        		
    			if(response!=null)
    			{
    				Log.e(TAG, "Request sent");
        			
    				InputStream in = response.getEntity().getContent();
        			
        			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        			StringBuilder str = new StringBuilder();
        			String line = null;
        			
        			try
        			{
        				while ((line = reader.readLine()) != null)
        				{
        					str.append(line + "\n");
        				}
        			}
        			catch (IOException e)
        			{
        				e.printStackTrace();
        			}
        			finally
        			{
        				try
        				{
							in.close();
						}
        				catch (IOException e)
        				{
							e.printStackTrace();
						}
        			}

        			result = str.toString();
        			Log.e(TAG, "Server Response " + result);
    			}
        		
    		}
    		catch (IOException e)
    		{
        		Log.e(TAG, "Server Error " + e.getMessage());
    		}

            return null;
        }
	
        @Override
        protected void onPostExecute(Void v)
        {
        	GroupActivity.this.hideDialog();
        	GroupActivity.this.finish();
        }
	}
	
    /**
     * Same confirmation flow as delete, but it runs GroupLeave for an account that does not own
     * the hub.
     */
    public void leave()
	{
		new AlertDialog.Builder(GroupActivity.this)
		.setIcon(R.drawable.ic_warning_red)
	    .setTitle(R.string.dialog_group_leave_title)
	    .setMessage(R.string.dialog_group_leave_message)
	    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton)
	        {
	        	showLeaving();
	        	new GroupLeave(GroupActivity.this.getString(R.string.api5_base)).execute();
	        }
	    })
	    .setNegativeButton(R.string.no, null).show();
	}

    public void showLeaving()
    {
    	mProgressDialog = ProgressDialog.show(GroupActivity.this, GroupActivity.this.getString(R.string.dialog_group_leaving_title), GroupActivity.this.getString(R.string.dialog_group_leaving_title));
    }
	
	/**
	 * Sends GET base + account + "/" + password + "/leave/hub/<hub>". Like GroupDelete, it closes
	 * the screen without checking the reply.
	 */
	class GroupLeave extends AsyncTask<String, String, Void>
	{
        InputStream is = null;
	    String result = "";
    	String baseApiUrl;
    	
        public GroupLeave(String baseApi)
        {
        	baseApiUrl = baseApi;
        }
	
        @Override
        protected Void doInBackground(String... params)
        {
    		String urlQuery = baseApiUrl + mAccountId + "/" + mAccountPass + "/leave/hub/" + mHubId;
    		
    		HttpClient httpClient = new DefaultHttpClient();
    		HttpGet httpGet = new HttpGet(urlQuery);

    		try
    		{
    			Log.e(TAG, "Leave " + hidePassword(urlQuery));
        		HttpResponse response = httpClient.execute(httpGet);
        		
    			if(response!=null)
    			{
    				Log.e(TAG, "Request sent");
        			
    				InputStream in = response.getEntity().getContent();
        			
        			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        			StringBuilder str = new StringBuilder();
        			String line = null;
        			
        			try
        			{
        				while ((line = reader.readLine()) != null)
        				{
        					str.append(line + "\n");
        				}
        			}
        			catch (IOException e)
        			{
        				e.printStackTrace();
        			}
        			finally
        			{
        				try
        				{
							in.close();
						}
        				catch (IOException e)
        				{
							e.printStackTrace();
						}
        			}

        			result = str.toString();
        			Log.e(TAG, "Server Response " + result);
    			}
        		
    		}
    		catch (IOException e)
    		{
        		Log.e(TAG, "Server Error " + e.getMessage());
    		}

            return null;
        }
	
        @Override
        protected void onPostExecute(Void v)
        {
        	GroupActivity.this.hideDialog();
        	GroupActivity.this.finish();
        }
	}
	
	public void showErrorEmptyName()
	{
		new AlertDialog.Builder(GroupActivity.this)
		.setTitle(R.string.alert_error_title_group_empty)
        .setMessage(R.string.alert_error_message_group_empty_name)
        .setNeutralButton(R.string.ok, null)
        .show();
	}
	
	public void showErrorEmptyMembers()
	{
		new AlertDialog.Builder(GroupActivity.this)
		.setTitle(R.string.alert_error_title_group_empty)
        .setMessage(R.string.alert_error_message_group_empty_members)
        .setNeutralButton(R.string.ok, null)
        .show();
	}
	
	/**
	 * Checks the trimmed name first and the member count second, so at most one alert appears.
	 * Example: a blank name with no members reports only the empty name. A name of spaces alone
	 * counts as blank.
	 */
	protected boolean isFormValid()
	{
		boolean isFormValid = true;

		if(txtName.getText().toString().trim().equals(""))
		{
			isFormValid = false;
			showErrorEmptyName();
		}

		if(isFormValid && mHubContacts.size() < 1)
		{
			isFormValid = false;
			showErrorEmptyMembers();
		}

		return isFormValid;
	}
	
	/**
	 * Validates the form, shows a progress dialog, and then either uploads the cover first or
	 * creates the hub directly. Uploading happens when the cover is new, not yet uploaded, and not
	 * the default cover string. Example: a picked and cropped image leaves mFinalAvatar as a local
	 * path, so UploadAvatar runs and then starts CreateHub.
	 */
	protected void createHub()
	{
		if(isFormValid())
		{
			mProgressDialog = ProgressDialog.show(GroupActivity.this, GroupActivity.this.getString(R.string.create_hub_progress_title), GroupActivity.this.getString(R.string.create_hub_progress_message));

			if(newAvatar)
			{
				if(!mAvatarUploaded && !mFinalAvatar.equals(getString(R.string.default_group_cover)))
		        {
		        	//Uploads the image and then creates the group.
		        	new UploadAvatar().execute();
		        }
				else
		        {
					//Creates the group using an existing image.
					new CreateHub().execute();
		        }
			}
			else
			{
				// No new cover image.
				new CreateHub().execute();
			}
		}
	}
	
    /**
     * Without a cover change, an unchanged trimmed name closes the screen without any request,
     * while a renamed hub sends UpdateHub. Example: hub "Team" saved with the name "Team " just
     * finishes, because trimming makes the two equal. With a cover change it uploads first, unless
     * the cover is already uploaded or has been reset to the default string.
     */
    protected void updateHub()
    {
    	if(isFormValid())
		{
    		if(!newAvatar)
			{
				if(!mHub.name.equals(txtName.getText().toString().trim()))
				{
					mProgressDialog = ProgressDialog.show(GroupActivity.this, GroupActivity.this.getString(R.string.update_hub_progress_title), GroupActivity.this.getString(R.string.update_hub_progress_message));
		        	new UpdateHub().execute();
		        }
		        else
		        {
		        	GroupActivity.this.finish();
		        }
			}
			else
			{
				mProgressDialog = ProgressDialog.show(GroupActivity.this, GroupActivity.this.getString(R.string.update_hub_progress_title), GroupActivity.this.getString(R.string.update_hub_progress_message));
		
		        if(!mAvatarUploaded && !mFinalAvatar.equals(getString(R.string.default_group_cover)))
		        {
		        	//Uploads the image and then updates the group.
		        	new UploadAvatar().execute();
		        }
		        else
		        {
		        	//Updates the group using an existing image.
		        	new UpdateHub().execute();
		        }
			}
		}
    }
    
    public boolean isEmailValid(String email)
    {
        String regExpn =
            "[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}";
              
        CharSequence inputStr = email;
              
        Pattern pattern = Pattern.compile(regExpn,Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
              
        if(matcher.matches())
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Compares pairs of suggestions and removes the entry at index b when both have the same
     * device contact id or the same profile id. Example: for [X(profile 7), Y(profile 7)], the
     * pair a=0, b=1 matches, Y is removed, and [X] remains.
     */
    private void removeDupes()
	{
  		for(int a = 0; a < mContacts.size(); a++)
		{
			Contact c1 = mContacts.get(a);
			
			if(c1 != null)
			{
				for(int b = 0; b < mContacts.size(); b++)
				{
					Contact c2 = mContacts.get(b);
					
					if(c2 != null && a != b)
					{
						if(c1.id != null && c2.id != null)
						{
							if(c1.id.equals(c2.id))
							{
								mContacts.remove(b);
							}
						}

						if(c1.profile != null && c2.profile != null)
						{
							if(c1.profile.getId().equals(c2.profile.getId()))
							{
								mContacts.remove(b);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Deduplicates and refreshes the dropdown only when there are suggestions. An empty list is
	 * left alone, and no notification is sent.
	 */
	private void mergeResults()
	{
    	if(mContacts.size() > 0)
		{
			removeDupes();
	    	mContactAdapter.notifyDataSetChanged();
		}
	}
}
