/*
 * Response model: inherited status fields are filled by set, then a receipt string is read from
 * the nested data object when it is one.
 */
package com.vellevia.models;

import com.vellevia.android.development.DebugUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyGipht extends HasResponseStatusImpl implements Serializable {

	private static final long serialVersionUID = -7178786066078793805L;
	private String receipt;

	public BuyGipht(JSONObject jsonObject) {
		super();
		try {
			this.set(jsonObject);
			// If data is not a JSON object the receipt stays null; a missing data or receipt key
			// throws and is passed to the debug handler instead.
			if (jsonObject.get("data") instanceof JSONObject) {
				setReceipt(jsonObject.getJSONObject("data").getString("receipt"));
			}
		} catch (JSONException e) {
			DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected", e);
		}
	}

	public String getReceipt() {
		return receipt;
	}

	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}

}
