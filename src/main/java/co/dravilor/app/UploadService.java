/*
 * Runs a queue of video uploads as a started Android service, with one background task per local
 * file path. Each start intent becomes an Upload and is matched by path against mTasks: a new path
 * is queued and run, a stop request saves its progress and cancels it, and an upload already
 * marked uploaded is shown as posted. A task sends the file to the transcoder, submits a 360p job
 * and polls it every five seconds until it reports Complete, then starts HLS and thumbnail jobs
 * and submits the post with the account's credentials. When a task that was not cancelled returns,
 * the main thread either records it as uploaded or saves its partial progress to the local
 * "uploads" table, keyed by path. Notices use a task's index in mTasks plus one as their id, so a
 * task keeps its index while it is queued.
 */
package co.dravilor.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.Toast;

import co.dravilor.app.ui.MainActivity;
import co.dravilor.app.ui.PostActivity;
import co.dravilor.app.ui.UploadQueueActivity;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the queue and the account that every task uses; handleIntent has to run first, because it
 * fills mAccountId, mAccountPass and mNM, which the tasks and the notice methods read.
 */
public class UploadService extends Service {

    private static final String TAG = "UploadService";
    /**
     * The first account of the app's sync account type, looked up again on each start intent.
     */
    private Account mAccount;

    /**
     * Intent extra keys that handleIntent reads; to resume a stored upload, a caller passes its
     * saved urls, job ids and the three progress flags, and the task then skips the send,
     * transcode-wait and post steps whose flags are set.
     */
    public static final String EXTRA_PATH        = "extra_path",
                               EXTRA_PARENT      = "extra_parent",
                               EXTRA_TARGET      = "extra_target",
                               EXTRA_THUMB       = "extra_thumb",
                               EXTRA_DURATION    = "extra_duration",
                               EXTRA_ROTATION    = "extra_rotation",
                               EXTRA_VIDEO_QUALITY = "extra_video_quality",
                               EXTRA_RECIPIENTS  = "extra_recipients",
                               EXTRA_STOP        = "extra_stop",
                               
                               EXTRA_TOPICS      = "extra_topics",
                               EXTRA_TRANSCRIPT  = "extra_transcript",
                               EXTRA_SYNOPSIS    = "extra_synopsis",
                               EXTRA_HUB         = "extra_hub",
                               
                               EXTRA_SCREEN      = "extra_screen",
                               
                               EXTRA_G360        = "extra_g360",
                               EXTRA_G360_JOB    = "extra_g360_job",
                               EXTRA_G480        = "extra_g480",
                               EXTRA_G480_JOB    = "extra_g480_job",
                               EXTRA_G720        = "extra_g720",
                               EXTRA_G720_JOB    = "extra_g720_job",
                               EXTRA_G1080       = "extra_g1080",
                               EXTRA_G1080_JOB   = "extra_g1080_job",
                               EXTRA_HLS         = "extra_hls",
  	  	 	  	 	   		   EXTRA_HLS_JOB     = "extra_hls_job",
						       EXTRA_IMG1        = "extra_img1",
						       EXTRA_IMG2        = "extra_img2",
						       EXTRA_IMG3        = "extra_img3",
						       EXTRA_IMG4        = "extra_img4",
						       EXTRA_IMG5        = "extra_img5",
						       EXTRA_IMG_JOB     = "extra_img_job",
      	  	 	  	 	   	   
      	  	 	  	 	   	   EXTRA_PROGRESS_UPLOADED    = "extra_progress_uploaded",
      	  	 	  	 	   	   EXTRA_PROGRESS_TRANSCODED  = "extra_progress_transcoded",
      	  	 	  	 	   	   EXTRA_PROGRESS_SUBMITTED   = "extra_progress_submitted";
                                                
    /**
     * Set in handleIntent and used by hideNotice, updateProgress and onDestroy.
     */
    private NotificationManager mNM;

    /**
     * Account name, sent as the "email" of the post and placed in the upload and submit endpoint
     * paths.
     */
    private String mAccountId;
    /**
     * Account password from AccountManager; it goes into the submit JSON and into the submit
     * endpoint path.
     */
    private String mAccountPass;
    
    /**
     * Tasks in the order their paths were first requested; handleIntent replaces entries in place
     * and nothing in this class removes them, so an index stays usable as a notice id, and the
     * worker threads also read this list.
     */
    public ArrayList<UploadTask> mTasks = new ArrayList<UploadTask>();

    /**
     * Returning null means the service cannot be bound for calls; all work arrives through start
     * intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * Turns one start intent into an Upload and decides what its task does. Preconditions: an
     * account of the sync type must exist, because index 0 of the lookup is read, and EXTRA_THUMB
     * must be present, because it is dereferenced at once. Optional extras override the Upload's
     * defaults only when they are present.
     */
    @SuppressLint("NewApi")
	private void handleIntent(Intent intent) {
    	
    	// Get Account Info
    	mAccount = AccountManager.get(this).getAccountsByType("co.dravilor.app.sync")[0];
    	mAccountId = mAccount.name;
    	mAccountPass = AccountManager.get(this).getPassword(mAccount);
    	
        // Get Notification manager 
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Define Container variables
        String path, parent = null, target, thumb, duration, rotation = "0";
        ArrayList<String> recipients = new ArrayList<String>(); 
        
        // Get Extra data from intent
        path = intent.getExtras().getString(EXTRA_PATH);
        if (intent.hasExtra(EXTRA_PARENT)) {
            parent = intent.getExtras().getString(EXTRA_PARENT);
        }
        target = intent.getExtras().getString(EXTRA_TARGET);
        thumb = intent.getExtras().getString(EXTRA_THUMB).replace("http://", "");
        duration = intent.getExtras().getString(EXTRA_DURATION);
        if (intent.hasExtra(EXTRA_RECIPIENTS)) {
            recipients = intent.getStringArrayListExtra(EXTRA_RECIPIENTS);
        }
        if (intent.hasExtra(EXTRA_ROTATION)) {
            rotation = intent.getExtras().getString(EXTRA_ROTATION);
        }
        
        // Add Extra data as an upload object
        Upload upload = new Upload(target, thumb, path, duration);
        // Rotation stays "0" when the extra is absent.
        upload.setRotation(rotation);
        if (parent != null) {
            upload.setParent(parent);
        }
        // An absent or empty list leaves the Upload's own recipients, which the submit step sends
        // as profile "0" when it is empty.
        if (recipients.size() > 0) {
        	upload.setRecipients(recipients);
        }
        
        if (intent.hasExtra(EXTRA_VIDEO_QUALITY)) {
        	upload.quality = intent.getExtras().getInt(EXTRA_VIDEO_QUALITY);
        }
        
        // Get the progress of the upload object if it is an existing upload
        if (intent.hasExtra(EXTRA_PROGRESS_UPLOADED)) {
        	// The three flags tell which stages a resumed upload has finished: uploaded skips
        	// sending the file, transcoded skips the 360p wait, and submitted skips posting.
        	upload.uploaded = intent.getExtras().getBoolean(EXTRA_PROGRESS_UPLOADED);
        }
        if (intent.hasExtra(EXTRA_PROGRESS_TRANSCODED)) {
        	upload.transcoded = intent.getExtras().getBoolean(EXTRA_PROGRESS_TRANSCODED);
        }
        if (intent.hasExtra(EXTRA_PROGRESS_SUBMITTED)) {
        	upload.submitted = intent.getExtras().getBoolean(EXTRA_PROGRESS_SUBMITTED);
        }
        
        // The uploaded video, when resuming an upload whose file was already sent
        if (intent.hasExtra("extra_url")) {
        	upload.setUrl(intent.getExtras().getString("extra_url"));
        }
        
        // Check new upload jobs
        if (intent.hasExtra(EXTRA_G360)) {
        	// Results and job ids of earlier transcodes; when one is absent the Upload keeps its
        	// default, and the submit step leaves out any job id that equals the empty string.
        	upload.setG360(intent.getExtras().getString(EXTRA_G360));
        }
        if (intent.hasExtra(EXTRA_G360_JOB)) {
        	upload.setG360Job(intent.getExtras().getString(EXTRA_G360_JOB));
        }
        if (intent.hasExtra(EXTRA_G480)) {
        	upload.setG480(intent.getExtras().getString(EXTRA_G480));
        }
        if (intent.hasExtra(EXTRA_G480_JOB)) {
        	upload.setG480Job(intent.getExtras().getString(EXTRA_G480_JOB));
        }
        if (intent.hasExtra(EXTRA_G720)) {
        	upload.setG720(intent.getExtras().getString(EXTRA_G720));
        }
        if (intent.hasExtra(EXTRA_G720_JOB)) {
        	upload.setG720Job(intent.getExtras().getString(EXTRA_G720_JOB));
        }
        if (intent.hasExtra(EXTRA_G1080)) {
        	upload.setG1080(intent.getExtras().getString(EXTRA_G1080));
        }
        if (intent.hasExtra(EXTRA_G1080_JOB)) {
        	upload.setG1080Job(intent.getExtras().getString(EXTRA_G1080_JOB));
        }
        if (intent.hasExtra(EXTRA_HLS)) {
        	upload.setHls(intent.getExtras().getString(EXTRA_HLS));
        }
        if (intent.hasExtra(EXTRA_HLS_JOB)) {
        	upload.setHlsJob(intent.getExtras().getString(EXTRA_HLS_JOB));
        }
        if (intent.hasExtra(EXTRA_IMG1)) {
        	upload.setImg1(intent.getExtras().getString(EXTRA_IMG1));
        }
        if (intent.hasExtra(EXTRA_IMG2)) {
        	upload.setImg2(intent.getExtras().getString(EXTRA_IMG2));
        }
        if (intent.hasExtra(EXTRA_IMG3)) {
        	upload.setImg3(intent.getExtras().getString(EXTRA_IMG3));
        }
        if (intent.hasExtra(EXTRA_IMG4)) {
        	upload.setImg4(intent.getExtras().getString(EXTRA_IMG4));
        }
        if (intent.hasExtra(EXTRA_IMG5)) {
        	upload.setImg5(intent.getExtras().getString(EXTRA_IMG5));
        }
        if (intent.hasExtra(EXTRA_IMG_JOB)) {
        	upload.setImgJob(intent.getExtras().getString(EXTRA_IMG_JOB));
        }
        
        // Get optional post metadata
        ArrayList<String> topics = new ArrayList<String>();
        if (intent.hasExtra(EXTRA_TOPICS)) {
        	topics = intent.getStringArrayListExtra(EXTRA_TOPICS);
        }
        // Topics are attached only when the list has entries; the submit step likewise sends
        // "topics" only for a non-empty list.
        if (topics.size() > 0) {
        	upload.setTopics(topics);
        }
        if (intent.hasExtra(EXTRA_TRANSCRIPT)) {
        	upload.setTranscript(intent.getExtras().getString(EXTRA_TRANSCRIPT));
        }
        if (intent.hasExtra(EXTRA_SYNOPSIS)) {
        	upload.setSynopsis(intent.getExtras().getString(EXTRA_SYNOPSIS));
        }
        if (intent.hasExtra(EXTRA_HUB)) {
        	upload.setHub(intent.getExtras().getString(EXTRA_HUB));
        }
        
        // A fresh task is built for every intent, but it is dropped when the path is already
        // queued.
        UploadTask task = new UploadTask(upload);
        Boolean exists = false;
        int position = 0;
        int j = 0;
        
        // Check if video upload is already queued: stop and clear act on that task, and it is not run twice
        for (j = 0; j < mTasks.size(); j++) {
        	if (mTasks.get(j).getUpload().getPath().equals(path)) {
        		exists = true;
        		position= j;
        		task = mTasks.get(j);
        	}
        }
        // A stopped task keeps its place, so that no other task's position moves; a resume starts anew there
        if (exists && task.isCancelled() && !intent.hasExtra(EXTRA_STOP)) {
        	// Example: a path stopped at index 2 and then resumed has its cancelled task at index
        	// 2 replaced by a new one built from this intent's extras; the new task runs the
        	// stages its progress flags leave open and keeps notice id 3.
        	task = new UploadTask(upload);
        	mTasks.set(position, task);
        }
        // A new path goes to the end of the queue.
        if (!exists) {
        	mTasks.add(task);
	        // Because no earlier entry had this path, the search ends on the last index,
	        // mTasks.size() - 1.
	        for (j = 0; j < mTasks.size(); j++) {
	        	if (mTasks.get(j).getUpload().getPath().equals(path)) {
	        		position = j;
	        	}
	        }
        }
        
        // At most one of three actions follows; a task that is running or finished, and whose
        // Upload is not marked "uploaded", gets none, so a repeated request for it is ignored.
        if (intent.hasExtra(EXTRA_STOP)) {
        	// Progress is saved before cancelling because a cancelled AsyncTask gets onCancelled
        	// instead of onPostExecute, so the task's own save step would not run.
        	saveProgressState(task.upload);
            // cancel(true) interrupts the worker thread, which ends the 5-second poll sleep; the
            // other stages stop at their isCancelled checks.
            task.cancel(true);
            hideNotice(position);
        } else if (task.getUpload().getStatus().equals("uploaded")) {
            // An upload already marked "uploaded" is not run again; its finished notice is shown
            // instead.
            task.cancel(true);
            showNotice(position,true);
        } else if (task.getStatus() == AsyncTask.Status.PENDING) {
            // Its own thread: on the serial default executor a running upload would hold back
            // every other AsyncTask of the app, among them the queue's Stop
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // The notice shows indeterminate progress until updateProgress sends the first
            // percentage.
            showNotice(position,false);
        }
    }
    
    /**
     * Older start entry point; it handles the intent in the same way as onStartCommand.
     */
    @Override
    public void onStart(Intent intent, int startId) {
    	Log.e(TAG, "Service Started");
        handleIntent(intent);
    }

    /**
     * Each startService call with an upload intent arrives here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.e(TAG, "Service - Upload Request");
        handleIntent(intent);
        // Not sticky: if the process is killed, the service is not recreated with a null intent,
        // which handleIntent could not read; an unfinished upload starts again only through a new
        // start intent.
        return START_NOT_STICKY;
    }

    /**
     * Clears every notice of this service and marks the row of each unfinished upload as "stopped"
     * in the local database.
     */
    @Override
    public void onDestroy() {
    	Log.e(TAG, "Service Stopped");
        mNM.cancelAll();
        stopAll();
        super.onDestroy();
    }

    /**
     * Shows the notice of the task at index id. With uploaded false it is the "posting" notice
     * that opens the upload queue; with true it is the "posted" notice that opens the post. Both
     * preferences default to true, so with no settings saved either notice is shown.
     */
    private void showNotice(int id, boolean uploaded) {
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean showNoticeUploading  	= sharedPref.getBoolean("settings_notifications_uploading", true), 
        		showNoticeChanged   	= sharedPref.getBoolean("settings_notifications_uploaded", true);
        
        Upload upload = mTasks.get(id).getUpload();
        Context mContext = this;
        // Ids are the index plus one. Example: the first queued task, at index 0, uses notice id
        // 1, the same id that hideNotice and updateProgress use for it.
        int notificationId = id+1;
        long when = System.currentTimeMillis();
        
        int icon;
        String title, message;
        if (!uploaded) {
        	// Show upload progress notice
        	icon = R.drawable.ic_notice_upload;
        	title = getString(R.string.upload_service_posting);
            message = getString(R.string.upload_service_uploading);
        } else {
        	// Show post submitted notice
        	icon = R.drawable.ic_notice_uploaded;
        	title = getString(R.string.upload_service_posted);
            message = getString(R.string.upload_service_uploaded);
        }
        
        // Notification Builder
        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(icon);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setWhen(when);
        mBuilder.setAutoCancel(true);
        
        // Notification Intent
        Intent resultIntent;
        if (!uploaded) {
            resultIntent = new Intent(mContext, UploadQueueActivity.class);
        } else {
		    resultIntent = new Intent(mContext, PostActivity.class);
		    resultIntent.putExtra("extra_post", upload.getPost());
		    // The url was stored with its scheme removed, so the prefix_http string is put in
		    // front of it for the post screen.
		    resultIntent.putExtra("extra_video", (getString(R.string.prefix_http) + upload.getUrl()));
        }
        // The activity is started from a notice, outside any activity, which needs
        // FLAG_ACTIVITY_NEW_TASK; SINGLE_TOP reuses the screen when it is already on top.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        // Stack Builder
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        // Back navigation from the opened screen follows the parent stack built here for
        // MainActivity.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT: a matching PendingIntent that already exists is
        // reused, and its extras are replaced by these.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        
        // Show Progress
        mBuilder.setProgress(0, 0, true);
        
        // Show Notification
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The "posting" notice follows settings_notifications_uploading and the "posted" notice
        // follows settings_notifications_uploaded; a notice that is switched off is not posted at
        // all, though the toast below can still appear.
        if ((!uploaded && showNoticeUploading) || (uploaded && showNoticeChanged)) {
        	mNotificationManager.notify(notificationId, mBuilder.build());
        }
        
        // Show toast if job is complete
        if (upload.uploaded == true && upload.transcoded == true && upload.submitted == true) {
        	// The toast appears only when all three stages are done, as for a finished upload that
        	// handleIntent shows again.
        	Toast.makeText(this, title, Toast.LENGTH_SHORT).show();
        }
        
    }
    
    /**
     * Removes the notice of the task at index id, using the same index-plus-one id as the other
     * notice methods.
     */
    private void hideNotice(int id) {
    	mNM.cancel(id+1);
    }

    /**
     * Refreshes a task's notice. With mark false, progress is the share of the file already sent:
     * below 100 it shows a determinate bar, and 100 or more means posted. With mark true it shows
     * the indeterminate "posting" state used while transcoding and submitting. Example:
     * updateProgress(0, 24, false) shows notice 1 at 24%, with the upload queue as its target.
     */
    private void updateProgress(int id, int progress, boolean mark) {
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean showNoticeUploading = sharedPref.getBoolean("settings_notifications_uploading", true),
        		showNoticeChanged   = sharedPref.getBoolean("settings_notifications_uploaded", true);
        
        Upload upload = mTasks.get(id).getUpload();
        Context mContext = this;
        int notificationId = id + 1;
        long when = System.currentTimeMillis();
        String title, message;
        int icon;
        
        // mark decides the text before progress does; the transcode stage passes 99 with mark
        // true, so the queue screen stays the target.
        if (!mark) {
	        if (progress < 100) {
	        	icon = R.drawable.ic_notice_upload;
	        	title = getString(R.string.upload_service_posting);
	            message = getString(R.string.upload_service_uploading);
	        } else {
	        	icon = R.drawable.ic_notice_uploaded;
	        	title = getString(R.string.upload_service_posted);
	            message = getString(R.string.upload_service_uploaded);
	        }
        } else {
        	icon = R.drawable.ic_notice_upload;
            title = getString(R.string.dialog_posting_title);
            message = getString(R.string.register_progress_message);
        }
        
        // Notification Builder
        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(icon);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setWhen(when);
        mBuilder.setAutoCancel(true);
        
        // Notification Intent
        Intent resultIntent;
        if (progress < 100) {
            resultIntent = new Intent(mContext, UploadQueueActivity.class);
        } else {
		    resultIntent = new Intent(mContext, PostActivity.class);
		    resultIntent.putExtra("extra_post", upload.getPost());
		    resultIntent.putExtra("extra_video", (getString(R.string.prefix_http) + upload.getUrl()));
        }
        
        // Stack Builder
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        
        // Show Progress
        if (!mark) {
	        // At 100 the bar is kept only when uploading notices are on and posted notices are
	        // off, so that user still sees a full bar; otherwise the finished notice has no bar.
	        if (progress < 100 || (progress >= 100 && showNoticeUploading && !showNoticeChanged)) {
	        	mBuilder.setProgress(100, progress, false);
	        }
        } else if (showNoticeUploading) {
        	// An indeterminate bar, drawn only when uploading notices are enabled.
        	mBuilder.setProgress(100, progress, true);
        }
        
        // Show Notification
        if (showNoticeUploading || (progress >= 100 && showNoticeChanged)) {
        	// Example: with uploading notices off and posted notices on, progress 24 shows nothing
        	// and progress 100 shows the posted notice; with uploading notices on, every call
        	// shows.
        	mNM.notify(notificationId, mBuilder.build());
        }
        
        // Show toast if job is complete
        if (progress >= 100) {
        	// Any call at 100 or more shows a toast; setAsUploaded makes that call once for each
        	// finished task.
        	Toast.makeText(this, getString(R.string.upload_service_posted), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Called from onPostExecute when all three stages are done. It copies the finished results
     * onto the queued Upload with the same path and marks it "uploaded". It writes the same values
     * and three "true" flags to that Upload's "uploads" row, then shows the 100% notice.
     */
    public void setAsUploaded(Upload upload) {
    	int position = 0;
        for (int i = 0; i < mTasks.size(); i++) {
        	if (mTasks.get(i).getUpload().getPath().equals(upload.getPath())) {
        		position = i;
        	}
        }
    	// The "uploaded" status makes a later start intent for this path show the finished notice
    	// instead of running the upload again.
    	mTasks.get(position).getUpload().setStatus("uploaded");
    	mTasks.get(position).getUpload().setPost(upload.getPost());
    	mTasks.get(position).getUpload().setUrl(upload.getUrl());
    	mTasks.get(position).getUpload().setPreview(upload.getPreview());
    	mTasks.get(position).getUpload().setG360(upload.getG360());
    	mTasks.get(position).getUpload().setG360Job(upload.getG360Job());
    	mTasks.get(position).getUpload().setG480(upload.getG480());
    	mTasks.get(position).getUpload().setG480Job(upload.getG480Job());
    	mTasks.get(position).getUpload().setG720(upload.getG720());
    	mTasks.get(position).getUpload().setG720Job(upload.getG720Job());
    	mTasks.get(position).getUpload().setG1080(upload.getG1080());
    	mTasks.get(position).getUpload().setG1080Job(upload.getG1080Job());
    	mTasks.get(position).getUpload().setHls(upload.getHls());
    	mTasks.get(position).getUpload().setImg1(upload.getImg1());
    	mTasks.get(position).getUpload().setImg2(upload.getImg2());
    	mTasks.get(position).getUpload().setImg3(upload.getImg3());
    	mTasks.get(position).getUpload().setImg4(upload.getImg4());
    	mTasks.get(position).getUpload().setImg5(upload.getImg5());
    	mTasks.get(position).getUpload().setImgJob(upload.getImgJob());
    	mTasks.get(position).getUpload().uploaded = true;
    	mTasks.get(position).getUpload().transcoded = true;
    	mTasks.get(position).getUpload().submitted = true;
        // The row is found by its "path" column; each value lines up with the column at the same
        // position, and the flags are stored as the strings "true" and "false".
        LocalDatabase db = new LocalDatabase(this);
        db.update("uploads",
        		new String[] {
        			"status",
        			"post",
        			"url",
        			"preview",
        			"g360",
        			"g360_job",
        			"g480",
        			"g480_job",
        			"g720",
        			"g720_job",
        			"g1080",
        			"g1080_job",
        			"hls",
        			"hls_job",
        			"img1",
        			"img2",
        			"img3",
        			"img4",
        			"img5",
        			"img_job",
        			"uploaded",
        			"transcoded",
        			"submitted"
        		},
        		new String[] {
        			"uploaded",
        			upload.getPost(),
        			upload.getUrl(),
        			upload.getPreview(),
        			upload.getG360(),
        			upload.getG360Job(),
        			upload.getG480(),
        			upload.getG480Job(),
        			upload.getG720(),
        			upload.getG720Job(),
        			upload.getG1080(),
        			upload.getG1080Job(),
        			upload.getHls(),
        			upload.getHlsJob(),
        			upload.getImg1(),
        			upload.getImg2(),
        			upload.getImg3(),
        			upload.getImg4(),
        			upload.getImg5(),
        			upload.getImgJob(),
        			"true",
        			"true",
        			"true"
        		},
        		"path", upload.getPath());
        // The index found above is also the notice slot, so the posted notice replaces the task's
        // progress notice.
        updateProgress(position, 100, false);
    }
    
    /**
     * Only the stored status changes; the tasks and their in-memory Uploads stay as they are, and
     * rows of uploads already marked "uploaded" are not touched.
     */
    public void stopAll() {
        LocalDatabase db = new LocalDatabase(this);
    	for (int i = 0; i < mTasks.size(); i++) {
    		Upload upload = mTasks.get(i).getUpload();
    		if (!upload.getStatus().equals("uploaded")) {
    			db.update("uploads",
    					new String[] {"status"},
    					new String[] {"stopped"},
    					"path", upload.getPath());
    		}
    	}
    }
    
    /**
     * Copies a task's partial results onto the queued Upload with the same path. It writes them,
     * with the three stage flags as "true" or "false", to that Upload's row, leaving the status
     * column unchanged.
     */
    public void saveProgressState(Upload upload) {
    	// -1 marks "not queued": a path that is not in mTasks leaves it there, and nothing is
    	// written.
    	int position = -1;
        for (int i = 0; i < mTasks.size(); i++) {
        	if (mTasks.get(i).getUpload().getPath().equals(upload.getPath())) {
        		position = i;
        	}
        }
        if (position >= 0) {
        	
        	mTasks.get(position).getUpload().setPost(upload.getPost());
        	mTasks.get(position).getUpload().setUrl(upload.getUrl());
        	mTasks.get(position).getUpload().setPreview(upload.getPreview());
        	mTasks.get(position).getUpload().setG360(upload.getG360());
        	mTasks.get(position).getUpload().setG360Job(upload.getG360Job());
        	mTasks.get(position).getUpload().setG480(upload.getG480());
        	mTasks.get(position).getUpload().setG480Job(upload.getG480Job());
        	mTasks.get(position).getUpload().setG720(upload.getG720());
        	mTasks.get(position).getUpload().setG720Job(upload.getG720Job());
        	mTasks.get(position).getUpload().setG1080(upload.getG1080());
        	mTasks.get(position).getUpload().setG1080Job(upload.getG1080Job());
        	mTasks.get(position).getUpload().setHls(upload.getHls());
        	mTasks.get(position).getUpload().setImg1(upload.getImg1());
        	mTasks.get(position).getUpload().setImg2(upload.getImg2());
        	mTasks.get(position).getUpload().setImg3(upload.getImg3());
        	mTasks.get(position).getUpload().setImg4(upload.getImg4());
        	mTasks.get(position).getUpload().setImg5(upload.getImg5());
        	mTasks.get(position).getUpload().setImgJob(upload.getImgJob());
        	mTasks.get(position).getUpload().uploaded = upload.uploaded;
        	mTasks.get(position).getUpload().transcoded = upload.transcoded;
        	mTasks.get(position).getUpload().submitted = upload.submitted;
        	
        	// Example: a file that was sent but whose transcode is not finished gives "true",
        	// "false", "false".
        	String uploaded = "false", transcoded = "false", submitted = "false";
        	if (upload.uploaded) {
    			uploaded = "true";
    		}
    		if (upload.transcoded) {
    			transcoded = "true";
    		}
    		if (upload.submitted) {
    			submitted = "true";
    		}
            LocalDatabase db = new LocalDatabase(this);
            db.update("uploads",
            		new String[] {
            			"post",
            			"url",
            			"preview",
            			"g360",
            			"g360_job",
            			"g480",
            			"g480_job",
            			"g720",
            			"g720_job",
            			"g1080",
            			"g1080_job",
            			"hls",
            			"hls_job",
            			"img1",
            			"img2",
            			"img3",
            			"img4",
            			"img5",
            			"img_job",
            			"uploaded",
            			"transcoded",
            			"submitted"
            		},
            		new String[] {
            			upload.getPost(),
            			upload.getUrl(),
            			upload.getPreview(),
            			upload.getG360(),
            			upload.getG360Job(),
            			upload.getG480(),
            			upload.getG480Job(),
            			upload.getG720(),
            			upload.getG720Job(),
            			upload.getG1080(),
            			upload.getG1080Job(),
            			upload.getHls(),
            			upload.getHlsJob(),
            			upload.getImg1(),
            			upload.getImg2(),
            			upload.getImg3(),
            			upload.getImg4(),
            			upload.getImg5(),
            			upload.getImgJob(),
            			uploaded,
            			transcoded,
            			submitted
            		},
            		"path", upload.getPath());
            // Not posted: the progress notice goes, and the upload waits in the queue
            hideNotice(position);
        }
    }
    
    /**
     * Returns true only when the path contains "movy" in any letter case and the
     * settings_notifications_delete_uploaded preference, which defaults to true, is on. Locale.US
     * keeps the lowercasing independent of the device language. Example: "/sdcard/Movy/clip.mp4"
     * with no saved setting gives true, and "/sdcard/DCIM/clip.mp4" gives false.
     */
    public Boolean isRecycable(String filePath){
    	String folder = "Movy";
    	if (!filePath.toLowerCase(Locale.US).contains(folder.toLowerCase(Locale.US))) return false;
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getBoolean("settings_notifications_delete_uploaded", true);
    }
    
    /**
     * Reports whether there is an active network that is both connected and available; a null
     * active network gives false.
     */
    public Boolean isConnected() {
		ConnectivityManager conMgr =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		final NetworkInfo info = conMgr.getActiveNetworkInfo();
		if (info == null){
			return false;
		}
		if (!info.isConnected()){
			return false;
		}
		if (!info.isAvailable()){
			return false;
		}
		return true;
    }
    
    
    /**
     * Runs one Upload through four stages on a worker thread: send the file, transcode to 360p and
     * wait, start the HLS and thumbnail jobs, and submit the post. Progress lives in the Upload's
     * uploaded, transcoded and submitted flags, which onPostExecute reads to save or finish the
     * upload. The request fields are reused between stages, so each stage overwrites json,
     * httpClient, httpPost and result.
     */
    class UploadTask extends AsyncTask<String, String, Void> {
    	
    	/**
    	 * The same Upload object that the queue holds, so the flags and urls set here are visible
    	 * to the service.
    	 */
    	private final Upload upload;
    	private static final String TAG = "UploadTask";
    	
    	// File Uploading data
    	HttpURLConnection connection = null; 
        /**
         * Writes the multipart body; it is set to null after the file has been sent.
         */
        DataOutputStream outputStream = null;
        DataInputStream inputStream = null;
        /**
         * Multipart tokens: the part opens with "--" + boundary + CRLF and the body ends with "--"
         * + boundary + "--" + CRLF; the boundary is also named in the Content-Type header.
         */
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary =  "*****";
        
        /**
         * bytesSent counts the bytes handed to the output stream, headerSize the fixed multipart
         * text, and totalSize the announced request length.
         */
        int bytesRead, bytesAvailable, bufferSize, headerSize, totalSize, bytesSent;
        byte[] buffer;
        /**
         * The chunk size is capped at 262,144 bytes (256 KiB); each read takes at most this much.
         */
        int maxBufferSize = 256 * 1024;

        /**
         * filePath is set only by the file-send stage, so it stays null when a resumed task skips
         * that stage.
         */
        String filePath, fileExt, filename, apiEndpoint;
        
        File fileToUpload;
        
        // JSON sending
        InputStream is = null;
        private JSONObject json;
        /**
         * Wraps the submit JSON in a one-element array that goes only into the request parameters.
         */
        private JSONArray postJson;
        HttpClient httpClient;
        HttpPost httpPost;
        /**
         * Holds the text of the last response; it is cleared after the file upload is parsed and
         * overwritten by each later request.
         */
        String result = "";
         
        /**
         * Each task owns one Upload for its whole life; a resumed path gets a new task rather than
         * reusing a finished one.
         */
        public UploadTask(Upload upload) {
            this.upload = upload;
        }

        public Upload getUpload() {
            return upload;
        }
        
        
        
        /**
         * Runs the stages in order, each guarded by the Upload's flags, so a resumed task
         * continues where it stopped. Any return null ends the task early; onPostExecute then
         * saves whatever flags were set, unless the task was cancelled. Failures of the HLS job,
         * the thumbnail job and the submit step are only logged, and the method carries on.
         */
        @Override
        protected Void doInBackground(String... params) {
        	Log.e(TAG, "UploadTask doInBackground");
        	int position = 0;
        	// The task's index is its notice id minus one; this search reads the queue from the
        	// worker thread.
        	for (int i = 0; i < mTasks.size(); i++) {
            	if (mTasks.get(i).getUpload().getPath().equals(upload.getPath())) {
            		position = i;
            	}
            }
        	
        	//********************************************
        	//
        	//              UPLOAD VIDEO 
        	//
        	//********************************************
        	
        	if (!upload.uploaded) {
        		
        		Log.e(TAG, "Uploading Video");
	        	filePath = upload.getPath().replace("file://", "");
	            try {
	            	fileToUpload = new File(filePath);
	            	FileInputStream fileInputStream = new FileInputStream(fileToUpload);
	            	// The upload endpoint is the transcoder upload url followed by "/by/" and the
	            	// account name.
	            	apiEndpoint = getString(R.string.api_transcoder_upload) + "/by/" + mAccountId;
	            	
	            	Log.e(TAG, "API Call " + apiEndpoint);
	             	
					URL url = new URL(apiEndpoint);
					
					// Allow Inputs & Outputs
					connection = (HttpURLConnection) url.openConnection();
					connection.setDoInput(true);
					connection.setDoOutput(true);
					connection.setUseCaches(false);
					
					// 82 bytes of fixed multipart text; totalSize below adds the file bytes and
					// the length of the filename to it.
					headerSize = 39 + 16 + 27;
                    // available() is used here as the file's size; bufferSize is the length of the
                    // first chunk, at most 256 KiB.
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    buffer = new byte[bufferSize];
					
					filename = filePath.substring(filePath.lastIndexOf('/')+1);
		            fileExt = filename.substring(filename.lastIndexOf('.')+1);
		            // Example: a 1,048,576-byte file named clip.mp4 (8 characters) gives 1,048,576
		            // + 82 + 8 = 1,048,666. totalSize is an int, so files must stay below about 2
		            // GB.
		            totalSize = bytesAvailable + headerSize + filename.length();
		            
		            // In fixed-length streaming mode, HttpURLConnection sends the body as it is
		            // written instead of buffering all of it, and it expects exactly totalSize
		            // bytes.
		            connection.setFixedLengthStreamingMode(totalSize);
		            
		            Log.e(TAG, "Uploading " + filename);
		            
				    // Enable POST method
				    connection.setRequestMethod("POST");
				    connection.setRequestProperty("Connection", "Keep-Alive");
				    connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);
		
				    outputStream = new DataOutputStream(connection.getOutputStream());
				    outputStream.writeBytes(this.twoHyphens + this.boundary + this.lineEnd);
				     
				    // The part is named video and carries the local filename in single quotes.
				    outputStream.writeBytes("Content-Disposition: form-data; name='video';filename='" + filename + "'" + this.lineEnd);
				    outputStream.writeBytes(this.lineEnd);
				     
				    // Read file
				    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				    // bytesSent starts at zero, so the first chunk sends no progress update.
				    bytesSent = 0;
				    // Each pass writes one chunk and reads the next; a read of 0 or -1 ends the
				    // loop, and a cancel stops it in the middle of the file.
				    while (bytesRead > 0 && !isCancelled()) {
				    	// While isConnected is false, nothing is read or written and the loop
				    	// checks again at once, so the upload waits for the network or for a
				    	// cancel.
				    	if (isConnected()) {
				    		if (bytesSent > 0) {
			            		// The percentage covers the bytes sent before this chunk; the long
			            		// cast keeps bytesSent * 100 from overflowing an int above about
			            		// 21 MB. Example: after one 262,144-byte chunk of the
			            		// 1,048,666-byte total above, 26,214,400 / 1,048,666 gives 24.
			            		int percent = (int) ((long) bytesSent * 100 / totalSize);
			            		if (percent > 0) updateProgress(position, percent, false);
					    		Log.e(TAG, percent + "% Uploaded ");
				    		}
				    		bytesSent = bytesSent + bufferSize;
						    outputStream.write(buffer, 0, bufferSize);
						    bytesAvailable = fileInputStream.available();
						    bufferSize = Math.min(bytesAvailable, maxBufferSize);
						    // A new array sized to the next chunk, so the last, shorter chunk is
						    // written at its true length.
						    buffer = new byte[bufferSize];
						    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				    	}
				    }
		
				    // CRLF ends the file part, and the closing boundary then ends the body.
				    outputStream.writeBytes(this.lineEnd);
				    outputStream.writeBytes(this.twoHyphens + this.boundary + this.twoHyphens + this.lineEnd);
				     
				    // Responses from the server (code and message)
				    InputStream is;
				    is = connection.getInputStream();
				    
			        // getInputStream completes the request and waits for the server's reply before
			        // the text is read.
			        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			        StringBuilder sb = new StringBuilder();
			        String line = null;
			        boolean readFailed = false;
			        
			        try {
			            while ((line = reader.readLine()) != null) {
			                sb.append(line + "\n");
			            }
			        } catch (IOException e) {
			            e.printStackTrace();
			            readFailed = true;
			        } finally {
			            try {
			                is.close();
			            } catch (IOException e) {
			                e.printStackTrace();
			                // Returning from the finally block ends the task if closing the stream
			                // fails, even when reading succeeded.
			                return null;
			            }
			        }
			        // Abort when the server response could not be read
			        if (readFailed) return null;
			        result = sb.toString();
			        
			        Log.e(TAG, "Server Response " + result);
			        
			        // The response must be a JSON object whose "result" object has a "url"; a
			        // missing key throws a JSONException, which is caught below, and the task ends
			        // with uploaded false.
			        JSONObject jsonResponse = new JSONObject(result);
			        JSONObject jsonObj = jsonResponse.getJSONObject("result");
			        
			        // Get content
		    		if (jsonObj != null) {
		    			String dUrl = jsonObj.getString("url");
		    			upload.setUrl(dUrl.replace("http://", ""));
		            	Log.e(TAG, "Video Uploaded: " + upload.getUrl());
		            } else {
		            	upload.setUrl("");
		            	Log.e(TAG, "Error Uploading Video");
		            }
		            result = "";
				     
				    fileInputStream.close();
				    outputStream.flush();
				    outputStream.close();
				    outputStream = null;
				    
				    connection.disconnect();

				    // Set only after the whole exchange has succeeded, so a failure anywhere above
				    // leaves the file to be sent again.
				    upload.uploaded = true;
				    
	            } catch (JSONException e) {
					// Both catches end the task with uploaded still false.
					Log.e(TAG, "JSON Error " + e.getMessage());
					return null;
		        } catch (Exception e) {
				    Log.e(TAG, "Error sending data " + e.toString());
				    return null;
				}
        	} else {
        		Log.e(TAG, "Already Uploaded");
        		// The g360 and preview paths below are made from the uploaded name's extension
        		fileExt = upload.getUrl().substring(upload.getUrl().lastIndexOf('.') + 1);
        	}
        	
        	//********************************************
        	//
        	//              360P TRANSCODING 
        	//
        	//********************************************
        	
        	// update status
        	updateProgress(position, 99, true);
        	
        	Log.e(TAG, "Transcoding Video to 360p");
        	
        	// Send job to transcoder
    		try {
	        	// Just before this, updateProgress(position, 99, true) switched the notice to the
	        	// indeterminate posting state. A cancel between stages ends the task here.
	        	if (isCancelled()) return null;
				this.json = new JSONObject();
				// Job request: the uploaded video's url and the name of the 360p preset.
				this.json.put("video", upload.getUrl());
				this.json.put("preset", getString(R.string.api_transcoder_preset_g360));
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			apiEndpoint = getString(R.string.api_transcoder_submit);
			httpClient = new DefaultHttpClient();
			httpPost = new HttpPost(apiEndpoint);
			try {
				// The JSON is the request body; the "post" parameter set below goes only into the
				// client's request parameters.
				httpPost.setEntity(new StringEntity(this.json.toString(), "UTF8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			httpPost.setHeader("Content-type", "application/json");
			httpPost.getParams().setParameter("post", this.json);
			try {
				Log.e(TAG, "JSON Request " + this.json);
				// Each request uses a new DefaultHttpClient.
				HttpResponse response = httpClient.execute(httpPost);
				if (response != null) {
					Log.e(TAG, "Data sent");
			        is = response.getEntity().getContent();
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
			        Log.e(TAG, "Server Response " + result);
			        JSONObject jsonResponse = new JSONObject(result);
			        // The job id comes from result.jobId; a missing key throws and ends the task,
			        // so the 360p wait never starts without an id.
			        JSONObject jsonObj = jsonResponse.getJSONObject("result");
			        
			        // Get content
		    		if (jsonObj != null) {
		    			String dJobId = jsonObj.getString("jobId");
		            	upload.setG360Job(dJobId);
		            }
				}
		    } catch (IOException e) {
		    	Log.e(TAG, "Server Error " + e.getMessage());
		    	return null;
			} catch (Exception e) {
				Log.e(TAG, "Error parsing data " + e.toString());
				e.printStackTrace();
				return null;
			}
        	
        	Log.e(TAG, "Waiting video to be transcoded to 360p");
        	
        	// wait until video gets transcoded
        	try {
				// Polls until the job reports Complete. Each pass first sleeps 5 seconds and then
				// reads result.Status: "Complete" ends the loop, "Error" ends the task, and any
				// other status polls again. Example: a job that takes 12 seconds is seen as
				// Complete at the third check, about 15 seconds in.
				while (!upload.transcoded) {
					Thread.sleep(5000);
					Log.e(TAG, "Checking Transcoding Status");
					try {
			        	if (isCancelled()) return null;
						this.json = new JSONObject();
						this.json.put("job", upload.getG360Job());
					} catch (JSONException e) {
						e.printStackTrace();
						return null;
					}
					apiEndpoint = getString(R.string.api_transcoder_read);
					httpClient = new DefaultHttpClient();
					httpPost = new HttpPost(apiEndpoint);
					try {
						httpPost.setEntity(new StringEntity(this.json.toString(), "UTF8"));
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					httpPost.setHeader("Content-type", "application/json");
					httpPost.getParams().setParameter("post", this.json);
					try {
						Log.e(TAG, "JSON Request " + this.json);
						HttpResponse response = httpClient.execute(httpPost);
						if (response != null) {
							Log.e(TAG, "Data sent");
					        is = response.getEntity().getContent();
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
					        Log.e(TAG, "Server Response " + result);
					        JSONObject jsonResponse = new JSONObject(result);
					        JSONObject jsonObj = jsonResponse.getJSONObject("result");
					        
					        // Get content
				    		if (jsonObj != null) {
				    			String dStatus = jsonObj.getString("Status");
				    			Log.e(TAG, "Transcoding Status: " + dStatus);
				    			if (dStatus.equals("Complete")) {
					            	upload.transcoded = true;
					            	// A positive duration in the response replaces the one from
					            	// the intent, formatted by Upload.formatDuration.
					            	int dDuration = jsonObj.getInt("duration");
					            	if (dDuration > 0)
					            		upload.setDuration(upload.formatDuration(dDuration));
				    			} else if (dStatus.equals("Error")) {
				    				// An Error status ends the task with transcoded still false.
				    				return null;
				    			}
				            }
						}
				    } catch (IOException e) {
				    	Log.e(TAG, "Server Error " + e.getMessage());
				    	return null;
					} catch (Exception e) {
						Log.e(TAG, "Error parsing data " + e.toString());
						e.printStackTrace();
						return null;
					}  
				}
			} catch (InterruptedException e) {
				// A cancel(true) interrupt during the sleep lands here. Execution goes on with
				// transcoded false, so the HLS and thumbnail jobs are skipped, and a submit stage
				// that is still open stops at its cancel check.
				e.printStackTrace();
			}
        	
        	//********************************************
        	//
        	//              HLS TRANSCODING 
        	//
        	//********************************************
        	
        	if (upload.transcoded) {
        		
        		// The 360p file is expected beside the upload: "video.<ext>" in the url becomes
        		// "g360/video.mp4". Example with fileExt mov: "files/abc/video.mov" becomes
        		// "files/abc/g360/video.mp4", and the preview below becomes
        		// "files/abc/g360/img-00001.png".
        		upload.setG360(upload.getUrl().replace("video." + fileExt, "g360/video.mp4"));
        		upload.setPreview(upload.getG360().replace("video.mp4","img-00001.png"));
        		
        		Log.e(TAG, "Transcoding Video to HLS");
        		
	        	try {
	        		if (!isCancelled()) {
	    				this.json = new JSONObject();
	    				this.json.put("video", upload.getUrl());
	    				this.json.put("preset", getString(R.string.api_transcoder_preset_hls));
	        		}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    		apiEndpoint = getString(R.string.api_transcoder_submit);
	    		httpClient = new DefaultHttpClient();
	    		httpPost = new HttpPost(apiEndpoint);
	    		try {
	    			httpPost.setEntity(new StringEntity(this.json.toString(), "UTF8"));
	    		} catch (UnsupportedEncodingException e1) {
	    			e1.printStackTrace();
	    		}
	    		httpPost.setHeader("Content-type", "application/json");
	    		httpPost.getParams().setParameter("post", this.json);
	    		// Unlike in the 360p stage, errors here do not end the task: the HLS job id stays
	    		// as it was, and the submit step leaves hls_job out while it is empty.
	    		try {
	    			Log.e(TAG, "JSON Request " + this.json);
	    			HttpResponse response = httpClient.execute(httpPost);
	    			if (response != null) {
	    				Log.e(TAG, "Data sent");
	    		        is = response.getEntity().getContent();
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
	    		        Log.e(TAG, "Server Response " + result);
	    		        JSONObject jsonResponse = new JSONObject(result);
	    		        JSONObject jsonObj = jsonResponse.getJSONObject("result");
	    		        
	    		        // Get content
	    	    		if (jsonObj != null) {
	    	    			String dJobId = jsonObj.getString("jobId");
	    	            	// The HLS job is started but not polled; only its id is kept for the
	    	            	// post.
	    	            	upload.setHlsJob(dJobId);
	    	            }
	    			}
	    	    } catch (IOException e) {
	    	    	Log.e(TAG, "Server Error " + e.getMessage());
	    		} catch (Exception e) {
	    			Log.e(TAG, "Error parsing data " + e.toString());
	    			e.printStackTrace();
	    		}
	        	
        	//********************************************
    		//
    		//           THUMBNAIL TRANSCODING 
    		//
    		//********************************************
	    		
	    		Log.e(TAG, "Transcoding Video for Thumbnailer");
	    		
	        	try {
	        		if (!isCancelled()) {
	        			this.json = new JSONObject();
	        			this.json.put("video", upload.getUrl());
	        			this.json.put("preset", getString(R.string.api_transcoder_preset_img));
	        		}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    		apiEndpoint = getString(R.string.api_transcoder_submit);
	    		httpClient = new DefaultHttpClient();
	    		httpPost = new HttpPost(apiEndpoint);
	    		try {
	    			httpPost.setEntity(new StringEntity(this.json.toString(), "UTF8"));
	    		} catch (UnsupportedEncodingException e1) {
	    			e1.printStackTrace();
	    		}
	    		httpPost.setHeader("Content-type", "application/json");
	    		httpPost.getParams().setParameter("post", this.json);
	    		try {
	    			Log.e(TAG, "JSON Request " + this.json);
	    			HttpResponse response = httpClient.execute(httpPost);
	    			if (response != null) {
	    				Log.e(TAG, "Data sent");
	    		        is = response.getEntity().getContent();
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
	    		        Log.e(TAG, "Server Response " + result);
	    		        JSONObject jsonResponse = new JSONObject(result);
	    		        JSONObject jsonObj = jsonResponse.getJSONObject("result");
	    		        
	    		        // Get content
	    	    		if (jsonObj != null) {
	    	    			String dJobId = jsonObj.getString("jobId");
	    	            	// Like the HLS job, the thumbnail job is only started; its id goes
	    	            	// into the post as img_job.
	    	            	upload.setImgJob(dJobId);
	    	            }
	    			}
	    	    } catch (IOException e) {
	    	    	Log.e(TAG, "Server Error " + e.getMessage());
	    		} catch (Exception e) {
	    			Log.e(TAG, "Error parsing data " + e.toString());
	    			e.printStackTrace();
	    		}
	    		
	    	}
        	
        	//********************************************
        	//
        	//             FINALLY SUBMIT POST
        	//             
        	//********************************************
        	
        	if (!upload.submitted) {
        		
        		Log.e(TAG, "Submitting Post");
        		
        	    try {
	        		if (isCancelled()) return null;
	        		// A post with no parent is sent with parent "0".
	        		String parentId = "0";
	        		if (upload.getParent() != null) {
	        			parentId = upload.getParent();
	        		}
	        		this.json = new JSONObject();
	        		this.json.put("parent", parentId);
	    	        // The account name and password travel in the body and again in the endpoint
	    	        // path.
	    	        this.json.put("email", mAccountId);
	    	        this.json.put("password", mAccountPass);
	    	        this.json.put("target", upload.getTarget());
	    	        // Recipients go as a "profile" JSON array; with none, the string "0" is sent.
	    	        if (upload.getRecipients().size() > 0) {
	    	        	JSONArray jsonRecipientsArray = new JSONArray();
	            		for (int i = 0; i < upload.getRecipients().size(); i++) {
	            			jsonRecipientsArray.put(i,upload.getRecipients().get(i));
	            	    }
	        			this.json.put("profile", jsonRecipientsArray);
	        		} else {
	        			this.json.put("profile", "0");
	        		}
	    	        this.json.put("preview", upload.getPreview());
	    	        this.json.put("url", upload.getUrl());
	    	        this.json.put("duration", upload.getDuration());
	    	        this.json.put("g360", upload.getG360());
	    	        this.json.put("g360_job", upload.getG360Job());
	    	        // Optional job ids are left out when empty, so the server gets only the jobs
	    	        // that were started; g360 and its job id are sent in every case.
	    	        if (!upload.getG480Job().equals("")) {
	    	        	this.json.put("g480_job", upload.getG480Job());
	    	        }
	    	        if (!upload.getG720Job().equals("")) {
	    	        	this.json.put("g720_job", upload.getG720Job());
	    	        }
	    	        if (!upload.getG1080Job().equals("")) {
	    	        	this.json.put("g1080_job", upload.getG1080Job());
	    	        }
	    	        if (!upload.getHlsJob().equals("")) {
	    	        	this.json.put("hls_job", upload.getHlsJob());
	    	        }
	    	        if (!upload.getImgJob().equals("")) {
	    	        	this.json.put("img_job", upload.getImgJob());
	    	        }
	    	        
	    	        // Text metadata is added only when it is not empty; these getters must not
	    	        // return null.
	    	        if (!upload.getTranscript().equals("")) this.json.put("transcript", upload.getTranscript());
	    	        if (!upload.getSynopsis().equals("")) this.json.put("synopsis", upload.getSynopsis());
	    	        if (!upload.getHub().equals("")) this.json.put("hub", upload.getHub());
	    	        if (upload.getTopics().size() > 0) {
	    	        	JSONArray jsonTopicsArray = new JSONArray();
	    	        	for (int i = 0; i < upload.getTopics().size(); i++) {
	    	        		jsonTopicsArray.put(i, upload.getTopics().get(i));
	    	            }
	    	        	this.json.put("topics", jsonTopicsArray);
	    	        }
	    	        
	    	        // The submission time as "yyyy-MM-dd HH:mm:ss" in the device's default time
	    	        // zone; Locale.US keeps the digits ASCII.
	    	        String timeAdded = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	    	        this.json.put("added", timeAdded);
        	    } catch (JSONException e) {
        	    	e.printStackTrace();
        	    	return null;
	    		}
	    		// Submit endpoint: api5_base, then the account name, the password and
	    		// "/posts/submit" as path segments.
	    		apiEndpoint = getString(R.string.api5_base) + mAccountId + "/" + mAccountPass + "/posts/submit";
	    		httpClient = new DefaultHttpClient();
	    		httpPost = new HttpPost(apiEndpoint);
	    		postJson = new JSONArray();
	    		postJson.put(this.json);
	    		try {
	    			// The body is the single JSON object, not the postJson array.
	    			httpPost.setEntity(new StringEntity(this.json.toString(), "UTF8"));
	    		} catch (UnsupportedEncodingException e1) {
	    			e1.printStackTrace();
	    		}
	    		httpPost.setHeader("Content-type", "application/json");
	    		httpPost.getParams().setParameter("post", this.postJson);
	    		try {
	    			// The request carries the account password, so its body is not logged
	    			Log.e(TAG, "JSON Request");
	    			HttpResponse response = httpClient.execute(httpPost);
	    			if (response != null) {
	    				Log.e(TAG, "Data sent");
	    		        is = response.getEntity().getContent();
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
	    		        Log.e(TAG, "Server Response " + result);
	    		        JSONObject jsonResponse = new JSONObject(result);
	    		        // The response must hold a "post" array whose first object has "id" and
	    		        // "url"; a missing key throws and is only logged, which leaves submitted
	    		        // false, so onPostExecute saves the upload as unfinished.
	    		        JSONArray json = jsonResponse.getJSONArray("post");
	    		        
	    		        // Get content
	    	    		if (json != null) {
	    	    			JSONObject jsonData = json.getJSONObject(0);
	    	    			String dId = jsonData.getString("id");
	    	    			String dUrl = jsonData.getString("url");
	    	            	upload.setPost(dId);
	    	            	// The url from the post response replaces the transcoder url stored so
	    	            	// far.
	    	            	upload.setUrl(dUrl);
	    	            	// No local file is known when the upload step was already done
	    	            	if (filePath != null && isRecycable(filePath)) {
	    	    	        	// The local file is deleted only after the post has been accepted,
	    	    	        	// so a failed submit keeps it.
	    	    	        	fileToUpload.delete();
	    	    	        }
	    	            	// Set last, so submitted is true only when the response carried the
	    	            	// post's id and url.
	    	            	upload.submitted = true;
	    	            }
	    			}
	    	    } catch (IOException e) {
	    	    	Log.e(TAG, "Server Error " + e.getMessage());
	    		} catch (Exception e) {
	    			Log.e(TAG, "Error parsing data " + e.toString());
	    			e.printStackTrace();
	    		}
	    		
        	} else {
        		Log.e(TAG, "Already Submitted");
        	}
	    		
            // Always null; onPostExecute reads the outcome from the Upload's flags.
            return null;
        }

        /**
         * Runs on the main thread after doInBackground returns, and is not called for a cancelled
         * task.
         */
        @Override
        protected void onPostExecute(Void v) {
        	Log.e(TAG, "UploadTask onPostExecute");
        	// All three flags true means the upload is finished, stored and announced; any other
        	// mix stores its partial state and removes its notice.
        	if (upload.uploaded == true && upload.transcoded == true && upload.submitted == true) {
            	Log.e(TAG, "Post Submitted");
            	setAsUploaded(upload);
        	} else {
        		saveProgressState(upload);
        	}
        }
    }
    
}
