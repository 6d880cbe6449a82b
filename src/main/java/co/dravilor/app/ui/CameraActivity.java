/*
 * Records a video through the legacy Camera and MediaRecorder APIs into a timestamped MP4, then
 * starts RecordPreviewActivity with the file path and the post's details and finishes. onCreate
 * reads the account and the intent extras into fields that the hosted dialog fragments also fill,
 * and onResume opens the camera. The preview starts once both the camera and the surface exist.
 * The record button toggles startRecording and stopRecording; when some recipient has a user id or
 * vanity but no e-mail and an account exists, stopping first runs RecipientFetcher, whose
 * onPostExecute opens the preview. onPause drops an unfinished recording and releases the camera.
 */
package co.dravilor.app.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.dravilor.app.Contact;
import co.dravilor.app.ContactFetcher;
import co.dravilor.app.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Records a video post with the camera, then hands it to RecordPreviewActivity. The dialogs it
 * hosts (hub, participants, topics, synopsis, prompter) fill the post's details.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = "CameraActivity";

    /**
     * Subfolder name used by getOutputFile under both the shared Pictures directory and the app's
     * own Pictures directory.
     */
    private static final String APP_FOLDER = "Movy";
    /**
     * Request code sent with the camera and microphone request; the retry itself comes from
     * onResume reopening the camera.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    // Post being composed, filled by the dialogs
    public String mHubId;
    public String mSynopsis;
    /**
     * Shown over the preview by updatePrompter and handed to the preview screen only when
     * non-null.
     */
    public String mTranscript;
    /**
     * Recipients from the intent extras and the contacts dialog; their e-mails are resolved by
     * RecipientFetcher and getRecipients before the preview opens.
     */
    public ArrayList<Contact> mPostContacts = new ArrayList<Contact>();
    /**
     * Copied into a new list when handed to the preview screen.
     */
    public ArrayList<String> mPostTopics = new ArrayList<String>();

    /**
     * "public" and "private" get their own icons in updateTarget, and any other value gets the
     * message icon; it is forced to "direct" as soon as a recipient is added.
     */
    private String mTarget = "public";
    /**
     * Passed on as EXTRA_POST only when the intent supplied it.
     */
    private String mPostId;
    /**
     * Opens the contacts dialog on first creation and is passed both to PostContactsFragment and
     * to the preview screen.
     */
    private boolean mWt = false;
    /**
     * True only when extra_onetap is exactly "onetap"; the preview receives it as "auto" or
     * "manual".
     */
    private boolean mOneTap = false;

    // Account
    private String mAccountId;
    /**
     * Both stay null without an account of the sync type; RecipientFetcher puts them into each
     * request path, and stopRecording skips the lookup when mAccountId is null.
     */
    private String mAccountPass;

    // Camera
    private Camera mCamera;
    /**
     * Stays -1 until openCamera picks a camera. The id is kept across pauses so the same camera
     * reopens, and switchCamera advances it.
     */
    private int mCameraId = -1;
    /**
     * Degrees from setupCamera, used as the recorder's orientation hint and passed to the preview
     * as a string.
     */
    private int mRotation = 0;
    private MediaRecorder mRecorder;
    private SurfaceHolder mHolder;
    /**
     * startPreview needs both this flag and an open camera, so whichever of surfaceCreated or
     * openCamera comes second starts the preview.
     */
    private boolean mSurfaceReady = false;
    private boolean mRecording = false;
    /**
     * Limits askPermissions to one request for each activity instance, so a refusal leads to the
     * error toast rather than another request.
     */
    private boolean mAskedPermissions = false;
    /**
     * Set on each start of recording; onPause deletes the file at this path, and stopRecording
     * hands it on.
     */
    private String mVideoPath;
    /**
     * Start time in milliseconds, the base for the timer text.
     */
    private long mStarted;

    // Screen
    private ImageView btnRecord;
    private ImageView btnSwitch;
    private ImageView imgPrivacy;
    private TextView txtTimer;
    private TextView txtPrompter;

    /**
     * Created on the UI thread, so mTimer runs there and may touch the views.
     */
    private Handler mHandler = new Handler();

    /**
     * Reposts itself every second only while mRecording holds, so clearing the flag ends the loop
     * even before removeCallbacks runs.
     */
    private Runnable mTimer = new Runnable() {
        @Override
        public void run() {
            if (mRecording) {
                long s = (System.currentTimeMillis() - mStarted) / 1000;
                // Minutes and zero-padded seconds; after 125 s, s / 60 is 2 and s % 60 is 5,
                // giving "2:05".
                txtTimer.setText((s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60));
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the first account of that type is used.
        if (AccountManager.get(this).getAccountsByType("co.dravilor.app.sync").length > 0) {
            Account account = AccountManager.get(this).getAccountsByType("co.dravilor.app.sync")[0];
            mAccountId = account.name;
            mAccountPass = AccountManager.get(this).getPassword(account);
        }

        // Portrait only, so a turn of the device does not restart a recording
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Full screen with the screen kept on, so the display does not sleep during a long
        // recording.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getActionBar() != null) {
            getActionBar().hide();
        }

        Intent intent = getIntent();
        // Without extra_target the target stays "public", though addRecipients below may still
        // switch it to direct.
        if (intent.getStringExtra("extra_target") != null) {
            mTarget = intent.getStringExtra("extra_target");
        }
        mHubId = intent.getStringExtra("extra_hub");
        mPostId = intent.getStringExtra("extra_post");
        mWt = intent.getBooleanExtra("extra_wt", false);
        mOneTap = "onetap".equals(intent.getStringExtra("extra_onetap"));

        // A recipient picked before the camera opened; PostContactsFragment shows it and looks
        // up the rest (device contact, user or vanity) the same way as its own rows.
        addRecipients(intent.getStringArrayListExtra("extra_post_users"), "user");
        // Each list may be absent, in which case addRecipients adds nothing for it.
        addRecipients(intent.getStringArrayListExtra("extra_post_contacts"), "contact");
        addRecipients(intent.getStringArrayListExtra("extra_post_emails"), "email");
        addRecipients(intent.getStringArrayListExtra("extra_post_vanities"), "vanity");

        setContentView(R.layout.activity_camera);

        SurfaceView surface = (SurfaceView) findViewById(R.id.surface);
        mHolder = surface.getHolder();
        // The callback drives surfaceCreated and surfaceDestroyed, which start and stop the
        // preview.
        mHolder.addCallback(this);

        btnRecord = (ImageView) findViewById(R.id.bt_record);
        btnSwitch = (ImageView) findViewById(R.id.bt_switch);
        imgPrivacy = (ImageView) findViewById(R.id.privacy);
        txtTimer = (TextView) findViewById(R.id.timer);
        txtPrompter = (TextView) findViewById(R.id.prompter_text);
        // Lets a long script scroll inside the overlay.
        txtPrompter.setMovementMethod(new ScrollingMovementMethod());

        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button starts and stops; startRecording sets mRecording only when the
                // recorder really started.
                if (mRecording) {
                    stopRecording();
                } else {
                    startRecording();
                }
            }
        });

        btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });

        findViewById(R.id.bt_hub).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty hub id counts as no hub, so the first tap opens the hub list
                // instead.
                if (mHubId != null && !mHubId.equals("")) {
                    showHubContacts();
                } else {
                    selectHub();
                }
            }
        });

        findViewById(R.id.bt_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPostContacts();
            }
        });

        findViewById(R.id.bt_topics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                PostTopicsFragment dialog = new PostTopicsFragment();
                Bundle args = new Bundle();
                // Same null id and owner flag as the contacts and prompter dialogs get.
                args.putString("id", null);
                args.putBoolean("owner", true);
                dialog.setArguments(args);
                dialog.show(fm, "post_topics");
            }
        });

        findViewById(R.id.bt_synopsis).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                SynopsisFragment dialog = new SynopsisFragment();
                Bundle args = new Bundle();
                args.putBoolean("owner", true);
                // The current synopsis is passed only when set, so the dialog opens with it filled
                // in.
                if (mSynopsis != null) {
                    args.putString("synopsis", mSynopsis);
                }
                dialog.setArguments(args);
                dialog.show(fm, "post_synopsis");
            }
        });

        findViewById(R.id.bt_prompter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                PrompterFragment dialog = new PrompterFragment();
                Bundle args = new Bundle();
                args.putString("id", null);
                args.putBoolean("owner", true);
                if (mTranscript != null) {
                    args.putString("transcript", mTranscript);
                }
                dialog.setArguments(args);
                dialog.show(fm, "post_transcript");
            }
        });

        // Sets the privacy icon from mTarget as the extras and addRecipients left it.
        updateTarget();
        updatePrompter();

        // Walkthrough: the next step is picking the message's recipient
        if (mWt && savedInstanceState == null && mPostContacts.isEmpty()) {
            showPostContacts();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, including after the permission screen closes, because onPause
        // always releases the camera.
        openCamera();
    }

    /**
     * Asks once for the camera and microphone, when opening or recording failed without them.
     * The permission screen pauses this one, so onResume opens the camera again afterwards.
     * Returns false when there is nothing to ask, so the caller reports the failure.
     */
    @SuppressLint("NewApi")
    private boolean askPermissions() {
        // Runtime permissions exist from API 23 on; below that, after one request, or with both
        // granted, it returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !mAskedPermissions
                && (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
            mAskedPermissions = true;
            requestPermissions(new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO },
                    REQUEST_PERMISSIONS);
            // True tells the caller to skip its error toast, since the camera is retried after the
            // permission screen.
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // An interrupted recording is dropped
        if (mRecording) {
            releaseRecorder();
            if (mVideoPath != null) {
                new File(mVideoPath).delete();
            }
        }
        // Released on every pause so the camera is free while this screen is not shown; onResume
        // reopens it.
        releaseCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer loop in case a post is still pending.
        mHandler.removeCallbacks(mTimer);
    }

    /** The post becomes a direct message; called when a recipient is added. */
    public void forceDirectTarget() {
        // Keeps mTarget and the icon in step.
        mTarget = "direct";
        updateTarget();
    }

    /** Opens the hub list; picking a hub sets mHubId and calls showHubContacts. */
    public void selectHub() {
        FragmentManager fm = getFragmentManager();
        HubsFragment dialog = new HubsFragment();
        Bundle args = new Bundle();
        args.putString("id", mHubId);
        dialog.setArguments(args);
        dialog.show(fm, "hubs");
    }

    /** Shows the members of the hub the post goes to. Its header leads back to selectHub. */
    public void showHubContacts() {
        // Without a hub there are no members to show, so it falls back to the hub list.
        if (mHubId == null || mHubId.equals("")) {
            selectHub();
            return;
        }
        FragmentManager fm = getFragmentManager();
        HubContactsFragment dialog = new HubContactsFragment();
        Bundle args = new Bundle();
        args.putString("id", mHubId);
        dialog.setArguments(args);
        dialog.show(fm, "hub_contacts");
    }

    public void showPostContacts() {
        FragmentManager fm = getFragmentManager();
        PostContactsFragment dialog = new PostContactsFragment();
        Bundle args = new Bundle();
        args.putString("id", null);
        args.putBoolean("owner", true);
        args.putBoolean("wt", mWt);
        dialog.setArguments(args);
        dialog.show(fm, "post_contacts");
    }

    /** Shows the script from PrompterFragment over the preview. */
    public void updatePrompter() {
        // An empty script hides the overlay just as a null one does; a new script is shown from
        // its top.
        if (mTranscript != null && !mTranscript.equals("")) {
            txtPrompter.setText(mTranscript);
            txtPrompter.scrollTo(0, 0);
            txtPrompter.setVisibility(View.VISIBLE);
        } else {
            txtPrompter.setVisibility(View.GONE);
        }
    }

    private void updateTarget() {
        // Any value other than "public" or "private", such as "direct", gets the message icon.
        if (mTarget.equals("public")) {
            imgPrivacy.setImageResource(R.drawable.ic_world_gray);
        } else if (mTarget.equals("private")) {
            imgPrivacy.setImageResource(R.drawable.ic_lock_gray);
        } else {
            imgPrivacy.setImageResource(R.drawable.ic_message_gray);
        }
    }

    private void addRecipients(ArrayList<String> values, String kind) {
        if (values == null) {
            return;
        }
        for (String value : values) {
            if (value == null || value.equals("")) {
                continue;
            }
            Contact contact;
            if (kind.equals("contact")) {
                // A device contact: PostContactsFragment loads its name and e-mails by id
                contact = new Contact(value, null);
            } else {
                contact = new Contact();
                if (kind.equals("user")) {
                    contact.user = value;
                } else if (kind.equals("vanity")) {
                    contact.vanity = value;
                } else {
                    contact.name = value;
                    contact.addEmail(value, "Custom");
                }
            }
            mPostContacts.add(contact);
            // A message to someone, as when a recipient is added in PostContactsFragment
            mTarget = "direct";
        }
    }

    // Camera

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Starts the preview only if openCamera has already succeeded; otherwise openCamera starts
        // it later.
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        // During recording the recorder still uses the camera, so the preview is only stopped when
        // not recording.
        if (mCamera != null && !mRecording) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                Log.e(TAG, "Error stopping preview " + e.getMessage());
            }
        }
    }

    /**
     * Does nothing when a camera is already open, which lets startRecording call it as a retry.
     */
    private void openCamera() {
        if (mCamera != null) {
            return;
        }

        int count = Camera.getNumberOfCameras();
        // The switch button is hidden with fewer than two cameras; switchCamera checks the count
        // again itself.
        if (count < 2) {
            btnSwitch.setVisibility(View.GONE);
        }

        try {
            if (mCameraId < 0) {
                // The front camera first, as on the splash screen
                Camera.CameraInfo info = new Camera.CameraInfo();
                for (int i = 0; i < count; i++) {
                    Camera.getCameraInfo(i, info);
                    // Camera 0 is taken first, then any front-facing one replaces it, so the last
                    // front camera wins and the first camera is the fallback; cameras [back,
                    // front] give id 1.
                    if (mCameraId < 0 || info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        mCameraId = i;
                    }
                }
            }

            // With no cameras reported the loop picks nothing, so the default camera is tried and
            // the id set to 0.
            if (mCameraId >= 0) {
                mCamera = Camera.open(mCameraId);
            } else {
                mCamera = Camera.open();
                mCameraId = 0;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error opening camera " + e.toString());
            mCamera = null;
        }

        // Reached both when open threw and when it returned null.
        if (mCamera == null) {
            // When a permission request goes out the toast is skipped, because onResume retries
            // after the permission screen.
            if (!askPermissions()) {
                Toast.makeText(this, R.string.camera_error_open, Toast.LENGTH_LONG).show();
            }
            return;
        }

        setupCamera();
        startPreview();
    }

    /** Display orientation and the rotation of the recorded video, for the current screen. */
    private void setupCamera() {
        int degrees = 0;
        // Screen rotation in degrees; with the portrait lock this is usually 0.
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        boolean front = false;
        // Default used when the camera's info cannot be read.
        int orientation = 90;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, info);
            front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            orientation = info.orientation;
        } catch (Exception e) {
            Log.e(TAG, "No camera info " + e.toString());
        }

        int display;
        // The front camera's preview is mirrored, so its display turn is the opposite of the
        // recording turn. Example: front sensor at 270 with the screen at 0 gives mRotation 270
        // and display (360 - 270) % 360 = 90; a back sensor at 90 gives 90 for both.
        if (front) {
            mRotation = (orientation + degrees) % 360;
            display = (360 - mRotation) % 360;
        } else {
            mRotation = (orientation - degrees + 360) % 360;
            display = mRotation;
        }

        try {
            mCamera.setDisplayOrientation(display);
            Camera.Parameters params = mCamera.getParameters();
            // Marks the session as video, and continuous video focus is set only when the camera
            // lists it.
            params.setRecordingHint(true);
            if (params.getSupportedFocusModes() != null
                    && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            // A failure here is only logged, so the camera still previews with its default
            // parameters.
            mCamera.setParameters(params);
        } catch (Exception e) {
            Log.e(TAG, "Error setting camera parameters " + e.toString());
        }
    }

    private void startPreview() {
        // Needs both an open camera and a live surface; one of the two callers always arrives
        // after the other.
        if (mCamera != null && mSurfaceReady) {
            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (Exception e) {
                Log.e(TAG, "Error starting preview " + e.toString());
            }
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                Log.e(TAG, "Error stopping preview " + e.getMessage());
            }
            // The camera is released even when stopPreview failed, and the field cleared so
            // openCamera will open it again.
            mCamera.release();
            mCamera = null;
        }
    }

    private void switchCamera() {
        int count = Camera.getNumberOfCameras();
        // The recorder holds the camera while recording, so switching waits until recording stops.
        if (mRecording || count < 2) {
            return;
        }
        releaseCamera();
        // Cycles through ids; with two cameras it goes 0, 1, 0.
        mCameraId = (mCameraId + 1) % count;
        openCamera();
    }

    private File getOutputFile() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), APP_FOLDER);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // When the shared folder cannot be created or written, the app's own external folder is
        // used instead.
        if (!dir.isDirectory() || !dir.canWrite()) {
            // No access to the shared folder: the app's own one keeps the folder name
            dir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), APP_FOLDER);
            dir.mkdirs();
        }

        // The file name is the local date and time to the second, for example VID_ followed by the
        // date and time and .mp4.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return new File(dir, "VID_" + timeStamp + ".mp4");
    }

    @SuppressLint("NewApi")
    private void startRecording() {
        // A camera lost earlier, for example by a refused permission, gets one more open attempt.
        if (mCamera == null) {
            openCamera();
            if (mCamera == null) {
                return;
            }
        }

        // The path is fixed before the recorder starts, so onPause can delete it and stopRecording
        // hand it on.
        mVideoPath = getOutputFile().getPath();

        try {
            // The camera must be unlocked before MediaRecorder can take it; releaseRecorder locks
            // it again.
            mCamera.unlock();

            mRecorder = new MediaRecorder();
            mRecorder.setCamera(mCamera);
            // The sources are set before the profile or output format, as MediaRecorder requires
            // that order.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // Prefers a 480p profile, then the camera's highest one; without either, MPEG-4 with
            // H.264 and AAC is set by hand.
            if (CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_480P)) {
                mRecorder.setProfile(CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_480P));
            } else if (CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_HIGH)) {
                mRecorder.setProfile(CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH));
            } else {
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }

            mRecorder.setOutputFile(mVideoPath);
            // Stores the rotation in the video instead of turning the frames.
            mRecorder.setOrientationHint(mRotation);
            if (mSurfaceReady) {
                mRecorder.setPreviewDisplay(mHolder.getSurface());
            }

            // A failure in prepare or start lands in the catch below, which undoes the recorder
            // and relocks the camera.
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            Log.e(TAG, "Error starting recording " + e.toString());
            releaseRecorder();
            // As in openCamera, the error toast is shown only when no permission request went out.
            if (!askPermissions()) {
                Toast.makeText(this, R.string.camera_error_record, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Recording state and the UI change only after start succeeded, so a failure leaves the
        // record button ready.
        mRecording = true;
        mStarted = System.currentTimeMillis();
        btnRecord.setImageResource(android.R.drawable.ic_media_pause);
        btnRecord.setContentDescription(getString(R.string.camera_stop));
        btnSwitch.setEnabled(false);
        txtTimer.setText("0:00");
        txtTimer.setVisibility(View.VISIBLE);
        // The first tick comes after one second, matching the "0:00" set just before.
        mHandler.postDelayed(mTimer, 1000);
    }

    private void stopRecording() {
        try {
            // releaseRecorder below resets and releases the recorder in any case.
            mRecorder.stop();
        } catch (RuntimeException e) {
            // Thrown when no data was recorded yet
            Log.e(TAG, "Error stopping recording " + e.toString());
        }
        releaseRecorder();

        // The video is handed on once; the screen closes afterwards
        btnRecord.setEnabled(false);

        File video = new File(mVideoPath);
        // A missing or empty file is only logged; the path is still handed on.
        if (!video.exists() || video.length() == 0) {
            Log.e(TAG, "Recorded file is missing or empty: " + mVideoPath);
        }

        // Recipients are sent as e-mails; users and vanities without one are looked up first
        boolean lookup = false;
        for (Contact contact : mPostContacts) {
            if (contact.getEmail() == null && (contact.user != null || contact.vanity != null)) {
                lookup = true;
            }
        }

        // Without an account the lookup is skipped, and getRecipients then leaves out those
        // without an e-mail.
        if (lookup && mAccountId != null) {
            new RecipientFetcher(getString(R.string.api2_base)).execute();
        } else {
            openPreview();
        }
    }

    /**
     * Resets the recording flag, timer and buttons whether or not recording started, as stop, a
     * failed start and onPause all use it.
     */
    private void releaseRecorder() {
        mRecording = false;
        mHandler.removeCallbacks(mTimer);
        btnRecord.setImageResource(R.drawable.bt_record_post);
        btnRecord.setContentDescription(getString(R.string.camera_record));
        btnSwitch.setEnabled(true);
        txtTimer.setVisibility(View.GONE);
        if (mRecorder != null) {
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
        if (mCamera != null) {
            try {
                // Takes the camera back from the recorder after unlock, so preview and reopening
                // keep working.
                mCamera.lock();
            } catch (Exception e) {
                Log.e(TAG, "Error locking camera " + e.getMessage());
            }
        }
    }

    /**
     * Builds the de-duplicated list of recipient e-mails. Device contacts still without one are
     * read through ContactFetcher first; recipients whose e-mail stays null are logged and left
     * out, and an empty e-mail is left out silently. Example: two contacts sharing one address
     * yield one entry.
     */
    private ArrayList<String> getRecipients() {
        ArrayList<String> recipients = new ArrayList<String>();
        for (Contact contact : mPostContacts) {
            if (contact.getEmail() == null && contact.id != null) {
                try {
                    new ContactFetcher(this).fetchContactEmails(contact);
                } catch (Exception e) {
                    Log.e(TAG, "Error reading contact " + e.toString());
                }
            }
            String email = contact.getEmail();
            if (email != null && !email.equals("") && !recipients.contains(email)) {
                recipients.add(email);
            } else if (email == null) {
                Log.e(TAG, "Recipient without e-mail left out");
            }
        }
        return recipients;
    }

    /**
     * Every detail is passed as an extra, and the optional ones only when set, so the preview
     * screen sees their absence.
     */
    private void openPreview() {
        Intent i = new Intent(this, RecordPreviewActivity.class);
        i.putExtra(RecordPreviewActivity.EXTRA_VIDEO, mVideoPath);
        i.putExtra(RecordPreviewActivity.EXTRA_AUTO, mOneTap ? "auto" : "manual");
        // The rotation travels as a string, not an int.
        i.putExtra(RecordPreviewActivity.EXTRA_ROTATION, String.valueOf(mRotation));
        i.putExtra(RecordPreviewActivity.EXTRA_TARGET, mTarget);
        i.putExtra(RecordPreviewActivity.EXTRA_WT, mWt);
        i.putStringArrayListExtra(RecordPreviewActivity.EXTRA_RECIPIENTS, getRecipients());
        // A copy, so the extras do not share the list that the dialogs change.
        i.putStringArrayListExtra(RecordPreviewActivity.EXTRA_TOPICS, new ArrayList<String>(mPostTopics));
        if (mTranscript != null) {
            i.putExtra(RecordPreviewActivity.EXTRA_TRANSCRIPT, mTranscript);
        }
        if (mSynopsis != null) {
            i.putExtra(RecordPreviewActivity.EXTRA_SYNOPSIS, mSynopsis);
        }
        if (mHubId != null && !mHubId.equals("")) {
            i.putExtra(RecordPreviewActivity.EXTRA_HUB, mHubId);
        }
        if (mPostId != null) {
            i.putExtra(RecordPreviewActivity.EXTRA_POST, mPostId);
        }
        startActivity(i);
        // Finished so going back does not return to this camera screen.
        finish();
    }

    /** Looks up the e-mails of recipients known only by user id or vanity. */
    class RecipientFetcher extends AsyncTask<String, String, Void> {
        /**
         * Prefix of each request URL, ending where the account id is appended.
         */
        String baseApiUrl;
        /**
         * Snapshot taken at construction of the recipients known only by user id or vanity.
         */
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        /**
         * Index-aligned with contacts, because each lookup adds exactly one entry, an empty string
         * on failure.
         */
        ArrayList<String> results = new ArrayList<String>();

        public RecipientFetcher(String baseApiUrl) {
            this.baseApiUrl = baseApiUrl;
            for (Contact contact : mPostContacts) {
                if (contact.getEmail() == null && (contact.user != null || contact.vanity != null)) {
                    contacts.add(contact);
                }
            }
        }

        protected Void doInBackground(String... params) {
            for (Contact contact : contacts) {
                // A user id takes precedence over a vanity, each with its own path prefix.
                String key = (contact.user != null) ? "i/" + contact.user : "v/" + contact.vanity;
                String result = "";
                // The password is masked in the log
                Log.e(TAG, "API Call  " + baseApiUrl + mAccountId + "/****/contact/" + key);

                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    // The request path is the base, account id, password, "contact" and the key,
                    // separated by slashes.
                    HttpGet httpGet = new HttpGet(baseApiUrl + mAccountId + "/" + mAccountPass + "/contact/" + key);
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    InputStream is = httpResponse.getEntity().getContent();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sBuilder = new StringBuilder();
                    String line = null;
                    // Lines are joined with newlines into one body for the JSON parse.
                    while ((line = reader.readLine()) != null) {
                        sBuilder.append(line + "\n");
                    }
                    is.close();
                    result = sBuilder.toString();
                } catch (Exception e) {
                    Log.e(TAG, "Error in http connection " + e.toString());
                }
                results.add(result);
            }
            return null;
        }

        /**
         * Runs on the UI thread after all lookups, so the contacts and the activity can be touched
         * here.
         */
        protected void onPostExecute(final Void v) {
            for (int i = 0; i < contacts.size(); i++) {
                try {
                    // An empty result from a failed call fails to parse and is logged, leaving
                    // that contact without an e-mail.
                    JSONObject jsonData = new JSONObject(results.get(i)).getJSONObject("contact");
                    String email = jsonData.getString("email");
                    // The text "null" counts as no e-mail, and an e-mail found in the meantime is
                    // not replaced.
                    if (!email.equals("null") && !email.equals("") && contacts.get(i).getEmail() == null) {
                        contacts.get(i).addEmail(email, "Custom");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing data " + e.toString());
                }
            }
            // The preview opens even when every lookup failed; getRecipients then leaves those
            // recipients out.
            openPreview();
        }
    }
}
