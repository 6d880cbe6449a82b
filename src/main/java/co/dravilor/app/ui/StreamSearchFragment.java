/*
 * A dialog for editing a stream search: a keyword plus an optional author picked from an
 * autocomplete list of contacts. onCreateView reads preset values from the arguments, loads the
 * first account of the sync type and its password, and adds a text watcher. On each edit the
 * watcher clears the shared mContacts list and starts a MovyContactFetcher. That task downloads a
 * contact list off the UI thread, then parses it into mUsers and mContacts and deduplicates it. A
 * tapped row becomes the selected author, and OK copies keyword and author into the current
 * StreamListFragment before calling applyFilter.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.dravilor.app.Contact;
import co.dravilor.app.ContactFetcher;
import co.dravilor.app.R;
import co.dravilor.app.User;
import co.dravilor.app.widget.CircleImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.BufferedReader;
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

/**
 * Every view field below is filled in onCreateView, so the methods that touch views rely on it
 * having run first.
 */
public class StreamSearchFragment extends DialogFragment {

	
	private static final String TAG = "StreamSearchFragment";

	
	/**
	 * Static, so the value set by the latest onCreateView is shared by all instances, and the
	 * fetch task reads it when building the URL.
	 */
	public static String mAccountId;
	
	private Account mAccount;
	
	private String mStreamKeyword;

	/**
	 * Read from AccountManager in onCreateView and placed as a path segment of each contact
	 * request URL; it stays unset when no account of the type exists.
	 */
	private String mAccountPass;
	
	/**
	 * Holds the typed contact text only when it is longer than two characters and is empty
	 * otherwise; the fetch task adds it as the /k/ segment under the same test.
	 */
	public String mContactKeyword = "";

	/**
	 * An empty user id means no author is chosen, which search and the view setup test for.
	 */
	private Contact mStreamAuthor;
	
	/**
	 * The adapter holds this same list object, so clearing or filling it here changes what the
	 * dropdown lists after notifyDataSetChanged.
	 */
	public ArrayList<Contact> mContacts;
	
	private ContactAdapter mContactAdapter;

	/**
	 * Gets each user parsed from a response and is not cleared between searches, so getUser can
	 * match rows against users from earlier results too.
	 */
	public ArrayList<User> mUsers;
		
	
	private EditText txtKeyword;
	
	private AutoCompleteTextView txtContact;
	
	private RelativeLayout laySelectedContact;	
	
	private CircleImageView imgAuthorAvatar;
	
	private TextView txtAuthorName;
	
	private ImageView btnRemove, btnCancel, btnOk;
	
	private DisplayImageOptions mAvatarDisplayOptions;
	
	protected ImageLoader mImageLoader = ImageLoader.getInstance();
	
	
	/**
	 * The running fetch is kept so the next keystroke can cancel it before starting another.
	 */
	public MovyContactFetcher mMovyFetcherTask = null;	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Starting from empty strings and an empty avatar means the later equals("") checks do not
		// meet null fields when no arguments are given.
		mStreamAuthor = new Contact();
		mStreamAuthor.user = "";
		mStreamAuthor.name = "";
		mStreamAuthor.vanity = "";
		mStreamAuthor.profile = new User();
		mStreamAuthor.profile.setAvatar("");
		
		if(getArguments() != null) {
			if(getArguments().getString("keyword") != null) mStreamKeyword = getArguments().getString("keyword");
			// Name, vanity and avatar are read only when author_id is present, since the author
			// counts as selected only through its user id.
			if(getArguments().getString("author_id") != null) {
				mStreamAuthor.user = getArguments().getString("author_id");
				if(getArguments().getString("author_name") != null) mStreamAuthor.name = getArguments().getString("author_name");
				if(getArguments().getString("author_vanity") != null) mStreamAuthor.vanity = getArguments().getString("author_vanity");
				if(getArguments().getString("author_avatar") != null) mStreamAuthor.profile.setAvatar(getArguments().getString("author_avatar"));
			}
		}
		
    	// requestFeature has to run before the dialog's content is set, which is why it comes
    	// before the view is returned.
    	getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    	
    	// check for Movy account first
        if(AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync").length > 0) {
        	// When several accounts of this type exist, only the first is used.
        	mAccount = AccountManager.get(getActivity()).getAccountsByType("co.dravilor.app.sync")[0];
        	mAccountId = mAccount.name;
        	mAccountPass = AccountManager.get(getActivity()).getPassword(mAccount);
        }	
        
        // Built before showSelectedContact below, which passes mAvatarDisplayOptions to the
        // loader.
        initImageLoader();
        
		View v = inflater.inflate(R.layout.fragment_stream_search, container);
		
		mUsers = new ArrayList<User>();
		mContacts = new ArrayList<Contact>();
		
		mContactAdapter = new ContactAdapter(getActivity(), mContacts);

		txtKeyword = (EditText)v.findViewById(R.id.keyword);
		
		txtContact = (AutoCompleteTextView)v.findViewById(R.id.contact);
		laySelectedContact = (RelativeLayout)v.findViewById(R.id.selected_contact);
		imgAuthorAvatar = (CircleImageView)v.findViewById(R.id.avatar);
		txtAuthorName = (TextView)v.findViewById(R.id.name);
		btnRemove = (ImageView)v.findViewById(R.id.remove);
		
		btnCancel = (ImageView)v.findViewById(R.id.cancel);
		btnOk = (ImageView)v.findViewById(R.id.ok);
		
		if(mStreamKeyword != null) txtKeyword.setText(mStreamKeyword);
		// Restores an author passed in the arguments.
		if(!mStreamAuthor.user.equals("")) showSelectedContact();
		
		txtContact.setAdapter(mContactAdapter);
		
		txtContact.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				
				// Three or more characters become the search keyword, and shorter text clears it.
				// Both branches empty the list and restart the fetch, so typing "ab" still sends a
				// request, just without a /k/ segment.
				if(s.toString().length() > 2) {
					
					mContactKeyword = s.toString();
					
					mContacts.clear();				
					mContactAdapter.notifyDataSetChanged();

					// Cancelling the older task keeps a slower response from replacing this
					// keyword's results, because AsyncTask does not call onPostExecute for a
					// cancelled task.
					if(mMovyFetcherTask != null) mMovyFetcherTask.cancel(true);
					mMovyFetcherTask = new MovyContactFetcher(getActivity().getString(R.string.api5_base));
					mMovyFetcherTask.execute();

				} else {
					
					mContactKeyword = "";
					
					mContacts.clear();				
					mContactAdapter.notifyDataSetChanged();
				
					if(mMovyFetcherTask != null) mMovyFetcherTask.cancel(true);
					mMovyFetcherTask = new MovyContactFetcher(getActivity().getString(R.string.api5_base));
					mMovyFetcherTask.execute();
					
				}
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
		    
		});
		
		
		btnRemove.setOnClickListener(new View.OnClickListener() {

	         @Override
	         public void onClick(View v) {
	        	 hideSelectedContact();
	         }
	         
		});
		
		
		btnCancel.setOnClickListener(new View.OnClickListener() {

	         @Override
	         public void onClick(View v) {
	        	 dismiss();
	         }
	         
		});
		
		btnOk.setOnClickListener(new View.OnClickListener() {

	         @Override
	         public void onClick(View v) {
	        	 search();
	         }
	         
		});

		return v;
		
	}
	
	
	@Override
	public void onResume() {

		super.onResume();

	}

	@Override
	public void onPause() {
		
		super.onPause();
		
		// System.gc only requests a collection; nothing here depends on it happening.
		System.gc();
		
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();
		
		System.gc();
		
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

	}
	
	
    private void initImageLoader() {
		
		// Avatars show the default picture while loading or for an empty URI and an error picture
		// on failure. They fade in over 300 ms and are cached in memory and on disk.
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
	 * Only user is set on the new Contact, and that empty user id is what search checks to treat
	 * the author as cleared.
	 */
	public void hideSelectedContact() {
		
		// INVISIBLE rather than GONE keeps the panel's space in the layout.
		laySelectedContact.setVisibility(View.INVISIBLE);
		mStreamAuthor = new Contact();
		mStreamAuthor.user = "";
		
	}
	
	
	public void showSelectedContact() {
		
		laySelectedContact.setVisibility(View.VISIBLE);
		
		// An empty name or avatar leaves the views showing whatever they held before.
		if(!mStreamAuthor.name.equals("")) txtAuthorName.setText(mStreamAuthor.name);
		if(!mStreamAuthor.profile.getAvatar().equals("")) {
			mImageLoader.displayImage(mStreamAuthor.profile.getAvatar(), imgAuthorAvatar, mAvatarDisplayOptions);
		}
		
	}
	
	
	/**
	 * Contacts with an empty user id are ignored. For the rest, clearing the text fires the
	 * watcher, which empties the list and starts a fetch without a keyword.
	 */
	public void selectContact(Contact contact) {
	
		if(!contact.user.equals("")) {
			txtContact.setText("");
			mStreamAuthor = contact;
			showSelectedContact();
		}
		
	}
	
	
	public void search() {
		
		if(isAdded()) {

			// Compares the simple class name instead of using instanceof; for any other current
			// fragment the dialog just closes with nothing applied.
			if(((MainActivity)getActivity()).mCurrentFragment.getClass().getSimpleName().equals("StreamListFragment")) {
				
				((StreamListFragment)((MainActivity)getActivity()).mCurrentFragment).mKeyword = txtKeyword.getText().toString().trim();
				// Without a selected author the list fragment's author fields are reset to empty
				// strings, so an earlier author filter does not carry over.
				if(!mStreamAuthor.user.equals("")) {
					((StreamListFragment)((MainActivity)getActivity()).mCurrentFragment).mUserId = mStreamAuthor.user;
					((StreamListFragment)((MainActivity)getActivity()).mCurrentFragment).mUserName = mStreamAuthor.name;
					((StreamListFragment)((MainActivity)getActivity()).mCurrentFragment).mVanity = mStreamAuthor.vanity;
					((StreamListFragment)((MainActivity)getActivity()).mCurrentFragment).mUserAvatar = mStreamAuthor.profile.getAvatar();
				} else {
					((StreamListFragment)((MainActivity)getActivity()).mCurrentFragment).mUserId = "";
					((StreamListFragment)((MainActivity)getActivity()).mCurrentFragment).mUserName = "";
					((StreamListFragment)((MainActivity)getActivity()).mCurrentFragment).mVanity = "";
					((StreamListFragment)((MainActivity)getActivity()).mCurrentFragment).mUserAvatar = "";
				}
				
				((StreamListFragment)((MainActivity)getActivity()).mCurrentFragment).applyFilter();
				
				dismiss();
				
			} else {
				
				dismiss();
				
			}
			
		}
		
	}
	
	
	/**
	 * Feeds the AutoCompleteTextView. mItems is the fragment's mContacts list, and the filter does
	 * no matching of its own because the server request already carries the keyword.
	 */
	public class ContactAdapter extends BaseAdapter implements Filterable {
		
		public ArrayList<Contact> mItems = new ArrayList<Contact>();
		
		private LayoutInflater mLayoutInflater = null;
		
		private final Context mContext;
	    
		public ContactAdapter(Context context, ArrayList<Contact> items) {
			
			this.mContext = context;
			this.mItems = items;
			this.mLayoutInflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		}
		
		@Override
	    public int getCount() {
			return mItems.size();
		}
	        
	    @Override
	    public Object getItem(int index) {
			return mItems.get(index);
		}

	    @Override
	    public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable across list changes.
			return position;
		}	
		
		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			
			ViewHolder holder;
			
			// A new row view gets a ViewHolder stored as its tag, and a recycled view reuses it to
			// skip the findViewById lookups.
			if(v == null) {
				
				v = mLayoutInflater.inflate(R.layout.item_result_contact, null);
				
				holder = new ViewHolder(v);
				
				v.setTag(holder);
					
			} else {
			
				holder = (ViewHolder)v.getTag();
					
			}
			
			// isAdded guards the getActivity calls that updateHolder makes.
			if(isAdded() && this.getCount() > 0) {
			
				final Contact item = (Contact)getItem(position);
					
				updateHolder(position, holder , item);
			
			}
			
			return v;
			
		}
		
		
		/**
		 * The avatar comes from a matching server user first, then the contact's photo, then the
		 * default drawable. The name prefers the user's name and falls back to vanity. The
		 * description is set last, with a number overriding an email.
		 */
		public void updateHolder(int position, ViewHolder holder , final Contact item) {
			
			User user = getUser(item.user);
			
			holder.position = position;
			
			if(user != null) {

				if(!user.getAvatar().equals("")) {
					// The tag records the URL this recycled view last loaded, so an unchanged
					// avatar is not reloaded while a row reused for another contact is.
					String avatarTag = (String) holder.imgAvatar.getTag();
					if (avatarTag == null || !avatarTag.equals(user.getAvatar())) {
				    	mImageLoader.displayImage(user.getAvatar(), holder.imgAvatar, mAvatarDisplayOptions);
					}
					holder.imgAvatar.setTag(user.getAvatar());
				} else if (item.photo != null) {
					String avatarTag = (String) holder.imgAvatar.getTag();
					if (avatarTag == null || !avatarTag.equals(item.photo)) {
						mImageLoader.displayImage(item.photo, holder.imgAvatar, mAvatarDisplayOptions);
					}
					holder.imgAvatar.setTag(item.photo);
				} else {
					holder.imgAvatar.setImageResource(R.drawable.im_default_avatar);
				}
				
			} else if (item.photo != null) {
				
				String avatarTag = (String) holder.imgAvatar.getTag();
				if (avatarTag == null || !avatarTag.equals(item.photo)) {
					mImageLoader.displayImage(item.photo, holder.imgAvatar, mAvatarDisplayOptions);
				}
				holder.imgAvatar.setTag(item.photo);
			
			} else {
			
				holder.imgAvatar.setImageResource(R.drawable.im_default_avatar);
			
			}
			
			
			if(user != null) {
			
				if(!user.getName().equals("")) holder.txtName.setText(user.getName());
				else holder.txtName.setText(user.getVanity());
			
			} else {
				
				holder.txtName.setText(item.name);
				
			}
			
			
			if(user != null) {
				
				holder.txtDescription.setText(user.getVanity());
				
			} else {
				
			// A contact with no server user and no emails yet has its emails fetched into item
			// through ContactFetcher.
			if(item.emails.isEmpty()) {

				ContactFetcher contactFetcher = new ContactFetcher(getActivity());
				contactFetcher.fetchContactEmails(item);
				
			}
			
			}
			
			// The first email becomes the description, but a non-empty first number set below
			// replaces it, so a contact with both shows the number.
			if(!item.emails.isEmpty()) {
				
				if(item.emails.get(0) != null) {
				
					if(!item.emails.get(0).address.equals("")) {
						holder.txtDescription.setText(item.emails.get(0).address);
					}
					
				}

			} else {
				
				if(user == null) {
					
					if(item.numbers.isEmpty()) {
						
						ContactFetcher contactFetcher = new ContactFetcher(getActivity());
						contactFetcher.fetchContactNumbers(item);
						
					}
					
				}
				
			}
			
			if(!item.numbers.isEmpty()) {
				
				if(item.numbers.get(0) != null) {
				
					if(!item.numbers.get(0).number.equals("")) {
						holder.txtDescription.setText(item.numbers.get(0).number);
					}
					
				}
				
			} else {
				
				// Text is cleared only for a contact with no server user, no emails and no
				// numbers, so a recycled view does not keep another row's description.
				if(user == null) {
					
					if(item.emails.isEmpty()) {
						
						holder.txtDescription.setText("");
						
					}
					
				}
				
			}

			
			// Each bind replaces the listener so it captures this row's item.
			holder.layTouchBody.setOnClickListener(new View.OnClickListener() {

		         @Override
		         public void onClick(View v) {
		        	 
		        	 selectContact(item);
		        	 
		         }
		         
			});
			
		}
		
		
	    /**
	     * Finds the first contact with the same id, replaces it in mContacts, redraws the given
	     * holder and refreshes the list.
	     */
	    public void updateItem(final Contact item, ViewHolder holder) {
	    	
	    	if(mContacts.size() > 0) {	
	    
	    		for(int i = 0; i < mContacts.size(); i++) {
	    			
	    			if(mContacts.get(i).id.equals(item.id)) {
	    				
	    				mContacts.set(i, item);
	    				mContactAdapter.updateHolder(i, holder,  item);
	    				
						mContactAdapter.notifyDataSetChanged();
	                  
						break;
						
	                }
	    		
	    		}
	    	
	    	}
	    	
	    }
		
		
		@Override
		public Filter getFilter() {
			
			// AutoCompleteTextView runs performFiltering off the UI thread and publishResults on
			// it. Here filtering only points mItems back at mContacts, and an empty result
			// invalidates the dropdown so that it hides.
			Filter filter = new Filter() {

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					if (results != null && results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}

				@Override
				protected Filter.FilterResults performFiltering(CharSequence constraint) {
					Filter.FilterResults filterResults = new Filter.FilterResults();
					// A null constraint leaves count at 0, which makes publishResults invalidate
					// the list.
					if (constraint != null) {
						mItems = mContacts;
						filterResults.values = mItems;
						filterResults.count = mItems.size();
					}
					return filterResults;
				}
			};
			
			return filter;
			
		}
		
	    
	    class ViewHolder {
	    	
	    	public RelativeLayout layTouchBody;
	    	public ImageView imgAvatar, imgSource;
	    	public TextView txtName;
	    	public TextView txtDescription;
	    	public String contactId;
	    	public int position;

	    	public ViewHolder(View v) {

	    		imgAvatar = (ImageView)v.findViewById(R.id.avatar);
	    		imgSource = (ImageView)v.findViewById(R.id.source);
	    		txtName = (TextView)v.findViewById(R.id.user_name);
	    		txtDescription = (TextView)v.findViewById(R.id.user_description);
	    		layTouchBody = (RelativeLayout)v.findViewById(R.id.touch_body);

	    	}
	    	
	    }
	    
		
	}
	
	
	/**
	 * A linear scan by id that returns the first match, or null when none; if mUsers holds the
	 * same id twice, the oldest entry wins.
	 */
	private User getUser(String id) {
		
		for(int i = 0; i < mUsers.size();i++) {
			
			if(mUsers.get(i).getId().equals(id)) {
				
				return mUsers.get(i);
				
			}
			
		}
		
		return null;
		
	}
	
	
	/**
	 * Compares every pair of non-null contacts at different indexes and removes the one at j when
	 * their ids match. Both loops reread the size on each pass, so the removals shrink the ranges
	 * as they happen.
	 */
	private void removeDupes() {
		
		
		for (int i = 0; i < mContacts.size(); i++) {
            
			Contact c1 = mContacts.get(i);
            
			if(c1 != null) {
                
				for (int j = 0; j < mContacts.size(); j++) {
                    
					Contact c2 = mContacts.get(j);
                    if(c2 != null) {
                    	
                    	if(i != j) {
                        
                    		
                    		if(c1.id != null && c2.id != null) {
                    			
                    			if(c1.id.equals(c2.id)) {
                    				
                            		mContacts.remove(j);
                            		
                    			}
                    			
                    		}
                    		
                    		// Contacts also count as duplicates when their profiles carry the same
                    		// id.
                    		if(c1.profile != null && c2.profile != null) {
                    				
                            	if(c1.profile.getId().equals(c2.profile.getId())) {
                            		
                            		mContacts.remove(j);
                            		
                            	}
                    			
                    		}
                    		
                    	}
                   
                    }
                    
                }
                
			}
            
        }
				
	}
	
	
	/**
	 * Does nothing for an empty list; otherwise it deduplicates and then redraws the dropdown.
	 */
	private void mergeResults() {
		
		if(mContacts.size() > 0) {

			removeDupes();
			mContactAdapter.notifyDataSetChanged();

		}
		
		
	}	
	
	
	/**
	 * The AsyncTask parameters are unused. doInBackground only downloads into result, and parsing
	 * happens in onPostExecute on the UI thread, where mContacts and the views can be touched.
	 */
	class MovyContactFetcher extends AsyncTask<Integer, String, Void> {
		
		InputStream is = null;
		String result = "";
		String queryKeyword = null;
		
		String mApiBase = "";
		
		public MovyContactFetcher(String base) {
		
			super();
			
			mApiBase = base;
			
		}
		
		@Override
		protected void onPreExecute() {

			super.onPreExecute();

		}

		
		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Integer... params) {

			// query contact list on Movy server

			String apiCall = "";

			// Always asks for page 1 with 10 items; for example, with account a and keyword anna
			// the path after the base is a/<password>/contacts/p/1/i/10/k/anna.
			apiCall = mApiBase + mAccountId + "/" + mAccountPass + "/contacts"
					+ "/p/1" + "/i/10";
			
			
			// set keyword
			if(!mContactKeyword.equals("") && mContactKeyword.length() > 2) {
				
				queryKeyword = mContactKeyword;
				
				try {
					
					// URL encoding turns "anna smith" into "anna+smith".
					apiCall += "/k/" + URLEncoder.encode(queryKeyword,"utf-8");
					
				} catch (UnsupportedEncodingException e1) {
					
					e1.printStackTrace();
					
				}
				
			}
			
			
			if (!isCancelled()) mContacts.clear(); // a cancelled search must not empty the newer one's results
			
	        // the account password is part of the URL, so it is masked in the log
	        Log.e(TAG, "API Call  " + apiCall.replace("/" + mAccountPass + "/", "/***/"));
			
			
			// http get
			
			HttpClient httpClient = new DefaultHttpClient();
			
			HttpGet httpGet = new HttpGet(apiCall);
			
			try {
				
				// If the request throws, is stays null, and the read below then fails into its own
				// catch, which leaves result empty.
				HttpResponse httpResponse = httpClient.execute(httpGet);
				
				HttpEntity httpEntity = httpResponse.getEntity();
				
				is = httpEntity.getContent();

			} catch (Exception e) {
			
		        Log.e(TAG, "Error in http connection "+e.toString());
			
			}

			
			// convert response to string
			
			try {
				
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				
				StringBuilder sb = new StringBuilder();
				
				String line = null;
				
				while ((line = br.readLine()) != null) {
				
					// A newline is appended to every line, which the JSON parser ignores.
					sb.append(line + "\n");
				
				}
			
				is.close();
				
				result =sb.toString();
	
			} catch(Exception e) {
			
				Log.e(TAG, "Error converting result "+e.toString());
			
			}
		
			
			return null;
    
		}

		
		@Override
		protected void onPostExecute(Void v) {
			
			// Skips parsing once the fragment is detached, since getActivity is used below.
			if(isAdded()) {
			
				// parse json data

				try{

					// Cleared again on the UI thread, so the list holds only this response.
					mContacts.clear();
					Log.e(TAG, "mContacts.clear");
					
					JSONObject jsonResponse = new JSONObject(result);
					
					// Expects a top-level object with a "contact" array; an empty or different
					// body throws and lands in the catch.
					JSONArray json = jsonResponse.getJSONArray("contact");
		
			        String dID, dName, dFirstName, dLastName, dEmail, dAvatar, dVanity, dFollowing;
			        User user = new User();
			        Contact contact = new Contact();

			        for(int i=0;i<json.length();i++) {
			    
			        	 JSONObject jsonData = json.getJSONObject(i);
			    
			        	 dID = jsonData.getString("id");
			    
			        	 dName = jsonData.getString("name");
			    
			        	 dFirstName = jsonData.getString("firstname");
			    
			        	 dLastName = jsonData.getString("lastname");
			    
			        	 dEmail = jsonData.getString("email");
			    
			        	 // The avatar path gets the prefix from R.string.prefix_http before use.
			        	 dAvatar = getActivity().getString(R.string.prefix_http) + jsonData.getString("avatar");
			    
			        	 dVanity = jsonData.getString("vanity");

			        	 dFollowing = jsonData.getString("following");
			    
			        	 user = new User();
			    
			        	 user.setId(dID);
			    
			        	 // org.json's getString returns the text "null" for JSON nulls, so those
			        	 // fields are left unset.
			        	 if(!dName.equals("null")) user.setName(dName);
			    
			        	 if(!dFirstName.equals("null")) user.setFirstName(dFirstName);
			    
			        	 if(!dLastName.equals("null")) user.setLastName(dLastName);
			    
			        	 if(!dEmail.equals("null")) user.setEmail(dEmail);
			    
			        	 // An avatar equal to the prefixed default path is not stored, so the row
			        	 // falls back to the contact photo or the default drawable.
			        	 if(!dAvatar.equals(getActivity().getString(R.string.prefix_http) + getActivity().getString(R.string.default_avatar))) user.setAvatar(dAvatar);
			    
			        	 user.setVanity(dVanity);
			        	 user.setFollowing(dFollowing);
			    
			        	 mUsers.add(user);
			        	 
			        	 contact = new Contact();
			        	 contact.name = user.getName();
			        	 contact.user = user.getId();
			        	 contact.profile = user;
			        	
			        	 mContacts.add(contact);
			        	
			        }
		
			        
		        
			        
				} catch(Exception e) {

					Log.e(TAG, "Error parsing data " + e.toString());

				}

				// Also runs after a parse error and deduplicates whatever was added before the
				// failure.
				mergeResults();
			
			}
			
		}

	}

	
	/**
	 * Shows a single OK button, and the dialog closes without any action.
	 */
	public void showGenericError() {
		
	    new AlertDialog.Builder(getActivity())
	    .setTitle(R.string.register_alert_error_title)
	    .setMessage(R.string.register_alert_error_message)
	    .setNeutralButton(R.string.ok, null).show();
		
	}
	
	
	public int dpToPx(int dp) {
		
	    DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
	    // Uses xdpi, the physical horizontal density, divided by 160; for example 10 dp on a 320
	    // xdpi screen gives round(10 × 2.0) = 20 px.
	    return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	    
	}
	
	
}
