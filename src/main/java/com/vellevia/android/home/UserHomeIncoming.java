/*
 * Holds one home notification: text, action, image and a type, plus the local time at which the
 * object was built. The JSON constructor reads these from an object under "data"; missing JSON or
 * a missing "data" object yields empty strings, which isEmpty reports as empty. isOld marks
 * entries older than one minute.
 */
package com.vellevia.android.home;

import org.json.JSONObject;

public class UserHomeIncoming {
	/**
	 * 1000 * 60 ms is 60 seconds.
	 */
	private static final long MAX_TIME_TO_LIVE_MS = 1000 * 60;
	
	final String text;
	final String action;
	final String image;
	final long creationTime;
	final String type;
	
	/**
	 * Builds a sample entry whose text spans many lines, with no image, an empty type and the
	 * current time.
	 */
	public static UserHomeIncoming mock() {
		String text = "This is a really\nreally\nreally\nreally long text\nmultiple lines\nmultipleThis is a really\nreally\nreally\nreally long text\nmultiple lines\nmultipleThis is a really\nreally\nreally\nreally long text\nmultiple lines\nmultiple";
		
		return new UserHomeIncoming(
				text, "tt://giphts", null, System.currentTimeMillis(), ""
		);
	}
	
	private UserHomeIncoming(String text, String action, String image, long creationTime, String type) {
		this.text = text;
		this.action = action;
		this.image = image;
		this.creationTime = creationTime;
		this.type = type;
	}
	
	public UserHomeIncoming(JSONObject json) {
		// creationTime is the local construction time, not a value from the JSON.
		creationTime = System.currentTimeMillis();
		if (json != null) {
			final JSONObject data = json.optJSONObject("data");
			if (data != null) {
				text = data.optString("text");
				action = data.optString("action");
				image = data.optString("image");
				type = data.optString("mtype", "");
			} else {
				text = "";
				action = "";
				image = "";
				type = "";
			}
		} else {
			text = "";
			action = "";
			image = "";
			type = "";
		}
	}
	
	public String getType() {
		return type;
	}
	
	public String getText() {
		return text;
	}
	
	public String getAction() {
		return action;
	}
	
	public String getImage() {
		return image;
	}
	
	public long getCreationTime() {
		return creationTime;
	}
	
	public boolean isEmpty() {
		return text == null || text.isEmpty();
	}
	
	/**
	 * True once more than 60000 ms have passed since creation; for example, an entry created at t
	 * and checked at t + 61000 is old.
	 */
	public boolean isOld() {
		return System.currentTimeMillis() - creationTime > MAX_TIME_TO_LIVE_MS;
	}
}
