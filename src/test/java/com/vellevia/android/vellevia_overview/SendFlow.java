/*
 * Collects the user steps that the send-screen tests share. views and text walk the visible view
 * tree depth-first to find widgets by type or by shown text. tap, pass and waitPassing stand in
 * for a finger and for time passing on the main looper. pick, page, chooseRecipient and
 * recordVoice build on these to open a category by link, reach the send screen's current page,
 * choose a recipient on the friends screen and record a voice. received reads a user's messages
 * back from the server. Most helpers assert as they go, so a broken step fails the calling test at
 * that step.
 */
package com.vellevia.android.vellevia_overview;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.base.tools.InternetFetcerJSON;
import com.vellevia.android.host.Host;
import com.vellevia.android.select_recipients.FriendsWithSendButton;
import com.vellevia.android.select_recipients.RowContactView;
import com.vellevia.android.store.CategoryActivity;
import com.vellevia.android.store.CategoryPinnattasRow;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowAudio;
import com.vellevia.models.UpdateProfile;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user's steps through the store and the send screen, shared by the store, send and recipients
 * tests: open an app URL, tap a tile, pick a recipient, and read what a recipient finds on the server.
 */
public final class SendFlow {

	/**
	 * No instances; every member is static.
	 */
	private SendFlow() {
	}

	/** The visible views of the type under root, in layout order. */
	public static <V extends View> List<V> views(View root, Class<V> type) {
		// collect fills the list in pre-order: a parent comes before its children, and children
		// come in index order.
		List<V> out = new ArrayList<V>();
		collect(root, type, out);
		return out;
	}

	private static <V extends View> void collect(View view, Class<V> type, List<V> out) {
		// A view that is not VISIBLE ends the walk on this branch, so nothing beneath it is
		// collected, even children whose own flag is VISIBLE.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A matching view is added and its children are still searched, so nested matches of the
		// same type are all returned.
		if (type.isInstance(view)) {
			out.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, out);
			}
		}
	}

	public static <V extends View> List<V> views(Activity activity, Class<V> type) {
		// Searching from the decor view covers everything in the activity's window.
		return views(activity.getWindow().getDecorView(), type);
	}

	/** The visible text view under root that shows this text (leading and trailing spaces aside), or null. */
	public static TextView text(View root, String text) {
		for (TextView view : views(root, TextView.class)) {
			// The shown text is trimmed first, so " Sent! " matches "Sent!". The match is
			// otherwise exact and case-sensitive, and the first view in layout order wins.
			if (text.equals(view.getText().toString().trim())) {
				return view;
			}
		}
		return null;
	}

	/** A finger's tap at x (from the view's left) on the view's middle line. */
	public static void tap(View view, float x) {
		// Both events share one down time. The up event is stamped 20 ms later, well within a tap
		// rather than a long press.
		long now = SystemClock.uptimeMillis();
		// y is the vertical middle: 24 for a view 48 px tall. x is in the view's own coordinates,
		// since the events go straight to dispatchTouchEvent.
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
	}

	public static void tap(View view) {
		// Taps the horizontal centre, for example x = 50 on a view 100 px wide.
		tap(view, view.getWidth() / 2f);
	}

	/** Lets the main looper's clock move on, as time passes on a device. */
	public static void pass(long millis) {
		// idleFor advances the simulated clock and runs whatever was posted to the main looper
		// that falls due within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits for the condition while the clock moves on, for work that the app delays (loader throttles, timers). */
	public static boolean waitPassing(BooleanSupplier condition, long timeoutMillis) {
		// Each poll first advances the clock by 100 ms, so work the app posts with a delay gets to
		// run. How far the clock moves in total depends on how often Host.waitUntil polls.
		return Host.waitUntil(() -> {
			pass(100);
			return condition.getAsBoolean();
		}, timeoutMillis);
	}

	/** Opens the category's screen from its link and taps the vellevia's tile; returns the send screen. */
	public static ActSendVellevia46 pick(int categoryId, String description) {
		final CategoryActivity category = Host.open("tt://viewGiphtsList/" + categoryId, 5000);
		// Waiting for the tile's description lets the category's content load before the tile is
		// looked up.
		assertTrue(Host.waitUntil(() -> text(category.getWindow().getDecorView(), description) != null, 10000));
		View tile = text(category.getWindow().getDecorView(), description);
		// The climb goes from the text view up through its parents to the CategoryPinnattasRow
		// tile, so the click reaches the tile and not its text.
		while (!(tile instanceof CategoryPinnattasRow)) {
			tile = (View) tile.getParent();
		}
		tile.performClick();
		Intent send = Host.nextStarted(5000);
		final ActSendVellevia46 screen = Host.launch(send);
		// The send screen counts as ready once its current page exists and shows the same
		// description, which ties the shown page to the picked tile.
		assertTrue(Host.waitUntil(() -> page(screen) != null && text(page(screen), description) != null, 10000));
		return screen;
	}

	/** The view of the send screen's current page. */
	public static View page(ActSendVellevia46 screen) {
		// Returns null while the adapter is empty, so callers can poll until the pager has pages.
		if (screen.getViewPager().getAdapter().getCount() == 0) {
			return null;
		}
		// The adapter is asked for the item at the current position, and that fragment's view is
		// taken as the page; it can be null before the view exists.
		Fragment page = (Fragment) screen.getViewPager().getAdapter().instantiateItem(screen.getViewPager(), screen.getViewPager().getCurrentItem());
		return page.getView();
	}

	/**
	 * Send without recipients opens the friends screen: there the user types the address, taps the
	 * row that offers it and closes with the button.
	 */
	public static void chooseRecipient(ActSendVellevia46 screen, String address) {
		// The Send button sits on the page, not on the activity, hence the lookup through page.
		page(screen).findViewById(R.id.vellevia_send).performClick();
		Intent next = Host.nextStarted(5000);
		// The next started activity has to be the friends screen; any other screen fails here.
		assertEquals(FriendsWithSendButton.class.getName(), next.getComponent().getClassName());
		final FriendsWithSendButton friends = Host.launch(next);
		EditText field = (EditText) friends.findViewById(R.id.friends_search_field);
		field.setText(address);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(Host.waitUntil(() -> row(friends, address) != null, 10000));
		// Tapping the row selects the contact, and the done button has to be visible before it is
		// clicked.
		tap(row(friends, address));
		View done = friends.findViewById(R.id.button_act_friends);
		assertEquals(View.VISIBLE, done.getVisibility());
		done.performClick();
		// Done finishes the friends screen, returning to the send screen with the recipient
		// chosen.
		assertTrue(friends.isFinishing());
	}

	/**
	 * Records the voice of the current page's audio row: a tap on the button plays the start sound
	 * (asset Start.mp3), after which the recorder runs; the microphone's sound reaches the recorder's
	 * file (here a copy of the app's own voice sample); a second tap stops after the given time.
	 */
	public static AudioRecordingImageButton recordVoice(ActSendVellevia46 screen, long millis) throws Exception {
		// The first audio row on the current page supplies the recording button.
		AudioRecordingImageButton button = views(page(screen), VelleviaOverviewCustomizationRowAudio.class).get(0).getAudioRecording();
		// In these tests a tap at 40% of the button's width starts or stops recording, and one at
		// 60% plays the recording back.
		tap(button, button.getWidth() * .4f);
		// 1100 ms lets the start sound finish, after which the status reads RECORDING.
		pass(1100);
		assertEquals(AudioRecordingImageButton.STATUS.RECORDING, button.getStatus());
		// The asset is copied over the recorder's temp file for this vellevia and variable,
		// replacing what the recorder wrote, so the recording holds known bytes.
		try (InputStream microphone = screen.getAssets().open("default/VelleviaAudioVoice.p4m")) {
			Files.copy(microphone, new File(FileStorageManager.getTempAudioPath(screen.getCurrentVelleviaId(), button.getVar())).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		// The clock moves by millis before the stopping tap; recordVoice(screen, 3000) gives a
		// duration of at least 3000 ms.
		pass(millis);
		tap(button, button.getWidth() * .4f);
		assertEquals(AudioRecordingImageButton.STATUS.RECORDED, button.getStatus());
		return button;
	}

	/** The friends screen's row that shows this text, or null. */
	public static RowContactView row(Activity friends, String text) {
		// A row matches when any visible text view inside it shows the text exactly, and the first
		// match in layout order is returned.
		for (RowContactView row : views(friends, RowContactView.class)) {
			if (text(row, text) != null) {
				return row;
			}
		}
		return null;
	}

	/** The vellevias in the user's threads, as the user's app would fetch them from the server. */
	public static List<JSONObject> received(UpdateProfile user) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		// The user's own id and token fetch their conversation list; null and false fill the
		// remaining parameters.
		JSONArray threads = InternetFetcerJSON.userConversations(user.getVelleviaId(), user.getAccessToken(), null, null, false)
				.getJSONObject("data").getJSONArray("threads");
		for (int i = 0; i < threads.length(); i++) {
			JSONArray rows = InternetFetcerJSON.threadConversation(user.getVelleviaId(), user.getAccessToken(),
					null, threads.getJSONObject(i).getString("threadId"), null).getJSONObject("data").optJSONArray("conversation");
			// Messages are appended thread by thread in the server's order, so index 0 is the
			// first message of the first thread.
			for (int j = 0; rows != null && j < rows.length(); j++) {
				out.add(rows.getJSONObject(j));
			}
		}
		return out;
	}
}
