package com.vellevia.android.store;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.host.AppRunner;
import com.vellevia.android.host.Host;
import com.vellevia.android.select_recipients.RowContactView;
import com.vellevia.models.UpdateProfile;
import com.vellevia.stubs.server.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
	static <V extends View> V first(Activity a, Class<V> c) {
		List<View> l = all(a.getWindow().getDecorView(), c::isInstance, new ArrayList<>());
		return l.isEmpty() ? null : c.cast(l.get(0));
	}
	static void tap(View v) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
	}
	@Test
	public void explore() throws Exception {
		LocalServer server = Host.prepare();
		UpdateProfile bob = Host.signUp("Bob", "bob", "secret12");
		Host.signUp("Ann", "ann", "secret12");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tt://viewGiphtsList/21")).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity a = Host.launch(intent);
		Activity cat = Host.launch(Host.nextStarted(3000));
		Host.waitUntil(() -> first(cat, CategoryPinnattasRow.class) != null, 5000);
		System.out.println("== " + Host.screen(cat));
		first(cat, CategoryPinnattasRow.class).performClick();
		intent = Host.nextStarted(3000);
		System.out.println("-> " + intent + " " + intent.getExtras());
		Activity send = Host.launch(intent);
		Host.waitUntil(() -> false, 2000);
		System.out.println("== " + Host.screen(send));
		send.findViewById(R.id.vellevia_send).performClick();
		intent = Host.nextStarted(3000);
		System.out.println("-> " + intent + " " + (intent == null ? null : intent.getExtras()));
		Activity friends = Host.launch(intent);
		Host.waitUntil(() -> false, 1000);
		System.out.println("== " + Host.screen(friends));
		EditText field = friends.findViewById(R.id.friends_search_field);
		field.setText(bob.getEmail());
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.waitUntil(() -> first(friends, RowContactView.class) != null, 3000);
		System.out.println("== " + Host.screen(friends));
		tap(first(friends, RowContactView.class));
		Host.waitUntil(() -> false, 500);
		System.out.println("recipients " + VelleviaSharedPreferences.getRecipients());
		System.out.println("== " + Host.screen(friends));
		friends.findViewById(R.id.button_act_friends).performClick();
		System.out.println("finishing " + friends.isFinishing() + " next " + Host.nextStarted(500));
		com.vellevia.android.vellevia_overview.ActSendVellevia46 sa = (com.vellevia.android.vellevia_overview.ActSendVellevia46) send;
		android.app.Fragment f = (android.app.Fragment) sa.getViewPager().getAdapter().instantiateItem(sa.getViewPager(), sa.getViewPager().getCurrentItem());
		View page = f.getView();
		System.out.println("page of " + sa.getCurrentVelleviaId());
		((android.widget.TextView) all(page, v -> v instanceof com.vellevia.android.custom_views.LimitedEditTextWIthEraseAndCheckButton, new ArrayList<>()).get(0)).setText("A+B");
		page.findViewById(R.id.vellevia_send).performClick();
		Host.waitUntil(() -> false, 4000);
		System.out.println("== " + Host.screen(send));
		System.out.println("outbox " + server.outbox());
		System.out.println("bob " + com.vellevia.android.base.tools.InternetFetcerJSON.userConversations(bob.getVelleviaId(), bob.getAccessToken(), null, null, false));
		System.out.println("next " + Host.nextStarted(500));
	}
}
