package com.vellevia.android.scratch15;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.vellevia.android.LandingActivity;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.stubs.server.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class ProbeMiscTest {
	@Test
	public void probe() throws Exception {
		LocalServer server = Host.prepare();
		Application app = RuntimeEnvironment.getApplication();
		Host.signUp("Ann", "ann", "secret1");
		// referrer
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=vellevia&utm_content=" + Uri.encode("https://gifts.example/tt/collect/tr1/abc/def")));
		Host.waitUntil(() -> false, 500);
		System.out.println("PROBE zipext set " + VelleviaSharedPreferences.isPlaybackZipExtensionSet());
		Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LandingActivity.class));
		Intent main = Host.nextStarted(3000);
		Host.launch(main);
		Intent next = Host.nextStarted(5000);
		System.out.println("PROBE after main " + next + " " + (next == null ? "" : next.getExtras()));
		// connectivity
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		System.out.println("PROBE connected " + ConnectivityReceiver.isConnected() + " all " + java.util.Arrays.toString(cm.getAllNetworkInfo()));
		for (NetworkInfo ni : cm.getAllNetworkInfo()) shadowOf(ni).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		shadowOf(app).clearBroadcastIntents();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.waitUntil(() -> false, 500);
		System.out.println("PROBE connected after " + ConnectivityReceiver.isConnected() + " " + shadowOf(app).getBroadcastIntents());
		// contest page
		HttpURLConnection c = (HttpURLConnection) new URL(server.contentBaseUrl() + "static/contest.html").openConnection();
		System.out.println("PROBE contest " + c.getResponseCode());
		// logout on 3: expire token
		String uid = VelleviaSharedPreferences.getUId(app), tok = VelleviaSharedPreferences.getAccessToken(app);
		HttpURLConnection lo = (HttpURLConnection) new URL(server.apiBaseUrl() + "method=User.logout&uId=" + uid + "&accessToken=" + tok).openConnection();
		System.out.println("PROBE logout " + lo.getResponseCode());
		for (NetworkInfo ni : cm.getAllNetworkInfo()) shadowOf(ni).setConnectionStatus(NetworkInfo.State.CONNECTED);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName()).putExtra("registration_id", "REG-9"));
		boolean out = Host.waitUntil(() -> !VelleviaSharedPreferences.isLoggedIn(app), 8000);
		System.out.println("PROBE logged out " + out);
	}
}
