/*
 * Builds a modal list of actions for a post or a repost, chosen by the "type" argument and a set
 * of boolean arguments, and sends each tapped action to another dialog, an email chooser or the
 * hosting screen. onCreateView copies the arguments into public fields, fills mDialogOptions in a
 * fixed order, and gives that same list to the inner adapter. The adapter binds each row and
 * attaches a click handler, which reads the same fields again to pick the action and then
 * dismisses the dialog. The scroll and refresh callbacks are wired but empty, and onDestroyView
 * detaches background drawables and drops the list view and adapter.
 */
package co.dravilor.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.dravilor.app.DialogOption;
import co.dravilor.app.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

/**
 * Registers itself as the inner list's scroll listener and as the pull view's refresh listener,
 * though both callbacks do nothing.
 */
public class DialogOptionsFragment extends DialogFragment implements AbsListView.OnScrollListener, PullToRefreshBase.OnRefreshListener<ListView> {
	
	private final static String TAG = "DialogOptionsFragment";
	
	public Activity mActivity;
	/**
	 * Starts as an empty string so that the "post" and "repost" checks here and in the click
	 * handler both fail when no arguments bundle is supplied.
	 */
	public String mType = "";
	private PullToRefreshListView mPullListView;
	private ListView mListView;
	private DialogOptionsAdapter mAdapter;

	/**
	 * The adapter's mItems points at this same list object, so rows added here appear once
	 * notifyDataSetChanged runs.
	 */
	public ArrayList<DialogOption> mDialogOptions;
	
	public String mPostId;
	/**
	 * Read only for the "post" type; when it is non-null, the participants row opens the hub
	 * contacts dialog instead of the post contacts dialog.
	 */
	public String mHubId;

	public boolean mPostOwner;
	public boolean mPostSynopsis;
	public boolean mPostTranscript;
	public boolean mPostTopics;
	public boolean mPostParticipants;
	public boolean mPostReport;
	public boolean mPostDelete;
	public boolean mPostLeave;

	public boolean mRepost;
	public boolean mRepostUndo;
	public boolean mRepostShare;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getArguments() != null) {
            mType = getArguments().getString("type");
            Log.e(TAG, "Dialog Options Type: " + mType);
            
            if (mType.equals("post")) {
                mPostId = getArguments().getString("id");
                mHubId = getArguments().getString("hub");

                // Every flag has an explicit default; for a post, only participants and report
                // default to true, so those two rows show unless the caller turns them off.
                mPostOwner = getArguments().getBoolean("owner", false);
                mPostSynopsis = getArguments().getBoolean("synopsis", false);
                mPostTranscript = getArguments().getBoolean("transcript", false);
                mPostTopics = getArguments().getBoolean("topics", false);
                mPostParticipants = getArguments().getBoolean("participants", true);
                mPostReport = getArguments().getBoolean("report", true);
                mPostDelete = getArguments().getBoolean("delete", false);
                mPostLeave = getArguments().getBoolean("leave", false);
                
            } else if (mType.equals("repost")) {
                mPostId = getArguments().getString("id");
                
                mPostOwner = getArguments().getBoolean("owner", false);
                mRepost = getArguments().getBoolean("repost", false);
                mRepostUndo = getArguments().getBoolean("undo", false);
                // Share is the only repost row that shows by default.
                mRepostShare = getArguments().getBoolean("share", true);
            }
        }
    	
    	// The window feature has to be requested before the dialog's content is installed, which
    	// is why it happens here and not in a later callback.
    	getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	
    	getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    	mActivity = this.getActivity();
    	
        View v = inflater.inflate(R.layout.fragment_dialog_options, container);
        
        mDialogOptions = new ArrayList<DialogOption>();
        mAdapter = new DialogOptionsAdapter(mActivity, mDialogOptions);
        
        // The pull view wraps a plain ListView; the adapter and scroll listener go on that inner
        // view, not on the wrapper.
        mPullListView = (PullToRefreshListView) v.findViewById(R.id.list);
        mListView = mPullListView.getRefreshableView();
        mListView.setAdapter(mAdapter);
        
		mListView.setOnScrollListener(this);

        mPullListView.setOnRefreshListener(this);
        // With pulling disabled, the empty onRefresh below is not expected to run.
        mPullListView.setPullToRefreshEnabled(false);
        
        mDialogOptions.clear();
    	// This first instance is never added; each enabled branch replaces it with a fresh object
    	// before adding.
    	DialogOption item = new DialogOption();

	    // Rows are added in the order of these checks, not the order of the arguments. For
	    // example, a post with synopsis set and the other flags left at their defaults yields
	    // synopsis, participants, report.
	    if (mType.equals("post")) {
	    	if (mPostSynopsis) {
	        	item = new DialogOption();
	        	item.code = "synopsis";
	        	item.icon = R.drawable.ic_synopsis_gray;
	        	item.name = mActivity.getString(R.string.post_options_synopsis);
	        	
	        	mDialogOptions.add(item);
	    	}
	    	if (mPostTranscript) {
	        	item = new DialogOption();
	        	item.code = "transcript";
	        	item.icon = R.drawable.ic_prompter_gray;
	        	item.name = mActivity.getString(R.string.post_options_transcript);
	        	
	        	mDialogOptions.add(item);
	    	}
	    	if (mPostTopics) {
	        	item = new DialogOption();
	        	item.code = "topics";
	        	item.icon = R.drawable.ic_topic_gray;
	        	item.name = mActivity.getString(R.string.post_options_topics);
	        	
	        	mDialogOptions.add(item);
	    	}
	    	if (mPostParticipants) {
	        	item = new DialogOption();
	        	item.code = "participants";
	        	item.icon = R.drawable.ic_people_gray;
	        	item.name = mActivity.getString(R.string.post_options_participants);
	        	
	        	mDialogOptions.add(item);
	    	}
	    	if (mPostReport) {
	        	item = new DialogOption();
	        	item.code = "report";
	        	item.icon = R.drawable.ic_flag_gray;
	        	item.name = mActivity.getString(R.string.post_options_report);
	        	
	        	mDialogOptions.add(item);
	    	}
	    	if (mPostDelete) {
	        	item = new DialogOption();
	        	item.code = "delete";
	        	item.icon = R.drawable.ic_delete_gray;
	        	item.name = mActivity.getString(R.string.post_options_delete);
	        	
	        	mDialogOptions.add(item);
	    	}
	    	if (mPostLeave) {
	        	item = new DialogOption();
	        	item.code = "leave";
	        	item.icon = R.drawable.ic_leave_gray;
	        	item.name = mActivity.getString(R.string.post_options_leave);
	        	
	        	mDialogOptions.add(item);
	    	}
	    	
	    } else if (mType.equals("repost")) {
	    	if (mRepost) {
	        	item = new DialogOption();
	        	item.code = "repost";
	        	item.icon = R.drawable.ic_redo_gray;
	        	item.name = mActivity.getString(R.string.repost_options_repost);
	        	
	        	mDialogOptions.add(item);
	    	}
	    	if (mRepostUndo) {
	        	item = new DialogOption();
	        	item.code = "undo";
	        	item.icon = R.drawable.ic_undo_gray;
	        	item.name = mActivity.getString(R.string.repost_options_undo);
	        	
	        	mDialogOptions.add(item);
	    	}
	    	if (mRepostShare) {
	        	item = new DialogOption();
	        	item.code = "share";
	        	item.icon = R.drawable.ic_share_gray;
	        	item.name = mActivity.getString(R.string.repost_options_share);
	        	
	        	mDialogOptions.add(item);
	    	}
	    }
    	
    	// Needed because the adapter was attached to the list before any rows were added.
    	mAdapter.notifyDataSetChanged();
        
        return v;
    }
    
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		System.gc();
	}
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // Must run before mListView is set to null, because it receives that reference.
        unbindDrawables(mListView);
        
        mListView = null;
        mAdapter = null;
        
        System.gc();
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Detaches background drawables from this view and, for ordinary view groups, from every
	 * descendant, then empties the group. AdapterView subclasses are skipped because they do not
	 * support removeAllViews. As a result, for the ListView passed in from onDestroyView, only the
	 * list's own background callback is cleared and its rows are not walked.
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
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
    }

	/**
	 * The stream list another host (ProfileActivity's posts tab) shows in its container, or null.
	 */
	private StreamListFragment hostStream() {
		// Looks in the activity's container slot, not in this dialog's views.
		Fragment f = mActivity.getFragmentManager().findFragmentById(R.id.container);
		return f instanceof StreamListFragment ? (StreamListFragment) f : null;
	}

	/**
	 * Scales by the horizontal physical dpi over the 160 dpi baseline, using float division. For
	 * example, an xdpi of 320 gives a factor of 2, so 8 dp becomes 16 px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = mActivity.getResources().getDisplayMetrics();
		return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * Inner class, so it reads the fragment's fields (mType, mPostId, mActivity) and can call
	 * isAdded and dismiss directly.
	 */
	public class DialogOptionsAdapter extends BaseAdapter {
		public ArrayList<DialogOption> mItems = new ArrayList<DialogOption>();
		private LayoutInflater mLayoutInflater = null;
		private final Context mContext;

		@SuppressWarnings("ResourceType")
		public DialogOptionsAdapter(Context context, ArrayList<DialogOption> items) {
			mContext = context;
			// Replaces the list created by the field initializer with the fragment's own list, so
			// both names refer to one collection.
			mItems = items;
			mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			// Position doubles as the id; there are no stable ids across changes to the list.
			return position;
		}
		
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			
			// A new row is inflated only when there is no recycled view; its ViewHolder is stored
			// in the tag so later reuse skips the findViewById lookups.
			if (convertView == null) {
			  v = mLayoutInflater.inflate(R.layout.item_dialog_option, null);
			  holder = new ViewHolder(v);
			  v.setTag(holder);
			} else {
			  holder = (ViewHolder) v.getTag();
			}
			
			// When the fragment is detached, the row is still returned but is left with whatever
			// content it last held.
			if (isAdded() && getCount() > 0) {
				final DialogOption item = (DialogOption) getItem(position);

				updateHolder(position, holder, item);
			}
			return v; 
		}
		
		public void updateHolder(int position, ViewHolder holder, final DialogOption item) {
			// Recorded so refreshItem can later find which visible row shows a given position.
			holder.position = position;
			
			if (isAdded()) {
				holder.imgIcon.setImageResource(item.icon);
				
				holder.txtName.setText(item.name);
				
				// A new listener is set on every bind, so a recycled row always acts on the item
				// it currently shows.
				holder.layTouchBody.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v) { 
							if (isAdded()) {
								// The action depends on both the dialog type and the row's code; a
								// code with no matching branch does nothing except dismiss.
								if (mType.equals("post")) {
							    	if (item.code.equals("synopsis")) {
										FragmentManager fm = mActivity.getFragmentManager();
										SynopsisFragment dialog = new SynopsisFragment();
										Bundle args = new Bundle();
										args.putString("id", mPostId);
										args.putBoolean("owner", mPostOwner);
										dialog.setArguments(args);
										dialog.show(fm, "post_synopsis");
							    	} else if (item.code.equals("transcript")) {
										FragmentManager fm = mActivity.getFragmentManager();
										PrompterFragment dialog = new PrompterFragment();
										Bundle args = new Bundle();
										args.putString("id", mPostId);
										args.putBoolean("owner", mPostOwner);
										dialog.setArguments(args);
										dialog.show(fm, "post_transcript");
							    	} else if (item.code.equals("topics")) {
										FragmentManager fm = mActivity.getFragmentManager();
										PostTopicsFragment dialog = new PostTopicsFragment();
										Bundle args = new Bundle();
										args.putString("id", mPostId);
										args.putBoolean("owner", mPostOwner);
										dialog.setArguments(args);
										dialog.show(fm, "post_topics");
							    	} else if (item.code.equals("participants")) {
										if (mHubId != null) {
											FragmentManager fm = getFragmentManager();
											HubContactsFragment dialog = new HubContactsFragment();
											Bundle args = new Bundle();
											args.putString("id", mHubId);
											dialog.setArguments(args);
											dialog.show(fm, "hub_contacts");
										} else {
											FragmentManager fm = mActivity.getFragmentManager();
											PostContactsFragment dialog = new PostContactsFragment();
											Bundle args = new Bundle();
											args.putString("id", mPostId);
											args.putBoolean("owner", mPostOwner);
											dialog.setArguments(args);
											dialog.show(fm, "post_contacts");
										}
							    	} else if (item.code.equals("report")) {

										// Sends an email-type share through a chooser, with the
										// app's address as recipient and the post id in the
										// subject prefix. For example, id "42" gives the subject
										// "[RPN42] " followed by the report subject string.
										Intent i = new Intent(Intent.ACTION_SEND);
									    i.setType("message/rfc822");
									    i.putExtra(Intent.EXTRA_EMAIL  , new String[]{getString(R.string.app_email)});
									    i.putExtra(Intent.EXTRA_SUBJECT, "[RPN" + mPostId + "] " + getString(R.string.report_post_subject));
									    i.putExtra(Intent.EXTRA_TEXT   , getString(R.string.report_post_message));
									    startActivity(Intent.createChooser(i, getString(R.string.report_post_dialog_title)));

							    	} else if (item.code.equals("delete")) {
										// The host is matched by its simple class name and then
										// cast, so a host whose simple name is neither of these
										// does nothing for this row.
										if (mActivity.getClass().getSimpleName().equals("MainActivity")) {

											if (((MainActivity) mActivity).mCurrentFragment.getClass().getSimpleName().equals("StreamListFragment")) {
											}
											
										} else if (mActivity.getClass().getSimpleName().equals("PostActivity")) {
											((PostActivity) mActivity).delete();
										}

							    	} else if (item.code.equals("leave")) {
										if (mActivity.getClass().getSimpleName().equals("MainActivity")) {

											if (((MainActivity) mActivity).mCurrentFragment.getClass().getSimpleName().equals("StreamListFragment")) {
											}
											
										} else if (mActivity.getClass().getSimpleName().equals("PostActivity")) {
											((PostActivity) mActivity).leave();
										}
							    	}
								} else if (mType.equals("repost")) {
							    	if (item.code.equals("repost")) {
										// Tries targets in order: the main screen's current
										// fragment if it is a StreamListFragment, then the post
										// screen, then a StreamListFragment in the activity's
										// container. If none matches, the tap only dismisses the
										// dialog.
										if (mActivity.getClass().getSimpleName().equals("MainActivity")) {

											if (((MainActivity) mActivity).mCurrentFragment.getClass().getSimpleName().equals("StreamListFragment")) {
												((StreamListFragment) ((MainActivity) mActivity).mCurrentFragment).repost(mPostId);
											}
											
										} else if (mActivity.getClass().getSimpleName().equals("PostActivity")) {
											((PostActivity) mActivity).repost();
										} else if (hostStream() != null) {
											hostStream().repost(mPostId);
										}

							    	} else if (item.code.equals("undo")) {
										// The confirmation outlives this dialog, because dismiss
										// runs right after show. Its Yes callback relies on
										// mActivity and mPostId, which onDestroyView does not
										// clear, and it routes through the same three targets as
										// the repost row.
										new AlertDialog.Builder(mActivity)
									    .setIcon(R.drawable.ic_warning_red)
									    .setTitle(R.string.dialog_undo_repost_title)
									    .setMessage(R.string.dialog_undo_repost_message)
									    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									        public void onClick(DialogInterface dialog, int which) {
												if (mActivity.getClass().getSimpleName().equals("MainActivity")) {

													if (((MainActivity) mActivity).mCurrentFragment.getClass().getSimpleName().equals("StreamListFragment")) {
														((StreamListFragment) ((MainActivity) mActivity).mCurrentFragment).repost(mPostId);
													}
													
												} else if (mActivity.getClass().getSimpleName().equals("PostActivity")) {
													((PostActivity) mActivity).repost();
												} else if (hostStream() != null) {
													hostStream().repost(mPostId);
												}
									        }
									     })
									    .setNegativeButton(R.string.no, null)
									    .show();

									    
							    	} else if (item.code.equals("share")) {
										if (mActivity.getClass().getSimpleName().equals("MainActivity")) {

											if (((MainActivity) mActivity).mCurrentFragment.getClass().getSimpleName().equals("StreamListFragment")) {
												((StreamListFragment) ((MainActivity) mActivity).mCurrentFragment).share(mPostId);
											}
											
										} else if (mActivity.getClass().getSimpleName().equals("PostActivity")) {
											((PostActivity) mActivity).share();
										} else if (hostStream() != null) {
											hostStream().share(mPostId);
										}
							    	}
								}
							}
							
							// Runs on every tap, including when the fragment is no longer added or
							// no branch matched.
							dismiss();
			            } 
			    });
			}
		}
		
		/**
		 * Replaces the first option whose code equals the given item's code and rebinds the
		 * supplied holder at that index. If no code matches, nothing changes.
		 */
		public void updateItem(DialogOption item, ViewHolder holder) {
			if (mDialogOptions.size() > 0) {
				for (int i = 0; i < mDialogOptions.size(); i++) { 
					if (mDialogOptions.get(i).code.equals(item.code)) {
						mDialogOptions.set(i, item);
						mAdapter.updateHolder(i, holder, item);
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
		
		/**
		 * Walks the visible child views from last to first and rebinds only the row whose holder
		 * recorded this position. Positions that are scrolled out of view, or beyond the list
		 * size, are ignored.
		 */
		public void refreshItem(int position) {
			if (mDialogOptions.size() > position) {
				for (int i = mListView.getChildCount(); --i >= 0;) {
					final View v = mListView.getChildAt(i);
					if (v != null) {
						final ViewHolder holder = (ViewHolder) v.getTag();
						if (holder.position == position) {
							mAdapter.updateHolder(position, holder, mDialogOptions.get(position));
							mAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}
		}

		/**
		 * Caches the row's icon, label and tap area so that binding a recycled row needs no
		 * lookups.
		 */
		class ViewHolder {
			public int position;
			
			public ImageView imgIcon;
			public TextView txtName;
		    public RelativeLayout layTouchBody;
		    
		    public ViewHolder(View v) {
		       imgIcon = (ImageView) v.findViewById(R.id.icon);
		       txtName = (TextView) v.findViewById(R.id.name);
		       layTouchBody = (RelativeLayout) v.findViewById(R.id.touch_body);
		    }
	    }
	}
}
