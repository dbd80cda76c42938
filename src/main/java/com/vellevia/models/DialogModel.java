/*
 * Parses one dialog from JSON and tracks whether it has been answered. Only a present, non-null id
 * ties the consumed flag to CustomCacheManager, so only such dialogs stay consumed across
 * instances. The flag is loaded once in the constructor, and consume both sets it and records the
 * id. The answers list keeps the JSON order, so index 0 is the positive answer and index 1 the
 * negative one.
 */
package com.vellevia.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.CustomCacheManager;

/**
 * A question shown over a received card (the "dialog" of a transaction): a title and an HTML
 * text, and either two answers (positive first) sent back with the callback code, or, by its
 * type, an offer to connect the phone ("connectPhone") or Facebook ("connectFacebook"). Once
 * answered it is consumed and not asked again; a dialog with an id stays consumed for good.
 */
public class DialogModel implements Serializable {

	private static final long serialVersionUID = -6405758713463434557L;

	private final String id;
	private final String type;
	private final String title;
	private final String text;
	private final String callbackCode;
	/**
	 * Filled only in the constructor, then exposed read-only.
	 */
	private final List<String> answers = new ArrayList<String>();

	private boolean consumed;

	public DialogModel(final JSONObject json) throws JSONException {
		// isNull covers both a missing key and an explicit JSON null, so id is null in either
		// case.
		id = json.isNull("id") ? null : json.optString("id");
		// optString gives an empty string for a missing key, so type, title, text and callbackCode
		// are never null.
		type = json.optString("type");
		title = json.optString("title");
		text = json.optString("text");
		callbackCode = json.optString("callbackCode");
		final JSONArray answersJSON = json.optJSONArray("answers");
		if (answersJSON != null) {
			for (int i = 0; i < answersJSON.length(); i++) {
				// getString failing on an entry stops the whole parse with a JSONException.
				answers.add(answersJSON.getString(i));
			}
		}
		// Read once; a later consume of the same id by another instance does not change this
		// instance's flag.
		consumed = id != null && CustomCacheManager.isConsumedDoubleAction(id);
	}

	/**
	 * A dialog needs a type and a title or a text.
	 */
	public boolean isValid() {
		// For example, type "connectPhone" with an empty title and a text "Hi" is valid, while a
		// missing type is never valid.
		return !CommonUtils.isEmptyOrNull(type) && (!CommonUtils.isEmptyOrNull(title) || !CommonUtils.isEmptyOrNull(text));
	}

	/**
	 * Never null.
	 */
	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getCallbackCode() {
		return callbackCode;
	}

	public List<String> getAnswers() {
		return Collections.unmodifiableList(answers);
	}

	public String getPositiveAnswerText() {
		// An empty string, not null, when there is no answer.
		return answers.size() > 0 ? answers.get(0) : "";
	}

	public String getNegativeAnswerText() {
		return answers.size() > 1 ? answers.get(1) : "";
	}

	public boolean isConsumed() {
		return consumed;
	}

	public void consume() {
		consumed = true;
		// Without an id the consumed state lives only in this object.
		if (id != null) {
			CustomCacheManager.addConsumedDoubleAction(id);
		}
	}
}
