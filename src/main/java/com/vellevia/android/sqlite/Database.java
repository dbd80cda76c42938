/*
 * Serves suggestion lookups from a local SQLite table, which the helper creates and fills from a
 * raw resource the first time the database is opened. Both public lookups share one query routine
 * that maps the framework's column names onto real columns or the rowid. Callers get either a
 * cursor already on its first row or null, never an empty cursor, and must close the cursor
 * themselves. A version bump drops the table and reloads every word.
 */
package com.vellevia.android.sqlite;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.exceptions.BugHandler;

/**
 * The dictionary the search suggestions come from: words with a definition, read from
 * R.raw.definitions (one "word - definition" a line) into a database of its own when that is
 * first opened. The columns are those the search framework reads (SearchManager.SUGGEST_*), and a
 * row's id is its rowid.
 */
public class Database {

	private static final String DATABASE_NAME = "vellevia_dictionary";
	/**
	 * Raising this number makes onUpgrade drop the table and reload it from the resource.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "dictionary";

	private static final String KEY_WORD = SearchManager.SUGGEST_COLUMN_TEXT_1;
	private static final String KEY_DEFINITION = SearchManager.SUGGEST_COLUMN_TEXT_2;

	private static final String SEPARATOR = " - ";

	/**
	 * SQLiteQueryBuilder replaces each requested column with its value here, so _ID, the intent
	 * data id and the shortcut id all read the rowid. A picked suggestion therefore carries its
	 * row id, which getWord then accepts.
	 */
	private static final HashMap<String, String> COLUMN_MAP = new HashMap<String, String>();

	static {
		COLUMN_MAP.put(KEY_WORD, KEY_WORD);
		COLUMN_MAP.put(KEY_DEFINITION, KEY_DEFINITION);
		COLUMN_MAP.put(BaseColumns._ID, "rowid AS " + BaseColumns._ID);
		COLUMN_MAP.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
		COLUMN_MAP.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "rowid AS " + SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
	}

	private final DictionaryOpenHelper openHelper;

	/**
	 * Opens nothing yet: the database is made on the first query.
	 */
	public Database(final Context context) {
		openHelper = new DictionaryOpenHelper(context);
	}

	/**
	 * The words starting with the query (any case).
	 * 
	 * @return the rows, or null when no word matches
	 */
	public Cursor getWordMatches(final String query, final String[] columns) {
		// The trailing % makes this a prefix match, e.g. query "ap" becomes the pattern "ap%",
		// matching "apple" but not "grape".
		return query(KEY_WORD + " LIKE ?", new String[] { query + "%" }, columns);
	}

	/**
	 * @return the word of that row id, or null when there is none
	 */
	public Cursor getWord(final String rowId, final String[] columns) {
		return query("rowid = ?", new String[] { rowId }, columns);
	}

	private Cursor query(final String selection, final String[] selectionArgs, final String[] columns) {
		final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(TABLE);
		builder.setProjectionMap(COLUMN_MAP);

		// getReadableDatabase runs the helper's onCreate on the first open. With null columns the
		// builder returns every mapped column, and rows are always ordered by word.
		final Cursor cursor = builder.query(openHelper.getReadableDatabase(), columns, selection, selectionArgs, null, null, KEY_WORD);
		if (cursor == null) {
			return null;
		}
		// moveToFirst both positions the cursor and detects an empty result, which is closed here
		// so callers only have to test for null.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		return cursor;
	}

	private static class DictionaryOpenHelper extends SQLiteOpenHelper {

		private final Resources resources;

		DictionaryOpenHelper(final Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			// Only the resources are kept; loadWords needs them when the database is first
			// created.
			resources = context.getResources();
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			// No id column is declared, so rows are addressed through SQLite's implicit rowid,
			// which the column map exposes.
			db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_WORD + " TEXT NOT NULL, " + KEY_DEFINITION + " TEXT)");
			// SQLiteOpenHelper runs onCreate inside a transaction. A load failure is only
			// reported, so the database is still created, keeping the rows inserted before the
			// failure.
			loadWords(db);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// Every upgrade is a full rebuild, whatever the old version; no rows carry over.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}

		private void loadWords(final SQLiteDatabase db) {
			try {
				final InputStream input = resources.openRawResource(R.raw.definitions);
				final BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						final int separator = line.indexOf(SEPARATOR);
						// The test skips lines without the separator and lines that start with it,
						// which would give an empty word. Only the first " - " splits, e.g. "a - b
						// - c" gives word "a" and definition "b - c".
						if (separator > 0) {
							final ContentValues values = new ContentValues();
							values.put(KEY_WORD, line.substring(0, separator).trim());
							values.put(KEY_DEFINITION, line.substring(separator + SEPARATOR.length()).trim());
							db.insert(TABLE, null, values);
						}
					}
				} finally {
					// Closing the reader also closes the resource stream, and runs even when an
					// insert throws.
					reader.close();
				}
			} catch (final IOException e) {
				reportLoadFailure(e);
			} catch (final Resources.NotFoundException e) {
				reportLoadFailure(e);
			}
		}

		/**
		 * The failure is logged only when Logger.LOG is set, but it is always sent to BugHandler.
		 */
		private static void reportLoadFailure(final Exception e) {
			if (Logger.LOG) {
				Logger.report(Database.class, "loadWords", e);
			}
			BugHandler.sendException(e);
		}
	}
}
