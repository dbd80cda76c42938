/*
 * Takes the search keyword from the intent, either as the SearchManager.QUERY extra or, for a
 * picked suggestion, by reading the word behind the intent's data uri. It then titles the screen
 * with the keyword and restarts the results fragment's loader with it. onCreate and onNewIntent
 * both go through handle, so a later search replaces both the keyword and the results. The menu's
 * SearchView sends a submitted query through ActivitiesRouter instead of loading it here directly.
 */
package com.vellevia.android.search;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.models.LightVellevia;

import java.util.List;

/**
 * Shows the vellevias found for a keyword, in the search_results fragment. The keyword comes as
 * SearchManager.QUERY, from ActivitiesRouter.gotoSearchResults or an ACTION_SEARCH; a new search
 * made here is delivered to this same screen.
 */
public class SearchResultsActivity extends BetterActivity {

	private String keyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_6_search_results);
		// The layout is set before this test, so a skipped creation still has its views, but
		// neither the up button nor the intent is handled.
		if (skipCreation()) {
			return;
		}
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		handle(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent calls then return this newer search instead of the intent that created
		// the activity.
		setIntent(intent);
		if (!skipCreation()) {
			handle(intent);
		}
	}

	/**
	 * The fragment's loader gets the keyword as its arguments and starts over from the first page.
	 */
	private void handle(Intent intent) {
		// A null intent and a missing extra both leave query null, and only then is the data uri
		// tried.
		String query = intent == null ? null : intent.getStringExtra(SearchManager.QUERY);
		if (query == null && intent != null && intent.getData() != null) {
			// a picked search suggestion names its dictionary word by its uri
			query = getSuggestedWord(intent.getData());
		}
		// With neither an extra nor a suggestion word, the current keyword, title and results are
		// left as they are.
		if (query == null) {
			return;
		}
		keyword = query;
		setTitle(getString(R.string.v4_7_0_activities_router_results_for, keyword));

		final SearchResultsFragment46 fragment = getSearchResultsFragment();
		fragment.reset();
		final Bundle args = new Bundle();
		args.putString(SearchManager.QUERY, keyword);
		// Loader id 0 is always reused, so restartLoader drops any load still running for the
		// previous keyword.
		fragment.getLoaderManager().restartLoader(0, args, fragment);
	}

	private String getSuggestedWord(Uri word) {
		// A null cursor and an empty cursor both give null, and the finally block closes the
		// cursor even when reading the column throws.
		final Cursor cursor = getContentResolver().query(word, null, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) : null;
		} finally {
			cursor.close();
		}
	}

	private SearchResultsFragment46 getSearchResultsFragment() {
		// Looked up on every call instead of cached, so it always returns the fragment the manager
		// holds now.
		return (SearchResultsFragment46) getFragmentManager().findFragmentById(R.id.search_results);
	}

	public String getKeyword() {
		return keyword;
	}

	/**
	 * The fragment's own list, not a copy.
	 */
	public List<LightVellevia> getLoadedPinnattas() {
		return getSearchResultsFragment().getLoadedPinnattas();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);
		final MenuItem search = menu.findItem(R.id.action_search);
		if (search != null && search.getActionView() instanceof SearchView) {
			((SearchView) search.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					// The action view is collapsed before the router starts the new search, and
					// returning true keeps SearchView from sending a search intent of its own.
					search.collapseActionView();
					ActivitiesRouter.gotoSearchResults(SearchResultsActivity.this, query);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Returning false leaves each keystroke to SearchView's default handling.
					return false;
				}
			});
		}
		return true;
	}
}
