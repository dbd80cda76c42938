package com.vellevia.android.vellevia_overview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.vellevia.android.R;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.tools.InternetFetcerJSON;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static com.vellevia.android.vellevia_overview.SendFlow.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ZzExplore2G12Test {
	@Test
	public void explore() throws Exception {
		Host.prepare();
		Host.signUp("Ann", "ann", "secret12");
		goOffline();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
 for (android.net.NetworkInfo ni : cm.getAllNetworkInfo()) System.out.println("ni " + ni.getState() + " " + ni.isConnectedOrConnecting());
		System.out.println("all " + java.util.Arrays.toString(cm.getAllNetworkInfo()) + " check " + com.vellevia.android.base.tools.NetworkChecker.CheckConnection(RuntimeEnvironment.getApplication()) + " appctx " + com.vellevia.android.base.VelleviaApplication.get());
		System.out.println("connected " + ConnectivityReceiver.isConnected());
		InternetFetcerJSON.BASEURL = "http://127.0.0.1:1/api/?";
		Activity a = open("tt://store");
		Host.waitUntil(() -> false, 3000);
		System.out.println("== " + Host.screen(a));
		View e = a.findViewById(R.id.empty_screen);
		System.out.println("empty " + (e == null ? null : e.getVisibility()) + " parent " + (e == null ? null : e.getParent()));
		System.out.println("progress " + a.findViewById(android.R.id.progress).getVisibility());
	}
}
