package com.vellevia.android.scratch15;

import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.integrations.contacts.ContactViewNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(AppRunner.class)
public class ProbeSearchTest {
	@Test
	public void probe() throws Exception {
		Host.prepare();
		Application app = RuntimeEnvironment.getApplication();
		SearchManager sm = (SearchManager) app.getSystemService(Application.SEARCH_SERVICE);
		ComponentName cn = new ComponentName(app, "com.vellevia.android.search.SearchResultsActivity");
		SearchableInfo si = sm.getSearchableInfo(cn);
		System.out.println("PROBE si " + si);
		if (si == null) {
			ActivityInfo ai = app.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
			System.out.println("PROBE ai meta " + ai.metaData);
			si = SearchableInfo.getActivityMetaData(app, ai, 0);
			System.out.println("PROBE si2 " + si + " auth " + (si == null ? null : si.getSuggestAuthority() + " sel=" + si.getSuggestSelection()));
		}
		if (si != null) {
			Cursor c = sm.getSuggestions(si, "bir");
			System.out.println("PROBE sugg " + (c == null ? null : DatabaseUtils.dumpCursorToString(c)));
		}
		ShadowLog.clear();
		Robolectric.buildIntentService(ContactViewNotifier.class, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/lookup/x/7"))).create().handleIntent();
		System.out.println("PROBE log " + ShadowLog.getLogsForTag("ContactViewNotifier"));
	}
}
