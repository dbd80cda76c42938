/*
 * Activity that only shows the support layout when it is created.
 */
package com.vellevia.android.help;

import android.os.Bundle;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;

public class SupportActivity extends BetterActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v3_help_support_activity);
	}
}
