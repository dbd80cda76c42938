/*
 * Shows the FAQ screen and handles the action bar's home button: it is passed to the superclass
 * only when this activity is a MainActivity, otherwise it calls goBack().
 */
package com.vellevia.android.help;

import android.os.Bundle;
import android.view.MenuItem;

import com.vellevia.android.MainActivity;
import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;

public class FaqActivity extends BetterActivity{ 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v3_help_faq_activity);
	}

	// CONTROL CLICKS ON THE TOP LEFT CORNER OF THE APP
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The class check runs on this activity's runtime class, so the home press goes to the
			// superclass only when this is a MainActivity; every other case goes back and reports
			// it handled.
			if(MainActivity.class.isInstance(this))
				result=super.onOptionsItemSelected(item);
			else{
				goBack();	
				result=true;
			}
			break;

		default:result=super.onOptionsItemSelected(item);
		}
		return result;
	}
}
