/*
 * Shows the locally stored upload queue as a paged, pull-to-refresh list and lets the user stop,
 * resume, dismiss, preview or open each entry. UploadFetcher reads one page of the uploads table
 * on a background thread. Its onPostExecute turns each row, with that row's recipients and topics,
 * into an Upload and appends it to mUploads, the list the fragment and UploadAdapter share.
 * Reaching the last row requests the next page, and pull-to-refresh resets paging to page 1 and
 * empties the list. Each action in a row's dialog shows a ProgressDialog and starts an AsyncTask.
 * The task changes the database, updates mUploads, dismisses the dialog and sends UploadService an
 * intent carrying the upload's saved state.
 */
package co.dravilor.app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.dravilor.app.LocalDatabase;
import co.dravilor.app.R;
import co.dravilor.app.Upload;
import co.dravilor.app.UploadService;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The fragment is its own scroll listener, which drives paging, and its own refresh listener,
 * which drives pull-to-refresh; onCreateView registers both.
 */
public class UploadQueueFragment extends Fragment implements AbsListView.OnScrollListener, PullToRefreshBase.OnRefreshListener<ListView> {
	
	private static final String TAG = "UploadQueueFragment";
	/**
	 * Holds the dialog of the most recent resume, stop or dismiss action, and the task started
	 * with it dismisses whatever this field holds when it finishes; starting a second action first
	 * replaces the reference.
	 */
	public ProgressDialog prgDialog;
	
	private RelativeLayout layEmpty;
	private TextView txtEmptyAction;
	
	private DisplayImageOptions mPreviewDisplayOptions;
	/**
	 * The shorter side of the display in pixels, set by initImageLoader, so previews are square
	 * and the same size in portrait and landscape; it is 0 until onCreateView runs.
	 */
	public int mScreenWidth = 0;
	
	private PullToRefreshListView mPullListView;
	private ListView mListView;
	private ProgressBar mProgressBar;
	private UploadAdapter mAdapter;
	
	/**
	 * The adapter is built around this same list object, so adding, removing or replacing elements
	 * here and then calling notifyDataSetChanged is how rows change on screen.
	 */
	public ArrayList<Upload> mUploads;
	private LocalDatabase db;
	
	/**
	 * True from the start and while a page fetch is in flight; onScroll only starts a fetch when
	 * it is false, so one scroll burst cannot launch several fetches.
	 */
	private boolean mLoading = true;
	private int mItemsPerPage = 5;
	/**
	 * Page number handed to selectLimit; onScroll advances it each time a larger item count
	 * appears, and the value 1 makes the fetcher clear the list before adding rows.
	 */
	private int mCurrentPage = 0;
	/**
	 * Item count seen when the last page arrived; a larger totalItemCount in onScroll means new
	 * rows have landed.
	 */
	private int mTotalItems = 0;
	
	private boolean mCameraSupported = false;
    
    /**
     * Shared loader singleton; updateHolder calls displayImage on it with mPreviewDisplayOptions.
     */
    protected ImageLoader mImageLoader = ImageLoader.getInstance();
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Opened once per fragment instance and closed in onDestroy, so the background tasks can
        // use it across view recreation.
        db = new LocalDatabase(getActivity());
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        
        // Must run before any row is built, because the ViewHolder constructor and updateHolder
        // read mScreenWidth and updateHolder passes mPreviewDisplayOptions to the loader.
        initImageLoader();
        
        View v  =  inflater.inflate(R.layout.fragment_uploads, container, false);
        
        mProgressBar = (ProgressBar) v.findViewById(R.id.loading);
        // Visible until the first fetch completes; UploadFetcher.onPostExecute hides it again.
        mProgressBar.setVisibility(View.VISIBLE);
        
        mUploads = new ArrayList<Upload>();
        // A new list and adapter are made each time the view is created, and the adapter keeps a
        // reference to this exact list.
        mAdapter = new UploadAdapter(getActivity(), mUploads);
        
		mPullListView = (PullToRefreshListView) v.findViewById(R.id.list); 
		// The pull-to-refresh widget wraps a plain ListView; the adapter and scroll listener go on
		// that inner list.
		mListView = mPullListView.getRefreshableView();
		mListView.setAdapter(mAdapter);
		// No fetch is started directly here; the first UploadFetcher is launched from onScroll
		// once the list reports items and the last one is visible.
		mListView.setOnScrollListener(this);
		
		mPullListView.setOnRefreshListener(this);
		
		// Has to run before the empty-state action below, since that click listener is only
		// installed when a camera is present.
		checkCameraSupport(getActivity());
		
		layEmpty = (RelativeLayout) v.findViewById(R.id.empty);
		txtEmptyAction = (TextView) v.findViewById(R.id.empty_action);
		// Without a front or back camera the action text stays without a click listener.
		if(mCameraSupported){
			txtEmptyAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), CameraActivity.class);
					startActivity(intent);
				}
			});
		}
		// Hidden until a fetch finishes with zero rows in the adapter.
		layEmpty.setVisibility(View.INVISIBLE);
		
        return v;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows so status changes already written into mUploads appear after returning to
        // the screen.
        mAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Only a request for garbage collection; the VM may ignore it.
        System.gc();
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// Breaks drawable callbacks from the view tree before the references are dropped;
    	// onCreateView builds a fresh list and adapter if the view returns.
    	unbindDrawables(mListView);
    	mListView = null;
    	mAdapter = null;
    	System.gc();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The database is closed only when the fragment itself is destroyed, not when its view is.
        db.close();
    }
    
    /**
     * Walks the view tree depth-first and detaches every background drawable's callback so the
     * drawable no longer points at its view. AdapterView children are neither walked nor removed,
     * because AdapterView does not support removeAllViews, so for the ListView passed from
     * onDestroyView only its own background is cleared.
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
    
    private void initImageLoader() {
		
		// Display size is read from the window manager in pixels, including orientation, so it
		// differs between portrait and landscape.
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();

	    Point size = new Point();
	    display.getSize(size);
	    int width = size.x;
	    int height = size.y;
	    // Keeps the shorter side, e.g. 1080x1920 in portrait and 1920x1080 in landscape both give
	    // 1080.
	    if(width < height){
	    	mScreenWidth = width;
	    }
	    else{
	    	mScreenWidth = height;
	    }
    	
    	// Placeholder while loading and for an empty URI, error image on failure, caching in
    	// memory and on disk, EXIF rotation applied and a 300 ms fade-in. Resetting before loading
    	// blanks recycled image views, so a new row does not briefly show the previous row's
    	// thumbnail.
    	mPreviewDisplayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.im_default_preview) // Resource or drawable or color
		.showImageForEmptyUri(R.drawable.im_default_preview) // Resource or drawable
		.showImageOnFail(R.drawable.im_error_preview) // Resource or drawable
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(300))
		.resetViewBeforeLoading(true)
		.build();
	}
    
    private void checkCameraSupport(Context context){
		// Either a back or a front camera counts as support.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			mCameraSupported = true;
		} else {
			mCameraSupported = false;
		}
	}
    
	private void resumeUpload(int position){
		// position indexes mUploads at click time, and the task reads that element on its
		// background thread; resumeUpload, stopUpload and dismissUpload follow the same pattern.
		prgDialog = ProgressDialog.show(getActivity(), getString(R.string.upload_resume_title), getString(R.string.upload_resume_message));
		new ResumeUploadTask().execute(position);
	}
	
	private void stopUpload(int position){
		prgDialog = ProgressDialog.show(getActivity(), getString(R.string.upload_stop_title), getString(R.string.upload_stop_message));
		new StopUploadTask().execute(position);
	}
	
	private void dismissUpload(int position){
		prgDialog = ProgressDialog.show(getActivity(), getString(R.string.upload_dismiss_title), getString(R.string.upload_dismiss_message));
		new DismissUploadTask().execute(position);
	}
    
    private void previewUpload(String path){
    	Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		
		File file = new File(path.replace("file://", ""));
		intent.setDataAndType(Uri.fromFile(file), "video/*");
		startActivity(intent);
    }
    
    
    @Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// When rows arrive, the next onScroll sees totalItemCount above mTotalItems, records it,
		// advances mCurrentPage and re-enables loading. Example: mTotalItems 7 on page 2, a fetch
		// adds 5 rows, totalItemCount 12 > 7, so mTotalItems becomes 12 and the page 3.
		if(mLoading == true){
			if(totalItemCount > mTotalItems){
				mLoading = false;
				mTotalItems = totalItemCount;
				mCurrentPage++;
			}
		}
		if(mLoading == false){
			// Equality, not >=, so a fetch fires only when the final item is actually on screen,
			// e.g. first 8 plus 4 visible equals 12, and then mCurrentPage is requested.
			if((firstVisibleItem + visibleItemCount) == totalItemCount){
				mProgressBar.setVisibility(View.VISIBLE);
				new UploadFetcher().execute();
				mLoading = true;
			}
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Resets paging to page 1 and zeroes mTotalItems so the refreshed page counts as growth in
		// onScroll; mLoading is left as it is.
		mCurrentPage = 1;
		mTotalItems = 0;
		mUploads.clear();
		
		new UploadFetcher().execute();
	}
	
	
	/**
	 * Adapter over the shared mUploads list; as an inner class it reads the fragment's
	 * mScreenWidth, preview options, strings and the action methods.
	 */
	public class UploadAdapter extends BaseAdapter {
		private final Context mContext;
		
		private LayoutInflater mLayoutInflater = null;
		
		/**
		 * The constructor replaces this initial list with the one passed in, so mItems and
		 * mUploads are the same object.
		 */
		public ArrayList<Upload> mItems = new ArrayList<Upload>();
		
		public UploadAdapter(Context context, ArrayList<Upload> items) {
			super();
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
			// The id is just the position, so ids shift when an earlier row is removed.
			return position; 
		}
		
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View v = convertView;
			
			final ViewHolder holder;
			// A recycled row carries its ViewHolder in its tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null){
				// Inflated without a parent, so root layout parameters from the XML are not
				// applied; the ViewHolder constructor sets the preview sizes explicitly instead.
				v = mLayoutInflater.inflate(R.layout.item_upload, null);
				holder = new ViewHolder(v);
				v.setTag(holder);
			} 
			else{
				holder = (ViewHolder)v.getTag();
			}
			
			// Binding is skipped when the fragment is not attached, since updateHolder calls
			// getString and getResources, which need an attached activity.
			if(isAdded() && getCount() > 0){
				final Upload item = (Upload) getItem(position);
				updateHolder(position, holder, item);
			}
	
			return v;
		}
		
		@SuppressLint("SimpleDateFormat")
		public void updateHolder(final int position, final ViewHolder holder, final Upload item){
			holder.position = position;
			
			// Heights are set again on every bind so recycled rows stay square at mScreenWidth.
			holder.imgPreview.getLayoutParams().height = mScreenWidth;
			holder.btnPreview.getLayoutParams().height = mScreenWidth;
			// The image view's tag remembers which thumb URI it shows; the loader is only called
			// when the URI changes, so rebinding the same row on notifyDataSetChanged does not
			// restart loading and the fade-in.
			String previewTag = (String) holder.imgPreview.getTag();
			if(previewTag == null || !previewTag.equals(item.getThumb())){
				mImageLoader.displayImage(item.getThumb(), holder.imgPreview, mPreviewDisplayOptions);
			}
			holder.imgPreview.setTag(item.getThumb());
			
			holder.txtDuration.setText(item.getDuration());
			// The raw start string is shown first and stays if parsing fails; a parsed value is
			// replaced by a relative span such as 5 minutes ago.
			holder.txtTime.setText(item.getStarted());
			
			// The pattern is parsed in the device's default time zone, and the started value must
			// match it exactly, e.g. 2 digits for month, day, hour, minute and second.
			SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date date = parseFormat.parse(item.getStarted());
				
				holder.txtTime.setText((String) DateUtils.getRelativeTimeSpanString(date.getTime()));
			} catch (ParseException e) {
				Log.e(TAG, e.toString());
			}
			
			holder.txtStatus.setVisibility(View.INVISIBLE);
			// Each of the four known status values picks an icon, label and colour for the status
			// text.
			if(item.getStatus().equals("queue")){
				holder.txtStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_upload_queue_gray, 0, 0, 0);
				holder.txtStatus.setText(getString(R.string.upload_status_queue));
				holder.txtStatus.setTextColor(getResources().getColor(R.color.DarkGray));
			}
			else if(item.getStatus().equals("uploading")){
				holder.txtStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_upload_blue, 0, 0, 0);
				holder.txtStatus.setText(getString(R.string.upload_status_uploading));
				holder.txtStatus.setTextColor(getResources().getColor(R.color.Blue));
			}
			else if(item.getStatus().equals("uploaded")){
				holder.txtStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_uploaded_green, 0, 0, 0);
				holder.txtStatus.setText(getString(R.string.upload_status_uploaded));
				holder.txtStatus.setTextColor(getResources().getColor(R.color.Green));
			}
			else if(item.getStatus().equals("stopped")){
				holder.txtStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_upload_stopped_red, 0, 0, 0);
				holder.txtStatus.setText(getString(R.string.upload_status_stopped));
				holder.txtStatus.setTextColor(getResources().getColor(R.color.Red));
			}
			// Padding values here are raw pixels, not dp.
			holder.txtStatus.setPadding(16, 8, 16, 8);
			holder.txtStatus.setCompoundDrawablePadding(8);
			holder.txtStatus.setVisibility(View.VISIBLE);
			
			// public shows the world icon, private the lock, and any other target, including an
			// empty one, the message icon.
			if(item.getTarget().equals("public")){
				holder.imgPrivacy.setImageResource(R.drawable.ic_world_gray);
			}
			else if(item.getTarget().equals("private")){
				holder.imgPrivacy.setImageResource(R.drawable.ic_lock_gray);
			}
			else{
				holder.imgPrivacy.setImageResource(R.drawable.ic_message_gray);
			}
			
			// A new listener is set on every bind, capturing this bind's item and position, so a
			// recycled view never acts on its previous row.
			holder.btnPreview.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String[] items;
					
					// Finished uploads get two choices, view and clear; any other status gets
					// three, where the dialog's which index follows the array order.
					if(item.getStatus().equals("uploaded")){
						items = new String[] {getString(R.string.upload_action_view), getString(R.string.upload_action_clear)};
						
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(getString(R.string.upload_status_uploaded));
						builder.setItems(items, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						    	dialog.dismiss();
						    	
						    	switch(which){
						    		case 0:
						    			Intent intent = new Intent(getActivity(), PostActivity.class);
								    	intent.putExtra("extra_post", item.getPost());
								    	// The video extra is prefix_http followed by the stored
								    	// url.
								    	intent.putExtra("extra_video", getActivity().getString(R.string.prefix_http) + item.getUrl());
								    	// A null or empty parent falls back to the post itself, so
								    	// PostActivity always receives an extra_parent.
								    	if(item.getParent() != null){
								    		if(item.getParent().equals("")){
								    			intent.putExtra("extra_parent", item.getPost());
								    		}
								    		else{
								    			intent.putExtra("extra_parent", item.getParent());
								    		}
								    	}
								    	else{
								    		intent.putExtra("extra_parent", item.getPost());
								    	}
								    	// An empty target is sent as public.
								    	if(item.getTarget().equals("")){
								    		intent.putExtra("extra_target", "public");
								    	}
								    	else{
								    		intent.putExtra("extra_target", item.getTarget());
								    	}
								    	
								    	startActivity(intent);
						    			break;
						    			
						    		case 1:
						    			dismissUpload(position);
						    			break;
						    	}
						    }
						});
						builder.show();
					}
					else{
						// Slot 0 reads stop, or resume when the upload is stopped; slot 1 clears
						// and slot 2 previews the local file.
						items = new String[] {getString(R.string.upload_action_stop), getString(R.string.upload_action_clear), getString(R.string.upload_action_preview)};
						
						if(item.getStatus().equals("stopped")){
							items[0] = getString(R.string.upload_action_resume);
						}
						
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						// Starts with the default title, and each matching status overrides it.
						builder.setTitle(getString(R.string.default_status));
						if(item.getStatus().equals("queue")){
							builder.setTitle(getString(R.string.upload_status_queue));
						}
						if(item.getStatus().equals("uploading")){
							builder.setTitle(getString(R.string.upload_status_uploading));
						}
						if(item.getStatus().equals("stopped")){
							builder.setTitle(getString(R.string.upload_status_stopped));
						}

						builder.setItems(items, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						    	dialog.dismiss();
						    	
						    	switch(which){
						    		case 0:
						    			// The status is checked again so the action matches the
						    			// label chosen for slot 0 when the dialog was built.
						    			if(item.getStatus().equals("stopped")){
						    				resumeUpload(position);
						    			}
						    			else{
						    				stopUpload(position);
						    			}
						    			break;
						    			
						    		case 1:
						    			dismissUpload(position);
						    			break;
						    			
						    		case 2:
						    			previewUpload(item.getPath());
						    			break;
						    	}
						    }
						});
						builder.show();
					}
					
				}
			});
		}
		
		/**
		 * Rebinds a single visible row without rebuilding the others. A position at or beyond the
		 * list size is ignored, and a position not currently on screen finds no holder and does
		 * nothing.
		 */
		public void refreshItem(int position){
			if(mUploads.size() > position){
				int childCount = mListView.getChildCount();
				// Counts down: i starts at childCount, and the pre-decrement gives childCount-1
				// down to 0.
				for(int i=childCount; --i>=0;){
					View v = mListView.getChildAt(i);
					final ViewHolder holder = (ViewHolder)v.getTag();
					// Children with no ViewHolder tag are skipped; the holder's position is the
					// index it was last bound to.
					if (holder != null && holder.position == position) {
						mAdapter.updateHolder(position, holder, mUploads.get(position));
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
		
		/**
		 * Caches a row's child views; position records the list index last bound, which
		 * refreshItem matches against.
		 */
		class ViewHolder{
			public RelativeLayout layPreview;
			public TextView txtStatus;
			public ImageView btnPreview, imgPreview, imgPrivacy;
			public TextView txtDuration, txtTime;
			public int position;
			
			public ViewHolder(View v){
				layPreview = (RelativeLayout) v.findViewById(R.id.preview_container);
				txtStatus = (TextView) v.findViewById(R.id.status);
				imgPreview = (ImageView) v.findViewById(R.id.preview);
				btnPreview = (ImageView) v.findViewById(R.id.bt_preview);
				txtDuration = (TextView) v.findViewById(R.id.duration);
				imgPrivacy = (ImageView) v.findViewById(R.id.ic_privacy);
				txtTime = (TextView) v.findViewById(R.id.time);
				
				// RESIZE LAYOUT ACCORDING TO SCREEN WIDTH
				ViewGroup.LayoutParams lp = imgPreview.getLayoutParams();
				lp.width = mScreenWidth;
				lp.height = mScreenWidth;
				imgPreview.setLayoutParams(lp);
				
				lp = layPreview.getLayoutParams();
				lp.width = mScreenWidth;
				lp.height = mScreenWidth;
				layPreview.setLayoutParams(lp);
			}
		}
	}
	
	
	
	/**
	 * Converts using the horizontal physical dpi over the 160 dpi baseline, e.g. 10 dp at an xdpi
	 * of 320 gives 20 px.
	 */
	public int dpToPx(int dp){
		DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
		return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}
	
	/**
	 * FETCH UPLOADS FROM DATABASE
	 */
	class UploadFetcher extends AsyncTask<Integer, String, Void>{
		/**
		 * Set by doInBackground on the worker thread and read and closed by onPostExecute on the
		 * UI thread; AsyncTask runs the two in that order.
		 */
		Cursor cursor;
		String table = "uploads";
		/**
		 * Every column read from the cursor in onPostExecute must be listed here.
		 */
		String[] fields  = new String[]{
				"status","parent","target","thumb",
				"preview","path","url","duration","rotation",
				"started","post","quality","uploaded","transcoded","submitted",
				"g360","g360_job","g480","g480_job",
				"g720","g720_job","g1080","g1080_job",
				"hls", "hls_job", 
				"img1","img2","img3","img4","img5", "img_job",
				"transcript","synopsis","hub"
		};
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The empty-state layout is hidden while a page loads, so it only reappears if this
			// fetch leaves the adapter empty.
			layEmpty.setVisibility(View.INVISIBLE);
		}

		@Override
		@SuppressLint("NewApi")
		protected Void doInBackground(Integer... id) {
			
			// Page 1 means a fresh list; onPostExecute clears it again before adding rows.
			if(mCurrentPage == 1){
				mUploads.clear();
			}
			
			try{
				// Passes the table, columns, the started column, the page number and the page size
				// to LocalDatabase.selectLimit. If that throws, cursor stays null, and
				// onPostExecute's outer catch then hides the progress bar.
				cursor = db.selectLimit(table, fields, "started", mCurrentPage, mItemsPerPage);
			}
			catch(Exception e){
				Log.e(TAG, "Error converting result " + e.toString());
			}
			 
			return null;
		}

		@Override
		protected void onPostExecute(Void v){
			// If the fragment has been detached, the fetched page is dropped and nothing is
			// touched.
			boolean added = isAdded();
			try {
				if(added){
					if(mCurrentPage == 1){
						mUploads.clear();
					}
					
					if (cursor.moveToFirst()) {
						do {
							Upload upload = new Upload(
								cursor.getString(cursor.getColumnIndex("status")), 
								cursor.getString(cursor.getColumnIndex("target")), 
								cursor.getString(cursor.getColumnIndex("thumb")), 
								cursor.getString(cursor.getColumnIndex("path")),
								cursor.getString(cursor.getColumnIndex("started"))
							);
							
							if(cursor.getString(cursor.getColumnIndex("thumb")).toLowerCase(Locale.US).contains("file:///")){
								upload.setThumb(cursor.getString(cursor.getColumnIndex("thumb")));
							}
							else{
								upload.setThumb(getString(R.string.prefix_http) + cursor.getString(cursor.getColumnIndex("thumb")));
							}
							
							// getColumnIndex returns -1 for a column the cursor lacks, so each of
							// these checks skips fields that were not selected. cancelled and
							// completed are not in the fields list.
							if(cursor.getColumnIndex("url") > 0){
								upload.setUrl(cursor.getString(cursor.getColumnIndex("url")));
							}
							
							if(cursor.getColumnIndex("preview") > 0){
								upload.setPreview(cursor.getString(cursor.getColumnIndex("preview")));
							}
							
							if(cursor.getColumnIndex("duration") > 0){
								upload.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
							}	
							
							if(cursor.getColumnIndex("rotation") > 0){
								upload.setRotation(cursor.getString(cursor.getColumnIndex("rotation")));
							}	
							
							if(cursor.getColumnIndex("parent") > 0){
								upload.setParent(cursor.getString(cursor.getColumnIndex("parent")));
							}
							
							if(cursor.getColumnIndex("cancelled") > 0){
								upload.setCancelled(cursor.getString(cursor.getColumnIndex("cancelled")));
							}
							
							if(cursor.getColumnIndex("completed") > 0){
								upload.setCompleted(cursor.getString(cursor.getColumnIndex("completed")));
							}	
							
							if(cursor.getColumnIndex("post") > 0){
								upload.setPost(cursor.getString(cursor.getColumnIndex("post")));
							}
								
							if(cursor.getColumnIndex("g360") > 0){
								upload.setG360(cursor.getString(cursor.getColumnIndex("g360")));
							}
							if(cursor.getColumnIndex("g360_job") > 0){
								upload.setG360Job(cursor.getString(cursor.getColumnIndex("g360_job")));
							}
							if(cursor.getColumnIndex("g480") > 0){
								upload.setG480(cursor.getString(cursor.getColumnIndex("g480")));
							}
							if(cursor.getColumnIndex("g480_job") > 0){
								upload.setG480Job(cursor.getString(cursor.getColumnIndex("g480_job")));
							}
							if(cursor.getColumnIndex("g720") > 0){
								upload.setG720(cursor.getString(cursor.getColumnIndex("g720")));
							}
							if(cursor.getColumnIndex("g720_job") > 0){
								upload.setG720Job(cursor.getString(cursor.getColumnIndex("g720_job")));
							}
							if(cursor.getColumnIndex("g1080") > 0){
								upload.setG1080(cursor.getString(cursor.getColumnIndex("g1080")));
							}
							if(cursor.getColumnIndex("g1080_job") > 0){
								upload.setG1080Job(cursor.getString(cursor.getColumnIndex("g1080_job")));
							}
							if(cursor.getColumnIndex("hls") > 0){
								upload.setHls(cursor.getString(cursor.getColumnIndex("hls")));
							}
								
							if(cursor.getColumnIndex("hls_job") > 0){
								upload.setHlsJob(cursor.getString(cursor.getColumnIndex("hls_job")));
							}
					
							if(cursor.getColumnIndex("img1") > 0){
								upload.setImg1(cursor.getString(cursor.getColumnIndex("img1")));
							}
							if(cursor.getColumnIndex("img2") > 0){
								upload.setImg2(cursor.getString(cursor.getColumnIndex("img2")));
							}
							if(cursor.getColumnIndex("img3") > 0){
								upload.setImg3(cursor.getString(cursor.getColumnIndex("img3")));
							}
							if(cursor.getColumnIndex("img4") > 0){
								upload.setImg4(cursor.getString(cursor.getColumnIndex("img4")));
							}
							if(cursor.getColumnIndex("img5") > 0){
								upload.setImg5(cursor.getString(cursor.getColumnIndex("img5")));
							}
							
							if(cursor.getColumnIndex("img_job") > 0){
								upload.setImgJob(cursor.getString(cursor.getColumnIndex("img_job")));
							}
							
							if(cursor.getColumnIndex("transcript") > 0){
								upload.setTranscript(cursor.getString(cursor.getColumnIndex("transcript")));
							}	
							
							if(cursor.getColumnIndex("synopsis") > 0){
								upload.setSynopsis(cursor.getString(cursor.getColumnIndex("synopsis")));
							}
							
							if(cursor.getColumnIndex("hub") > 0){
								upload.setHub(cursor.getString(cursor.getColumnIndex("hub")));
							}
							
							// The saved progress, so a resumed upload goes on where it stopped
							if(cursor.getString(cursor.getColumnIndex("quality")) != null){
								// A null quality keeps whatever default Upload has; a value must
								// be a decimal integer.
								upload.quality = Integer.parseInt(cursor.getString(cursor.getColumnIndex("quality")));
							}
							// A null column gives false, since only the exact text true sets these
							// flags.
							upload.uploaded = "true".equals(cursor.getString(cursor.getColumnIndex("uploaded")));
							upload.transcoded = "true".equals(cursor.getString(cursor.getColumnIndex("transcoded")));
							upload.submitted = "true".equals(cursor.getString(cursor.getColumnIndex("submitted")));
							
							// Quotes in the path are doubled so the WHERE clause stays valid
							String escapedPath = String.valueOf(cursor.getString(cursor.getColumnIndex("path"))).replace("'", "''");

							/**
							 * FETCH RECIPIENTS
							 */
							ArrayList<String> recipients = new ArrayList<String>();
							// Recipients are matched by path, with quotes in the path already
							// doubled; each cursor is closed once read.
							Cursor recipientsCursor = db.selectWhere("uploads_recipients", new String[]{"email"}, "path = \'"+escapedPath+"\'");
							if (recipientsCursor.moveToFirst()) {
								do {
									recipients.add(recipientsCursor.getString(recipientsCursor.getColumnIndex("email")));
								} while (recipientsCursor.moveToNext());
							}
							if (recipientsCursor != null  &&  !recipientsCursor.isClosed()) {
								recipientsCursor.close();
								recipientsCursor = null;
							}
							// The list is only set when non-empty, otherwise Upload keeps its own
							// default.
							if(recipients.size() > 0){
								upload.setRecipients(recipients);
							}
							
							
							/**
							 * FETCH TOPICS
							 */
							ArrayList<String> topics = new ArrayList<String>();
							Cursor topicsCursor = db.selectWhere("uploads_topics", new String[]{"topic"}, "path = \'"+escapedPath+"\'");
							if (topicsCursor.moveToFirst()) {
								do {
									topics.add(topicsCursor.getString(topicsCursor.getColumnIndex("topic")));
								} while (topicsCursor.moveToNext());
							}
							if (topicsCursor != null  &&  !topicsCursor.isClosed()) {
								topicsCursor.close();
								topicsCursor = null;
							}
							if(topics.size() > 0){
								upload.setTopics(topics);
							}
							
							// Rows are appended in cursor order after any rows from earlier pages.
							mUploads.add(upload);
							
					    } while(cursor.moveToNext()); 
					}
					
					if (cursor != null  &&  !cursor.isClosed()) {
						cursor.close();
						cursor = null;
					}
					
					// Ends the pull-to-refresh animation, redraws and hides the spinner, then
					// shows the empty state only if no rows at all are loaded.
					mPullListView.onRefreshComplete();
					mAdapter.notifyDataSetChanged();
					
					mProgressBar.setVisibility(View.INVISIBLE);
					if(mAdapter.getCount() == 0){
						layEmpty.setVisibility(View.VISIBLE);
					}
				} 
				
			} catch (Exception e) {
				Log.e(TAG, "Error parsing data " + e.toString());
				mProgressBar.setVisibility(View.INVISIBLE);
			}   
		}
	}

	
	
	/**
	 * DISMISS UPLOAD
	 */
	class DismissUploadTask extends AsyncTask<Integer, String, Void> {
		/**
		 * id and upload are set on the worker thread and read again in onPostExecute.
		 */
		int id;
		Upload upload;
		String table = "uploads";
		String key = "path";

		@Override
		@SuppressLint("NewApi")
		protected Void doInBackground(Integer... data) {
			try{
				id = data[0];
				upload = mUploads.get(id);
				
				// Removes the upload's rows from uploads and uploads_recipients, both keyed by
				// path.
				db.delete(table, key, upload.getPath());
				db.delete(table+"_recipients", key, upload.getPath());
				
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void dummy) {
			if(isAdded()){
				try {
					Log.e(TAG, "Upload Dismissed");
					// id is an int, so this is remove(int index), not remove(Object).
					mUploads.remove(id);
					
					mAdapter.notifyDataSetChanged();
					prgDialog.dismiss();
					
					// extra_stop tells UploadService to stop this upload; the rest of its saved
					// state is sent along with the path.
					Intent intent = new Intent(getActivity(), UploadService.class);
					intent.putExtra("extra_stop", "extra_stop");
					intent.putExtra("extra_path", upload.getPath());
					intent.putExtra("extra_thumb", upload.getThumb());
					if(upload.getParent() != null){
						intent.putExtra("extra_parent", upload.getParent());
					}
					intent.putExtra("extra_target", upload.getTarget());
					
					intent.putExtra("extra_duration", upload.getDuration());
					intent.putExtra("extra_video_quality", upload.quality);
					intent.putExtra("extra_progress_uploaded", upload.uploaded);
					intent.putExtra("extra_progress_transcoded", upload.transcoded);
					intent.putExtra("extra_progress_submitted", upload.submitted);
					
					intent.putExtra("extra_g360", upload.getG360());
					intent.putExtra("extra_g360_job", upload.getG360Job());
					intent.putExtra("extra_g480", upload.getG480());
					intent.putExtra("extra_g480_job", upload.getG480Job());
					intent.putExtra("extra_g720", upload.getG720());
					intent.putExtra("extra_g720_job", upload.getG720Job());
					intent.putExtra("extra_g1080", upload.getG1080());
					intent.putExtra("extra_g1080_job", upload.getG1080Job());
					intent.putExtra("extra_hls", upload.getHls());
					intent.putExtra("extra_hls_job", upload.getHlsJob());
			
					intent.putExtra("extra_img1", upload.getImg1());
					intent.putExtra("extra_img2", upload.getImg2());
					intent.putExtra("extra_img3", upload.getImg3());
					intent.putExtra("extra_img4", upload.getImg4());
					intent.putExtra("extra_img5", upload.getImg5());
					intent.putExtra("extra_img_job", upload.getImgJob());
					
					// Topics, transcript and synopsis are only added when present.
					if(upload.getTopics().size() > 0){
						intent.putStringArrayListExtra("extra_topics", upload.getTopics());
					}
					if(upload.getTranscript() != null){
						intent.putExtra("extra_transcript", upload.getTranscript());
					}
					if(upload.getSynopsis() != null){
						intent.putExtra("extra_synopsis", upload.getSynopsis());
					}
					getActivity().startService(intent);
					Toast.makeText(getActivity(), getString(R.string.upload_service_removed), Toast.LENGTH_SHORT).show();
					
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					prgDialog.dismiss(); // the row had moved: the screen is not left blocked
				}
			}
		}
	}
	
	
	
	/**
	 * STOP UPLOAD
	 */
	class StopUploadTask extends AsyncTask<Integer, String, Void> {
		int id;
		Upload upload;
		String table = "uploads";
		String key = "path";
		/**
		 * Sets the status column to stopped for the row whose path matches.
		 */
		String[] fields  = new String[]{"status"};
		String[] data = new String[] {"stopped"};

		@Override
		@SuppressLint("NewApi")
		protected Void doInBackground(Integer... position) {
			try{
				id = position[0];
				upload = mUploads.get(id);
				
				db.update(table, fields, data, key, upload.getPath());
				// The in-memory copy is updated as well, so the row redraws as stopped and its
				// menu offers resume.
				upload.setStatus(data[0]);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void dummy) {
			if(isAdded()){
				try {
					Log.e(TAG, "Upload Stopped");
					
					// Puts the same, already-updated object back at its index before the redraw.
					mUploads.set(id, upload);

					mAdapter.notifyDataSetChanged();
					prgDialog.dismiss();
					
					Intent intent = new Intent(getActivity(), UploadService.class);
					intent.putExtra("extra_stop", "extra_stop");
					intent.putExtra("extra_path", upload.getPath());
					intent.putExtra("extra_url", upload.getUrl());
					intent.putExtra("extra_thumb", upload.getThumb());
					if(upload.getParent() != null){
						intent.putExtra("extra_parent", upload.getParent());
					}
					intent.putExtra("extra_target", upload.getTarget());
					
					intent.putExtra("extra_duration", upload.getDuration());
					intent.putExtra("extra_video_quality", upload.quality);
					intent.putExtra("extra_progress_uploaded", upload.uploaded);
					intent.putExtra("extra_progress_transcoded", upload.transcoded);
					intent.putExtra("extra_progress_submitted", upload.submitted);
					
					intent.putExtra("extra_g360", upload.getG360());
					intent.putExtra("extra_g360_job", upload.getG360Job());
					intent.putExtra("extra_g480", upload.getG480());
					intent.putExtra("extra_g480_job", upload.getG480Job());
					intent.putExtra("extra_g720", upload.getG720());
					intent.putExtra("extra_g720_job", upload.getG720Job());
					intent.putExtra("extra_g1080", upload.getG1080());
					intent.putExtra("extra_g1080_job", upload.getG1080Job());
					intent.putExtra("extra_hls", upload.getHls());
					intent.putExtra("extra_hls_job", upload.getHlsJob());
			
					intent.putExtra("extra_img1", upload.getImg1());
					intent.putExtra("extra_img2", upload.getImg2());
					intent.putExtra("extra_img3", upload.getImg3());
					intent.putExtra("extra_img4", upload.getImg4());
					intent.putExtra("extra_img5", upload.getImg5());
					intent.putExtra("extra_img_job", upload.getImgJob());
					
					if(upload.getTopics().size() > 0){
						intent.putStringArrayListExtra("extra_topics", upload.getTopics());
					}
					if(upload.getTranscript() != null){
						intent.putExtra("extra_transcript", upload.getTranscript());
					}
					if(upload.getSynopsis() != null){
						intent.putExtra("extra_synopsis", upload.getSynopsis());
					}
					getActivity().startService(intent);
					Toast.makeText(getActivity(), getString(R.string.upload_service_stopped), Toast.LENGTH_SHORT).show();
					
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}	
			}
		}
	}
	
	
	
	/**
	 * RESUME UPLOAD
	 */
	class ResumeUploadTask extends AsyncTask<Integer, String, Void> {
		int id;
		Upload upload;
		String table = "uploads";
		String key = "path";
		String[] fields  = new String[]{"status"};
		/**
		 * Sets the status column back to uploading.
		 */
		String[] data = new String[] {"uploading"};

		@Override
		@SuppressLint("NewApi")
		protected Void doInBackground(Integer... position) {
			try{
				id = position[0];
				upload = mUploads.get(id);
				
				db.update(table, fields, this.data, key, upload.getPath());
				// Updating the in-memory copy makes the row show uploading and its menu offer stop
				// again.
				upload.setStatus(this.data[0]);
				
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void dummy) {
			if(isAdded()){
				try {
					Log.e(TAG, "Upload Resumed");
					
					mUploads.set(id, upload);
					
					mAdapter.notifyDataSetChanged();
					prgDialog.dismiss();
					
					// Unlike the stop and dismiss intents, this one carries no extra_stop and adds
					// rotation, recipients and hub.
					Intent intent = new Intent(getActivity(), UploadService.class);
					intent.putExtra("extra_path", upload.getPath());
					intent.putExtra("extra_url", upload.getUrl());
					intent.putExtra("extra_thumb", upload.getThumb().replace("http://", ""));
					if(upload.getParent() != null){
						intent.putExtra("extra_parent", upload.getParent());
					}
					intent.putExtra("extra_target", upload.getTarget());
					intent.putExtra("extra_duration", upload.getDuration());
					intent.putExtra("extra_rotation", upload.getRotation());
					intent.putExtra("extra_video_quality", upload.quality);
					
					intent.putExtra("extra_progress_uploaded", upload.uploaded);
					intent.putExtra("extra_progress_transcoded", upload.transcoded);
					intent.putExtra("extra_progress_submitted", upload.submitted);
					
					intent.putExtra("extra_g360", upload.getG360());
					intent.putExtra("extra_g360_job", upload.getG360Job());
					intent.putExtra("extra_g480", upload.getG480());
					intent.putExtra("extra_g480_job", upload.getG480Job());
					intent.putExtra("extra_g720", upload.getG720());
					intent.putExtra("extra_g720_job", upload.getG720Job());
					intent.putExtra("extra_g1080", upload.getG1080());
					intent.putExtra("extra_g1080_job", upload.getG1080Job());
					intent.putExtra("extra_hls", upload.getHls());
					intent.putExtra("extra_hls_job", upload.getHlsJob());
			
					intent.putExtra("extra_img1", upload.getImg1());
					intent.putExtra("extra_img2", upload.getImg2());
					intent.putExtra("extra_img3", upload.getImg3());
					intent.putExtra("extra_img4", upload.getImg4());
					intent.putExtra("extra_img5", upload.getImg5());
					intent.putExtra("extra_img_job", upload.getImgJob());
					
					// Only this intent carries recipients, and only when there are any.
					if(upload.getRecipients().size() > 0){
						intent.putStringArrayListExtra("extra_recipients", upload.getRecipients());
					}
					if(upload.getTopics().size() > 0){
						intent.putStringArrayListExtra("extra_topics", upload.getTopics());
					}
					if(upload.getTranscript() != null){
						intent.putExtra("extra_transcript", upload.getTranscript());
					}
					if(upload.getSynopsis() != null){
						intent.putExtra("extra_synopsis", upload.getSynopsis());
					}
					// The hub is sent only when it is non-empty.
					if(!upload.getHub().equals("")){
						intent.putExtra("extra_hub", upload.getHub());
					}
					getActivity().startService(intent);
					
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}	
			}
		}
	}

}
