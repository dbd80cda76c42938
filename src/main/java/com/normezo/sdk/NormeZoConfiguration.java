/*
 * Keeps the per-run state that pages and the rule engine read: each event type's page look, the
 * feedback address, the app label and the event types shown in the current session. SdkController
 * makes one per application context and fills it through applySettings, from cached settings at
 * start or from a fetched config, and each call replaces every page look. A NormeZoPageConf's
 * getImage returns nothing until prefetchNetworkDrawables has run on a background thread.
 */
package com.normezo.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the SDK knows in this run: the page look per event type (config "pages"), the feedback
 * address, and the event types already shown in the current session.
 */
public final class NormeZoConfiguration {

	/** Read by the rule engine's thread while dispatch threads add to it. */
	private final Set<NormeZoEventTypes> occurredEventTypes = new CopyOnWriteArraySet<NormeZoEventTypes>();
	/**
	 * Filled only by applySettings and by getUiConfByEventType, which caches a default look for
	 * any type it is asked about.
	 */
	private final Map<NormeZoEventTypes, NormeZoPageConf> pageConfs = new ConcurrentHashMap<NormeZoEventTypes, NormeZoPageConf>();
	private volatile String feedbackEmail;
	/**
	 * Cached after the first lookup that finds a context; until then it stays null and getAppName
	 * tries again on each call.
	 */
	private volatile String appName;

	NormeZoConfiguration() {
	}

	/**
	 * The app's label, or "" before the SDK has a context.
	 */
	public String getAppName() {
		if (this.appName == null) {
			Context context = SdkController.getInstance().getContext();
			if (context == null) return "";
			CharSequence label = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
			this.appName = label == null ? "" : label.toString();
		}
		return this.appName;
	}

	/**
	 * Never null: an event type with no page in the config gets the built-in look.
	 */
	public NormeZoPageConf getUiConfByEventType(NormeZoEventTypes eventType) {
		// A type absent from the config yields NormeZoPageConf(null), stored so later calls return
		// the same object and its downloaded images; a null type gets a fresh default each time.
		NormeZoPageConf conf = eventType == null ? null : this.pageConfs.get(eventType);
		if (conf == null) {
			conf = new NormeZoPageConf(null);
			if (eventType != null) this.pageConfs.put(eventType, conf);
		}
		return conf;
	}

	/**
	 * Returns the live set itself: callers add shown types to it and SdkController.startVisit
	 * clears it when a session starts.
	 */
	public Set<NormeZoEventTypes> getOccuredEventTypes() {
		return this.occurredEventTypes;
	}

	/**
	 * Null when the config names no address.
	 */
	public String getFeedbackEmail() {
		return this.feedbackEmail;
	}

	/**
	 * Takes "feedbackEmail" and "pages" from the config; a page with an unknown event type is
	 * skipped.
	 */
	void applySettings(JSONObject settings) {
		// isNull is true for a missing key and for JSON null; the check keeps a JSON null from
		// being read as the text "null".
		this.feedbackEmail = settings.isNull("feedbackEmail") ? null : settings.optString("feedbackEmail", null);
		// Clearing first makes a refreshed config replace every page look, including defaults
		// cached by getUiConfByEventType.
		this.pageConfs.clear();
		JSONArray pages = settings.optJSONArray("pages");
		if (pages == null) return;
		for (int i = 0; i < pages.length(); i++) {
			JSONObject page = pages.optJSONObject(i);
			// Entries that are not objects, or whose eventType is missing (read as -1) or unknown
			// to getById, take the warning branch.
			NormeZoEventTypes type = page == null ? null : NormeZoEventTypes.getById(page.optInt("eventType", -1));
			if (type == null) {
				// String.valueOf keeps a null entry loggable; the new Throwable only supplies a
				// stack trace.
				Logger2.warn(String.valueOf(page), new Throwable());
			} else {
				this.pageConfs.put(type, new NormeZoPageConf(page));
			}
		}
	}

	/**
	 * The look of one page. Texts, colours and images given by the config override the page's
	 * resources, keyed by the names that NormeZoStyledPageConfiguration uses.
	 */
	public static class NormeZoPageConf {
		private final String confId;
		private final int styleTypeId;
		private final boolean showTopIcon;
		private final boolean showOption2Btn;
		private final boolean showOption3Btn;
		private final boolean option1Bold;
		private final boolean option2Bold;
		private final boolean option3Bold;
		private final Map<String, String> texts;
		private final Map<String, Integer> colors;
		private final Map<String, String> imageUrls;
		/**
		 * Filled only by prefetchNetworkDrawables and keyed like imageUrls; concurrent so pages
		 * can read while a download adds.
		 */
		private final Map<String, Bitmap> images = new ConcurrentHashMap<String, Bitmap>();

		NormeZoPageConf(JSONObject json) {
			// A null json gives the built-in look: style 1, top icon and option 2 and 3 buttons
			// shown, no bold text, no overrides.
			JSONObject conf = json == null ? new JSONObject() : json;
			this.confId = conf.isNull("confId") ? null : conf.optString("confId", null);
			int style = conf.optInt("style", 1);
			// Out-of-range styles fall back to layout 1; a config style of 0 or 7 gives 1.
			this.styleTypeId = style >= 1 && style <= 4 ? style : 1;
			this.showTopIcon = conf.optBoolean("showTopIcon", true);
			this.showOption2Btn = conf.optBoolean("showOption2Btn", true);
			this.showOption3Btn = conf.optBoolean("showOption3Btn", true);
			this.option1Bold = conf.optBoolean("option1Bold", false);
			this.option2Bold = conf.optBoolean("option2Bold", false);
			this.option3Bold = conf.optBoolean("option3Bold", false);
			this.texts = readStrings(conf.optJSONObject("texts"));
			this.imageUrls = readStrings(conf.optJSONObject("images"));
			Map<String, Integer> colors = new HashMap<String, Integer>();
			// Each colour is parsed once here; a value Color.parseColor rejects is logged and left
			// out, so getColor returns null for that key.
			for (Map.Entry<String, String> entry : readStrings(conf.optJSONObject("colors")).entrySet()) {
				try {
					colors.put(entry.getKey(), Color.parseColor(entry.getValue()));
				} catch (IllegalArgumentException e) {
					Logger2.warn(entry.getValue(), e);
				}
			}
			this.colors = Collections.unmodifiableMap(colors);
		}

		/**
		 * Keeps only non-empty string values; {"title":"Hi","sub":""} gives just title. optString
		 * turns numbers and booleans into text.
		 */
		private static Map<String, String> readStrings(JSONObject json) {
			Map<String, String> values = new HashMap<String, String>();
			if (json != null) {
				Iterator<String> keys = json.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					String value = json.optString(key, null);
					if (value != null && value.length() > 0) values.put(key, value);
				}
			}
			return Collections.unmodifiableMap(values);
		}

		/**
		 * Downloads the configured images that are not loaded yet. Blocks, so it runs off the main
		 * thread; an image that fails keeps the built-in one.
		 */
		public void prefetchNetworkDrawables() {
			for (Map.Entry<String, String> entry : this.imageUrls.entrySet()) {
				// Keys already downloaded are skipped, so a second call only retries the ones that
				// failed.
				if (this.images.containsKey(entry.getKey())) continue;
				// A fresh sender per image, released in finally so each connection closes even
				// when the download throws.
				RequestSender sender = new RequestSender();
				try {
					Bitmap bitmap = sender.getBitmap(entry.getValue());
					if (bitmap != null) this.images.put(entry.getKey(), bitmap);
				} catch (Throwable t) {
					Logger2.error(entry.getValue(), t);
				} finally {
					sender.release();
				}
			}
		}

		public String getConfId() {
			return this.confId;
		}

		/**
		 * True when the config overrides any text, colour or image of the page.
		 */
		public boolean isCustomizedByUser() {
			return !this.texts.isEmpty() || !this.colors.isEmpty() || !this.imageUrls.isEmpty();
		}

		/**
		 * 1 to 4; it picks the page layout.
		 */
		public int getStyleTypeId() {
			return this.styleTypeId;
		}

		public boolean isShowTopIcon() {
			return this.showTopIcon;
		}

		public boolean isShowOption2Btn() {
			return this.showOption2Btn;
		}

		public boolean isShowOption3Btn() {
			return this.showOption3Btn;
		}

		public boolean isOption1BtnTextIsBold() {
			return this.option1Bold;
		}

		public boolean isOption2BtnTextIsBold() {
			return this.option2Bold;
		}

		public boolean isOption3BtnTextIsBold() {
			return this.option3Bold;
		}

		/** The configured text, or null. */
		public String getText(String key) {
			return this.texts.get(key);
		}

		/** The configured colour, or null. */
		public Integer getColor(String key) {
			return this.colors.get(key);
		}

		/** The downloaded image, or null. */
		public Bitmap getImage(String key) {
			return this.images.get(key);
		}
	}
}
