package com.vellevia.android.scratch15;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.android.sqlite.Providers;
import com.vellevia.stubs.server.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class ProbePush2Test {
	@Test
	public void probe() throws Exception {
		LocalServer server = Host.prepare();
		Application app = RuntimeEnvironment.getApplication();
		com.vellevia.models.UpdateProfile carl = Host.signUp("Carl", "carl", "pw1234");
		String carlMail = VelleviaSharedPreferences.getEmail(app);
		Host.signUp("Ann", "ann", "secret1");
		Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("tt://sendVellevia?velleviaId=111&selectFriends=" + Uri.encode("[{\"email\":\"" + carlMail + "\"}]"))).setPackage(app.getPackageName()));
		Host.nextStarted(8000);
		Cursor c = app.getContentResolver().query(Providers.URI_CONVERSATIONS, null, null, null, null);
		System.out.println("PROBE convs " + DatabaseUtils.dumpCursorToString(c));
		c.moveToFirst();
		String tid = c.getString(c.getColumnIndex("_id"));
		DataHandler.saveNewerSingleConversationRowsFromServerToDatabase(VelleviaSharedPreferences.getUId(app), VelleviaSharedPreferences.getAccessToken(app), tid);
		c = app.getContentResolver().query(Providers.URI_THREAD_CONVERSATION, new String[]{"_id","status"}, null, null, null);
		System.out.println("PROBE rows " + DatabaseUtils.dumpCursorToString(c));
		c.moveToFirst();
		String mid = c.getString(0);
		shadowOf(app).clearBroadcastIntents();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("payload", "Carl got it").putExtra("t", "5").putExtra("action", "tt://threads/" + tid + "?mId=" + mid));
		NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		Host.waitUntil(() -> shadowOf(nm).size() > 0, 10000);
		c = app.getContentResolver().query(Providers.URI_THREAD_CONVERSATION, new String[]{"_id","status"}, null, null, null);
		System.out.println("PROBE rows after " + DatabaseUtils.dumpCursorToString(c));
		for (Intent i : shadowOf(app).getBroadcastIntents()) System.out.println("PROBE broadcast " + i + " " + i.getExtras());
		// registration
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName()).putExtra("registration_id", "REG-123"));
		Host.waitUntil(() -> false, 3000);
		System.out.println("PROBE regid " + VelleviaSharedPreferences.getRegistrationId(app) + " last " + VelleviaSharedPreferences.getLastRegistrationIdToServer());
	}
}
