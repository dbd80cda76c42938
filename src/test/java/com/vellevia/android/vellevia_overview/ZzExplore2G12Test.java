package com.vellevia.android.vellevia_overview;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.vellevia.android.R;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import static com.vellevia.android.vellevia_overview.SendFlow.*;

@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ZzExplore2G12Test {
	@Test
	public void explore() throws Exception {
		Host.prepare();
		Host.signUp("Ann", "ann", "secret12");
		for (String url : new String[] {"tt://viewGiphtsList/23", "tt://search/?q=birthday", "tt://search/?q=zzzz"}) {
			Activity a = open(url);
			Host.waitUntil(() -> false, 3000);
			System.out.println("== " + Host.screen(a));
			View e = a.findViewById(R.id.empty_screen);
			System.out.println("empty " + (e == null ? null : e.getVisibility()));
			System.out.println("next " + Host.nextStarted(500));
		}
	}
}
