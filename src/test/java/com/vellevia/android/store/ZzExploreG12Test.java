package com.vellevia.android.store;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.vellevia.android.R;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

@RunWith(AppRunner.class)
public class ZzExploreG12Test {
	static List<View> all(View v, Predicate<View> p, List<View> out) {
		if (p.test(v)) out.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), p, out);
		return out;
	}
	@Test
	public void explore() throws Exception {
		Host.prepare();
		Host.signUp("Ann", "ann", "secret12");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tt://store")).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity a = Host.launch(intent);
		a = Host.launch(Host.nextStarted(3000));
		final Activity main = a;
		Host.waitUntil(() -> !all(main.getWindow().getDecorView(), v -> v instanceof StoreTwoRow, new ArrayList<>()).isEmpty(), 5000);
		System.out.println("== " + Host.screen(a));
		StoreTwoRow row = (StoreTwoRow) all(main.getWindow().getDecorView(), v -> v instanceof StoreTwoRow, new ArrayList<>()).get(0);
		row.findViewById(R.id.photo_left).performClick();
		intent = Host.nextStarted(3000);
		System.out.println("-> " + intent + " " + intent.getExtras());
		for (int i = 0; intent != null && i < 4; i++) {
			a = Host.launch(intent);
			Host.waitUntil(() -> false, 3000);
			System.out.println("== " + Host.screen(a));
			final Activity cur = a;
			List<View> tiles = all(a.getWindow().getDecorView(), v -> v instanceof CategoryPinnattasRow, new ArrayList<>());
			System.out.println("tiles " + tiles.size());
			if (!tiles.isEmpty()) tiles.get(0).performClick();
			intent = Host.nextStarted(3000);
			System.out.println("-> " + intent + " " + (intent == null ? null : intent.getExtras()));
		}
	}
}
