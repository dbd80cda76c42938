/*
 * Queries the app's search-suggestion provider the way the system does. The test reads the
 * searchable configuration declared for SearchResultsActivity, asks SearchManager for suggestions
 * for "Th", and expects exactly one row. It then builds the intent that picking that suggestion
 * would send, launches the search screen with it, and checks the keyword and the title.
 */
package com.vellevia.android.sqlite;

import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.vellevia.android.R;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.android.search.SearchResultsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The search suggestions that the provider serves from the dictionary, as the system's search asks for them. */
@RunWith(AppRunner.class)
public class ProvidersTest {

	@Test
	public void searchSuggestionsComeFromTheDictionaryAndAPickedOneIsSearched() throws Exception {
		Host.prepare();
		Application app = RuntimeEnvironment.getApplication();
		Host.signUp("Ann", "searcher", "secret1");
		// the searchable configuration of the search screen, as the system reads it from the manifest
		ComponentName searchScreen = new ComponentName(app, SearchResultsActivity.class);
		SearchableInfo searchable = SearchableInfo.getActivityMetaData(app,
				app.getPackageManager().getActivityInfo(searchScreen, PackageManager.GET_META_DATA), 0);
		SearchManager search = (SearchManager) app.getSystemService(Application.SEARCH_SERVICE);

		List<String> shown = new ArrayList<String>();
		String pickedId = null;
		// try-with-resources closes the cursor. If the cursor is empty, moveToFirst returns false
		// and nothing is added. pickedId keeps the id of the last row, which here is the only one.
		try (Cursor suggestions = search.getSuggestions(searchable, "Th")) {
			for (boolean row = suggestions.moveToFirst(); row; row = suggestions.moveToNext()) {
				// Each shown entry joins the two text columns with " - ", so one list comparison
				// checks both texts.
				shown.add(suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + " - "
						+ suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
				pickedId = suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
			}
		}
		assertEquals(Arrays.asList("thank you - Vellevias to say thanks"), shown);

		// picking it sends the suggestion's intent to the search screen, which searches for the word
		Intent picked = new Intent(searchable.getSuggestIntentAction(), Uri.parse(searchable.getSuggestIntentData() + "/" + pickedId))
				.setComponent(searchScreen);
		SearchResultsActivity results = Host.launch(picked);
		assertEquals("thank you", results.getKeyword());
		// The title is the results-for string formatted with the word the suggestion chose.
		assertEquals(app.getString(R.string.v4_7_0_activities_router_results_for, "thank you"), results.getTitle().toString());
	}
}
