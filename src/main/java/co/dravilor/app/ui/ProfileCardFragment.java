/*
 * Shows a profile card dialog for one person, who is identified by a user id, email, contact id or
 * vanity passed in the arguments bundle, and offers actions on that person. onCreateView reads the
 * first sync account's name, password and status and binds the views. It then either starts
 * UserFetcher to load a remote profile, or loads an address-book contact, shows it and offers an
 * invite. Each background task builds a GET URL from the account credentials, reads the reply into
 * a string, parses the JSON into the shared mUser and calls populateUser. populateUser redraws the
 * text and avatar and picks which of the follow, following, edit and unblock buttons are visible.
 * The view fields and mUser are shared between the click handlers and the tasks, so a task may
 * only start after onCreateView has bound the views.
 */
package co.dravilor.app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import co.dravilor.app.Contact;
import co.dravilor.app.ContactFetcher;
import co.dravilor.app.R;
import co.dravilor.app.User;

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
 * getArguments() is read without a null check, so the fragment must be created with an arguments
 * bundle.
 */
public class ProfileCardFragment extends DialogFragment {

	private final static String TAG = "ProfileCardFragment";

	/**
	 * Static, so it is shared by every instance. It holds the account name, which populateUser
	 * compares with the loaded profile's email to recognise the user's own card.
	 */
	public static String mAccountId;
	private Account mAccount;
	private String mAccountPass;
	/**
	 * Only the value "confirmed" enables the message button's camera launch.
	 */
	private String mAccountStatus;
	/**
	 * Starts as a fresh User so populateContact can test its id before any fetch replaces it.
	 * UserFetcher swaps in a new instance, while FollowUser and UnblockUser change this one in
	 * place.
	 */
	public User mUser = new User();
	public Contact mContact;
	private ImageView imgAvatar;
	private ImageView btnAvatar;
	private TextView txtName;
	private TextView txtDescription;
	private ImageView imgLoading;
	private TextView btnMessage;
	private TextView btnFollow;
	private TextView btnFollowing;
	private TextView btnBlock;
	private TextView btnUnblock;
	private TextView btnInvite;
	private TextView btnEdit;
	private TextView btnProfile;
	private boolean mCameraSupported = false;
	private DisplayImageOptions mAvatarDisplayOptions;
	protected ImageLoader mImageLoader = ImageLoader.getInstance();

	/**
	 * These four hold the identifiers from the arguments. populateUser overwrites mUserId with the
	 * server's id once a profile is loaded.
	 */
	public String mUserId;
	public String mEmail;
	public String mContactId;
	public String mVanity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Must run before any displayImage call, because populateContact can run within this same
		// method and reads mAvatarDisplayOptions.
		initImageLoader();
		View v = inflater.inflate(R.layout.fragment_profile_card, container);

		// Only the first account of this type is used. With none, the account fields stay null:
		// UserFetcher then uses the "u/" path, and FollowUser and UnblockUser send no request.
		if (AccountManager.get(getActivity()).getAccountsByType(
				"co.dravilor.app.sync").length > 0) {
			mAccount = AccountManager.get(getActivity()).getAccountsByType(
					"co.dravilor.app.sync")[0];
			mAccountId = mAccount.name;
			mAccountPass = AccountManager.get(getActivity()).getPassword(
					mAccount);
			mAccountStatus = AccountManager.get(getActivity()).getUserData(
					mAccount, "status");
		}

		imgAvatar = (ImageView) v.findViewById(R.id.avatar);
		btnAvatar = (ImageView) v.findViewById(R.id.bt_avatar);
		txtName = (TextView) v.findViewById(R.id.user_name);
		txtDescription = (TextView) v.findViewById(R.id.user_description);
		imgLoading = (ImageView) v.findViewById(R.id.loading);
		btnFollow = (TextView) v.findViewById(R.id.follow);
		btnFollowing = (TextView) v.findViewById(R.id.following);
		btnInvite = (TextView) v.findViewById(R.id.invite);
		btnBlock = (TextView) v.findViewById(R.id.block);
		btnUnblock = (TextView) v.findViewById(R.id.unblock);
		btnProfile = (TextView) v.findViewById(R.id.profile);
		btnMessage = (TextView) v.findViewById(R.id.message);
		btnEdit = (TextView) v.findViewById(R.id.edit);

		// These first avatar and profile listeners pass the raw argument identifiers. populateUser
		// later replaces them with listeners that read from the loaded mUser.
		btnAvatar.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				Intent intentProfile = new Intent(getActivity(),
						ProfileActivity.class);
				if (mUserId != null)
					intentProfile.putExtra("extra_user", mUserId);
				if (mContactId != null)
					intentProfile.putExtra("extra_contact", mContactId);
				if (mEmail != null)
					intentProfile.putExtra("extra_email", mEmail);
				if (mVanity != null)
					intentProfile.putExtra("extra_vanity", mVanity);
				startActivity(intentProfile);
			}
		});

		btnProfile.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				Intent intentProfile = new Intent(getActivity(),
						ProfileActivity.class);
				if (mUserId != null)
					intentProfile.putExtra("extra_user", mUserId);
				if (mContactId != null)
					intentProfile.putExtra("extra_contact", mContactId);
				if (mEmail != null)
					intentProfile.putExtra("extra_email", mEmail);
				if (mVanity != null)
					intentProfile.putExtra("extra_vanity", mVanity);
				startActivity(intentProfile);

			}
		});

		btnEdit.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				Intent intentEdit = new Intent(getActivity(),
						EditProfileActivity.class);
				startActivity(intentEdit);

			}
		});

		// The click handlers read these fields when clicked, not when attached, so assigning them
		// after the listeners is fine.
		mUserId = getArguments().getString("id");
		mEmail = getArguments().getString("email");
		mContactId = getArguments().getString("contact");
		mVanity = getArguments().getString("vanity");

		// Has to happen before the dialog window receives its content, which DialogFragment sets
		// after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		checkCameraSupport(getActivity());

		// Without any camera the message button gets no listener, so tapping it does nothing.
		if (mCameraSupported) {
			btnMessage.setOnClickListener(new OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {

					if ("confirmed".equals(mAccountStatus)) {
						ArrayList<String> mPostUsers = new ArrayList<String>();
						Intent intentCamera = new Intent(getActivity(),
								CameraActivity.class);
						intentCamera.putExtra("extra_target", "direct");
						// Only one target goes into the camera intent, picked in the order user
						// id, contact id, email, vanity, each under its own extra key. If all four
						// are null, no target list is added.
						if (mUserId != null) {
							mPostUsers.add(mUserId);
							intentCamera.putStringArrayListExtra(
									"extra_post_users", mPostUsers);
						} else if (mContactId != null) {
							mPostUsers.add(mContactId);
							intentCamera.putStringArrayListExtra(
									"extra_post_contacts", mPostUsers);
						} else if (mEmail != null) {
							mPostUsers.add(mEmail);
							intentCamera.putStringArrayListExtra(
									"extra_post_emails", mPostUsers);
						} else if (mVanity != null) {
							mPostUsers.add(mVanity);
							intentCamera.putStringArrayListExtra(
									"extra_post_vanities", mPostUsers);
						}
						startActivity(intentCamera);
					}

				}
			});
		}

		// A user id wins over a contact id. When only an email or vanity was passed, nothing is
		// loaded here.
		if (mUserId != null) {

			new UserFetcher(getActivity().getString(
					R.string.api2_base)).execute();

		} else if (mContactId != null) {

			// fetch returns the contact directly, so populateContact can use mContact straight
			// away.
			mContact = new ContactFetcher(getActivity()).fetch(mContactId);
			populateContact();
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

	/**
	 * Uses the default avatar while loading and for an empty URI, and the error avatar on failure.
	 * Images are cached in memory and on disk, EXIF orientation is honoured, and each image fades
	 * in over 300 ms.
	 */
	private void initImageLoader() {
		// UNIVERSAL IMAGE LOADER SETUP
		mAvatarDisplayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.im_default_avatar)
				.showImageForEmptyUri(R.drawable.im_default_avatar)
				.showImageOnFail(R.drawable.im_error_avatar)
				.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300))
				.resetViewBeforeLoading(true).build();
	}

	/**
	 * Support means a back camera or, failing that, a front camera. For example, a device with
	 * only a front camera yields true.
	 */
	private void checkCameraSupport(Context context) {
		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			// no camera on this device
			if (!context.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_FRONT)) {
				// no front camera on this device
				mCameraSupported = false;
			} else
				mCameraSupported = true;
		} else
			mCameraSupported = true;

	}

	/**
	 * Called again after every fetch, follow or unblock reply. Each call sets the button
	 * visibility again and replaces the click listeners, so repeated calls do not stack state.
	 */
	@SuppressLint("DefaultLocale")
	public void populateUser() {

		// Adopting the server's id lets FollowUser and UnblockUser target this user even when the
		// card was opened from a contact or an email.
		if (!mUser.getId().equals(""))
			mUserId = mUser.getId();

		// With no display name, the vanity is shown instead.
		if (!mUser.getName().equals(""))
			txtName.setText(mUser.getName());
		else
			txtName.setText(mUser.getVanity());

		// Builds HTML with bold counts and upper-cased resource labels joined by bullets. For
		// example, counts 12, 3 and 40 give bold 12 with the posts label, a bullet, bold 3 with
		// the following label, a bullet, then bold 40 with the followers label.
		String stats = "";
		stats += "<b>" + String.valueOf(mUser.getCountPosts()) + "</b> ";
		stats += getResources().getString(R.string.posts).toUpperCase()
				+ " &bullet; ";
		stats += "<b>" + String.valueOf(mUser.getCountFollowing()) + "</b> ";
		stats += getResources().getString(R.string.following).toUpperCase()
				+ " &bullet; ";
		stats += "<b>" + String.valueOf(mUser.getCountFollowers()) + "</b> ";
		stats += getResources().getString(R.string.followers).toUpperCase();

		txtDescription.setText(Html.fromHtml("<small>" + stats
				+ "</small><br><big><b>" + mUser.getVanity() + "</b></big>"));

		mImageLoader.displayImage(mUser.getAvatar(), imgAvatar,
				mAvatarDisplayOptions);

		// The action buttons are only resolved once mUser has a follow state. Until then the
		// spinner stays and every action button is hidden.
		if (!mUser.getFollowing().equals("")) {

			imgLoading.setVisibility(View.INVISIBLE);
			btnInvite.setVisibility(View.INVISIBLE);

			// "1" shows the following button, and any other value shows follow. The two checks
			// below run afterwards and override this, with the blocked check last so it wins even
			// on the user's own card.
			if (mUser.getFollowing().equals("1")) {
				btnFollow.setVisibility(View.INVISIBLE);
				btnFollowing.setVisibility(View.VISIBLE);
				btnBlock.setVisibility(View.INVISIBLE);
				btnUnblock.setVisibility(View.INVISIBLE);
			} else {
				btnFollow.setVisibility(View.VISIBLE);
				btnFollowing.setVisibility(View.INVISIBLE);
				btnBlock.setVisibility(View.INVISIBLE);
				btnUnblock.setVisibility(View.INVISIBLE);
			}

			// When no account exists, mAccountId is null, equals returns false and the own-profile
			// branch is skipped.
			if (mUser.getEmail().equals(mAccountId)) {
				btnFollow.setVisibility(View.INVISIBLE);
				btnFollowing.setVisibility(View.INVISIBLE);
				btnEdit.setVisibility(View.VISIBLE);
				btnBlock.setVisibility(View.INVISIBLE);
				btnUnblock.setVisibility(View.INVISIBLE);
			}

			if (mUser.blocked > 0) {
				btnFollow.setVisibility(View.INVISIBLE);
				btnFollowing.setVisibility(View.INVISIBLE);
				btnEdit.setVisibility(View.INVISIBLE);
				btnBlock.setVisibility(View.INVISIBLE);
				btnUnblock.setVisibility(View.VISIBLE);
			}

			// Both buttons start the same request. The state shown afterwards comes from the
			// reply's following field.
			btnFollow.setOnClickListener(new OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					new FollowUser(getActivity()
							.getString(R.string.api2_base)).execute();
				}
			});

			btnFollowing.setOnClickListener(new OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					new FollowUser(getActivity()
							.getString(R.string.api2_base)).execute();
				}
			});

			btnUnblock.setOnClickListener(new OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					unblockUser();
				}
			});
		} else {
			imgLoading.setVisibility(View.VISIBLE);
			btnFollow.setVisibility(View.INVISIBLE);
			btnFollowing.setVisibility(View.INVISIBLE);
			btnBlock.setVisibility(View.INVISIBLE);
			btnUnblock.setVisibility(View.INVISIBLE);
			btnInvite.setVisibility(View.INVISIBLE);
		}

		// Rebinding replaces the onCreateView listeners so the profile screen opens with the
		// loaded id, email and vanity. The contact id still comes from the arguments.
		btnAvatar.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				Intent intentProfile = new Intent(getActivity(),
						ProfileActivity.class);
				if (!mUser.getId().equals(""))
					intentProfile.putExtra("extra_user", mUser.getId());
				if (mContactId != null)
					intentProfile.putExtra("extra_contact", mContactId);
				if (!mUser.getEmail().equals(""))
					intentProfile.putExtra("extra_email", mUser.getEmail());
				if (!mUser.getVanity().equals(""))
					intentProfile.putExtra("extra_vanity", mUser.getVanity());
				startActivity(intentProfile);
			}
		});

		btnProfile.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				Intent intentProfile = new Intent(getActivity(),
						ProfileActivity.class);
				if (!mUser.getId().equals(""))
					intentProfile.putExtra("extra_user", mUser.getId());
				if (mContactId != null)
					intentProfile.putExtra("extra_contact", mContactId);
				if (!mUser.getEmail().equals(""))
					intentProfile.putExtra("extra_email", mUser.getEmail());
				if (!mUser.getVanity().equals(""))
					intentProfile.putExtra("extra_vanity", mUser.getVanity());
				startActivity(intentProfile);
			}
		});

	}

	/**
	 * Requires mContact with non-null emails and numbers lists, because both are read without null
	 * checks.
	 */
	public void populateContact() {

		txtName.setText(mContact.name);

		mImageLoader.displayImage(mContact.photo, imgAvatar,
				mAvatarDisplayOptions);
		Log.e(TAG, "Contact Photo " + mContact.photo);

		// The first email is preferred. If the list has an email entry with an empty address, the
		// description is left unchanged and numbers are not tried.
		if (!mContact.emails.isEmpty()) {
			if (mContact.emails.get(0) != null) {
				if (!mContact.emails.get(0).address.equals(""))
					txtDescription.setText(mContact.emails.get(0).address);
			}
		} else if (!mContact.numbers.isEmpty()) {
			if (mContact.numbers.get(0) != null) {
				if (!mContact.numbers.get(0).number.equals(""))
					txtDescription.setText(mContact.numbers.get(0).number);
			}
		}

		// Block and unblock are left as they were. Invite becomes the only visible action for a
		// contact.
		imgLoading.setVisibility(View.INVISIBLE);
		btnFollow.setVisibility(View.INVISIBLE);
		btnFollowing.setVisibility(View.INVISIBLE);
		btnInvite.setVisibility(View.VISIBLE);

		btnInvite.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {

				// Follows the same priority as the description: the first email gets an email
				// chooser, otherwise the first number gets an SMS chooser.
				if (!mContact.emails.isEmpty()) {
					if (mContact.emails.get(0) != null) {
						if (!mContact.emails.get(0).address.equals("")) {
							Intent email = new Intent(Intent.ACTION_SEND);
							// The message/rfc822 type narrows the chooser to email-capable apps.
							email.setType("message/rfc822");
							email.putExtra(Intent.EXTRA_EMAIL,
									new String[] { mContact.emails.get(0).address });
							email.putExtra(Intent.EXTRA_SUBJECT, getResources()
									.getString(R.string.share_app_subject));
							email.putExtra(
									Intent.EXTRA_TEXT,
									getResources().getString(
											R.string.share_app_text)
											+ " "
											+ getResources().getString(
													R.string.share_app_url));
							startActivity(Intent.createChooser(email,
									getResources().getString(R.string.invite)));
						}
					}
				} else if (!mContact.numbers.isEmpty()) {
					if (mContact.numbers.get(0) != null) {
						if (!mContact.numbers.get(0).number.equals("")) {
							Intent sms = new Intent(
									Intent.ACTION_SENDTO,
									Uri.parse("smsto:"
											+ mContact.numbers.get(0).number));
							sms.putExtra(
									"sms_body",
									getResources().getString(
											R.string.share_app_text)
											+ " "
											+ getResources().getString(
													R.string.share_app_url));
							startActivity(Intent.createChooser(sms,
									getResources().getString(R.string.invite)));
						}
					}
				}
			}
		});

		// The id check runs before any fetch has completed, so each address in the list starts its
		// own request. Every successful reply replaces mUser and redraws the card.
		if (!mContact.emails.isEmpty()) {
			for (int i = 0; i < mContact.emails.size(); i++) {
				if (mUser.getId().equals("")) { // no user found for this contact yet
					new UserFetcher(getActivity().getString(
							R.string.api2_base), mContact.emails.get(i).address).execute();
				}
			}
		}
	}

	/**
	 * Scales by horizontal dpi over the 160 dpi baseline. For example, xdpi 320 gives a factor of
	 * 2, so 10 dp becomes 20 px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getActivity().getResources()
				.getDisplayMetrics();
		return Math.round(dp
				* (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * Only the Yes button starts UnblockUser, which uses the api4 base. No has a null listener and
	 * just closes the dialog.
	 */
	public void unblockUser() {
		new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.ic_warning_red)
				.setTitle(R.string.dialog_unblock_title)
				.setMessage(R.string.dialog_unblock_message)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new UnblockUser(
										getActivity().getString(
												R.string.api4_base)).execute();
							}
						}).setNegativeButton(R.string.no, null).show();
	}

	/**
	 * Shows the spinner, sends the follow request, then updates mUser in place from the reply and
	 * redraws. Counts and the blocked flag keep their previous values.
	 */
	class FollowUser extends AsyncTask<String, String, Void> {

		String mApiBase;
		InputStream is = null;
		String result = "";

		public FollowUser(String base) {
			mApiBase = base;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			imgLoading.setVisibility(View.VISIBLE);
			btnFollow.setVisibility(View.INVISIBLE);
			btnFollowing.setVisibility(View.INVISIBLE);

		}

		@Override
		protected Void doInBackground(String... urls) {

			// Without credentials no request is sent and result stays empty. JSONObject then
			// throws in onPostExecute, the error is only logged and the spinner stays visible.
			if ((isAdded()) && (mAccountId != null) && (mAccountPass != null)) {

				// URL layout is base, account name, "/", password, "/contact/follow/", user id.
				// The log line below prints *** in place of the password.
				String apiCall = mApiBase + mAccountId + "/" + mAccountPass
						+ "/contact/follow/" + mUserId;

				Log.e(TAG, "API Call  " + mApiBase + mAccountId + "/***"
						+ "/contact/follow/" + mUserId);

				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(apiCall);

				// If the request throws, is stays null and the read step's catch absorbs the
				// failure, leaving result empty.
				try {
					HttpResponse httpResponse = httpClient.execute(httpGet);
					HttpEntity httpEntity = httpResponse.getEntity();
					is = httpEntity.getContent();
				} catch (Exception e) {
					Log.e(TAG, "Error in http connection " + e.toString());
				}

				// Read response to string
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is));
					StringBuilder sb = new StringBuilder();
					String line = null;
					// A newline is added after each line, so result ends with whitespace, which
					// the JSON parser ignores.
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					is.close();
					result = sb.toString();
					Log.e(TAG, "Server Response: " + result);
				} catch (Exception e) {
					Log.e(TAG, "Error converting result " + e.toString());
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {

			if ((isAdded())) {

				try {
					JSONObject jsonResponse = new JSONObject(result);
					// The reply carries a "contact" array, and only its first element is read.
					JSONArray jsonArray = jsonResponse.getJSONArray("contact");
					if (jsonArray != null) {
						JSONObject jsonData = jsonArray.getJSONObject(0);
						String dId = jsonData.getString("id");
						String dName = jsonData.getString("name");
						String dFirstName = jsonData.getString("firstname");
						String dLastName = jsonData.getString("lastname");
						String dEmail = null;
						if (jsonData.has("email"))
							dEmail = jsonData.getString("email");
						// The avatar path gets the http prefix. It is stored only when it differs
						// from the prefixed default avatar, so a default leaves mUser's avatar
						// unchanged.
						String dAvatar = getActivity().getString(
								R.string.prefix_http)
								+ jsonData.getString("avatar");
						String dVanity = jsonData.getString("vanity");
						String dFollowing = null;
						if (jsonData.has("following"))
							dFollowing = jsonData.getString("following");

						mUser.setId(dId);
						// Compares with the text "null" because org.json's getString returns that
						// string for a JSON null.
						if (!dName.equals("null"))
							mUser.setName(dName);
						if (!dFirstName.equals("null"))
							mUser.setFirstName(dFirstName);
						if (!dLastName.equals("null"))
							mUser.setLastName(dLastName);
						if (dEmail != null)
							mUser.setEmail(dEmail);
						if (!(dAvatar.equals(getActivity().getString(
								R.string.prefix_http)
								+ getActivity().getString(
										R.string.default_avatar))))
							mUser.setAvatar(dAvatar);
						mUser.setVanity(dVanity);
						if (dFollowing != null)
							mUser.setFollowing(dFollowing);

					}

					populateUser();

				} catch (Exception e) {
					Log.e(TAG, "Error parsing data " + e.toString());
				}
			}
		}
	}

	/**
	 * Hides every action button while the unblock request runs. The reply's "contact" object only
	 * updates mUser.blocked before populateUser redraws.
	 */
	class UnblockUser extends AsyncTask<String, String, Void> {

		String mApiBase;
		InputStream is = null;
		String result = "";

		public UnblockUser(String base) {
			mApiBase = base;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			imgLoading.setVisibility(View.VISIBLE);
			btnFollow.setVisibility(View.INVISIBLE);
			btnFollowing.setVisibility(View.INVISIBLE);
			btnInvite.setVisibility(View.INVISIBLE);
			btnBlock.setVisibility(View.INVISIBLE);
			btnUnblock.setVisibility(View.INVISIBLE);

		}

		@Override
		protected Void doInBackground(String... urls) {

			if ((mAccountId != null) && mAccountPass != null) {

				// URL layout is base, account name, "/", password, "/unblock/", user id. mUserId
				// is the server id that populateUser adopted.
				String apiCall = mApiBase + mAccountId + "/" + mAccountPass
						+ "/unblock/" + mUserId;

				Log.e(TAG, "API Call  " + mApiBase + mAccountId + "/***"
						+ "/unblock/" + mUserId);

				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(apiCall);

				try {
					HttpResponse httpResponse = httpClient.execute(httpGet);
					HttpEntity httpEntity = httpResponse.getEntity();
					is = httpEntity.getContent();
				} catch (Exception e) {
					Log.e(TAG, "Error in http connection " + e.toString());
				}

				// Read response to string
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null)
						sb.append(line + "\n");
					is.close();
					result = sb.toString();
					Log.e(TAG, "Server Response: " + result);
				} catch (Exception e) {
					Log.e(TAG, "Error converting result " + e.toString());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			try {
				JSONObject jsonResponse = new JSONObject(result);
				JSONObject jsonData = jsonResponse.getJSONObject("contact");
				if (jsonData != null) {
					String dBlocked = jsonData.getString("blocked");
					// A non-numeric blocked value makes parseInt throw, and the catch then skips
					// populateUser.
					if (dBlocked != null && mUser != null)
						mUser.blocked = Integer.parseInt(dBlocked);
				}
				populateUser();

			} catch (Exception e) {
				Log.e(TAG, "Error parsing data " + e.toString());
			}
		}
	}

	/**
	 * The one-argument constructor loads from the fragment's own identifiers. populateContact uses
	 * the email constructor to look up one address from a contact.
	 */
	class UserFetcher extends AsyncTask<Integer, String, Void> {

		String mApiBase;
		String mUserEmail;
		InputStream is = null;
		String result = "";

		public UserFetcher(String base) {
			mApiBase = base;
			mUserEmail = null;
		}

		public UserFetcher(String base, String email) {
			mApiBase = base;
			mUserEmail = email;
		}

		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Integer... params) {

			// With credentials the path continues with account, password and "contact/", otherwise
			// with "u/". For example, an unauthenticated lookup of id 42 gives base plus "u/i/42".
			String apiCall = mApiBase;
			if ((mAccountId != null) && (mAccountPass != null))
				apiCall += mAccountId + "/" + mAccountPass + "/contact/";
			else
				apiCall += "u/";

			// Lookup priority is the explicit email, then user id, then the argument email
			// (URL-encoded), then vanity. The explicit email is appended without encoding.
			if (mUserEmail != null)
				apiCall += "e/" + mUserEmail;
			else if (mUserId != null)
				apiCall += "i/" + mUserId;
			else if (mEmail != null) {
				try {
					apiCall += "e/" + URLEncoder.encode(mEmail, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					// If UTF-8 encoding is unsupported, the lookup falls back to vanity, or
					// cancels the task when there is none.
					if (mVanity != null)
						apiCall += "v/" + mVanity;
					else
						cancel(true);
				}
			} else if (mVanity != null)
				apiCall += "v/" + mVanity;

			// Every occurrence of the password text in the URL is masked before logging.
			Log.e(TAG, "API Call  "
					+ (mAccountPass != null ? apiCall.replace(mAccountPass,
							"***") : apiCall));

			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(apiCall);

			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();
			} catch (Exception e) {
				Log.e(TAG, "Error in http connection " + e.toString());
			}

			// Read response to string
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null)
					sb.append(line + "\n");
				is.close();
				result = sb.toString();
			} catch (Exception e) {
				Log.e(TAG, "Error converting result " + e.toString());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {

			if ((isAdded())) {

				try {
					JSONObject jsonResponse = new JSONObject(result);
					String jsonTag;
					// Must match the path choice above: authenticated replies are read from
					// "contact", anonymous ones from "user".
					if ((mAccountId != null) && (mAccountPass != null))
						jsonTag = "contact";
					else
						jsonTag = "user";
					JSONObject jsonData = jsonResponse.getJSONObject(jsonTag);
					if (jsonData != null) {
						String dId = jsonData.getString("id");
						String dName = jsonData.getString("name");
						String dFirstName = jsonData.getString("firstname");
						String dLastName = jsonData.getString("lastname");
						String dEmail = null;
						if (jsonData.has("email"))
							dEmail = jsonData.getString("email");
						String dAvatar = getActivity().getString(
								R.string.prefix_http)
								+ jsonData.getString("avatar");
						String dVanity = jsonData.getString("vanity");
						String dFollowing = null;
						if (jsonData.has("following"))
							dFollowing = jsonData.getString("following");
						String dCountPosts = jsonData
								.getString("count_posts");
						String dCountFollowing = jsonData
								.getString("count_following");
						String dCountFollowers = jsonData
								.getString("count_followers");
						String dBlocked = jsonData.getString("blocked");

						// A new User replaces the old one, so no field from an earlier load
						// carries over. The blocked value keeps the new User's default when the
						// reply says "null".
						mUser = new User();
						mUser.setId(dId);
						if (!dName.equals("null"))
							mUser.setName(dName);
						if (!dFirstName.equals("null"))
							mUser.setFirstName(dFirstName);
						if (!dLastName.equals("null"))
							mUser.setLastName(dLastName);
						if (dEmail != null)
							mUser.setEmail(dEmail);
						if (!(dAvatar.equals(getActivity().getString(
								R.string.prefix_http)
								+ getActivity().getString(
										R.string.default_avatar))))
							mUser.setAvatar(dAvatar);
						mUser.setVanity(dVanity);
						if (dFollowing != null)
							mUser.setFollowing(dFollowing);

						// Each count is parsed when present, so "17" gives 17, while "null" gives
						// 0. Any other non-numeric value throws, and the card is not redrawn.
						if (!dCountPosts.equals("null"))
							mUser.setCountPosts(Integer.parseInt(dCountPosts));
						else
							mUser.setCountPosts(0);
						if (!dCountFollowing.equals("null"))
							mUser.setCountFollowing(Integer
									.parseInt(dCountFollowing));
						else
							mUser.setCountFollowing(0);
						if (!dCountFollowers.equals("null"))
							mUser.setCountFollowers(Integer
									.parseInt(dCountFollowers));
						else
							mUser.setCountFollowers(0);
						if (!dBlocked.equals("null"))
							mUser.blocked = Integer.parseInt(dBlocked);

						populateUser();
					}

				} catch (Exception e) {
					Log.e(TAG, "Error parsing data " + e.toString());
				}
			}
		}
	}
}
