/*
 * Holds values shared across the app: the photo kinds, the "no date" marker, the keys and formats
 * for reading dates from server data, the Facebook permission lists, and the analytics key. The
 * static methods return the fixed locale, a fresh default birth-date calendar, and a fallback URL
 * for profile images.
 */
package com.vellevia.android.base.tools;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Constants shared by the app: JSON keys and date formats of the server's data, Facebook
 * permissions, analytics key and defaults.
 */
public final class VelleviaConstants {

	/**
	 * The private constructor means no instance is ever made.
	 */
	private VelleviaConstants() {
	}

	/**
	 * The kinds of a customization photo, in the order they are made: as chosen, as moved and
	 * scaled by the user, and merged with the vellevia's mask. The name is part of the file names.
	 */
	public enum VELLEVIA_PHOTO_TYPE {
		ORIGINAL, TRANSFORMED, MERGED
	}

	/**
	 * The date that stands for "no date" (an unparsable one).
	 */
	public static final Date DATE_0 = new Date(0);

	/**
	 * The keys a date of birth may come under in a contact from the server. The first one is also
	 * the key the app writes.
	 */
	public static final String[] JSON_KEY_DATE_OF_BIRTH = { "dOB", "dateOfBirth" };

	/**
	 * The date formats tried, in order, on a date from the server. The parsing is lenient, so the
	 * one with a time goes first (a day-first pattern would misread it); the last one has no year
	 * (a birthday).
	 */
	public static final String[] POTENTIAL_DATE_FORMATS = { "yyyy-MM-dd'T'HH:mm:ssZ", "d/M/yyyy", "d-M-yyyy", "yyyy-MM-dd", "d-M" };

	public static final String[] FACEBOOK_READ_PERMISSIONS = { "public_profile", "email", "user_friends", "user_birthday" };

	public static final String[] FACEBOOK_PUBLISH_PERMISSIONS = { "publish_actions" };

	/**
	 * The analytics (Flurry) application key.
	 */
	public static final String flurry = "VELLEVIA_ANDROID";

	/**
	 * The locale of the server's texts and of the dates the app formats for it.
	 */
	public static Locale getLocale() {
		// Always US, whatever the device locale is.
		return Locale.US;
	}

	/**
	 * The date a date-of-birth picker starts from: January 1st, 1990.
	 */
	public static Calendar DEFAULT_DATE_OF_BIRTH() {
		final Calendar calendar = Calendar.getInstance();
		// clear() resets every field first, so the result is midnight on that day rather than the
		// current time of day.
		calendar.clear();
		calendar.set(1990, Calendar.JANUARY, 1);
		return calendar;
	}

	/**
	 * The base URL of the users' profile images (a user's image is the base, its id and ".jpg"),
	 * until the platform information gives one.
	 */
	public static String DEFAULT_BASE_URL_PROFILE_IMAGES() {
		// This is built from StaticTools.BASEURL() on each call, so it follows any change to that
		// base URL.
		return StaticTools.BASEURL() + "/profile_images/";
	}
}
