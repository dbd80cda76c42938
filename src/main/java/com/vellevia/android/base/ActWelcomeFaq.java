/*
 * Shows a static welcome FAQ screen with a white background and hidden action bar; its close
 * button either returns home or finishes, depending on whether ActivitiesRouter opened it.
 */
package com.vellevia.android.base;

import android.os.Bundle;
import android.view.View;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.ActivitiesRouter;

public class ActWelcomeFaq extends BetterActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_5_welcome_faq);
		getWindow().getDecorView().setBackgroundResource(R.color.white);

		if (getActionBar() != null) {
			getActionBar().hide();
		}
	}

	public void close(View v) {
		if (extras().containsKey("from_activities_router")) {
			ActivitiesRouter.gotoHome(this);
		} else {
			finish();
		}
	}
}
