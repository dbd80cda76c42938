/*
 * Base holder that applyConfig fills from an event's JSON config; subclasses call it and may then
 * change validity through setValid.
 */
package com.normezo.sdk;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;

import org.json.JSONObject;

/**
 * What every configured event has: its type, its id ("A") and whether the config was usable.
 */
class BaseShareConfig {
	private NormeZoEventTypes eventType;
	private String eventId;
	private boolean valid;

	protected void applyConfig(NormeZoEventTypes eventType, JSONObject eventConf) {
		this.eventType = eventType;
		// isNull is true both for a missing "A" and for an explicit JSON null, so either case
		// leaves the id null.
		this.eventId = eventConf.isNull("A") ? null : eventConf.optString("A", null);
		setValid(eventType != null);
	}

	void setValid(boolean valid) {
		this.valid = valid;
	}

	boolean isValid() {
		return this.valid;
	}

	NormeZoEventTypes getEventType() {
		return this.eventType;
	}

	String getEventId() {
		return this.eventId;
	}
}
