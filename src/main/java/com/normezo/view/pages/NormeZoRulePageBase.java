/*
 * Base of the event pages. create picks the subclass for an event type; NormeZoActivity then calls
 * parseBundle and show, which sets the style's layout and runs the subclass's configurePage, and
 * forwards clicks and results. Subclasses usually build their configuration with
 * buildStandardConfiguration and apply it through configurePage(activity, conf). The shared answer
 * handlers report to NormeZo and record the answer locally, so hasResult can stop the activity
 * from also reporting a back-button dismissal.
 */
package com.normezo.view.pages;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.normezo.R;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.sdk.NormeZoConfiguration;
import com.normezo.view.base.NormeZoActivity;

/**
 * A page shown by NormeZoActivity for one event. The page's style (1 to 4, from the page config)
 * picks its layout; the page fills it in configurePage and handles its option clicks.
 */
public abstract class NormeZoRulePageBase {
	/**
	 * Of these kinds only SHARE_PAGE changes behaviour here, by choosing the mail subject in
	 * onLeaveFeedbackClick.
	 */
	static final byte RATE_PAGE = 1;
	static final byte SHARE_PAGE = 2;
	static final byte FEEDBACK_PAGE = 3;

	/** Style 1 to 4. */
	private static final int[] STYLE_LAYOUTS = {R.layout.tap_reason_three_btn_style1_dialog, R.layout.tap_reason_two_btn_style1_dialog,
			R.layout.tap_reason_three_btn_style2_dialog, R.layout.tap_reason_two_btn_style2_dialog};

	private final Bundle params;
	private final NormeZoEventTypes eventType;
	private final byte pageKind;
	/**
	 * Null until an answer handler runs; once set it is never cleared.
	 */
	private NormeZoEventResult notifiedResult;

	protected NormeZoRulePageBase(Bundle params, NormeZoEventTypes eventType, byte pageKind) {
		this.params = params;
		this.eventType = eventType;
		this.pageKind = pageKind;
	}

	/**
	 * The page of an event type, or null for none.
	 */
	public static NormeZoRulePageBase create(NormeZoEventTypes eventType, Bundle params) {
		if (eventType == null) return null;
		switch (eventType) {
			case REQUEST_FOR_RATE_EVENT:
				return new NormeZoRatePage(params, eventType);
			case FEEDBACK_EVENT:
				return new NormeZoFeedbackPage(params, eventType);
			default:
				// Any other type with an app type gets the share page; the rest have no page, and
				// the activity reports them as an internal error.
				return eventType.getAppType() != null ? new NormeZoShareAppPage(params, eventType) : null;
		}
	}

	/**
	 * Reads the event's arguments; false when the page can't be shown with them.
	 */
	public abstract boolean parseBundle();

	protected abstract void configurePage(NormeZoActivity activity);

	public abstract void onClick(NormeZoActivity activity, View v);

	public void onActivityResult(NormeZoActivity activity, int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Sets the style's layout in the activity and fills it in.
	 */
	public void show(NormeZoActivity activity) {
		// Style n picks entry n-1, so style 3 gives the three-button style2 layout; an id outside
		// 1 to 4 throws ArrayIndexOutOfBoundsException here.
		activity.setContentView(STYLE_LAYOUTS[getStyleTypeId() - 1]);
		// The layout is set first, so configurePage works on the views of the chosen style.
		configurePage(activity);
	}

	protected void configurePage(NormeZoActivity activity, NormeZoStyledPageConfiguration conf) {
		conf.applyTo(activity, activity);
	}

	protected Bundle getParams() {
		return this.params;
	}

	protected NormeZoEventTypes getEventType() {
		return this.eventType;
	}

	protected int getStyleTypeId() {
		// Read from the configuration on every call rather than kept, so each use follows the
		// current page config.
		return NormeZo.getConf().getUiConfByEventType(this.eventType).getStyleTypeId();
	}

	/**
	 * The page has its answer; a page with an answer is no longer dismissed by the back button.
	 */
	protected void notifyEventResult(NormeZoEventTypes eventType, NormeZoEventResult result) {
		this.notifiedResult = result;
		// Only records and logs the answer; the SDK is told separately through reportEventResult.
		Log.i("NormeZo", eventType + " - " + result);
	}

	public boolean hasResult() {
		return this.notifiedResult != null;
	}

	/**
	 * The user would rather say what to improve: a negative answer, then a mail to the app's
	 * feedback address.
	 */
	protected void onLeaveFeedbackClick(NormeZoActivity activity) {
		NormeZo.reportEventResult(this.eventType, NormeZoEventResult.NEGATIVE);
		notifyEventResult(this.eventType, NormeZoEventResult.NEGATIVE);
		// The share page's negative answer mails with the general subject, and the rate and
		// feedback pages use the negative-feedback subject.
		openFeedbackMail(activity, this.pageKind == SHARE_PAGE ? R.string.tap_reason_feedback_send_email_general_feedback
				: R.string.tap_reason_feedback_send_email_negative_feedback);
		activity.finish();
	}

	protected void onRemindMeLaterClick(NormeZoActivity activity) {
		NormeZo.reportEventResult(this.eventType, NormeZoEventResult.POSTPONED);
		// Like the other answers, this records the result before finishing, so the back press that
		// follows reports nothing more.
		notifyEventResult(this.eventType, NormeZoEventResult.POSTPONED);
		activity.finish();
	}

	/**
	 * Opens a mail to the config's feedback address (the user picks one when there is none).
	 */
	protected void openFeedbackMail(NormeZoActivity activity, int subjectRes) {
		String address = NormeZo.getConf().getFeedbackEmail();
		// Uri.fromParts builds the mailto address, and the subject comes from the given string
		// resource.
		Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address == null ? "" : address, null));
		mail.putExtra(Intent.EXTRA_SUBJECT, activity.getString(subjectRes));
		try {
			// Wrapped in a chooser titled from resources; when nothing can handle it, the error is
			// reported, and the callers still finish the activity.
			activity.startActivity(Intent.createChooser(mail, activity.getString(R.string.tap_reason_feedback_send_mail_using_app)));
		} catch (ActivityNotFoundException e) {
			NormeZo.reportEventResult(this.eventType, NormeZoEventResult.ERROR,
					NormeZoAdvancedListener.NormeZoEventSubResult.ERROR_ACTIVITY_NOT_FOUND);
		}
	}

	/**
	 * The look the rate and feedback pages share: a blue header with the titles, a white body,
	 * the three-button layouts with white options, the two-button ones with the first option in
	 * the header colour and "remind me later" plain.
	 */
	NormeZoStyledPageConfiguration buildStandardConfiguration(NormeZoActivity activity, int topIconRes, int mainTitleRes,
			int secondaryTitleRes) {
		NormeZoConfiguration.NormeZoPageConf pageConf = NormeZo.getConf().getUiConfByEventType(this.eventType);
		NormeZoStyledPageConfiguration conf = new NormeZoStyledPageConfiguration();
		// Styles 1 and 3 are the three-button layouts, as in the pages' configurePage.
		boolean threeButtons = getStyleTypeId() == 1 || getStyleTypeId() == 3;
		conf.setTopIconDrawable(pageConf, topIconRes, activity);
		conf.setShowTopIcon(pageConf.isShowTopIcon());
		conf.setSelectionBGColor(pageConf, R.color.tap_reason_default_selected_color, activity);
		conf.setHeaderBGColor(pageConf, R.color.tap_reason_belize_hole_blue, activity);
		conf.setBodyBGColor(pageConf, R.color.tap_reason_white, activity);
		conf.setMainTitle(pageConf, mainTitleRes, activity, true);
		conf.setMainTitleTextColor(pageConf, R.color.tap_reason_white, activity);
		conf.setSecondaryTitle(pageConf, activity, secondaryTitleRes);
		// The secondary title is white in the three-button styles and black in the two-button
		// ones.
		conf.setSecondaryTitleTextColor(pageConf, threeButtons ? R.color.tap_reason_white : R.color.tap_reason_black, activity);
		conf.setOption1BtnTextIsBold(pageConf.isOption1BtnTextIsBold());
		conf.setOption2BtnTextIsBold(pageConf.isOption2BtnTextIsBold());
		conf.setOption3BtnTextIsBold(pageConf.isOption3BtnTextIsBold());
		if (threeButtons) {
			conf.setOption1BtnTextShowIcon(false);
			conf.setOption1BtnBGColor(pageConf, R.color.tap_reason_white, activity);
			conf.setOption1BtnTextColor(pageConf, R.color.tap_reason_nephritis_green, activity);
			conf.setOption2BtnBGColor(pageConf, R.color.tap_reason_white, activity);
			conf.setOption2BtnTextColor(pageConf, R.color.tap_reason_black, activity);
			// Only in the three-button styles do options 2 and 3 follow the page config's
			// visibility settings.
			conf.setShowOption2Btn(pageConf.isShowOption2Btn());
			conf.setOption3BtnBGColor(pageConf, R.color.tap_reason_white, activity);
			conf.setOption3BtnTextColor(pageConf, R.color.tap_reason_concrete_grey, activity);
			conf.setShowOption3Btn(pageConf.isShowOption3Btn());
		} else {
			conf.setOption1BtnBGColor(pageConf, R.color.tap_reason_belize_hole_blue, activity);
			conf.setOption1BtnTextColor(pageConf, R.color.tap_reason_white, activity);
			// In the two-button styles option 2 has a transparent background, an icon and a
			// separator text before it.
			conf.setOption2BtnBGColor(pageConf, android.R.color.transparent, activity);
			conf.setOption2BtnTextColor(pageConf, R.color.tap_reason_black, activity);
			conf.setOption2BtnDrawable(pageConf, R.drawable.tap_reason_29, activity);
			conf.setOptionsSeparatorText(pageConf, activity, R.string.tap_reason_options_separator_text);
		}
		return conf;
	}
}
