/*
 * Builds rules from the config JSON: RuleParser picks the class from the event type, sets the id
 * and lets applyConfig read the shared fields, the delay and the screen list. The engine then
 * attaches steps with setSteps, consumes them from the head, and asks isAllowedOn before showing
 * the event.
 */
package com.normezo.sdk;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One configured way to reach an event: its steps must pass in turn, then the event is shown
 * after getDelay seconds on one of the allowed screens. The steps themselves are read by the
 * rule engine.
 */
class Rule extends BaseShareConfig {
	private long id;
	private long delay;
	private List<String> screens;
	private List<Step> steps;

	@Override
	protected void applyConfig(NormeZoEventTypes eventType, JSONObject eventConf) {
		super.applyConfig(eventType, eventConf);
		// RuleParser assigns the id before applyConfig runs, so a missing or zero "id" marks the
		// rule invalid.
		if (this.id <= 0L) setValid(false);
		// "F" holds the delay in seconds; a missing or null value means no wait.
		this.delay = eventConf.isNull("F") ? 0L : eventConf.optLong("F");
		JSONArray screens = eventConf.optJSONArray("screens");
		if (screens != null && screens.length() > 0) {
			this.screens = new ArrayList<String>(screens.length());
			for (int i = 0; i < screens.length(); i++) {
				String screen = screens.optString(i);
				// Empty names are dropped; if every name is empty the list is empty, which
				// isAllowedOn treats as no limit.
				if (screen.length() > 0) this.screens.add(screen);
			}
		}
	}

	long getId() {
		return this.id;
	}

	/**
	 * Seconds from the last step passing to the event being shown.
	 */
	long getDelay() {
		return this.delay;
	}

	void setSteps(List<Step> steps) {
		this.steps = steps;
	}

	/**
	 * The steps still to pass; the engine removes each from the head as it passes.
	 */
	List<Step> getSteps() {
		return this.steps;
	}

	boolean hasSteps() {
		return this.steps != null && !this.steps.isEmpty();
	}

	/**
	 * No screen list allows every screen. A listed name is a class name, or the manifest's short
	 * form starting with '.', which matches the end of the class name.
	 */
	boolean isAllowedOn(String screenName) {
		if (this.screens == null || this.screens.isEmpty()) return true;
		if (screenName == null) return false;
		for (String screen : this.screens) {
			// ".ui.MainActivity" matches "com.app.ui.MainActivity"; a name without the leading dot
			// must equal the class name exactly.
			if (screen.equals(screenName) || screen.startsWith(".") && screenName.endsWith(screen)) return true;
		}
		return false;
	}

	static final class RuleParser {

		private RuleParser() {
		}

		/**
		 * Share event types get an AppShareConfig. Null when the rule names no known event type;
		 * the "steps" are left to the engine.
		 */
		static Rule parse(JSONObject ruleJson) {
			NormeZoEventTypes eventType = NormeZoEventTypes.getById(ruleJson.optInt("eventType", -1));
			if (eventType == null) return null;
			Rule rule = eventType.getAppType() != null ? new AppShareConfig() : new Rule();
			rule.id = ruleJson.optLong("id");
			rule.applyConfig(eventType, ruleJson);
			return rule;
		}
	}
}
