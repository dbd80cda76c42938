package com.vellevia.android.host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbelix.androidsdk.utils.Config;
import com.normezo.sdk.NormeZo;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.InternetFetcerJSON;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.playback.PlayerSession;
import com.vellevia.models.UpdateProfile;
import com.vellevia.stubs.server.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.ProxySelector;
import java.util.Calendar;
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
		LocalServer server = LocalServer.shared();
		InternetFetcerJSON.BASEURL = server.apiBaseUrl();
		StaticTools.getPlatformInformationBaseUrlContent().set(server.contentBaseUrl());
		StaticTools.getPlatformInformationBaseUrlProfileImages().set(server.profileBaseUrl());
		ProxySelector.setDefault(server.proxySelector());
		Config.AD_SERVER_URL = server.adServerUrl();
		NormeZo.CONFIG_SERVER_URL = server.normezoConfigUrl();
		NormeZo.SHARE_SERVER_URL = server.normezoShareUrl();
		PlayerSession.setDevelopmentServerRoot(server.baseUrl());

		// Robolectric gives the package no signature; an installed app has one.
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.signatures = new Signature[] { new Signature("30820126308201") };
		return server;
	}

	/**
	 * A new account, signed in on this device: the server calls and storage of the sign-up screen
	 * (ActSignupCustom), without its form. The e-mail is made unique with the given prefix.
	 */
	public static UpdateProfile signUp(String firstName, String emailPrefix, String password) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Calendar birth = Calendar.getInstance();
		birth.set(1990, Calendar.MARCH, 7);
		String email = emailPrefix + "." + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
		UpdateProfile profile = DataHandler.wb_userRegisterOneStep(firstName, "Tester", email, password,
				CommonUtils.toString(birth.getTime()), DataHandler.getDevice(app), DataHandler.wb_getSignUp(), null, "male", app);
		StaticTools.onLogin(app);
		return profile;
	}

	/** Lets the main looper run what is due, then waits for the condition, giving background work time. */
	public static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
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
				return false;
			}
		}
	}

	/** The next activity intent that the app started, waiting for it up to the timeout; null if none. */
	public static Intent nextStarted(long timeoutMillis) {
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMillis);
		return next[0];
	}

	/** Starts the activity that the intent names or resolves to, as the system would, and shows it. */
	@SuppressWarnings("unchecked")
	public static <A extends Activity> A launch(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			if (info == null) {
				return null;
			}
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
			intent = new Intent(intent).setComponent(component);
		}
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
			return (A) Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** The activity's class and the texts that are visible on it. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder(activity.getClass().getName());
		if (activity.getActionBar() != null && activity.getActionBar().isShowing() && activity.getActionBar().getTitle() != null) {
			out.append(" [").append(activity.getActionBar().getTitle()).append(']');
		}
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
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
