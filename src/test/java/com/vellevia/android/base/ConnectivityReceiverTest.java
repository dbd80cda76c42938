/*
 * A single test signs up and then toggles the network through Host. In each state it checks
 * ConnectivityReceiver.isConnected(), the app's own connectivity broadcast, and whether a playback
 * route starts its screen or shows the no-internet dialog.
 */
package com.vellevia.android.base;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.vellevia.android.R;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The connectivity broadcast, heard by the receiver that VelleviaApplication registers, and the routes that need a network. */
@RunWith(AppRunner.class)
public class ConnectivityReceiverTest {

	/**
	 * Keeps the flag of the last connectivity broadcast, so earlier ones never mask the latest;
	 * null means none was sent, and a broadcast without the extra counts as connected.
	 */
	private Boolean lastConnectedBroadcast(Application app) {
		Boolean connected = null;
		for (Intent sent : Host.broadcasts()) {
			if ("com.android.vellevia.CONNECTIVITY_CHANGED".equals(sent.getAction())) {
				connected = sent.getBooleanExtra("connected", true);
			}
		}
		return connected;
	}

	@Test
	public void networkLossAndReturnReachTheRoutes() throws Exception {
		Host.prepare();
		Application app = RuntimeEnvironment.getApplication();
		Host.signUp("Ann", "offline", "secret1");
		assertTrue(ConnectivityReceiver.isConnected());

		Host.goOffline();
		assertFalse(ConnectivityReceiver.isConnected());
		assertEquals(Boolean.FALSE, lastConnectedBroadcast(app));
		Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("tt://playback?trId=tr1")).setPackage(app.getPackageName()));
		// Offline, the playback route starts no screen and shows the no-internet message instead.
		assertNull(Host.nextStarted(1000));
		assertTrue(Host.dialog().contains(app.getString(R.string.v2_nointernet_message)));

		Host.goOnline();
		assertTrue(ConnectivityReceiver.isConnected());
		assertEquals(Boolean.TRUE, lastConnectedBroadcast(app));
		Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("tt://playback?trId=tr2")).setPackage(app.getPackageName()));
		// Online, the same kind of route reaches the loading player.
		assertEquals(ActLoadingPlayer.class.getName(), Host.nextStarted(3000).getComponent().getClassName());
	}
}
