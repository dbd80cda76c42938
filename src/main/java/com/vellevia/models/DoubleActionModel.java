/*
 * Parses a two-button prompt from JSON and tracks whether the user has consumed it. The
 * constructor reads the required id, title, text and exactly two buttons, then takes the consumed
 * flag from CustomCacheManager by id. consume() sets the flag and records the id there, so any
 * later instance built with the same id starts out consumed. compareTo orders prompts by id.
 */
package com.vellevia.models;

import com.vellevia.android.base.tools.CustomCacheManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoubleActionModel implements Comparable<DoubleActionModel> {
	@Override
	public int compareTo(DoubleActionModel another) {
		return this.id.compareTo(another.id);
	}
	
	private final String id;
	private final String title;
	private final String text;
	
	private final String callbackCode;
	
	private final String button1Caption;
	private final String button1Action;
	private final String button1Value;
	
	private final String button2Caption;
	private final String button2Action;
	private final String button2Value;
	
	/**
	 * The constructor always overwrites this initial value from the cache.
	 */
	private boolean consumed = false;
	
	public DoubleActionModel(JSONObject model) throws IllegalStateException, JSONException {
		this.id = model.getString("id");
		this.title = model.getString("title");
		this.text = model.getString("text");
		// optString yields an empty string when the key is absent, so the callback code is never
		// null.
		this.callbackCode = model.optString("callbackCode"); // optional
		
		JSONArray buttonsJSON = model.getJSONArray("buttons");
		// A missing "buttons" key throws JSONException; one or three buttons throw
		// IllegalStateException instead.
		if (buttonsJSON.length() != 2) {
			throw new IllegalStateException("Buttons should be exactly two, no more no less!");
		}
		
		JSONObject button1JSON = buttonsJSON.getJSONObject(0);
		// Only the caption is required; action and value become empty strings when absent.
		this.button1Caption = button1JSON.getString("caption");
		this.button1Action = button1JSON.optString("action");
		this.button1Value = button1JSON.optString("value");
		
		JSONObject button2JSON = buttonsJSON.getJSONObject(1);
		this.button2Caption = button2JSON.getString("caption");
		this.button2Action = button2JSON.optString("action");
		this.button2Value = button2JSON.optString("value");
		
		// Reading the cache here keeps the consumed state across rebuilds from the same JSON.
		if (CustomCacheManager.isConsumedDoubleAction(this.id)) {
			this.consumed = true;
		} else {
			this.consumed = false;
		}
	}
	
	/**
	 * Sets the local flag, then records the id so that instances built later see it as consumed.
	 */
	public void consume() {
		this.consumed = true;
		CustomCacheManager.addConsumedDoubleAction(this.id);
	}
	
	public boolean isConsumed() {
		return this.consumed;
	}
	
	
	public String getTitle() {
		return this.title;
	}
	
	public String getText() {
		return this.text;
	}
	
	public String getCallbackCode() {
		return this.callbackCode;
	}
	
	public String getButton1Caption() {
		return this.button1Caption;
	}
	
	public String getButton1Action() {
		return this.button1Action;
	}
	
	public String getButton1Value() {
		return this.button1Value;
	}
	
	public String getButton2Caption() {
		return this.button2Caption;
	}
	
	public String getButton2Action() {
		return this.button2Action;
	}
	
	public String getButton2Value() {
		return this.button2Value;
	}
	
}
