/*
 * Runs the sign-in splash screen. If an account of type "co.dravilor.app.sync" already exists, it
 * starts the address book upload service and forwards to MainActivity, or to CameraActivity when
 * EXTRA_RECORD is present. Otherwise it offers Facebook (through a fragment), Google+ and e-mail
 * sign-in over a live front-camera preview. The Google+ path is a callback chain: onClickGoogle
 * connects the PlusClient, onConnected runs AuthorizationTask, onAuthSuccess runs UserProfileTask,
 * and onSuccess parses the profile into the mGoogleUser* fields; connectViaGoogle then posts those
 * fields and opens LoginActivity with the returned password. The camera is opened in onResume and
 * released in onPause and onDestroy, while an orientation listener rotates the sign-in views
 * because the window itself never rotates.
 */
package co.dravilor.app.ui;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.dravilor.app.AddressBookUploaderService;
import co.dravilor.app.R;
import co.dravilor.app.sync.LoginActivity;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.interfaces.GoogleAuthCallback;
import com.interfaces.UserProfileCallback;
import com.calsato.AuthorizationTask;
import com.calsato.UserProfileTask;
import com.zenvatec.Config;
import com.zenvatec.LocalDb;
import com.zenvatec.PickerHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for the PlusClient connection events and for the results of the
 * AuthorizationTask and UserProfileTask it creates, so the callbacks below are driven by those
 * objects.
 */
public class SplashActivity extends FragmentActivity implements
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
        GoogleAuthCallback, UserProfileCallback {
    private static final String TAG = "SplashActivity";
    /**
     * Passed to startResolutionForResult; onActivityResult does not test for it, but any result
     * arriving during a Google sign-in clears mConnectionResult and reconnects.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
    /**
     * When a result with this code arrives with RESULT_OK during a Google sign-in, the Google
     * session and local data are cleared before reconnecting.
     */
    private static final int REQUEST_CODE_PROFILE = 101;
	/**
	 * Codes for the four physical orientations the listener tells apart; changeRotation maps them
	 * to view angles: 1→270, 2→90, 3→0, 4→180.
	 */
	private static final int ORIENTATION_PORTRAIT_NORMAL = 1;
	private static final int ORIENTATION_PORTRAIT_INVERTED = 2;
	private static final int ORIENTATION_LANDSCAPE_NORMAL = 3;
	private static final int ORIENTATION_LANDSCAPE_INVERTED = 4;
	
	/**
	 * Added to R.id.facebookFrame in onCreate; changeRotation rotates it together with the other
	 * sign-in views.
	 */
	FacebookLoginFragment mFacebookFragment;

    /**
     * A ProgressBar, not a dialog. It is visible while a Google connection is pending, and
     * onConnectionFailed uses its visibility to decide whether to launch a resolution.
     */
    private ProgressBar mConnectionProgressDialog;
    private PlusClient mPlusClient;
    /**
     * Last failed connection result, or null when none is recorded. With null, onClickGoogle only
     * shows the spinner; otherwise it launches this result's resolution.
     */
    private ConnectionResult mConnectionResult;
    private ImageView mGooglePlus;
    private ImageView mEmail;
    
    private ImageView mLogo;
    private TextView mConnectVia;
    private LinearLayout mActions;
    
    /**
     * Filled by updateGoogleUserData and read by connectViaGoogle.doInBackground; any field still
     * null is left out of the posted JSON.
     */
    private String mGoogleUserId;
    private String mGoogleUserEmail;
    private String mGoogleUserFirstName;
    private String mGoogleUserLastName;
    private String mGoogleUserName;
    private String mGoogleUserToken;
    private String mGoogleUserAvatar;
    
    private PickerHelper picker;
	private OrientationEventListener mOrientationEventListener;
	
	/**
	 * Modal dialog shown during the linking POST and hidden in onPostExecute.
	 */
	ProgressDialog prgDialog;
	private AuthorizationTask authTask;
	private UserProfileTask profileTask;
	
	/**
	 * Name of the first sync account, set during auto-login in onCreate; being static and public,
	 * it stays readable from other classes after this activity finishes.
	 */
	public static String accountId;
	
	/**
	 * Only the presence of this extra matters (its value is never read): it routes auto-login to
	 * CameraActivity instead of MainActivity.
	 */
	public static final String EXTRA_RECORD = "extra_record";
	
	private Context mContext;
	
	//CAMERA
	private Camera mCamera;
	/**
	 * Index passed to Camera.open: the last front-facing camera found, or 0 when there is none.
	 */
	private int mCameraId;
	private int mNumberOfCameras;
	private boolean mCameraSupported = false;
	/**
	 * Chosen by updateCameraProfile and read by CameraPreview.updateTargetSize; null when no
	 * 1080P, 480P or 720P profile exists.
	 */
	private CamcorderProfile mCameraProfile = null;
	/**
	 * Refreshed from the open camera and set to null on release; loadPreview edits it and writes
	 * it back with setParameters.
	 */
	private Camera.Parameters mParameters = null;
	/**
	 * Shared with CameraPreview so that startPreview and stopPreview each act only once per
	 * transition.
	 */
	private boolean mPreviewing = false;
	private CameraPreview mPreview;
	private FrameLayout mPreviewFrame;
	
	/**
	 * 90 on phones and 0 on tablets (see isTablet); passed to setDisplayOrientation before every
	 * preview start and layout.
	 */
	private int mDisplayOrientation = 0;
	/**
	 * Starts at -1, so the first sensor reading always differs and triggers a changeRotation.
	 */
	private int mOrientation = -1;
	
	private Toast mToast;
	/**
	 * Password taken from the server's linking response and handed to LoginActivity.
	 */
	private String mPassword;
	
	/**
	 * Set true in onPreExecute; onPostExecute acts only while it is still true; loginWithGoogle
	 * and alertGoogleLinkingError reset it.
	 */
	public boolean mConnecting = false;
	/**
	 * Public provider flags. onClickGoogle sets the Google flag and clears the Facebook one;
	 * onActivityResult and onPostExecute act only when the Google flag is set.
	 */
	public boolean mConnectViaFacebook = false;
	public boolean mConnectViaGoogle = false;
 
    /**
     * True between onResume and onPause; public so other code can read it.
     */
    public boolean isResumed = false;
    
    //TRACKER
    @Override
    public void onStart() {
        // Analytics session start, paired with activityStop in onStop.
        super.onStart();
        //TRACKER
        EasyTracker.getInstance(this).activityStart(this);
    }
    
    @Override
    public void onStop() {
      super.onStop();
      //TRACKER
      EasyTracker.getInstance(this).activityStop(this);
    }
    
    @Override
    protected void onRestart(){
		super.onRestart();
    } 
	
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // The order of steps matters: views must be found before the auto-login check, because the
        // not-logged-in branch attaches listeners to them, and the camera is set up last, once the
        // layout holding the preview frame exists.
        super.onCreate(savedInstanceState);

		mContext = this;
		
        // Assumes the theme provides an action bar; getActionBar returns null otherwise and this
        // line would throw.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setTitle("");
        actionBar.hide();
        
        // Full screen and keep-screen-on, so the camera preview fills the display and does not
        // dim.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        setContentView(R.layout.activity_splash);

        mLogo = (ImageView) findViewById(R.id.logo);
        mConnectVia = (TextView) findViewById(R.id.connect_via);

        mGooglePlus = (ImageView) findViewById(R.id.googleLogin);
        mEmail = (ImageView) findViewById(R.id.emailLogin);
        
        mActions = (LinearLayout) findViewById(R.id.actions);
        
        prgDialog = new ProgressDialog(this);
        // Placeholder only; the alert methods replace it with Toast.makeText before showing
        // anything.
        mToast = new Toast(this);
        
        // Keyhash Generator
        try {
            // Takes an SHA digest of each signing certificate of the package and logs it
            // Base64-encoded under the "Facebook KeyHash:" tag. Both exceptions are only printed,
            // so startup continues.
            PackageInfo info = getPackageManager().getPackageInfo(
            		"co.dravilor.app", 
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("Facebook KeyHash:",
                        Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
        	e.printStackTrace();
        }

        // Adds the Facebook login fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The Facebook sign-in fragment is added on every onCreate, into the R.id.facebookFrame
        // container.
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        mFacebookFragment = new FacebookLoginFragment();
        fragmentTransaction.add(R.id.facebookFrame, mFacebookFragment);
        fragmentTransaction.commit();

        // Built with this activity as both connection and failure listener. The scopes cover
        // login, basic profile and e-mail. Nothing connects until onClickGoogle or
        // onActivityResult calls connect().
        mPlusClient = new PlusClient.Builder(this, this, this).setScopes(
                "https://www.googleapis.com/auth/plus.login", "profile",
                "https://www.googleapis.com/auth/userinfo.email").build();

        // Hidden at first; onClickGoogle shows it, and onConnectionFailed treats "shown" as "the
        // user asked to connect".
        mConnectionProgressDialog = (ProgressBar) findViewById(R.id.progressBar);
        mConnectionProgressDialog.setVisibility(View.GONE);

        picker = new PickerHelper(this);

        // Auto logins the user if is already logged in
        if (AccountManager.get(this).getAccountsByType(
                "co.dravilor.app.sync").length > 0) {
            // Starts the address book upload service
            startService(new Intent(this, AddressBookUploaderService.class));
            accountId = AccountManager.get(this).getAccountsByType(
                    "co.dravilor.app.sync")[0].name;
            // Go to the camera when recording was requested, otherwise to the main screen
            
            Intent intent;
            if (getIntent().hasExtra(SplashActivity.EXTRA_RECORD)) {
                intent = new Intent(SplashActivity.this, CameraActivity.class);
            } else {
            	intent = new Intent(SplashActivity.this,
            			MainActivity.class);
            }
            
            
            // CLEAR_TOP together with finish() keeps the splash out of the back stack once a
            // logged-in user is forwarded.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // Connects to Google Plus
            mGooglePlus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onClickGoogle();
                }
            });
            // Connect to E-Mail
            mEmail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(),
                            RegisterActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });

        }

        // CAMERA
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Camera setup runs only when the device reports a back or front camera; without one,
		// mPreview stays null and every camera call below is skipped.
		checkCameraSupport(this);
		if (mCameraSupported) {
			initializeCamera();
			initializePreview();
		}
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode,
            Intent intent) {
        // Acts only while a Google sign-in is in progress. Any result (including a finished
        // resolution screen) clears the stored failure and reconnects, so a fresh ConnectionResult
        // or onConnected follows.
        super.onActivityResult(requestCode, responseCode, intent);

        if (mConnectViaGoogle) {
            if (responseCode == RESULT_OK && requestCode == REQUEST_CODE_PROFILE) {
            	disconnectGoogle();
                clearGoogleToken();
            }
			mConnectionResult = null;
			mPlusClient.connect();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        // If an account now exists (for example, one added while another screen was on top), the
        // splash closes itself.
        super.onResume();
    	isResumed = true;
        
        if (AccountManager.get(this).getAccountsByType(
                "co.dravilor.app.sync").length > 0) {
            finish();
        }
        
        // The listener is created or re-enabled and the camera reopened on every resume, mirroring
        // the disable and release in onPause.
        enableOrientationEventListener();
    	if (mCameraSupported) {
    		loadCamera();
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	isResumed = false;
    	
    	// Not null here, because onResume always creates the listener before any pause.
    	mOrientationEventListener.disable();
		if (mCameraSupported) {
			releaseCamera();
		}
    }
    
    @Override
    public void onDestroy() {
    	// On teardown: release the camera, sign out of Google, and cancel the tasks that are still
    	// running (cancel(true) may interrupt their work). If no sync account exists, the local
    	// database is cleared, so an unfinished sign-in leaves no stored data behind.
    	super.onDestroy();
    	
		if (mCameraSupported) {
			releaseCamera();
		}

        disconnectGoogle();
        
		// Destroys the google+ task
		if (authTask != null && authTask.getStatus() == AsyncTask.Status.RUNNING) {
			authTask.cancel(true);
		}
		// Destroys the profile task
		if (profileTask != null && profileTask.getStatus() == AsyncTask.Status.RUNNING) {
			profileTask.cancel(true);
		}
		
        if (AccountManager.get(this).getAccountsByType(
        		"co.dravilor.app.sync").length == 0) {
        	LocalDb.clearDB(mContext);
        }
    }
    
	/**
	 * Supported if the device has either a back camera (FEATURE_CAMERA) or a front camera.
	 */
	private void checkCameraSupport(Context context) {
		// Check for camera hardware
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
				&& !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			mCameraSupported = false;
		} else {
			mCameraSupported = true;
		}
	}
	
	/**
	 * Scans every camera and keeps the last front-facing index. For example, with camera 0 facing
	 * back and camera 1 facing front, mCameraId becomes 1; with a single back camera it stays 0.
	 */
	private void initializeCamera() {
		mNumberOfCameras = Camera.getNumberOfCameras();
		mCameraId = 0;
		
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		
		for (int i = 0; i < mNumberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				mCameraId = i;
			}
		}
		// Converting the Rotation of the Camera
		// Taking into account the Device Orientation
		if (!isTablet()) {
			// Phones show the preview rotated 90 degrees to suit the fixed window; tablets use 0.
			mDisplayOrientation = 90;
		} else {
			mDisplayOrientation = 0;
		}
	}
	
	/**
	 * The preview is added to the frame, then R.id.content is brought to the front so the sign-in
	 * controls draw over the camera image. Low-profile mode dims the system bars.
	 */
	private void initializePreview() {
		mPreview = new CameraPreview(this);
		
		mPreviewFrame = (FrameLayout) findViewById(R.id.camera_preview);
		mPreviewFrame.addView(mPreview);
		mPreviewFrame.bringChildToFront(findViewById(R.id.content));
		mPreviewFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}
	
    @SuppressLint("NewApi")
	private void updateCameraProfile() {
        if (!CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_1080P)) {
            if (CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_480P)) {
                mCameraProfile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_480P);
            } else if (CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_720P)) {
            	 mCameraProfile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_720P);
            } else if (CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_1080P)) {
           	 	mCameraProfile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_1080P);
           	} else {
           		mCameraProfile = null;
           	}
        } else {
        	 mCameraProfile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_1080P);
        }
    }
    
    @SuppressLint("NewApi")
	private void updateCameraParameters() {
		if (mCamera != null) {
			mParameters = mCamera.getParameters();
		}
	}
	
	/**
	 * The listener is created lazily once and re-enabled on every resume. If the sensor cannot
	 * detect orientation it stays disabled and the views never rotate.
	 */
	private void enableOrientationEventListener() {
		if (mOrientationEventListener == null) {
			mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
				@Override
				public void onOrientationChanged(int orientation) {
		            // The reading is in degrees from 0 to 359. The previous code is kept so that
		            // changeRotation runs only on a real change.
		            int lastOrientation = mOrientation;

					Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
					
					// Two mapping tables, depending on whether the display is rotated. With
					// rotation 0, a reading of 100 gives PORTRAIT_NORMAL and 270 gives
					// PORTRAIT_INVERTED; with any other rotation, 100 gives LANDSCAPE_INVERTED. A
					// reading of exactly 45 matches no range and leaves the state unchanged.
					if (display.getRotation() == Surface.ROTATION_0) {
						//display is not rotated
						if (orientation >= 315 || orientation < 45) {
							//this is landscape normal orientation
						    if (mOrientation != ORIENTATION_LANDSCAPE_NORMAL) {
						        mOrientation = ORIENTATION_LANDSCAPE_NORMAL;
						    }
						} else if (orientation < 315 && orientation >= 225) {
							//this is portrait inverted orientation
						    if (mOrientation != ORIENTATION_PORTRAIT_INVERTED) {
						        mOrientation = ORIENTATION_PORTRAIT_INVERTED;
						    }
						} else if (orientation < 225 && orientation >= 135) {
							//this is landscape inverted orientation
						    if (mOrientation != ORIENTATION_LANDSCAPE_INVERTED) {
						        mOrientation = ORIENTATION_LANDSCAPE_INVERTED;
						    }
						} else if (orientation < 135 && orientation > 45) {
							//this is portrait normal orientation
						    if (mOrientation != ORIENTATION_PORTRAIT_NORMAL) {
						        mOrientation = ORIENTATION_PORTRAIT_NORMAL;
						    }
						}
			        } else {
			        	//display is rotated
						if (orientation >= 315 || orientation < 45) {
							//this is portrait normal orientation
						    if (mOrientation != ORIENTATION_PORTRAIT_NORMAL) {
						        mOrientation = ORIENTATION_PORTRAIT_NORMAL;
						    }
						} else if (orientation < 315 && orientation >= 225) {
							//this is landscape normal orientation
						    if (mOrientation != ORIENTATION_LANDSCAPE_NORMAL) {
						        mOrientation = ORIENTATION_LANDSCAPE_NORMAL;
						    }
						} else if (orientation < 225 && orientation >= 135) {
			        		//this is portrait inverted orientation
						    if (mOrientation != ORIENTATION_PORTRAIT_INVERTED) {
						        mOrientation = ORIENTATION_PORTRAIT_INVERTED;
						    }
						} else if (orientation < 135 && orientation > 45) {
							//this is landscape inverted orientation
						    if (mOrientation != ORIENTATION_LANDSCAPE_INVERTED) {
						        mOrientation = ORIENTATION_LANDSCAPE_INVERTED;
						    }
						}
			        }
					
			        // Compares against the value from before this reading, so repeated readings
			        // inside one range do not re-layout the views.
			        if (lastOrientation != mOrientation) {
			        	changeRotation(mOrientation, lastOrientation);
			        }
				}
			};
		}
		
		if (mOrientationEventListener.canDetectOrientation()) {
			mOrientationEventListener.enable();
		}
	}
	
	/**
	 * updateCameraProfile must run before setCamera, because setCamera calls loadPreview, which
	 * reads mCameraProfile through updateTargetSize.
	 */
	public void loadCamera() {
		if (openCamera()) {
            updateCameraProfile();
        	updateCameraParameters();
    		mPreview.setCamera(mCamera);
		}
	}
	
	@SuppressLint("NewApi")
	private boolean openCamera() {
		// Any camera already held is released first, since Camera.open throws if the camera is in
		// use. On failure, a dialog whose OK button finishes the activity is shown, and false is
		// returned, so loadCamera skips the remaining setup.
		boolean qOpened = false;
		try {
			releaseCamera();
			mCamera = Camera.open(mCameraId);
			qOpened = (mCamera != null);
		} catch (Exception e) {
			new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_warning_dark_active)
				.setTitle(R.string.dialog_nocamopen_title)
				.setMessage(R.string.dialog_nocamopen_message)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        finish();
					}
				})
				.show();
			e.printStackTrace();
		}

		return qOpened;
	}
	
	/**
	 * The camera is detached from the preview first, so stopPreview runs while it is still valid;
	 * only then is it released. Callers guard this with mCameraSupported, because mPreview exists
	 * only in that case.
	 */
	private void releaseCamera() {
		// stop and release camera
		mPreview.setCamera(null);
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
			mParameters = null;
		}
	}
    
	// Method that is executed when Google Plus button is clicked
	private void onClickGoogle() {

        // Marks Google as the active provider; onActivityResult and connectViaGoogle.onPostExecute
        // act only while this flag is set.
        mConnectViaFacebook = false;
        mConnectViaGoogle = true;

        Config.Debug.mDebug("--Token--" + LocalDb.getToken(getBaseContext()));
        Log.e(TAG,"Google+ Token " + (LocalDb.getToken(getBaseContext()) != null ? "present" : "missing"));

        // Without a stored token: connect() is asynchronous, so isConnected is normally still
        // false right after it. The spinner is then shown (no failure yet), or a previous
        // failure's resolution is launched. With a token, an existing connection goes straight to
        // the profile fetch.
        if (LocalDb.getToken(getBaseContext()) == null) {
            mPlusClient.connect();
            if (!mPlusClient.isConnected()) {
                if (mConnectionResult == null) {
                    mConnectionProgressDialog.setVisibility(View.VISIBLE);
                } else {
                    try {
                        mConnectionResult.startResolutionForResult(this,
                                REQUEST_CODE_RESOLVE_ERR);
                    } catch (IntentSender.SendIntentException e) {
                        mConnectionResult = null;
                        mPlusClient.connect();
                    }
                }
            }
        } else {
            if (!mPlusClient.isConnected()) {
                mPlusClient.connect();
            } else {
                populateGoogleData();
            }
        }

	}

    /**
     * Clears the whole local database, which is where the Google token is read from.
     */
    private void clearGoogleToken() {
        LocalDb.clearDB(getBaseContext());
    }

    /**
     * Clearing the default account before disconnecting means the next connect does not silently
     * reuse the same account.
     */
    private void disconnectGoogle() {
        if (mPlusClient.isConnected()) {
            mPlusClient.clearDefaultAccount();
            mPlusClient.disconnect();
        }
    }

    /**
     * A resolution is launched only while the spinner is visible, meaning the user clicked. The
     * result is always stored, so a later click in onClickGoogle can resolve it.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {

        Log.e(TAG,"Google+ onConnectionFailed");

        if (mConnectionProgressDialog.isShown()) {
            if (result.hasResolution()) {
                try {
                    result.startResolutionForResult(this,
                            REQUEST_CODE_RESOLVE_ERR);
                } catch (IntentSender.SendIntentException e) {
                    // The intent was canceled before it was sent.  Return to the default
                    // state and attempt to connect to get an updated ConnectionResult.
                    mPlusClient.connect();
                }
            }
        }

        mConnectionResult = result;
    }

	@Override
	public void onConnected(Bundle bundle) {
        Log.e(TAG,"Google+ onConnected");
        String accountName = mPlusClient.getAccountName();
            Config.Debug.mDebug("-- mPlusClient.getCurrentPerson() " + mPlusClient.getCurrentPerson());
            Log.e(TAG,"Google+ CurrentPerson: " + mPlusClient.getCurrentPerson());
            authTask = new AuthorizationTask(getBaseContext(),
                    this);
            authTask.execute(new String[] { accountName });
	}

	@SuppressWarnings("UnusedParameters")
    @Override
    public void onDisconnected() {
        Log.e(TAG, "Google+ onDisconnected");
	}

	@Override
	public void onAuthSuccess(Object value) {
        Log.e(TAG, "Google+ onAuthSuccess");
		mConnectionProgressDialog.setVisibility(View.GONE);
        populateGoogleData();
	}

	@SuppressWarnings("UnusedParameters")
    @Override
	public void onAuthError(Object value) {
        Log.e(TAG, "Google+ onAuthError");
		mConnectionProgressDialog.setVisibility(View.GONE);
		picker.showToast(getString(R.string.connect_google_error));
	}

	@Override
	public void onSuccess(Object value) {
		Log.e(TAG, "Google+ onSuccess");
		String res = (String) value;
		// IF 401 UNAUTHORIZED
		if (res != null && res.equalsIgnoreCase("401")) {
			// GET A NEW TOKEN
			authTask = new AuthorizationTask(getBaseContext(), this);
			authTask.execute(new String[] { LocalDb
					.getAccountName(getBaseContext()) });
		} else {
			updateGoogleUserData(res);
			mConnectionProgressDialog.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("UnusedParameters")
    @Override
	public void onError(Object value) {
        Log.e(TAG, "Google+ onError");
		mConnectionProgressDialog.setVisibility(View.GONE);
		picker.showToast(getString(R.string.connect_google_error));
	}

    /**
     * Sends the stored token as the access_token query parameter of the profile request; the
     * response arrives in onSuccess or onError.
     */
    private void populateGoogleData() {
        if (LocalDb.getToken(getBaseContext()) != null) {
            profileTask = new UserProfileTask(this, this);
            profileTask
                    .execute(new String[] { "https://www.googleapis.com/plus/v1/people/me?access_token="
                            + LocalDb.getToken(getBaseContext()) });
        } else {
            Log.e(TAG, "Google+ NO TOKEN");
            alertGoogleError();
        }
    }

    /**
     * Parses the profile JSON into the mGoogleUser* fields. Missing keys give empty strings rather
     * than exceptions, because of the opt* calls.
     */
    private void updateGoogleUserData(String result) {
        try {
            if (result != null) {
                // Create JSON object for return data
                JSONObject jobj = new JSONObject(result);
                JSONArray emailArry = jobj.optJSONArray("emails");
                String email = "";
                // Only the first entry of the "emails" array is used; no array, or an empty one,
                // leaves the e-mail as "".
                if (emailArry != null && emailArry.length() > 0) {
                    email = ((JSONObject) emailArry.get(0)).optString("value",
                            "");
                }
                String name = jobj.optString("displayName", "");
                String uId = jobj.optString("id", "");
                JSONObject imgJson = jobj.optJSONObject("image");

                String profilePicUrl = imgJson != null ? imgJson.optString("url", "") : "";
                // Strip the query from the photo URL
                if (profilePicUrl.contains("?")) {
                    profilePicUrl = profilePicUrl.substring(0,
                            profilePicUrl.lastIndexOf("?"));
                }
                JSONObject nameJson = jobj.optJSONObject("name");

                // Splits on the first space only. "Ana Maria Lopez" gives first name "Ana" and
                // last name "Maria Lopez". An empty display name yields [""], so the array is
                // never empty.
                String[] names = name.split(" ", 2);
                String firstname = name, lastname = "";
                if (names.length > 0) {
                    firstname = names[0];
                    if (names.length > 1) {
                        lastname = names[1];
                    }
                }

                // The structured "name" object wins when present, falling back to the split pieces
                // for a missing key. Without it, the last name is assigned only when non-empty, so
                // a value from an earlier sign-in can remain.
                if (nameJson != null) {
                    mGoogleUserFirstName = nameJson.optString("givenName",
                            firstname);
                    mGoogleUserLastName = nameJson.optString("familyName",
                            lastname);
                    Log.e(TAG ,"GOOGLE NAME " + mGoogleUserFirstName + " "
                            + mGoogleUserLastName);
                } else {
                    mGoogleUserFirstName = firstname;
                    if (!lastname.equals("")) {
                        mGoogleUserLastName = lastname;
                    }
                    Log.e(TAG,"TAKEN NAME " + mGoogleUserFirstName
                            + " " + mGoogleUserLastName);
                }

                mGoogleUserId = uId;
                mGoogleUserToken = LocalDb.getToken(getBaseContext());
                mGoogleUserName = name;
                mGoogleUserEmail = email;
                mGoogleUserAvatar = profilePicUrl;

                // The e-mail was just set from a non-null string, so the linking task starts for
                // every profile that parses, even when the e-mail is "".
                if (mGoogleUserEmail != null) {
                    connectViaGoogle google = new connectViaGoogle(
                            this.mContext);
                    google.execute();
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("undefined")
	public void alertGoogleEmailError(){
        mToast = Toast.makeText(this, getString(R.string.connect_google_error),
                Toast.LENGTH_SHORT);
        mToast.show();
        Log.e(TAG, "ERROR WHEN GETTING GOOGLE EMAIL ADDRESS");
    }

    @SuppressWarnings("undefined")
	public void alertGoogleError(){
        mToast = Toast.makeText(this, getString(R.string.connect_google_error),
                Toast.LENGTH_SHORT);
        mToast.show();
        Log.e(TAG,"ERROR WHEN GETTING GOOGLE DATA");
    }

    @SuppressWarnings("undefined")
	public void alertGoogleLinkingError(){
        mToast = Toast.makeText(this, getString(R.string.connect_google_linking_error),
                Toast.LENGTH_SHORT);
        mToast.show();
        mConnecting = false;
    	
        Log.e(TAG,"ERROR LINKING GOOGLE");
    }
    
    /**
     * Passes the Google e-mail and the server-issued password to LoginActivity, then closes the
     * splash.
     */
    private void loginWithGoogle() {
    	mConnecting = false;
    	
        Intent intent = new Intent(this,
                LoginActivity.class);
        intent.putExtra("extra_email", mGoogleUserEmail);
        intent.putExtra("extra_password", mPassword);

        startActivity(intent);
        
    	this.finish();
    }
    
    //ASYNC TASK TO SEND PROFILE DATA
    class connectViaGoogle extends AsyncTask<String, String, Void> {

        /**
         * result holds the raw response body, and stays "" if the request fails, which
         * onPostExecute then treats as a linking error.
         */
        private JSONObject json;
		InputStream is = null;
        // -- The JSON String
        String result = "";

        public connectViaGoogle(Context context) {
            if (prgDialog != null) {
            	prgDialog.setMessage(getString(R.string.connect_google_linking));
            }
        }

        @Override
        protected void onPreExecute() {
            // An exception from showing the dialog is printed and ignored, so mConnecting is still
            // set.
            try {
                if (prgDialog != null) {
                    prgDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mConnecting = true;
            Log.e(TAG, "LINKING GOOGLE");
        }

        // -- Post the profile data and read the server response
        @SuppressLint("SimpleDateFormat")
        protected Void doInBackground(String... params) {

            // The endpoint URL comes from the string resource api_connect_social.
            String urlQuery = getString(R.string.api_connect_social);
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(urlQuery);

            // Keys sent: name, firstname, lastname, email, g_id, g_token, avatar; each is included
            // only when its field is non-null.
            json = new JSONObject();
			try {
				    if (mGoogleUserName != null) {
                        json.put("name", mGoogleUserName);
                    }
                    
                    if (mGoogleUserFirstName != null) {
                        json.put("firstname", mGoogleUserFirstName);
                    }
                    
                    if (mGoogleUserLastName != null) {
                        json.put("lastname", mGoogleUserLastName);
                    }
                    
                    if (mGoogleUserEmail != null) {
                        json.put("email", mGoogleUserEmail);
                    }
                    
                    if (mGoogleUserId != null) {
                        json.put("g_id", mGoogleUserId);
                    }
					
                    if (mGoogleUserToken != null) {
                        json.put("g_token", mGoogleUserToken);
                    }
                    
                    if (mGoogleUserAvatar != null) {
                        json.put("avatar", mGoogleUserAvatar);
                    }
			} catch (JSONException e) {
				Log.e(TAG,"JSON Error " + e.getMessage());
			}

            // The body carries the single JSON object; the same object, wrapped in an array, is
            // also attached as the client parameter "post".
            JSONArray postjson = new JSONArray();
            postjson.put(json);

            // Post the data:
            try {
				// "UTF8" is accepted by Java as a charset alias. If encoding fails, no entity is
				// set and the request goes out without a body.
				httpPost.setEntity(new StringEntity(json.toString(), "UTF8"));
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}
            httpPost.setHeader("Content-type", "application/json");

            // Also be sure to include the data.
            httpPost.getParams().setParameter("post", postjson);

            // Try to get the response from the server
            HttpResponse httpResponse;
            try {
			Log.e(TAG, "JSON fields " + json.names());
                // The body is read line by line, with "\n" appended after each line; the stream is
                // closed in finally even if reading fails.
                httpResponse = httpClient.execute(httpPost);
                if (httpResponse != null) {
                    Log.e(TAG, "Data sent");
				
				HttpEntity entity = httpResponse.getEntity();
				is = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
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
                Log.e(TAG, "Server Response length " + result.length());
                }
            } catch (IOException e) {
            	// On a network error, result stays "", so new JSONObject("") in onPostExecute
            	// throws and alertGoogleLinkingError is shown.
            	Log.e(TAG, "Server Error " + e.getMessage());
            }
            return null;
        }

        @Override
    	protected void onPostExecute(Void v) {
    		// Close progress dialog
    		if(prgDialog != null){
    			prgDialog.hide();
    		}
    		
    		// LINKING
    		if (mConnecting) {
    			if (mConnectViaGoogle) {
    				try {
    					JSONObject jsonResponse = new JSONObject(result);
    					if (jsonResponse.has("user")) {
    						JSONArray json = jsonResponse.getJSONArray("user");
    						if (json != null) {
    							JSONObject jsonData = json.getJSONObject(0);
    						
    							mPassword = jsonData.getString("password");
    							
    							// Login proceeds only when the first user entry has an "id"; the
    							// password was already read above.
    							if (jsonData.has("id")) {
    								loginWithGoogle();
                                } else { //ERROR LINKING
    								alertGoogleLinkingError();
    							}
    						}						
    					} else { //ERROR LINKING
    						alertGoogleLinkingError();
    					}
    				} catch (JSONException e) {
    					e.printStackTrace();
						alertGoogleLinkingError();
    				}
    			}
    		}
    	}
    	
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    @SuppressLint("NewApi")
	private void changeRotation(int orientation, int lastOrientation) {
    	int rotate = 0;
		switch (orientation) {
			case ORIENTATION_PORTRAIT_NORMAL:
				rotate = 270;
				break;
			case ORIENTATION_PORTRAIT_INVERTED:
				rotate = 90;
				break;
			case ORIENTATION_LANDSCAPE_NORMAL:
				rotate = 0;
				break;
			case ORIENTATION_LANDSCAPE_INVERTED:
				rotate = 180;
				break;
		}
		
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		
    		// Same value as casting rotate to float.
    		float rotation = Float.parseFloat(Integer.toString(rotate));
    		
			mLogo.setRotation(rotation);
			mConnectVia.setRotation(rotation);
			
			// The rotation is forwarded to the Facebook fragment, which applies it to its own
			// views.
			mFacebookFragment.setRotation(rotation);
			
	        mGooglePlus.setRotation(rotation);
	        mEmail.setRotation(rotation);
	        
			// removeRule exists only from API 17, which is why this block, and the inner checks it
			// already covers, test for JELLY_BEAN_MR1.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				
				RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) mLogo.getLayoutParams();
				RelativeLayout.LayoutParams connectviaParams = (RelativeLayout.LayoutParams) mConnectVia.getLayoutParams();
				RelativeLayout.LayoutParams actionsParams = (RelativeLayout.LayoutParams) mActions.getLayoutParams();
				
				// At 0 and 180 the logo is centered vertically, with 96 px of padding toward the
				// actions row; the actions row sits at the bottom (0) or top (180). At 90 and 270
				// the logo is pinned to the top or bottom with a 216 px margin instead.
				switch (rotate) {
					case 0:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							logoParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
							logoParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						}
						logoParams.addRule(RelativeLayout.CENTER_VERTICAL);
						logoParams.setMargins(0, 0, 0, 0);
						mLogo.setLayoutParams(logoParams);
						mLogo.setPadding(0, 0, 0, 96);
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							connectviaParams.removeRule(RelativeLayout.BELOW);
						}
						connectviaParams.addRule(RelativeLayout.ABOVE, mActions.getId());
						connectviaParams.setMargins(16, 16, 16, 16);
						mConnectVia.setLayoutParams(connectviaParams);
						
						actionsParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
						actionsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						mActions.setLayoutParams(actionsParams);
						break;
					case 90:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							logoParams.removeRule(RelativeLayout.CENTER_VERTICAL);
							logoParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						}
						logoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						logoParams.setMargins(0, 216, 0, 0);
						mLogo.setLayoutParams(logoParams);
						mLogo.setPadding(0, 0, 0, 0);
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							connectviaParams.removeRule(RelativeLayout.BELOW);
						}
						connectviaParams.addRule(RelativeLayout.ABOVE, mActions.getId());
						connectviaParams.setMargins(16, 16, 16, 164);
						mConnectVia.setLayoutParams(connectviaParams);
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							actionsParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
						}
						actionsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						mActions.setLayoutParams(actionsParams);
						break;
					case 180:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							logoParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
							logoParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						}
						logoParams.addRule(RelativeLayout.CENTER_VERTICAL);
						logoParams.setMargins(0, 0, 0, 0);
						mLogo.setLayoutParams(logoParams);
						mLogo.setPadding(0, 96, 0, 0);
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							connectviaParams.removeRule(RelativeLayout.ABOVE);
						}
						connectviaParams.addRule(RelativeLayout.BELOW, mActions.getId());
						connectviaParams.setMargins(16, 16, 16, 16);
						mConnectVia.setLayoutParams(connectviaParams);
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							actionsParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						}
						actionsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						mActions.setLayoutParams(actionsParams);
						break;
					case 270:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							logoParams.removeRule(RelativeLayout.CENTER_VERTICAL);
							logoParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
						}
						logoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						logoParams.setMargins(0, 0, 0, 216);
						mLogo.setLayoutParams(logoParams);
						mLogo.setPadding(0, 0, 0, 0);
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							connectviaParams.removeRule(RelativeLayout.ABOVE);
						}
						connectviaParams.addRule(RelativeLayout.BELOW, mActions.getId());
						connectviaParams.setMargins(16, 164, 16, 16);
						mConnectVia.setLayoutParams(connectviaParams);
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							actionsParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						}
						actionsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						mActions.setLayoutParams(actionsParams);
						break;
				}
			}
		}
    }
	
	/**
	 * Backed by a boolean resource, so the value comes from the resource qualifiers matching the
	 * device.
	 */
	public boolean isTablet() {
		return this.getResources().getBoolean(R.bool.tablet10);
	}

	/**
	 * Holds its own reference to the camera, set through setCamera, but reads the activity's
	 * mPreviewing, mParameters, mCameraProfile and mDisplayOrientation; mParameters is refreshed
	 * from the activity's mCamera.
	 */
	class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
		private final String TAG = "CameraPreview";
		
		/**
		 * onLayout positions the SurfaceView only while this is true. loadPreview sets it and
		 * onLayout clears it, so later layout passes keep the first placement.
		 */
		boolean redraw = true;
	    
	    SurfaceView mSurfaceView;
	    SurfaceHolder mHolder;
	    Camera.Size mPreviewSize;
	    Camera.Size mVideoSize;
	    List<Camera.Size> mSupportedPreviewSizes;
	    List<Camera.Size> mSupportedVideoSizes;
	    int mTargetWidth;
	    int mTargetHeight;
	    
	    Camera mCamera;

	    CameraPreview(Context context) {
	        super(context);
	        mSurfaceView = new SurfaceView(context);
	        addView(mSurfaceView);

	        // Install a SurfaceHolder.Callback so we get notified when the
	        // underlying surface is created and destroyed.
	        mHolder = mSurfaceView.getHolder();
	        mHolder.addCallback(this);
	        // The push-buffers type is needed for camera preview surfaces on older platform
	        // versions and is ignored on newer ones.
	        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    }
	    
	    public SurfaceHolder getHolder() {
	    	return mHolder;
	    }
	    
	    /**
	     * Does nothing when given the same instance. Otherwise it stops the preview on the old
	     * camera, and loads sizes and starts the preview on the new one; with null, loadPreview
	     * does nothing.
	     */
	    public void setCamera(Camera camera) {
	    	if (mCamera != camera) {
		        stopPreview();

		        mCamera = camera;

		        loadPreview();
	    	}
	    }
	    
	    public void startPreview() {
	    	Log.e(TAG, "startPreview");
	    	
	        if (mCamera != null && !mPreviewing) {
	            try {
	            	// The flag is set before the calls and reset on IOException, so a failed start
	            	// can be retried. Does nothing until the surface exists and a camera is
	            	// attached.
	            	mPreviewing = true;
	            	mCamera.setPreviewDisplay(mHolder);
		    		mCamera.setDisplayOrientation(mDisplayOrientation);
	                mCamera.startPreview();
	    	    	Log.e(TAG, "Preview Started");
	            } catch (IOException e) {
	            	mPreviewing = false;
	    	    	Log.e(TAG, "Error setting camera preview" + e.getMessage());
	            }
	        }
	    }

	    public void stopPreview() {
	    	Log.e(TAG, "stopPreview");
	    	
	        if (mCamera != null && mPreviewing) {
	        	mPreviewing = false;
	            mCamera.stopPreview();
	    	}
	    }
	    
	    /**
	     * Order: reset the sizes, compute the target from the profile, refresh the parameters,
	     * pick the preview and video sizes, apply the preview size, request a layout with redraw
	     * set, and then start the preview.
	     */
	    public void loadPreview() {
	    	Log.e(TAG, "loadPreview");
	    	
	        if (mCamera != null) {
	            mPreviewSize = null;
	            mVideoSize = null;
	        	updateTargetSize();

	        	updateCameraParameters();
		        if (mParameters != null) {
		            // Pick the preview and video sizes closest to the target size
		        	mSupportedPreviewSizes = mParameters.getSupportedPreviewSizes();
		        	mSupportedVideoSizes = mParameters.getSupportedVideoSizes();
		            if (mSupportedPreviewSizes != null) {
		                mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, mTargetWidth, mTargetHeight);
		            }
		            if (mSupportedVideoSizes != null) {
		                mVideoSize = getOptimalPreviewSize(mSupportedVideoSizes, mTargetWidth, mTargetHeight);
		            }
		            // When no preview size matched, the camera's preferred preview size for video
		            // is used; only a positive width and height are applied.
		            if (mPreviewSize == null && mParameters.getPreferredPreviewSizeForVideo() != null) {
		            	mPreviewSize = mParameters.getPreferredPreviewSizeForVideo();
		            }
		            if (mPreviewSize != null && mPreviewSize.width > 0 && mPreviewSize.height > 0) {
		            	mParameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
		            }
		            mCamera.setParameters(mParameters);
		        }
		        // Call requestLayout() so the preview is laid out again with the new sizes.
	            redraw = true;
		        requestLayout();

		        // Finally: Start the preview
		        startPreview();
	        }
	    }
	    
	    /**
	     * Defaults to 640x480. The profile's frame size is used when both dimensions are positive;
	     * otherwise the size follows its quality, e.g. QUALITY_720P gives 1280x720.
	     */
	    public void updateTargetSize() {
            mTargetWidth = 640;
            mTargetHeight = 480;

			if (mCameraProfile != null) {
                if(mCameraProfile.videoFrameWidth > 0 && mCameraProfile.videoFrameHeight > 0) {
                    mTargetWidth = mCameraProfile.videoFrameWidth;
                    mTargetHeight = mCameraProfile.videoFrameHeight;
                }else{
                    if(mCameraProfile.quality == CamcorderProfile.QUALITY_480P){
                        mTargetWidth = 640;
                        mTargetHeight = 480;
                    }else if(mCameraProfile.quality == CamcorderProfile.QUALITY_720P){
                        mTargetWidth = 1280;
                        mTargetHeight = 720;
                    }else if(mCameraProfile.quality == CamcorderProfile.QUALITY_1080P){
                        mTargetWidth = 1920;
                        mTargetHeight = 1080;
                    }
                }
           }
	    }
	    
	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    	// We purposely disregard child measurements because act as a
	        // wrapper to a SurfaceView that centers the camera preview instead
	        // of stretching it.
	        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
	        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
	        setMeasuredDimension(width, height);

	        updateTargetSize();
	        
	        // When the camera lists video sizes, mPreviewSize is re-chosen from that list here;
	        // otherwise the preview list fills mVideoSize. Neither result is written back to the
	        // camera parameters.
	        if (mSupportedVideoSizes != null) {
	        	mPreviewSize = getOptimalPreviewSize(mSupportedVideoSizes, mTargetWidth, mTargetHeight);
	        } else if (mSupportedPreviewSizes != null) {
	        	mVideoSize = getOptimalPreviewSize(mSupportedPreviewSizes, mTargetWidth, mTargetHeight);
	        }
            if (mSupportedVideoSizes != null) {
                mVideoSize = getOptimalPreviewSize(mSupportedVideoSizes, mTargetWidth, mTargetHeight);
            }
	    }
	    
	    /**
	     * Scales the preview to cover the view while keeping its aspect ratio, and centers it, so
	     * the overflow is cropped. For example, on a 1080x1800 phone view with a 1280x720 preview:
	     * the width and height are swapped to 720x1280, 1080*1280 is not below 1800*720, so the
	     * child is 1080x1920 placed from y=-60 to 1860.
	     */
	    @Override
	    protected void onLayout(boolean changed, int l, int t, int r, int b) {
	        if (redraw && getChildCount() > 0) {
		        View child = getChildAt(0);

	            final int width = r - l;
	            final int height = b - t;

	            int previewWidth = width;
	            int previewHeight = height;
	            if (mPreviewSize != null && mCamera != null) {
		    		mCamera.setDisplayOrientation(mDisplayOrientation);
		    		
		    		// Phones show the preview rotated 90 degrees, so the camera's width maps to
		    		// the screen height.
		    		if (!isTablet()) {
                        previewWidth = mPreviewSize.height;
                        previewHeight = mPreviewSize.width;
		    		} else {
                        previewWidth = mPreviewSize.width;
                        previewHeight = mPreviewSize.height;
		    		}
	            }

	            if (width * previewHeight < height * previewWidth){
	                final int scaledChildWidth = previewWidth * height / previewHeight;
	                child.layout((width - scaledChildWidth) / 2, 0, (width + scaledChildWidth) / 2, height);
	            } else{
	                final int scaledChildHeight = previewHeight * width / previewWidth;
	                child.layout(0, (height - scaledChildHeight) / 2, width, (height + scaledChildHeight) / 2);
	            }
	            
	            redraw = false;
	        }
	    }

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			startPreview();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			stopPreview();
		}
		
		/**
		 * Picks the size whose height is closest to h, among sizes whose width/height ratio is
		 * within 0.2 of w/h. For a 640x480 target (ratio 1.33), 1280x720 (ratio 1.78) is skipped
		 * and 640x480 wins with difference 0. Ties keep the earlier size, since the test is
		 * strict. A null or empty list gives null.
		 */
		public Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
			final double ASPECT_TOLERANCE = 0.2;
			double targetRatio = (double) w / h;
			if (sizes == null) {
				return null;
			}

			Camera.Size optimalSize = null;
			double minDiff = Double.MAX_VALUE;

			int targetHeight = h;

			// Try to find an size match aspect ratio and size
			for (Camera.Size size : sizes) {
				double ratio = (double) size.width / size.height;
				if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
					continue;
				}
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}

			// Cannot find the one match the aspect ratio, ignore the requirement
			if (optimalSize == null) {
				minDiff = Double.MAX_VALUE;
				for (Camera.Size size : sizes) {
					if (Math.abs(size.height - targetHeight) < minDiff) {
						optimalSize = size;
						minDiff = Math.abs(size.height - targetHeight);
					}
				}
			}
			return optimalSize;
		}

		@SuppressLint("NewApi")
		@Override
		public void surfaceChanged(SurfaceHolder holder,
				int format, int w, int h) {
			// Restart the preview on the changed surface.
	        if (mCamera != null) {
	        	 if (mHolder != null && mHolder.getSurface() != null) {
					 stopPreview();
			         loadPreview();
		         }
	        }
		}
	}
}
