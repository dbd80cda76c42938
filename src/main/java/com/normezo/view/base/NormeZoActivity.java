/*
 * Hosts one event page: onCreate resolves the event type and page from the intent extras, has the
 * page parse its arguments and shows it. Clicks and activity results are forwarded to the page,
 * and the activity reports DISPLAYED, INTERNAL_ERROR or a back-button dismissal to NormeZo.
 */
package com.normezo.view.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.sdk.NormeZoGeneralCons;
import com.normezo.view.pages.NormeZoRulePageBase;

/**
 * Shows the page of one event: the intent carries the event type id and the event's arguments.
 * A page that can't be built is reported as an internal error and closes at once.
 */
public class NormeZoActivity extends Activity implements View.OnClickListener {
	private NormeZoEventTypes eventType;
	private NormeZoRulePageBase page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives -1, and a null type makes create return null.
		this.eventType = NormeZoEventTypes.getById(getIntent().getIntExtra(NormeZoGeneralCons.TR_INTENT_EVENT_TYPE_PARAM, -1));
		this.page = NormeZoRulePageBase.create(this.eventType, getIntent().getBundleExtra(NormeZoGeneralCons.TR_INTENT_EVENT_ARGS_PARAM));
		if (this.page == null || !this.page.parseBundle()) {
			if (this.eventType != null) NormeZo.reportEventResult(this.eventType, NormeZoEventResult.INTERNAL_ERROR);
			// Clearing the page turns the later click, result and back callbacks into no-ops while
			// the activity finishes.
			this.page = null;
			finish();
			return;
		}
		this.page.show(this);
		// Only a fresh start counts as displayed; a re-created activity, such as one after
		// rotation, has saved state and is not reported again.
		if (savedInstanceState == null) NormeZo.reportEventResult(this.eventType, NormeZoEventResult.DISPLAYED);
	}

	@Override
	public void onClick(View v) {
		if (this.page != null) this.page.onClick(this, v);
	}

	/**
	 * The page's action (e.g. the share) came back: the page is done.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (this.page != null) {
			this.page.onActivityResult(this, requestCode, resultCode, data);
			// The activity always closes after a result, even though the base page's
			// onActivityResult does nothing.
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// A page that already has an answer (positive, negative or postponed) is not also reported
		// as dismissed.
		if (this.page != null && !this.page.hasResult()) {
			NormeZo.reportEventResult(this.eventType, NormeZoEventResult.DISMISSED_BY_BACK_BUTTON);
		}
		super.onBackPressed();
	}
}
