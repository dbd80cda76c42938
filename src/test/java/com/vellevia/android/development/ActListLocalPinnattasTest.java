/*
 * Runs the development list against the local server that Host.prepare returns, after
 * Host.developmentRun. The tests wait for the list's adapter to fill, then play entries and fetch
 * their pages from that server. Another test opens the root prompt with the menu key and points it
 * at a server that cannot be reached. The player part drives the page's JavaScript bridge by hand,
 * since the Robolectric WebView only records what it is asked to load.
 */
package com.vellevia.android.development;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.vellevia.android.base.tools.Player;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Follow;
import com.vellevia.android.host.Host;
import com.vellevia.android.playback.JavaScriptInterface;
import com.vellevia.android.playback.PlayerSession;
import com.vellevia.models.PersonalizedVellevia;
import com.vellevia.stubs.server.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The development list, started by a developer (it is in the manifest, no screen opens it): the vellevias that the
 * development server lists in pinnattas.json, and the prompt for another server root.
 */
@RunWith(AppRunner.class)
public class ActListLocalPinnattasTest {

	private LocalServer server;
	private ActListLocalPinnattas list;

	@Before
	public void start() throws Exception {
		server = Host.prepare();
		Host.developmentRun();
		list = Host.launch(new Intent(RuntimeEnvironment.getApplication(), ActListLocalPinnattas.class));
	}

	@Test
	public void listsTheDevelopmentServersVellevias() {
		assertTrue(Host.waitUntil(() -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0, 10000));
		// The server lists ten vellevias, shown in its order with #101 and #102 on adjacent lines.
		assertEquals(10, list.getListAdapter().getCount());
		assertTrue(Host.screen(list), Host.screen(list).contains("| #101\n  | #102"));
	}

	@Test
	public void aTappedVelleviaPlaysItsPageFromTheDevelopmentServer() throws Exception {
		assertTrue(Host.waitUntil(() -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0, 10000));
		// Indexed by list position; only positions 0 and 4 are played, so the nulls are never
		// read.
		String[] titles = { "Birthday Cake", null, null, null, "Love Letter" };
		for (int position : new int[] { 0, 4 }) {
			int id = ((PersonalizedVellevia) list.getListAdapter().getItem(position)).getVelleviaId();
			list.getListView().performItemClick(null, position, 0);
			Player player = Follow.to(Player.class);
			assertEquals(id, PlayerSession.getCurrentVellevia().getVelleviaId());
			// The index file is the server root plus the message folder for that id, and fetching
			// it directly shows the server serves that page with the expected title.
			String page = server.baseUrl() + "/vellevia/com.vellevia.android/messages/" + id + "/index.html";
			assertEquals(page, PlayerSession.getCurrentIndexFile());
			String html = new String(new URL(page).openStream().readAllBytes(), "UTF-8");
			assertTrue(html, html.contains("<h1>" + titles[position] + "</h1>"));

			// The page's script, as a WebView would run it.
			WebView web = player.getWebView();
			JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(web).getJavascriptInterface("Android");
			// cache() leads the player to load init() followed by the call that hides the loading
			// screen.
			bridge.cache();
			assertTrue(Host.waitUntil(() -> "javascript:init();Android.dismissLoadingScreen();".equals(shadowOf(web).getLastLoadedUrl()), 5000));
			// The loaded script is not run, so the bridge call it would make is made here, and
			// that call makes the WebView visible.
			bridge.dismissLoadingScreen();
			assertTrue(Host.waitUntil(() -> web.getVisibility() == View.VISIBLE, 5000));
		}
	}

	@Test
	public void anotherServerRootIsAskedForAndAFailedLoadAsksAgain() {
		Host.waitUntil(() -> list.getListAdapter() != null, 10000);
		// The menu key on the list opens the prompt, whose field starts with the current server
		// root.
		list.getListView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("\n  | Define server's ROOT\n  | e.g. http://192.168.1.103:8890\n  | " + server.baseUrl() + "\n  | Cancel\n  | Ok", Host.dialog());

		// A server that is not there: the error, then the prompt again.
		Follow.view(prompt.getWindow().getDecorView(), EditText.class).setText("http://127.0.0.1:1");
		Host.answerDialog(DialogInterface.BUTTON_POSITIVE);
		// Three dialogs in all: the first prompt, the error at index 1, and the prompt again with
		// the failed root kept in its field.
		assertTrue(Host.waitUntil(() -> ShadowDialog.getShownDialogs().size() == 3, 10000));
		String error = Host.screenText(ShadowDialog.getShownDialogs().get(1).getWindow().getDecorView());
		assertTrue(error, error.startsWith("\n  | Vellevia\n  | Error occured while loading 'pinnattas.json'. Exception:"));
		assertEquals("\n  | Define server's ROOT\n  | e.g. http://192.168.1.103:8890\n  | http://127.0.0.1:1\n  | Cancel\n  | Ok", Host.dialog());
	}
}
