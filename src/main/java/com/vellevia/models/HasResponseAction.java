/*
 * Adds an action string and a timestamp read from the response's data object, and asks
 * AppUrlHandler whether the action is one of its conversation URLs.
 */
package com.vellevia.models;

import com.vellevia.android.base.routing.AppUrlHandler;

import org.json.JSONObject;

public class HasResponseAction extends HasResponseStatusImpl {
	private static final long serialVersionUID = 8365947000547961792L;

	private String action;
	private long ts;

	public HasResponseAction(JSONObject jsonObject) {
		super(jsonObject);
		JSONObject data = jsonObject.optJSONObject("data");
		// Without data, action is null and ts is -1; with data but no action key, optString gives
		// an empty string, not null.
		action = data == null ? null : data.optString("action");
		ts = data == null ? -1 : data.optLong("ts", -1);
	}

	public long getTs() {
		return ts;
	}

	public String getAction() {
		return action;
	}

	public boolean isConversationAction() {
		return action != null
				&& (AppUrlHandler.get().isMyPinnattasUrl(action) || AppUrlHandler
						.get().isMessagesUrls(action));
	}
}
