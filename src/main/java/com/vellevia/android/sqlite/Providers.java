/*
 * Exposes the app's SQLite data to other components through a ContentProvider: a dictionary search
 * backend answers the search and suggestion URIs, and five tables reached through the
 * DatabaseHandler singleton answer the rest. Each of query, getType, bulkInsert, insert, delete
 * and update first runs the URI through one static UriMatcher and then switches on the integer
 * code it returns. Writes bind values into compiled REPLACE statements or statements generated
 * from a column list. bulkInsert, insert and update hold a lock on the table-name string while
 * they write, and the ContentResolver is notified on the incoming URI, so cursors returned by the
 * table branches of query, which register the matching table URI, learn of the change. Failures in
 * bulkInsert, insert and update are reported to BugHandler and turned into a return value instead
 * of an exception.
 */
package com.vellevia.android.sqlite;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;

import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;

/**
 * Two storage paths meet here: mDictionary serves the four search codes, while the five table
 * codes fetch DatabaseHandler.getInstance(getContext()) on every call and never touch mDictionary.
 */
public class Providers extends ContentProvider {
    /**
     * The authority is the symbolic name for the provider class
     */
    public static String AUTHORITY  = VelleviaApplication.get().getPackageName()+".sqlite.Provider";

    /*
     * Path segments define the different dictionaries the provider provides
     */
    public static final String PATH_DICTIONARY          = "dictionary";
    public static final String PATH_FRIENDS             = "vellevia_users";
    public static final String PATH_LOCAL_CONTACTS      = "local_contacts";
    public static final String PATH_THREAD_CONVERSATION = "threadconversation";
    public static final String PATH_CONVERSATIONS       = "conversations";
    public static final String PATH_INVITED_CONTACT_INFO= "invited_contact_info";

    /*
     * UriMatcher types
     */
    private static final int SEARCH_WORDS               = 0;
    /**
     * These codes are only switch keys shared by buildUriMatcher and the six switches below; they
     * must stay distinct from each other and from UriMatcher.NO_MATCH, which is -1.
     */
    private static final int GET_WORD                   = 1;
    private static final int SEARCH_SUGGEST             = 2;
    private static final int REFRESH_SHORTCUT           = 3;
    private static final int DATABASE_FRIENDS           = 4;
    private static final int DATABASE_THREAD_CONVERSATION = 5;
    private static final int DATABASE_CONVERSATIONS       = 6;
    private static final int DATABASE_LOCAL_CONTACTS       = 7;
    private static final int DATABASE_INVITE_CONTACT_INFO  = 8;


    /*
     * Content uri definition
     */
    public static final Uri CONTENT_URI   = Uri.parse("content://"+AUTHORITY+"/"+PATH_DICTIONARY);
    /**
     * Built from AUTHORITY when the class initializes, which is why AUTHORITY is declared above
     * them; assigning the non-final AUTHORITY later would leave these URIs and the matcher
     * unchanged. The table URIs double as the notification URIs that query registers on its
     * cursors.
     */
    public static final Uri URI_VELLEVIA_FRIENDS      = Uri.parse("content://"+AUTHORITY+"/"+PATH_FRIENDS);
    public static final Uri URI_LOCAL_CONTACTS  = Uri.parse("content://"+AUTHORITY+"/"+PATH_LOCAL_CONTACTS);
    public static final Uri URI_THREAD_CONVERSATION     = Uri.parse("content://"+AUTHORITY+"/"+PATH_THREAD_CONVERSATION);
    public static final Uri URI_CONVERSATIONS           = Uri.parse("content://"+AUTHORITY+"/"+PATH_CONVERSATIONS);
    public static final Uri URI_INVITED_CONTACT_INFO    = Uri.parse("content://"+AUTHORITY+"/"+PATH_INVITED_CONTACT_INFO);


    /**
     * The mime types provided by this provider
     */
    public static final String DEFINITION_MIME_TYPE = "vnd.android.cursor.item/vnd.vellevia.android.sqlite";
    /**
     * The dir type labels a cursor of many rows (the word search) and the item type a single row
     * (GET_WORD), following Android's vnd.android.cursor convention.
     */
    public static final String WORDS_MIME_TYPE = "vnd.android.cursor.dir/vnd.vellevia.android.sqlite";

    /**
     * Created in onCreate and used only by getSuggestions, search, getWord and refreshShortcut; it
     * is null until onCreate has run.
     */
    private Database mDictionary;

    /**
     * UriMatcher "contains the constant-valued URI patterns that the provider chooses to accept.
     * the provider can parse the patterns to do its job"
     */
    private static final UriMatcher sURIMatcher = buildUriMatcher();
    // Debugging
    String TAG = "DictionaryProvider";

    /**
     * UriMatcher definition and its routes.
     * @return The UriMatcher that handles all the incoming actions
     */
    private static UriMatcher buildUriMatcher(){
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        //go to search the words
        matcher.addURI(AUTHORITY, PATH_DICTIONARY, SEARCH_WORDS);
        //go to get word
        matcher.addURI(AUTHORITY, PATH_DICTIONARY + "/#", GET_WORD);
        //go to search the suggestions
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // The suggestion path is added twice, bare and with one trailing segment of any text (*),
        // so both forms map to SEARCH_SUGGEST; query still reads the search text from
        // selectionArgs, not from the path.
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        //refresh shortcut
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
        // As with suggestions, both the bare shortcut path and one with a trailing segment map to
        // REFRESH_SHORTCUT; refreshShortcut then treats the last segment as the row id.
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", REFRESH_SHORTCUT);
        //go to get the vellevia users
        matcher.addURI(AUTHORITY, PATH_FRIENDS, DATABASE_FRIENDS);
        // Table paths register without wildcards, matching only the collection URI itself; which
        // rows are read, updated or deleted comes from selection and selectionArgs instead.
        matcher.addURI(AUTHORITY, PATH_LOCAL_CONTACTS, DATABASE_LOCAL_CONTACTS);
        matcher.addURI(AUTHORITY, PATH_THREAD_CONVERSATION, DATABASE_THREAD_CONVERSATION);
        matcher.addURI(AUTHORITY, PATH_CONVERSATIONS, DATABASE_CONVERSATIONS);
        matcher.addURI(AUTHORITY, PATH_INVITED_CONTACT_INFO, DATABASE_INVITE_CONTACT_INFO);
        return matcher;
    }

    /**
     * REPLACE INTO removes any existing row that conflicts on a primary key or unique constraint
     * and then inserts the new one. Its 15 placeholders are bound by position, so bind index n
     * must match the nth column listed: index 8 is vellevia_id, index 15 is defaultImage.
     */
    public static final String STMT_REPLACE_FRIENDS
        = "REPLACE INTO vellevia_users (_id,user_firstname,user_lastname,userGender,provider,dobInMillis,dateOdBirth,vellevia_id,vellevia_join,blocked,muted,pinnata_top_user,local_id,info_text,defaultImage) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";


    /**
     * Twelve placeholders, bound by position in bulkInsert and insert; index 3 is
     * last_update_convs and 12 is other_user_lastname, so reordering the columns here means
     * reordering both binding blocks.
     */
    public static final String STMT_REPLACE_CONVERSATIONS
        = "REPLACE INTO conversations_table (_id,other_user_id,last_update_convs,previous_convs,is_hidden,new_counter,unread_counter,other_user_provider,status,local_id,other_user_firstname, other_user_lastname) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Nineteen placeholders in column order; index 14 is hash_key, the one slot bulkInsert may
     * bind as NULL, and index 19 is country_code.
     */
    public static final String STMT_REPLACE_LOCAL_CONTACT
        = "REPLACE INTO local_contact (_id,user_firstname,user_lastname,userGender,provider,dobInMillis,dateOdBirth,vellevia_id,vellevia_join,blocked,muted,pinnata_top_user,sync_timestamp,hash_key,phones,emails,latest_update,local_id,country_code) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Two placeholders: the _id string and the last_invitation_timestamp long.
     */
    public static final String STMT_REPLACE_INVITED_CONTACT_INFO
        = "REPLACE INTO invited_contact_info (_id,last_invitation_timestamp) VALUES (?,?)";




    /**
     * initialize method. creates the dictionary database helper
     * @return Always true
     */
    @Override
    public boolean onCreate() {
        // Only the dictionary helper is built here; the table routes ask DatabaseHandler for its
        // instance on each call instead.
        mDictionary = new Database(getContext());
        // Returning true reports a successful load to the framework.
        return true;
    }
    /**
     * Handles the different queries coming or going through the application.
     * @param uri the uri mapping for the incoming queries
     * @return Cursor to the results of the search (=the query).
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Each case either assigns cursor or throws, so it is never returned unset.
        Cursor cursor;
        switch (sURIMatcher.match(uri)){
            case SEARCH_SUGGEST:
                // Only selectionArgs[0] is used as the search text; a null array throws here, and
                // an empty array throws ArrayIndexOutOfBoundsException on the next line.
                if (selectionArgs == null) {
                    throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
                }
                cursor = getSuggestions(selectionArgs[0]);
                break;
            case SEARCH_WORDS:
                if (selectionArgs == null) {
                    throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
                }
                cursor = search(selectionArgs[0]);
                break;
            case GET_WORD:
                // GET_WORD only matches a numeric last segment, so getWord always receives digits
                // as the row id.
                cursor = getWord(uri);
                break;
            case REFRESH_SHORTCUT:
                cursor = refreshShortcut(uri);
                break;
            case DATABASE_FRIENDS: {
                // Table queries pass projection, selection, selectionArgs and sortOrder straight
                // to SQLiteDatabase.query with no grouping and no limit. The cursor then registers
                // URI_VELLEVIA_FRIENDS as its notification URI, so notifyChange on that URI from
                // insert, bulkInsert, update or delete marks it as changed.
                SQLiteDatabase writableDb = DatabaseHandler.getInstance(getContext()).getReadableDatabase();
                cursor = writableDb.query("vellevia_users",
                        projection, selection, selectionArgs, null, null, sortOrder, null);

                // Make sure that potential listeners are getting notified
                cursor.setNotificationUri(getContext().getContentResolver(), URI_VELLEVIA_FRIENDS);
            } break;

            // Same pattern for the local_contact table, with URI_LOCAL_CONTACTS as the
            // notification URI.
            case DATABASE_LOCAL_CONTACTS: {
                SQLiteDatabase writableDb = DatabaseHandler.getInstance(getContext()).getReadableDatabase();
                cursor = writableDb.query("local_contact",
                        projection, selection, selectionArgs, null, null, sortOrder, null);

                // Make sure that potential listeners are getting notified
                cursor.setNotificationUri(getContext().getContentResolver(), URI_LOCAL_CONTACTS);
            } break;

            // The thread conversation route reads conversation_row_table, whose name differs from
            // its path segment.
            case DATABASE_THREAD_CONVERSATION: {
                SQLiteDatabase writableDb = DatabaseHandler.getInstance(getContext()).getReadableDatabase();
                cursor = writableDb.query("conversation_row_table",
                        projection, selection, selectionArgs, null, null, sortOrder, null);

                // Make sure that potential listeners are getting notified
                cursor.setNotificationUri(getContext().getContentResolver(), URI_THREAD_CONVERSATION);
            } break;
            
            // The conversations route reads conversations_table and registers URI_CONVERSATIONS.
            case DATABASE_CONVERSATIONS: {
                SQLiteDatabase writableDb = DatabaseHandler.getInstance(getContext()).getReadableDatabase();
                cursor = writableDb.query("conversations_table",
                        projection, selection, selectionArgs, null, null, sortOrder, null);

                // Make sure that potential listeners are getting notified
                cursor.setNotificationUri(getContext().getContentResolver(), URI_CONVERSATIONS);
            } break;

            case DATABASE_INVITE_CONTACT_INFO:{
                SQLiteDatabase writableDb = DatabaseHandler.getInstance(getContext()).getReadableDatabase();
                cursor = writableDb.query("invited_contact_info",
                        projection, selection, selectionArgs, null, null, sortOrder, null);

                // Make sure that potential listeners are getting notified
                cursor.setNotificationUri(getContext().getContentResolver(), URI_INVITED_CONTACT_INFO);
            } break;

            // query rejects unmatched URIs by throwing, while bulkInsert, insert and delete pass
            // them to DebugUtils.throwIllegalStateInCaseOfDebug instead of throwing directly.
            default:
                throw new IllegalArgumentException("Unknown Uri: "+uri);
        }
        return cursor;
    }
    /**
     * Retrieve suggestions from the dictionary for the incoming query
     * @param query The incoming search that the user suggested
     * @return Cursor object to the results from the database
     */
    private Cursor getSuggestions(String query){
        //make the query all lower case
        query = query.toLowerCase();
        // Suggestion columns add SUGGEST_COLUMN_INTENT_DATA_ID to what search asks for; the query
        // text was lowercased just above by the no-argument toLowerCase, which uses the default
        // locale.
        String[] columns = new String[]{
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
        };
        // Matching happens in Database.getWordMatches; this method only lowercases the text and
        // picks the columns.
        return mDictionary.getWordMatches(query, columns);
    }
    /**
     * Retrieve matches from the database using the incoming query
     * @param query The incoming query the user has searched for
     * @return Cursor object to the results from the database
     */
    private Cursor search(String query){
        //make the query all lower case
        query = query.toLowerCase();
        // Same lowercasing as getSuggestions, but without the intent data id column.
        String[] columns = new String[]{
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2
        };
        return mDictionary.getWordMatches(query, columns);
    }
    /**
     * Retrieve from the database the word stored under the row id given by the last path segment
     * @param uri the uri of the word
     * @return Cursor object to the results from the database
     */
    private Cursor getWord(Uri uri){
        // The matcher guarantees this segment is all digits, e.g. 42 for dictionary/42; it is
        // passed on as a string.
        String rowId = uri.getLastPathSegment();
        String[] columns = new String[]{
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2
        };
        return mDictionary.getWord(rowId, columns);
    }
    /**
     * Refresh a search shortcut
     * @param uri the uri of the search
     * @return cursor to the results from the database
     */
    private Cursor refreshShortcut(Uri uri){
        // When the bare shortcut path matched, the last segment is the shortcut path segment
        // itself rather than an id, and it is passed on unchanged.
        String rowId = uri.getLastPathSegment();
        String[] columns = new String[] {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };

        return mDictionary.getWord(rowId, columns);
    }
    /**
     * This method is required in order to query the supported types.
     */
    @Override
    public String getType(Uri uri) {
        // Only the four search codes have a MIME type here; the five table codes and NO_MATCH all
        // fall to the default and throw IllegalArgumentException.
        switch (sURIMatcher.match(uri)){
            case SEARCH_WORDS:
                return WORDS_MIME_TYPE;
            case GET_WORD:
                return DEFINITION_MIME_TYPE;
            case SEARCH_SUGGEST:
                // Suggestion and shortcut routes answer with the SearchManager types for those URI
                // kinds.
                return SearchManager.SUGGEST_MIME_TYPE;
            case REFRESH_SHORTCUT:
                return SearchManager.SHORTCUT_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL "+uri);
        }
    }
    /**
     * Writes a whole array of rows for one table inside one transaction and returns how many
     * entries were written. Each case compiles its statement once, rebinds it for every non-null
     * entry, and commits only if the loop finishes; any exception rolls the batch back and the
     * catch below reports it. An empty array commits an empty transaction and returns 0 without
     * notifying.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] theValues) {
        int insertCount = 0;
        try {
            switch (sURIMatcher.match(uri)) {
                case DATABASE_FRIENDS: {
                        String tableName = "vellevia_users";
                        // The connection comes from the DatabaseHandler singleton on each call
                        // rather than from mDictionary.
                        SQLiteDatabase writableDb = DatabaseHandler.getInstance(getContext()).getWritableDatabase();
                        // tableName holds an interned string literal. This block therefore shares
                        // one monitor with every other block in the process that synchronizes on
                        // "vellevia_users", including the ones in insert and update. An update of
                        // this table waits for the whole batch.
                        synchronized (tableName) {
                            // The transaction is opened inside the table lock, so batches on the
                            // same table run one after another within this process.
                            writableDb.beginTransaction();
                            try {
                                // Compiled once per batch and rebound per row, so the SQL is not
                                // parsed again for each entry.
                                SQLiteStatement stmt = writableDb.compileStatement(STMT_REPLACE_FRIENDS);
                                try {
                                    for (ContentValues values : theValues) {
                                        // A null entry is skipped and does not count toward the
                                        // returned total.
                                        if (values != null) {
                                            // Clearing the previous row's bindings keeps stale
                                            // values from carrying into this row.
                                            stmt.clearBindings();

                                            // bindString rejects a null value with
                                            // IllegalArgumentException, so a missing or null
                                            // string key in any entry aborts the whole batch:
                                            // setTransactionSuccessful is skipped, endTransaction
                                            // rolls back, and the catch sets the count to 0.
                                            stmt.bindString(1, values.getAsString("_id"));
                                            stmt.bindString(2, values.getAsString("user_firstname"));
                                            stmt.bindString(3, values.getAsString("user_lastname"));
                                            // getAsInteger returns null for a missing key or an
                                            // unparsable string; unboxing that null for bindLong
                                            // throws NullPointerException, with the same rollback
                                            // as a null string.
                                            stmt.bindLong(4, values.getAsInteger("userGender"));
                                            stmt.bindLong(5,  values.getAsInteger("provider"));
                                            stmt.bindString(6, values.getAsString("dobInMillis"));
                                            stmt.bindString(7, values.getAsString("dateOdBirth"));
                                            stmt.bindString(8, values.getAsString("vellevia_id"));
                                            stmt.bindString(9, values.getAsString("vellevia_join"));
                                            stmt.bindLong(10, values.getAsInteger("blocked"));
                                            stmt.bindLong(11, values.getAsInteger("muted"));
                                            stmt.bindLong(12, values.getAsInteger("pinnata_top_user"));
                                            stmt.bindLong(13, values.getAsInteger("local_id"));
                                            stmt.bindString(14, values.getAsString("info_text"));
                                            // defaultImage is read with getAsLong, unlike the
                                            // other integer columns in this block.
                                            stmt.bindLong(15, values.getAsLong("defaultImage"));
                                            // Every executed entry is counted, whatever row id
                                            // executeInsert returns.
                                            stmt.executeInsert();

                                            insertCount++;
                                        }
                                    }
                                    // Reached only if every entry bound and executed; it marks the
                                    // transaction to be committed when endTransaction runs.
                                    writableDb.setTransactionSuccessful();
                                } finally {
                                    // The statement is closed before the transaction ends, on both
                                    // the success and the failure path.
                                    stmt.close();
                                }
                            }
                            finally {
                                writableDb.endTransaction();
                            }
                        }
                    }
                    break;
                case DATABASE_THREAD_CONVERSATION: {
                        final String tableName = "conversation_row_table";
                        SQLiteDatabase writableDb = DatabaseHandler.getInstance(getContext()).getWritableDatabase();
                        synchronized (tableName) {
                            writableDb.beginTransaction();
                            try {
                                // ALL_FIELDS fixes both the column order of the generated
                                // statements and the bind positions: column i binds at placeholder
                                // i + 1, so COLUMNS[0] goes to ?1.
                                final String[] COLUMNS = ThreadConversationTable.ALL_FIELDS;
                                // Both generated statements are compiled once per batch, each row
                                // uses one of them, and both are closed in the finally below
                                // whichever was used.
                                final SQLiteStatement stmtInsert = writableDb.compileStatement(DatabaseHandler.generateInsertStmt(tableName, COLUMNS));
                                final SQLiteStatement stmtReplace = writableDb.compileStatement(DatabaseHandler.generateReplaceStmt(tableName, COLUMNS));
                                try {
                                    for (ContentValues values : theValues) {
                                        if (values != null) {
                                            // TRANSIENT_STATUS chooses the statement per row: true
                                            // takes stmtInsert, false takes stmtReplace. A missing
                                            // key makes getAsBoolean return null, and unboxing it
                                            // throws NullPointerException, rolling back the batch.
                                            boolean isLocalProviderMessageId = values.getAsBoolean("TRANSIENT_STATUS");
                                            SQLiteStatement stmt = isLocalProviderMessageId ? stmtInsert : stmtReplace;

                                            stmt.clearBindings();
                                            // Binding follows each value's runtime type: a column
                                            // holding Integer 3 binds 3 as a long, Boolean true
                                            // binds 1, and a column absent from the ContentValues
                                            // or present with a null value binds NULL.
                                            for (int i = 0; i < COLUMNS.length; i++) {
                                                String column = COLUMNS[i];
                                                Object value = values.get(column);
                                                if (value == null) {
                                                    stmt.bindNull(i + 1);
                                                } else if (String.class.isInstance(value)) {
                                                    stmt.bindString(i + 1, (String) value);
                                                } else if (Long.class.isInstance(value)) {
                                                    stmt.bindLong(i + 1, (Long) value);
                                                } else if (Short.class.isInstance(value)) {
                                                    // Short and Integer are widened to long for
                                                    // bindLong, so their values are unchanged.
                                                    stmt.bindLong(i + 1, (Short) value);
                                                } else if (Integer.class.isInstance(value)) {
                                                    stmt.bindLong(i + 1, (Integer) value);
                                                } else if (Boolean.class.isInstance(value)) {
                                                    stmt.bindLong(i + 1, ((Boolean) value) ? 1 : 0);
                                                }
                                                else {
                                                    // Any other type, such as Double, Float or byte[],
                                                    // is stored as NULL, and
                                                    // DebugUtils.throwIllegalStateInCaseOfDebug is
                                                    // called with the type and column name.
                                                    stmt.bindNull(i + 1);
                                                    DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected data type " + value.getClass().getSimpleName() + " for parameter: " + column);
                                                }
                                            }
                                            // Unlike the other tables, a row counts only if
                                            // executeInsert reports a row id other than -1.
                                            if (stmt.executeInsert() != -1) {
                                                insertCount++;
                                            }
                                        }
                                    }
                                    writableDb.setTransactionSuccessful();
                                } finally {
                                    stmtReplace.close();
                                    stmtInsert.close();
                                }
                            } finally {
                                writableDb.endTransaction();
                            }
                        }
                    }
                    break;
                case DATABASE_CONVERSATIONS: {
                        String tableName = "conversations_table";
                        SQLiteDatabase writableDb = DatabaseHandler.getInstance(getContext()).getWritableDatabase();
                        synchronized (tableName) {
                            writableDb.beginTransaction();
                            try {
                                // Conversations follow the friends pattern with their own
                                // 12-column statement.
                                SQLiteStatement stmt = writableDb.compileStatement(STMT_REPLACE_CONVERSATIONS);
                                try {
                                    for (ContentValues values : theValues) {
                                        if (values != null) {
                                            stmt.clearBindings();

                                            stmt.bindString(1, values.getAsString("_id"));
                                            stmt.bindString(2, values.getAsString("other_user_id"));
                                            // last_update_convs, previous_convs, is_hidden and
                                            // local_id are read as longs, the counters and
                                            // provider as integers; a missing key of either kind
                                            // unboxes null and throws, rolling back the batch.
                                            stmt.bindLong(3, values.getAsLong("last_update_convs"));
                                            stmt.bindLong(4, values.getAsLong("previous_convs"));
                                            stmt.bindLong(5, values.getAsLong("is_hidden"));
                                            stmt.bindLong(6, values.getAsInteger("new_counter"));
                                            stmt.bindLong(7, values.getAsInteger("unread_counter"));
                                            stmt.bindLong(8, values.getAsInteger("other_user_provider"));
                                            stmt.bindString(9, values.getAsString("status"));
                                            stmt.bindLong(10, values.getAsLong("local_id"));
                                            stmt.bindString(11, values.getAsString("other_user_firstname"));
                                            stmt.bindString(12, values.getAsString("other_user_lastname"));
                                            stmt.executeInsert();

                                            insertCount++;
                                        }
                                    }
                                } finally {
                                    stmt.close();
                                }
                                // Here setTransactionSuccessful runs after the statement's finally
                                // rather than inside it, with the same effect: it is reached only
                                // if no entry threw.
                                writableDb.setTransactionSuccessful();
                            } finally {
                                writableDb.endTransaction();
                            }
                        }
                    }
                    break;
                case DATABASE_LOCAL_CONTACTS: {
                        String tableName = "local_contact";
                        SQLiteDatabase writableDb = DatabaseHandler.getInstance(getContext()).getWritableDatabase();
                        synchronized (tableName) {
                            writableDb.beginTransaction();
                            try {
                                String stmtString = STMT_REPLACE_LOCAL_CONTACT;

                                SQLiteStatement stmt = writableDb.compileStatement(stmtString);
                                try {
                                    for (ContentValues values : theValues) {
                                        if (values != null) {
                                            stmt.clearBindings();

                                            stmt.bindString(1,values.getAsString("_id"));
                                            stmt.bindString(2,values.getAsString("user_firstname"));
                                            stmt.bindString(3,values.getAsString("user_lastname"));
                                            stmt.bindLong  (4,values.getAsInteger("userGender"));
                                            stmt.bindLong  (5,values.getAsInteger("provider"));

                                            stmt.bindString(6,values.getAsString("dobInMillis"));
                                            stmt.bindString(7,values.getAsString("dateOdBirth"));

                                            stmt.bindString  (8,values.getAsString("vellevia_id"));
                                            stmt.bindString  (9,values.getAsString("vellevia_join"));

                                            stmt.bindLong    (10,values.getAsInteger("blocked"));
                                            stmt.bindLong    (11,values.getAsInteger("muted"));

                                            stmt.bindLong    (12,values.getAsInteger("pinnata_top_user"));
                                            // sync_timestamp is read with getAsInteger, so a
                                            // stored Long outside int range is narrowed by
                                            // intValue before binding, while latest_update below
                                            // keeps the full long.
                                            stmt.bindLong    (13,values.getAsInteger("sync_timestamp"));

                                            String hashKey = values.getAsString("hash_key");
                                            // A null, empty or whitespace-only hash key is stored
                                            // as SQL NULL instead of a string; for example "  "
                                            // trims to length 0 and binds NULL, while "ab" binds
                                            // "ab".
                                            if (hashKey == null||hashKey.trim().length() == 0) {
                                                stmt.bindNull    (14);
                                            } else {
                                                // The untrimmed original value is the one bound.
                                                stmt.bindString  (14, values.getAsString("hash_key"));
                                            }

                                            stmt.bindString   (15,values.getAsString("phones"));
                                            stmt.bindString   (16,values.getAsString("emails"));
                                            stmt.bindLong     (17,values.getAsLong("latest_update"));
                                            stmt.bindLong     (18,values.getAsInteger("local_id"));
                                            stmt.bindLong     (19,values.getAsInteger("country_code"));
                                            stmt.executeInsert();

                                            insertCount++;
                                        }
                                    }
                                    writableDb.setTransactionSuccessful();
                                } finally {
                                    stmt.close();
                                }
                            } finally {
                                writableDb.endTransaction();
                            }
                        }
                    }
                    break;
                case DATABASE_INVITE_CONTACT_INFO:{
                    String tableName = "invited_contact_info";
                    SQLiteDatabase writableDb = DatabaseHandler.getInstance(getContext()).getWritableDatabase();
                    synchronized (tableName) {
                        writableDb.beginTransaction();
                        try {
                            // Invitation rows carry only an id and a timestamp.
                            SQLiteStatement stmt = writableDb.compileStatement(STMT_REPLACE_INVITED_CONTACT_INFO);
                            try {
                                for (ContentValues values : theValues) {
                                    if (values != null) {
                                        stmt.clearBindings();

                                        stmt.bindString(1, values.getAsString("_id"));
                                        // A missing timestamp unboxes null and throws, rolling
                                        // back the batch like the other tables.
                                        stmt.bindLong(2, values.getAsLong("last_invitation_timestamp"));

                                        stmt.executeInsert();

                                        insertCount++;
                                    }
                                }
                                writableDb.setTransactionSuccessful();
                            } finally {
                                stmt.close();
                            }
                        } finally {
                            writableDb.endTransaction();
                        }
                    }
                    break;
                }
                // An unmatched URI writes nothing, so insertCount stays 0 and no change is
                // notified.
                default:
                    DebugUtils.throwIllegalStateInCaseOfDebug("Unknown URLI: " + uri);
                    break;

            }
        } catch (Exception ex) {
            // Failures are reported to BugHandler and not rethrown, so the caller always gets a
            // count back instead of an exception. The failed batch was rolled back, so it counts 0.
            BugHandler.sendException(ex);
            insertCount = 0;
        }
        // One notification covers the whole batch, and none is sent when nothing was written or
        // the batch failed.
        if (insertCount > 0) getContext().getContentResolver().notifyChange(uri, null);
        return insertCount;
    }

    /**
     * Writes one row without an explicit transaction, so each call commits on its own. The
     * statement is compiled and bound outside the table lock, and only its execution runs inside
     * it. If the default branch returns normally, nothing is written, yet the URI is still
     * notified and returned.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            switch (sURIMatcher.match(uri)) {
                case DATABASE_FRIENDS: {
                        String tableName = "vellevia_users";
                        SQLiteDatabase writableDb = DatabaseHandler.getInstance(getContext()).getWritableDatabase();
                        // Unlike bulkInsert, the statement is compiled on every call.
                        SQLiteStatement stmt = writableDb.compileStatement(STMT_REPLACE_FRIENDS);

                        try {
                            stmt.clearBindings();

                            stmt.bindString(1, values.getAsString("_id"));
                            stmt.bindString(2, values.getAsString("user_firstname"));
                            stmt.bindString(3, values.getAsString("user_lastname"));
                            // Integer columns are read with getAsLong here, while bulkInsert reads
                            // most of them with getAsInteger; both bind a long, and a missing key
                            // unboxes null and throws NullPointerException, which the catch turns
                            // into a null result.
                            stmt.bindLong(4, values.getAsLong("userGender"));
                            stmt.bindLong(5, values.getAsLong("provider"));
                            stmt.bindString(6, values.getAsString("dobInMillis"));
                            stmt.bindString(7, values.getAsString("dateOdBirth"));
                            stmt.bindString(8, values.getAsString("vellevia_id"));
                            stmt.bindString(9, values.getAsString("vellevia_join"));
                            stmt.bindLong(10, values.getAsLong("blocked"));
                            stmt.bindLong(11, values.getAsLong("muted"));
                            stmt.bindLong(12, values.getAsLong("pinnata_top_user"));
                            stmt.bindLong(13, values.getAsLong("local_id"));
                            stmt.bindString(14, values.getAsString("info_text"));
                            stmt.bindLong(15, values.getAsLong("defaultImage"));
                            // Only execution holds the table lock; binding above needs none, since
                            // the statement is local to this call.
                            synchronized (tableName) {
                                // execute discards the new row id, which is why the returned URI
                                // carries none.
                                stmt.execute();
                            }
                        } finally {
                            stmt.close();
                        }
                    }
                    break;
                case DATABASE_THREAD_CONVERSATION: {
                        final String tableName = "conversation_row_table";
                        SQLiteDatabase writableDb = DatabaseHandler.getInstance(getContext()).getWritableDatabase();
                        // Binding matches bulkInsert: ALL_FIELDS order, placeholder i + 1, and
                        // NULL for missing or unsupported values.
                        final String[] COLUMNS = ThreadConversationTable.ALL_FIELDS;
                        final SQLiteStatement stmtInsert = writableDb.compileStatement(DatabaseHandler.generateInsertStmt(tableName, COLUMNS));
                        final SQLiteStatement stmtReplace = writableDb.compileStatement(DatabaseHandler.generateReplaceStmt(tableName, COLUMNS));
                        try {
                            // TRANSIENT_STATUS picks stmtInsert when true and stmtReplace when
                            // false; a missing key throws on unboxing and the call returns null.
                            boolean isLocalProviderMessageId = values.getAsBoolean("TRANSIENT_STATUS");
                            SQLiteStatement stmt = isLocalProviderMessageId ? stmtInsert : stmtReplace;

                            stmt.clearBindings();
                            for (int i = 0; i < COLUMNS.length; i++) {
                                String column = COLUMNS[i];
                                Object value = values.get(column);
                                if (value == null) {
                                    stmt.bindNull(i + 1);
                                } else if (String.class.isInstance(value)) {
                                    stmt.bindString(i + 1, (String) value);
                                } else if (Long.class.isInstance(value)) {
                                    stmt.bindLong(i + 1, (Long) value);
                                } else if (Short.class.isInstance(value)) {
                                    stmt.bindLong(i + 1, (Short) value);
                                } else if (Integer.class.isInstance(value)) {
                                    stmt.bindLong(i + 1, (Integer) value);
                                } else if (Boolean.class.isInstance(value)) {
                                    stmt.bindLong(i + 1, ((Boolean) value) ? 1 : 0);
                                }
                                else {
                                    stmt.bindNull(i + 1);
                                    DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected data type " + value.getClass().getSimpleName() + " for parameter: " + column);
                                }
                            }
                            synchronized (tableName) {
                                stmt.execute();
                            }
                        } finally {
                            // Both compiled statements are closed, whichever one ran.
                            stmtInsert.close();
                            stmtReplace.close();
                        }
                    }
                    break;
                case DATABASE_CONVERSATIONS: {
                        String tableName = "conversations_table";
                        SQLiteDatabase writableDb = DatabaseHandler.getInstance(getContext()).getWritableDatabase();
                        SQLiteStatement stmt = writableDb.compileStatement(STMT_REPLACE_CONVERSATIONS);
                        try {
                            stmt.clearBindings();

                            stmt.bindString(1, values.getAsString("_id"));
                            stmt.bindString(2, values.getAsString("other_user_id"));
                            stmt.bindLong  (3, values.getAsLong("last_update_convs"));
                            stmt.bindLong  (4, values.getAsLong("previous_convs"));
                            stmt.bindLong  (5, values.getAsLong("is_hidden"));
                            stmt.bindLong  (6, values.getAsInteger("new_counter"));
                            stmt.bindLong(7, values.getAsInteger("unread_counter"));
                            stmt.bindLong(8, values.getAsLong("other_user_provider"));
                            stmt.bindString(9, values.getAsString("status"));
                            stmt.bindLong(10, values.getAsLong("local_id"));
                            stmt.bindString(11, values.getAsString("other_user_firstname"));
                            stmt.bindString(12, values.getAsString("other_user_lastname"));

                            synchronized (tableName) {
                                stmt.execute();
                            }
                        } finally {
                            stmt.close();
                        }
                    }
                    break;
                case DATABASE_LOCAL_CONTACTS: {
                    String tableName = "local_contact";
                    SQLiteDatabase writableDb = DatabaseHandler.getInstance(getContext()).getWritableDatabase();
                    String stmtString = STMT_REPLACE_LOCAL_CONTACT;

                    SQLiteStatement stmt = writableDb.compileStatement(stmtString);
                    try {
                        stmt.clearBindings();

                        stmt.bindString(1,values.getAsString("_id"));
                        stmt.bindString(2,values.getAsString("user_firstname"));
                        stmt.bindString(3,values.getAsString("user_lastname"));
                        stmt.bindLong  (4,values.getAsInteger("userGender"));
                        stmt.bindLong  (5,values.getAsInteger("provider"));

                        stmt.bindString(6,values.getAsString("dobInMillis"));
                        stmt.bindString(7,values.getAsString("dateOdBirth"));

                        stmt.bindString  (8,values.getAsString("vellevia_id"));
                        stmt.bindString  (9,values.getAsString("vellevia_join"));

                        stmt.bindLong    (10,values.getAsInteger("blocked"));
                        stmt.bindLong    (11,values.getAsInteger("muted"));

                        stmt.bindLong    (12,values.getAsInteger("pinnata_top_user"));
                        stmt.bindLong    (13,values.getAsInteger("sync_timestamp"));
                        // Unlike bulkInsert, hash_key is bound directly: a blank string is stored
                        // as is, and a null value makes bindString throw IllegalArgumentException,
                        // so the call returns null.
                        stmt.bindString  (14,values.getAsString("hash_key"));

                        stmt.bindString   (15,values.getAsString("phones"));
                        stmt.bindString   (16,values.getAsString("emails"));
                        stmt.bindLong     (17,values.getAsLong("latest_update"));
                        stmt.bindLong     (18,values.getAsInteger("local_id"));
                        stmt.bindLong     (19,values.getAsInteger("country_code"));

                        synchronized (tableName) {
                            stmt.execute();
                        }
                    } finally {
                        stmt.close();
                    }
                    break;
                }
                case DATABASE_INVITE_CONTACT_INFO: {
                    String tableName = "invited_contact_info";
                    SQLiteDatabase writableDb = DatabaseHandler.getInstance(getContext()).getWritableDatabase();
                    SQLiteStatement stmt = writableDb.compileStatement(STMT_REPLACE_INVITED_CONTACT_INFO);
                    try {
                        stmt.clearBindings();

                        // Same two bindings as the bulk path.
                        stmt.bindString(1, values.getAsString("_id"));
                        stmt.bindLong  (2, values.getAsLong("last_invitation_timestamp"));

                        synchronized (tableName) {
                            stmt.execute();
                        }
                    } finally {
                        stmt.close();
                    }
                    break;
                }
                // An unmatched URI binds and writes nothing.
                default:
                    DebugUtils.throwIllegalStateInCaseOfDebug("Unknown URLI: " + uri);
                    break;
            }
        } catch (Exception ex){
            // Failures are reported and not rethrown; the caller gets null for a failed write.
            BugHandler.sendException(ex);
            return null;
        }

        // The incoming uri is returned unchanged, with no row id appended.
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    /**
     * Deletes the rows of one table that match selection and returns the number removed. It has no
     * try/catch and takes no table lock, so a database error reaches the caller instead of
     * BugHandler.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleteCount;

        switch(sURIMatcher.match(uri)) {
            case DATABASE_FRIENDS:
                // writableDb is declared in this first case and reused by the later ones, since
                // all cases share the switch's scope.
                SQLiteDatabase writableDb = DatabaseHandler.getInstance(getContext()).getWritableDatabase();
                deleteCount = writableDb.delete("vellevia_users", selection, selectionArgs);
                break;
            case DATABASE_THREAD_CONVERSATION:
                writableDb = DatabaseHandler.getInstance(getContext()).getWritableDatabase();
                deleteCount = writableDb.delete("conversation_row_table", selection, selectionArgs);
                break;
            case DATABASE_CONVERSATIONS:
                writableDb = DatabaseHandler.getInstance(getContext()).getWritableDatabase();
                deleteCount = writableDb.delete("conversations_table", selection, selectionArgs);


                break;
            case DATABASE_LOCAL_CONTACTS:
                writableDb = DatabaseHandler.getInstance(getContext()).getWritableDatabase();
                deleteCount =  writableDb.delete("local_contact",selection,selectionArgs);
            break;
            case DATABASE_INVITE_CONTACT_INFO:
                writableDb = DatabaseHandler.getInstance(getContext()).getWritableDatabase();
                deleteCount =  writableDb.delete("invited_contact_info",selection,selectionArgs);
                break;
            default:
                DebugUtils.throwIllegalStateInCaseOfDebug("Unknown URL " + uri);
                // If the debug call returns, an unmatched URI deletes nothing and reports 0.
                deleteCount = 0;
            break;

        }

        // Observers are notified only when at least one row was removed.
        if (deleteCount > 0) getContext().getContentResolver().notifyChange(uri, null);
        return deleteCount;
    }

    /**
     * Applies newValues to the rows matching selection in one table and returns how many changed.
     * Each table's update runs under the same string-literal lock used by bulkInsert and insert.
     * Any exception is caught and reported, and the method then returns 0.
     */
    @Override
    public int update(Uri uri, ContentValues newValues, String selection, String[] selectionArgs) {
        int updateCount = 0;
        try {
            SQLiteDatabase writableDb;
            switch (sURIMatcher.match(uri)) {
                case DATABASE_FRIENDS:
                    writableDb = DatabaseHandler.getInstance(getContext()).getWritableDatabase();
                    // Spelling this literal differently here than in bulkInsert and insert would
                    // give it a separate monitor, and the update would no longer wait for their
                    // writes.
                    synchronized ("vellevia_users") {
                        updateCount = writableDb.update("vellevia_users", newValues, selection, selectionArgs);
                    }
                    break;
                case DATABASE_THREAD_CONVERSATION:
                    writableDb = DatabaseHandler.getInstance(getContext()).getWritableDatabase();
                    synchronized ("conversation_row_table") {
                        updateCount = writableDb.update("conversation_row_table", newValues, selection, selectionArgs);
                    }
                    break;
                case DATABASE_CONVERSATIONS:
                    writableDb = DatabaseHandler.getInstance(getContext()).getWritableDatabase();
                    synchronized ("conversations_table") {
                        updateCount = writableDb.update("conversations_table", newValues, selection, selectionArgs);
                    }
                    break;
                case DATABASE_LOCAL_CONTACTS:
                    writableDb = DatabaseHandler.getInstance(getContext()).getWritableDatabase();
                    synchronized ("local_contact") {
                        updateCount = writableDb.update("local_contact", newValues, selection, selectionArgs);
                    }
                    break;
                case DATABASE_INVITE_CONTACT_INFO:
                    writableDb = DatabaseHandler.getInstance(getContext()).getWritableDatabase();
                    synchronized ("invited_contact_info") {
                        updateCount = writableDb.update("invited_contact_info", newValues, selection, selectionArgs);
                    }
                    break;
                default:
                    // This throw is inside the try, so the catch below reports it and update
                    // returns 0 instead of failing.
                    throw new IllegalArgumentException("Unknown URL " + uri);
            }
        } catch (Exception ex) {
            // If the update threw, no count was assigned from it and updateCount stays 0.
            BugHandler.sendException(ex);
        }
        // The incoming URI is notified only when rows changed.
        if (updateCount > 0) getContext().getContentResolver().notifyChange(uri, null);
        return updateCount;
    }
}
