/*
 * The rate event's page. configurePage uses the shared standard look with the stars icon and rate
 * titles and labels the options per style. The rate option opens the store, needs improvement
 * leads to a negative answer and a mail, and remind me later postpones; every path ends the
 * activity.
 */
package com.normezo.view.pages;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.normezo.R;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener;
import com.normezo.view.base.NormeZoActivity;

/**
 * Asks the user to rate the app: rate (opens the app's store page), "needs improvement" (a
 * feedback mail; three-button styles only) or remind me later.
 */
final class NormeZoRatePage extends NormeZoRulePageBase {

	NormeZoRatePage(Bundle params, NormeZoAdvancedListener.NormeZoEventTypes eventType) {
		super(params, eventType, RATE_PAGE);
	}

	/**
	 * The rate event has no arguments.
	 */
	@Override
	public boolean parseBundle() {
		return true;
	}

	@Override
	protected void configurePage(NormeZoActivity activity) {
		NormeZoStyledPageConfiguration conf = buildStandardConfiguration(activity, R.drawable.tap_reason_rate_stars,
				R.string.tap_reason_rate_dialog_main_title_text, R.string.tap_reason_rate_dialog_secondary_title_text);
		conf.setOption1BtnText(NormeZo.getConf().getUiConfByEventType(getEventType()), activity, R.string.tap_reason_rate_dialog_rate_app);
		// Styles 1 and 3 have three buttons, so needs improvement and remind me later both get
		// labels; the other styles show only rate and remind me later.
		if (getStyleTypeId() == 1 || getStyleTypeId() == 3) {
			conf.setOption2BtnText(NormeZo.getConf().getUiConfByEventType(getEventType()), activity, R.string.tap_reason_rate_dialog_needs_improvement);
			conf.setOption3BtnText(NormeZo.getConf().getUiConfByEventType(getEventType()), activity, R.string.tap_reason_rate_dialog_remind_later_option);
		} else {
			// In the two-button styles the rate option also gets the store icon.
			conf.setOption1BtnDrawable(NormeZo.getConf().getUiConfByEventType(getEventType()), R.drawable.tap_reason_google_play, activity);
			conf.setOption2BtnText(NormeZo.getConf().getUiConfByEventType(getEventType()), activity, R.string.tap_reason_rate_dialog_remind_later_option);
		}
		configurePage(activity, conf);
	}

	@Override
	public void onClick(NormeZoActivity activity, View v) {
		int id = v.getId();
		if (id == R.id.normeZoOption1Btn || id == R.id.normeZoOption1BtnLayout) {
			// Option 1 as button or layout opens the store through onRateClick.
			onRateClick(activity);
		} else if (id == R.id.normeZoOption2Btn) {
			// Needs improvement: reports NEGATIVE, then a mail with the negative-feedback subject,
			// since this page is not SHARE_PAGE.
			onLeaveFeedbackClick(activity);
		} else if (id == R.id.normeZoOption3Btn || id == R.id.normeZoOption2BtnLayout) {
			// Remind me later is option 3 in the three-button layouts and the option 2 layout in
			// the two-button ones.
			onRemindMeLaterClick(activity);
		}
	}

	/**
	 * The store app's page of this app, else the store's web page.
	 */
	private void onRateClick(NormeZoActivity activity) {
		String packageName = activity.getPackageName();
		try {
			// The market scheme is served by an installed store app; when none is there,
			// ActivityNotFoundException moves on to the web address.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
			} catch (ActivityNotFoundException e2) {
				// Neither page could be opened: an error with the activity-not-found sub-result is
				// reported and no answer is recorded, and the activity closes anyway.
				NormeZo.reportEventResult(getEventType(), NormeZoAdvancedListener.NormeZoEventResult.ERROR,
						NormeZoAdvancedListener.NormeZoEventSubResult.ERROR_ACTIVITY_NOT_FOUND);
				activity.finish();
				return;
			}
		}
		// Reached only when one of the two starts succeeded, so POSITIVE means the store page was
		// opened, not that a rating was given.
		NormeZo.reportEventResult(getEventType(), NormeZoAdvancedListener.NormeZoEventResult.POSITIVE);
		notifyEventResult(getEventType(), NormeZoAdvancedListener.NormeZoEventResult.POSITIVE);
		activity.finish();
	}
}
