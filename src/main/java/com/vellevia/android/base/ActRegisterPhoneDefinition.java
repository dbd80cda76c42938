/*
 * First phone-registration step: the user picks a country dialling prefix from an embedded
 * CountryPicker fragment and types a number. After a yes/no confirmation the number is sent to the
 * server; on success it is stored as the temporary phone and the confirmation screen is opened.
 * The prefix is preselected from the stored international code or else from US, and the number is
 * prefilled from the device number when that number starts with the stored prefix.
 * `countryPickerShown`, set by the fade callbacks, lets Back close the picker overlay instead of
 * leaving the screen, and `nextStepTask` blocks a second request while one runs.
 */
package com.vellevia.android.base;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.countrypicker.Country;
import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;
import com.vellevia.android.R;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.ContactServices;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Dialogs;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.tasks.AsyncWaitingNetworkTask;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.HasResponseStatus;

import java.io.IOException;

public class ActRegisterPhoneDefinition extends BetterActivity {

	/**
	 * This field is non-null only while the registration request runs; `nextStep` uses it as a
	 * guard.
	 */
	private AsyncWaitingNetworkTask<Void, Void, HasResponseStatus, ActRegisterPhoneDefinition> nextStepTask;

	/**
	 * Written only by the two fade runnables under the activity lock, and read by `_onKeyDown`.
	 */
	private boolean countryPickerShown = false;

	private CountryPicker picker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_register_phone_definition);
		// On devices narrower than 400 (in the units `getDeviceWidth` returns), the introduction's
		// vertical margins are removed.
		if (CommonUtils.getDeviceWidth(getActivity()) < 400) {
			//corrigendo espacios para pantallas chicas, para que entre todo.
			View introduction = findViewById(R.id.introduction);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) introduction.getLayoutParams();
			params.topMargin = 0;
			params.bottomMargin = 0;
		}


		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		picker = new CountryPicker();
		picker.setListener(new CountryPickerListener() {
			@Override
			public void onSelectCountry(Country country) {
				hideCountries();
				setCountry(country);
			}
		});


		transaction.replace(R.id.countryPicker, picker);
		// `commitAllowingStateLoss` does not throw if the activity state was already saved, at the
		// cost of possibly losing this transaction.
		transaction.commitAllowingStateLoss();

		//establecer un pais automaticamente

		String defaultPhonePrefix = (VelleviaSharedPreferences.getPhoneInternationalCode(getActivity()));
		//last value by default
		boolean countryCodeSet = false;
		// For example, a stored "+54" becomes "54" and is compared with each country's prefix; the
		// first equal one is selected.
		if (!CommonUtils.isEmptyOrNull(defaultPhonePrefix)) {
			if (defaultPhonePrefix.startsWith("+")) {
				defaultPhonePrefix = defaultPhonePrefix.substring(1);
			}

			// This second check is needed because a stored value of just "+" becomes empty after
			// stripping.
			if (!CommonUtils.isEmptyOrNull(defaultPhonePrefix)) {
				for (Country c : picker.getAllCountries(this)) {
					if (c.getPhonePrefix() != null && c.getPhonePrefix().equals(defaultPhonePrefix)) {
						setCountry(c);
						countryCodeSet = true;
						break;
					}
				}
			}
		}

		// US is the fallback when nothing was stored or no country matched.
		if (!countryCodeSet) {
			setCountry(picker.getCountry("US", this));
		}


		//look for phone number

		String expectedPhone = ContactServices.getPhoneNumber();
		// Prefilling uses the stored prefix, not the fallback country: with prefix "54" and device
		// number "+54123456", `substring(3)` yields "123456"; with no stored prefix nothing is
		// prefilled.
		if (!CommonUtils.isEmptyOrNull(expectedPhone)) {
			//if phone is set
			if (!CommonUtils.isEmptyOrNull(defaultPhonePrefix)) {
				if (expectedPhone.startsWith("+" + defaultPhonePrefix)) {
					String barePhone = expectedPhone.substring(defaultPhonePrefix.length() + 1);
					getFieldPhoneNumber().setText(barePhone);
				}
			}
		}

		TextView introduction = (TextView) findViewById(R.id.introduction);
		UiUtils.fixFont(introduction, TypeFaces.createDefaultLight(getActivity()), 28, R.color.black, getActivity());
		TextView field_phone_prefix = (TextView) findViewById(R.id.field_phone_prefix);
		UiUtils.fixFont(field_phone_prefix, TypeFaces.createDefaultLight(getActivity()), 28, R.color.black, getActivity());
		EditText field_phone_number = (EditText) findViewById(R.id.field_phone_number);
		UiUtils.fixFont(field_phone_number, TypeFaces.createDefaultLight(getActivity()), 28, R.color.black, getActivity());
	}

	protected TextView getFieldPhonePrefix() {
		return findTextViewById(R.id.field_phone_prefix);
	}

	protected TextView getFieldPhoneNumber() {
		return findTextViewById(R.id.field_phone_number);
	}

	protected View getCountryPicker() {
		return findViewById(R.id.countryPicker);
	}

	/**
	 * A null country, for example from a failed lookup, leaves the prefix field unchanged.
	 */
	private void setCountry(Country country) {
		if (country != null) {
			getFieldPhonePrefix().setText("+" + country.getPhonePrefix());
		}
	}

	@Override
	protected void _onDestroy() {
		picker = null;
		super._onDestroy();
	}

	/**
	 * This runnable is handed to `fadeIn` in `showCountries` and marks the picker as visible for
	 * `_onKeyDown`.
	 */
	private final Runnable onShowCountryPicker = new Runnable() {

		@Override
		public void run() {
			synchronized (ActRegisterPhoneDefinition.this) {
				countryPickerShown = true;
			}
		}
	};

	/**
	 * This runnable is handed to `fadeOut` in `hideCountries` and clears the visible flag, so Back
	 * leaves the screen again.
	 */
	private final Runnable onHideCountryPicker = new Runnable() {

		@Override
		public void run() {
			synchronized (ActRegisterPhoneDefinition.this) {
				countryPickerShown = false;
			}
		}
	};

	private void hideCountries() {
		fadeOut(getCountryPicker(), onHideCountryPicker);
	}

	/**
	 * Builds the text sent to the server and saved as the temporary phone: prefix "+54" and number
	 * "123456" give "+54-123456".
	 */
	protected String getPhone() {
		return getFieldPhonePrefix().getText() + "-" + getFieldPhoneNumber().getText();
	}

	@Override
	protected void _onActivityResult(int requestCode, int resultCode, Intent data) {
		super._onActivityResult(requestCode, resultCode, data);
		// When the activity started with request code 9 reports `RESULT_OK`, this screen also
		// finishes with `RESULT_OK`.
		if (requestCode == 9 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}


	/**
	 * Flow: ignore the tap while a request runs, validate, then show a confirmation dialog whose
	 * approve callback starts the request.
	 */
	public void nextStep(View v) {
		synchronized (this) {
			if (nextStepTask != null) {
				return;
			}
		}

		boolean isValid = validate();
		if (isValid) {
			String title = getString(R.string.v2_register_phone_definition_confirmation_title);
			String body = getString(R.string.v2_register_phone_definition_confirmation_description) + " " + getPhone();
			String yes = getString(R.string.v2_register_phone_definition_confirmation_approve);
			Runnable onYes = new Runnable() {

				@Override
				public void run() {
					// The task is assigned only after the user approves, so the guard stays null
					// while the dialog is open.
					nextStepTask = new AsyncWaitingNetworkTask<Void, Void, HasResponseStatus, ActRegisterPhoneDefinition>() {

						@Override
						protected ActRegisterPhoneDefinition getActivity() {
							return ActRegisterPhoneDefinition.this;
						}

						@Override
						protected void onNoInternetMessageAndCancel() {
							nextStepTask = null;
						}

						@Override
						protected void _onPreExecute() {
							super._onPreExecute();
						}

						@Override
						protected HasResponseStatus _doInBackground(Void... params) throws IOException, BusinessException {
							HasResponseStatus status = DataHandler.wb_phoneRequestRegistration(getUid(), getAccessToken(), getPhone());
							return status;
						}

						@Override
						protected void _onPostExecute(HasResponseStatus result) {
							super._onPostExecute(result);
							if (!hasError()) {
								// Saves the phone for the confirmation screen, which reads it back
								// through `getTempPhone`.
								VelleviaSharedPreferences.setTempPhone(getActivity(), getPhone());
								ActivitiesRouter.gotoPhoneConfirmation(getActivity());
							}

							// The guard is cleared in every case, so after an error the user can
							// submit again.
							nextStepTask = null;
						}
					};
					nextStepTask.executeIt();
				}
			};
			String no = getString(R.string.v2_register_phone_definition_confirmation_no);
			Dialogs.showYesNoDialog(title, body, no, yes, null, onYes, this);
		}
	}

	/**
	 * The prefix is checked first: if it is empty, the country picker opens; if the number is
	 * empty, the keyboard is forced open on the number field.
	 */
	protected boolean validate() {
		boolean valid = false;
		if (getFieldPhonePrefix().getText().toString().isEmpty()) {
			showWarningDialog(getString(R.string.v2_register_phone_definition_prefix_required));
			showCountries(null);
		} else if (getFieldPhoneNumber().getText().toString().isEmpty()) {
			showWarningDialog(getString(R.string.v2_register_phone_definition_number_required));
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			getFieldPhoneNumber().requestFocus();
		} else {
			valid = true;
		}
		return valid;
	}

	public void close(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void showCountries(View v) {
		fadeIn(getCountryPicker(), onShowCountryPicker);
		// Focus goes to the picker's search box so the user can type a country name right away.
		picker.getSearchEditText().requestFocus();
	}

	@Override
	protected boolean _onKeyDown(int keyCode, KeyEvent event) {
		// While the picker is visible, Back hides it and consumes the key; otherwise the result is
		// set to `RESULT_CANCELED` and false is returned, leaving the key unconsumed.
		if (countryPickerShown && keyCode == KeyEvent.KEYCODE_BACK) {
			hideCountries();
			return true;
		} else {
			setResult(RESULT_CANCELED);
		}
		return false;
	}
}
