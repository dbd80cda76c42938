package com.vellevia.android.scratch15;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class ProbeRoutesTest {
	@Test
	public void probe() throws Exception {
		Host.prepare();
		Host.signUp("Ann", "ann", "secret1");
		Application app = RuntimeEnvironment.getApplication();
		String[] urls = { "tt://contest", "tt://facebooklike", "tt://registerPhone", "tt://connectFacebook", "tt://feedback", "tt://settings",
				"tt://support", "tt://playback?trId=abc", "tt://playback?velleviaId=3&senderName=Bob", "tt://search?q=love", "tt://static/termsOfServices", "tt://static/privacy",
				"tt://profile", "tt://profile/settings", "tt://premium", "tt://subscription", "tt://inviteFriends", "tt://viewFriends", "tt://viewFriends/2",
				"tt://giphts", "tt://store/19", "tt://viewGiphtsList/3", "tt://home", "tt://viewGipht/3?q=x", "tt://threads", "tt://threads/t5?nextAction=tt%3A%2F%2Fhome",
				"vellevia://store", "https://gifts.example/tt/store", "http://tt.gifts.example/store", "tt://unknownthing" };
		for (String url : urls) {
			Thread.sleep(1100);
			try {
				Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(app.getPackageName()));
				Intent next = Host.nextStarted(3000);
				StringBuilder s = new StringBuilder("PROBE " + url + " -> " + (next == null ? null : next.getComponent() == null ? next.toString() : next.getComponent().getShortClassName()));
				if (next != null && next.getExtras() != null) s.append(" ").append(next.getExtras());
				Intent more;
				while ((more = shadowOf(app).getNextStartedActivity()) != null) s.append(" ++ ").append(more);
				System.out.println(s);
			} catch (Throwable t) {
				System.out.println("PROBE " + url + " FAILED " + t);
				t.printStackTrace(System.out);
			}
		}
	}
}
