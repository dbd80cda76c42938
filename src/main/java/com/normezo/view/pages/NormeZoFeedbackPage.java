/*
 * The feedback event's page. configurePage starts from the shared standard look with the feedback
 * icon and titles, then labels the options to suit the style's button count. onClick maps the
 * clicked view id to an answer: option 1 sends a general feedback mail here, and the other answers
 * go to the base class handlers.
 */
package com.normezo.view.pages;

import android.os.Bundle;
import android.view.View;

import com.normezo.R;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener;
import com.normezo.view.base.NormeZoActivity;

/**
 * Asks the user for feedback: leave feedback (a mail), leave negative feedback (three-button
 * styles only) or remind me later.
 */
final class NormeZoFeedbackPage extends NormeZoRulePageBase {

	NormeZoFeedbackPage(Bundle params, NormeZoAdvancedListener.NormeZoEventTypes eventType) {
		super(params, eventType, FEEDBACK_PAGE);
	}

	/**
	 * The feedback event has no arguments.
	 */
	@Override
	public boolean parseBundle() {
		return true;
	}

	@Override
	protected void configurePage(NormeZoActivity activity) {
		NormeZoStyledPageConfiguration conf = buildStandardConfiguration(activity, R.drawable.tap_reason_feedback_4,
				R.string.tap_reason_feedback_dialog_main_title_text, R.string.tap_reason_feedback_dialog_secondary_title_text);
		conf.setOption1BtnText(NormeZo.getConf().getUiConfByEventType(getEventType()), activity, R.string.tap_reason_feedback_dialog_leave_feedback);
		// Styles 1 and 3 are the three-button layouts, so options 2 and 3 are labelled; styles 2
		// and 4 have two, where option 1 also gets an icon and option 2 is remind me later.
		if (getStyleTypeId() == 1 || getStyleTypeId() == 3) {
			conf.setOption2BtnText(NormeZo.getConf().getUiConfByEventType(getEventType()), activity, R.string.tap_reason_feedback_dialog_leave_negative_feedback);
			conf.setOption3BtnText(NormeZo.getConf().getUiConfByEventType(getEventType()), activity, R.string.tap_reason_feedback_dialog_remind_later_option);
		} else {
			conf.setOption1BtnDrawable(NormeZo.getConf().getUiConfByEventType(getEventType()), R.drawable.tap_reason_feedback_4, activity);
			conf.setOption2BtnText(NormeZo.getConf().getUiConfByEventType(getEventType()), activity, R.string.tap_reason_feedback_dialog_remind_later_option);
		}
		configurePage(activity, conf);
	}

	@Override
	public void onClick(NormeZoActivity activity, View v) {
		int id = v.getId();
		// Both the button and its surrounding layout react, so option 1 can be taken in either
		// style.
		if (id == R.id.normeZoOption1Btn || id == R.id.normeZoOption1BtnLayout) {
			NormeZo.reportEventResult(getEventType(), NormeZoAdvancedListener.NormeZoEventResult.POSITIVE);
			// reportEventResult tells the SDK, and notifyEventResult marks the page as answered so
			// a later back press reports no dismissal.
			notifyEventResult(getEventType(), NormeZoAdvancedListener.NormeZoEventResult.POSITIVE);
			// The general subject is used here, while option 2 goes through onLeaveFeedbackClick,
			// which on this page picks the negative-feedback subject.
			openFeedbackMail(activity, R.string.tap_reason_feedback_send_email_general_feedback);
			activity.finish();
		} else if (id == R.id.normeZoOption2Btn) {
			// Reports NEGATIVE and opens the mail with the negative-feedback subject, because this
			// page is not SHARE_PAGE.
			onLeaveFeedbackClick(activity);
		} else if (id == R.id.normeZoOption3Btn || id == R.id.normeZoOption2BtnLayout) {
			// Option 3 in the three-button layouts and the option 2 layout in the two-button ones
			// both mean remind me later, matching the labels set in configurePage.
			onRemindMeLaterClick(activity);
		}
	}
}
