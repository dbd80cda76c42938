/*
 * Shows and edits the signed-in user's profile (name, birth date, gender, photo), reports email,
 * Facebook and phone link state, and handles logout. onStart first runs the one-time layout sizing
 * in onPostCreate, then wires change listeners; onAttachedToWindow fills the fields from the
 * profile cached in VelleviaSharedPreferences. The enabled state of the save button doubles as the
 * unsaved-changes flag: onChanged sets it, onSaved clears it, and onBackPressed reads it to decide
 * whether to ask before leaving. A newly picked photo lives in imageData as JPEG bytes until a
 * save succeeds, and the task fields double as in-flight markers so only one save or verification
 * request runs at a time.
 */
package com.vellevia.android.my_account;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Dialogs;
import com.vellevia.android.base.tools.FacebookCustomUtility;
import com.vellevia.android.base.tools.VelleviaConstants;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.custom_views.LinedEditText;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageView;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.ifs.OnPostConnectHandler;
import com.vellevia.android.tasks.AsyncWaitingNetworkTask;
import com.vellevia.android.tasks.GetProfileTask;
import com.vellevia.android.tasks.LogoutTask;
import com.vellevia.android.tasks.UpdateProfileTask;
import com.vellevia.android.tasks.UserEmailRequestVerificationTask;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.GetProfile;
import com.vellevia.models.UpdateProfile;
import com.vellevia.models.UserProfile;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class MyAccountActivity extends BetterActivity implements
		View.OnClickListener {
	/**
	 * Id passed to showDialog and matched in onCreateDialog to build the birth-date picker.
	 */
	private static final int DATE_DIALOG_ID = 1;
	/**
	 * Guard that makes onPostCreate do its sizing only once per instance, even though onStart
	 * calls it on every start.
	 */
	private AtomicBoolean INITIALIZED = new AtomicBoolean(false);
	/**
	 * Non-null while an UpdateProfileTask is running; save refuses to start a second one, and
	 * runYes reads it to decide whether to close the screen.
	 */
	private UpdateProfileTask<MyAccountActivity> saveTask;
	/**
	 * Non-null while a verification request is running, so repeated taps on the verify button
	 * start only one request.
	 */
	private UserEmailRequestVerificationTask<MyAccountActivity> userEmailRequestVerificationTask;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.myaccount, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the two items handled here; any other item's result comes from the
		// superclass.
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			break;
		case R.id.action_myaccount:
			ActivitiesRouter.gotoContest(getActivity());
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v3_my_account);
	}

	private void onPostCreate() {
		// The check and the set happen under one lock so two callers cannot both see false and
		// both run the sizing.
		synchronized (INITIALIZED) {
			if (INITIALIZED.get()) {
				return;
			}
			INITIALIZED.set(true);
		}

		Statistics.onProfileShow();

		// Only the icon margins below depend on this flag; the photo block re-checks the height on
		// its own.
		boolean small = CommonUtils.getDeviceHeight(getActivity()) < 500;
		int rowsHeight;
		int fieldTextSize;
		{
			// Row height and field text size are 80 and 30 for every device height.
			rowsHeight = 80;
			fieldTextSize = 30;
		}
		// First fix icons position
		for (int id : new int[] { R.id.field_dateofbirth_icon,
				R.id.field_email_icon, R.id.field_gender_icon,
				R.id.field_facebook_icon, R.id.field_phone_icon }) {
			View view = findViewById(id);
			UiUtils.fixViewSize(view, 46, rowsHeight);;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view
					.getLayoutParams();
			int globalMargin = UiUtils.toAndroidLength(small ? 7 : 14);
			// The date-of-birth icon gets no top margin while every other icon gets the same
			// margin on all four sides, 7 units when the height is under 500 and 14 otherwise.
			params.setMargins(globalMargin,
					(id == R.id.field_dateofbirth_icon) ? 0 : globalMargin, globalMargin, globalMargin);
		}

		// Size fields
		for (int id : new int[] { R.id.field_dateofbirth, R.id.field_email,
				R.id.field_gender, R.id.field_facebook, R.id.field_phone }) {
			// Width 1 is only a placeholder; the next step replaces it with MATCH_PARENT so each
			// field fills the rest of its row at the fixed row height.
			View view = findViewById(id);
			UiUtils.fixViewSize(view, 1, rowsHeight);
			view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			if (view instanceof android.widget.TextView) {
				(((android.widget.TextView) view))
						.setTypeface(TypeFaces
								.createDefaultRegular(getActivity()));
				(((android.widget.TextView) view))
						.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								UiUtils.toAndroidLength(fieldTextSize));
			}
		}

		// Size inline options
		for (int id : new int[] { R.id.field_dateofbirth_btn,
				R.id.field_email_btn, R.id.field_gender_btn,
				R.id.field_facebook_btn, R.id.field_phone_btn }) {
			// The Facebook and phone buttons get 160 units of width and the others 120, all 60
			// units high.
			int width = (id == R.id.field_facebook_btn || id == R.id.field_phone_btn) ? 160
					: 120;
			View view = findViewById(id);
			UiUtils.fixViewSize(view, width, 60);
			ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) view
					.getLayoutParams();
			layout.bottomMargin = UiUtils.toAndroidLength(10);
			if (view instanceof android.widget.Button) {
				(((android.widget.Button) view))
						.setTypeface(TypeFaces
								.createDefaultRegular(getActivity()));
				(((android.widget.Button) view))
						.setTextSize(
								TypedValue.COMPLEX_UNIT_PX,
								UiUtils.toAndroidLength(30));
			}

		}

		// Title networks
		TextView title = ((TextView) findViewById(R.id.networks_title));
		title.getLayoutParams().height = UiUtils.toAndroidLength(50);
		title.setTypeface(TypeFaces.createDefaultRegular(getActivity()));
		title.setTextSize(
				TypedValue.COMPLEX_UNIT_PX,
				UiUtils.toAndroidLength(fieldTextSize));

		// Fullname
		TextView field_fullname = (TextView) findViewById(R.id.field_fullname);
		if (CommonUtils.isKindleFire()) {
			UiUtils.fixFont(field_fullname,
					TypeFaces.createDefaultLight(getActivity()),
					32,
					R.color.v3_my_account_field_textcolor,
					getActivity());
		} else {
			UiUtils.fixFont(field_fullname,
					TypeFaces.createDefaultLight(getActivity()),
					36,
					R.color.v3_my_account_field_textcolor,
					getActivity());
		}
		
		// The full-name field is made focusable only 400 ms after setup, so it cannot take focus
		// during that first moment.
		field_fullname.postDelayed(new Runnable() {
			public void run() {
				final TextView field_fullname = (TextView) findViewById(R.id.field_fullname);
				field_fullname.setFocusable(true);
				field_fullname.setFocusableInTouchMode(true);
			}
		}, 400);
		ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) field_fullname
				.getLayoutParams();
		layout.topMargin = UiUtils.toAndroidLength(2);
		layout.bottomMargin = UiUtils.toAndroidLength(2);

		// Other fields
		for (int id : new int[] { R.id.field_dateofbirth, R.id.field_email,
				R.id.field_gender, R.id.field_facebook, R.id.field_phone }) {
			TextView field = (TextView) findViewById(id);
			field.setLineSpacing(0f, 0.8f);
			UiUtils.fixFont(field,
					TypeFaces.createDefaultLight(getActivity()),
					28,
					R.color.v3_my_account_field_textcolor,
					getActivity());
		}

		// Optioned fields
		for (int id : new int[] { R.id.field_dateofbirth_btn,
				R.id.field_email_btn, R.id.field_facebook_btn,
				R.id.field_phone_btn }) {
			TextView field = (TextView) findViewById(id);
			UiUtils.fixFont(field,
					TypeFaces.createDefaultLight(getActivity()),
					32,
					R.color.white,
					getActivity());
			// Pushes each option button 15 units in from the right edge; the gender button gets
			// the same offset just below.
			UiUtils.fixPositionRight(field, UiUtils.toAndroidLength(15));
		}
		UiUtils.fixPositionRight(
				findViewById(R.id.field_gender_btn),
				UiUtils.toAndroidLength(15));

		// Title networks
		TextView networks_field = (TextView) findViewById(R.id.networks_title);
		UiUtils.fixFont(networks_field,
				TypeFaces.createDefaultLight(getActivity()),
				28,
				R.color.v3_my_account_networks_title_textcolor,
				getActivity());

		// Logout/Save style
		{
			Button btn_logout = (Button) findViewById(R.id.btn_logout);
			btn_logout
					.setBackgroundColor(getResources().getColor(
							android.R.color.white));
			UiUtils.fixFont(btn_logout, TypeFaces
					.createDefaultRegular(getActivity()), 34,
					R.color.v3_13a89e,
					getActivity());

			((ViewGroup.MarginLayoutParams) btn_logout.getLayoutParams()).leftMargin = UiUtils.toAndroidLength(15);
			((ViewGroup.MarginLayoutParams) btn_logout.getLayoutParams()).bottomMargin = UiUtils.toAndroidLength(15);
			UiUtils.fixViewSize(btn_logout, 290, 80);

			Button btn_save = (Button) findViewById(R.id.btn_save);
			btn_save.setBackgroundColor(getResources().getColor(
					R.color.v3_13a89e));
			UiUtils.fixFont(btn_save, TypeFaces
					.createDefaultRegular(getActivity()), 34, android.R.color.white,
					getActivity());

			((ViewGroup.MarginLayoutParams) btn_save.getLayoutParams()).rightMargin = UiUtils.toAndroidLength(15);
			((ViewGroup.MarginLayoutParams) btn_save.getLayoutParams()).bottomMargin = UiUtils.toAndroidLength(15);
			UiUtils.fixViewSize(btn_save, 290, 80);
		}
		final View premium_badge = findViewById(R.id.premium_badge);
		final View field_photo_wrapper = findViewById(R.id.field_photo_wrapper);
		// Small screens get a 125-unit photo area with a 100/90 frame and image; larger ones get
		// 155 with 140/130, and the badge stays 257 by 43 either way.
		if (CommonUtils.getDeviceHeight(getActivity()) < 500) {
			UiUtils.fixViewSizeAndMarginTopAndLeft(getFieldPhoto(), 257, 125, 20, 0);
			UiUtils.fixViewSize((View) premium_badge, 257, 43);
			UiUtils.fixViewSizeAndMarginTopAndLeft((View)field_photo_wrapper, 100, 100, 0, 0);
			UiUtils.fixViewSizeAndMarginTopAndLeft(getFieldPhotoImage(), 90, 90, 0, 0);
		} else {
			UiUtils.fixViewSizeAndMarginTopAndLeft(getFieldPhoto(), 257, 155, 20, 0);
			UiUtils.fixViewSize((View) premium_badge, 257, 43);
			UiUtils.fixViewSizeAndMarginTopAndLeft((View)field_photo_wrapper, 140, 140, 0, 0);
			UiUtils.fixViewSizeAndMarginTopAndLeft(getFieldPhotoImage(), 130, 130, 0, 0);
		}

	};

	@Override
	public void onBackPressed() {
		final View btn_save = findViewById(R.id.btn_save);
		// An enabled save button means unsaved edits exist, so leaving asks first; otherwise the
		// screen closes at once.
		final boolean hasChanges = btn_save.isEnabled();
		if (hasChanges) {
			Dialogs.showYesNoDialog(
					getString(R.string.v4_5_0_my_account_dialog_title),
					getString(R.string.v4_5_0_my_account_dialog_desc), getString(R.string.v4_7_0_my_account_activity_dialog_yes), getString(R.string.v4_7_0_my_account_activity_dialog_no),
					runYes, runNo, getActivity());
		} else {
			finish();
		}
	}

	/**
	 * Yes answer of the leave dialog: tries a save on the UI thread and closes the screen only if
	 * a save task now exists. If validation fails or there is no connection, no task is created
	 * and the screen stays open with the warning.
	 */
	Runnable runYes = new Runnable() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final View container_view = getContainerView();
					save(container_view);
					if (saveTask != null) {
						finish();
					}
				}
			});

		}
	};
	/**
	 * No answer of the leave dialog does nothing, so the user stays on the screen with the edits
	 * intact.
	 */
	Runnable runNo = new Runnable() {
		@Override
		public void run() {
		}
	};

	@Override
	public void onAttachedToWindow() {
		// The toggle and label states are refreshed from stored preferences before load fills the
		// rest of the fields.
		super.onAttachedToWindow();
		updateFacebookState();
		updatePhoneState();
		updateGenderState();
		load();
	}

	/**
	 * Marks the form dirty: the save button becomes enabled and fully opaque, which also makes
	 * onBackPressed ask before leaving.
	 */
	public void onChanged() {
		final View btn_save = findViewById(R.id.btn_save);
		btn_save.setEnabled(true);
		btn_save.setAlpha(1f);
	}

	/**
	 * Marks the form clean: the save button is disabled and drawn at half opacity.
	 */
	public void onSaved() {
		final View btn_save = findViewById(R.id.btn_save);
		btn_save.setEnabled(false);
		btn_save.setAlpha(0.5f);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs the layout sizing here; the INITIALIZED guard keeps it to the first start.
		onPostCreate();

		getFieldIsMale().setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Flipping the gender toggle updates the gender label and marks the form
						// dirty.
						updateGenderState();
						onChanged();
					}
				});
		CommonUtils.isDeviceWidthLessThan(600, this);
		LinedEditText fullname = (LinedEditText) findViewById(R.id.field_fullname);
		fullname.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit of the full name, including one made by setText, enables the save
				// button; setUserProfile later calls onSaved to undo that when it fills the form.
				onChanged();
			}
		});
	}

	private void load() {
		// The form is filled from the profile cached in preferences, not from the server; a null
		// cache leaves the fields as they are.
		UpdateProfile entity = VelleviaSharedPreferences
				.getUserProfile(this);
		if (entity != null) {
			UserProfile userProfile = entity.toUserProfile();
			setUserProfile(userProfile);
		}
		updateFacebookState();
		updateEmailState();
		updateGenderState();
		// A server refresh is attempted only when a custom email is linked but not yet verified,
		// to pick up a verification done elsewhere.
		if (VelleviaSharedPreferences.getCustomEmailConnected(this)
				&& !VelleviaSharedPreferences.isVerifiedEmail(this)) {
			final long lastUpdate = VelleviaSharedPreferences
					.getUserProfileLastUpdate(this);
			// Throttles the refresh to once per minute: with the last update 30 000 ms ago nothing
			// happens, at 61 000 ms a background GetProfileTask runs.
			if (System.currentTimeMillis() - lastUpdate > (60 * 1000)) {
				new GetProfileTask<MyAccountActivity>() {
					@Override
					protected boolean isBackground() {
						return true;
					}

					@Override
					protected boolean shouldRefreshConfigurationProfile() {
						return false;
					}

					@Override
					@SuppressWarnings("unchecked")
					protected MyAccountActivity getActivity() {
						return MyAccountActivity.this;
					}

					@Override
					protected void _onPostExecute(GetProfile result) {
						super._onPostExecute(result);
						// On a successful refresh the form is marked clean and the email button
						// visibility is recomputed on the main thread.
						if (!hasError()) {
							CommonUtils.runOnMainThread(this.getActivity(),
									new Runnable() {

										@Override
										public void run() {
											MyAccountActivity.this.onSaved();
											MyAccountActivity.this
													.updateEmailState();
										}
									});
						}
					}
				}.executeIt();
			}
		}
	}

	@Override
	protected void _onDestroy() {
		super._onDestroy();
		if (getFieldPhotoImage() != null) {
			// Clears the photo view's image with a null source, then drops the references held by
			// this activity.
			getFieldPhotoImage().load(null, 0);
		}
		birthDate = null;
		imageData = null;
		mDateSetListener = null;
		saveTask = null;
		userEmailRequestVerificationTask = null;
	}

	/**
	 * Birth date kept apart from its text field; getUserProfile and the date picker read and write
	 * this value, not the displayed text.
	 */
	private Date birthDate;

	/**
	 * Copies a profile into the form. The birth date is stored on the calling thread, while all
	 * view updates run on the main thread. The save button is disabled afterwards only when no
	 * unsaved photo is pending.
	 */
	public void setUserProfile(final UserProfile _userProfile) {
		birthDate = _userProfile.getBirthDate();
		CommonUtils.runOnMainThread(this, new Runnable() {

			@Override
			public void run() {
				getFieldFullname().setText(_userProfile.getFullname());
				// An empty or null email leaves the email field unchanged; in API-test builds the
				// text gets a " (APITEST)" suffix.
				if (!CommonUtils.isEmptyOrNull(_userProfile.getEmail())) {
					if (VelleviaApplication.isApiTest()) {
						getFieldEmail().setText(
								_userProfile.getEmail() + " (APITEST)");
					} else {
						getFieldEmail().setText(_userProfile.getEmail());
					}
				}
				getFieldDateOfBirth().setText(
						CommonUtils.toString(_userProfile.getBirthDate()));
				getFieldIsMale().setChecked(_userProfile.isMale());

				// A photo picked but not yet saved takes priority; otherwise the initials
				// placeholder is shown and the stored image URL is loaded over it.
				if (imageData == null) {
					getFieldPhotoImage()
							.setFriendInitials(
									_userProfile
											.getBackgroundColor(MyAccountActivity.this),
									_userProfile.getInitials());
					// Set image
					String photoUrl = VelleviaSharedPreferences
							.getProfileImageUrl(MyAccountActivity.this);
					if (photoUrl != null) {
						// Appends a lastUpdate query parameter so a changed photo yields a new
						// URL: a URL with no query gets "?lastUpdate=N", one that already has a
						// query gets "&lastUpdate=N".
						if (photoUrl.contains("?")) {
							photoUrl += "&";
						} else {
							photoUrl += "?";
						}
						photoUrl += "lastUpdate="
								+ VelleviaSharedPreferences
										.getUserProfileLastUpdateTime();
						getFieldPhotoImage().load(photoUrl, 0, 0);
					}
				} else {
					Bitmap bm = BitmapFactory.decodeByteArray(imageData, 0,
							imageData.length);
					getFieldPhotoImage().setImageBitmap(bm);
				}

				// With a custom email, the verify button shows only while the email is unverified;
				// without one its visibility is left as it was.
				if (VelleviaSharedPreferences
						.getCustomEmailConnected(getActivity())) {
					if (VelleviaSharedPreferences.isVerifiedEmail(getActivity())) {
						findViewById(R.id.field_email_btn).setVisibility(
								View.INVISIBLE);
					} else {
						findViewById(R.id.field_email_btn).setVisibility(
								View.VISIBLE);
					}
				}
				// Facebook-only accounts get no disconnect button; both branches make the Facebook
				// label multi-line.
				if (VelleviaSharedPreferences
						.getUserProfile(getActivity()).isFacebookOnly()) {
					findViewById(R.id.field_facebook_btn).setVisibility(
							View.INVISIBLE);
					findTextViewById(R.id.field_facebook).setSingleLine(false);
				} else {
					findViewById(R.id.field_facebook_btn).setVisibility(
							View.VISIBLE);
					findTextViewById(R.id.field_facebook).setSingleLine(false);
				}

				final View premiumBadge = findViewById(R.id.premium_badge);
				if (VelleviaSharedPreferences
						.isPremium(getActivity())) {
					premiumBadge.setVisibility(View.VISIBLE);
				} else {
					premiumBadge.setVisibility(View.INVISIBLE);
				}
			}
		});
		if (imageData == null) {
			onSaved();
		}
	}

	/**
	 * Builds the profile to send from the current form: name text, the stored birth date, the
	 * gender toggle and any pending photo bytes. Email is not set here.
	 */
	private UserProfile getUserProfile() {
		UserProfile userProfile = new UserProfile();
		userProfile.setFullname(getFieldFullname().getText().toString());
		userProfile.setBirthDate(birthDate);
		userProfile.setMale(getFieldIsMale().isChecked());
		userProfile.setPhoto(imageData);
		return userProfile;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog picker;
		switch (id) {
		case DATE_DIALOG_ID:
			// Prepare dialog.
			Calendar c = Calendar.getInstance();
			if (birthDate != null) {
				c.setTime(birthDate);
			} else {
				c.setTime(VelleviaConstants.DEFAULT_DATE_OF_BIRTH().getTime());
			}
			final int year = c.get(Calendar.YEAR);
			// Calendar months run from 0 to 11, the same range DatePickerDialog expects, so the
			// value is passed through unchanged.
			final int month = c.get(Calendar.MONTH);
			final int day = c.get(Calendar.DAY_OF_MONTH);
			picker = new DatePickerDialog(getActivity(),
					mDateSetListener, year, month, day);
			picker.setTitle(R.string.v2_signup_date_of_birth_hint);
			break;
		default:
			picker = null;
		}
		return picker;
	}

	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Starts from the current instant and replaces only year, month and day, so the
			// resulting Date keeps the current time of day.
			Calendar selectedDate = Calendar.getInstance();
			selectedDate.set(Calendar.YEAR, year);
			selectedDate.set(Calendar.MONTH, monthOfYear);
			selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			birthDate = selectedDate.getTime();
			updateDateOfBirthField();
		}
	};

	private void updateDateOfBirthField() {
		// Choosing a date always marks the form dirty, even if the same date is picked again.
		onChanged();
		getFieldDateOfBirth().setText(CommonUtils.toString(birthDate));

	}

	public void logout(View view) {
		// Logout runs only after the user confirms; the no answer is null and does nothing.
		Dialogs.showYesNoDialog(
				getString(R.string.v2_menu_logout_confirm_title),
				getString(R.string.v2_menu_logout_confirm_text),
				getString(R.string.v2_yes), getString(R.string.v2_no),
				new Runnable() {
					@Override
					public void run() {
						new LogoutTask() {
							@Override
							protected BetterActivity getActivity() {
								return MyAccountActivity.this;
							}
						}.executeIt();
					}
				}, null, this);

	}

	public void showDatePicker(View view) {
		showDialog(DATE_DIALOG_ID);
	}

	public void showTakeOrChoosePhoto(View view) {
		InputMethodManager imm = (InputMethodManager) MyAccountActivity.this
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard before leaving for the photo chooser so it does not stay open
		// over it.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		ActivitiesRouter.showPhotoChooser(this);
	}

	private byte[] imageData = null;

	/**
	 * A null bitmap clears the pending photo bytes but leaves the current image on screen; a
	 * non-null one is stored as JPEG bytes and shown at once.
	 */
	private void updatePhoto(Bitmap bm) {
		if (bm == null) {
			imageData = null;
		} else {
			imageData = CommonUtils.toJPEG(bm);
		}
		if (bm != null) {
			getFieldPhotoImage().setImageBitmap(bm);
		}
	}

	@Override
	protected void _onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super._onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 9:
			// PHONE
			updatePhoneState();
			// HIDE KEYBOARD
			{
				// After request code 9 returns, the phone row is refreshed and the keyboard is
				// hidden against the container view.
				final View target = (View) getContainerView();
				CommonUtils.hideKeyboard(this, target);
			}
			break;

		case 3:
			break;
		case 4: {
			// Only a successful result carrying an "imagePath" extra counts: the form is marked
			// dirty and the file is scaled and set as the pending photo.
			if (resultCode == RESULT_OK) {
				String photoFile = data
						.getStringExtra("imagePath");
				if (photoFile != null) {
					onChanged();
					Bitmap bm = CommonUtils.toScaledProfileImage(photoFile);
					updatePhoto(bm);
				}
			}
		}
			break;
		default:
			break;
		}
	}

	public void save(View view) {
		// A save already in flight makes this call do nothing.
		if (saveTask == null) {
			UserProfile userProfile = getUserProfile();
			UserProfile.VALIDATION_ERROR validationErrorCode = userProfile.validate();
			// Validation passes on NONE and also on INVALID_EMAIL; any other code shows its
			// message in a warning dialog and nothing is sent.
			if (!(validationErrorCode == UserProfile.VALIDATION_ERROR.NONE || validationErrorCode == UserProfile.VALIDATION_ERROR.INVALID_EMAIL)) {
				Dialogs.showWarningDialog(
						getString(validationErrorCode.getStringResourceId()),
						this);
			} else {
				if (!ConnectivityReceiver.isConnected()) {
					Dialogs.simpleNoInternet(getActivity());
				} else {
					// The task clears saveTask when it is cancelled for lack of connectivity and
					// when it finishes, so a later save can start either way.
					saveTask = new UpdateProfileTask<MyAccountActivity>() {
						@Override
						protected void onNoInternetMessageAndCancel() {
							saveTask = null;
						}

						@Override
						protected void _onPostExecute(UpdateProfile result) {
							super._onPostExecute(result);
							saveTask = null;
							if (!hasError()) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showInfo(
												getString(R.string.v2_act_configuration_profile_save_confirmation_title),
												getString(R.string.v2_act_configuration_profile_save_confirmation_message));

										// After a successful save the pending photo bytes are
										// dropped and the button is disabled, so the cached image
										// URL is used from then on.
										imageData = null;
										onSaved();
									}
								});
							}
						}

						@Override
						protected MyAccountActivity getActivity() {
							return MyAccountActivity.this;
						}
					};
					// Sends a profile built again from the form at this moment, not the instance
					// validated above.
					saveTask.executeIt(getUserProfile());
				}
			}
		}
	}

	@Override
	public void onClick(View v) {

	}

	private View getFieldPhoto() {
		return findViewById(R.id.field_photo);
	}
	
	private ProfileLazyLoadingCircularImageView getFieldPhotoImage() {
		return (ProfileLazyLoadingCircularImageView) findImageViewById(R.id.field_photo_image);
	}
	
	private ToggleButton getFieldIsMale() {
		return (ToggleButton) findViewById(R.id.field_gender_btn);
	}

	private EditText getFieldFullname() {
		return findEditTextById(R.id.field_fullname);
	}

	private TextView getFieldEmail() {
		return findTextViewById(R.id.field_email);
	}

	private TextView getFieldDateOfBirth() {
		return findTextViewById(R.id.field_dateofbirth);
	}

	/**
	 * The toggle is read as checked for male and unchecked for female.
	 */
	private void updateGenderState() {
		TextView field_gender = (TextView) findViewById(R.id.field_gender);
		if (getFieldIsMale().isChecked()) {
			field_gender.setText(R.string.v2_signup_male);
		} else {
			field_gender.setText(R.string.v2_signup_female);
		}
	}

	public void toggleGender(View view) {
		// Tapping the gender row clicks the toggle, which runs the checked-change listener set in
		// onStart.
		getFieldIsMale().performClick();
	}

	/**
	 * Sets both the Facebook label and the toggle from the stored connected flag, so the toggle
	 * always reflects preferences rather than the last tap.
	 */
	private void updateFacebookState() {
		ToggleButton facebook_btn = (ToggleButton) findViewById(R.id.field_facebook_btn);
		TextView facebook = (TextView) findViewById(R.id.field_facebook);
		if (VelleviaSharedPreferences.getFacebookConnected(getActivity())) {
			facebook.setText(getString(R.string.v2_5_act_configuration_connnected_facebook));
			facebook_btn.setChecked(true);
		} else {
			facebook.setText(getString(R.string.v2_5_act_configuration_connnect_facebook));
			facebook_btn.setChecked(false);
		}
	}

	public void connectFacebook(View v) {
		// With no connection the toggle is reset to the stored state and the no-internet dialog is
		// shown.
		if (!ConnectivityReceiver.isConnected()) {
			updateFacebookState();
			Dialogs.simpleNoInternet(getActivity());
		} else {
			if (VelleviaSharedPreferences.getFacebookConnected(getActivity())) {
				// A connected Facebook-only account gets no disconnect prompt; the refresh at the
				// end simply restores its toggle.
				if (!VelleviaSharedPreferences.getUserProfile(getActivity()).isFacebookOnly()) {
					String title = getResources()
							.getString(
									R.string.v2_5_grid_item_connect_network_facebook_disconnect_ask_title);
					String body = getResources()
							.getString(
									R.string.v2_5_grid_item_connect_network_facebook_disconnect_ask_body);
					String yes = getResources()
							.getString(
									R.string.v2_5_grid_item_connect_network_facebook_disconnect_ask_answer_yes);
					String no = getResources()
							.getString(
									R.string.v2_5_grid_item_connect_network_facebook_disconnect_ask_answer_no);
					Dialogs.showYesNoDialog(title, body, yes, no,
							new Runnable() {
								@Override
								public void run() {
									new AsyncWaitingNetworkTask<Void, Void, Void, BetterActivity>() {
										@Override
										protected boolean isBackground() {
											return true;
										}

										@Override
										protected BetterActivity getActivity() {
											return MyAccountActivity.this;
										}

										@Override
										protected Void _doInBackground(
												Void... params)
												throws IOException,
												BusinessException {
											DataHandler
													.facebookDisconnect(
															getUid(),
															getAccessToken());
											return null;
										}

										@Override
										protected void _onPostExecute(
												Void result) {
											super._onPostExecute(result);
											// Only after the server disconnect succeeds is the
											// local Facebook session logged out and the row
											// refreshed.
											if (!hasError()) {
												FacebookCustomUtility
														.logout(getActivity());
												updateFacebookState();
											}
										}
									}.executeIt();
								}
							}, null, getActivity());
				}
			} else {
				// When not connected, Facebook authorization starts; its success handler refreshes
				// the row and the cancel callback does nothing.
				FacebookCustomUtility.authorize(getActivity(),
						new OnPostConnectHandler() {
							@Override
							public void handle(UpdateProfile data) {
								updateFacebookState();

							}
						}, new Runnable() {
							@Override
							public void run() {
							}
						});
			}
			// Runs right after the dialog or authorization starts, so the toggle shows the stored
			// state until a callback changes it.
			updateFacebookState();
		}
	}

	private void updatePhoneState() {
		ToggleButton phone_btn = (ToggleButton) findViewById(R.id.field_phone_btn);
		TextView phone = (TextView) findViewById(R.id.field_phone);
		// A registered phone shows its stored number in the label and checks the toggle.
		if (VelleviaSharedPreferences.getPhoneRegistered(getActivity())) {
			phone.setText(getString(
					R.string.v2_5_act_configuration_connnected_phone,
					VelleviaSharedPreferences.getPhone(this)));
			phone_btn.setChecked(true);
		} else {
			phone.setText(getString(R.string.v2_5_act_configuration_connnect_phone));
			phone_btn.setChecked(false);
		}
	}

	public void connectPhone(View v) {
		if (!ConnectivityReceiver.isConnected()) {
			updatePhoneState();
			Dialogs.simpleNoInternet(getActivity());
		} else {
			if (VelleviaSharedPreferences.getPhoneRegistered(getActivity())) {
				String title = getResources()
						.getString(
								R.string.v2_5_grid_item_connect_network_phone_disconnect_ask_title);
				String body = getResources()
						.getString(
								R.string.v2_5_grid_item_connect_network_phone_disconnect_ask_body);
				String yes = getResources()
						.getString(
								R.string.v2_5_grid_item_connect_network_phone_disconnect_ask_answer_yes);
				String no = getResources()
						.getString(
								R.string.v2_5_grid_item_connect_network_phone_disconnect_ask_answer_no);
				Dialogs.showYesNoDialog(title, body, yes, no, new Runnable() {
					@Override
					public void run() {
						new AsyncWaitingNetworkTask<Void, Void, Void, BetterActivity>() {
							@Override
							protected BetterActivity getActivity() {
								return MyAccountActivity.this;
							}

							@Override
							protected Void _doInBackground(Void... params)
									throws IOException, BusinessException {
								DataHandler.phoneDeregister(getUid(), getAccessToken());
								return null;
							}

							@Override
							protected void _onPostExecute(Void result) {
								super._onPostExecute(result);
								// The phone row is refreshed only after deregistration succeeds on
								// the server.
								if (!hasError()) {
									updatePhoneState();
								}
							}
						}.executeIt();
					}
				}, null, getActivity());

			} else {
				if (ConnectivityReceiver.isConnected()) {
					ActivitiesRouter.gotoPhoneRegistration(getActivity());
				} else {
					Dialogs.simpleNoInternet(getActivity());
				}
			}
			// Resets the phone toggle to the stored state right away, whichever branch ran above.
			updatePhoneState();
		}
	}

	public void updateEmailState() {
		// Without a custom email the icon, field and button of the email row are all hidden with
		// GONE, which also frees their space.
		if (VelleviaSharedPreferences.getCustomEmailConnected(getActivity())) {
			if (VelleviaSharedPreferences.isVerifiedEmail(getActivity())) {
				findViewById(R.id.field_email_btn).setVisibility(
						View.INVISIBLE);
			} else {
				findViewById(R.id.field_email_btn).setVisibility(
						View.VISIBLE);
			}
		} else {
			findViewById(R.id.field_email_icon).setVisibility(View.GONE);
			findViewById(R.id.field_email).setVisibility(View.GONE);
			findViewById(R.id.field_email_btn).setVisibility(View.GONE);
		}
	}

	/**
	 * Synchronized together with the null check so concurrent taps start at most one verification
	 * request.
	 */
	public synchronized void verifyEmail(View view) {
		if (!ConnectivityReceiver.isConnected()) {
			Dialogs.simpleNoInternet(getActivity());
		} else {
			if (userEmailRequestVerificationTask == null) {
				userEmailRequestVerificationTask = new UserEmailRequestVerificationTask<MyAccountActivity>() {
					@Override
					protected boolean isBackground() {
						return true;
					}

					@Override
					protected void onNoInternetMessageAndCancel() {
						userEmailRequestVerificationTask = null;
					}

					@Override
					@SuppressWarnings("unchecked")
					protected MyAccountActivity getActivity() {
						return MyAccountActivity.this;
					}

					@Override
					protected void _onPostExecute(Void result) {
						super._onPostExecute(result);
						userEmailRequestVerificationTask = null;
						// A success message appears only when the request finished without error;
						// the task field is cleared either way.
						if (!hasError()) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showInfo(
											getString(R.string.v2_act_configuration_profile_verification_confirmation_title),
											getString(R.string.v2_act_configuration_profile_verification_confirmation_message));
								}
							});
						}
					}
				};
				userEmailRequestVerificationTask.executeIt();
			}
		}
	}

}
