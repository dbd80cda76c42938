/*
 * Shared test host. prepare() points the app's static settings at the run's single LocalServer and
 * supplies device parts that Robolectric lacks: a package signature, a media provider and media
 * lengths. signUp and developmentRun create and sign in accounts through the app's own DataHandler
 * calls. The launcher part launches intents with Robolectric, polls the application's queue of
 * started activity intents, and prints the visible texts of screens and dialogs. All waiting goes
 * through waitUntil, which runs the main looper between checks so that background threads and
 * posted work can finish; prepare() must run in each sandbox before anything calls the server.
 */
package com.vellevia.android.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbelix.androidsdk.utils.Config;
import com.normezo.sdk.NormeZo;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.InternetFetcerJSON;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.playback.PlayerSession;
import com.vellevia.models.UpdateProfile;
import com.vellevia.stubs.server.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, for the tests and the start: the local servers, the app pointed at
 * them (settings only), a signed package, and the launcher's part (start an activity, follow the ones the
 * app starts, show a screen).
 */
public final class Host {

	private Host() {
	}

	/** Starts the local servers once per run and points the app at them; call after the Application exists. */
	public static LocalServer prepare() {
		// The server lives outside the sandbox (AppRunner), so each test gets the same instance
		// while the app's statics below are new in every sandbox and are set again here.
		LocalServer server = LocalServer.shared();
		InternetFetcerJSON.BASEURL = server.apiBaseUrl();
		StaticTools.getPlatformInformationBaseUrlContent().set(server.contentBaseUrl());
		StaticTools.getPlatformInformationBaseUrlProfileImages().set(server.profileBaseUrl());
		// Connections that use the JVM's default proxy selector are routed by the server's
		// selector, whatever host they name.
		ProxySelector.setDefault(server.proxySelector());
		Config.AD_SERVER_URL = server.adServerUrl();
		NormeZo.CONFIG_SERVER_URL = server.normezoConfigUrl();
		PlayerSession.setDevelopmentServerRoot(server.baseUrl());

		// Robolectric gives the package no signature; an installed app has one.
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// A fixed signature, the same in every test, so code that reads the package's signatures
		// finds one.
		info.signatures = new Signature[] { new Signature("30820126308201") };
		// A device has a media provider: the system hands it the file:// output of a camera intent to scan.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		// A device decodes the app's sounds (raw resources, vellevia files); Robolectric's player needs their length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		return server;
	}

	/** The media provider's part that the system uses when an app starts the camera: the scan of a file:// output. */
	public static final class MediaScanner extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The scanned file keeps its file:// Uri, which the camera writes to.
			Bundle out = new Bundle();
			// Other calls get an empty bundle; the remaining provider operations do nothing.
			if (MediaStore.SCAN_FILE_CALL.equals(method)) {
				out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			}
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** The camera's answer to a capture intent (MediaStore.ACTION_IMAGE_CAPTURE) that the activity started: a photo in its output file. */
	public static void answerCamera(Activity activity, Intent capture) throws IOException {
		// The output path comes from the capture intent's EXTRA_OUTPUT; the photo is written
		// before the result so onActivityResult finds the file, and the result data is null.
		writePhoto(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
	}

	/** The gallery's answer to a pick intent (Intent.ACTION_PICK) that the activity started: a file:// Uri of a photo. */
	public static void answerGallery(Activity activity, Intent pick) throws IOException {
		File photo = File.createTempFile("gallery", ".jpg", activity.getCacheDir());
		writePhoto(photo);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
	}

	private static void writePhoto(File file) throws IOException {
		// A 320×240 bitmap of one solid colour, saved as JPEG at quality 90; the stream is closed
		// even when compress throws.
		Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(200, 40, 40));
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/**
	 * A new account, signed in on this device: the server calls and storage of the sign-up screen
	 * (ActSignupCustom), without its form. The e-mail is made unique with the given prefix.
	 */
	public static UpdateProfile signUp(String firstName, String emailPrefix, String password) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Calendar birth = Calendar.getInstance();
		birth.set(1990, Calendar.MARCH, 7);
		// Eight characters of a random UUID follow the prefix, e.g. home gives home. plus eight
		// characters, so the same prefix can sign up again in later tests against the run-wide
		// server.
		String email = emailPrefix + "." + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
		UpdateProfile profile = DataHandler.wb_userRegisterOneStep(firstName, "Tester", email, password,
				CommonUtils.toString(birth.getTime()), DataHandler.getDevice(app), DataHandler.wb_getSignUp(), null, "male", app);
		// onLogin runs after each registration, so the last account to sign up is the one signed
		// in on the device.
		StaticTools.onLogin(app);
		return profile;
	}

	/**
	 * A developer's device in a development run, after prepare(): the development build, installed over the normal
	 * one (its cache folders stay), starts in development mode with the development server root on the local
	 * server, and the developer signs in. Returns the developer's account.
	 */
	public static UpdateProfile developmentRun() throws Exception {
		VelleviaApplication.LOCAL_SERVER = true;
		// The cache folder is created as the earlier normal install would have left it; mkdirs
		// does nothing when it already exists.
		new File(RuntimeEnvironment.getApplication().getCacheDir(), "transaction_data").mkdirs();
		return signUp("Dev", "dev", "secret1");
	}

	/** The broadcasts the app has sent so far, in order (the app's own threads add to the list meanwhile). */
	public static List<Intent> broadcasts() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Robolectric's list is locked while it is copied because app threads add to it; callers
		// get a snapshot that later broadcasts do not change.
		synchronized (sent) {
			return new ArrayList<>(sent);
		}
	}

	/** Lets the main looper run what is due, then waits for the condition, giving background work time. */
	public static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			// The looper runs before each check so posted work counts. The condition is checked at
			// least once even with a zero timeout, and once more after the deadline before
			// returning false; e.g. 50 ms gives about three checks 20 ms apart.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure.
				return false;
			}
		}
	}

	/** The next activity intent that the app started, waiting for it up to the timeout; null if none. */
	public static Intent nextStarted(long timeoutMillis) {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent from the queue, so each started activity is
		// returned once, oldest first.
		waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMillis);
		return next[0];
	}

	/** Starts the activity that the intent names or resolves to, as the system would, and shows it. */
	@SuppressWarnings("unchecked")
	public static <A extends Activity> A launch(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			// An implicit intent resolves through the package manager, as the system would; null
			// when no activity in the manifest matches.
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			if (info == null) {
				return null;
			}
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
			// A copy gets the resolved component, so the caller's intent is left unchanged.
			intent = new Intent(intent).setComponent(component);
		}
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
			// setup() takes the activity through create, start and resume and makes it visible, so
			// its views exist when this returns; a class that cannot be loaded gives null.
			return (A) Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * Opens an app URL (tt://...) as a browser or a notification would: the system hands it to ActRouter, which
	 * starts the screen; returns that screen, or null when ActRouter started none within the timeout.
	 */
	public static <A extends Activity> A open(String url, long timeoutMillis) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The router screen is launched first; the screen it starts is then taken from the started
		// queue and launched as well.
		if (launch(view) == null) {
			return null;
		}
		Intent next = nextStarted(timeoutMillis);
		return next == null ? null : launch(next);
	}

	/** The texts of the dialog shown last, if it is still showing; null otherwise. */
	public static String dialog() {
		// Idling first lets a dialog posted to the main looper be shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		StringBuilder out = new StringBuilder();
		texts(dialog.getWindow().getDecorView(), out);
		return out.toString();
	}

	/** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the alert dialog shown last. */
	public static void answerDialog(int which) {
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device loses its network: no network is connected, and the system's connectivity broadcast is sent. */
	public static void goOffline() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo none = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.DISCONNECTED);
		// With no active network and a disconnected Wi-Fi entry, both getActiveNetworkInfo and
		// getNetworkInfo(TYPE_WIFI) report the device offline; idling delivers the broadcast to
		// the receivers.
		shadowOf(manager).setActiveNetworkInfo(null);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, none);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device is on Wi-Fi again, and the system's connectivity broadcast is sent. */
	public static void goOnline() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		// Only the active network is set to connected Wi-Fi before the broadcast, and idling lets
		// the receivers run.
		shadowOf(manager).setActiveNetworkInfo(wifi);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity's class and the texts that are visible on it. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder(activity.getClass().getName());
		// The action bar title is added in brackets only when the bar exists, is showing and has a
		// title.
		if (activity.getActionBar() != null && activity.getActionBar().isShowing() && activity.getActionBar().getTitle() != null) {
			out.append(" [").append(activity.getActionBar().getTitle()).append(']');
		}
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	/** The texts that are visible in a view (a list row, a panel). */
	public static String screenText(View view) {
		StringBuilder out = new StringBuilder();
		texts(view, out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		// A hidden or gone view skips its whole subtree. Each visible non-blank text, Buttons
		// included as TextView subclasses, goes on its own line, trimmed and with inner line
		// breaks turned into spaces; e.g. a text of Hi, a line break and there prints as Hi there.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				out.append("\n  | ").append(text.toString().trim().replace('\n', ' '));
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), out);
			}
		}
	}
}
