/*
 * Drives the store against the local server. The first test goes from the landing screen to
 * MainActivity's store tab, checks the category tiles, and opens the Love category (id 21). It
 * then checks that category's two vellevias and their PREMIUM and FREE labels, and taps one to
 * start the send screen for a result. The second test opens a category link that gives only an id,
 * so the title comes from the server, and uses the footer row to go back to the store tab. The
 * third test finds no connection and expects the offline picture.
 */
package com.vellevia.android.store;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.vellevia.android.LandingActivity;
import com.vellevia.android.MainActivity;
import com.vellevia.android.R;
import com.vellevia.android.base.tools.InternetFetcerJSON;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.android.vellevia_overview.ActSendVellevia46;
import com.vellevia.models.LightVellevia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.vellevia.android.vellevia_overview.SendFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store: the main screen's store tab with the server's categories, a category's vellevias, and a
 * category opened from a link.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class StoreTest {

	@Before
	public void signIn() throws Exception {
		Host.prepare();
		Host.signUp("Ann", "ann", "secret12");
	}

	@Test
	public void storeTabListsTheCategoriesAndACategoryItsVellevias() {
		Host.launch(new Intent(RuntimeEnvironment.getApplication(), LandingActivity.class).setAction(Intent.ACTION_MAIN));
		Intent next = Host.nextStarted(5000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		final MainActivity main = Host.launch(next);
		// Tab index 1 is the store. JUST FOR FUN is awaited as the sign that the categories have
		// loaded before the other titles are checked.
		main.getActionBar().getTabAt(1).select();
		assertTrue(Host.waitUntil(() -> text(main.getWindow().getDecorView(), "JUST FOR FUN") != null, 10000));
		for (String title : new String[] { "BIRTHDAY", "LOVE", "THANK YOU", "CONGRATULATIONS" }) {
			assertNotNull(title, text(main.getWindow().getDecorView(), title));
		}

		tapTile(main, "LOVE");
		Intent category = Host.nextStarted(5000);
		assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
		assertEquals(21, category.getIntExtra("category", 0));
		assertEquals("Love", category.getStringExtra("category_name"));
		final CategoryActivity love = Host.launch(category);
		assertTrue(Host.waitUntil(() -> love.getLoadedPinnattas().size() == 2, 10000));
		// Love holds exactly 111 and 112, in that order.
		assertEquals(Arrays.asList(111, 112), ids(love.getLoadedPinnattas()));
		assertEquals("Love", love.getActionBar().getTitle());
		View letter = text(love.getWindow().getDecorView(), "A letter that opens with your own voice.");
		// PREMIUM is looked for only under the letter's parent, so it belongs to that item; FREE
		// is looked for anywhere on the screen.
		assertNotNull(text((View) letter.getParent(), "PREMIUM"));
		assertNotNull(text(love.getWindow().getDecorView(), "FREE"));

		while (!(letter instanceof CategoryPinnattasRow)) {
			letter = (View) letter.getParent();
		}
		letter.performClick();
		// The send screen is started for a result, so it is read from the activity's shadow and
		// not from the next started intent; the request code is 8.
		ShadowActivity.IntentForResult send = shadowOf(love).getNextStartedActivityForResult();
		assertEquals(8, send.requestCode);
		assertEquals(ActSendVellevia46.class.getName(), send.intent.getComponent().getClassName());
		assertEquals(112, send.intent.getIntExtra("giphtId", 0));
		final ActSendVellevia46 screen = Host.launch(send.intent);
		// The launched send screen shows item 112, keeps the category's title, and marks the item
		// as premium on its page.
		assertEquals(112, screen.getCurrentVelleviaId());
		assertEquals("Love", screen.getActionBar().getTitle());
		assertNotNull(text(page(screen), screen.getString(R.string.v4_7_0_pinnatta_overview_status_premium)));
	}

	@Test
	public void categoryLinkTakesItsTitleFromTheServerAndLeadsBackToAllCategories() {
		// The route gives only id 19, so the title "Birthday" can only come from the server's
		// answer.
		final CategoryActivity birthday = (CategoryActivity) Host.open("tt://viewGiphtsList/19", 5000);
		String viewAll = "View All Categories";
		assertTrue(waitPassing(() -> text(birthday.getWindow().getDecorView(), viewAll) != null, 10000));
		assertEquals("Birthday", birthday.getActionBar().getTitle());
		assertEquals(Arrays.asList(101, 102, 103, 132), ids(birthday.getLoadedPinnattas()));

		View footer = text(birthday.getWindow().getDecorView(), viewAll);
		// Climbs from the footer's text to the whole PlainTextRow, which handles the click.
		while (!(footer instanceof PlainTextRow)) {
			footer = (View) footer.getParent();
		}
		footer.performClick();
		Intent store = Host.nextStarted(5000);
		assertEquals(MainActivity.class.getName(), store.getComponent().getClassName());
		assertEquals(MainActivity.TAB_STORE, store.getStringExtra(MainActivity.EXTRA_TAB));
	}

	@Test
	public void storeWithoutConnectionShowsTheOfflineScreen() {
		Host.goOffline();
		// and no server answers
		InternetFetcerJSON.BASEURL = "http://127.0.0.1:1/api/?";
		final Activity main = Host.open("tt://store", 5000);
		final ImageView empty = (ImageView) main.findViewById(R.id.empty_screen);
		assertTrue(Host.waitUntil(() -> empty.getVisibility() == View.VISIBLE, 10000));
		assertEquals(R.drawable.no_internet_connection_empty_screen, shadowOf(empty.getDrawable()).getCreatedFromResId());
		// No category tile is drawn when the store could not be loaded.
		assertNull(text(main.getWindow().getDecorView(), "LOVE"));
	}

	private static void tapTile(Activity store, String title) {
		View label = text(store.getWindow().getDecorView(), title);
		// Tiles come in pairs: a label with id text_left belongs to photo_left, any other label to
		// photo_right. The tap goes to the photo.
		View tile = ((View) label.getParent()).findViewById(label.getId() == R.id.text_left ? R.id.photo_left : R.id.photo_right);
		tap(tile);
	}

	/**
	 * Maps the loaded items to their ids in order, so the assertions compare order as well as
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
