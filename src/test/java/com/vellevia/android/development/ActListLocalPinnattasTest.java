package com.vellevia.android.development;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Follow;
import com.vellevia.android.host.Host;
import com.vellevia.stubs.server.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The development list, started by a developer (it is in the manifest, no screen opens it): the vellevias that the
 * development server lists in pinnattas.json, and the prompt for another server root.
 */
@RunWith(AppRunner.class)
public class ActListLocalPinnattasTest {

	private LocalServer server;
	private ActListLocalPinnattas list;

	@Before
	public void start() {
		server = Host.prepare();
		list = Host.launch(new Intent(RuntimeEnvironment.getApplication(), ActListLocalPinnattas.class));
	}

	@Test
	public void listsTheDevelopmentServersVellevias() {
		assertTrue(Host.waitUntil(() -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0, 10000));
		assertEquals(10, list.getListAdapter().getCount());
		assertTrue(Host.screen(list), Host.screen(list).contains("| #101\n  | #102"));
	}

	@Test
	public void anotherServerRootIsAskedForAndAFailedLoadAsksAgain() {
		Host.waitUntil(() -> list.getListAdapter() != null, 10000);
		list.getListView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("\n  | Define server's ROOT\n  | e.g. http://192.168.1.103:8890\n  | " + server.baseUrl() + "\n  | Cancel\n  | Ok", Host.dialog());

		// A server that is not there: the error, then the prompt again.
		Follow.view(prompt.getWindow().getDecorView(), EditText.class).setText("http://127.0.0.1:1");
		Host.answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.waitUntil(() -> ShadowDialog.getShownDialogs().size() == 3, 10000));
		String error = Host.screenText(ShadowDialog.getShownDialogs().get(1).getWindow().getDecorView());
		assertTrue(error, error.startsWith("\n  | Vellevia\n  | Error occured while loading 'pinnattas.json'. Exception:"));
		assertEquals("\n  | Define server's ROOT\n  | e.g. http://192.168.1.103:8890\n  | http://127.0.0.1:1\n  | Cancel\n  | Ok", Host.dialog());
	}
}
