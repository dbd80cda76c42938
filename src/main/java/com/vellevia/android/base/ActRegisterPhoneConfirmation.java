/*
 * Second phone-registration step: shows the phone number that the previous step stored as the
 * temporary phone, takes a 4-character confirmation code and sends it to the server, or asks the
 * server to resend the code. `verify` and `resend` each keep their running
 * `AsyncWaitingNetworkTask` in a field; while that field is non-null, further taps are ignored,
 * and it is cleared when the task completes or is cancelled for lack of internet. A successful
 * confirmation ends the screen through `close` with `RESULT_OK`, while Back or `previousStep` ends
 * it with `RESULT_CANCELED`.
 */
package com.vellevia.android.base;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.tasks.AsyncWaitingNetworkTask;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.HasResponseStatus;
import com.vellevia.models.UpdateProfile;

import java.io.IOException;

public class ActRegisterPhoneConfirmation extends BetterActivity implements View.OnClickListener {

	/**
	 * This field is non-null only while a confirmation request is in flight; `verify` uses it as a
	 * re-entry guard.
	 */
	private AsyncWaitingNetworkTask<Void, Void, UpdateProfile, ActRegisterPhoneConfirmation> task;
	private AsyncWaitingNetworkTask<Void, Void, HasResponseStatus, ActRegisterPhoneConfirmation> resendTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_register_phone_confirmation);
		// A device height below 500 (in the units `getDeviceHeight` returns) switches on the
		// tighter margins in both small-screen blocks below.
		boolean smallScreen = CommonUtils.getDeviceHeight(getActivity()) < 500;

		UiUtils.fixFont(getFieldPin(), TypeFaces.createDefaultRegular(getActivity()), 24, R.color.black, getActivity());

		// Tapping the caption only moves focus to the PIN field, as handled in `onClick`.
		findViewById(R.id.caption).setClickable(true);
		findViewById(R.id.caption).setOnClickListener(this);

		if (smallScreen)
		{
			// corrigendo espacios para pantalla chicas, para que entre todo.
			View introduction = findViewById(R.id.phone);
			// The cast assumes the phone view sits in a RelativeLayout, and the params are edited
			// in place.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) introduction.getLayoutParams();
			params.topMargin = CommonUtils.toPixelsFromDP(8, getActivity());
			params.bottomMargin = CommonUtils.toPixelsFromDP(8, getActivity());
		}

		getPhone().setText(VelleviaSharedPreferences.getTempPhone(this));

		// Any editor action, such as the keyboard's Done key, submits the code; returning true
		// consumes the action.
		getFieldPin().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				verify(v);
				return true;
			}
		});
		TextView phone = (TextView) findViewById(R.id.phone);
		UiUtils.fixFont(phone, TypeFaces.createDefaultRegular(getActivity()), 28, R.color.black, getActivity());
		TextView caption = (TextView) findViewById(R.id.caption);
		UiUtils.fixFont(caption, TypeFaces.createDefaultRegular(getActivity()), 28, R.color.black, getActivity());
		EditText field_pin = (EditText) findViewById(R.id.field_pin);
		UiUtils.fixFont(field_pin, TypeFaces.createDefaultRegular(getActivity()), 28, R.color.black, getActivity());
		field_pin.setHintTextColor(getResources().getColor(R.color.greylight));
		TextView resend = (TextView) findViewById(R.id.resend);
		UiUtils.fixFont(resend, TypeFaces.createDefaultRegular(getActivity()), 28, R.color.black, getActivity());
		// For the phone view, these uniform margins replace the 8 dp top and bottom margins set in
		// the earlier small-screen block, because this block runs later.
		if (smallScreen) {
			// corrigendo espacios para pantalla chicas, para que entre todo.
			int margin = UiUtils.toAndroidLength(4); 
			((ViewGroup.MarginLayoutParams)findViewById(R.id.wrapper).getLayoutParams()).setMargins(margin, margin, margin, margin);
			((ViewGroup.MarginLayoutParams)phone.getLayoutParams()).setMargins(margin, margin, margin, margin);
			((ViewGroup.MarginLayoutParams)resend.getLayoutParams()).setMargins(margin, margin, margin, margin);
		}
		Button btn_verify = (Button) findViewById(R.id.btn_verify);
		UiUtils.fixFont(btn_verify, TypeFaces.createDefaultRegular(getActivity()), 34, R.color.white, getActivity());

	}

	@Override
	protected boolean _onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like `previousStep`: it reports `RESULT_CANCELED` and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super._onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.caption:
			getFieldPin().requestFocus();
			break;
		}
	}

	private String getPin() {
		return getFieldPin().getText().toString();
	}

	public TextView getPhone(){
		return findTextViewById(R.id.phone);
	}

	public EditText getFieldPin(){
		return findEditTextById(R.id.field_pin);
	}

	/**
	 * Besides any direct use, this is how a successful `verify` ends the screen with `RESULT_OK`.
	 */
	public void close(View v) {
		setResult(RESULT_OK);
		finish();
	}
	
	public void previousStep(View v){
		setResult(RESULT_CANCELED);
		finish();
	}

	public void resend(View v) {
		// Returns early while a resend is running, so repeated taps do not send a second request.
		synchronized (this) {
			if (resendTask != null) {
				return;
			}
		}

		resendTask = new AsyncWaitingNetworkTask<Void, Void, HasResponseStatus, ActRegisterPhoneConfirmation>() {

			@Override
			protected ActRegisterPhoneConfirmation getActivity() {
				return ActRegisterPhoneConfirmation.this;
			}

			@Override
			protected void onNoInternetMessageAndCancel() {
				// Clearing the field lets the user tap resend again once connectivity returns.
				resendTask = null;
			}

			@Override
			protected HasResponseStatus _doInBackground(Void... params) throws IOException, BusinessException {
				return DataHandler.wb_phoneResendRegistrationCode(getUid(), getAccessToken());
			}

			@Override
			protected void _onPostExecute(HasResponseStatus result) {
				super._onPostExecute(result);
				// The guard is cleared before the error check, so a failed resend can be retried.
				resendTask = null;
				// The "code sent" info dialog appears only when the task recorded no error.
				if (!hasError()) {
					showInfo(getString(R.string.v2_register_phone_confirmation_resend_code_title), getString(R.string.v2_register_phone_confirmation_resend_code_body));
				}
			}
		};
		resendTask.executeIt();
	}

	public void verify(final View v) {
		synchronized (this) {
			if (task != null) {
				return;
			}
		}

		// An invalid code never creates a task, so the guard field stays null and the user can
		// correct the code and retry.
		boolean isPinValid = validate();
		if (isPinValid) {
			task = new AsyncWaitingNetworkTask<Void, Void, UpdateProfile, ActRegisterPhoneConfirmation>() {

				@Override
				protected ActRegisterPhoneConfirmation getActivity() {
					return ActRegisterPhoneConfirmation.this;
				}

				@Override
				protected void onNoInternetMessageAndCancel() {
					task = null;
				}

				@Override
				protected UpdateProfile _doInBackground(Void... params) throws IOException, BusinessException {
					// The server returns the updated profile, which is checked below before it is
					// returned.
					UpdateProfile updatedProfile = DataHandler.wb_phoneConfirmRegistration(getUid(), getAccessToken(), getPin(), getActivity());

					// A non-empty phone in the response marks the contact list as changed in
					// shared preferences.
					if (!CommonUtils.isEmptyOrNull(updatedProfile.getPhone())) {
						//if it's not null or empty, phone has been set
						VelleviaSharedPreferences.setContactListChanged(getActivity());
					}

					return updatedProfile;
				}

				@Override
				protected void _onPostExecute(UpdateProfile result) {
					super._onPostExecute(result);
					if (!hasError()) {
						// Only an error-free result closes the screen with `RESULT_OK`; on error
						// it stays open for another attempt.
						close(v);
					}
					task = null;
				}
			};
			task.executeIt();
		}
	}

	/**
	 * Accepts any text of exactly length 4 without checking that it is digits: for example "12a4"
	 * passes, while "123" shows the length warning, forces the soft keyboard open and refocuses
	 * the field.
	 */
	private boolean validate() {
		boolean valid = false;
		if (getPin().length() != 4) {
			showWarningDialog(getString(R.string.v2_register_phone_confirmation_confirmation_code_invalid_length));
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			getFieldPin().requestFocus();
		} else {
			valid = true;
		}
		return valid;
	}
}
