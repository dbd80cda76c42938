/*
 * Extends LightVellevia with a title, a description and a category, plus a creation time that
 * decides staleness. The JSON constructor is the normal path; the deprecated field constructor
 * backs the two factory methods, which build placeholders with empty text.
 */
package com.vellevia.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Gipht extends LightVellevia implements Serializable, Cacheable {

	private final String title;
	private final String description;
	private final String category;
	private final long creation;

	private static final String JSON_GIPHT_CATEGORY = "category";
	private static final String JSON_GIPHT_TITLE = "title";
	private static final String JSON_GIPHT_DESCRIPTION = "description";

	public Gipht(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
		creation = System.currentTimeMillis();
		// optString yields "" for absent keys, so these are never null here. The category name is
		// the one LightVellevia chose: "titleCategory", since "category" holds the id array.
		title = jsonObject.optString(JSON_GIPHT_TITLE);
		description = jsonObject.optString(JSON_GIPHT_DESCRIPTION);
		category = super.getCategory();
	}

	@Deprecated
	public Gipht(int idPinaatta, boolean portraitMode, String giphtVideoInfo,
			String title, String description, String badges, int categoryId)
			throws JSONException {
		super(idPinaatta, portraitMode, giphtVideoInfo, categoryId, badges);
		this.title = title;
		this.description = description;
		// Objects built this way have no category name, so getCategory returns null for them.
		this.category = null;
		creation = System.currentTimeMillis();
	}

	/**
	 * Any exception is swallowed, so the result is null when construction fails; mockVellevia
	 * differs only in forcing portraitMode to false.
	 */
	public static Gipht transientVellevia(int idPinaatta, boolean portraitMode) {
		Gipht gipht = null;
		try {
			gipht = new Gipht(idPinaatta, portraitMode, "{}", "", "", "", 9001);
		} catch (Exception e) {
		}
		return gipht;
	}

	public static Gipht mockVellevia(int idPinaatta) {
		Gipht gipht = null;
		try {
			gipht = new Gipht(idPinaatta, false, "{}", "", "", "", 9001);
		} catch (Exception e) {
		}
		return gipht;
	}

	/**
	 * True once more than 3600000 ms, one hour, has passed since this object was built, not since
	 * the server sent it.
	 */
	public boolean isOld() {
		return System.currentTimeMillis() - creation > 3600000;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getCategory() {
		return category;
	}
}
