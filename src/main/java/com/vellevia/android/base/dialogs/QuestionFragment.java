/*
 * Shows a modal question dialog from a DialogModel and sends the user's answer. onCreateView
 * inflates the layout. onViewCreated squares the modal, wires clicks and calls fix(), which sizes
 * and positions every part for portrait or landscape. setModel stores the model and orientation
 * and calls fix() again. fix() does nothing until the view, the activity and the model all exist.
 * Yes/no answers go through UserCallbackTask off the main thread, while a Facebook-connect
 * question goes through FacebookCustomUtility.authorize, and answerGiven keeps a second tap from
 * sending another answer.
 */
package com.vellevia.android.base.dialogs;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.FacebookCustomUtility;
import com.vellevia.android.custom_views.ButtonWithProgressIndicator;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.ifs.OnPostConnectHandler;
import com.vellevia.android.tasks.AsyncWaitingNetworkTask;
import com.vellevia.android.tasks.SendContactListTask;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.DialogModel;
import com.vellevia.models.UpdateProfile;

import java.io.IOException;

public class QuestionFragment extends Fragment implements
		View.OnClickListener {

	/**
	 * Set only by setModel; it picks the sizes in fix(), the rotation in onViewCreated and the
	 * orientation passed to the info dialogs.
	 */
	private boolean	isPortrait	= true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without attaching it to a parent; the fragment manager adds it to
		// the container.
		return inflater.inflate(R.layout.v2_3_5_question_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View modal = view.findViewById(R.id.modal);
		// The modal is made 90% of the shorter screen side and square, e.g. 1080x1920 gives
		// 972x972; fix() resizes it again once a model is set.
		modal.getLayoutParams().width = (int) (0.9f * Math.min(CommonUtils.getDeviceWidth(VelleviaApplication.get()), CommonUtils.getDeviceHeight(VelleviaApplication.get())));
		modal.getLayoutParams().height = modal.getLayoutParams().width;
		// Listeners are wired before fix() so the buttons respond even while no model has been
		// set.
		addListeners();
		fix();
		// In landscape the root is turned 90 degrees and its width and height swapped, e.g. a
		// 1920x1080 display gives pivot (960, 960) and a 1080-wide, 1920-tall root.
		if (!isPortrait) {
			View root = view;
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int originalWidth = size.x;
			int origianlHeight = size.y;
			root.setPivotX(originalWidth / 2);
			root.setPivotY(originalWidth / 2);
			root.setRotation(90);
			root.getLayoutParams().width = origianlHeight;
			root.getLayoutParams().height = originalWidth;

		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Repeated here because setModel may have run before attachment, when getActivity() was
		// still null and fix() returned without effect.
		fix();
	}

	/**
	 * Applies fonts, sizes, positions, texts and button visibility from model and isPortrait; safe
	 * to call repeatedly, each call overwrites the previous layout values.
	 */
	private void fix() {
		if (getView() != null && getActivity() != null && model != null) {
			((TextView) getView().findViewById(R.id.title)).setTypeface(TypeFaces.createDefaultRegular(getActivity()));
			UiUtils.fixFontSize((TextView) getView().findViewById(R.id.title), 48);
			((TextView) getView().findViewById(R.id.question)).setTypeface(TypeFaces.createDefaultRegular(getActivity()));
			UiUtils.fixFontSize((TextView) getView().findViewById(R.id.question), 36);
			((ButtonWithProgressIndicator) getView().findViewById(R.id.btn_yes)).setTypeface(TypeFaces.createDefaultRegular(getActivity()));
			UiUtils.fixFontSize((ButtonWithProgressIndicator) getView().findViewById(R.id.btn_yes), 36);
			((ButtonWithProgressIndicator) getView().findViewById(R.id.btn_no)).setTypeface(TypeFaces.createDefaultRegular(getActivity()));
			UiUtils.fixFontSize((ButtonWithProgressIndicator) getView().findViewById(R.id.btn_no), 36);
			int modalWidth;
			if (isPortrait)
				modalWidth = 575;
			else
				modalWidth = 862;
			int modalHeight;
			if (isPortrait)
				modalHeight = 856;
			else
				modalHeight = 580;
			int buttonWidth;
			if (isPortrait)
				buttonWidth = 253;
			else
				buttonWidth = 370;
			// Gap left, between and right of the two buttons: portrait (575 - 2*253)/3 = 23,
			// landscape (862 - 2*370)/3 = 40 after integer division.
			int freeSpace = (modalWidth - 2 * buttonWidth) / 3;
			// Bottom margin of the buttons: portrait ceil(1.66*23) = 39, landscape ceil(0.75*40) =
			// 30.
			int iphoneBottom = (int) Math.ceil(isPortrait ? 1.66f * freeSpace : 0.75f * freeSpace);
			int headerImage;
			if (isPortrait)
				headerImage = R.drawable.v2_3_5_question_header;
			else
				headerImage = R.drawable.v2_3_5_question_header_land;
			int headerImageHeight;
			if (isPortrait)
				headerImageHeight = 273;
			else
				headerImageHeight = 209;
			((ImageView) getView().findViewById(R.id.header_image)).setBackgroundResource(headerImage);

			UiUtils.fixViewSize(getView().findViewById(R.id.btn_close), 63, 63);
			UiUtils.fixViewSize(getView().findViewById(R.id.modal), modalWidth, modalHeight);
			UiUtils.fixViewSize(getView().findViewById(R.id.btn_yes), buttonWidth, 78);
			UiUtils.fixViewSize(getView().findViewById(R.id.btn_no), buttonWidth, 78);
			// The question area gives up 78 units for the button row whenever a button will show,
			// e.g. portrait 856 - 273 - 78 - 46 = 459, or 537 when there are no answers.
			if (isFacebookConnect() || !model.getAnswers().isEmpty())
				UiUtils.fixViewSize(getView().findViewById(R.id.question), modalWidth - 2 * freeSpace, modalHeight - headerImageHeight - 78 - 2 * freeSpace);
			else
				UiUtils.fixViewSize(getView().findViewById(R.id.question), modalWidth - 2 * freeSpace, modalHeight - headerImageHeight - 2 * freeSpace);

			UiUtils.fixPositionTopLeft(getView().findViewById(R.id.question), Integer.MIN_VALUE, freeSpace);
			UiUtils.fixPositionTopLeft(getView().findViewById(R.id.btn_yes), 0, freeSpace);
			UiUtils.fixPositionTopLeft(getView().findViewById(R.id.btn_no), 0, freeSpace);
			UiUtils.fixPositionBottom(getView().findViewById(R.id.btn_yes), iphoneBottom);
			UiUtils.fixPositionBottom(getView().findViewById(R.id.btn_no), iphoneBottom);

			if (isFacebookConnect()) {
				getView().findViewById(R.id.btn_yes).setVisibility(View.GONE);
				getView().findViewById(R.id.btn_no).setVisibility(View.GONE);
				getView().findViewById(R.id.btn_yes_facebook).setVisibility(View.VISIBLE);
				UiUtils.fixViewSize(getView().findViewById(R.id.btn_yes_facebook), 462, 78);
				UiUtils.fixPositionBottom(getView().findViewById(R.id.btn_yes_facebook), iphoneBottom);
				UiUtils.fixPositionTopLeft(getView().findViewById(R.id.btn_yes_facebook), Integer.MIN_VALUE, 89);

			} else {
				getView().findViewById(R.id.btn_yes_facebook).setVisibility(View.GONE);
				getView().findViewById(R.id.btn_yes).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.btn_no).setVisibility(View.VISIBLE);
			}

			// A missing or empty title hides the title view; otherwise the title is rendered as
			// HTML, as the question text is.
			if (CommonUtils.isEmptyOrNull(model.getTitle())) {
				((TextView) getView().findViewById(R.id.title)).setVisibility(View.GONE);
			} else {
				((TextView) getView().findViewById(R.id.title)).setText(Html.fromHtml(model.getTitle()));
				((TextView) getView().findViewById(R.id.title)).setVisibility(View.VISIBLE);
			}
			((TextView) getView().findViewById(R.id.question)).setText(Html.fromHtml(model.getText()));

			// This block settles the final state: a Facebook question shows only its own button
			// and blanks the yes/no texts, an empty answer list hides all three, otherwise yes/no
			// take the model's answer texts.
			if (isFacebookConnect()) {
				getView().findViewById(R.id.btn_yes).setVisibility(View.GONE);
				getView().findViewById(R.id.btn_no).setVisibility(View.GONE);
				getView().findViewById(R.id.btn_yes_facebook).setVisibility(View.VISIBLE);
				((ButtonWithProgressIndicator) getView().findViewById(R.id.btn_yes)).setText("");
				((ButtonWithProgressIndicator) getView().findViewById(R.id.btn_no)).setText("");
			} else if (model.getAnswers().isEmpty()) {
				getView().findViewById(R.id.btn_yes).setVisibility(View.GONE);
				getView().findViewById(R.id.btn_no).setVisibility(View.GONE);
				getView().findViewById(R.id.btn_yes_facebook).setVisibility(View.GONE);
			} else {
				((ButtonWithProgressIndicator) getView().findViewById(R.id.btn_yes)).setText(model.getPositiveAnswerText());
				((ButtonWithProgressIndicator) getView().findViewById(R.id.btn_no)).setText(model.getNegativeAnswerText());
				getView().findViewById(R.id.btn_yes).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.btn_no).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.btn_yes_facebook).setVisibility(View.GONE);
			}

		}
	}

	/**
	 * question_container is included so a tap on the area around the modal acts like the close
	 * button.
	 */
	private void addListeners() {
		if (getView() != null)
			for (int btnId : new int[] { R.id.btn_yes_facebook, R.id.btn_yes, R.id.btn_no, R.id.btn_close, R.id.question_container }) {
				getView().findViewById(btnId).setOnClickListener(this);
			}
	}

	private DialogModel	model	= null;

	public DialogModel getModel() {
		return model;
	}

	/**
	 * May be called before the view exists; the later onViewCreated and onActivityCreated calls to
	 * fix() then apply the model.
	 */
	public void setModel(DialogModel model, boolean isPortrait) {
		this.model = model;
		this.isPortrait = isPortrait;
		fix();
	}

	/**
	 * Only hides the root view, it does not remove the fragment. null shows nothing more; true or
	 * false shows the matching connect-network info dialog. UserCallbackTask passes the answer
	 * itself, so yes/no answers also end with one of these dialogs.
	 */
	private void removeFromActivity(Boolean onYes) {
		if (getView() != null) {
			getView().setVisibility(View.GONE);
			if (onYes != null) {
				if (onYes) {
					ActivitiesRouter.showInfo((BetterActivity) getActivity(), getResources().getString(R.string.v2_3_5_question_connect_network_yes_title), getResources().getString(R.string.v2_3_5_question_connect_network_yes_message),
							getResources().getString(R.string.v2_3_5_question_connect_network_yes_ok), isPortrait);
				} else {
					ActivitiesRouter.showInfo((BetterActivity) getActivity(), getResources().getString(R.string.v2_3_5_question_connect_network_no_title), getResources().getString(R.string.v2_3_5_question_connect_network_no_message),
							getResources().getString(R.string.v2_3_5_question_connect_network_no_ok), isPortrait);
				}
			}
		}
	}

	/**
	 * Posted to the main thread because it is also called from task and authorization callbacks;
	 * views of any other type get no spinner.
	 */
	private void startProgress(final View button) {
		if (button instanceof ButtonWithProgressIndicator) {
			final ButtonWithProgressIndicator _button = (ButtonWithProgressIndicator) button;
			CommonUtils.runOnMainThread(getActivity(), new Runnable() {

				@Override
				public void run() {
					_button.startProgress();
				}
			});
		}
	}

	/**
	 * Counterpart of startProgress, posted to the main thread in the same way.
	 */
	private void stopProgress(final View button) {
		if (button instanceof ButtonWithProgressIndicator) {
			final ButtonWithProgressIndicator _button = (ButtonWithProgressIndicator) button;
			CommonUtils.runOnMainThread(getActivity(), new Runnable() {

				@Override
				public void run() {
					_button.stopProgress();
				}
			});
		}
	}

	private boolean isPhoneConnect() {
		return model != null && model.getType().equals("connectPhone");
	}

	private boolean isFacebookConnect() {
		return model != null && model.getType().equals("connectFacebook");
	}

	/**
	 * Set by the first yes/no tap and checked under the fragment's lock; only the last Facebook
	 * callback clears it again, allowing a retry.
	 */
	private boolean	answerGiven	= false;

	@Override
	public void onClick(final View v) {
		// Clicks arriving after the fragment is detached or its view is gone are ignored.
		if (getView() != null && isAdded()) {
			switch (v.getId()) {
			case R.id.question_container:
			case R.id.btn_close:
				// Closing a Facebook question shows the "no" info dialog and leaves the model
				// unconsumed; any other question is consumed and its fragment removed.
				if (isFacebookConnect()) {
					removeFromActivity(false);
				} else {
					// Consumed as DoubleActionFragment's close does; the card asks an unconsumed
					// question again on its next layout.
					model.consume();
					getActivity().getFragmentManager().beginTransaction().remove(this).commit();
				}
				break;
			case R.id.btn_yes:
			case R.id.btn_yes_facebook:
				// Check and set happen inside one lock so that only the first of two quick taps
				// goes on; the break leaves the switch.
				synchronized (this) {
					if (answerGiven)
						break;
					answerGiven = true;
				}
				if (isFacebookConnect()) {
					// The first runnable tints the button and starts its spinner. The handler,
					// given the updated profile, stops the spinner, shows the "yes" info and
					// consumes the model. The last runnable stops the spinner, clears answerGiven
					// so another tap is accepted, and shows the "no" info.
					FacebookCustomUtility.authorize((BetterActivity) getActivity(), new Runnable() {

						@Override
						public void run() {
							v.setBackgroundColor(Color.parseColor("#3b5998"));
							startProgress(v);
						}
					}, new OnPostConnectHandler() {

						@Override
						public void handle(UpdateProfile profile) {
							stopProgress(v);
							removeFromActivity(true);
							model.consume();
						}
					}, new Runnable() {

						@Override
						public void run() {
							stopProgress(v);
							synchronized (QuestionFragment.this) {
								answerGiven = false;
							}
							removeFromActivity(false);
						}
					}, true);
				} else {
					// executeIt(true) becomes params[0] in _doInBackground. On completion the
					// spinner stops, the task's own _onPostExecute hides the dialog if no error
					// occurred, and the model is consumed; a phone-connect question then starts
					// copying local contacts.
					new UserCallbackTask() {
					
						@Override
						protected void _onPreExecute() {
							startProgress(v);
							super._onPreExecute();
						}
					
						@Override
						protected void _onPostExecute(Boolean result) {
							stopProgress(v);
							super._onPostExecute(result);
							model.consume();
							if (isPhoneConnect())
								SendContactListTask.startCopyingLocalContacts(getActivity());
						}
					}.executeIt(true);
				}
				break;
			case R.id.btn_no:
				synchronized (this) {
					if (answerGiven)
						break;
					answerGiven = true;
				}
				// Declining a Facebook question needs no network call: the dialog is hidden, the
				// "no" info shown and the model consumed.
				if (isFacebookConnect()) {
					removeFromActivity(false);
					model.consume();
				} else {
					new UserCallbackTask() {
					
						@Override
						protected void _onPreExecute() {
							startProgress(v);
							super._onPreExecute();
						}
					
						@Override
						protected void _onPostExecute(Boolean result) {
							stopProgress(v);
							super._onPostExecute(result);
							model.consume();
						}
					}.executeIt(false);
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * The single parameter is the user's answer. It is posted with the model's callback code, the
	 * profile is reloaded, and the answer is returned so _onPostExecute can pick the matching info
	 * dialog.
	 */
	private class UserCallbackTask extends AsyncWaitingNetworkTask<Boolean, Void, Boolean, BetterActivity> {

		@Override
		protected BetterActivity getActivity() {
			return (BetterActivity) QuestionFragment.this.getActivity();
		}

		@Override
		protected boolean isBackground() {
			return true;
		}

		@Override
		protected Boolean _doInBackground(Boolean... params) throws IOException, BusinessException {
			// The answer goes as a JSON body, e.g. executeIt(false) sends {"answer": false}.
			if (params[0])
				DataHandler.userCallback(getUid(), getAccessToken(), getModel().getCallbackCode(), "{\"answer\": true}");
			else
				DataHandler.userCallback(getUid(), getAccessToken(), getModel().getCallbackCode(), "{\"answer\": false}");
			DataHandler.wb_getProfile(getUid(), getAccessToken(), getActivity(), false);
			return params[0];
		}

		@Override
		protected void _onPostExecute(Boolean result) {
			super._onPostExecute(result);
			// The fragment is hidden only when hasError() reports nothing; after a failure the
			// dialog stays on screen with its spinner stopped by the caller's override.
			if (!hasError())
				removeFromActivity(result);
		}
	}

}
