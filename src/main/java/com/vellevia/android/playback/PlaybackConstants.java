/*
 * Holds five fixed string keys for opening a card, closing on error and dismissing, two of them
 * with landscape variants.
 */
package com.vellevia.android.playback;

public class PlaybackConstants {
	public static final String OPENCARD = "opencard";
	public static final String OPENCARD_LANDSCAPE= "opencard_landscape";
	public static final String ERROR_CLOSE = "error_close";
	public static final String DISMISS = "dismiss";
	public static final String DISMISS_LANDSCAPE = "dismiss_landscape";
}
