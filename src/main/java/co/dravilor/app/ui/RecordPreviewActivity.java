package co.dravilor.app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.TextureView.SurfaceTextureListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import co.dravilor.app.LocalDatabase;
import co.dravilor.app.R;
import co.dravilor.app.UploadService;
import co.dravilor.app.sync.LoginActivity;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

@SuppressLint("HandlerLeak")
public class RecordPreviewActivity extends Activity implements
		OnBufferingUpdateListener, OnCompletionListener, OnPreparedListener,
		OnVideoSizeChangedListener, SurfaceTextureListener,
		SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "RecordPreviewActivity";

	/**
	 * Every public key is read from the incoming intent in onCreate. The private keys (parent,
	 * duration, thumb, path) are only written onto the UploadService intent.
	 */
	public final static String EXTRA_HUB = "extra_hub";
	public final static String EXTRA_VIDEO = "extra_video";
	public final static String EXTRA_AUTO = "extra_auto";
	public final static String EXTRA_TARGET = "extra_target";
	private final static String EXTRA_PARENT = "extra_parent";
	public final static String EXTRA_POST = "extra_post";
	public final static String EXTRA_RECIPIENTS = "extra_recipients";
	public final static String EXTRA_WT = "extra_wt";
	private final static String EXTRA_DURATION = "extra_duration";
	public final static String EXTRA_ROTATION = "extra_rotation";
	public final static String EXTRA_TOPICS = "extra_topics";
	public final static String EXTRA_TRANSCRIPT = "extra_transcript";
	public final static String EXTRA_SYNOPSIS = "extra_synopsis";
	public final static String EXTRA_SUBSTREAM = "extra_substream";
	private final static String EXTRA_THUMB = "extra_thumb";
	private final static String EXTRA_PATH = "extra_path";

	/**
	 * E-mail addresses; each one becomes its own uploads_recipients row tied to the upload by the
	 * video path.
	 */
	public ArrayList<String> mRecipients = new ArrayList<String>();
	/**
	 * Passed through unchanged into the upload row and the service intent; "0" stays when the
	 * intent carries no rotation.
	 */
	public String mRotation = "0";

	/**
	 * Local video path, used as the player's data source, as the thumbnail source and as the key
	 * linking recipient and topic rows to the upload row.
	 */
	private String mUrl;

	/**
	 * Static so a recreated instance can reattach a still-running progress loop to its own handler
	 * in onRestoreInstanceState.
	 */
	private static SubThread sThread;
	private SeekBar seekbar;
	private TextView mCurrentTime;
	private TextView mTotalTime;
	/**
	 * Last buffering percentage (0 to 100) reported by the player; SubThread turns it into the
	 * seek bar's secondary progress.
	 */
	private int buffer;

	// Media Player Object
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	private TextureView mPreview;
	private Surface mSurface;
	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * Playback starts only once both this and mIsVideoReadyToBePlayed are true; doCleanUp resets
	 * both before each new preparation.
	 */
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;

	/**
	 * Tracks whether the play/pause, seek bar and time overlays are shown; flipped on each tap of
	 * the preview.
	 */
	private boolean showControls = false;
	/**
	 * "auto" hides the overlays and uploads as soon as the player is set up; any other value waits
	 * for accept.
	 */
	private String submission = "auto";
	/**
	 * Copied into the upload row, the service intent and the camera intent.
	 */
	private String target = "public";

	/**
	 * Used when the video metadata has no height; otherwise getThumbnail replaces it with the
	 * height in pixels.
	 */
	private int mVideoQuality = 480;

	public String mThumb;

	public ArrayList<String> mTopics = new ArrayList<String>();

	public String mHub;
	public String postId;
	public String mSynopsis;
	public String mTranscript;

	/**
	 * When true, onCreate makes the wt_07 image and text visible.
	 */
	public boolean mWt = false;

	public ProgressDialog progressDialog;

	LocalDatabase db;

	/**
	 * Kept so startUpload's background code can start UploadService.
	 */
	private Context mContext;

	private ImageView imgWt07;
	private TextView txtWt07;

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

		// check if there is an account added to the system
		AccountManager manager = AccountManager.get(RecordPreviewActivity.this);
		// Without an account of this type the login screen is started and this activity is
		// finished.
		Account[] accounts = manager.getAccountsByType("co.dravilor.app.sync");

		// if there is not any account added
		if (accounts.length == 0) {
			Intent loginActivity = new Intent(RecordPreviewActivity.this, LoginActivity.class);
			loginActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginActivity);
			finish();
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle("");
		actionBar.hide();

		// Each extra overwrites its field only when present, so absent keys keep the defaults:
		// empty lists, rotation "0" and null strings.
		if (getIntent().hasExtra(EXTRA_WT)) {
			mWt = getIntent().getBooleanExtra(EXTRA_WT, false);
		}

		if (getIntent().hasExtra(EXTRA_POST)) {
			postId = getIntent().getStringExtra(EXTRA_POST);
		}

		if (getIntent().hasExtra(EXTRA_RECIPIENTS)) {
			mRecipients = getIntent().getStringArrayListExtra(EXTRA_RECIPIENTS);
		}

		if (getIntent().hasExtra(EXTRA_ROTATION)) {
			mRotation = getIntent().getStringExtra(EXTRA_ROTATION);
		}

		if (getIntent().hasExtra(EXTRA_TOPICS)) {
			mTopics = getIntent().getStringArrayListExtra(EXTRA_TOPICS);
		}

		if (getIntent().hasExtra(EXTRA_TRANSCRIPT)) {
			mTranscript = getIntent().getStringExtra(EXTRA_TRANSCRIPT);
		}

		if (getIntent().hasExtra(EXTRA_SYNOPSIS)) {
			mSynopsis = getIntent().getStringExtra(EXTRA_SYNOPSIS);
		}

		if (getIntent().hasExtra(EXTRA_HUB)) {
			mHub = getIntent().getStringExtra(EXTRA_HUB);
		}

		String action = getIntent().getAction();
		// A shared video arrives as a content URI; its DATA column gives the file path. Posting
		// method and target then come from preferences, defaulting to "manual" and "public".
		if ((action != null) && (action.equals(Intent.ACTION_SEND)) && getIntent().getType().startsWith("video/")) {
			Uri vid = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

			String[] proj = { MediaStore.Video.Media.DATA };
			Cursor cursor = managedQuery(vid, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
			cursor.moveToFirst();
			mUrl = cursor.getString(column_index);

			SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			submission = mPreferences.getString("settings_posting_method", "manual");
			target = mPreferences.getString("settings_posting_target", "public");
		}

		// Read after the shared-video branch, so an explicit EXTRA_VIDEO path takes precedence
		// over the shared one.
		if (getIntent().hasExtra(EXTRA_VIDEO)) {
			mUrl = getIntent().getStringExtra(EXTRA_VIDEO);
		}

		if (getIntent().hasExtra(EXTRA_AUTO)) {
			submission = getIntent().getStringExtra(EXTRA_AUTO);
		}

		if (getIntent().hasExtra(EXTRA_TARGET)) {
			target = getIntent().getStringExtra(EXTRA_TARGET);
		}

		setContentView(R.layout.activity_post_preview);

		seekbar = (SeekBar) findViewById(R.id.seekbar);
		mCurrentTime = (TextView) findViewById(R.id.currentTime);
		mTotalTime = (TextView) findViewById(R.id.totalTime);

		mPreview = (TextureView) findViewById(R.id.surface);
		// Player setup waits for onSurfaceTextureAvailable, since MediaPlayer needs a Surface to
		// render into.
		mPreview.setSurfaceTextureListener(this);

		mPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toogleControls(v);
			}
		});

		// In auto mode the user never approves, so the title and both overlays stay hidden.
		if (submission.equals("auto")) {
			findViewById(R.id.title).setVisibility(View.INVISIBLE);
			findViewById(R.id.topoverlay).setVisibility(View.INVISIBLE);
			findViewById(R.id.bottomoverlay).setVisibility(View.INVISIBLE);
		}

		// Created here so submit can show it while the thumbnail and upload are prepared.
		progressDialog = new ProgressDialog(this);

		db = new LocalDatabase(this);
		mContext = this;

		imgWt07 = (ImageView) findViewById(R.id.wt_07_ar);
		txtWt07 = (TextView) findViewById(R.id.wt_07);

		if (mWt) {
			imgWt07.setVisibility(View.VISIBLE);
			txtWt07.setVisibility(View.VISIBLE);
		}
	}

	public void goBack(View v) {
		finish();
	}

	public void goNext(View v) {

	}

	public void cancel(View v) {
		finish();
	}

	public void accept(View v) {
		submit();
	}

	/**
	 * Hides the play/pause and navigation buttons so the upload cannot be started twice or left
	 * mid-way, then hands on to getThumbnail. That call starts startUpload, whose completion calls
	 * goStream. Exceptions, including IOException from getThumbnail, are printed and not rethrown.
	 */
	public void submit() {
		try {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			}

			findViewById(R.id.play).setVisibility(View.INVISIBLE);
			findViewById(R.id.pause).setVisibility(View.INVISIBLE);

			findViewById(R.id.bt_back).setVisibility(View.INVISIBLE);
			findViewById(R.id.bt_cancel).setVisibility(View.INVISIBLE);
			findViewById(R.id.bt_approve).setVisibility(View.INVISIBLE);

			if (progressDialog != null) {
				progressDialog.setTitle(getString(R.string.upload_start_title));
				progressDialog.setMessage(getString(R.string.upload_start_message));
				progressDialog.show();
			}

			getThumbnail();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from startUpload.onPostExecute. FLAG_ACTIVITY_CLEAR_TOP removes activities above an
	 * existing MainActivity in the task, and the hub, if any, is passed on.
	 */
	public void goStream() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Intent i = new Intent(getApplicationContext(), MainActivity.class);
		if (mHub != null) {
			i.putExtra(EXTRA_HUB, mHub);
		}

		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	/**
	 * True when either a back or a front camera is reported by the package manager.
	 */
	private boolean checkCameraHardware(Context context) {
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
				|| context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			// this device has a camera
			return true;
		} else {
			// no camera on this device
			return false;
		}
	}

	/**
	 * With a camera, it starts CameraActivity carrying the post id and target and finishes this
	 * preview; otherwise it shows a dialog whose two buttons only dismiss it.
	 */
	public void openCamera() {

		if (checkCameraHardware(this)) {
			Intent i = new Intent(this, CameraActivity.class);
			if (postId != null) {
				i.putExtra(EXTRA_POST, postId);
			}
			if (target != null) {
				i.putExtra(EXTRA_TARGET, target);
			}

			startActivity(i);
			finish();

		} else {
			new AlertDialog.Builder(this).setTitle(R.string.dialog_nocam_title).setMessage(R.string.dialog_nocam_message)
					.setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, null).show();
		}
	}

	/**
	 * Wraps the texture in a Surface for the player and begins preparation. onResume also calls
	 * this directly when a fresh player is created while the texture already exists.
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		try {
			mSurface = new Surface(surface);
			if (mSurface != null && mMediaPlayer != null) {
				mMediaPlayer.setSurface(mSurface);
				playVideo();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
		// A resized texture changes the available area, so the letterbox fit is recomputed.
		fitVideo();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		// Invoked every time there's a new video frame
	}

	/**
	 * Fits the video inside the screen while keeping its aspect ratio. For example, 1280x720
	 * (1.78) on a 1080x1920 screen (0.5625): the video is wider, so the width is 1080 and the
	 * height is 1080 / 1.78 ≈ 607.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (mMediaPlayer != null) {
			int videoWidth = mMediaPlayer.getVideoWidth();
			int videoHeight = mMediaPlayer.getVideoHeight();
			float videoProportion = videoWidth / (float) videoHeight;

			int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
			int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
			float screenProportion = screenWidth / (float) screenHeight;

			ViewGroup.LayoutParams lp = mPreview.getLayoutParams();

			if (videoProportion > screenProportion) {
				lp.width = screenWidth;
				lp.height = (int) (screenWidth / videoProportion);
			} else {
				lp.width = (int) (screenHeight * videoProportion);
				lp.height = screenHeight;
			}
			mPreview.setLayoutParams(lp);
		}
	}

	/**
	 * prepareAsync returns at once; onPrepared and onVideoSizeChanged later decide together when
	 * startPlayback runs. The auto-submit check sits outside the try, so it runs even when setup
	 * threw.
	 */
	@SuppressLint("NewApi")
	private void playVideo() {
		Log.e(TAG, "playVideo");
		doCleanUp();
		try {
			// Set the data source and the listeners
			mMediaPlayer.setDataSource(mUrl);
			mMediaPlayer.prepareAsync();
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);

			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			// setVideoScalingMode exists only from API 16, so older devices skip it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
			}

			seekbar.setOnSeekBarChangeListener(this);
		} catch (Exception e1) {
			Log.e(TAG, "error: " + e1.getMessage(), e1);
		}
		if (submission.equals("auto")) {
			submit();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer arg0, int percent) {
		Log.d(TAG, "onBufferingUpdate percent:" + percent);
		buffer = percent;
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		Log.d(TAG, "onCompletion called");
	}

	/**
	 * Zero sizes are ignored, so mIsVideoSizeKnown stays false and playback keeps waiting for a
	 * real size.
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.e(TAG, "onVideoSizeChanged " + width + "x" + height);
		if (width == 0 || height == 0) {
			Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
			return;
		}
		// The size may come after preparation, which then waits for it here
		boolean waiting = mIsVideoReadyToBePlayed && !mIsVideoSizeKnown;
		mIsVideoSizeKnown = true;
		fitVideo();
		if (waiting && !mUrl.equals("")) {
			startPlayback();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		Log.e(TAG, "onPrepared");
		mIsVideoReadyToBePlayed = true;
		// Playback starts once both the preparation and the video size have come, in either
		// order (see onVideoSizeChanged), and a path is set.
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown && !mUrl.equals("")) {
			startPlayback();
		}
	}

	/**
	 * Does nothing until the player is prepared, because the player's video size is only
	 * meaningful after that. The fit uses the size reported by the player.
	 */
	private void fitVideo() {
		if (mPreview == null || !mIsVideoReadyToBePlayed) {
			return;
		}

		int videoWidth = 0;
		int videoHeight = 0;

		if (mVideoWidth != 0 && mVideoHeight != 0) {
			videoWidth = mVideoWidth;
			videoHeight = mVideoHeight;
		}

		int mediaPlayerWidth = mMediaPlayer.getVideoWidth();
		int mediaPlayerHeight = mMediaPlayer.getVideoHeight();

		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		int screenWidth = size.x;
		int screenHeight = size.y;

		// The cast requires the preview's parent to be a LinearLayout; gravity CENTER then centers
		// the letterboxed view.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mPreview.getLayoutParams();

		// Scale is reset to 1 so that only the layout size sets the displayed size.
		mPreview.setScaleX(1);
		mPreview.setScaleY(1);
		mPreview.requestLayout();
		mPreview.invalidate();

		videoWidth = mediaPlayerWidth;
		videoHeight = mediaPlayerHeight;

		float videoProportion = videoWidth / (float) videoHeight;
		float screenProportion = screenWidth / (float) screenHeight;

		// For example, a 720x1280 video on a 1080x1920 screen gives equal proportions (0.5625), so
		// the else branch runs: width 1920 × 0.5625 = 1080 and height 1920.
		if (videoProportion > screenProportion) {
			lp.width = screenWidth;
			lp.height = (int) (screenWidth / videoProportion);
		} else {
			lp.width = (int) (screenHeight * videoProportion);
			lp.height = screenHeight;
		}
		lp.gravity = Gravity.CENTER;
		mPreview.setLayoutParams(lp);

		mPreview.requestLayout();
		mPreview.invalidate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause released the player: a new one plays the preview again once a surface is there
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			// If the texture is not ready yet, the framework's own onSurfaceTextureAvailable call
			// will do the setup later.
			if (mPreview.isAvailable()) {
				onSurfaceTextureAvailable(mPreview.getSurfaceTexture(), mPreview.getWidth(), mPreview.getHeight());
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		releaseMediaPlayer();
		doCleanUp();
	}

	/**
	 * Detaches this instance's handler from a still-running progress loop before the player is
	 * released.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (sThread != null && sThread.isAlive()) {
			sThread.setHandler(null);
		}

		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(mCurrentTime);
		}

		releaseMediaPlayer();
		doCleanUp();
	}

	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void doCleanUp() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	/**
	 * The seek bar maximum is the duration in milliseconds, so seek bar progress values are
	 * positions in milliseconds. Each call starts a new SubThread.
	 */
	private void startPlayback() {
		Log.v(TAG, "startPlayback");
		fitVideo();
		mMediaPlayer.start();
		seekbar.setMax(mMediaPlayer.getDuration());
		mTotalTime.setText(msToTime(mMediaPlayer.getDuration()));
		sThread = new SubThread(mHandler);
		sThread.start();
	}

	/**
	 * Formats as minutes and zero-padded seconds; minutes wrap at 60. For example, 125000 ms gives
	 * s = 125 % 60 = 5 and m = 2, so "2:05"; 3725000 ms also gives "2:05".
	 */
	private String msToTime(int ms) {
		int s = (ms / 1000) % 60;
		int m = (ms / (60 * 1000)) % 60;

		return s < 10 ? (m + ":0" + s) : (m + ":" + s);
	}

	// Define a new Handler object and implement the handleMessage() method
	// so that the main thread can update the progress display.
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// msg.obj holds the Integer position posted by SubThread; messages that arrive after the
		// player was released are ignored.
		@Override
		public void handleMessage(Message msg) {
			if (null != mMediaPlayer) {
				int msec = (Integer) msg.obj;
				mCurrentTime.setText(msToTime(msec));
			}
		};
	};

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Points a progress loop that outlived the previous instance at this instance's handler.
		if (null != sThread && sThread.isAlive()) {
			sThread.setHandler(mHandler);
		}
	}

	/**
	 * Every 100 ms, until the position reaches the duration or the player is released, it moves
	 * the seek bar and sends the position to the main thread for the time label.
	 */
	private class SubThread extends Thread {
		private Handler mHandler;

		public void setHandler(Handler handler) {
			mHandler = handler;
		}

		public SubThread(Handler handler) {
			mHandler = handler;
		}

		public void run() {
			Handler handler = mHandler;
			try {
				if (handler != null) {
					while (mMediaPlayer != null && mMediaPlayer.getCurrentPosition() < mMediaPlayer.getDuration()) {
						seekbar.setProgress(mMediaPlayer.getCurrentPosition());
						// Buffer percentage scaled to milliseconds; for example, 40% of a 90000 ms
						// video gives a secondary progress of 36000.
						seekbar.setSecondaryProgress(buffer * mMediaPlayer.getDuration() / 100);
						Message msg = new Message();
						msg.obj = mMediaPlayer.getCurrentPosition();
						mHandler.sendMessage(msg);

						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							Log.e(TAG, "Progress Loop Error " + e.getMessage());
						}

					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Progress Runnable Error " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Toggles rather than only starting: it pauses when already playing, and swaps which of the
	 * play and pause buttons is visible.
	 */
	public void play(View v) {
		if (mMediaPlayer != null) {
			Log.e(TAG, "play");
			if (!mMediaPlayer.isPlaying()) {
				mMediaPlayer.start();
				findViewById(R.id.play).setVisibility(View.INVISIBLE);
				findViewById(R.id.pause).setVisibility(View.VISIBLE);
			} else {
				mMediaPlayer.pause();
				findViewById(R.id.play).setVisibility(View.VISIBLE);
				findViewById(R.id.pause).setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Mirrors play: it resumes when paused, so either button toggles playback.
	 */
	public void pause(View v) {
		if (mMediaPlayer != null) {
			Log.e(TAG, "pause");
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				findViewById(R.id.play).setVisibility(View.VISIBLE);
				findViewById(R.id.pause).setVisibility(View.INVISIBLE);
			} else {
				mMediaPlayer.start();
				findViewById(R.id.play).setVisibility(View.INVISIBLE);
				findViewById(R.id.pause).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Showing the controls picks play or pause to match the player's current state. Hiding them
	 * also resumes playback if it was paused.
	 */
	public void toogleControls(View v) {
		if (mMediaPlayer != null) {
			if (!showControls) {
				showControls = true;
				if (mMediaPlayer.isPlaying()) {
					findViewById(R.id.play).setVisibility(View.INVISIBLE);
					findViewById(R.id.pause).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.play).setVisibility(View.VISIBLE);
					findViewById(R.id.pause).setVisibility(View.INVISIBLE);
				}

				findViewById(R.id.seekbar).setVisibility(View.VISIBLE);
				findViewById(R.id.currentTime).setVisibility(View.VISIBLE);
				findViewById(R.id.totalTime).setVisibility(View.VISIBLE);
			} else {
				showControls = false;

				findViewById(R.id.play).setVisibility(View.INVISIBLE);
				findViewById(R.id.pause).setVisibility(View.INVISIBLE);
				findViewById(R.id.seekbar).setVisibility(View.INVISIBLE);
				findViewById(R.id.currentTime).setVisibility(View.INVISIBLE);
				findViewById(R.id.totalTime).setVisibility(View.INVISIBLE);
				if (!mMediaPlayer.isPlaying()) {
					mMediaPlayer.start();
				}
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
		// SubThread's own setProgress calls also reach here, with fromUser false; only user drags
		// seek the player. Progress is in milliseconds because of setMax.
		if (mMediaPlayer != null && fromUser) {
			mMediaPlayer.seekTo(progress);
			seekbar.setProgress(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar sb) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar sb) {

	}

	/**
	 * Reads the video height as the upload quality (a 1080-pixel-high video gives 1080), then
	 * writes a PNG frame under the public Pictures directory. On success it starts startUpload;
	 * otherwise it closes the progress dialog and shows an error whose button finishes the
	 * activity.
	 */
	@SuppressLint("SimpleDateFormat")
	public void getThumbnail() throws IOException {
		
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(this, Uri.parse(mUrl));
			if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) != null) {
				mVideoQuality = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
			}

			File thumbEmptyPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Movy");
			if (!thumbEmptyPath.exists()) {
				if (!thumbEmptyPath.mkdirs()) {
					Log.d("Movy", "failed to create directory");
				}
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String timeStamp = sdf.format(new Date());

			Random rnd = new Random();
			// A six-digit number from 100000 to 999999 that separates thumbnail files created
			// within the same second.
			int token = 100000 + rnd.nextInt(900000);

			File thumb = new File(thumbEmptyPath.getPath() + File.separator + timeStamp + "_" + token + ".png");

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;

			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(mUrl.replace("file://", ""), Thumbnails.FULL_SCREEN_KIND);

			if (bitmap == null) {
				bitmap = retriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			if (bitmap != null) {
				bitmap.compress(CompressFormat.PNG, 100, stream);
				byte[] byteArray = stream.toByteArray();

				FileOutputStream out = new FileOutputStream(thumb.getPath());
				out.write(byteArray);
				out.close();

				mThumb = Uri.fromFile(thumb).toString();

				android.util.Log.e(TAG, "Thumbnail created: " + mThumb);

				new startUpload().execute();

			} else {
				progressDialog.dismiss();

				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.dialog_posting_error_title);
				dialog.setMessage(R.string.dialog_posting_error_message);
				dialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				dialog.show();

				android.util.Log.e(TAG, "Thumbnail creation failed");

			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs the database inserts and the service start off the main thread; onPostExecute then
	 * returns to the stream on the main thread.
	 */
	class startUpload extends AsyncTask<String, String, Void> {

		private String table = "uploads";

		@SuppressLint("SimpleDateFormat")
		@Override
		protected Void doInBackground(String... param) {
			try {
				// Eleven fields are always written (status, target, thumb, path, duration,
				// rotation, started, quality, uploaded, transcoded, submitted), plus one for each
				// non-null optional value. For example, with a post id and a hub the arrays hold
				// 13, and i ends exactly at numFields.
				int numFields = 11;
				
				if (postId != null) {
					numFields += 1;
				}
				if (mTranscript != null) {
					numFields += 1;
				}
				if (mSynopsis != null) {
					numFields += 1;
				}
				if (mHub != null) {
					numFields += 1;
				}
				
				String[] fields = new String[numFields];
				String[] values = new String[numFields];
				
				int i = 0;
				fields[i] = "status";
				values[i] = "uploading";
				i++;
				
				if (postId != null) {
					fields[i] = "parent";
					values[i] = postId;
					i++;
				}
				
				fields[i] = "target";
				values[i] = target;
				i++;
				
				fields[i] = "thumb";
				values[i] = mThumb;
				i++;
				
				fields[i] = "path";
				values[i] = mUrl;
				i++;
				
				fields[i] = "duration";
				// Taken from the total-time label, so the duration is the m:ss text that
				// startPlayback set.
				values[i] = mTotalTime.getText().toString();
				i++;
				
				fields[i] = "rotation";
				values[i] = mRotation;
				i++;
				
				fields[i] = "started";
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				values[i] = sdf.format(new Date());
				i++;
				
				fields[i] = "quality";
				values[i] = Integer.toString(mVideoQuality);
				i++;
				
				// The three progress flags are stored as the strings "false".
				fields[i] = "uploaded";
				values[i] = "false";
				i++;
				
				fields[i] = "transcoded";
				values[i] = "false";
				i++;
				
				fields[i] = "submitted";
				values[i] = "false";
				i++;
				
				if (mTranscript != null) {
					fields[i] = "transcript";
					values[i] = mTranscript;
					i++;
				}
				if (mSynopsis != null) {
					fields[i] = "synopsis";
					values[i] = mSynopsis;
					i++;
				}
				if (mHub != null) {
					fields[i] = "hub";
					values[i] = mHub;
					i++;
				}

				db.insert(table, fields, values);

				// Each recipient and, below, each topic gets a two-column row whose path value
				// links it back to the upload row.
				for (int j = 0; j < mRecipients.size(); j++) {
					String[] fieldsRecipients = new String[2];
					String[] valuesRecipients = new String[2];
					int k = 0;
					fieldsRecipients[k] = "path";
					valuesRecipients[k] = mUrl;
					k++;
					fieldsRecipients[k] = "email";
					valuesRecipients[k] = mRecipients.get(j);
					k++;
					db.insert("uploads_recipients", fieldsRecipients, valuesRecipients);
				}
				
				for (int j = 0; j < mTopics.size(); j++) {
					String[] fieldsTopics = new String[2];
					String[] valuesTopics = new String[2];
					int k = 0;
					fieldsTopics[k] = "path";
					valuesTopics[k] = mUrl;
					k++;
					fieldsTopics[k] = "topic";
					valuesTopics[k] = mTopics.get(j);
					k++;
					db.insert("uploads_topics", fieldsTopics, valuesTopics);
				}

				// Carries the same values as the upload row. The post id travels as EXTRA_PARENT
				// here rather than EXTRA_POST.
				Intent intent = new Intent(mContext, UploadService.class);
				intent.putExtra(EXTRA_PATH, mUrl);
				intent.putExtra(EXTRA_THUMB, mThumb);
				if (postId != null) {
					intent.putExtra(EXTRA_PARENT, postId);
				}
				if (mRecipients.size() > 0) {
					intent.putStringArrayListExtra(EXTRA_RECIPIENTS, mRecipients);
				}
				intent.putExtra(EXTRA_TARGET, target);
				intent.putExtra(EXTRA_DURATION, mTotalTime.getText().toString());
				intent.putExtra(EXTRA_ROTATION, mRotation);
				intent.putExtra("extra_video_quality", mVideoQuality);

				if (mTopics.size() > 0) {
					intent.putStringArrayListExtra(EXTRA_TOPICS, mTopics);
				}
				if (mTranscript != null) {
					intent.putExtra(EXTRA_TRANSCRIPT, mTranscript);
				}
				if (mSynopsis != null) {
					intent.putExtra(EXTRA_SYNOPSIS, mSynopsis);
				}
				if (mHub != null) {
					intent.putExtra(EXTRA_HUB, mHub);
				}
				mContext.startService(intent);

				android.util.Log.e(TAG, "Upload added to queue with " + mVideoQuality + " quality");
			} catch (Exception e) {
				android.util.Log.e(TAG, "Error creating upload " + e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {

			goStream();
		}
	}
}
