/*
 * Tests the app's content providers through the system APIs a caller would use. One test asks
 * SearchManager for suggestions with the search screen's manifest configuration and sends the
 * picked suggestion's intent to SearchResultsActivity. The other writes invited contacts and a
 * local contact through ContentResolver and checks the returned counts and URIs and the
 * notifications an observer receives. Each test first prepares the host and signs up a user.
 */
package com.vellevia.android.sqlite;

import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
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
import static org.junit.Assert.assertNull;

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
		// try-with-resources closes the cursor; the loop keeps the data id of the last row, the
		// only one given the assertion that follows.
		try (Cursor suggestions = search.getSuggestions(searchable, "Th")) {
			for (boolean row = suggestions.moveToFirst(); row; row = suggestions.moveToNext()) {
				shown.add(suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + " - "
						+ suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
				pickedId = suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
			}
		}
		// Exactly one suggestion for "Th", and its lowercase text shows that matching ignores the
		// query's case.
		assertEquals(Arrays.asList("thank you - Vellevias to say thanks"), shown);

		// picking it sends the suggestion's intent to the search screen, which searches for the word
		Intent picked = new Intent(searchable.getSuggestIntentAction(), Uri.parse(searchable.getSuggestIntentData() + "/" + pickedId))
				.setComponent(searchScreen);
		SearchResultsActivity results = Host.launch(picked);
		// The keyword comes from the picked suggestion's id, not from the typed prefix.
		assertEquals("thank you", results.getKeyword());
		assertEquals(app.getString(R.string.v4_7_0_activities_router_results_for, "thank you"), results.getTitle().toString());
	}

	@Test
	public void writesReportOnlyWhatWasStoredAndTellTheTablesObservers() throws Exception {
		Host.prepare();
		Host.signUp("Lou", "writer", "secret1");
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		final List<Uri> told = new ArrayList<Uri>();
		// With notifyForDescendants false, only notifications for this table URI and its ancestors
		// are counted.
		resolver.registerContentObserver(Providers.URI_INVITED_CONTACT_INFO, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				told.add(uri);
			}
		});
		ContentValues invited = new ContentValues();
		invited.put("_id", "lou@example.com");
		invited.put("last_invitation_timestamp", 1000L);
		ContentValues noTime = new ContentValues();
		noTime.put("_id", "max@example.com");

		// a batch whose second row lacks its time is rolled back whole, and a single such row is not stored
		assertEquals(0, resolver.bulkInsert(Providers.URI_INVITED_CONTACT_INFO, new ContentValues[] { invited, noTime }));
		assertNull(resolver.insert(Providers.URI_INVITED_CONTACT_INFO, noTime));
		// Neither failed write notified the observer.
		assertEquals(0, told.size());
		assertEquals(1, resolver.bulkInsert(Providers.URI_INVITED_CONTACT_INFO, new ContentValues[] { invited }));
		// Only the time changes, so the update finds the stored row by its _id.
		invited.put("last_invitation_timestamp", 2000L);
		assertEquals(1, resolver.update(Providers.URI_INVITED_CONTACT_INFO, invited, "_id=?", new String[] { "lou@example.com" }));
		assertEquals(1, resolver.delete(Providers.URI_INVITED_CONTACT_INFO, "_id=?", new String[] { "lou@example.com" }));
		// One notification each for the single-row bulk insert, the update and the delete makes 3.
		assertEquals(3, told.size());

		// one local contact is stored under its own key, not under its address book id
		ContentValues contact = new ContentValues();
		contact.put("_id", "lou-local");
		contact.put("local_id", 42);
		// The remaining columns get values too: text columns an empty string, numeric ones 0.
		for (String text : new String[] { "user_firstname", "user_lastname", "dobInMillis", "dateOdBirth", "vellevia_id", "vellevia_join",
				"hash_key", "phones", "emails" }) {
			contact.put(text, "");
		}
		for (String number : new String[] { "userGender", "provider", "blocked", "muted", "pinnata_top_user", "sync_timestamp",
				"latest_update", "country_code" }) {
			contact.put(number, 0);
		}
		// The insert answers with the table URI itself, not one with a row id appended, and the
		// query then finds the row by its _id.
		assertEquals(Providers.URI_LOCAL_CONTACTS, resolver.insert(Providers.URI_LOCAL_CONTACTS, contact));
		try (Cursor stored = resolver.query(Providers.URI_LOCAL_CONTACTS, new String[] { "local_id" }, "_id=?", new String[] { "lou-local" }, null)) {
			assertEquals(1, stored.getCount());
		}
	}
}
