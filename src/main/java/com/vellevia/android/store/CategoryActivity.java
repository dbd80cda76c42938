/*
 * Hosts the category screen, whose layout holds the fragment that loads the listing. On the first
 * start it passes the launching intent's extras to that fragment. It also exposes the fragment's
 * loaded list to callers. The home button closes the screen with a slide animation. A RESULT_OK
 * for request code 8 is passed back to the caller before closing.
 */
package com.vellevia.android.store;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.vellevia_premium.SubscriptionConfirmationPopUpFragment;
import com.vellevia.models.LightVellevia;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CategoryActivity extends BetterActivity {

	/**
	 * Set after the first onStart, so later starts, such as returning from another screen, do not
	 * reload the fragment or lose its pages.
	 */
	final AtomicBoolean initialized = new AtomicBoolean(false);

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toReturn;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.v2_sider_store_details_show, R.anim.v2_sider_store_details_hide);
			toReturn = true;
			break;
		default:
			toReturn = super.onOptionsItemSelected(item);
			break;
		}
		return toReturn;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v3_category);
	}

	@Override
	public void onStart() {
		super.onStart();
		synchronized (initialized) {
			if (!initialized.get()) {
				CategoryFragment46 categoryFragment = 
				   (CategoryFragment46) getFragmentManager().findFragmentById(R.id.category_fragment);
				categoryFragment.load(getIntent().getExtras());
			}
			initialized.set(true);
		}
	}

	@Override
	protected void _onActivityResult(int requestCode, int resultCode, Intent data) {
		super._onActivityResult(requestCode, resultCode, data);
		if (requestCode == 8 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
		// The subscription pop-up is shown after every activity result, whether or not the screen
		// is finishing.
		SubscriptionConfirmationPopUpFragment.show(this);
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * @return the loadedPinnattas
	 */
	public List<LightVellevia> getLoadedPinnattas() {
		// The fragment comes from the layout inflated in onCreate, so this needs onCreate to have
		// run.
		CategoryFragment46 categoryFragment = (CategoryFragment46) getFragmentManager()
				.findFragmentById(R.id.category_fragment);
		return categoryFragment.getLoadedPinnattas();
	}	
}
