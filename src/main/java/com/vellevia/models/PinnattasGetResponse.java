/*
 * Builds a list of vellevias from the reply's "data" array, on top of the status that the
 * superclass reads. Each entry is parsed on its own, so a bad entry is logged and reported but
 * does not stop the others.
 */
package com.vellevia.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.exceptions.BugHandler;

/**
 * A page of vellevias (of a category, of a search, or one by id). An item that cannot be read is
 * left out.
 */
public class PinnattasGetResponse extends HasResponseStatusImpl {

	private static final long serialVersionUID = 8154470838914930911L;

	/**
	 * Stays empty when the reply has no "data" array.
	 */
	private final ArrayList<LightVellevia> pinnattas = new ArrayList<LightVellevia>();

	/**
	 * @param categoryId
	 *            the category asked for, or null
	 */
	public PinnattasGetResponse(final JSONObject json, final String categoryId) {
		super(json);
		final JSONArray data = json.optJSONArray("data");
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				try {
					// Each entry is built as a Gipht from its JSON object; any exception from it
					// is caught per entry.
					pinnattas.add(new Gipht(data.getJSONObject(i)));
				} catch (final Exception e) {
					if (Logger.LOG) {
						// The category id goes into the log only to tell which request failed; it
						// may be null.
						Logger.report(PinnattasGetResponse.class, "constructor", e, "category: ", categoryId);
					}
					BugHandler.sendException(e);
				}
			}
		}
	}

	/**
	 * Never null.
	 */
	public ArrayList<LightVellevia> getPinnattas() {
		return pinnattas;
	}
}
