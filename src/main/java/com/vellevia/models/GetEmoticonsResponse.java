/*
 * Parses an emoticon-list response. The inherited set reads the error and dialog fields, then the
 * data object supplies a base URL and a list of Emoticon entries, each pairing a label with a file
 * name. Each Emoticon works out its preview name from its file name and checks at construction
 * whether both files are in the bundled assets. The three static constants are built the same way
 * when the class loads.
 */
package com.vellevia.models;

import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.development.DebugUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetEmoticonsResponse extends HasResponseStatusImpl {

	private static final long serialVersionUID = -2634180554236279800L;

	public static class Emoticon implements Serializable {

		private final String em;
		private final String file;

		/**
		 * True when both the preview and the file exist in the bundled assets.
		 */
		private boolean isBundled = false;

		protected Emoticon(String em, String file) {
			this.em = em;
			this.file = file;

			// The check goes through getPreview, so file must contain a dot or the constructor
			// throws from substring; both names are looked up under the bundled asset folder.
			if (FileStorageManager.existsInBundle("file:///android_asset/bundled/"
					+ getPreview())
					&& FileStorageManager
							.existsInBundle("file:///android_asset/bundled/"
									+ getFile())) {
				isBundled = true;
			}

		}

		@Override
		public String toString() {
			return "Emoticon [em=" + em + ", file=" + file + "]";
		}

		public boolean isBundled() {
			return isBundled;
		}

		public String getEm() {
			return em;
		}

		/**
		 * For "qr_cool_13_1_8.png" the base is "qr_cool_13_1_8", three cuts give "qr_cool", and
		 * the result is "qr_cool_t.png"; a name with fewer underscores stops early, so "a_b.png"
		 * gives "a_t.png".
		 */
		public String getPreview() {
			int lastDotIndex = file.lastIndexOf(".");
			String tempFileName = file.substring(0, lastDotIndex);
			// Strip up to three "_" suffixes, then append "_t" before the extension
			int variadicLevel = 0;
			while (variadicLevel < 3
					&& tempFileName.lastIndexOf("_") != -1) {
				tempFileName = tempFileName.substring(0,
						tempFileName.lastIndexOf("_"));
				variadicLevel++;
			}
			String preview = String.format("%s_t%s", tempFileName,
					file.substring(lastDotIndex));

			return preview;
		}

		public String getFile() {
			return file;
		}

	}

	public static final Emoticon EMOTICON_COOL = new Emoticon("Cool",
			"qr_cool_13_1_8.png");
	public static final Emoticon EMOTICON_LOVEIT = new Emoticon("Love it",
			"qr_loveit_13_3_5.png");
	public static final Emoticon EMOTICON_THANK_YOU = new Emoticon(
			"Thank you", "qr_thankyou_16_1_9.png");

	private final static String EMOTICON_COOL_ID = "Cool";

	private final static String EMOTICON_LOVEIT_ID = "Love it";

	private final static String EMOTICON_THANK_YOU_ID = "Thank you";

	private final static String EMOTICON_COOL_FILE = "qr_cool_13_1_8.png";

	private final static String EMOTICON_LOVEIT_FILE = "qr_loveit_13_3_5.png";

	private final static String EMOTICON_THANK_YOU_FILE = "qr_thankyou_16_1_9.png";

	private String emoticonsBaseUrl;
	private final ArrayList<Emoticon> emoticons = new ArrayList<Emoticon>();

	/**
	 * Uses the implicit no-argument parent constructor and calls set itself. A missing data,
	 * emoticonBaseUrl or emoticons key, or a bad entry, raises JSONException; entries added before
	 * it stay in the list, and the base URL may stay null.
	 */
	public GetEmoticonsResponse(JSONObject json) {
		try {
			set(json);

			JSONObject dataJSON = json.getJSONObject("data");

			emoticonsBaseUrl = dataJSON.getString("emoticonBaseUrl");

			JSONArray emoticonsJSON = dataJSON.getJSONArray("emoticons");

			for (int i = 0; i < emoticonsJSON.length(); i++) {

				JSONObject emoticonJSON = emoticonsJSON.getJSONObject(i);

				String em = emoticonJSON.getString("em");
				String file = emoticonJSON.getString("file");

				emoticons.add(new Emoticon(em, file));

			}

		} catch (JSONException e) {
			DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected", e);
		}

	}

	public String getEmoticonsBaseUrl() {
		return emoticonsBaseUrl;
	}

	public ArrayList<Emoticon> getEmoticons() {
		return emoticons;
	}

	/**
	 * Returns the first entry whose label matches while ignoring case, or null. When logging is
	 * on, a miss goes to the debug check unless the id starts with "bw_" or is "Thankyou" or
	 * "Loveit".
	 */
	public Emoticon getEmoticon(String emoticonId) {
		Emoticon emoticon = null;
		for (Emoticon e : getEmoticons()) {
			if (e.getEm().equalsIgnoreCase(emoticonId)) {
				emoticon = e;
				break;
			}
		}
		if (Logger.LOG && emoticon == null && !emoticonId.startsWith("bw_")
				&& !"Thankyou".equals(emoticonId)
				&& !"Loveit".equals(emoticonId)) {
			DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected emoticonId:"
					+ emoticonId);
		}
		return emoticon;
	}

}
