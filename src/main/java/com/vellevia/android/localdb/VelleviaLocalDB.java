package com.vellevia.android.localdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.models.Gipht;
import com.vellevia.models.LightVellevia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import static com.vellevia.android.base.tools.Logger.LOG;

/**
 * This database has only 1 table for now.
 */
@Deprecated
public class VelleviaLocalDB extends SQLiteOpenHelper {

    /**
     * Name of the bundled asset file and of the on-device database; getDatabasePath repeats the
     * same literal, so both must change together.
     */
    private static final String DATABASE_NAME = "vellevia3.sqlite";
    /**
     * Handed to SQLiteOpenHelper, but onUpgrade is empty, so raising it alone changes no schema.
     */
    private static final int DATABASE_VERSION = 10;
    /**
     * The single table that every read and write here targets; checkDataBase also probes it to
     * decide whether the device file is usable.
     */
    private static final String TABLE_NAME_DESIGN = "DESIGN";

    private static final String COLUMN_NAME_IS_PORTRAIT = "IS_PORTRAIT";
    private static final String COLUMN_NAME_CUSTOMIZE_DATA = "CUSTOMIZE_DATA_JSON";
    private static final String COLUMN_NAME_DESIGN_ID = "DESIGN_ID";
    private static final String COLUMN_NAME_TITLE = "TITLE";
    private static final String COLUMN_NAME_DESCRIPTION = "DESCRIPTION";
    private static final String COLUMN_NAME_PRIMARY_CATEGORY_ID = "PRIMARY_CATEGORY_ID";
    private static final String COLUMN_NAME_BADGES = "BADGES";
    private static final String COLUMN_NAME_LATEST_BADGES_UPDATE = "LATEST_BADGES_UPDATE";

    /**
     * Set by openDataBase and returned by both overridden getters, so every query and write shares
     * this one read-write connection.
     */
    private SQLiteDatabase dataBase;

    /**
     * Serializes updateBadges, storeDesign, findDesign and existsDesign on this instance, so a
     * transaction and a lookup never interleave on the shared handle.
     */
    private final Object DESIGN_LOCK = new Object();

    /**
     * Kept so copyDataBase can read the bundled database through the assets.
     */
    private final Context dbContext;

    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     *
     * @param context
     */
    public VelleviaLocalDB(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.dbContext = context;

        // True only when the device file opens and holds a DESIGN table; a file without that table
        // takes the copy path below.
        final boolean dbExist = checkDataBase();

        if (dbExist) {
            //The database exists. We add an instance of SQLiteDatabase to this class
            openDataBase();

        } else {
            //Copy the bundled database from the assets and open it.
            try {
                // The overridden getter only returns the field, so this call opens nothing by
                // itself.
                getReadableDatabase();
                // By now getDatabasePath has created the device file, so the asset bytes are
                // written over it.
                copyDataBase();
                close();
                openDataBase();
            } catch (IOException e) {
                // Wrapping the IOException in an Error aborts construction, so no instance exists
                // with a half-copied file.
                throw new Error("Error copying database", e);
            }
            // Shown only on the copy path, never when an existing file with the table was opened.
            Toast.makeText(context, "Initial database is created", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled. This is done by transferring bytestream.
     */
    private void copyDataBase() throws IOException {
        //Open your local db as the input stream
        final InputStream myInput = dbContext.getAssets().open(DATABASE_NAME);

        // Path to the just created empty db
        final String outFileName = getDatabasePath();

        //Open the empty db as the output stream
        final File outFile = new File(outFileName);

        // Only matters when no file exists yet; getDatabasePath normally creates one first.
        if (!outFile.exists()) {
            outFile.createNewFile();
        }

        // Opening without append truncates an existing file, so no bytes of the earlier empty
        // database remain after the copy.
        final OutputStream myOutput = new FileOutputStream(outFile);

        //transfer byte to inputfile to outputfile
        byte[] buffer = new byte[1024];
        int length;
        // Copies in chunks of at most 1024 bytes until read returns -1; for example, a 2500-byte
        // asset is written as 1024, 1024 and 452 bytes.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        // Output is flushed and closed before the input, after the whole asset has been written.
        myOutput.close();
        myInput.close();
    }

    /**
     * get data base path.
     *
     * @return
     */
    private String getDatabasePath() {
        // Mode 0 is private mode; this creates an empty database file when none exists, so the
        // path below points to an existing file.
        VelleviaApplication.get().openOrCreateDatabase("vellevia3.sqlite", 0, null);
        // The path is resolved through the application object rather than through dbContext.
        String res = VelleviaApplication.get().getDatabasePath("vellevia3.sqlite").getPath();

        return res;
    }

    public void openDataBase() throws SQLException {
        //Open the database
        final String myPath = getDatabasePath();
        // Opened read-write because updates, deletes and inserts all go through this same handle;
        // throws SQLException if the file cannot be opened.
        dataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Check that the database actually exists in system folder.
     */
    private boolean checkDataBase() {
        // Stays null when the open fails, which skips the table probe and makes the method return
        // false.
        SQLiteDatabase checkDB = null;
        boolean designTableExist = false;

        try {
            final String myPath = getDatabasePath();
            // Read-only suffices for the probe; since getDatabasePath creates the file when it is
            // absent, an empty new file can reach the table check instead of failing here.
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            //database does't exist yet.
            Log.v("db log", "database does't exist");
        }

        if (checkDB != null) {
            try {
                // Compiling this query fails when DESIGN is missing, and any exception leaves the
                // flag false.
                String checkTableQuery = "SELECT count(*) FROM " + TABLE_NAME_DESIGN;
                checkDB.rawQuery(checkTableQuery, null);
                designTableExist = true;
            } catch (Exception e) {
                if (LOG) Logger.report(getClass(), "checkDataBase", e);
                designTableExist = false;
            }
            // Closed on both outcomes so the probe connection does not stay open beside dataBase.
            checkDB.close();
        }

        return designTableExist;
    }

    /**
     * Left empty: the schema comes from the copied asset, not from SQL run here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Both getters return the field instead of the helper's managed database, so they yield null
     * until openDataBase has run.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        return dataBase;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return dataBase;
    }

    /**
     * Writes new badge text and a refresh time for each listed design in one transaction; ids
     * without a row update zero rows, and an empty list commits an empty transaction.
     */
    public void updateBadges(List<LightVellevia> pinnattas) {

        // The thread is renamed for the duration of the call and restored in the outer finally,
        // even when an update throws.
        final String oldThreadName = Thread.currentThread().getName();
        Thread.currentThread().setName("updateBadges");

        try {
            synchronized (DESIGN_LOCK) {
                final long start = System.currentTimeMillis();

                final SQLiteDatabase db = getWritableDatabase();
                db.beginTransaction();
                try {
                    // One timestamp is taken for the whole batch, so every row updated here gets
                    // the same refresh second.
                    final long currentTime = System.currentTimeMillis();
                    for (LightVellevia design : pinnattas) {
                        if (LOG) Logger.Log(getClass(), "updateBadges",
                                "designId:", design.getId());

                        ContentValues newValues = new ContentValues();
                        newValues.put(COLUMN_NAME_BADGES, design.getBadges());
                        // Stored in whole seconds: a clock reading of 1,700,000,123 ms is stored
                        // as 1,700,000.
                        newValues.put(COLUMN_NAME_LATEST_BADGES_UPDATE, currentTime / 1000);

                        int updatedRows = db.update(
                                TABLE_NAME_DESIGN,
                                newValues,
                                COLUMN_NAME_DESIGN_ID + "=?",
                                new String[]{String.valueOf(design.getId())}
                        );

                        if (LOG) Logger.Log(getClass(), "updateBadges",
                                "designId:", design.getId(), " badges:", design.getBadges(),
                                " updated rows: ", updatedRows);
                    }
                    // Without this mark, endTransaction rolls back, so a failure on any row
                    // discards the whole batch.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    if (LOG) Logger.Log(getClass(), "updateBadges",
                            "duration:", System.currentTimeMillis() - start, "ms");
                }
            }
        } finally {
            Thread.currentThread().setName(oldThreadName);
        }
    }

    /**
     * Replaces a design by deleting any row with its id and inserting a fresh one inside one
     * transaction, stamping the badge refresh time as now.
     */
    public void storeDesign(Gipht vellevia) {
        synchronized (DESIGN_LOCK) {
            final long start = System.currentTimeMillis();

            if (LOG) Logger.Log(getClass(), "storeDesign",
                    "designId:", vellevia.getId());
            final SQLiteDatabase db = getWritableDatabase();
            final long currentTime = System.currentTimeMillis();
            db.beginTransaction();
            try {
                // Deleting first means this method leaves at most one row per design id.
                db.delete(TABLE_NAME_DESIGN,
                        COLUMN_NAME_DESIGN_ID + "=?",
                        new String[]{String.valueOf(vellevia.getId())});

                ContentValues values = new ContentValues();
                values.put(COLUMN_NAME_DESIGN_ID, vellevia.getId());
                // The boolean is stored as an integer, 1 or 0; findDesign reads 1 back as true.
                values.put(COLUMN_NAME_IS_PORTRAIT, vellevia.isPortrait());
                values.put(COLUMN_NAME_CUSTOMIZE_DATA, vellevia.getCustomizeDataAsString());
                values.put(COLUMN_NAME_TITLE, vellevia.getTitle());
                values.put(COLUMN_NAME_DESCRIPTION, vellevia.getDescription());
                values.put(COLUMN_NAME_BADGES, vellevia.getBadges());
                values.put(COLUMN_NAME_PRIMARY_CATEGORY_ID, vellevia.getPrimaryCategoryId());
                values.put(COLUMN_NAME_LATEST_BADGES_UPDATE, currentTime / 1000);
                db.insert(TABLE_NAME_DESIGN, null, values);
                // Reached only when both the delete and the insert return without an exception;
                // otherwise the transaction rolls back.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                if (LOG) Logger.Log(getClass(), "storeDesign",
                        "duration:", System.currentTimeMillis() - start, "ms");
            }
        }
    }

    /**
     * Returns the stored design, with badges set to null when stale, or null when no row matches
     * or the lookup throws.
     */
    public Gipht findDesign(int designId) {
        // Logged before taking the lock, so comparing it with the log inside shows how long the
        // call waited.
        if (LOG) Logger.Log(getClass(), "findDesign BEFORE LOCK", "designId:", designId);
        synchronized (DESIGN_LOCK) {
            final long start = System.currentTimeMillis();
            try {
                if (LOG) Logger.Log(getClass(), "findDesign", "designId:", designId);
                SQLiteDatabase db = getReadableDatabase();
                Cursor c = db.query(true,
                        TABLE_NAME_DESIGN,
                        new String[]{COLUMN_NAME_DESIGN_ID, COLUMN_NAME_IS_PORTRAIT,
                                COLUMN_NAME_CUSTOMIZE_DATA, COLUMN_NAME_TITLE, COLUMN_NAME_DESCRIPTION,
                                COLUMN_NAME_PRIMARY_CATEGORY_ID, COLUMN_NAME_BADGES,
                                COLUMN_NAME_LATEST_BADGES_UPDATE},
                        COLUMN_NAME_DESIGN_ID + "=?",
                        new String[]{String.valueOf(designId)},
                        null, null, null, null);


                // A null cursor or zero rows falls through to the final return null, after the
                // cursor is closed.
                if (c != null && c.getCount() > 0) {
                    try {
                        c.moveToFirst();
                        int designIdC = c.getInt(c.getColumnIndex(COLUMN_NAME_DESIGN_ID));
                        // Any stored value other than 1 reads as false.
                        boolean isPortraitC = c.getInt(c.getColumnIndex(COLUMN_NAME_IS_PORTRAIT)) == 1;
                        String jsonC = c.getString(c.getColumnIndex(COLUMN_NAME_CUSTOMIZE_DATA));

                        String title = c.getString(c.getColumnIndex(COLUMN_NAME_TITLE));
                        String description = c.getString(c.getColumnIndex(COLUMN_NAME_DESCRIPTION));
                        int primaryCategoryId = c.getInt(c.getColumnIndex(COLUMN_NAME_PRIMARY_CATEGORY_ID));

                        String badges = c.getString(c.getColumnIndex(COLUMN_NAME_BADGES));
                        long latestBadgesUpdateL = c.getLong(c.getColumnIndex(COLUMN_NAME_LATEST_BADGES_UPDATE));
                        long currentMillis = System.currentTimeMillis();
                        // Converts the stored seconds back to milliseconds so it compares with the
                        // current clock.
                        long latestBadgesUpdate = latestBadgesUpdateL * 1000;
                        long MAX_BADGE_LIFE_TIME = 10 * 60 * 1000;
                        // The limit is 10×60×1000 = 600,000 ms; for example, a stored 1,000,000 s
                        // is 1,000,000,000 ms, and a clock of 1,000,700,000 ms is 700,000 ms
                        // later, so the badges are cleared.
                        if (currentMillis - latestBadgesUpdate > MAX_BADGE_LIFE_TIME) {
                            //if latest update is older that MAX_BADGE_LIFE_TIME then we clear badges
                            badges = null;
                        }

                        // Clearing affects only the returned object; the stored row keeps its
                        // badges until updateBadges or storeDesign rewrites it.
                        return new Gipht(designIdC, isPortraitC, jsonC, title,
                                description, badges, primaryCategoryId);
                    } finally {
                        c.close();
                    }
                } else if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                // a failed lookup is treated as not found
            } finally {
                if (LOG) Logger.Log(getClass(), "findDesign",
                        "duration:", System.currentTimeMillis() - start, "ms");
            }
            // Reached when no row matched or an exception was swallowed above.
            return null;
        }
    }

    /**
     * Reports whether a row with this id exists, using a distinct query on the id column alone,
     * with no staleness check like findDesign's.
     */
    public boolean existsDesign(int designId) {
        if (LOG) Logger.Log(getClass(), "existsDesign BEFORE LOCK", "designId:", designId);
        synchronized (DESIGN_LOCK) {
            final long start = System.currentTimeMillis();
            try {
                if (LOG) Logger.Log(getClass(), "existsDesign", "designId:", designId);
                SQLiteDatabase db = getReadableDatabase();
                Cursor c = db.query(true,
                        TABLE_NAME_DESIGN,
                        new String[]{COLUMN_NAME_DESIGN_ID},
                        COLUMN_NAME_DESIGN_ID + "=?",
                        new String[]{String.valueOf(designId)},
                        null, null, null, null);

                // A null cursor falls through to return false; otherwise the row count alone
                // decides.
                if (c != null) {
                    boolean result = c.getCount() > 0;
                    c.close();
                    return result;
                }
            } finally {
                // Duration is logged under the findDesign tag, so log lines from both lookups
                // share that name.
                if (LOG) Logger.Log(getClass(), "findDesign",
                        "duration:", System.currentTimeMillis() - start, "ms");
            }
            return false;
        }
    }
}
