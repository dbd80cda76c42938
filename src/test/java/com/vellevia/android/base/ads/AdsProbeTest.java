package com.vellevia.android.base.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.vellevia.android.LandingActivity;
import com.vellevia.android.home.rows.HomeTemplate35General;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.stubs.server.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class AdsProbeTest {
	@Test
	public void probe() throws Exception {
		ShadowLog.stream = System.out;
		LocalServer server = Host.prepare();
		Host.signUp("Ada", "ads", "secret1");
		Host.launch(new Intent(RuntimeEnvironment.getApplication(), LandingActivity.class));
		Intent next = Host.nextStarted(5000);
		System.out.println("NEXT " + next);
		Activity main = Host.launch(next);
		System.out.println("SCREEN " + Host.screen(main));
		ListView list = main.findViewById(android.R.id.list);
		Host.waitUntil(() -> { for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItem(i) instanceof HomeTemplate35General.Model && ((HomeTemplate35General.Model) list.getAdapter().getItem(i)).isAd()) return true; return false; }, 15000);
		for (int i = 0; i < list.getAdapter().getCount(); i++) System.out.println("ITEM " + list.getAdapter().getItem(i));
		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getChildCount(); i++) System.out.println("ROW " + list.getChildAt(i));
		for (int k = 0; k < 10; k++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Host.waitUntil(() -> !server.adImpressions().isEmpty(), 5000);
		System.out.println("IMPS " + server.adImpressions());
		System.out.println("SCREEN " + Host.screen(main));
	}
}
