package com.vellevia.android.scratch15;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.stubs.server.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class ProbeServerRoutesTest {
	void go(String url) {
		Application app = RuntimeEnvironment.getApplication();
		try {
			Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(app.getPackageName()));
			Intent next = Host.nextStarted(8000);
			StringBuilder s = new StringBuilder("PROBE " + url + " -> " + (next == null ? null : next.getComponent() == null ? next.toString() : next.getComponent().getShortClassName()));
			if (next != null && next.getExtras() != null) s.append(" ").append(next.getExtras());
			Intent more;
			Host.waitUntil(() -> false, 1500);
			while ((more = shadowOf(app).getNextStartedActivity()) != null) s.append(" ++ ").append(more).append(more.getExtras());
			System.out.println(s);
		} catch (Throwable t) {
			System.out.println("PROBE " + url + " FAILED " + t);
			t.printStackTrace(System.out);
		}
	}
	@Test
	public void probe() throws Exception {
		LocalServer server = Host.prepare();
		String cmail = "carl" + System.nanoTime() + "@example.com";
		Host.signUp("Ann", "ann", "secret1");
		int before = server.outbox().size();
		go("tt://sendInvitation?selectFriends=" + Uri.encode("[{\"email\":\"inv" + System.nanoTime() + "@example.com\"}]") + "&metadata=hi&nextAction=" + Uri.encode("tt://giphts"));
		System.out.println("PROBE outbox " + server.outbox().subList(before, server.outbox().size()));
		before = server.outbox().size();
		go("tt://sendVellevia?velleviaId=111&selectFriends=" + Uri.encode("[{\"email\":\"" + cmail + "\"}]") + "&nextAction=" + Uri.encode("tt://threads"));
		Host.waitUntil(() -> server.outbox().size() > 0, 5000);
		System.out.println("PROBE outbox " + server.outbox().subList(before, server.outbox().size()));
		String link = null;
		for (String m : server.outbox()) if (m.contains(cmail) && m.contains("collect/")) link = m.substring(m.indexOf("https://"));
		System.out.println("PROBE link " + link);
		com.vellevia.android.base.tools.DataHandler.class.getName();
		com.vellevia.models.UpdateProfile p = null;
		// Carl signs up with the address
		Application app = RuntimeEnvironment.getApplication();
		java.util.Calendar birth = java.util.Calendar.getInstance(); birth.set(1990, 2, 7);
		com.vellevia.android.base.tools.DataHandler.wb_userRegisterOneStep("Carl", "T", cmail, "pw1234",
				com.vellevia.android.base.tools.CommonUtils.toString(birth.getTime()), com.vellevia.android.base.tools.DataHandler.getDevice(app), com.vellevia.android.base.tools.DataHandler.wb_getSignUp(), null, "male", app);
		com.vellevia.android.base.tools.StaticTools.onLogin(app);
		Thread.sleep(1100);
		if (link != null) go(link);
	}
}
