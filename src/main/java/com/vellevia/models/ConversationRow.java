/*
 * Models one conversation row that adds an optional dialog to the fields kept by
 * ConverrsationRowLight. Rows parsed from a JSON payload come from two factories:
 * newTransientInstance only builds the row, while newPersistentInstance also writes it through
 * updateDB with the caller's ContentValues. Both factories use the private JSON constructor, which
 * alone reads a "dialog" object. The public constructors and the two mock helpers build rows
 * without a dialog, for previews or placeholders; setOnCardShowDialog can attach or clear one
 * later.
 */
package com.vellevia.models;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationRow extends ConverrsationRowLight {

	private static final long serialVersionUID = -523328041381853138L;
	
	/**
	 * Only the JSON constructor and the setter fill this; every other constructor leaves it null.
	 */
	private DialogModel onCardShowDialog; // If != null, then this is a `showDialog`, i.e., a notifying card
	
	/**
	 * Passes every value straight to the superclass, so the row starts with no dialog.
	 */
	public ConversationRow(String threadId, String trnId, String mId, short status, boolean isIncoming, JSONObject otherUserJSON, LightContact otherUser, long sentOnTimestamp, boolean isNew, boolean hasDialog,
			boolean read, boolean hide, String action, LightVellevia vellevia, String textOrCard, String customDataString, JSONArray resources, String emoticonId, long previous, String icon,
			int velleviaCardId, Type type,
			boolean isStale) {
		super(threadId, trnId, mId, status, isIncoming, otherUserJSON, otherUser, sentOnTimestamp, isNew, hasDialog, read, hide, action, vellevia, textOrCard, customDataString, resources, emoticonId, previous, icon, velleviaCardId, type,
				isStale);
	}
	
	/**
	 * Delegates to the (trnId, vellevia, customDataString, resources, isStale) constructor, so no
	 * contact and no dialog are set.
	 */
	public static ConversationRow mockForPreview(String trnId, String customDataString, LightVellevia vellevia, JSONArray resources, boolean isStale) {
		return new ConversationRow(trnId, vellevia, customDataString, resources, isStale);
	}
	
	/**
	 * Delegates to the vellevia/contact constructor, which applies the custom data after the
	 * superclass has run.
	 */
	public static ConversationRow mock(LightContact otherUser, String customDataString, LightVellevia vellevia, boolean isStale) {
		return new ConversationRow(vellevia, otherUser, customDataString, isStale);
	}
	
	
	//
	
	public static ConversationRow newTransientInstance(String threadId, long previous, LightContact otherUser, JSONObject json, boolean isStale) throws JSONException {
		// Builds the row in memory only; a JSONException from parsing reaches the caller.
		ConversationRow row = new ConversationRow(threadId, previous, otherUser, json, isStale);
		return row;
	}
	
	/** Creates a new instance and updates the DB */
	public static ConversationRow newPersistentInstance(ContentValues contentValues, String threadId, long previous, LightContact otherUser, JSONObject json, boolean isStale) throws JSONException {
		ConversationRow row = new ConversationRow(threadId, previous, otherUser, json, isStale);

		// A null result from updateDB counts as failure, so callers of this factory must be ready
		// for a null row.
		if (row.updateDB(contentValues) == null) {
			row = null; // An error occurred
		}
		
		return row;
	}
	
	//
	
	private ConversationRow(String threadId, long previous, LightContact otherUser, JSONObject json, boolean isStale) throws JSONException {
		super(threadId, previous, otherUser, json, isStale);
		
		// optJSONObject returns null when "dialog" is missing or is not an object, so
		// getJSONObject below runs only on a real object and cannot throw here.
		if (json.optJSONObject("dialog") != null) {
			this.onCardShowDialog = new DialogModel(json.getJSONObject("dialog"));
		}
	}
	
	public ConversationRow(LightVellevia vellevia, LightContact otherUser, String customDataString, boolean isStale) {
		super(vellevia, otherUser, isStale);

		// The matching superclass constructor takes no custom data, so it is set afterwards.
		this.setCustomDataString(customDataString);
	}
	
	public ConversationRow(String trnId, LightVellevia vellevia, String customDataString, JSONArray resources, boolean isStale) {
		super(trnId, vellevia, customDataString, resources, isStale);
	}
	
	
	
	
	/**
	 * Passing null turns the row back into one without a dialog.
	 */
	public void setOnCardShowDialog(DialogModel onCardShowDialog) {
		this.onCardShowDialog = onCardShowDialog;
	}
	public DialogModel getOnCardShowDialog() {
		return this.onCardShowDialog;
	}

}
