/*
 * Stand-in for android.support.v13.app.FragmentStatePagerAdapter of the Android support library
 * v13 (not served as a plain jar). A pager adapter whose pages are android.app.Fragments: a page
 * is added to the pager when it is instantiated and removed when it is destroyed, in one
 * transaction per update. Only the primary page shows its menu.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

	private final FragmentManager fragmentManager;
	private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private FragmentTransaction currentTransaction = null;
	private Fragment primaryItem = null;

	public FragmentStatePagerAdapter(FragmentManager fm) {
		fragmentManager = fm;
	}

	/**
	 * Returns the fragment of the page at this position.
	 */
	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (position < fragments.size() && fragments.get(position) != null) {
			return fragments.get(position);
		}
		final Fragment fragment = getItem(position);
		// Only menu visibility is set here; the support library also clears the page's
		// user-visible hint.
		fragment.setMenuVisibility(false);
		while (fragments.size() <= position) {
			fragments.add(null);
		}
		fragments.set(position, fragment);
		transaction().add(container.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		final Fragment fragment = (Fragment) object;
		if (position < fragments.size() && fragments.get(position) == fragment) {
			fragments.set(position, null);
		}
		if (primaryItem == fragment) {
			primaryItem = null;
		}
		// The fragment is removed without keeping its state, unlike the support library, which
		// saves a destroyed page's state and restores it when that page is instantiated again.
		transaction().remove(fragment);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		final Fragment fragment = (Fragment) object;
		if (fragment != primaryItem) {
			if (primaryItem != null) {
				primaryItem.setMenuVisibility(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
			}
			primaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (currentTransaction != null) {
			currentTransaction.commitAllowingStateLoss();
			currentTransaction = null;
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	private FragmentTransaction transaction() {
		if (currentTransaction == null) {
			currentTransaction = fragmentManager.beginTransaction();
		}
		return currentTransaction;
	}
}
