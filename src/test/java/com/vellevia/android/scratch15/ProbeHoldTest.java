package com.vellevia.android.scratch15;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class ProbeHoldTest {
	@Test
	public void probe() throws Exception {
		Host.prepare();
		Application app = RuntimeEnvironment.getApplication();
		Host.signUp("Ann", "ann", "secret1");
		Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("tt://viewGipht/111")).setPackage(app.getPackageName()));
		Intent send = Host.nextStarted(3000);
		System.out.println("PROBE send " + send);
		ActivityController<? extends Activity> ctl = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(send.getComponent().getClassName()), send).setup();
		System.out.println("PROBE screen " + Host.screen(ctl.get()));
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("payload", "Bob sent you a vellevia").putExtra("t", "1").putExtra("action", "tt://threads/t42"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		System.out.println("PROBE during " + Host.waitUntil(() -> shadowOf(nm).size() > 0, 3000));
		ctl.pause();
		System.out.println("PROBE after pause " + Host.waitUntil(() -> shadowOf(nm).size() > 0, 5000));
		// tap
		Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		System.out.println("PROBE tap " + tap);
		Host.launch(new Intent(tap).setPackage(app.getPackageName()));
		Intent next = Host.nextStarted(3000);
		System.out.println("PROBE tap -> " + next + " " + (next == null ? "" : next.getExtras()));
	}
}
