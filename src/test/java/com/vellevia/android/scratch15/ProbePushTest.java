package com.vellevia.android.scratch15;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class ProbePushTest {
	@Test
	public void probe() throws Exception {
		Host.prepare();
		Host.signUp("Ann", "ann", "secret1");
		Application app = RuntimeEnvironment.getApplication();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("payload", "Bob sent you a vellevia").putExtra("title", "Bob").putExtra("t", "1")
				.putExtra("playSound", "1").putExtra("action", "tt://threads/t42?mId=m7");
		app.sendBroadcast(push);
		NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		boolean ok = Host.waitUntil(() -> shadowOf(nm).size() > 0, 10000);
		System.out.println("PROBE notified=" + ok + " all=" + shadowOf(nm).getAllNotifications());
		for (Intent i : shadowOf(app).getBroadcastIntents()) System.out.println("PROBE broadcast " + i + " " + i.getExtras());
		Notification n = shadowOf(nm).getNotification("tt://threads/t42".hashCode());
		System.out.println("PROBE n=" + n + (n == null ? "" : " intent=" + shadowOf(n.contentIntent).getSavedIntent()));
		System.out.println("PROBE shouldUpdate=" + VelleviaSharedPreferences.class);
	}
}
