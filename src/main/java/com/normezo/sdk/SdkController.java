/*
 * Tracks the host app's screens and foreground visits and drives the rule engine from them.
 * Activity and fragment start and stop callbacks, all synchronized on the one instance, first make
 * sure the state belongs to the current application context. They then record the screen in
 * Availability and UsageRecord and pass its ref to the engine when one exists. A count of started
 * activities turns the first start into a visit start and the last stop into a visit end, each
 * saved as a LocalVisit and queued as a trigger. Config fetched on a daemon thread comes back
 * through the synchronized onConfigLoaded, which caches it and calls startEngine again.
 */
package com.normezo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's state in this process. The first registered screen starts it: it keeps the context,
 * the ids, the current screens, the visits and sessions, and the rule engine, which starts once a
 * config for the current locale is cached (fetched from the config server when it is not).
 */
final class SdkController {
	/** The activity that shows the pages; it must be declared in the app's manifest. */
	static String defaultActivity = "com.normezo.view.base.NormeZoActivity";

	private static final String PREFS = "normezo";
	private static final String APP_KEY_META_DATA = "com.normezo.APP_KEY";
	/** A visit that starts longer than this after the user last left a screen starts a session. */
	private static final long SESSION_TIMEOUT = 30L * 60L * 1000L;
	/**
	 * Keys of the three ConfigCache entries; onConfigLoaded writes all three with the same locale
	 * and expiry, and startEngine needs only the rules and suppressions entries to be valid.
	 */
	private static final byte CONFIG_RULES = 1;
	private static final byte CONFIG_SETTINGS = 2;
	private static final byte CONFIG_SUPPRESSIONS = 3;

	private static SdkController instance;

	/**
	 * Besides holding the application context weakly, the identity of this reference object tells
	 * which init a pending config request belongs to, because init always replaces it with a new
	 * one.
	 */
	private volatile WeakReference<Context> contextRef;
	private String appKey;
	private String userId;
	private volatile boolean active = true;
	private volatile boolean enabled = true;
	private volatile NormeZoConfiguration session = new NormeZoConfiguration();
	private volatile RuleEngine ruleEngine;
	/**
	 * Set once a fetch has started for the current context, so repeated startEngine calls before
	 * the answer start no more threads; only init clears it.
	 */
	private boolean configRequested;
	/**
	 * False until the first visit after init, which makes that visit start a new session whatever
	 * the last use time.
	 */
	private boolean sessionStarted;
	private volatile ScreenRef<Activity> currentActivity;
	private ScreenRef<NormeZoFragment> currentFragment;
	/**
	 * Keeps the ref made at start so the stop reports the same start time; weak keys let screens
	 * collected without a stop drop out.
	 */
	private final Map<Object, ScreenRef<?>> screens = new WeakHashMap<Object, ScreenRef<?>>();
	/**
	 * Activities started and not yet stopped: the step from 0 to 1 starts a visit and the step
	 * from 1 to 0 ends it.
	 */
	private int startedActivities;
	private String visitId;

	private SdkController() {
	}

	static synchronized SdkController getInstance() {
		if (instance == null) instance = new SdkController();
		return instance;
	}

	/**
	 * Null when no context is known, so callers need a context first.
	 */
	static SharedPreferences prefs(Context context) {
		return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	synchronized void onActivityStarted(Activity activity) {
		// init runs first because a new application context clears the screens and counters that
		// the following steps fill.
		init(activity);
		long now = DeviceUtils.now();
		ScreenRef<Activity> ref = new ScreenRef<Activity>(activity);
		screenStarted(activity, ref, now);
		// Set before startEngine so an engine created now gets this activity as its initial one.
		this.currentActivity = ref;
		startEngine();
		// Post-increment compares the old value: with no other activity started this starts a
		// visit; a second activity starting while the first is still started does not.
		if (this.startedActivities++ == 0) startVisit(now);
		if (this.ruleEngine != null) this.ruleEngine.setActivity(ref);
	}

	@SuppressWarnings("unchecked")
	synchronized void onActivityStopped(Activity activity) {
		// With no context the stop is ignored and startedActivities stays unchanged.
		if (getContext() == null) return;
		long now = DeviceUtils.now();
		ScreenRef<Activity> ref = (ScreenRef<Activity>) screenStopped(activity, now);
		// Clears the current activity only when the stopped ref equals it, so a newer activity
		// that already started stays current.
		if (ref.equals(this.currentActivity)) this.currentActivity = null;
		// This saved time is what startVisit compares with SESSION_TIMEOUT.
		TrackingState.setLastUseTime(getContext(), now);
		if (this.ruleEngine != null) this.ruleEngine.onActivityStopped(ref, now);
		// The guard keeps the count from going below zero on a stop without a matching start.
		if (this.startedActivities > 0 && --this.startedActivities == 0) endVisit(now);
	}

	synchronized void onFragmentStarted(NormeZoFragment fragment, Activity activity) {
		init(activity);
		// init returns early on a null context, so the check is repeated here.
		if (getContext() == null) return;
		ScreenRef<NormeZoFragment> ref = new ScreenRef<NormeZoFragment>(fragment);
		screenStarted(fragment, ref, DeviceUtils.now());
		this.currentFragment = ref;
		if (this.ruleEngine != null) this.ruleEngine.setFragment(ref);
	}

	@SuppressWarnings("unchecked")
	synchronized void onFragmentStopped(NormeZoFragment fragment, Activity activity) {
		if (getContext() == null) return;
		long now = DeviceUtils.now();
		ScreenRef<NormeZoFragment> ref = (ScreenRef<NormeZoFragment>) screenStopped(fragment, now);
		if (ref.equals(this.currentFragment)) this.currentFragment = null;
		if (this.ruleEngine != null) this.ruleEngine.onFragmentStopped(ref, now);
	}

	/**
	 * Runs once per application context. A new one (a new Application) drops the state of the old.
	 */
	private void init(Context context) {
		if (context == null) return;
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// With the same application context all state is kept, which is what lets visits and
		// screens be counted across activities.
		if (this.contextRef != null && this.contextRef.get() == app) return;
		// A config request still in flight for the old context is dropped later, since
		// onConfigLoaded compares its reference with the new contextRef.
		if (this.ruleEngine != null) this.ruleEngine.shutdown();
		this.ruleEngine = null;
		this.configRequested = false;
		this.sessionStarted = false;
		this.screens.clear();
		this.startedActivities = 0;
		this.currentActivity = null;
		this.currentFragment = null;
		this.active = true;
		this.session = new NormeZoConfiguration();
		this.contextRef = new WeakReference<Context>(app);

		SharedPreferences prefs = prefs(app);
		this.userId = prefs.getString("user_id", null);
		// A random id is made once and stored, so it is the same on later launches.
		if (this.userId == null) {
			this.userId = UUID.randomUUID().toString();
			prefs.edit().putString("user_id", this.userId).apply();
		}
		// The package name is the app key unless the application's manifest meta-data holds the
		// APP_KEY entry; a lookup failure keeps the package name.
		this.appKey = app.getPackageName();
		try {
			ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.getString(APP_KEY_META_DATA) != null) {
				this.appKey = info.metaData.getString(APP_KEY_META_DATA);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger2.error(e);
		}
		// The enabled flag saved by onConfigLoaded carries over to later launches, defaulting to
		// true.
		this.enabled = prefs.getBoolean("enabled", true);
		TrackingState.init(app, DeviceUtils.now());
		Availability.closeOpenScreens(app);
		ConfigCache settings = ConfigCache.load(CONFIG_SETTINGS);
		// Settings apply only when cached for the current locale; a parse error is logged and
		// leaves the defaults.
		if (settings != null && settings.isValidFor(getLocale())) {
			try {
				this.session.applySettings(new JSONObject(settings.getContent()));
			} catch (Throwable t) {
				Logger2.error(t);
			}
		}
	}

	private void screenStarted(Object screen, ScreenRef<?> ref, long now) {
		this.screens.put(screen, ref);
		// Screens whose class carries this annotation are still recorded, only flagged as
		// excluded.
		boolean excluded = screen.getClass().isAnnotationPresent(NormeZoAnnotations.NormeZoDontInvokeEventsForListener.class);
		Availability.onScreenStarted(getContext(), ref.getName(), now, excluded);
		UsageRecord.record(getContext(), now);
	}

	/**
	 * A screen stopped without having started here gets a ref that starts now.
	 */
	private ScreenRef<?> screenStopped(Object screen, long now) {
		ScreenRef<?> ref = this.screens.remove(screen);
		if (ref == null) ref = new ScreenRef<Object>(screen);
		ref.setVisible(false);
		Availability.onScreenStopped(getContext(), ref.getName(), ref.getStartTime(), now);
		UsageRecord.record(getContext(), now);
		return ref;
	}

	/**
	 * The app came to the foreground. The first visit of the process starts a session, and so does
	 * one after a long pause.
	 */
	private void startVisit(long now) {
		TrackingState tracking = getTrackingState();
		// Also starts one when no tracking state is stored. Example: left at 10:00 and back at
		// 10:31 is 31 minutes, over 30, so a new session; back at 10:20 keeps the old one.
		if (!this.sessionStarted || tracking == null || now - tracking.getLastUseTime() > SESSION_TIMEOUT) {
			SessionState.startNew(getContext(), now);
			this.session.getOccuredEventTypes().clear();
			this.sessionStarted = true;
		}
		// endVisit reuses this id, so the start record (type 1) and the end record (type 2) pair
		// up.
		this.visitId = UUID.randomUUID().toString();
		LocalVisit visit = new LocalVisit(this.visitId, (byte) 1, now);
		LocalVisit.save(getContext(), visit);
		enqueue(visit);
	}

	private void endVisit(long now) {
		LocalVisit visit = new LocalVisit(this.visitId, (byte) 2, now);
		LocalVisit.save(getContext(), visit);
		enqueue(visit);
	}

	/**
	 * Starts the engine from the cached config, or asks the config server once when the cache is
	 * not valid for the current locale.
	 */
	private void startEngine() {
		// Returns at once when an engine runs, so callers may call it freely.
		if (this.ruleEngine != null || getContext() == null) return;
		final String locale = getLocale();
		ConfigCache rules = ConfigCache.load(CONFIG_RULES);
		ConfigCache suppressions = ConfigCache.load(CONFIG_SUPPRESSIONS);
		// A parse failure of either cached array is logged and leaves ruleEngine null.
		if (rules != null && rules.isValidFor(locale) && suppressions != null && suppressions.isValidFor(locale)) {
			try {
				this.ruleEngine = new RuleEngine(this.contextRef, new JSONArray(rules.getContent()), this.currentActivity,
						this.currentFragment, new JSONArray(suppressions.getContent()));
			} catch (Throwable t) {
				Logger2.error(t);
			}
		} else if (!this.configRequested) {
			this.configRequested = true;
			final WeakReference<Context> requestedFor = this.contextRef;
			Thread loader = new Thread(new Runnable() {
				@Override
				public void run() {
					loadConfig(requestedFor, locale);
				}
			}, "NormeZo-config");
			// A daemon thread does not keep the JVM from exiting.
			loader.setDaemon(true);
			loader.start();
		}
	}

	/**
	 * GET CONFIG_SERVER_URL + "config?a=<app key>&u=<user id>&l=<locale>", answered with the
	 * config JSON object. No answer leaves the SDK without rules.
	 */
	private void loadConfig(WeakReference<Context> requestedFor, String locale) {
		RequestSender sender = new RequestSender();
		try {
			// Each query value is URL-encoded as UTF-8.
			String url = NormeZo.CONFIG_SERVER_URL + "config?a=" + URLEncoder.encode(this.appKey, "UTF-8") + "&u="
					+ URLEncoder.encode(this.userId, "UTF-8") + "&l=" + URLEncoder.encode(locale, "UTF-8");
			String body = sender.fetch(url);
			if (body == null) {
				Logger2.error(url);
			} else {
				onConfigLoaded(requestedFor, new JSONObject(body), locale);
			}
		} catch (Throwable t) {
			Logger2.error(t);
		} finally {
			// Runs whether the fetch succeeded, returned null or threw.
			sender.release();
		}
	}

	/**
	 * Synchronized so the cache writes, the settings update and startEngine share the lock with
	 * the lifecycle callbacks.
	 */
	private synchronized void onConfigLoaded(WeakReference<Context> requestedFor, JSONObject config, String locale) throws Exception {
		if (requestedFor != this.contextRef) return;
		// ttl is in seconds and defaults to one day: with ttl 3600 the entries expire 3,600,000 ms
		// from now.
		long expiry = DeviceUtils.now() + config.optLong("ttl", 86400L) * 1000L;
		JSONArray rules = config.optJSONArray("rules");
		JSONArray suppressions = config.optJSONArray("suppressions");
		// Missing keys are put as null, which JSONObject.put treats as removing them.
		JSONObject settings = new JSONObject().put("feedbackEmail", config.opt("feedbackEmail")).put("pages", config.opt("pages"));
		// A missing array is cached as "[]", so startEngine still finds valid entries and starts
		// an engine without rules.
		ConfigCache.save(CONFIG_RULES, rules == null ? "[]" : rules.toString(), locale, expiry);
		ConfigCache.save(CONFIG_SETTINGS, settings.toString(), locale, expiry);
		ConfigCache.save(CONFIG_SUPPRESSIONS, suppressions == null ? "[]" : suppressions.toString(), locale, expiry);
		this.enabled = config.optBoolean("enabled", true);
		prefs(getContext()).edit().putBoolean("enabled", this.enabled).apply();
		this.session.applySettings(settings);
		JSONObject flags = config.optJSONObject("flags");
		ServerResponse.saveAll(getContext(), flags);
		// The flags are queued after this call so a freshly started engine gets them, because
		// enqueue drops triggers while no engine exists.
		startEngine();
		if (flags != null) {
			Iterator<String> keys = flags.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				enqueue(new ServerResponse(key, flags.optString(key)));
			}
		}
	}

	private String getLocale() {
		Context context = getContext();
		// This locale string, such as en_US, is the key the cached configs must match.
		return context == null ? "" : context.getResources().getConfiguration().locale.toString();
	}

	void enqueue(Trigger<?> trigger) {
		// The volatile field is read once, so an init nulling it between the check and the call
		// cannot cause a null dereference; triggers without an engine are dropped.
		RuleEngine engine = this.ruleEngine;
		if (engine != null) engine.enqueue(trigger);
	}

	/**
	 * False skips the next event once (a page is already open).
	 */
	boolean isActive() {
		return this.active;
	}

	void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * The config can turn the SDK off ("enabled": false).
	 */
	boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * The activity shown now, or null.
	 */
	ComponentRef<Activity> getCurrentComponent() {
		return this.currentActivity;
	}

	NormeZoConfiguration getSession() {
		return this.session;
	}

	/**
	 * Identifies the current session in the outcome records.
	 */
	String getTrackingId() {
		SessionState state = SessionState.getCurrent();
		return state == null ? null : state.getSessionId();
	}

	WeakReference<Context> getContextRef() {
		return this.contextRef;
	}

	Context getContext() {
		WeakReference<Context> ref = this.contextRef;
		return ref == null ? null : ref.get();
	}

	/**
	 * Opens defaultActivity with the event type id and its arguments.
	 */
	Intent buildIntent(NormeZoEventTypes eventType, Bundle args) {
		Intent intent = new Intent();
		intent.setClassName(getContext(), defaultActivity);
		// The event type travels as its id; args are added only when given.
		intent.putExtra(NormeZoGeneralCons.TR_INTENT_EVENT_TYPE_PARAM, eventType.getId());
		if (args != null) intent.putExtra(NormeZoGeneralCons.TR_INTENT_EVENT_ARGS_PARAM, args);
		return intent;
	}

	String getUserId() {
		return this.userId;
	}

	String getAppKey() {
		return this.appKey;
	}

	TrackingState getTrackingState() {
		return TrackingState.load(getContext());
	}
}
