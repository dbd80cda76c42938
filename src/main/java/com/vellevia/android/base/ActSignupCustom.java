/*
 * Collects a new account's name, email, password, birth date, gender and optional photo, then
 * registers it. signup builds a UserProfile from the fields and runs an email-existence check. It
 * then validates the profile, asks for confirmation and sends the registration in a background
 * network task, which hands the result to onPostConnect. Choosing a birth date leads straight into
 * the gender dialog, and both dialogs and the toggle keep isMale in step. Email and password come
 * prefilled from the intent extras, and back, home and goBack each return to the welcome screen.
 */
package com.vellevia.android.base;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Dialogs;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaConstants;
import com.vellevia.android.custom_views.ButtonWithProgressIndicator;
import com.vellevia.android.custom_views.LazyLoadingCircularImageView;
import com.vellevia.android.custom_views.LazyLoadingImageView;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.tasks.AsyncWaitingNetworkTask;
import com.vellevia.android.tasks.CheckEmailExistanceTask;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.UpdateProfile;
import com.vellevia.models.UserProfile;
import com.normezo.sdk.NormeZoAnnotations;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

@NormeZoAnnotations.NormeZoDontInvokeEventsForListener
public class ActSignupCustom extends BetterActivity implements CompoundButton.OnCheckedChangeListener {

	@Override
	protected boolean skipOverridingFonts() {
		// Returns true; this screen sets its own fonts through the UiUtils.fixFont calls in
		// onCreate.
		return true;
	}

	/**
	 * Starts at the default birth date so the picker opens there. Whether a date is sent depends
	 * on the field's text, not on this value.
	 */
	private Date birthDate = VelleviaConstants.DEFAULT_DATE_OF_BIRTH().getTime();
	/**
	 * Randomized in onCreate, then updated by the gender toggle and the gender dialog.
	 */
	private boolean isMale = true;

	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DATE_DIALOG_ID = 1;
	private static final int MALE_FEMALE_DIALOG_ID = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_act_signup_custom);

		getUserProfile();

		// Reads the theme's action bar height in pixels. The photo's top margin is set to 1.2
		// times that height so the photo sits below the transparent action bar; the typed array is
		// recycled as soon as it has been read.
		TypedArray styledAttributes = getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.actionBarSize });
		int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
		styledAttributes.recycle();

		((ViewGroup.MarginLayoutParams) findViewById(R.id.field_photo).getLayoutParams()).topMargin = (int) (mActionBarSize * 1.2f);

		initializeMobileAppTracking();
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Color 0 is fully transparent, so the background image shows through the action bar.
		getActionBar().setBackgroundDrawable(new ColorDrawable(0));

		for (int resId : new int[] { R.id.field_fullname, R.id.field_password, R.id.field_dateofbirth,
				R.id.field_gender_title, R.id.field_gender_title }) {
			TextView t = findTextViewById(resId);
			// Kindle Fire devices get size 30 instead of 34.
			if (CommonUtils.isKindleFire()) {
				UiUtils.fixFont(t, TypeFaces.createDefaultLight(getActivity()), 30,
						R.color.white, getActivity());
			} else {
				UiUtils.fixFont(t, TypeFaces.createDefaultLight(getActivity()), 34,
						R.color.white, getActivity());
			}
		}

		UiUtils.fixFont(findTextViewById(R.id.field_email),
				TypeFaces.createDefaultLight(getActivity()), 34, R.color.v3_99ffffff, getActivity());

		ButtonWithProgressIndicator button = (ButtonWithProgressIndicator) findViewById(R.id.button);

		button.setBackgroundResource(R.drawable.v3_button_background_white);

		UiUtils.fixFont(button, TypeFaces.createDefaultLight(getActivity()), 40,
				R.color.v3_13a89e, getActivity());

		getFieldPassword().setTransformationMethod(new PasswordTransformationMethod());
		findViewById(R.id.field_gender_wrapper).setPadding(20, 0, 20, 0);
		((LazyLoadingImageView) findViewById(R.id.background)).load(
				"file:///android_asset/bundled/" + "v2_welcome_background.jpg", 0);

		// Container and button take 90% of the screen width, and the button sits 5% of the width
		// above the bottom. For example, a 1080 px wide screen gives 972 px and a 54 px margin.
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		findViewById(R.id.container).getLayoutParams().width = Math.round(size.x * 0.90f);
		RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) findViewById(R.id.button)
				.getLayoutParams();
		l.width = Math.round(size.x * 0.90f);
		l.bottomMargin = Math.round(size.x * 0.05f);

		UiUtils.fixViewSize(findToggleButtonById(R.id.field_is_male), 100, 50);

		// On screens under 600 dp wide, the photo shrinks to 60 dp square and the listed fields
		// get a 16 dp top margin.
		if (CommonUtils.isDeviceWidthLessThan(600, this)) {
			LazyLoadingCircularImageView fieldPhoto = (LazyLoadingCircularImageView) findViewById(R.id.field_photo);
			fieldPhoto.getLayoutParams().width = CommonUtils.toPixelsFromDP(60, this);
			fieldPhoto.getLayoutParams().height = fieldPhoto.getLayoutParams().width;

			for (int resId : new int[] { R.id.field_dateofbirth, R.id.field_email,
					R.id.field_fullname, R.id.field_gender_wrapper }) {
				((LinearLayout.LayoutParams) findViewById(resId).getLayoutParams()).topMargin = CommonUtils
						.toPixelsFromDP(16, getActivity());
			}
		}

		UiUtils.fixViewSize(findToggleButtonById(R.id.field_is_male), 120, 60);

		// Prefilled from the intent's email and password extras.
		getFieldEmail().setText(getDefaultEmail());
		getFieldPassword().setText(extras().getString("password"));

		findToggleButtonById(R.id.field_is_male).setOnCheckedChangeListener(this);

		// Gender starts random, with a 50% chance of male.
		isMale = (Math.random() < 0.5);

		if (Logger.LOG) {
			Logger.Log(getClass(), "Default is Male?", isMale);
		}

		// performClick toggles the button to match isMale and, since the listener is already set,
		// fires onCheckedChanged with the same value. setChecked and setSelected then pin both
		// states explicitly.
		if (findToggleButtonById(R.id.field_is_male).isChecked() != isMale) {
			findToggleButtonById(R.id.field_is_male).performClick();
		}
		findToggleButtonById(R.id.field_is_male).setChecked(isMale);
		findToggleButtonById(R.id.field_is_male).setSelected(isMale);

		// Turns focus into a click, so reaching the date field by focus behaves like tapping it.
		getFieldDateOfBirth().setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					v.performClick();
				}
			}
		});
	}

	// Date picker callback
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		// The month is zero-based, as the picker supplies it, and the time of day stays at the
		// current time. After the date is stored and shown, the gender dialog opens, chaining the
		// two pickers.
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, monthOfYear);
			cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			birthDate = cal.getTime();

			updateDateOfBirthField();
			showMaleFemalePicker(findViewById(R.id.field_is_male));
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Unlike goBack, this returns to welcome without passing the typed email or password.
		case android.R.id.home:
			ActivitiesRouter.gotoWelcome(this, null, null);
			return true;

		default:
			return super.onOptionsItemSelected(item);

		}
	}

	@Override
	protected boolean _onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ActivitiesRouter.gotoWelcome(this, null, null);
			return true;
		}

		return super._onKeyDown(keyCode, event);
	}

	@Override
	public void goBack(View v) {
		// Hands the typed email and password back to the welcome screen.
		ActivitiesRouter.gotoWelcome(this, getFieldEmail().getText().toString(), getFieldPassword()
				.getText().toString());
	}

	private UserProfile getUserProfile() {
		UserProfile userProfile = new UserProfile();

		userProfile.setFullname(findEditTextById(R.id.field_fullname).getText().toString());
		userProfile.setEmail(getFieldEmail().getText().toString());
		userProfile.setPassword(getFieldPassword().getText().toString());
		// The birth date is null while the date field is empty, even though birthDate always holds
		// a value.
		userProfile
				.setBirthDate(getFieldDateOfBirth().getText().length() == 0 ? null : birthDate);
		userProfile.setMale(isMale);
		// An empty array when no photo has been chosen.
		userProfile.setPhoto(imageData);

		return userProfile;
	}

	private String getSessionId() {
		// Reads session_id from the launching intent; it is sent with the registration.
		return getIntent().getExtras().getString("session_id");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:

			Calendar c = Calendar.getInstance();

			// The picker opens on the current birth date, or on the default one if it is null.
			if (birthDate != null) {
				c.setTime(birthDate);
			} else {
				c.setTime(VelleviaConstants.DEFAULT_DATE_OF_BIRTH().getTime());
			}

			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog dialog = new DatePickerDialog(getActivity(), mDateSetListener, year,
					month, day);

			dialog.setTitle(R.string.v2_signup_date_of_birth_hint);

			return dialog;
		case MALE_FEMALE_DIALOG_ID:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.v2_gender_title).setItems(R.array.genders,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Item 0 of R.array.genders means male, and any other index means
							// female. The toggle is then synced the same way onCreate does it.
							isMale = which == 0;

							if (findToggleButtonById(R.id.field_is_male).isChecked() != isMale) {
								findToggleButtonById(R.id.field_is_male).performClick();
							}
							findToggleButtonById(R.id.field_is_male).setChecked(isMale);
							findToggleButtonById(R.id.field_is_male).setSelected(isMale);
						}
					});

			return builder.create();
		}

		// Unknown ids produce no dialog.
		return null;
	}

	private void updateDateOfBirthField() {
		getFieldDateOfBirth().setText(CommonUtils.toString(birthDate));
	}

	public void showDatePicker(View v) {
		showDialog(DATE_DIALOG_ID);
	}

	public void showTakeOrChoosePhoto(View v) {
		InputMethodManager imm;
		// Hides the soft keyboard before the photo chooser opens over it.
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		ActivitiesRouter.showPhotoChooser(this);
	}

	@Override
	protected void _onActivityResult(int requestCode, int resultCode, Intent data) {
		super._onActivityResult(requestCode, resultCode, data);

		// 4 is the request code of the photo chooser
		if (requestCode == 4 && resultCode == RESULT_OK) {
			// The imagePath extra names the chosen file. It is scaled to profile size, kept as
			// JPEG bytes for the registration and shown in the photo view.
			String filePath = data.getStringExtra("imagePath");

			if (filePath != null) {
				
				Bitmap bitmap = CommonUtils.toScaledProfileImage(filePath);
				 
				imageData = CommonUtils.toJPEG(bitmap);
				getFieldPhoto().setImageBitmap(bitmap);
			}
		}
	}

	private void showMaleFemalePicker(View findViewById) {
		showDialog(MALE_FEMALE_DIALOG_ID);
	}

	private LazyLoadingCircularImageView getFieldPhoto() {
		return (LazyLoadingCircularImageView) findImageViewById(R.id.field_photo);
	}

	/**
	 * Photo bytes sent with the registration. They stay empty until the chooser returns a file.
	 */
	private byte[] imageData = new byte[] {};

	private String getDefaultEmail() {
		return extras().getString("email");
	}

	private EditText getFieldDateOfBirth() {
		return findEditTextById(R.id.field_dateofbirth);
	}

	private EditText getFieldPassword() {
		return findEditTextById(R.id.field_password);
	}

	private TextView getFieldEmail() {
		return findTextViewById(R.id.field_email);
	}

	private TextView getFieldName() {
		return findTextViewById(R.id.field_fullname);
	}

	/**
	 * Starts the button's progress indicator and checks whether the email is taken. Each branch
	 * below that ends without registering stops the indicator again.
	 */
	public void signup(View v) {

		((ButtonWithProgressIndicator) findViewById(R.id.button)).startProgress();

		// Snapshot taken once, so edits made after tapping do not reach this registration.
		final UserProfile userProfile = getUserProfile();

		new CheckEmailExistanceTask() {

			@Override
			protected String getDefaultPassword() {
				return null;
			}

			@Override
			protected BetterActivity getActivity() {
				return ActSignupCustom.this;
			}

			@Override
			protected void onMailNotExist() {
				UserProfile.VALIDATION_ERROR validationError;
				// The profile is validated only after the email is known to be free. A failing
				// check shows the message for its validation error instead of the confirmation.
				if ((validationError = userProfile.validate()) == UserProfile.VALIDATION_ERROR.NONE) {
					Statistics.onSignupCustom(Statistics.SIGNUP_CUSTOM_STEP.CONFIRMATION_SHOWN);
					Dialogs.showYesNoDialog(
							getString(R.string.v2_signup_confirmation_dialog_title),
							String.format(
									getString(R.string.v2_signup_confirmation_dialog_body),
									userProfile.getEmail()),
							getString(R.string.v2_signup_confirmation_dialog_yes),
							getString(R.string.v2_signup_confirmation_dialog_no), new Runnable() {

								@Override
								public void run() {
									Statistics.onSignupCustom(Statistics.SIGNUP_CUSTOM_STEP.CONFIRMATION_YES);
									new AsyncWaitingNetworkTask<Void, Void, UpdateProfile, ActSignupCustom>() {

										@Override
										protected ActSignupCustom getActivity() {
											return ActSignupCustom.this;
										}

										@Override
										protected UpdateProfile _doInBackground(Void... params)
												throws IOException, BusinessException {
											// Sends the split first and last name, the birth date
											// as text, the device, the intent's session id, the
											// photo bytes and gender as "male" or "female".
											UpdateProfile register = DataHandler
													.wb_userRegisterOneStep(userProfile
															.getFirstName(), userProfile
															.getLastName(), userProfile.getEmail(),
															userProfile.getPassword(),
															CommonUtils.toString(userProfile
																	.getBirthDate()), DataHandler
																	.getDevice(getActivity()),
															getSessionId(), userProfile.getPhoto(),
															userProfile.isMale() ? "male"
																	: "female", getActivity());

											// The local photo and the fromSignup flag are set on
											// the server's result before it goes to onPostConnect.
											register.setPhoto(userProfile.getPhoto());
											register.setFromSignup(true);
											return register;
										}

										@Override
										protected void _onPostExecute(UpdateProfile _userProfile) {
											super._onPostExecute(_userProfile);
											// On success the progress keeps running while
											// onPostConnect takes over; on error only the
											// indicator is stopped.
											if (hasError() == false) {
												Statistics.onSignupCustom(Statistics.SIGNUP_CUSTOM_STEP.COMPLETED);
												ActSignupCustom.this.onPostConnect(_userProfile);
											} else {
												((ButtonWithProgressIndicator) findViewById(R.id.button))
														.stopProgress();
											}
										}
									}.executeIt();
								}

							}, new Runnable() {

								@Override
								public void run() {
									Statistics.onSignupCustom(Statistics.SIGNUP_CUSTOM_STEP.CONFIRMATION_NO);
									// Choosing No returns focus to the email field with the
									// keyboard up so the address can be corrected.
									getFieldEmail().requestFocus();
									CommonUtils.showKeyboard(getActivity(), getFieldEmail());
									getFieldEmail().requestFocusFromTouch();
									((ButtonWithProgressIndicator) findViewById(R.id.button))
											.stopProgress();
								}
							}, getActivity());

				} else {
					((ButtonWithProgressIndicator) findViewById(R.id.button)).stopProgress();
					Statistics.onSignupCustom(Statistics.SIGNUP_CUSTOM_STEP.INVALID_PROFILE);
					Dialogs.showWarningDialog(getString(validationError.getStringResourceId()),
							getActivity());
				}

			}

			@Override
			protected void onMailExistsButNoPasswordSpecified() {
				Dialogs.showYesNoDialog(
						getString(R.string.v2_signup_email_exists_dialog_title),
						String.format(getString(R.string.v2_signup_email_exists_dialog_body),
								getEmail()),
						getString(R.string.v2_signup_email_exists_dialog_yes),
						getString(R.string.v2_signup_email_exists_dialog_no), new Runnable() {

							@Override
							public void run() {
								((ButtonWithProgressIndicator) findViewById(R.id.button))
										.stopProgress();
								// Choosing Yes opens the welcome screen with this email filled in
								// and an empty password.
								ActivitiesRouter.gotoWelcome(getActivity(), userProfile.getEmail(),
										"");
							}
						}, new Runnable() {

							@Override
							public void run() {
								// Posts the view updates to the UI thread before touching the
								// button and the email field.
								ActSignupCustom.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										((ButtonWithProgressIndicator) findViewById(R.id.button))
												.stopProgress();
										getFieldEmail().requestFocus();
										CommonUtils.showKeyboard(getActivity(), getFieldEmail());
										getFieldEmail().requestFocusFromTouch();
									}
								});
							}
						}, getActivity());
			}

			@Override
			protected String getEmail() {
				// Returns null when the typed email equals the one from the extras, and the typed
				// email otherwise. For example, an unchanged prefilled address gives null.
				return getDefaultEmail().equals(userProfile.getEmail()) ? null : userProfile
						.getEmail();
			}

		}.executeIt();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the male toggle updates isMale; it compares by identity with the view found by id.
		if (buttonView == findViewById(R.id.field_is_male)) {
			if (Logger.LOG) {
				Logger.Log(getClass(), "onCheckedChanged male?", isChecked);
			}
			isMale = isChecked;

		}
	}
}
