/*
 * Drives the store's search from end to end: a query typed in the main screen's search field
 * produces an ACTION_SEARCH intent, and that intent is launched as SearchResultsActivity. The
 * first test then checks the listed ids and the title, taps one result, and sends a second query
 * to the same screen. The second test opens a search route whose keyword matches nothing and
 * checks for the empty picture. Both tests start from the account that signIn creates, and both
 * use the searchField and ids helpers.
 */
package com.vellevia.android.search;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;

import com.vellevia.android.MainActivity;
import com.vellevia.android.R;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.android.store.CategoryPinnattasRow;
import com.vellevia.android.vellevia_overview.ActSendVellevia46;
import com.vellevia.models.LightVellevia;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.vellevia.android.vellevia_overview.SendFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Searching the store: the main screen's search field, the results screen's own, a tap on a result,
 * and a search link whose keyword matches nothing.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class SearchTest {

	@Before
	public void signIn() throws Exception {
		Host.prepare();
		Host.signUp("Ann", "ann", "secret12");
	}

	@Test
	public void storeSearchListsTheServersMatchesAndANewQueryReplacesThem() {
		MainActivity store = Host.open("tt://store", 5000);
		// With submit set to true, setQuery sends the query as if search were pressed; the results
		// screen is not opened here but read back as the next started intent.
		searchField(store).setQuery("birthday", true);
		Intent results = Host.nextStarted(5000);
		assertEquals(Intent.ACTION_SEARCH, results.getAction());
		final SearchResultsActivity search = Host.launch(results);
		// Results arrive asynchronously, so the test waits for the count to reach four before it
		// compares the exact ids in order; an earlier check could see an empty list.
		assertTrue(Host.waitUntil(() -> search.getLoadedPinnattas().size() == 4, 10000));
		assertEquals(Arrays.asList(101, 102, 103, 132), ids(search.getLoadedPinnattas()));
		assertEquals("Results for \"birthday\"", search.getActionBar().getTitle());

		View fireworks = text(search.getWindow().getDecorView(), "A night sky of fireworks that spell out your message.");
		// Climbs from the description's text view through its parents to the whole
		// CategoryPinnattasRow, because the click is handled by the row and not by the text.
		while (!(fireworks instanceof CategoryPinnattasRow)) {
			fireworks = (View) fireworks.getParent();
		}
		fireworks.performClick();
		Intent send = Host.nextStarted(5000);
		assertEquals(ActSendVellevia46.class.getName(), send.getComponent().getClassName());
		// 132 is the last of the four results, and the send intent carries it together with the
		// query. The send screen's static list holds the whole result set in the same order.
		assertEquals(132, send.getIntExtra("giphtId", 0));
		assertEquals("birthday", send.getStringExtra("query"));
		assertEquals(Arrays.asList(101, 102, 103, 132), ids(ActSendVellevia46.pinnattas));

		searchField(search).setQuery("Robot", true);
		Intent again = Host.nextStarted(5000);
		assertEquals(Intent.ACTION_SEARCH, again.getAction());
		assertEquals("Robot", again.getStringExtra(SearchManager.QUERY));
		// the screen is singleTop: the system hands the new search to the screen on top
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(search, again);
		// Comparing the full list to just [141] shows that the earlier four were replaced, not
		// added to.
		assertTrue(Host.waitUntil(() -> ids(search.getLoadedPinnattas()).equals(Arrays.asList(141)), 10000));
		assertEquals("Results for \"Robot\"", search.getActionBar().getTitle());
	}

	@Test
	public void keywordWithoutMatchesShowsTheEmptyResultsPicture() {
		final SearchResultsActivity search = Host.open("tt://search/?q=zebra", 5000);
		final ImageView empty = (ImageView) search.findViewById(R.id.empty_screen);
		assertTrue(Host.waitUntil(() -> empty.getVisibility() == View.VISIBLE, 10000));
		// Compares the resource id that the drawable's shadow records, because two drawables are
		// not otherwise comparable here.
		assertEquals(R.drawable.v3_search_results_empty_screen, shadowOf(empty.getDrawable()).getCreatedFromResId());
		assertTrue(search.getLoadedPinnattas().isEmpty());
	}

	/** The search field in the screen's action bar menu, as the window builds that menu. */
	private static SearchView searchField(Activity screen) {
		// The menu is built by hand on a RoboMenu, because no real action bar menu is inflated in
		// the test. The action view must be a VelleviaSearchView before it is cast.
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		View field = menu.findItem(R.id.action_search).getActionView();
		assertTrue(field instanceof VelleviaSearchView);
		return (SearchView) field;
	}

	/**
	 * Maps the items to their ids in list order, so the assertions check the order as well as the
	 * content.
	 */
	private static List<Integer> ids(List<LightVellevia> vellevias) {
		List<Integer> ids = new ArrayList<Integer>();
		for (LightVellevia vellevia : vellevias) {
			ids.add(vellevia.getId());
		}
		return ids;
	}
}
