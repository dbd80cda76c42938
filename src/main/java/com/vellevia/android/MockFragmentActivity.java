/*
 * Shows the mock_fragment_acitivity layout after calling
 * SubscriptionConfirmationPopUpFragment.shouldShow().
 */
package com.vellevia.android;

import android.os.Bundle;

import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.vellevia_premium.SubscriptionConfirmationPopUpFragment;

public class MockFragmentActivity extends BetterActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The return value is discarded, and the call runs before the layout is set.
		SubscriptionConfirmationPopUpFragment.shouldShow();

		setContentView(R.layout.mock_fragment_acitivity);
	}
}
