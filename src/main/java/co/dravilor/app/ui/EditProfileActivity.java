/*
 * Loads the signed-in user's profile from a web API, lets the user edit names, email, password,
 * about text and avatar, and posts the changes back. onCreate reads the account from
 * AccountManager and starts FetchUser, whose result fills the form through populateData. Avatar
 * choices go through onActivityResult and a crop screen, and end in mFinalAvatar. Saving runs
 * updateProfile, then either uploadAvatar followed by updateUser, or updateUser alone. The reply
 * leads to alertUpdated or alertError. The avatar fields and flags are shared by the dialog
 * handler, onActivityResult and both background tasks, so the order of these steps matters.
 */
package co.dravilor.app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import co.dravilor.app.R;
import co.dravilor.app.SHA1;
import co.dravilor.app.User;

import com.google.analytics.tracking.android.EasyTracker;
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
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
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
 * Every network task is an inner AsyncTask that reads and writes this activity's fields, and its
 * onPostExecute continues the flow on the UI thread.
 */
@SuppressLint("HandlerLeak")
public class EditProfileActivity extends Activity {

	private static final String TAG = "EditProfileActivity";
	
	/**
	 * Holds the account name, which is used as the current email: it goes in the fetch URL and the
	 * update body, and is compared with the email the server returns.
	 */
	public static String mAccountId;
	/**
	 * The password stored with the account. It is sent as the last path segment of the fetch URL
	 * and as "password" in the update body.
	 */
	private String mAccountPass;
	private Account mAccount;
	
	private ProgressBar prgLoading;
	ImageView imgAvatar;
	ImageView btnAvatar;
	ImageView btnAvatarCancel;
	EditText txtEmail, txtPassword, txtFirstName, txtLastName, txtAbout;
	Button btnSave;
	
	/**
	 * Stays null until FetchUser parses a reply; the delete option in the avatar dialog does
	 * nothing while it is null.
	 */
	public User mUser;
	/**
	 * The local path or server value of the picture the user picked or took. It keeps the
	 * uncropped source so the crop screen can start again from it.
	 */
	String mSelectedAvatar = "";
	/**
	 * The avatar value that is actually used. It is replaced by the cropped path, then by the
	 * uploaded URL, and updateUser may send it.
	 */
	String mFinalAvatar = "";
	/**
	 * Set true only by a successful upload, and reset whenever a new picture is chosen, so an
	 * image is never uploaded twice and a stale upload is never reused.
	 */
	boolean mAvatarUploaded = false;
	
	private Toast toast;
	
	private ProgressDialog progressDialog;
	
	public String mUserId;
	protected ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mAvatarDisplayOptions;
	
	/**
	 * Filled by updateUser.onPostExecute and read by alertUpdated to decide between restarting the
	 * app and updating the stored credentials.
	 */
	public String newEmail = null;
	public String newPassword = null;
	public String newToken = null;

	public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";

    /**
     * Google Analytics Configuration
     */
    @Override
    public void onStart() {
      super.onStart();
      // Paired with activityStop in onStop, so analytics sees each visible period of this screen.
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

		// Uses the first account of the app's account type; its name and password are the
		// credentials for every request made here.
		mAccount = AccountManager.get(this).getAccountsByType("co.dravilor.app.sync")[0];
		mAccountId = mAccount.name;
		mAccountPass = AccountManager.get(this).getPassword(mAccount);
		
		// Remove Title
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setTitle("");
		// The title settings are cleared and the action bar is then hidden completely, so this
		// screen shows no bar.
		actionBar.hide();

		// Must run before FetchUser can call populateData, because displayImage needs
		// mAvatarDisplayOptions.
		initImageLoader();
		setContentView(R.layout.activity_edit_profile);
		toast = new Toast(this);

		imgAvatar = (ImageView) findViewById(R.id.avatar);
		btnAvatar = (ImageView) findViewById(R.id.avatar_mask);
		btnAvatarCancel = (ImageView) findViewById(R.id.avatar_cancel);
		txtEmail = (EditText) findViewById(R.id.email);
		txtPassword = (EditText) findViewById(R.id.password);
		txtFirstName = (EditText) findViewById(R.id.firstname);
		txtLastName = (EditText) findViewById(R.id.lastname);
		txtAbout = (EditText) findViewById(R.id.about);
		btnSave = (Button) findViewById(R.id.save);
		prgLoading = (ProgressBar) findViewById(R.id.loading);

		// The spinner stays visible until populateData hides it or FetchUser's error path does.
		prgLoading.setVisibility(View.VISIBLE);

		// Shows the account email at once, before the fetched profile replaces it.
		txtEmail.setText(mAccountId);
		txtEmail.setEnabled(true);

		// Both avatar fields start as the default value, so saving before a fetch or a pick sends
		// that default as "avatar".
		mSelectedAvatar = getString(R.string.default_avatar);
		mFinalAvatar = mSelectedAvatar;

		new FetchUser().execute();

		btnAvatar.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(final View v) {

				// The array order fixes the index "which" used in the switch below: 0 take, 1
				// select, 2 edit, 3 delete.
				final CharSequence items[] = { 
						getString(R.string.profile_picture_take), 
						getString(R.string.profile_picture_select),
						getString(R.string.profile_picture_edit),
						getString(R.string.profile_picture_delete) 
						};

				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setTitle(getString(R.string.profile_picture));
				builder.setItems(items, new DialogInterface.OnClickListener() {

					@SuppressLint("SimpleDateFormat")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
						
						// The camera writes into Pictures/Movy on external storage. If the folder
						// cannot be created, the failure is only logged and the capture is still
						// started.
						case 0: {
							
					        // Create the Movy directory if it doesn't exist
					        File mMovyFileDir = new File(Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES), "Movy"); 
					           
					    	if (!mMovyFileDir.exists()){
					               if (!mMovyFileDir.mkdirs()) {
					                   Log.d(TAG, "Failed to create directory");
					               }       
					       }        
					       
					    	// Create a unique filename
					    	String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
					        // This gives a six-digit number from 100000 to 999999, for example
					        // "photo_<timestamp>_482913.png", so two shots in the same second get
					        // different names.
					        int n = 100000 + new Random().nextInt(900000);
					        File avatarFile = new File(mMovyFileDir.getPath() + File.separator + "photo_" + timeStamp + "_" + n+ ".png");
							
					        // Call the standard Android Camera Intent
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// The target Uri is kept in a field because the camera returns no
							// path; the TAKE_IMAGE branch of onActivityResult reads it back.
							mTakenPicture = Uri.fromFile(avatarFile);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, mTakenPicture);
							startActivityForResult(intent, TAKE_IMAGE);
							break;
						}
							
						// The picker is limited to local images, because the result is turned into
						// a file path through the MediaStore DATA column.
						case 1: {
							Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		                    pickIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		                    startActivityForResult(Intent.createChooser(pickIntent, getString(R.string.dialog_select_image)), PICK_IMAGE);
							break;
						}
							
						case 2:
							// Cropping needs a local picture chosen in this session. Without one,
							// "edit" acts like "select" and opens the picker.
							if(newAvatar){
								Intent intent = new Intent(v.getContext(), CropImageActivity.class);
								intent.putExtra("extra_image", mSelectedAvatar);
		                    	startActivityForResult(intent, EDIT_IMAGE);							
							} else {
								Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			                    pickIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			                    startActivityForResult(Intent.createChooser(pickIntent, getString(R.string.dialog_select_image)), PICK_IMAGE);
							} break;
							
						case 3:
							// "Delete" has two outcomes. If a new local picture was chosen, it
							// returns to the server avatar in mUser. Otherwise it clears the
							// avatar to the default, and updateUser then sends that default.
							if (mUser != null){
								if(!mUser.getAvatar().equals("")){
									mSelectedAvatar = mUser.getAvatar();
								} else {
									mSelectedAvatar = getString(R.string.default_avatar);
								}
					        	mFinalAvatar = mSelectedAvatar;
					        	mAvatarUploaded = false;
					        	// When mUser's avatar is the default value, the image view is left
					        	// as it is instead of loading the default.
					        	if(newAvatar){
									newAvatar = false;
									if(!mUser.getAvatar().equals(getString(R.string.default_avatar)))
										mImageLoader.displayImage(mUser.getAvatar(), imgAvatar, mAvatarDisplayOptions);
									
								} else {
									// Sets the default value again after the branch above, so a
									// later save matches the default-avatar condition in
									// updateUser.
									imgAvatar.setImageResource(R.drawable.im_user_empty_avatar);
								        	mSelectedAvatar = getString(R.string.default_avatar);
								        	mFinalAvatar = mSelectedAvatar;
								}
								
					        }
							break;
						
						}
					}

				});
				builder.show();
			}
		});
		
		btnSave.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// All checks and the start of the network calls are in updateProfile.
				updateProfile();
			}
		});	
	}

	private void initImageLoader() {
		// Sets the placeholder for loading and empty URIs, the error image, memory and disk
		// caching, EXIF rotation, and a 300 ms fade-in; all avatar displays here use it.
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
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	public static final int PICK_IMAGE = 1;
	public static final int EDIT_IMAGE = 2;
	public static final int TAKE_IMAGE = 3;
 
	Uri mTakenPicture;
	/**
	 * True once a picture has been picked or taken here. It decides in updateProfile whether an
	 * upload is needed, and the edit option checks it too.
	 */
	public boolean newAvatar = false;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
		switch(requestCode) { 
		// After a pick the flow goes straight on to the crop screen, so a picked image always gets
		// one crop pass before saving.
		case PICK_IMAGE:
			if(resultCode == RESULT_OK){  
				mAvatarUploaded = false;
				newAvatar = true;
				Log.e(TAG,"Data Result "+imageReturnedIntent.getData().toString());
				Uri selectedImage = imageReturnedIntent.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
 
				// Turns the content Uri into a file path by reading the DATA column of its first
				// row.
				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				cursor.moveToFirst();
 
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String filePath = cursor.getString(columnIndex);
				cursor.close();
				Log.e(TAG,"File Path "+filePath);
				mSelectedAvatar = filePath;
				mFinalAvatar = mSelectedAvatar;
				mImageLoader.displayImage("file://"+filePath, imgAvatar, mAvatarDisplayOptions);
				imgAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
				Log.d(TAG, "Seleted Avatar: "+mSelectedAvatar);

				Intent intent = new Intent(this, CropImageActivity.class);
				intent.putExtra("extra_image", mSelectedAvatar);
                startActivityForResult(intent, EDIT_IMAGE);
			} break;
		case EDIT_IMAGE:
			if(resultCode == RESULT_OK){ 
				// Only mFinalAvatar takes the cropped path; mSelectedAvatar keeps the source, so
				// choosing "edit" again crops the original image.
				String resultPath = imageReturnedIntent.getStringExtra("extra_image");
				Log.e(TAG,"File Path "+resultPath);

				mFinalAvatar = resultPath;
				mImageLoader.displayImage("file://"+resultPath, imgAvatar, mAvatarDisplayOptions);		
				imgAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
				Log.d(TAG, "Seleted Avatar: "+mSelectedAvatar);
			} break;
        case TAKE_IMAGE: 
        	if (resultCode == RESULT_OK) { 
        		// The path comes from mTakenPicture, which was set before the camera started, and
        		// not from the returned intent.
        		if (mTakenPicture != null){
					mAvatarUploaded = false;
					newAvatar = true;
    				String filePath = mTakenPicture.getPath();
    				Log.e(TAG,"File Path "+"file://"+filePath);

    				mSelectedAvatar = filePath;
    				mFinalAvatar = mSelectedAvatar;
    				mImageLoader.displayImage("file://"+filePath, imgAvatar, mAvatarDisplayOptions);
    				imgAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
    				Log.d(TAG, "Seleted Avatar: "+mSelectedAvatar);

    				Intent intent = new Intent(this, CropImageActivity.class);
    				intent.putExtra("extra_image", mSelectedAvatar);
    				startActivityForResult(intent, EDIT_IMAGE);
    				
        		} else {
    				// With no stored target Uri the photo cannot be found, so an error dialog is
    				// shown.
    				new AlertDialog.Builder(this)
    				.setTitle(R.string.register_alert_error_title)
    				.setMessage(R.string.register_alert_error_message)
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
	
	/**
	 * Called only from FetchUser.onPostExecute after mUser has been built. It enables the fields,
	 * shows the avatar, resets both avatar values, and enables Save.
	 */
	private void populateData(){
		txtFirstName.setText(mUser.getFirstName());
		txtFirstName.setEnabled(true);

		txtLastName.setText(mUser.getLastName());
		txtLastName.setEnabled(true);

		txtEmail.setText(mUser.getEmail());
		txtEmail.setEnabled(true);

		txtAbout.setText(mUser.getAbout());
		txtAbout.setEnabled(true);

		txtPassword.setEnabled(true);

		mImageLoader.displayImage(mUser.getAvatar(), imgAvatar, mAvatarDisplayOptions);

		// An empty avatar from the server falls back to the default value, so both avatar fields
		// are never empty after a fetch.
		if(!mUser.getAvatar().equals("")){
			mSelectedAvatar = mUser.getAvatar();
		} else {
			mSelectedAvatar = getString(R.string.default_avatar);
		}
		
		mFinalAvatar = mSelectedAvatar;
		
		// Hides the spinner and enables Save only here, so Save waits for a successful fetch.
		prgLoading.setVisibility(View.INVISIBLE);
		btnSave.setEnabled(true);
	}
	
	protected void updateProfile() {
		// matches("") on trimmed text is true only for an empty or all-space field. First name,
		// last name and email are required; "about" and password may stay empty.
		if (txtFirstName.getText().toString().trim().matches("") 
            || txtLastName.getText().toString().trim().matches("")                        
            || txtEmail.getText().toString().trim().matches("")) {

            // at least one required field is empty
            toast = Toast.makeText(this, getString(R.string.register_error_empty), Toast.LENGTH_LONG);
            toast.show();

        } else {
            // all necessary data has been filled
            // continue with data validation and processing

            boolean valid = true;

            // validate email address
            if (!isEmailValid(txtEmail.getText().toString().trim())) {
                // The email is checked first; if it fails, the password is not checked, so at most
                // one alert is shown.
                valid = false;
            	alertInvalidEmail();
            }
            // validate password
            else if (!txtPassword.getText().toString().trim().matches("") 
                    && !isPasswordValid(txtPassword.getText().toString().trim())) {
                // Reached only for a non-empty password that fails isPasswordValid. An empty
                // password means "keep the current one", and updateUser then leaves out
                // new_password.
                valid = false;
            	alertInvalidPassword();
            }    
            
            // Disables the fields and shows the progress dialog. alertUpdated, alertError or
            // alertExists dismiss it later, so they may only run after this point.
            if (valid) {
                // data is ready to be used in the profile update

                // disable user fields
            	txtEmail.setEnabled(false);
            	txtPassword.setEnabled(false);
            	txtFirstName.setEnabled(false);
            	txtLastName.setEnabled(false);
            	txtAbout.setEnabled(false);

                //Display progress dialog to avoid UI stagnation
                progressDialog = ProgressDialog.show(EditProfileActivity.this,
                        getString(R.string.edit_profile_progress_title),
                        getString(R.string.edit_profile_progress_message));
                
                if(!newAvatar){
                	new updateUser().execute();
                } else {
                	// After an earlier successful upload followed by a failed update, saving again
                	// skips the upload and reuses the URL held in mFinalAvatar.
                	if(mAvatarUploaded){
                		new updateUser().execute();
                	} else {
                		// uploadAvatar calls updateUser itself when the upload succeeds.
                		new uploadAvatar().execute();
                	}
                }
                
            }
        }
	}

	public boolean isEmailValid(String email) {
        String regExpn =
            "[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}";

        Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);

        return matcher.matches();
	}
	
	public boolean isPasswordValid(String password) {
        // Only the length is checked: "abcd" fails and "abcde" passes.
        return (password.length() >= 5);
	}

	public void restartApp(){
		Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
	    // CLEAR_TOP removes the activities above an existing SplashActivity in the task, and the
	    // "EXIT" extra is passed on to it.
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    intent.putExtra("EXIT", true);
	    startActivity(intent);
	}
	
	public void alertUpdated(){
		
    	// A changed email means the stored account no longer matches the server, so the account is
    	// removed and the app goes back to SplashActivity instead of showing the success dialog.
    	if(!mAccountId.equals(newEmail)){
    		AccountManager.get(EditProfileActivity.this).removeAccount(mAccount,null,null);
    		progressDialog.dismiss();
    		restartApp();
    		finish();
    	} else {
    		// newPassword is set only when the reply held "hash_password". The account then stores
    		// the value from SHA1.hash of the new password, plus the returned token as
    		// KEY_AUTHTOKEN user data.
    		if (newPassword != null){
    			
    			try {
					AccountManager.get(EditProfileActivity.this).setPassword(mAccount, SHA1.hash(newPassword));				
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
    	        AccountManager.get(EditProfileActivity.this).setUserData(mAccount, AccountManager.KEY_AUTHTOKEN, newToken);

    		}
    		progressDialog.dismiss();
    		new AlertDialog.Builder(this)
    			.setTitle(R.string.edit_profile_alert_updated_title)
    			.setMessage(R.string.edit_profile_alert_updated_message)
    			.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
						// The screen closes only after the user confirms the success dialog.
						finish(); // Terminates this Activity
    				}
    			})
    			.show();
    	}
	}
	
	public void alertExists(){
		// Dismisses the dialog opened by updateProfile, so it must only run after a save has
		// started.
		progressDialog.dismiss();
		new AlertDialog.Builder(this)
			.setTitle(R.string.edit_profile_alert_exists_title)
			.setMessage(R.string.edit_profile_alert_exists_message)
			.setNeutralButton(R.string.ok, null)
			.show();
	}
	
	public void alertError(){
		progressDialog.dismiss();
		new AlertDialog.Builder(this)
			.setTitle(R.string.edit_profile_alert_error_title)
			.setMessage(R.string.edit_profile_alert_error_message)
			.setNeutralButton(R.string.ok, null)
			.show();
	}
	
	public void alertInvalidEmail(){
		// Shown during checks, before any progress dialog exists, so it dismisses nothing.
		new AlertDialog.Builder(this)
			.setTitle(R.string.register_alert_error_title)
			.setMessage(R.string.register_alert_error_invalid_email)
			.setNeutralButton(R.string.ok, null)
			.show();
	}
	
	public void alertInvalidPassword(){
		new AlertDialog.Builder(this)
			.setTitle(R.string.register_alert_error_title)
			.setMessage(R.string.register_alert_error_invalid_password)
			.setNeutralButton(R.string.ok, null)
			.show();
	}
		
	/**
	 * Fetches the profile with a GET that has the email and password in the URL. On failure "is"
	 * stays null, the read throws and is caught, "result" stays empty, and parsing in
	 * onPostExecute fails into its catch block.
	 */
	class FetchUser extends AsyncTask<String,String,Void >{
	    InputStream is = null;
	    String result = "";
		@Override
		protected Void doInBackground(String... params) {
			String url_select = getString(R.string.api_user_profile)+mAccountId+"/"+mAccountPass;
			// the password part of the URL is left out of the log
			Log.e(TAG,"API Call  "+getString(R.string.api_user_profile)+mAccountId+"/");
			// Set up HTTP get
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url_select);
 
			//Execute HTTP Get Request
			try{
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();
			}catch(Exception e){
				Log.e(TAG, "Error in http connection "+e.toString());
			}
 
			//Convert response to string
			try{
				// Any error here is only logged and result keeps its previous value, so failures
				// show up later as a parse error.
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = "";
				while((line = br.readLine()) != null){
					sb.append(line + "\n");
				}
				is.close(); 
				result = sb.toString();
			} catch(Exception e) {
				Log.e(TAG, "Error converting result "+e.toString());
			}
 
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			
			//parse JSON data
			try{
				// An empty or non-JSON reply throws here; the catch hides the spinner and shows a
				// toast, and Save stays disabled.
				JSONObject jObject = new JSONObject(result);
				JSONArray Jarray = jObject.getJSONArray("user");
				if(Jarray!=null){
					// Only the first element of the "user" array is read.
					JSONObject Jasonobject = Jarray.getJSONObject(0);
					String dId = Jasonobject.getString("id");
					String dEmail = Jasonobject.getString("email");
					String dFirstName = Jasonobject.getString("firstname");
					String dLastName = Jasonobject.getString("lastname");
					// The avatar gets the prefix_http resource in front. The check below compares
					// against prefix plus default_avatar, so the default picture is never stored
					// on mUser.
					String dAvatar = getString(R.string.prefix_http)+Jasonobject.getString("avatar");
					String dAbout = Jasonobject.getString("about");
					String dLocation = Jasonobject.getString("location");
	
					mUser = new User();
					mUser.setId(dId);
					// For a JSON null, getString returns the text "null", so that text is treated
					// as missing here.
					if(!dFirstName.equals("null")){
						mUser.setFirstName(dFirstName);
					}
					if(!dLastName.equals("null")){
						mUser.setLastName(dLastName);
					}
					if(dEmail != null){
						mUser.setEmail(dEmail);
					}
					if(!dAvatar.equals(getString(R.string.prefix_http)+getString(R.string.default_avatar))){
						mUser.setAvatar(dAvatar);
					}
					if(!dAbout.equals("null")){
						mUser.setAbout(dAbout);
					} else {
						// "about" is set to "" instead of being left unset, so populateData always
						// has text for that field.
						mUser.setAbout("");
					}
					if(!dLocation.equals("null")){
						mUser.setLocation(dLocation);
					}
				}
				
				Log.e(TAG, "Profile Fetched");
				populateData();
			}catch(Exception e){
				Log.e(TAG, "Error parsing data "+e.toString());
				prgLoading.setVisibility(View.INVISIBLE);
				Toast.makeText(EditProfileActivity.this, getString(R.string.alert_error_message), Toast.LENGTH_LONG).show();
			}
			
		}
	}

	/**
	 * Sends the profile as a JSON POST. The current email and password identify the account, and
	 * optional "new_" keys carry the changes. onPostExecute reads the "user" reply and hands it to
	 * alertUpdated or alertError.
	 */
	class updateUser extends AsyncTask<String,String,Void>{
		    InputStream is = null;
		    String result = "";
		    private JSONObject json;
			@SuppressLint("SimpleDateFormat")
			@Override
			protected Void doInBackground(String... params) {
				String urlQuery = getString(R.string.api_update_profile);

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(urlQuery);
				json = new JSONObject();
				try{
					json.put("firstname",txtFirstName.getText().toString().trim());
					json.put("lastname",txtLastName.getText().toString().trim());
					// The identity fields always use the stored account values, not the edited
					// email field.
					json.put("email",mAccountId);
					json.put("password",mAccountPass);
					json.put("about",txtAbout.getText().toString().trim());
					// new_email is sent only when the trimmed field differs from the account name;
					// the same difference later decides the account removal in alertUpdated.
					if(!txtEmail.getText().toString().trim().equals(mAccountId)){
						json.put("new_email",txtEmail.getText().toString().trim());
					}
					if(!txtPassword.getText().toString().trim().equals("")){
						json.put("new_password",txtPassword.getText().toString().trim());
					}
					// an uploaded picture, or the default one after "delete"; never a local path after a failed upload
					if((newAvatar && mAvatarUploaded) || mFinalAvatar.equals(getString(R.string.default_avatar))){
						json.put("avatar",mFinalAvatar);
					}
				}catch(JSONException e){
					Log.e(TAG, "JSON Error "+e.getMessage());
				}
	
				// The same object is also wrapped in an array and set as an HTTP parameter; the
				// request body is only the JSON string.
				JSONArray postjson=new JSONArray();
				postjson.put(json);
				try {
					httpPost.setEntity(new StringEntity(json.toString(),"UTF8"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				httpPost.setHeader("Content-type", "application/json");    
				httpPost.getParams().setParameter("post",postjson);   
				try{
					// the request body holds passwords, so it is not logged
					Log.e(TAG,"Sending JSON");
					HttpResponse response;
					// An IOException leaves result empty, so onPostExecute fails to parse it and
					// shows alertError.
					response = httpClient.execute(httpPost);
					if(response!=null){
						Log.e(TAG,"Data sent");
						InputStream is = response.getEntity().getContent();
						BufferedReader reader = new BufferedReader(new InputStreamReader(is));
						StringBuilder sb = new StringBuilder();
				     
				        String line;
				     
				        try {
				            while ((line = reader.readLine()) != null) {
				                sb.append(line + "\n");
				            }
				        } catch (IOException e) {
				            e.printStackTrace();
				        } finally {
				            try {
				                is.close();
				            } catch (IOException e) {
				                e.printStackTrace();
				            }
				        }
				     
				        result = sb.toString();
				        Log.e(TAG,"Server Response "+result);
					}
				}catch (IOException e){
					Log.e(TAG, "Server Error "+e.getMessage());
				}
	
				return null;
			}
			
			@Override
			protected void onPostExecute(Void v) {
				
				//parse JSON data
				try{
					JSONObject jsonResponse = new JSONObject(result);
					// A reply without a "user" key, or one that is not JSON, gives alertError.
					if(jsonResponse.has("user")){
						JSONArray Jarray = jsonResponse.getJSONArray("user");
						if(Jarray!=null){
							JSONObject jObject = Jarray.getJSONObject(0);
							// Without "new_email", newEmail is set to mAccountId, so alertUpdated
							// takes the same-account path.
							if(jObject.has("new_email")){
								newEmail = jObject.getString("new_email");
							} else {
								newEmail = mAccountId;
							}
							// "token" is read only together with "hash_password". The new password
							// is read again from the field, which is still disabled and unchanged.
							if(jObject.has("hash_password")){
								newPassword = txtPassword.getText().toString().trim();
								newToken = jObject.getString("token");
							}
							// The values above are kept even on failure, but only a reply with
							// "success" reaches alertUpdated.
							if(jObject.has("success")){
								alertUpdated();
							} else {						
								alertError();
							}
						}
					} else {
						alertError();
					}
					
				    
				}catch(JSONException e){
					e.printStackTrace();
					alertError();
				}
				
			}
	}
	
	/**
	 * Uploads the file at mFinalAvatar as a single-part multipart POST. On success it stores the
	 * returned URL in mFinalAvatar, sets mAvatarUploaded, and then starts updateUser.
	 */
	class uploadAvatar extends AsyncTask<String,String,Void>{
		
		HttpURLConnection connection = null;
		DataOutputStream outputStream = null;
		DataInputStream inputStream = null;
 
		String urlToUpload = mFinalAvatar.replace("file://","");
		String urlServer = getString(R.string.api_upload_image);

		File fileToUpload;
		byte[] buffer;
		int bytesRead,bytesSent,bytesAvailable,bufferSize,totalSize,headerSize;
		String associatedFile;
		
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary =  "*****";
		
		
		/**
		 * Each write is at most 256 KiB.
		 */
		int maxBufferSize = 256 * 1024;
		
	    InputStream is = null;
	    String result = "";
 
		@Override
		protected Void doInBackground(String... params) {
			
			try
			{
				fileToUpload = new File(urlToUpload);
				FileInputStream fileInputStream = new FileInputStream(fileToUpload);
				
				URL url = new URL(urlServer);
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				
				headerSize = 89;
				bytesAvailable = fileInputStream.available();
				// For a 300000-byte file the first chunk is 262144 bytes and the next is 37856.
				// After that available() gives 0, a zero-length read returns 0, and the loop ends.
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				buffer = new byte[bufferSize];
				
				// Sends only the last path segment as the file name, for example "crop.png" from
				// "/sdcard/x/crop.png".
				associatedFile = urlToUpload.substring(urlToUpload.lastIndexOf('/') + 1);
				// Fixed-length streaming needs the exact body size up front. It is the file size
				// plus headerSize plus the name length, so 300000 bytes and "a.png" give 300000 +
				// 89 + 5 = 300094.
				totalSize = bytesAvailable + headerSize + associatedFile.length();
				connection.setFixedLengthStreamingMode(totalSize);
				Log.e(TAG,"Uploading "+associatedFile);

				connection.setRequestMethod("POST");
				connection.setRequestProperty("Connection", "Keep-Alive");
				connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
 
				outputStream = new DataOutputStream( connection.getOutputStream() );
				// These three lines are the opening boundary, the part header with field name
				// "uploadedfile", and the blank line before the file bytes.
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				outputStream.writeBytes("Content-Disposition: form-data; name='uploadedfile';filename='" + associatedFile + "'" + lineEnd);
				outputStream.writeBytes(lineEnd);
				
				
				// read the first chunk of the file
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				bytesSent = 0;
 
				// read file and write it into form...
				while (bytesRead > 0) {
					// No progress is logged before the first chunk. After it, with the sizes
					// above, the log shows 100*262144/300094 = 87%.
					if (bytesSent > 0){
						int pg = 100*bytesSent/totalSize;
						Log.e(TAG,pg+"% Uploaded ");
					}	
					
					// bytesSent counts by bufferSize, the amount asked for, which is also the
					// amount written.
					bytesSent = bytesSent + bufferSize;
					outputStream.write(buffer, 0, bufferSize);
					bytesAvailable = fileInputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				}
 
				// send multipart form data necesssary after file data...
				outputStream.writeBytes(lineEnd);
				// The closing boundary has "--" on both sides and ends the multipart body before
				// the reply is read.
				outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
				
				//Convert response to string
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line;
			     
				try {
					while ((line = reader.readLine()) != null)
					{
						sb.append(line + "\n");
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			     
				result = sb.toString();
				Log.e(TAG,"Server Response "+result);

				JSONObject jObject = new JSONObject(result);
				JSONArray Jarray = jObject.getJSONArray("file");
				if(Jarray!=null){
					JSONObject Jasonobject = Jarray.getJSONObject(0);
					String dUrl = Jasonobject.getString("url");
					mFinalAvatar = dUrl.replace("http://", "");
					Log.e(TAG,"Avatar Uploaded: "+mFinalAvatar);
					// This flag is the only signal onPostExecute checks. Any exception above
					// leaves it false, because choosing the picture already reset it.
					mAvatarUploaded = true;
				} else {
					mFinalAvatar = getString(R.string.default_avatar);
					Log.e(TAG,"Error Uploading Avatar");						
					mAvatarUploaded = false;
				}
				
				// close streams
				fileInputStream.close();
				// The streams are closed only on the success path, after the reply is parsed.
				outputStream.flush();
				outputStream.close();
				outputStream = null;
				connection.disconnect();
			}
			catch (Exception ex)
			{
				Log.e(TAG, "Error sending data "+ex.toString());
			}
			
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			// Success chains straight into updateUser, so the progress dialog opened by
			// updateProfile stays up until that task finishes.
			if(mAvatarUploaded){
				new updateUser().execute();
			} else {
				alertError();
			}
		}
	}

}
