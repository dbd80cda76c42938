/*
 * Builds the settings screen in code after inflating its layout: an optional password-change form,
 * a blocked-users entry, social links, a notification list loaded from the server, help entries
 * and an about entry. onViewCreated styles the static views, registers for connectivity changes
 * and calls loadNotifications, whose background task fetches UserSettings and adds one toggle row
 * per option. Every clickable row reports to onClick, which either flips a setting in memory or
 * opens another screen. The UserSettings object held in userSettings is the one the toggles
 * change, and onPause sends it back to the server when it has unsaved changes.
 */
package com.vellevia.android.settings;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.scheduling.Scheduler;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Dialogs;
import com.vellevia.android.base.tools.FacebookCustomUtility;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.tasks.AsyncWaitingNetworkTask;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.UpdateProfile;
import com.vellevia.models.UserSettings;

import java.io.IOException;

/**
 * One click handler serves all rows: the static ones from the layout and the toggle rows built at
 * runtime.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

	/**
	 * Holds the pending fetch task. While it is non-null, loadNotifications() starts nothing.
	 * _onPostExecute clears it on both of its return paths.
	 */
	private AsyncWaitingNetworkTask<Void, Void, UserSettings, BetterActivity> loadNotifications;
	/**
	 * Settings from the last successful fetch. It stays null until then, which lets the
	 * connectivity listener retry and makes onPause skip saving. The Setting objects inside are
	 * the same ones attached as tags to the toggle rows, so onClick changes this object directly.
	 */
	private UserSettings userSettings;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings_fragment, container, false);
	}

	/**
	 * Starts a settings fetch unless one is already pending. It is called from onViewCreated, and
	 * again from the connectivity listener after an offline or failed attempt.
	 */
	private void loadNotifications() {
		if (loadNotifications == null) {
			loadNotifications = new AsyncWaitingNetworkTask<Void, Void, UserSettings, BetterActivity>() {

				@Override
				protected BetterActivity getActivity() {
					return (BetterActivity) SettingsFragment.this.getActivity();
				}

				@Override
				protected void _onPreExecute() {
					super._onPreExecute();

					// The spinner is shown only when a request can go out. Offline it is made
					// invisible but keeps its space.
					if (ConnectivityReceiver.isConnected()) {
						SettingsFragment.this.getView().findViewById(R.id.notifications_progress).setVisibility(View.VISIBLE);
					} else {
						SettingsFragment.this.getView().findViewById(R.id.notifications_progress).setVisibility(View.INVISIBLE);
					}
				}

				@Override
				protected UserSettings _doInBackground(Void... params) throws IOException, BusinessException {
					// Runs off the main thread. getUid and getAccessToken are not defined in this
					// fragment, so they come from the task base class.
					return DataHandler.getSettings(getUid(), getAccessToken(), true);
				}

				@Override
				protected boolean isBackground() {
					return true;
				}

				@Override
				protected void _onPostExecute(final UserSettings result) {
					super._onPostExecute(result);

					// The fragment's view can be destroyed while the request is in flight. In that
					// case no rows are built, but the guard field is still cleared so a later view
					// can fetch again.
					if (SettingsFragment.this.getView() == null) {
						loadNotifications = null;
						return;
					}

					// On error, userSettings stays null and no rows are added. The connectivity
					// listener can then start another fetch once the network returns.
					if (!hasError()) {
						userSettings = result;

						LinearLayout container = (LinearLayout) SettingsFragment.this.getView().findViewById(R.id.notifications_container);
						// Each option gets a one-unit-tall separator followed by a full-width text
						// row, both appended to the end of the container.
						for (final UserSettings.Setting setting : result.getOptions()) {
							ImageView separator = new ImageView(getActivity());
							separator.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
							UiUtils.fixViewSize(separator, 560, 1);
							separator.setBackgroundColor(Color.parseColor("#d8d8d8"));
							container.addView(separator);

							TextView option = new TextView(getActivity());
							option.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
							container.addView(option);

							// The Setting is stored as the view's tag. These rows are created
							// without ids, so onClick recognises them by this tag's type.
							option.setTag(setting);
							option.setText(setting.title);
							// The right-hand switch icon mirrors the setting's current value;
							// onClick swaps it the same way when the row is toggled.
							if (setting.getValue()) {
								option.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.v3_settings_switch_on, 0);
							} else {
								option.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.v3_settings_switch_off, 0);
							}
							option.setClickable(true);
							option.setOnClickListener(SettingsFragment.this);

							UiUtils.fixFont(option, TypeFaces.createDefaultLight(getActivity()), 34, R.color.v3_settings_field_textcolor, getActivity());
							UiUtils.fixViewSize(option, 555, 106);
							option.setCompoundDrawablePadding(UiUtils.toAndroidLength(12));
							// The margin casts below depend on the row having been added to the
							// LinearLayout above, which replaces plain ViewGroup.LayoutParams with
							// its own margin-capable type. Moving addView after these casts would
							// make them fail.
							option.setGravity(Gravity.CENTER_VERTICAL);

							((ViewGroup.MarginLayoutParams) option.getLayoutParams()).leftMargin = UiUtils.toAndroidLength(15);
							((ViewGroup.MarginLayoutParams) option.getLayoutParams()).rightMargin = UiUtils.toAndroidLength(20);
						}
					}

					// Cleared on both success and error, so a later connectivity change or a new
					// view can start another fetch.
					loadNotifications = null;

					// GONE here removes the spinner's space once loading is over, unlike the
					// INVISIBLE used in _onPreExecute.
					SettingsFragment.this.getView().findViewById(R.id.notifications_progress).setVisibility(View.GONE);
				}
			};

			loadNotifications.executeIt();
		}
	}

	/**
	 * Reloads only when the network is back, no settings have been loaded yet and the view still
	 * exists. Once userSettings is set, connectivity changes are ignored.
	 */
	private final BroadcastMessageHelper.OnConnectivityChangedListener onConnectivityChangedListener = new BroadcastMessageHelper.OnConnectivityChangedListener() {
		@Override
		public void onConnectivityChanged(final boolean isConnected) {
			if (isConnected && userSettings == null && getView() != null) {
				loadNotifications();
			}
		}
	};

	@Override
	public void onDestroy() {
		// Pairs with the register call in onViewCreated.
		BroadcastMessageHelper.unregister(onConnectivityChangedListener);

		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Registered before the first fetch, so that if the fetch finds no connection, a later
		// reconnect can reload the notifications.
		BroadcastMessageHelper.register(onConnectivityChangedListener);

		int padding = UiUtils.toAndroidLength(10);
		view.setPadding(padding, 0, padding, 0);

		// The password section is shown unless hasEmail() is false. Otherwise the whole container
		// is hidden and none of its views get styling or click handlers.
		if (hasEmail()) {
			view.findViewById(R.id.reset_password_container).setVisibility(View.VISIBLE);
			((ViewGroup.MarginLayoutParams) view.findViewById(R.id.reset_password_container).getLayoutParams()).topMargin = UiUtils.toAndroidLength(10);

			TextView title = (TextView) view.findViewById(R.id.reset_password_title);
			UiUtils.fixFont(title, TypeFaces.createDefaultLight(getActivity()), 40, R.color.v3_settings_single_line_button_textcolor, getActivity());
			UiUtils.fixViewSize(title, 620, 80);
			title.setPadding(UiUtils.toAndroidLength(15), 0, UiUtils.toAndroidLength(20), 0);
			title.setGravity(Gravity.CENTER_VERTICAL);
			title.setClickable(true);
			title.setOnClickListener(this);

			// All three password fields get the same font, size, gravity and side padding.
			for (int resetPasswordFieldResId : new int[] { R.id.reset_password_field_old, R.id.reset_password_field_new_1, R.id.reset_password_field_new_2 }) {
				EditText resetPasswordField = (EditText) view.findViewById(resetPasswordFieldResId);
				UiUtils.fixFont(resetPasswordField, TypeFaces.createDefaultRegular(getActivity()), 34, R.color.v3_settings_field_textcolor, getActivity());
				UiUtils.fixViewSize(resetPasswordField, 610, 106);
				resetPasswordField.setGravity(Gravity.CENTER_VERTICAL);
				resetPasswordField.setPadding(UiUtils.toAndroidLength(15), 0, UiUtils.toAndroidLength(15), 0);
			}

			TextView reset_password_error = (TextView) view.findViewById(R.id.reset_password_error);
			UiUtils.fixFont(reset_password_error, TypeFaces.createDefaultLight(getActivity()), 30, R.color.v3_settings_reset_password_error_textcolor, getActivity());
			UiUtils.fixViewSize(reset_password_error, Integer.MIN_VALUE, 106);

			Button reset_password_button = (Button) view.findViewById(R.id.reset_password_button);
			reset_password_button.setClickable(true);
			reset_password_button.setOnClickListener(this);
		} else {
			view.findViewById(R.id.reset_password_container).setVisibility(View.GONE);
		}

		TextView title = (TextView) view.findViewById(R.id.manage_blocked_user_text);
		UiUtils.fixFont(title, TypeFaces.createDefaultLight(getActivity()), 40, R.color.v3_settings_single_line_button_textcolor, getActivity());
		UiUtils.fixViewSize(title, 620, 80);
		title.setPadding(UiUtils.toAndroidLength(15), 0, UiUtils.toAndroidLength(20), 0);
		title.setGravity(Gravity.CENTER_VERTICAL);
		title.setClickable(true);
		title.setOnClickListener(this);

		ImageView separator = (ImageView) getView().findViewById(R.id.social_title_separator);
		UiUtils.fixViewSize(separator, 620, 1);

		TextView socialTitle = (TextView) view.findViewById(R.id.social_title);
		UiUtils.fixFont(socialTitle, TypeFaces.createDefaultLight(getActivity()), 40, R.color.v3_13a89e, getActivity());
		UiUtils.fixViewSize(socialTitle, 590, 80);
		socialTitle.setPadding(UiUtils.toAndroidLength(15), 0, UiUtils.toAndroidLength(15), 0);
		socialTitle.setGravity(Gravity.CENTER_VERTICAL);

		// The four social rows share one style, and all send their clicks to onClick. There, each
		// row opens its link only when the device is connected.
		for (int optionResId : new int[] { R.id.social_facebook, R.id.social_instagram, R.id.social_pinterest, R.id.social_twitter }) {
			TextView option = (TextView) view.findViewById(optionResId);
			UiUtils.fixFont(option, TypeFaces.createDefaultLight(getActivity()), 34, R.color.v3_settings_field_textcolor, getActivity());
			UiUtils.fixViewSize(option, 585, 106);

			option.setGravity(Gravity.CENTER_VERTICAL);

			((ViewGroup.MarginLayoutParams) option.getLayoutParams()).leftMargin = UiUtils.toAndroidLength(15);
			((ViewGroup.MarginLayoutParams) option.getLayoutParams()).rightMargin = UiUtils.toAndroidLength(20);
			option.setCompoundDrawablePadding(UiUtils.toAndroidLength(30));
			option.setClickable(true);
			option.setOnClickListener(SettingsFragment.this);
		}

		for (int optionSeparatorResId : new int[] { R.id.social_facebook_separator, R.id.social_instagram_separator, R.id.social_twitter_separator }) {
			ImageView separator1 = (ImageView) view.findViewById(optionSeparatorResId);
			UiUtils.fixViewSize(separator1, 490, 1);
			((ViewGroup.MarginLayoutParams) separator1.getLayoutParams()).leftMargin = UiUtils.toAndroidLength(30);
		}

		// Pads the container that loadNotifications later fills with separator and toggle rows.
		final LinearLayout container = (LinearLayout) getView().findViewById(R.id.notifications_container);
		container.setPadding(UiUtils.toAndroidLength(15), 0, UiUtils.toAndroidLength(15), 0);

		TextView notificationsTitle = (TextView) view.findViewById(R.id.notifications_title);
		UiUtils.fixFont(notificationsTitle, TypeFaces.createDefaultLight(getActivity()), 40, R.color.v3_13a89e, getActivity());
		UiUtils.fixViewSize(notificationsTitle, 560, 80);
		notificationsTitle.setGravity(Gravity.CENTER_VERTICAL);

		// Starts the fetch at this point, but the rows appear only when it completes, after the
		// rest of this method has finished styling the help and about views.
		loadNotifications();

		ImageView help_title_separator = (ImageView) view.findViewById(R.id.help_title_separator);
		help_title_separator.setPadding(UiUtils.toAndroidLength(15), 0, UiUtils.toAndroidLength(15), 0);
		UiUtils.fixViewSize(help_title_separator, 620, 1);

		TextView helpTitle = (TextView) view.findViewById(R.id.help_title);
		UiUtils.fixFont(helpTitle, TypeFaces.createDefaultLight(getActivity()), 40, R.color.v3_13a89e, getActivity());
		UiUtils.fixViewSize(helpTitle, 580, 80);
		helpTitle.setGravity(Gravity.CENTER_VERTICAL);
		helpTitle.setPadding(UiUtils.toAndroidLength(15), 0, UiUtils.toAndroidLength(15), 0);
		
		for (int helpOptionResId : new int[] { R.id.help_faq, R.id.help_known_issues, R.id.help_support }) {
			TextView option = (TextView) view.findViewById(helpOptionResId);
			UiUtils.fixFont(option, TypeFaces.createDefaultLight(getActivity()), 34, R.color.v3_settings_field_textcolor, getActivity());
			UiUtils.fixViewSize(option, 585, 106);

			option.setPadding(UiUtils.toAndroidLength(15), 0, UiUtils.toAndroidLength(20), 0);
			option.setGravity(Gravity.CENTER_VERTICAL);
			option.setClickable(true);
			option.setOnClickListener(this);
		}
		
		for (int helpOptionResId : new int[] { R.id.help_faq_separator, R.id.help_known_issues_separator, R.id.help_support_separator }) {
			View separator1 = view.findViewById(helpOptionResId);
			UiUtils.fixViewSize(separator1, 590, 1);
		}

		TextView aboutTitle = (TextView) view.findViewById(R.id.about);
		UiUtils.fixFont(aboutTitle, TypeFaces.createDefaultLight(getActivity()), 40, R.color.v3_settings_single_line_button_textcolor, getActivity());
		UiUtils.fixViewSize(aboutTitle, 585, 106);
		aboutTitle.setPadding(UiUtils.toAndroidLength(15), 0, UiUtils.toAndroidLength(15), 0);
		aboutTitle.setGravity(Gravity.CENTER_VERTICAL);

		((ViewGroup.MarginLayoutParams) aboutTitle.getLayoutParams()).leftMargin = UiUtils.toAndroidLength(15);
		((ViewGroup.MarginLayoutParams) aboutTitle.getLayoutParams()).rightMargin = UiUtils.toAndroidLength(20);

		aboutTitle.setOnClickListener(this);
		aboutTitle.setClickable(true);

		((ViewGroup.MarginLayoutParams) view.findViewById(R.id.about_container).getLayoutParams()).bottomMargin = UiUtils.toAndroidLength(10);
	}

	@Override
	public void onPause() {

		super.onPause();

		// Sends settings only if they were loaded and hold pending changes. If the fetch never
		// succeeded, nothing is saved.
		if (userSettings != null && userSettings.hasUnsaved()) {
			// The final local captures the current object for the scheduled call. A later
			// reassignment of userSettings, for example by a new fetch, does not change what is
			// sent.
			final UserSettings _settings = userSettings;

			// The save is handed to Scheduler with a delay argument of 100, so it runs outside
			// this lifecycle callback.
			Scheduler.schedule(new Scheduler.APICall() {

				@Override
				protected void _run() throws BusinessException {
					try {
						DataHandler.setSettings(getUid(), getAccessToken(), _settings);
					} catch (IOException e) {
						// Network failures are logged when logging is on and then reported, not
						// rethrown. A BusinessException propagates to the Scheduler.
						if (Logger.LOG) {
							Logger.report(getClass(), "onPause", e);
						}

						BugHandler.sendException(e);
					}
				}
			}, 100);

		}

	}

	/**
	 * Returns true when no profile is stored or the profile is not Facebook-only. This means a
	 * missing profile still shows the password form.
	 */
	private boolean hasEmail() {
		UpdateProfile profile = VelleviaSharedPreferences.getUserProfile(getActivity());
		return profile == null || !profile.isFacebookOnly();
	}

	private void showHidePasswordForm() {
		// The form's visibility is the toggle state, with GONE meaning collapsed. Expanding the
		// form switches the title's arrow to point down.
		if (getView().findViewById(R.id.reset_password_form).getVisibility() == View.GONE) {
			getView().findViewById(R.id.reset_password_form).setVisibility(View.VISIBLE);
			((TextView) getView().findViewById(R.id.reset_password_title)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.v3_settings_arrow_down, 0);

			// Focus on the old-password field is requested through postDelayed 200 ms later, not
			// at once.
			getView().postDelayed(new Runnable() {

				@Override
				public void run() {
					getView().findViewById(R.id.reset_password_field_old).requestFocusFromTouch();
				}
			}, 200);

		} else {
			// Collapsing restores the sideways arrow and hides the soft keyboard that the fields
			// may have opened.
			getView().findViewById(R.id.reset_password_form).setVisibility(View.GONE);
			((TextView) getView().findViewById(R.id.reset_password_title)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.v3_settings_arrow, 0);

			CommonUtils.hideKeyboard(getActivity(), getView());
		}
	}

	@Override
	public void onClick(View v) {
		// Toggle rows carry a UserSettings.Setting tag, set in loadNotifications. Every other view
		// is dispatched by its id in the switch below.
		if (v.getTag() != null && UserSettings.Setting.class.isInstance(v.getTag())) {

			// Offline, the toggle is refused and the setting's value and icon stay as they were.
			if (!ConnectivityReceiver.isConnected()) {
				Dialogs.simpleNoInternet(getActivity());
				return;
			}

			UserSettings.Setting setting = (UserSettings.Setting) v.getTag();
			// Flips the value in the shared userSettings object; nothing is sent now. onPause
			// sends the object if hasUnsaved() reports changes. Example: a setting that is true
			// becomes false and its row shows the off icon.
			setting.setValue(!setting.getValue());
			TextView option = (TextView) v;

			if (setting.getValue()) {
				option.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.v3_settings_switch_on, 0);
			} else {
				option.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.v3_settings_switch_off, 0);
			}
		} else {
			// A view whose id is not listed below triggers no action.
			switch (v.getId()) {
			case R.id.reset_password_title:
				showHidePasswordForm();

				break;

			case R.id.reset_password_button:
				updatePassword();

				break;

			case R.id.manage_blocked_user_text:
				Intent activity = new Intent(getActivity(), ManageBlockedActivity.class);
				startActivity(activity);

				break;

			case R.id.social_facebook:
				// The social, support and about entries check the connection and show the
				// no-internet dialog when offline. The FAQ and known-issues entries open without
				// this check.
				if (ConnectivityReceiver.isConnected()) {
					FacebookCustomUtility.likeUs(getActivity());
				} else {
					Dialogs.simpleNoInternet(getActivity());
				}

				break;

			case R.id.social_twitter:
				if (ConnectivityReceiver.isConnected()) {
					ActivitiesRouter.gotoWebView(getActivity(), "http://twitter.com/sample_app");
				} else {
					Dialogs.simpleNoInternet(getActivity());
				}

				break;

			case R.id.social_instagram:
				if (ConnectivityReceiver.isConnected()) {
					ActivitiesRouter.gotoWebView(getActivity(), "http://instagram.com/sample_app");
				} else {
					Dialogs.simpleNoInternet(getActivity());
				}

				break;

			case R.id.social_pinterest:

				if (ConnectivityReceiver.isConnected()) {
					ActivitiesRouter.gotoWebView(getActivity(), "http://www.pinterest.com/sample_app/");
				} else {
					Dialogs.simpleNoInternet(getActivity());
				}

				break;

			case R.id.help_faq:
				ActivitiesRouter.gotoFaq((BetterActivity) getActivity());

				break;

			case R.id.help_support:
				if (ConnectivityReceiver.isConnected()) {
					ActivitiesRouter.gotoSupport((BetterActivity) getActivity());
				} else {
					Dialogs.simpleNoInternet(getActivity());
				}

				break;

			case R.id.help_known_issues:
				ActivitiesRouter.gotoKnownIssues((BetterActivity) getActivity());

				break;

			case R.id.about:
				if (ConnectivityReceiver.isConnected()) {
					ActivitiesRouter.gotoAbout((BetterActivity) getActivity());
				} else {
					Dialogs.simpleNoInternet(getActivity());
				}

				break;
			}
		}
	}

	private void updatePassword() {
		// Reads the three fields and the error label. All validation happens before any network
		// call.
		final EditText old = (EditText) getView().findViewById(R.id.reset_password_field_old);
		final EditText new1 = (EditText) getView().findViewById(R.id.reset_password_field_new_1);
		final EditText new2 = (EditText) getView().findViewById(R.id.reset_password_field_new_2);
		final TextView reset_password_error = (TextView) getView().findViewById(R.id.reset_password_error);

		// The empty check runs first. So if the old field is blank and the two new entries also
		// differ, only the empty-fields message is shown.
		if (CommonUtils.isEmptyOrNull(old.getText().toString()) || CommonUtils.isEmptyOrNull(new1.getText().toString()) || CommonUtils.isEmptyOrNull(new2.getText().toString())) {
			reset_password_error.setText(R.string.settings_reset_password_error_empty_fields);
			reset_password_error.setVisibility(View.VISIBLE);
		} else if (!new1.getText().toString().equals(new2.getText().toString())) {
			reset_password_error.setText(R.string.settings_reset_password_error_new_are_not_same);
			reset_password_error.setVisibility(View.VISIBLE);
		} else {
			// Hides any earlier error message before going on.
			reset_password_error.setVisibility(View.GONE);

			final String oldPassword = old.getText().toString();
			final String newPassword = new1.getText().toString();

			// Offline, only the dialog is shown, and the form keeps what was typed.
			if (!ConnectivityReceiver.isConnected()) {
				Dialogs.simpleNoInternet(getActivity());
			} else {
				new AsyncWaitingNetworkTask<Void, Void, Void, BetterActivity>() {

					// Set when the password change throws a BusinessException. This makes the task
					// finish normally so the message can be shown inline in the form.
					private String exceptionMessage;

					@Override
					protected BetterActivity getActivity() {
						return (BetterActivity) SettingsFragment.this.getActivity();
					}

					@Override
					protected Void _doInBackground(Void... params) throws IOException, BusinessException {
						// Only BusinessException is caught here. An IOException propagates out of
						// _doInBackground to the task base class.
						try {
							DataHandler.userChangePassword(getUid(), getAccessToken(), oldPassword, newPassword);
						} catch (BusinessException e) {
							exceptionMessage = e.getDescription(getActivity());
						}

						return null;
					}

					@Override
					protected void _onPostExecute(Void result) {
						super._onPostExecute(result);

						// When hasError() is true, this handler leaves the form untouched.
						if (!hasError()) {
							if (exceptionMessage != null) {
								TextView reset_password_error = (TextView) SettingsFragment.this.getView().findViewById(R.id.reset_password_error);
								reset_password_error.setText(exceptionMessage);
								reset_password_error.setVisibility(View.VISIBLE);
							} else {
								// On success: show the confirmation, clear all three fields,
								// collapse the form with the sideways arrow and hide the keyboard.
								// This matches the collapse branch of showHidePasswordForm.
								getActivity().showInfo(getString(R.string.settings_reset_password_success_title), getString(R.string.settings_reset_password_success_body));

								EditText old = (EditText) SettingsFragment.this.getView().findViewById(R.id.reset_password_field_old);
								EditText new1 = (EditText) SettingsFragment.this.getView().findViewById(R.id.reset_password_field_new_1);
								EditText new2 = (EditText) SettingsFragment.this.getView().findViewById(R.id.reset_password_field_new_2);

								old.setText("");
								new1.setText("");
								new2.setText("");

								SettingsFragment.this.getView().findViewById(R.id.reset_password_form).setVisibility(View.GONE);
								((TextView) SettingsFragment.this.getView().findViewById(R.id.reset_password_title)).setCompoundDrawablesWithIntrinsicBounds(0, 0,
										R.drawable.v3_settings_arrow, 0);

								CommonUtils.hideKeyboard(getActivity(), SettingsFragment.this.getView());
							}
						}
					}
				}.executeIt();
			}
		}
	}

}
