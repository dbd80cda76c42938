package com.vellevia.android.base;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.vellevia.android.R;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The connectivity broadcast, heard by the receiver that VelleviaApplication registers, and the routes that need a network. */
@RunWith(AppRunner.class)
public class ConnectivityReceiverTest {

	private Boolean lastConnectedBroadcast(Application app) {
		Boolean connected = null;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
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
		assertNull(Host.nextStarted(1000));
		assertTrue(Host.dialog().contains(app.getString(R.string.v2_nointernet_message)));

		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(manager).setActiveNetworkInfo(wifi);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.waitUntil(() -> false, 100);
		assertTrue(ConnectivityReceiver.isConnected());
		assertEquals(Boolean.TRUE, lastConnectedBroadcast(app));
		Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("tt://playback?trId=tr2")).setPackage(app.getPackageName()));
		assertEquals(ActLoadingPlayer.class.getName(), Host.nextStarted(3000).getComponent().getClassName());
	}
}
