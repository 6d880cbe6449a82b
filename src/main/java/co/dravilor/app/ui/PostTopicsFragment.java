/*
 * Shows the topics attached to a post in a dialog and lets an owner add or remove them. With no
 * post id (mPostId null) the list is local: it is seeded from a host whose class is named
 * CameraActivity, and additions and removals are copied back to that host. With a post id,
 * PostTopicFetcher loads pages from the server, driven by scrolling and pull-to-refresh, and
 * AddPostTopic and RemovePostTopic change the local list only after a response containing
 * "success". Typing three or more characters starts a TopicFetcher, which fills the autocomplete
 * suggestions. The fragment and its inner tasks read and write the same fields: mPostTopics,
 * mTopics, mKeyword and the paging counters.
 */
package co.dravilor.app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.dravilor.app.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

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

public class PostTopicsFragment extends DialogFragment implements AbsListView.OnScrollListener, PullToRefreshBase.OnRefreshListener<ListView> {

    /**
     * Log tag for every Log.e call in this class and its inner tasks.
     */
    private static final String TAG = "PostTopicsFragment";

    private Account mAccount;
    /**
     * Static, so the value is shared by every instance of this fragment. onCreateView sets it from
     * the first account's name, and the add and remove tasks put it in the URL path.
     */
    public static String mAccountId;
    private String mAccountPass;

    /**
     * Filled from the "id" and "owner" arguments in onCreateView. A null mPostId selects local
     * mode throughout the class.
     */
    public String mPostId;
    public boolean mPostOwner = false;

	private ProgressBar mProgressBar;
	
	/**
	 * Wraps mListView. It supplies the pull gesture that triggers onRefresh, and its
	 * onRefreshComplete ends the indicator after each page fetch.
	 */
	private PullToRefreshListView mPullListView;
	private ListView mListView;
	private PostTopicAdapter mAdapter;

	/**
	 * Only looked up when mPostOwner is true, so this and the two buttons stay null for other
	 * users.
	 */
	private AutoCompleteTextView txtTopic;

    private ImageView btnAdd;
	private ImageView btnOk;

	private RelativeLayout layEmpty;

	/**
	 * Feeds the autocomplete dropdown of txtTopic. It holds a reference to mTopics, not a copy.
	 */
	private TopicAdapter mTopicAdapter;
	/**
	 * Suggestions from the latest TopicFetcher. The task clears and refills this list, and
	 * TopicAdapter reads it.
	 */
	public ArrayList<String> mTopics;
	
	/**
	 * Topics shown in the dialog. mAdapter holds this same list instance, so changes here appear
	 * after notifyDataSetChanged.
	 */
	public ArrayList<String> mPostTopics;
	
	// Loading Flag
	private boolean mLoading = true;
    /**
     * Paging state for onScroll. mLoading starts true, so the first onScroll that sees more rows
     * than mTotalItems moves mCurrentPage from 0 to 1 and allows a fetch. Each later growth in the
     * row count advances the page again: for example, once page 1 adds its 10 rows, the next
     * growth sets mCurrentPage to 2.
     */
    private int mItemsPerPage = 10;
	private int mCurrentPage = 0;
	private int mTotalItems = 0;

	/**
	 * Holds the current text while it is longer than two characters and "" otherwise. TopicFetcher
	 * compares against it to tell whether its results are stale.
	 */
	public String mKeyword = "";
	/**
	 * The most recent suggestion task, kept so the next text change can cancel it before starting
	 * another.
	 */
	public TopicFetcher mTopicFetcherTask = null;
		
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        View v;

        // Arguments are optional. Without them the dialog runs in local mode as a non-owner.
        if(getArguments() != null) {
            mPostId = getArguments().getString("id");
            mPostOwner = getArguments().getBoolean("owner");
        }

        // Removes the dialog title bar. A window feature has to be requested before content is
        // added, and onCreateView runs before that happens.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Resizes the dialog when the soft keyboard opens, so the input row stays visible.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        // Getting Movy Account
		if(AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync").length > 0) {
            // Uses the first account of this type. Its name and password become path segments in
            // the add and remove URLs. With no such account, both fields stay null.
            mAccount = AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync")[0];
        	mAccountId = mAccount.name;
        	mAccountPass = AccountManager.get(getActivity()).getPassword(mAccount);
		}

        // Owners get the editable layout. Everyone else gets the locked layout, which this method
        // wires only for the list and empty view.
        if(mPostOwner) {
            v = inflater.inflate(R.layout.fragment_post_topics, container);
        }
        else {
            v = inflater.inflate(R.layout.fragment_post_topics_locked, container);
        }

		mProgressBar = (ProgressBar)v.findViewById(R.id.loading);
		
		// Posts
		mPostTopics = new ArrayList<String>();
		mAdapter = new PostTopicAdapter(getActivity(), mPostTopics);
		
		// The pull-to-refresh wrapper owns the real ListView. Scroll events go to onScroll for
		// paging, and pull events go to onRefresh.
		mPullListView = (PullToRefreshListView) v.findViewById(R.id.list);
		mListView = mPullListView.getRefreshableView();
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        mPullListView.setOnRefreshListener(this);
		
		layEmpty = (RelativeLayout)v.findViewById(R.id.empty);

        // Owners start with the empty placeholder hidden, because they are expected to add topics.
        if(mPostOwner) {
            layEmpty.setVisibility(View.INVISIBLE);
        }

		// Post Topic Initialization
		if(mPostId == null) {
			mPullListView.setPullToRefreshEnabled(false);
			importAddedTopics();
		}

		if(mPostOwner) {
            txtTopic = (AutoCompleteTextView)v.findViewById(R.id.topic);
            btnAdd = (ImageView)v.findViewById(R.id.add);
            btnOk = (ImageView)v.findViewById(R.id.ok);

            mTopics = new ArrayList<String>();
            mTopicAdapter = new TopicAdapter(getActivity(), mTopics);

            txtTopic.setAdapter(mTopicAdapter);
            txtTopic.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // Only text longer than two characters searches, which matches the length rule
                    // in addTopicManually. For example, "ab" clears the suggestions and cancels
                    // any pending search, while "abc" starts a new TopicFetcher.
                    if(s.toString().length() > 2) {
                        mKeyword = s.toString();
                        mTopics.clear();
                        mTopicAdapter.notifyDataSetChanged();
                        // Cancelling the earlier task means its onPostExecute is skipped, because
                        // AsyncTask calls onCancelled instead. Slower replies for older text
                        // therefore cannot overwrite the suggestions.
                        if(mTopicFetcherTask != null) mTopicFetcherTask.cancel(true);
                        mTopicFetcherTask = new TopicFetcher(getString(R.string.api5_base));
                        mTopicFetcherTask.execute();
                    }
                    else {
                        mKeyword = "";
                        mTopics.clear();
                        mTopicAdapter.notifyDataSetChanged();
                        if(mTopicFetcherTask != null) mTopicFetcherTask.cancel(true);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
            txtTopic.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard's send action adds the typed topic when it is not blank.
                    // Returning false lets the default action handling continue.
                    if(actionId == EditorInfo.IME_ACTION_SEND && !txtTopic.getText().toString().trim().isEmpty()) {

                        addTopicManually();
                    }
                    return false;
                }
            });

            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addTopicManually();
                }
            });
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OK only closes the dialog. Every change has already been applied, either
                    // locally or through a server task, when it was made.
                    dismiss();
                }
            });
        }
		
        return v;
    }
	
	@Override
    public void onResume() {
        super.onResume();
    }
	
	@Override
    public void onPause() {
        super.onPause();
        // Asks the VM to run garbage collection. No state is saved when the fragment pauses.
        System.gc();
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the view-bound list and adapter along with the destroyed view.
		mListView = null;
		mAdapter = null;
		System.gc();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    /**
     * Copies the host's topics only when the host's simple class name is exactly "CameraActivity".
     * The check compares the name, not the type. The empty placeholder is shown when nothing was
     * copied.
     */
    private void importAddedTopics() {
        if(isAdded()) {
            if(getActivity().getClass().getSimpleName().equals("CameraActivity")) {
                if(((CameraActivity)getActivity()).mPostTopics.size() > 0) {

                    // Copies entries into this fragment's own list, so the host's list and this
                    // one are separate objects. addPostTopic and removePostTopic keep them in
                    // step.
                    mPostTopics.addAll(((CameraActivity)getActivity()).mPostTopics);
                    mAdapter.notifyDataSetChanged();
                }

                if(mPostTopics.size() == 0) {
                    layEmpty.setVisibility(View.VISIBLE);
                }
            }
        }
    }

	/**
	 * Appends a topic unless an equal string is already listed. For example, with [a, b], adding
	 * "b" changes nothing. On a real addition it clears the input box, hides the placeholder and,
	 * in local mode, appends the same topic to the host's list.
	 */
	private void addPostTopic(String topic) {
		
		if(isAdded()) {
            
            boolean found = false;

            if(mPostTopics.size() > 0) {
                // The linear scan uses String.equals, so the match is case-sensitive: "Art" and
                // "art" are both kept.
                for (int c=0; c<mPostTopics.size(); c++){
                    if(mPostTopics.get(c).equals(topic)) {
                        found = true;
                    }
                }
            }
            
            if(!found) {
                mPostTopics.add(topic);
                mAdapter.notifyDataSetChanged();

                txtTopic.setText("");
                layEmpty.setVisibility(View.INVISIBLE);

                // Mirroring applies only in local mode. Server-backed topics are not copied into
                // the host activity.
                if(getActivity().getClass().getSimpleName().equals("CameraActivity") && mPostId == null) {
                    ((CameraActivity)getActivity()).mPostTopics.add(topic);
                }
            }
		}

	}
	
	/**
	 * Removes a topic by its index in mPostTopics. In local mode it removes the same index from
	 * the host's list. That relies on both lists holding the same entries in the same order, which
	 * importAddedTopics and addPostTopic keep by copying and appending in step.
	 */
	private void removePostTopic(String topic) {
		
        if(isAdded()) {
            boolean found = false;
            
            if(mPostTopics.size() > 0) {
                for (int c=0; c<mPostTopics.size(); c++){
                    if(mPostTopics.get(c).equals(topic)) {

                        mPostTopics.remove(c);

                        if(getActivity().getClass().getSimpleName().equals("CameraActivity")) {
                            if(mPostId == null) {
                                ((CameraActivity)getActivity()).mPostTopics.remove(c);
                            }
                            
                            if(mPostTopics.size() == 0 && mPostOwner) {
                                layEmpty.setVisibility(View.VISIBLE);
                            }
                        }
                        found = true;
                    }
                }
            }
            // The adapter is notified only when something was removed. The placeholder check after
            // it runs in every case.
            if(found) {
                mAdapter.notifyDataSetChanged();
            }
            if(mPostTopics.size() == 0) {
                layEmpty.setVisibility(View.VISIBLE);
            }
		}
		
	}
	
	/**
	 * Trims the typed text and accepts it only if it is longer than two characters. For example, "
	 * go  " trims to "go" (length 2) and shows the short-topic toast. Local mode adds the topic at
	 * once. In server mode only owners send AddPostTopic, which adds the topic locally after a
	 * successful response.
	 */
	private void addTopicManually() {

        String aTopic = txtTopic.getText().toString().trim();

        if(!aTopic.equals("") && aTopic.length() > 2) {

            if(mPostId == null) {
                addPostTopic(aTopic);
            }
            else {
                // Check if user is Owner of the Photo
                if(mPostOwner) {
                    new AddPostTopic(getString(R.string.api5_base), aTopic).execute();
                }
            }
        }
        else {
            if(isAdded()) {

                if(aTopic.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.toast_error_topics_empty), Toast.LENGTH_SHORT).show();
                }
                else if(aTopic.length() <= 2) {
                    Toast.makeText(getActivity(), getString(R.string.toast_error_topics_short), Toast.LENGTH_SHORT).show();
                }
            }
        }
	}

	/**
	 * Shown when an add or remove response does not contain "success".
	 */
	public void showGenericError() {
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.register_alert_error_title)
		.setMessage(R.string.register_alert_error_message)
		.setNeutralButton(R.string.ok, null)
		.show();
	}
	
	/**
	 * Paging applies only when a post id exists. When the row count has grown since the last
	 * fetch, the new total is recorded and the page advances. When the last row becomes visible,
	 * the next page is requested and mLoading is set to block repeats until the count grows again.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if(mPostId != null) {

            if(mLoading) { // loading flag
                if(totalItemCount > mTotalItems) {
                    mLoading = false;
                    mTotalItems = totalItemCount;
                    mCurrentPage++;
                }
            }

            // The last visible row is the last row in the list when firstVisibleItem +
            // visibleItemCount equals totalItemCount. For example, 5 + 5 == 10 means the bottom is
            // on screen.
            if (!mLoading && (firstVisibleItem + visibleItemCount) == totalItemCount) {
                if(isAdded()) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                new PostTopicFetcher(getActivity().getString(R.string.api5_base)).execute();
                mLoading = true;
            }
        }
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	/**
	 * Restarts paging from page 1 with an empty list. Resetting mTotalItems to 0 means the next
	 * growth in row count, once page 1 arrives, advances mCurrentPage to 2.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        mCurrentPage = 1;
        mTotalItems = 0;
        mPostTopics.clear();
		new PostTopicFetcher(getActivity().getString(R.string.api5_base)).execute();
	}
	
	/**
	 * Converts dp to pixels using the screen's horizontal dpi over the 160 dpi baseline. For
	 * example, 10 dp at an xdpi of 320 gives round(10 * 2.0) = 20 px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
		return Math.round(dp * (displayMetrics.xdpi/DisplayMetrics.DENSITY_DEFAULT));
	}

    // ====== A D A P T E R ====== //
    
    public class PostTopicAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater = null;
        private final Context mContext;
        
        public ArrayList<String> mItems = new ArrayList<String>();
        
        /**
         * Keeps the caller's list reference, so mPostTopics and mItems are the same object.
         */
        public PostTopicAdapter(Context context, ArrayList<String> items) {
            mContext = context;
            mItems = items;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        public int getCount() {
            return mItems.size();
        }
        
        public Object getItem(int position) {
            return mItems.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;

            // A fresh row is inflated and tagged with its holder only when no recycled view is
            // offered. Recycled rows reuse the stored holder.
            if (convertView == null) {
                v = mLayoutInflater.inflate(R.layout.item_post_topic, null);
                
                holder = new ViewHolder(v);
                
                v.setTag(holder);
            } 
            else {
                holder = (ViewHolder)v.getTag();
            }

            if(isAdded() && getCount() > 0) {
                final String item = (String)getItem(position);
                updateHolder(position, holder, item);
            }
            
            return v;
        }
        
        /**
         * Binds text and visibility, and records the row's position for refreshItem. The remove
         * button shows in local mode or for owners. Clicking it removes the topic at once in local
         * mode. For an owner in server mode, it hides the button and sends RemovePostTopic, which
         * updates the list only on success.
         */
        public void updateHolder(int position, final ViewHolder holder, final String item) {
        	
            holder.position = position;
            
            if(isAdded()) {
                holder.txtName.setText(item);

                if(mPostId == null) {
                    holder.btnRemove.setVisibility(View.VISIBLE);
                }
                else {
                    if(mPostOwner) {
                        holder.btnRemove.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.btnRemove.setVisibility(View.INVISIBLE);
                    }
                }

                holder.btnRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mPostId == null) {
                            removePostTopic(item);
                        }
                        else {
                            // Check if user is Owner of the Photo
                            if(mPostOwner) {
                                holder.btnRemove.setVisibility(View.INVISIBLE);
                                // remove topic from photo
                                new RemovePostTopic(getString(R.string.api5_base), item).execute();
                            }
                        }
                    }
                });
            }
        }
        
        /**
         * Finds the first entry equal to item, rebinds the given holder to that index and notifies
         * the adapter.
         */
        public void updateItem(String item, ViewHolder holder) {
            
            if(mPostTopics.size() > 0) {
                for (int c=0; c<mPostTopics.size(); c++){
                    if(mPostTopics.get(c).equals(item)) {
                        mPostTopics.set(c, item);
                        mAdapter.updateHolder(c, holder, item);
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
        
        /**
         * Walks the visible children from last to first and rebinds the one whose holder recorded
         * this position. Nothing happens when the position is past the end of mPostTopics.
         */
        public void refreshItem(int position) {
            
            if(mPostTopics.size() > position) {
                int i = mListView.getChildCount();
                while(--i >= 0) {
                    View v = mListView.getChildAt(i);
                    if (v != null) {
                        ViewHolder holder = (ViewHolder)v.getTag();
                        if(holder.position == position) {
                            mAdapter.updateHolder(position, holder, mPostTopics.get(position));
                            mAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }            
            }
        }
        
        /**
         * position stores the adapter index last bound to this row, which refreshItem uses to find
         * it.
         */
        class ViewHolder {
            public TextView txtName;
            public ImageView btnRemove;
            public int position;
            
            public ViewHolder(View v) {
            	txtName = (TextView)v.findViewById(R.id.name);
                btnRemove = (ImageView)v.findViewById(R.id.remove);
            }
        }
        
    }
    
    /**
     * Feeds the autocomplete dropdown from mTopics. Tapping a suggestion adds it, either locally
     * or through AddPostTopic.
     */
    public class TopicAdapter extends BaseAdapter implements Filterable {

        private LayoutInflater mLayoutInflater = null;
        private final Context mContext;
        
        public ArrayList<String> mItems = new ArrayList<String>();
        
        public TopicAdapter(Context context, ArrayList<String> items) {
            mContext = context;
            mItems = items;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        public int getCount() {
            return mItems.size();
        }
        
        public Object getItem(int position) {
            return mItems.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams") 
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;

            if (convertView == null) {
                v = mLayoutInflater.inflate(R.layout.item_post_topic, null);
                
                holder = new ViewHolder(v);
                
                v.setTag(holder);
            } 
            else {
                holder = (ViewHolder)v.getTag();
            }

            if(isAdded() && getCount() > 0) {
                final String item = (String)getItem(position);
                updateHolder(position, holder, item);
            }
            
            return v;
        }
        
        /**
         * Clicking a suggestion adds it directly in local mode. For an owner in server mode, it
         * clears the input box and sends AddPostTopic.
         */
        public void updateHolder(final int position, ViewHolder holder, final String item) {
        	
            holder.position = position;
            
            holder.txtName.setText(item);
            
            holder.layTouchBody.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mPostId == null) {
                        addPostTopic(item);
                    }
                    else {
                        // Check if user is Owner of the Photo
                        if(mPostOwner) {
                            txtTopic.setText("");
                            new AddPostTopic(getString(R.string.api5_base), item).execute();
                        }
                    }
                }

            });
        }
        
        /**
         * Same lookup as PostTopicAdapter.updateItem, applied to mTopics and this adapter.
         */
        public void updateItem(String item, ViewHolder holder) {
            
            if(mTopics.size() > 0) {
                for (int c=0; c<mTopics.size(); c++){
                    if(mTopics.get(c).equals(item)) {
                        mTopics.set(c, item);
                        mTopicAdapter.updateHolder(c, holder, item);
                        mTopicAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
        
        /**
         * Rebinds the row whose holder recorded this position, scanning mListView's children.
         * Nothing happens if mTopics is shorter than position + 1.
         */
        public void refreshItem(int position) {
            
            if(mTopics.size() > position) {
                int i = mListView.getChildCount();
                while(--i >= 0) {
                    View v = mListView.getChildAt(i);
                    if (v != null) {
                        ViewHolder holder = (ViewHolder)v.getTag();
                        if(holder.position == position) {
                            mTopicAdapter.updateHolder(position, holder, mTopics.get(position));
                            mTopicAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }            
            }
        }
        
        
        class ViewHolder {
            public TextView txtName;
            public RelativeLayout layTouchBody;
            
            public int position;
            
            public ViewHolder(View v) {
            	txtName = (TextView)v.findViewById(R.id.name);
            	layTouchBody = (RelativeLayout)v.findViewById(R.id.touch_body);
            }
        }
        
        /**
         * AutoCompleteTextView needs a Filterable adapter. This filter does no matching: it points
         * mItems at mTopics and reports that list's size, so the dropdown shows whatever
         * TopicFetcher last loaded.
         */
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint){
                   FilterResults filterResults = new FilterResults();
                    if (constraint != null) {
                        mItems = mTopics;
                        filterResults.values = mItems;
                        filterResults.count = mItems.size();
                    }
                    return filterResults;
                }
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results){
                    // With at least one suggestion the data set is refreshed. Otherwise it is
                    // invalidated.
                    if(results != null && results.count > 0){
                        notifyDataSetChanged();
                    }
                    else{
                        notifyDataSetInvalidated();
                    }
                }
            };
       }
        
    }

    // Insert a New Topic by Fetching Results
    class AddPostTopic extends AsyncTask<String, String, Void> {

        /**
         * Posts one topic to the server for mPostId. The result is applied to the list only in
         * onPostExecute.
         */
        InputStream is = null;
        String result = "";

        private String mApiBase;
        private String mTopic;

        public AddPostTopic(String base, String topic) {
            mApiBase = base;
            mTopic = topic;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Clears the input box before the request starts, so the same text cannot be submitted
            // again while this request runs.
            if(isAdded()) {
                txtTopic.setText("");
                mProgressBar.setVisibility(View.VISIBLE);
            }
		}

        @Override
        protected Void doInBackground(String... arg0) {

            // Builds base + account name + "/" + password + "/posts/" + post id + "/topics/add/" +
            // topic. URLEncoder turns the topic "new york" into "new+york".
            String url_query = mApiBase + mAccountId + "/" + mAccountPass + "/posts/" + mPostId + "/topics/add/";

            try {
                url_query = url_query + URLEncoder.encode(mTopic, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Marking the task cancelled makes AsyncTask skip onPostExecute, so no list change
                // or error dialog follows.
                cancel(true);
            }


            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url_query);

            try {
                Log.e(TAG, "Add Topic " + mTopic);

                // The whole response body is read line by line into result. An IOException leaves
                // result as "", which onPostExecute treats as a failure.
                HttpResponse httpResponse = httpClient.execute(httpGet);

                if (httpResponse != null) {
                    InputStream is = httpResponse.getEntity().getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sBuilder = new StringBuilder();

                    String line = null;
                    try {
                        while ((line = reader.readLine()) != null) {
                            sBuilder.append(line + "\n");
                        }
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    finally {
                        try {
                            is.close();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    result = sBuilder.toString();

                    Log.e(TAG, "Server Response " + result);
                }
            } 
            catch (IOException e) {
                Log.e(TAG, "Server Error " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if(isAdded()) {
    			// Any body containing the substring "success" counts as accepted. The topic is
    			// then added locally, with addPostTopic's duplicate check.
    			if(this.result.contains("success")) {
    	            addPostTopic(mTopic);
    			}
                else {
                    showGenericError();
                }
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    // Remove a Topic by Fetching Results
    class RemovePostTopic extends AsyncTask<String, String, Void> {

        /**
         * Mirror of AddPostTopic for removal. Its request uses the same URL shape ending in
         * "/topics/remove/" plus the encoded topic.
         */
        InputStream is = null;
        String result = "";

        private String mApiBase;
        private String mTopic;

        public RemovePostTopic(String base, String topic) {
            mApiBase = base;
            mTopic = topic;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            if(isAdded()) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
		}

        @Override
        protected Void doInBackground(String... arg0) {

            // For example, base + "name/pass/posts/<id>/topics/remove/new+york" for the topic "new
            // york".
            String url_query = mApiBase + mAccountId + "/" + mAccountPass + "/posts/" + mPostId + "/topics/remove/";

            try {
                url_query = url_query + URLEncoder.encode(mTopic, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                cancel(true);
            }

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url_query);

            try {
                Log.e(TAG, "Remove Topic " + mTopic);

                HttpResponse httpResponse = httpClient.execute(httpGet);

                if (httpResponse != null) {
                    InputStream is = httpResponse.getEntity().getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sBuilder = new StringBuilder();

                    String line = null;
                    try {
                        while ((line = reader.readLine()) != null) {
                            sBuilder.append(line + "\n");
                        }
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    finally {
                        try {
                            is.close();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    result = sBuilder.toString();

                    Log.e(TAG, "Server Response " + result);
                }

            } catch (IOException e) {
                Log.e(TAG, "Server Error " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if(isAdded()) {
                // The topic leaves the local list only after a response containing "success". On
                // failure the error dialog appears, but the remove button hidden in updateHolder
                // stays hidden until the row is bound again.
                if(this.result.contains("success")) {
                    removePostTopic(mTopic);
                }
                else {
                    showGenericError();
                }
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    // Fetching the Topics of a Post page by page
	class PostTopicFetcher extends AsyncTask<Integer, String, Void> {

		InputStream is = null;
		String result = "";

		private String mApiBase;

		public PostTopicFetcher(String base) {
			mApiBase = base;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            
            if(isAdded()) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
		}

		@Override
		protected Void doInBackground(Integer... params) {

            // Page 1 starts a fresh list. onPostExecute clears it again before adding the parsed
            // entries.
            if(mCurrentPage == 1) {
                mPostTopics.clear();
            }

			String api_call = mApiBase + "posts/" + mPostId + "/topics";

            // For example, page 2 gives base + "posts/<id>/topics/p/2/i/10".
            api_call = api_call + "/p/" + mCurrentPage + "/i/" + mItemsPerPage;

			Log.e(TAG, "API Call  " + api_call);

			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(api_call);
			
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				// If the connection fails, is stays null. The read below then throws, is caught,
				// and result stays "".
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();
			} catch (Exception e) {
				Log.e(TAG, "Error in http connection " + e.toString());
			}

			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder sBuilder = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					sBuilder.append(line + "\n");
				}
				is.close();
				result = sBuilder.toString();
			} catch (Exception e) {
				Log.e(TAG, "Error converting result "+e.toString());
			}
			
			return null;
		}

		@Override

		protected void onPostExecute(Void v) {

            if(isAdded()) {
                try {

                    // Expects an object with a "topic" array whose entries are objects, each with
                    // a string "topic". Entries without that key are skipped. A "" or malformed
                    // body throws into the catch, which still ends the refresh indicator and hides
                    // the spinner.
                    if(mCurrentPage == 1) {
                        mPostTopics.clear();
                    }

                    JSONObject json = new JSONObject(result);
                    JSONArray dTopics = json.getJSONArray("topic");

                    int counter = 0;

                    if(dTopics != null) {
                        for (int i = 0; i < dTopics.length(); i++) {
                            JSONObject dTopic = dTopics.getJSONObject(i);

                            if(dTopic.has("topic")) {

                                String topic = dTopic.getString("topic");

                                if(topic != null) {
                                    mPostTopics.add(topic);
                                    counter++;
                                }
                            }
                        }
                    }

                    mPullListView.onRefreshComplete();

                    // counter counts the rows this page added, and the adapter is notified only
                    // when there were any.
                    if(counter > 0) {
                        mAdapter.notifyDataSetChanged();
                    }

                    mProgressBar.setVisibility(View.INVISIBLE);

                    // The placeholder is shown whenever the combined list is still empty after
                    // this page.
                    if(mPostTopics.size() == 0) {
                        layEmpty.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Error parsing data "+ e.toString());
                    mPullListView.onRefreshComplete();
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            }
		}
	}

    /**
     * Fetches up to 10 suggestions matching mKeyword. queryKeyword snapshots the keyword at start
     * so results can be checked for staleness later.
     */
    class TopicFetcher extends AsyncTask<Integer, String, Void> {

        InputStream is = null;
        String result = "";

        String queryKeyword = null;

        private String mApiBase;

        public TopicFetcher(String base) {
            mApiBase = base;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SuppressLint("NewApi")
        @Override
        protected Void doInBackground(Integer... params) {

            // Only a keyword longer than two characters is added, as "/k/" + encoded text. For
            // example, "abc" gives base + "topics/p/1/i/10/k/abc".
            String currentKeyword = "";

            String api_call = mApiBase + "topics";

            api_call = api_call + "/p/1/i/10";

            if(!mKeyword.equals("")) {
                currentKeyword = mKeyword;

                if(currentKeyword.length() > 2) {
                    queryKeyword = currentKeyword;

                    try {
                        api_call = api_call + "/k/" + URLEncoder.encode(queryKeyword, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                // An empty keyword marks the task cancelled. The request below still runs, but
                // onPostExecute will not.
                cancel(true);
            }

            if(queryKeyword != null) {
                // If the text changed after this task read it, the task is cancelled so its older
                // results are not delivered.
                if(!mKeyword.equals(queryKeyword)) {
                    cancel(true);
                }
            }
            else {
                cancel(true);
            }

            // Empties the current suggestions before the request runs.
            mTopics.clear();

            Log.e(TAG, "API Call  " + api_call);

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(api_call);

            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();
            } catch (Exception e) {
                Log.e(TAG, "Error in http connection " + e.toString());
            }

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sBuilder = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sBuilder.append(line + "\n");
                }
                is.close();

                result = sBuilder.toString();

                Log.e(TAG, "Result " + result);

            } catch (Exception e) {
                Log.e(TAG, "Error converting result "+ e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

            if (isAdded()) {
                try {
                    if (queryKeyword != null) {
                        if (!mKeyword.equals(queryKeyword)) {
                            cancel(true);
                        }
                    } else {
                        cancel(true);
                    }

                    // Replaces the suggestions with the parsed array. org.json's getString throws
                    // when an entry lacks "topic", which stops the loop and leaves the entries
                    // added so far. The adapter is notified afterwards in every case, including
                    // after a parse error.
                    mTopics.clear();

                    JSONObject json = new JSONObject(result);
                    JSONArray dTopics = json.getJSONArray("topic");

                    for (int i = 0; i < dTopics.length(); i++) {
                        JSONObject dTopic = dTopics.getJSONObject(i);

                        String topic = dTopic.getString("topic");

                        if (topic != null) {
                            mTopics.add(topic);
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Error parsing data " + e.toString());
                }

                mTopicAdapter.notifyDataSetChanged();
            }
        }
    }
}
