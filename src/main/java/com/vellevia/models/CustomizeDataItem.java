/*
 * Holds one customization field of a vellevia as plain strings set one by one after construction;
 * only the id is fixed. The type string decides how the other fields are read: the default doubles
 * as a list's choices and the max length as a text limit or a recording length. getOverlay
 * combines the id and var with a base URL read at call time.
 */
package com.vellevia.models;

import java.io.Serializable;

import com.vellevia.android.base.tools.StaticTools;

/**
 * One item of a vellevia's customizeData, as the first send screen (ActSendVellevia) uses it: a
 * text, number, list, audio or photo var the sender fills in.
 */
public class CustomizeDataItem implements Serializable {

	private static final long serialVersionUID = 6779214787396689592L;

	/**
	 * The base URL, the vellevia id and the var: "<base>42/masks/mask_face.png".
	 */
	private static final String OVERLAY_URL_FORMAT = "%s%d/masks/mask_%s.png";

	/**
	 * Fixed at construction; used only to build the overlay URL.
	 */
	private final int velleviaId;
	private String type;
	private String var;
	private String label;
	private String defaultValue;
	/**
	 * Kept as text and not parsed here, so callers must handle an empty or non-numeric value.
	 */
	private String maxLength;
	/**
	 * Defaults to 1 when the data gives no factor.
	 */
	private double scaleFactor = 1;

	public CustomizeDataItem(final int velleviaId) {
		this.velleviaId = velleviaId;
	}

	/**
	 * "text", "number", "list", "audio" or "photo".
	 */
	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public String getVar() {
		return var;
	}

	public void setVar(final String var) {
		this.var = var;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	/**
	 * The default value; for a list, its choices.
	 */
	public String getDefault() {
		return defaultValue;
	}

	public void setDefault(final String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * The most characters of a text, or the longest recording in ms; may be empty.
	 */
	public String getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(final String maxLength) {
		this.maxLength = maxLength;
	}

	public double getScaleFactor() {
		return scaleFactor;
	}

	public void setScaleFactor(final double scaleFactor) {
		this.scaleFactor = scaleFactor;
	}

	/**
	 * The URL of the mask a photo var is framed with.
	 */
	public String getOverlay() {
		// The base is read on every call, not cached; a var that is still unset formats as "null".
		return String.format(OVERLAY_URL_FORMAT, StaticTools.getPlatformInformationBaseUrlContent().get(), velleviaId, var);
	}
}
