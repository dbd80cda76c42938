/*
 * Reads one named column from a cursor's current row. The numeric getters swallow any exception
 * from the lookup or read and return -1, while the string getter lets exceptions propagate.
 */
package com.vellevia.android.utils;

import android.database.Cursor;

public class CursorUtils {
	public static int getInt(Cursor c, String col) {
		// Stays -1 if anything in the try throws, so callers can't tell a stored -1 from a failed
		// read.
		int toRet = -1;
		try {
			toRet = c.getInt(c.getColumnIndex(col));
		} catch (Exception e) {
		}

		return toRet;
	}

	public static long getLong(Cursor c, String col) {
		long toRet = -1;
		try {
			toRet = c.getLong(c.getColumnIndex(col));
		} catch (Exception e) {
		}

		return toRet;
	}

	public static short getShort(Cursor c, String col) {
		short toRet = -1;
		try {
			toRet = c.getShort(c.getColumnIndex(col));
		} catch (Exception e) {
		}

		return toRet;
	}

	public static String getString(Cursor c, String col) {
		return c.getString(c.getColumnIndex(col));
	}
}
