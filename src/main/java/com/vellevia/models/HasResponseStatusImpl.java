/*
 * Holds the error code, description and optional dialog shared by response models; set parses them
 * from a response and may register the dialog with DoubleActionFragment.
 */
package com.vellevia.models;

import com.vellevia.android.base.dialogs.DoubleActionFragment;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.exceptions.BugHandler;

import java.io.Serializable;

import org.json.JSONObject;

public class HasResponseStatusImpl implements Serializable, HasResponseStatus {

	private static final long serialVersionUID = -8163306433447883720L;
	
	private String errorCode;
	private String description;
	private DoubleActionModel dialog;

	/**
	 * Leaves every field null; subclasses such as GetEmoticonsResponse rely on it and call set
	 * themselves.
	 */
	protected HasResponseStatusImpl() {
	}

	public HasResponseStatusImpl(JSONObject jsonObject) {
		set(jsonObject);
	}

	/**
	 * Reads the error info and, if present, the dialog of the response.
	 */
	public void set(JSONObject jsonResponse) {
		// A null response changes nothing, and each field is overwritten only when its object is
		// present, so a second call keeps earlier values for absent parts.
		if (jsonResponse != null) {
			JSONObject errorJSON = jsonResponse.optJSONObject("error");
			if (errorJSON != null) {
				this.setErrorCode(errorJSON.optString("errorCode"));
				this.setDescription(errorJSON.optString("description"));
			}

			JSONObject dialogJSON = jsonResponse.optJSONObject("dialog");
			if (dialogJSON != null) {
				try {
					dialog = new DoubleActionModel(dialogJSON);
					// Only unconsumed dialogs are queued for display; any failure is logged and
					// reported rather than thrown, and dialog may keep a model that failed to
					// queue.
					if (!dialog.isConsumed()) {
						DoubleActionFragment.addModel(dialog);
					}
				} catch (Exception e) {
					if (Logger.LOG) {
						Logger.report(HasResponseStatusImpl.class, "set", e);
					}
					BugHandler.sendException(e);
				}
			}
		}
	}

	public DoubleActionModel getDialog() {
		return dialog;
	}

	@Override
	public String getErrorCode() {
		return errorCode;
	}

	@Override
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

}
