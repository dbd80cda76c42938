/*
 * Stores friends, address book contacts, conversation lists, message rows and sent invitations in
 * one SQLite database, opened through a lazily created singleton helper. Creation and upgrade run
 * over the DATABASE_TABLES array, and each table supplies its own create and upgrade SQL. Most
 * reads and writes go through the content resolver and the Providers URIs. Server JSON and contact
 * objects are first mapped into ContentValues by parseOtherUserAndStoreInValues, storeFriendJSON
 * and storeLocalContact, then bulk-inserted in fixed-size blocks that reuse pooled objects. A few
 * bulk flag and timestamp updates instead compile SQL on the writable database inside explicit
 * transactions. getUnreadCounter, incrementUnreadCounter and decreaseUnreadCounter share one lock,
 * so a read-then-write of a thread's unread counter in one cannot interleave with another in this
 * process.
 */
package com.vellevia.android.sqlite;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.ContactServices;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.InternetFetcerJSON;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.ObjectsPool;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.exceptions.CheckWhetherProcessShouldBeInterrupted;
import com.vellevia.android.utils.CursorUtils;
import com.vellevia.models.ContactInfo;
import com.vellevia.models.ConverrsationRowLight;
import com.vellevia.models.Conversation;
import com.vellevia.models.ConversationRow;
import com.vellevia.models.Email;
import com.vellevia.models.LightContact;
import com.vellevia.models.Phone;
import com.vellevia.models.PhoneContact;
import com.vellevia.models.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Shared helper returned by getInstance. It is replaced whenever its dbVersion reads lower
     * than DATABASE_VERSION.
     */
    private static DatabaseHandler singleton;

    // Database Version
    public static final int DATABASE_VERSION = 32;

    // Database Name
    private static final String DATABASE_NAME = "vellevia_database";

    /**
     * Selectors accepted by updateUserStatusInDatabase. FIELD_BLOCK writes the blocked column and
     * FIELD_MUTE writes the muted column; any other value is treated as unsupported.
     */
    public static final short FIELD_BLOCK = 0;
    public static final short FIELD_MUTE = 1;

    /**
     * Held in a field so onUpgrade can call upgradePatch on the same instance that DATABASE_TABLES
     * contains. Because the field has the same simple name as its class, the bare name
     * LocalContactsTable in an expression resolves to this field, while LocalContactsTable.class
     * still denotes the type.
     */
    private static final LocalContactsTable LocalContactsTable = new LocalContactsTable();

    /**
     * Every table that onCreate creates and that onUpgrade asks for upgrade statements.
     * deleteDatabases walks the same array to clear or reset rows. Creation runs in the order
     * listed here.
     */
    public static final DatabaseTable[] DATABASE_TABLES = {
        new VelleviaFriendsTable(),
        new ThreadConversationTable(),
        new ConversationsTable(),
        LocalContactsTable,
        new InvitedContactInfo()
    };

    /**
     * Tables that onUpgrade creates when the stored database is older than version 5, before the
     * per-table upgrade statements run.
     */
    public static final DatabaseTable[] DATABASE_TABLES_VERSION5 = {
        new InvitedContactInfo()
    };

    /**
     * Length of the ContentValues block passed to each bulkInsert call by insertFriends and
     * storeSentInvitations. It also sizes the pool those methods use, so one full block can be
     * recycled into the next.
     */
    private static final int CONTACT_INFO_INSERT_BATCH_SIZE = 1000;
    /**
     * Block length and pool size used by insertLocalContacts.
     */
    public static final int PHONE_CONTACT_INSERT_BATCH_SIZE = 1000;
    private static final String FULLNAME_FORMAT = "%s %s";
    /**
     * Guards the check-and-replace of singleton in getInstance, so two threads cannot both build a
     * new helper.
     */
    private static final Object INITIALIZATION_LOCK = new Object();
    /**
     * Built once in the static block below and run as a raw query by
     * getLocalContactLatestUpdatedTimestamp.
     */
    private static final String queryLocalContactLatestUpdateTimestamp;
    private static final Object LOCK_CONVERSATION_COUNTER_UPDATE = new Object();
    static {
        // The result is SELECT MAX(latest_update) FROM local_contact. In SQL, MAX over an empty
        // table still returns one row, holding NULL.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT MAX(").append("latest_update").append(") FROM ").append("local_contact");
        queryLocalContactLatestUpdateTimestamp = sb.toString();
    }

    /**
     * Compared with DATABASE_VERSION in getInstance. An instance whose value is lower is closed
     * and replaced by a new one.
     */
    private AtomicInteger dbVersion = new AtomicInteger(DATABASE_VERSION);

    /**
     * Private, so callers normally obtain the shared instance through getInstance. deleteDatabases
     * is the one other place that constructs a helper.
     */
    private DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Use this method to get instance of database. It gives singleton instance.
     */

    public static DatabaseHandler getInstance(Context context) {
        // Fast path without locking: an existing instance at the current version is returned as
        // is. Otherwise the same test is repeated under INITIALIZATION_LOCK, so when two threads
        // race past the first test only one of them builds the replacement.
        if (singleton != null && singleton.dbVersion.get() >= DATABASE_VERSION)
            return singleton;
        synchronized (INITIALIZATION_LOCK) {
            if (singleton == null || singleton.dbVersion.get() < DATABASE_VERSION) {
                try {
                    // An outdated instance is closed before it is replaced. A failure while
                    // closing is reported and, when logging is on, handed to the debug helper, but
                    // the replacement still goes ahead.
                    if (singleton != null)
                        singleton.close();
                } catch (Exception e) {
                    BugHandler.sendException(e);
                    if (Logger.LOG)
                        DebugUtils.throwIllegalStateInCaseOfDebug(e);
                }
                // The context of the call that creates the instance is the one kept. Later calls
                // that hit the fast path do not change it.
                singleton = new DatabaseHandler(context);
            }
            return singleton;
        }
    }

    /**
     * SQLiteOpenHelper calls this when no database file exists yet. It creates every table in
     * DATABASE_TABLES with the current version's create statements.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        if (Logger.LOG)
            Logger.Log(getClass(), "onCreate");
        createDatabases(db, DATABASE_TABLES);
    }

    /**
     * Returned by getSingleConversation. It carries the thread's visible rows, the lowest stored
     * previous value and the newest sent timestamp. The cursor is handed over open, and this class
     * does not close it.
     */
    public static final class CursorWithBounds {
        final public long previous;
        final public long maxSentOn;
        final public Cursor cursor;

        public CursorWithBounds(long previous, long maxSentOn, Cursor cursor) {
            super();
            this.previous = previous;
            this.maxSentOn = maxSentOn;
            this.cursor = cursor;
        }

        @Override
        public String toString() {
            return "CursorWithBounds [previous=" + previous + ", maxSentOn=" + maxSentOn + "]";
        }
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps run in a fixed order, each gated on the stored version. Below 25 the address book
        // timestamp preference is reset to 0. Below 5 the version-5 tables are created. Below 23
        // the local contact table gets its patch. After that every table is asked for its own
        // statements for the range from oldVersion to newVersion, so a database several versions
        // behind passes through all of these branches in one call.
        if (oldVersion < 25) {
            VelleviaSharedPreferences.setAddressbookLatestUpdateTimestamp(0L);
        }

        if (oldVersion < 5)
            createDatabases(db, DATABASE_TABLES_VERSION5);

        // The patch error is reported, not thrown, so the table statements below still run.
        if (oldVersion < 23) {
            try {
                LocalContactsTable.upgradePatch(db);
            } catch (Exception e) {
                DebugUtils.throwIllegalStateInCaseOfDebug(e);
                BugHandler.sendException(e);
            }
        }

        // Each table's statements run one at a time. A failing statement is logged or reported and
        // the loop moves on, so one bad statement stops neither the later statements of that table
        // nor the other tables. Nothing here rethrows, so the method returns normally even when
        // some statements failed.
        for (DatabaseTable table : DATABASE_TABLES) {
            try {
                List<String> queries = table.getUpgradeStatement(oldVersion, newVersion);
                if (!CommonUtils.isEmptyOrNull(queries)) {
                    for (String query : queries) {
                        try {
                            db.execSQL(query);
                        } catch (Exception e) {
                            if (Logger.LOG)
                                Logger.report(getClass(), "onUpgrade", e);
                            else
                                BugHandler.sendException(new IllegalStateException("Error while trying to execute upgrade for table " + table.getTableName() + " statement:"
                                        + query + " old DB Version:" + oldVersion + " new DB Version:" + newVersion, e));
                        }
                    }
                }
            } catch (Exception e) {
                // This outer handler covers failures of getUpgradeStatement itself, for example
                // when building the list throws. The table is then skipped as a whole.
                if (Logger.LOG)
                    Logger.report(getClass(), "onUpgrade", e);
                else
                    BugHandler.sendException(new IllegalStateException("Error while trying to execute upgrade for table " + table.getTableName() + " old DB Version:"
                            + oldVersion + " new DB Version:" + newVersion, e));
            }
        }
    }

    /**
     * Clears user data through the content provider. Invited contact rows are kept. Local contact
     * rows are kept, with is_vellevia reset from 1 to 0. Every other table in DATABASE_TABLES is
     * emptied.
     */
    public static void deleteDatabases() {
        VelleviaApplication context = VelleviaApplication.get();

        // A separate helper is opened for writing. Opening it makes SQLiteOpenHelper run onCreate
        // or onUpgrade when needed, so the tables exist before the provider calls below touch
        // them.
        new DatabaseHandler(VelleviaApplication.get()).getWritableDatabase();

        for (DatabaseTable databaseTable : DATABASE_TABLES) {
            if (InvitedContactInfo.class.isInstance(databaseTable))
                continue;
            // Only rows whose flag is currently 1 are matched, so rows already at 0 are not
            // rewritten. Other local contact columns stay as they are.
            if (LocalContactsTable.class.isInstance(databaseTable)) {
                Uri uri = databaseTable.getProviderUri();

                ContentValues values = new ContentValues();
                values.put("is_vellevia", 0);
                VelleviaApplication.get().getContentResolver().update(uri, values, "is_vellevia" + "=?", new String[] { String.valueOf(1) });
            } else {
                // A null selection deletes every row of the table behind this URI.
                Uri uri = databaseTable.getProviderUri();
                context.getContentResolver().delete(uri, null, null);
            }
        }
    }

    /**
     * Executes each table's create statement for DATABASE_VERSION. When Logger.LOG is false, any
     * failure is rethrown wrapped in a RuntimeException and stops the loop. When it is true, the
     * failure goes to the debug helper, and if that returns, the loop continues with the next
     * table.
     */
    public static void createDatabases(SQLiteDatabase db, DatabaseTable[] tables) {
        for (DatabaseTable table : tables) {
            try {
                String query = table.getCreateStatement(DATABASE_VERSION);
                db.execSQL(query);
            } catch (Exception e) {
                if (!Logger.LOG)
                    throw new RuntimeException(e);
                DebugUtils.throwIllegalStateInCaseOfDebug(e);
            }
        }
    }

    /**
     * Sets is_hidden to 1 on the conversation with this _id. The is_hidden<>1 condition means a
     * conversation that is already hidden is matched by no row, so a repeated call writes nothing.
     */
    public static void markConversationAsHidden(String threadId) {
        if (Logger.LOG)
            Logger.Log(DatabaseHandler.class, "markConversationAsHidden", threadId);

        ContentValues values = new ContentValues();
        values.put("is_hidden", 1);
        VelleviaApplication.get().getContentResolver()
                .update(Providers.URI_CONVERSATIONS, values, "_id=? and is_hidden<>?", new String[] { threadId, String.valueOf(1) });

    }

    /**
     * Returns the provider's count of updated rows, so 0 means no conversation has this id. Unlike
     * the unread counter methods, it neither takes LOCK_CONVERSATION_COUNTER_UPDATE nor sends a
     * broadcast.
     */
    public static int resetConversationCounterNew(String conversationId) {
        ContentValues values = new ContentValues();
        values.put("new_counter", 0);
        return VelleviaApplication
                .get()
                .getContentResolver()
                .update(Providers.URI_CONVERSATIONS, values, "_id=?", new String[] { conversationId });
    }

    /**
     * Maps a provider name to its stored code: vellevia is 0, facebook is 1, contactList, email
     * and phone are all 2, and dynamic is 3. An unknown name, null included, is reported and
     * stored as 0, the same code as vellevia.
     */
    public static int toDatabaseProviderValue(String provider) {
        // Starts at the vellevia code, so the reporting branch at the end falls back to 0 without
        // assigning it again.
        int dbProvider = 0;
        if ("vellevia".equals(provider)) {
            dbProvider = 0;
        } else if ("facebook".equals(provider)) {
            dbProvider = 1;
        } else if ("contactList".equals(provider)) {
            dbProvider = 2;
        } else if ("email".equals(provider)) {
            dbProvider = 2;
        } else if ("phone".equals(provider)) {
            dbProvider = 2;
        } else if ("dynamic".equals(provider)) {
            dbProvider = 3;
        } else {
            BugHandler.sendException(new IllegalStateException("Unexpected provider:" + provider));
            DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected provider:" + provider);
        }
        return dbProvider;
    }

    /**
     * Fills five other-user columns, whose names the caller passes in. The values come from an
     * already loaded LightContact, or from the server's otherUser JSON when that contact is null.
     * With a contact, the provider code comes from toDatabaseProviderValue. From JSON, a
     * registered user gets provider 0 and its id, a facebook sn gets 1, and an email or phone sn
     * gets 2 plus a local id looked up in the address book. Registered and facebook users get
     * local id -1.
     */
    private static void parseOtherUserAndStoreInValues(ContentValues values, JSONObject jsonOtherUser, LightContact otherUser, String COLUMN_NAME_FIRST_NAME, String COLUMN_NAME_LAST_NAME,
            String COLUMN_NAME_PROVIDER, String COLUMN_NAME_ID, String COLUMN_NAME_LOCAL_ID) throws JSONException {
        if (otherUser != null) {
            values.put(COLUMN_NAME_FIRST_NAME, otherUser.getFirstName());
            values.put(COLUMN_NAME_LAST_NAME, otherUser.getLastName());

            String network = otherUser.getDefaultNetwork();
            String networkId = otherUser.getDefaultNetowrkId();
            // When the contact has no default network, one is picked in this order: vellevia,
            // facebook, then contactList using the first phone or else the first email. With
            // neither, networkId keeps whatever getDefaultNetowrkId returned.
            if (CommonUtils.isEmptyOrNull(network) || CommonUtils.isEmptyOrNull(networkId)) {
                if (otherUser.isVellevia()) {
                    network = "vellevia";
                    networkId = otherUser.getVelleviaId();
                } else if (otherUser.isFacebook()) {
                    network = "facebook";
                    networkId = otherUser.getFacebookId();
                } else {
                    network = "contactList";
                    if (!CommonUtils.isEmptyOrNull(otherUser.getPhones()))
                        networkId = otherUser.getPhones().iterator().next();
                    else if (!CommonUtils.isEmptyOrNull(otherUser.getEmails()))
                        networkId = otherUser.getEmails().iterator().next();
                    else {
                        DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected local contact without email or phone!");
                    }
                }
            }

            // Worked example: a contact with no default network, neither vellevia nor facebook,
            // with phones {"555"} ends with provider 2 from contactList, id "555" and its own
            // local contact id.
            values.put(COLUMN_NAME_PROVIDER, DatabaseHandler.toDatabaseProviderValue(network));
            values.put(COLUMN_NAME_ID, networkId);
            values.put(COLUMN_NAME_LOCAL_ID, otherUser.getLocalContactId());
        } else {
            // A missing registered flag counts as false, so such users are resolved through the sn
            // object instead of their id.
            boolean isRegistered = jsonOtherUser.optBoolean("registered", false);

            String otherUserName = jsonOtherUser.optString("name", "");
            String otherUserFirstName;
            String otherUserLastName;
            // A non-empty combined name wins and splitNames supplies the first and last parts.
            // Otherwise firstName and lastName are read separately, each defaulting to an empty
            // string.
            if (!CommonUtils.isEmptyOrNull(otherUserName)) {
                String[] names = ContactServices.splitNames(otherUserName);
                otherUserFirstName = names[0];
                otherUserLastName = names[1];
            } else {
                otherUserFirstName = jsonOtherUser.optString("firstName", "");
                otherUserLastName = jsonOtherUser.optString("lastName", "");
            }

            // Any null part is turned into an empty string, so both name columns always hold a
            // string.
            if (otherUserFirstName == null)
                otherUserFirstName = "";
            values.put(COLUMN_NAME_FIRST_NAME, otherUserFirstName);

            if (otherUserLastName == null)
                otherUserLastName = "";
            values.put(COLUMN_NAME_LAST_NAME, otherUserLastName);

            // getString throws JSONException when a registered user has no id. The exception
            // leaves this method and reaches the caller's own handling.
            if (isRegistered) {
                values.put(COLUMN_NAME_ID, jsonOtherUser.getString("id"));
                values.put(COLUMN_NAME_PROVIDER, 0);
                values.put(COLUMN_NAME_LOCAL_ID, -1);
            } else {
                JSONObject sn = jsonOtherUser.optJSONObject("sn");
                if (sn != null) {
                    // sn keys are checked in a fixed priority: facebook, then email, then phone.
                    // Only the first one present is used, even when several are set.
                    if (sn.has("facebook"))
                    {
                        values.put(COLUMN_NAME_ID, sn.getString("facebook"));
                        values.put(COLUMN_NAME_PROVIDER, 1);
                        values.put(COLUMN_NAME_LOCAL_ID, -1);

                    }
                    else if (sn.has("email")) {
                        String email = sn.getString("email");
                        values.put(COLUMN_NAME_ID, email);
                        values.put(COLUMN_NAME_PROVIDER, 2);

                        // The local id is the address book contact found for this email. The value
                        // stored when nothing matches is whatever ContactServices returns.
                        long localId = ContactServices.getContactIdByEmail(VelleviaApplication.get(), email);
                        values.put(COLUMN_NAME_LOCAL_ID, localId);
                    } else if (sn.has("phone")) {
                        String phoneNumber = sn.getString("phone");
                        values.put(COLUMN_NAME_ID, phoneNumber);
                        values.put(COLUMN_NAME_PROVIDER, 2);

                        long localId = ContactServices.getContactIdByPhone(VelleviaApplication.get(), phoneNumber);
                        values.put(COLUMN_NAME_LOCAL_ID, localId);
                    } else {
                        // An sn with none of the three keys, or no sn at all, leaves the id,
                        // provider and local id columns unset, and only the two name columns are
                        // written. The case is sent to the debug helper or reported as an event,
                        // depending on Logger.LOG.
                        if (Logger.LOG)
                            DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected sn:" + sn.toString());
                        else
                            BugHandler.sendEvent("Unexpected sn:" + sn.toString());
                    }
                } else {
                    if (Logger.LOG)
                        DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected otherUser:" + jsonOtherUser.toString());
                    else
                        BugHandler.sendEvent("Unexpected otherUser:" + jsonOtherUser.toString());
                }
            }
        }
    }

    /**
     * Returns the number of inserted rows.
     *
     * @throws JSONException
     */
    public static int insertConversationsIntoDatabase(JSONObject data) throws JSONException {

        if (Logger.LOG)
            Logger.Log(DatabaseHandler.class, "insertConversationsIntoDatabase");

        int countChangedRows = 0;
        JSONArray jsonArray = data.optJSONArray("threads");
        // previousThreadBlock, or 0 when absent, is written to every row of this response as
        // previous_convs. checkIfAllConversationsAreStored later treats a minimum previous_convs
        // of 0 as proof that every conversation is stored.
        int previousBlock = data.optInt("previousThreadBlock", 0);
        if (jsonArray != null) {
            // Rows are sent in blocks of 100. valuesPool keeps one ContentValues per slot, cleared
            // and refilled for each row, so at most 100 objects are allocated however many threads
            // arrive.
            final ContentValues[] batch = new ContentValues[100];
            final ContentValues[] valuesPool = new ContentValues[batch.length];
            for (int i = 0; i < jsonArray.length(); i++) {
                // The slot index wraps every 100 rows, so row 0 and row 100 share slot 0. Reuse is
                // possible because the batch is flushed and emptied right after slot 99 is filled,
                // before row 100 clears that object.
                int valueIndex = i % batch.length;

                ContentValues values = valuesPool[valueIndex];
                if (values == null) {
                    values = new ContentValues();
                    valuesPool[valueIndex] = values;
                }

                JSONObject jsonObject = jsonArray.optJSONObject(i);
                values.clear();
                values.put("_id", jsonObject.optString("threadId"));
                // getJSONObject throws when otherUser is missing. The JSONException leaves the
                // method, and blocks already flushed stay stored.
                JSONObject jsonOtherUser = jsonObject.getJSONObject("otherUser");
                parseOtherUserAndStoreInValues(values, jsonOtherUser, null, "other_user_firstname", "other_user_lastname",
                        "other_user_provider", "other_user_id", "local_id");
                // lastUpdate is read as an int and multiplied by 1000L, which widens the product
                // to long arithmetic. For example, 1500000000 becomes 1500000000000 with no int
                // overflow.
                values.put("last_update_convs", jsonObject.optInt("lastUpdate", 0) * 1000L);
                values.put("previous_convs", previousBlock);
                values.put("is_hidden", jsonObject.optBoolean("localHide", false) ? 1 : 0);
                values.put("new_counter", jsonObject.optInt("new", 0));
                values.put("unread_counter", jsonObject.optInt("unread", 0));
                values.put("status", jsonObject.optString("text", ""));

                batch[valueIndex] = values;

                // A block is flushed when slot 99 is filled or the element is the last one.
                // Example: 250 threads flush after rows 100, 200 and 250. In the last, partial
                // block, the slots past row 250's index still hold null from the previous
                // clearing, and the whole array is passed to bulkInsert.
                if (valueIndex + 1 == batch.length || (i + 1) == jsonArray.length()) {
                    int insertedRows = VelleviaApplication.get().getContentResolver().bulkInsert(Providers.URI_CONVERSATIONS, batch);

                    countChangedRows += insertedRows;
                    if (Logger.LOG)
                        Logger.Log(DatabaseHandler.class, "insertConversationsIntoDatabase", "bulkInsert rows:" + batch.length + " count inserted rows:" + insertedRows);
                    // Emptying every slot after a flush keeps rows of this block out of the next,
                    // partial one.
                    for (int z = 0; z < batch.length; z++) {
                        batch[z] = null;
                    }
                }
            }
        }

        return countChangedRows;
    }

    /**
     * Maps one address book contact onto a local_contact row. Provider is 2, and _id and local_id
     * both come from the contact list id. The first and last names are split from the display
     * name, and friend-only fields get -1, 0 or empty placeholders. hash_key comes from
     * calculateHashKey, and country_code is the value the caller passes.
     */
    private static void storeLocalContact(PhoneContact localContact, int countryCodeAsInteger, ContentValues values) {
        values.put("provider", 2);
        values.put("_id", String.valueOf(localContact.getContactListId()));
        String name = localContact.getName();
        String[] names = ContactServices.splitNames(name);
        values.put("user_firstname", names[0]);
        values.put("user_lastname", names[1]);
        values.put("local_id", localContact.getContactListId());
        values.put("sync_timestamp", -1);
        values.put("hash_key", localContact.calculateHashKey());
        values.put("phones", localContact.getPhonesAsString());
        values.put("emails", localContact.getEmailsAsString());
        values.put("latest_update", localContact.getLastTimeUpdated());
        values.put("userGender", -1);
        values.put("dobInMillis", -1);
        values.put("dateOdBirth", "");
        values.put("vellevia_id", "");
        values.put("vellevia_join", -1);
        values.put("pinnata_top_user", 0);
        values.put("blocked", 0);
        values.put("muted", 0);
        values.put("country_code", countryCodeAsInteger);
    }

    /**
     * Maps one friend JSON object onto friend columns. A missing "provider" counts as vellevia.
     * Any provider other than vellevia or facebook becomes 2, which insertFriends then drops.
     */
    private static void storeFriendJSON(JSONObject jsonobject, ContentValues values) {
        String provider = jsonobject.optString("provider", "vellevia");
        if ("vellevia".equals(provider)) {
            values.put("provider", 0);
        } else if ("facebook".equals(provider)) {
            values.put("provider", 1);
        } else {
            values.put("provider", 2);
        }

        values.put("_id", jsonobject.optString("id"));

        values.put("user_firstname", jsonobject.optString("firstName", ""));
        values.put("user_lastname", jsonobject.optString("lastName", ""));

        values.put("defaultImage", jsonobject.optBoolean("defaultImage", false) ? 1 : 0);

        int intGender;

        // gender defaults to male when absent, so only an explicit value other than male or female
        // gives -1. Male is stored as 0 and female as 1.
        if ("male".equals(jsonobject.optString("gender", "male")))
            intGender = 0;
        else if ("female".equals(jsonobject.optString("gender", "male")))
            intGender = 1;
        else
            intGender = -1;

        values.put("userGender", intGender);

        // date of birth is stored both in millis and as a day/month string
        try {
            // A date of birth that is missing (null) or fails to parse (JSONException) gives -1
            // millis and an empty day/month string.
            Date dob = CommonUtils.parseDateOfBirth(jsonobject);
            if (dob != null) {
                values.put("dobInMillis", dob.getTime());
                values.put("dateOdBirth", CommonUtils.toDayMonthString(dob).toString());
            } else {
                values.put("dobInMillis", -1);
                values.put("dateOdBirth", "");
            }
        } catch (JSONException ex) {
            values.put("dobInMillis", -1);
            values.put("dateOdBirth", "");
        }

        // has() is checked first, so an absent key stores an empty string rather than optString's
        // result.
        if (jsonobject.has("velleviaId"))
            values.put("vellevia_id", jsonobject.optString("velleviaId"));
        else
            values.put("vellevia_id", "");

        if (jsonobject.has("infoText"))
            values.put("info_text", jsonobject.optString("infoText"));
        else
            values.put("info_text", "");

        // A missing "velleviaJoin" gives optString's empty string. If parseDate returns null for
        // it, -1 is stored.
        String velleviaJoinDateAsStr = jsonobject.optString("velleviaJoin");
        Date velleviaJoinDate = CommonUtils.parseDate(velleviaJoinDateAsStr);
        if (velleviaJoinDate != null)
            values.put("vellevia_join", velleviaJoinDate.getTime());
        else
            values.put("vellevia_join", -1);

        values.put("pinnata_top_user", jsonobject.optInt("top", 0));

        // localId is preferred, contactId is the fallback, then 0. Example: {contactId: 7} stores
        // 7, while {localId: 3, contactId: 7} stores 3.
        values.put("local_id", jsonobject.optInt("localId", jsonobject.optInt("contactId", 0)));

        // Without an attr object the friend is stored as neither blocked nor muted.
        JSONObject attributes = jsonobject.optJSONObject("attr");
        if (attributes != null) {
            values.put("blocked", attributes.optBoolean("blocked", false) ? 1 : 0);
            values.put("muted", attributes.optBoolean("muted", false) ? 1 : 0);
        } else {
            values.put("blocked", 0);
            values.put("muted", 0);
        }
    }

    /**
     * Empties the friends table through the provider. The elapsed time is only logged.
     */
    public static void deleteFriends() {
        if (Logger.LOG)
            Logger.Log(DatabaseHandler.class, "deleteFriends");
        final long start = System.currentTimeMillis();
        VelleviaApplication.get().getContentResolver().delete(Providers.URI_VELLEVIA_FRIENDS, null, null);
        if (Logger.LOG)
            Logger.Log(DatabaseHandler.class, "deleteFriends", "DB  TIME SPENT: ", System.currentTimeMillis() - start);

    }

    /**
     * Inserts friends in blocks of CONTACT_INFO_INSERT_BATCH_SIZE, skipping null entries and
     * provider-2 rows, then rebuilds the is_vellevia flags of local contacts. Returns the total
     * reported by bulkInsert.
     */
    public static int insertFriends(JSONArray listOfFriends) {
        final long start = System.currentTimeMillis();
        int countTotalRows = 0;
        try {
            // Collects the local ids the server linked to the stored friends. They are marked only
            // once, after all inserts, by markResolvedLocalContacts.
            Set<Integer> localIdsToMark = new HashSet<Integer>();
            if (Logger.LOG)
                Logger.Log(DatabaseHandler.class, "insertFriendsIntoDatabase");

            final ContentValues[] batch = new ContentValues[CONTACT_INFO_INSERT_BATCH_SIZE];
            // The pool is sized to one block, so each flushed block's objects go back to it and
            // are reused by the next block.
            final ContentValuesPool contentValuesPool = new ContentValuesPool(batch.length);
            int indexInArray = 0;

            for (int i = 0; i < listOfFriends.length(); i++) {
                JSONObject jsonObject = listOfFriends.optJSONObject(i);
                // A null entry is skipped without taking a slot, so indexInArray counts only
                // friends that will be stored.
                if (jsonObject == null) {
                    if (Logger.LOG)
                        DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected structure!!");
                    continue;
                }

                ContentValues values = contentValuesPool.newObject();
                storeFriendJSON(jsonObject, values);

                // local contacts returned by the server are not stored as friends
                if (values.getAsInteger("provider") == 2) {
                    // The rejected object goes straight back to the pool, because it never entered
                    // the batch.
                    contentValuesPool.freeObject(values);
                    continue;
                }

                JSONArray localIds = jsonObject.optJSONArray("localIds");
                // Each unreadable entry in localIds is skipped on its own. The rest of the list is
                // still collected.
                if (localIds != null) {
                    for (int z = 0; z < localIds.length(); z++)
                        try {
                            localIdsToMark.add(localIds.getInt(z));
                        } catch (Exception e) {
                            if (Logger.LOG)
                                DebugUtils.throwIllegalStateInCaseOfDebug(e);
                        }
                }

                batch[indexInArray] = values;
                indexInArray++;

                // A block is flushed when it is full or the current element is the last one. If
                // the last element was skipped as null or provider 2, this test is never reached
                // for it, so a partial block can remain. The check after the loop sends it.
                if (indexInArray == batch.length || (i + 1) == listOfFriends.length()) {
                    int insertedRows = VelleviaApplication.get().getContentResolver().bulkInsert(Providers.URI_VELLEVIA_FRIENDS, batch);

                    // Rows sent are compared with rows inserted only when they differ. A mismatch
                    // then raises junit's assertion error, which leaves the method before
                    // markResolvedLocalContacts runs.
                    if (indexInArray != insertedRows) {
                        Assert.assertEquals(indexInArray, insertedRows);
                    }
                    countTotalRows += insertedRows;

                    if (Logger.LOG)
                        Logger.Log(DatabaseHandler.class, "insertFriendsIntoDatabase", "bulkInsert rows:" + batch.length + " count inserted rows:" + insertedRows);

                    // Every non-null slot goes back to the pool before the slot is emptied, so the
                    // next block starts from objects in the pool.
                    for (int z = 0; z < batch.length; z++) {
                        ContentValues tmp = batch[z];
                        if (tmp != null)
                            contentValuesPool.freeObject(tmp);
                        batch[z] = null;
                    }
                    indexInArray = 0;

                }
            }
            // Sends the partial block left over when the final elements were skipped.
            if (indexInArray > 0) {
                countTotalRows += VelleviaApplication.get().getContentResolver().bulkInsert(Providers.URI_VELLEVIA_FRIENDS, batch);
            }
            // Runs once, after every block has been written. It rebuilds all is_vellevia flags,
            // not only those for localIdsToMark.
            markResolvedLocalContacts(localIdsToMark);
        } finally {
            if (Logger.LOG)
                Logger.Log(DatabaseHandler.class, "insertFriends", " count:", listOfFriends.length(), " duration:", System.currentTimeMillis() - start);
        }

        return countTotalRows;
    }

    /**
     * Reads every local contact row, in cursor order, into PhoneContact objects. A null cursor or
     * an empty table gives an empty list, and the cursor is closed even if a row fails to parse.
     */
    public static List<PhoneContact> getLocalContactTableAsListOfPhoneContacts() {
        List<PhoneContact> phoneContacts = new ArrayList<PhoneContact>();
        Cursor c = ContactServices.queryLocalContactTable();
        if (c != null)
            try {
                if (c.moveToFirst() && !c.isAfterLast())
                    do {
                        phoneContacts.add(PhoneContact.fromLocalContactTableCursor(c));
                    } while (c.moveToNext() && !c.isAfterLast());
            } finally {
                c.close();
            }
        return phoneContacts;
    }

    /**
     * Inserts the given local contacts in batches.
     *
     * @return number of inserted rows
     */
    public static int insertLocalContacts(int countryCodeAsInteger, TreeSet<PhoneContact> localContacts) {
        int totalInserts = 0;
        final long start = System.currentTimeMillis();
        try {
            if (Logger.LOG)
                Logger.Log(DatabaseHandler.class, "insertLocalContacts");

            final ContentValues[] batch = new ContentValues[PHONE_CONTACT_INSERT_BATCH_SIZE];
            final ContentValuesPool contentValuesPool = new ContentValuesPool(batch.length);
            int indexInArray = 0;
            // The TreeSet is walked in its sort order, so that order, not the order contacts were
            // added, decides which contacts share a block.
            Iterator<PhoneContact> iter = localContacts.iterator();
            while (iter.hasNext()) {
                PhoneContact localContact = iter.next();
                if (localContact == null) {
                    if (Logger.LOG)
                        DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected structure!!");
                    continue;
                }

                ContentValues values = contentValuesPool.newObject();
                storeLocalContact(localContact, countryCodeAsInteger, values);

                batch[indexInArray] = values;
                indexInArray++;

                // The end test uses iter.hasNext(), so the last, short block is sent in the loop.
                // Example: 2500 contacts are sent as blocks of 1000, 1000 and 500.
                if (indexInArray == batch.length || !iter.hasNext()) {
                    int insertedRows = VelleviaApplication.get().getContentResolver().bulkInsert(Providers.URI_LOCAL_CONTACTS, batch);
                    totalInserts += insertedRows;
                    if (Logger.LOG)
                        Logger.Log(DatabaseHandler.class, "insertLocalContacts", "bulkInsert rows:" + batch.length + " count inserted rows:" + insertedRows);

                    for (int z = 0; z < batch.length; z++) {
                        ContentValues tmp = batch[z];
                        if (tmp != null)
                            contentValuesPool.freeObject(tmp);
                        batch[z] = null;
                    }
                    indexInArray = 0;
                }
            }
            // After the inserts, every local contact row, including rows stored earlier, is set to
            // this country code.
            updateInternalCodeForAllLocalContacts(countryCodeAsInteger);
        } finally {
            if (Logger.LOG)
                Logger.Log(DatabaseHandler.class, "insertLocalContacts", " count:", localContacts.size(), " duration:", System.currentTimeMillis() - start);
        }
        return totalInserts;
    }

    /**
     * Marks local contacts which are known as friends, or whose ids are given, as vellevia users.
     */
    public static int markResolvedLocalContacts(Set<Integer> localIdsToMark) {
        // Rebuilds is_vellevia in one transaction. All flags are cleared, then set again where
        // local_id appears in vellevia_users, then set for the given ids. An error in the first
        // two steps rolls everything back. An error while marking the given ids is reported, and
        // the first two steps still commit.
        int updates = 0;
        final long start = System.currentTimeMillis();
        // Uses the singleton's writable database directly rather than the provider, so that all
        // three updates share one transaction.
        SQLiteDatabase db = DatabaseHandler.getInstance(VelleviaApplication.get()).getWritableDatabase();
        db.beginTransaction();
        try {
            {
                StringBuilder sql = new StringBuilder();
                sql.append("UPDATE ");
                sql.append("local_contact");
                sql.append(" SET ");
                sql.append("is_vellevia");
                sql.append(" = ").append(0);
                sql.append(" WHERE ");
                sql.append("is_vellevia");
                sql.append(" != ").append(0);
                // updates adds up rows changed by all three steps, so a contact that is cleared
                // and then set again is counted twice. Example: 5 contacts flagged before, 4 of
                // them still friends, no extra ids: 5 + 4 = 9.
                SQLiteStatement statement = db.compileStatement(sql.toString());
                try {
                    updates = statement.executeUpdateDelete();
                } finally {
                    statement.close();
                }
            }
            {
                StringBuilder sql = new StringBuilder();
                sql.append("UPDATE ");
                sql.append("local_contact");
                sql.append(" SET ");
                sql.append("is_vellevia");
                sql.append(" = ").append(1);
                sql.append(" WHERE ");
                sql.append("local_id");
                sql.append(" in (SELECT ");
                sql.append("distinct a.").append("local_id");
                sql.append(" FROM ");
                sql.append("vellevia_users").append(" a");
                sql.append(")");
                // Every local contact whose local_id appears in vellevia_users is set to 1.
                // insertFriends calls this method after all its blocks are written, so the friends
                // it just stored count here.
                SQLiteStatement statement = db.compileStatement(sql.toString());
                try {
                    updates += statement.executeUpdateDelete();
                } finally {
                    statement.close();
                }
            }
            if (localIdsToMark != null) {
                try {
                    Set<String> batchIds = new HashSet<String>();
                    Iterator<Integer> iter = localIdsToMark.iterator();
                    while (iter.hasNext()) {
                        batchIds.add(String.valueOf(iter.next()));
                        // Ids are bound 200 at a time. Example: 450 ids run as statements with
                        // 200, 200 and 50 placeholders. The Set has already removed duplicate ids.
                        if (batchIds.size() == 200 || !iter.hasNext()) {
                            StringBuilder sql = new StringBuilder();
                            sql.append("UPDATE ");
                            sql.append("local_contact");
                            sql.append(" SET ");
                            sql.append("is_vellevia");
                            sql.append(" = ").append(1);
                            sql.append(" WHERE ");
                            sql.append("local_id");
                            sql.append(" in ").append("(").append(makePlaceholders(batchIds.size()));
                            sql.append(")");
                            SQLiteStatement statement = db.compileStatement(sql.toString());
                            try {
                                statement.bindAllArgsAsStrings(batchIds.toArray(new String[0]));
                                updates += statement.executeUpdateDelete();
                            } finally {
                                statement.close();
                            }
                            batchIds.clear();
                        }
                    }
                } catch (Exception e) {
                    // Any batches of this step that ran before the failure stay in the transaction
                    // and commit along with the first two steps.
                    if (Logger.LOG)
                        DebugUtils.throwIllegalStateInCaseOfDebug(e);
                    else
                        BugHandler.sendException(e);
                }
            }
            // Reached only when nothing above threw out of the try. Otherwise endTransaction rolls
            // back every step.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            if (Logger.LOG)
                Logger.Log(DatabaseHandler.class, "markResolvedLocalContacts", "updated:", updates, " DB TIME:", (System.currentTimeMillis() - start), "ms");
        }
        return updates;
    }

    /**
     * Statistics are recorded only when a row actually changed, that is, when a friend with this
     * id was blocked.
     */
    public static void automaticUnblockUserInDatabase(String friendId) {
        if (updateUserStatusInDatabase(friendId, FIELD_BLOCK, false))
            Statistics.onAutomaticUnblockUser();
    }

    /**
     * Returns true if a friend row was updated.
     */
    public static boolean updateUserStatusInDatabase(String friendId, short field, boolean value) {
        boolean updated = false;
        ContentValues values = new ContentValues();
        String whereClause = "";
        // The extra condition excludes rows that already hold the target value, so a repeated call
        // returns false. Example: blocking a friend whose blocked is already 1 updates 0 rows.
        switch (field) {
            case FIELD_BLOCK: {
                int i = value ? 1 : 0;
                whereClause = " and " + ("blocked" + " <> " + i);
                values.put("blocked", i);
                break;
            }
            case FIELD_MUTE: {
                int i = value ? 1 : 0;
                whereClause = " and " + ("muted" + " <> " + i);
                values.put("muted", i);
                break;
            }
            // An unknown field leaves values empty and whereClause blank. With Logger.LOG on, the
            // method returns false here.
            default:
                if (Logger.LOG) {
                    DebugUtils.throwIllegalStateInCaseOfDebug("Unsupport field!");
                    return updated;
                }
                break;
        }

        // friendId is matched against vellevia_id with LIKE, so a % or _ inside it acts as a
        // wildcard, and several rows can match.
        int result = VelleviaApplication
                .get()
                .getContentResolver()
                .update(Providers.URI_VELLEVIA_FRIENDS, values, "vellevia_id" + " like ? " + whereClause, new String[] { friendId });
        // The broadcast is sent whether or not any row changed.
        BroadcastMessageHelper.sendBroadcastMessageUserConversationsUpdated();
        updated = result > 0 ? true : false;
        return updated;
    }

    /**
     * Reads the same MAX(latest_update) as getLocalContactLatestUpdatedTimestamp, but through the
     * provider rather than a raw query. It returns 0 when no cursor or row comes back, and it does
     * not catch errors.
     */
    public long getMaxLatestUpdate() {

        ContentResolver contentResolver = VelleviaApplication.get().getContentResolver();
        Cursor maxLatestUpdatedCursor = contentResolver.query(Providers.URI_LOCAL_CONTACTS, new String[] { "max(" + "latest_update" + ")" }, null, null, null);
        if (maxLatestUpdatedCursor != null) {
            try {
                if (maxLatestUpdatedCursor.moveToFirst()) {
                    return maxLatestUpdatedCursor.getLong(0);
                }
            } finally {
                if (maxLatestUpdatedCursor != null)
                    maxLatestUpdatedCursor.close();
            }
        }
        return 0;
    }

    /**
     * Returns the newest last_update_convs in milliseconds, or -1 when the query throws or yields
     * no row. Errors are only logged. The sort order has no effect on a single aggregate row.
     */
    public static long getLastUpdateConversationsDatabase() {
        try {
            Cursor cursor = VelleviaApplication.get().getContentResolver()
                    .query(Providers.URI_CONVERSATIONS, new String[] { "MAX(last_update_convs) as last_update_convs" }, null, null,
                            "last_update_convs DESC");
            if (cursor != null)
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getLong(cursor.getColumnIndex("last_update_convs"));
                    }
                } finally {
                    cursor.close();
                }
        } catch (Exception e) {
            if (Logger.LOG)
                Logger.report(DataHandler.class, "getLastUpdateConversationsDatabase", e);
        }
        return -1L;
    }

    /**
     * Fills the caller's ContentValues with one message row and returns that same object. Nothing
     * is written to the database here, because storage happens when the caller passes the values
     * to the provider. With a null threadId nothing is filled and null is returned. The other-user
     * columns go through parseOtherUserAndStoreInValues, which prefers otherUser and falls back to
     * the JSON.
     */
    public static ContentValues insertOrUpdateThreadConversationRow(ContentValues values, boolean isTransientStatus, String messageId, String threadId, ConverrsationRowLight.Type type, short status,
            JSONObject jsonOtherUser, LightContact otherUser, long sentOnInGmt, long previous, boolean incoming, boolean hidden, boolean stale, boolean isNew, boolean isRead,
            boolean hasDialog, String textOrCard, int velleviaId, boolean isPortrait, String relatedTransactionId, String em, String icon, String action, String customerData,
            JSONArray resources) throws JSONException {
        if (threadId == null) {
            DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected call without threadId");
            values = null;
        } else {
            values.put("TRANSIENT_STATUS", isTransientStatus);
            values.put("_id", messageId);
            values.put("conversation_id", threadId);
            values.put("row_type", type.key());
            values.put("status", status);

            parseOtherUserAndStoreInValues(values, jsonOtherUser, otherUser, "other_user_firstname", "other_user_lastname",
                    "other_user_provider", "other_user_id", "local_id");

            values.put("sent_timestamp", sentOnInGmt);
            values.put("previous", previous);
            values.put("is_incoming", incoming);
            values.put("is_hidden", hidden);
            values.put("is_stale", stale);
            values.put("is_new", isNew);
            values.put("is_read", isRead);
            values.put("has_dialog", hasDialog);
            values.put("is_portrait", isPortrait);
            values.put("text_content", textOrCard);
            values.put("vellevia_id", velleviaId);
            values.put("related_transaction_id", relatedTransactionId);
            values.put("em", em);
            values.put("icon", icon);
            values.put("action", action);
            values.put("customer_data", customerData);
            // Resources are kept as their JSON text, and a null array stores SQL NULL.
            values.put("resources", resources == null ? null : resources.toString());
        }
        return values;
    }

    /**
     * Reads unread_counter with a LIKE match on the id and writes it back one lower, never below
     * 0. Example: 3 becomes 2, and 0 stays 0. It does not hold LOCK_CONVERSATION_COUNTER_UPDATE,
     * sends no broadcast, and returns true whenever it returns.
     */
    private static boolean decreaseConversationUnreadCounter(String threadId) {
        int unread = 0;
        Cursor cursor = VelleviaApplication
                .get()
                .getContentResolver()
                .query(Providers.URI_CONVERSATIONS, new String[] { "unread_counter" }, "_id like ?", new String[] { threadId }, null);
        try {
            if (cursor.moveToFirst()) {
                if (cursor.getInt(0) != 0)
                    unread = cursor.getInt(0) - 1;
            }
        } finally {
            cursor.close();
        }

        ContentValues values = new ContentValues();
        values.put("unread_counter", unread);
        VelleviaApplication.get().getContentResolver().update(Providers.URI_CONVERSATIONS, values, "_id like ?", new String[] { threadId });
        return true;
    }

    /**
     * Returns an open cursor over the thread's rows sent strictly before maxTs, newest first.
     * threadId is matched with LIKE.
     */
    public static Cursor getDatabaseSingleConverastionEntries(String threadId, User localUser, String uId, String accesstoken, long maxTs,
            CheckWhetherProcessShouldBeInterrupted checkWhetherProcessShouldBeInterrupted) throws IOException, BusinessException {
        Cursor cursor =
                VelleviaApplication
                        .get()
                        .getContentResolver()
                        .query(Providers.URI_THREAD_CONVERSATION, null, "conversation_id like ? and sent_timestamp < ?",
                                new String[] { threadId, String.valueOf(maxTs) }, "sent_timestamp desc");
        return cursor;
    }

    /**
     * @param threadId
     * @return true if there are some entries for thread id.
     */
    public static boolean hasDatabaseThreadConversationEntries(String threadId) {
        boolean exists = false;
        try {
            // A failure while querying is only logged, and a null cursor or missing row also
            // leaves the result false.
            Cursor cursor = VelleviaApplication
                    .get()
                    .getContentResolver()
                    .query(Providers.URI_THREAD_CONVERSATION, new String[] { "COUNT(*) as _COUNT" }, "conversation_id like ?", new String[] { threadId },
                            null);
            if (cursor != null)
                try {
                    if (cursor.moveToFirst()) {
                        int count = cursor.getInt(0);
                        exists = count > 0;
                    }
                } finally {
                    cursor.close();
                }
        } catch (Exception e) {
            if (Logger.LOG)
                Logger.report(DataHandler.class, "hasDatabaseThreadConversationEntries", e, "threadId:", threadId);
        }
        return exists;
    }

    /**
     * Obtain a list of placeholders (e.g. "?,?,?") for use in prepared statements.
     *
     * @param len
     *            The number of parameters.
     * @throws RuntimeException
     *             if a length of 0 is requested.
     */

    public static String makePlaceholders(final int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No placeholders");
        } else {
            // The capacity len*2-1 is exact. For example, len 3 gives "?,?,?", which is five
            // characters.
            final StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * REPLACE deletes any existing row that conflicts on a unique key, then inserts the new row.
     */
    public static String generateReplaceStmt(final String table, String[] columns) {
        return generateReplaceInsertStmt(true, table, columns);
    }

    /**
     * INSERT OR IGNORE keeps an existing conflicting row and silently skips the new one.
     */
    public static String generateInsertStmt(final String table, String[] columns) {
        return generateReplaceInsertStmt(false, table, columns);
    }

    /**
     * Example: table t with columns a and b gives REPLACE INTO t (a,b) VALUES (?,?). Table and
     * column names are concatenated into the text, not bound, so they must be valid identifiers.
     * An empty column array throws.
     */
    private static String generateReplaceInsertStmt(boolean isReplace, final String table, String[] columns) {
        if (columns.length < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No placeholders");
        } else {
            final StringBuilder result = new StringBuilder();
            if (isReplace)
                result.append("REPLACE");
            else {
                result.append("INSERT OR IGNORE");
            }
            result.append(" INTO ").append(table).append(" (");
            result.append(columns[0]);
            for (int turn = 1; turn < columns.length; turn++) {
                result.append(",").append(columns[turn]);
            }
            result.append(") VALUES (");
            result.append(makePlaceholders(columns.length));
            result.append(")");
            return result.toString();
        }
    }

    /**
     * There is no selection, so every local contact row gets this code.
     */
    public static void updateInternalCodeForAllLocalContacts(int internationPhoneCode) {
        ContentValues values = new ContentValues();
        values.put("country_code", internationPhoneCode);
        VelleviaApplication.get().getContentResolver().update(Providers.URI_LOCAL_CONTACTS, values, null, null);
    }

    public static long getLocalContactLatestUpdatedTimestamp() {
        // Returns the newest latest_update through a raw query on the singleton's readable
        // database. It returns 0 when the query yields no row, and -1 when the cursor is null or
        // the query throws and the handler returns.
        SQLiteDatabase db = DatabaseHandler.getInstance(VelleviaApplication.get()).getReadableDatabase();
        try {
            Cursor c = db.rawQuery(queryLocalContactLatestUpdateTimestamp, null);
            if (c != null)
                try {
                    if (c.moveToFirst()) {
                        return c.getLong(0);
                    }
                    return 0L;
                } finally {
                    c.close();
                }
        } catch (Exception e) {
            if (Logger.LOG)
                DebugUtils.throwIllegalStateInCaseOfDebug(e);
            else
                BugHandler.sendException(e);
        }
        return -1L;
    }

    /**
     * Sets status to 2 only where it differs. The result is true only when the stored status was
     * not already 2.
     */
    public static boolean markMessageAsDelivered(String messageId) {
        if (Logger.LOG)
            Logger.Log(DatabaseHandler.class, "markMessageAsDelivered", messageId);
        ContentValues updatedValues = new ContentValues();

        updatedValues.put("status", (short) 2);
        int updatedRows = VelleviaApplication.get().getContentResolver()
                .update(Providers.URI_THREAD_CONVERSATION, updatedValues, "_id = ? AND status <> ? ",
                        new String[] { messageId, String.valueOf(2) });
        return updatedRows > 0;
    }
    /**
     * The same guarded update as markMessageAsDelivered, with any target status. It returns false
     * when the message already has newStatus or does not exist.
     */
    public static boolean updateStatusForMessage(String messageId, short newStatus) {
        if (Logger.LOG)
            Logger.Log(DatabaseHandler.class, "resetNewForMessage", messageId);
        ContentValues updatedValues = new ContentValues();

        updatedValues.put("status", newStatus);
        int updatedRows = VelleviaApplication.get().getContentResolver()
                .update(Providers.URI_THREAD_CONVERSATION, updatedValues, "_id = ? AND status <> ? ",
                        new String[] { messageId, String.valueOf(newStatus) });
        return updatedRows > 0;
    }


    /**
     * Clears has_dialog on one message. It returns true only when that message had a non-zero
     * value.
     */
    public static boolean resetHasDialogForMessage(String messageId) {
        if (Logger.LOG)
            Logger.Log(DatabaseHandler.class, "resetNewForMessage", messageId);
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("has_dialog", 0);
        int updatedRows = VelleviaApplication.get().getContentResolver()
                .update(Providers.URI_THREAD_CONVERSATION, updatedValues, "_id = ? AND has_dialog <> ? ",
                        new String[] { messageId, String.valueOf(0) });
        return updatedRows > 0;
    }

    /**
     * Clears is_new on one message. It returns true only when the flag was set.
     */
    public static boolean resetNewForMessage(String messageId) {
        if (Logger.LOG)
            Logger.Log(DatabaseHandler.class, "resetNewForMessage", messageId);
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("is_new", 0);
        int updatedRows = VelleviaApplication.get().getContentResolver()
                .update(Providers.URI_THREAD_CONVERSATION, updatedValues, "_id = ? AND is_new <> ? ",
                        new String[] { messageId, String.valueOf(0) });
        return updatedRows > 0;
    }

    /**
     * Sets is_read on one message. It returns true only when the message was not yet marked read.
     */
    public static boolean markMessageRead(String messageId) {
        if (Logger.LOG)
            Logger.Log(DatabaseHandler.class, "markMessageRead", messageId);
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("is_read", 1);
        int updatedRows = VelleviaApplication.get().getContentResolver()
                .update(Providers.URI_THREAD_CONVERSATION, updatedValues, "_id = ? AND is_read <> ? ",
                        new String[] { messageId, String.valueOf(1) });
        return updatedRows > 0;
    }

    /**
     * Hides a single message row. markConversationAsHidden hides a whole conversation in a
     * different table.
     */
    public static boolean hideMessage(String messageId) {
        if (Logger.LOG)
            Logger.Log(DatabaseHandler.class, "hideMessage", messageId);
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("is_hidden", 1);
        int updatedRows = VelleviaApplication.get().getContentResolver()
                .update(Providers.URI_THREAD_CONVERSATION, updatedValues, "_id = ? AND is_hidden <> ? ",
                        new String[] { messageId, String.valueOf(1) });
        return updatedRows > 0;
    }

    /**
     * Deletes the thread's rows (LIKE match) sent strictly before previous. The bound argument is
     * String.valueOf(previous), so a null Long is bound as the text "null".
     */
    public static void deleteConversationRowsOlderThan(String threadId, Long previous) {
        VelleviaApplication
                .get()
                .getContentResolver()
                .delete(Providers.URI_THREAD_CONVERSATION, "conversation_id like ? AND sent_timestamp < ?",
                        new String[] { threadId, String.valueOf(previous) });
    }

    public static int getUnreadCounter(String threadId) {
        // Holding the counter lock makes this read wait until an increment or decrease in progress
        // has written its value. It returns 0 when the thread has no row or the cursor is null.
        synchronized (LOCK_CONVERSATION_COUNTER_UPDATE) {
            if (Logger.LOG)
                Logger.Log(DatabaseHandler.class, "incrementUnreadCounter", threadId);
            int counterUnread = 0;
            Cursor queryCursor = VelleviaApplication
                    .get()
                    .getContentResolver()
                    .query(Providers.URI_CONVERSATIONS, new String[] { "unread_counter", "new_counter" },
                            "_id=? ", new String[] { threadId }, null);
            if (queryCursor != null)
                try {
                    if (queryCursor.getCount() > 0 && queryCursor.moveToFirst()) {
                        counterUnread = CursorUtils.getInt(queryCursor, "unread_counter");
                        CursorUtils.getInt(queryCursor, "new_counter");
                    }
                } finally {
                    queryCursor.close();
                }
            return counterUnread;
        }
    }

    public static boolean incrementUnreadCounter(String threadId) {
        // A read-then-write of unread_counter under LOCK_CONVERSATION_COUNTER_UPDATE, so two
        // callers in this process cannot both read 3 and both write 4. A missing row leaves
        // counterUnread at 0, and the later update then matches nothing and returns false. On
        // success, listeners get the new unread count together with the unchanged new count.
        // Example: 3 becomes 4.
        synchronized (LOCK_CONVERSATION_COUNTER_UPDATE) {
            try {
                if (Logger.LOG)
                    Logger.Log(DatabaseHandler.class, "incrementUnreadCounter", threadId);
                int counterUnread = 0;
                int counterNew = 0;
                Cursor queryCursor = VelleviaApplication
                        .get()
                        .getContentResolver()
                        .query(Providers.URI_CONVERSATIONS, new String[] { "unread_counter", "new_counter" },
                                "_id=? ", new String[] { threadId }, null);
                if (queryCursor != null)
                    try {
                        if (queryCursor.getCount() > 0 && queryCursor.moveToFirst()) {
                            counterUnread = CursorUtils.getInt(queryCursor, "unread_counter");
                            counterNew = CursorUtils.getInt(queryCursor, "new_counter");
                        }
                    } finally {
                        queryCursor.close();
                    }

                // A negative stored counter is left untouched, and the call reports no change.
                if (counterUnread < 0)
                    return false;
                int oldCounterUnred = counterUnread;
                counterUnread++;

                ContentValues values = new ContentValues();
                values.put("unread_counter", counterUnread);
                int updated = VelleviaApplication.get().getContentResolver().update(Providers.URI_CONVERSATIONS, values, "_id=? ", new String[] { threadId });
                boolean changed = updated > 0;
                if (changed) {
                    if (Logger.LOG)
                        Logger.Log(DatabaseHandler.class, "incrementUnreadCounter", threadId, " ", oldCounterUnred, "=>", counterUnread);
                    BroadcastMessageHelper.sendBroadcastMessageThreadCountersChanged(threadId, counterNew, counterUnread);
                }
                return changed;
            } catch (Exception e) {
                // Any exception, cursor errors included, is logged only when Logger.LOG is set and
                // ends in the false below. The lock is released as control leaves the synchronized
                // block.
                if (Logger.LOG) {
                    Logger.report(InternetFetcerJSON.class, "incrementUnreadCounter", e);
                }
            }
        }
        return false;
    }

    public static boolean decreaseUnreadCounter(String threadId) {
        // Mirror of incrementUnreadCounter under the same lock. The counter never goes below 0,
        // because a stored value of 0 or less returns false without writing. Example: 1 becomes 0
        // with a broadcast, and the next call returns false.
        synchronized (LOCK_CONVERSATION_COUNTER_UPDATE) {
            try {
                if (Logger.LOG)
                    Logger.Log(DatabaseHandler.class, "decreaseUnreadCounter", threadId);
                int counterUnread = 0;
                int counterNew = 0;
                Cursor queryCursor = VelleviaApplication
                        .get()
                        .getContentResolver()
                        .query(Providers.URI_CONVERSATIONS, new String[] { "unread_counter", "new_counter" },
                                "_id=? ", new String[] { threadId }, null);
                if (queryCursor != null)
                    try {
                        if (queryCursor.getCount() > 0 && queryCursor.moveToFirst()) {
                            counterUnread = CursorUtils.getInt(queryCursor, "unread_counter");
                            counterNew = CursorUtils.getInt(queryCursor, "new_counter");
                        }
                    } finally {
                        queryCursor.close();
                    }

                int oldCounterUnred = counterUnread;
                if (counterUnread <= 0)
                    return false;
                counterUnread--;

                ContentValues values = new ContentValues();
                values.put("unread_counter", counterUnread);
                int updated = VelleviaApplication.get().getContentResolver().update(Providers.URI_CONVERSATIONS, values, "_id=? ", new String[] { threadId });
                boolean changed = updated > 0;
                if (changed) {
                    if (Logger.LOG)
                        Logger.Log(DatabaseHandler.class, "decreaseUnreadCounter", threadId, " ", oldCounterUnred, "=>", counterUnread);
                    BroadcastMessageHelper.sendBroadcastMessageThreadCountersChanged(threadId, counterNew, counterUnread);
                }
                return changed;
            } catch (Exception e) {
                if (Logger.LOG) {
                    Logger.report(InternetFetcerJSON.class, "decreaseUnreadCounter", e);
                }
            }
        }
        return false;
    }

    public static CursorWithBounds getSingleConversation(String threadId) {

        // Selects the visible rows of one thread: row type other than UNDEFINED, an exact
        // conversation_id match, not hidden, oldest first. The bounds come from separate queries
        // over all rows of the thread, including hidden and undefined ones.
        Cursor cursor = VelleviaApplication
                .get()
                .getContentResolver()
                .query(Providers.URI_THREAD_CONVERSATION, ThreadConversationTable.ALL_FIELDS, "row_type<>" + ConverrsationRowLight.Type.UNDEFINED.key()
                        + " AND conversation_id = ? AND is_hidden=0",
                        new String[] { threadId }, "sent_timestamp asc");

        final long previous;
        // An empty result gives previous Long.MAX_VALUE and maxSentOn 0 without further queries,
        // which also avoids running MIN and MAX over an empty thread.
        if (cursor.getCount() == 0) {
            previous = Long.MAX_VALUE;
        } else {
            previous = getOldestPreviousForThread(threadId);
        }
        final long newestTimestamp = cursor.getCount() == 0 ? 0 : getNewestTimestampForThreadIncludingStale(threadId);

        CursorWithBounds result = new CursorWithBounds(previous, newestTimestamp, cursor);
        return result;
    }

    /**
     * Stores one page of a thread from a server response. All rows of data.conversation share
     * data.previous (Long.MAX_VALUE when absent) and one other user. A row whose parsing throws is
     * skipped: the message "Unexpected VelleviaId 0" is dropped silently and any other failure is
     * reported. The result is bulkInsert's count, or 0 when there is no data or no row.
     */
    public static int saveSingleConversation(String threadId, JSONObject response) {
        int insertedOrUpdatedRows = 0;
        // Fixed at false, so every row stored by this method is marked not stale.
        boolean isStale = false;
        JSONObject jsonObject = response.optJSONObject("data");
        if (jsonObject != null) {
            long previous = jsonObject.optLong("previous", Long.MAX_VALUE);
            LightContact otherUser;
            {
                JSONObject otherUserJson = jsonObject.optJSONObject("otherUser");
                if (otherUserJson != null) {
                    otherUser = new LightContact(otherUserJson);
                    if (otherUser != null) {
                        // When the database knows this contact by provider, id and local id, the
                        // stored version replaces the one parsed from JSON.
                        LightContact tmp = ContactServices.loadLightContactFromDB(otherUser.getProvider(), otherUser.getId(), otherUser.getLocalContactId());
                        if (tmp != null)
                            otherUser = tmp;
                    }
                } else {
                    otherUser = null;
                }
            }
            JSONArray conversations = jsonObject.optJSONArray("conversation");

            if (conversations != null) {
                List<ContentValues> values = new ArrayList<ContentValues>();

                for (int i = 0; i < conversations.length(); i++) {
                    JSONObject conversationRowJson = conversations.optJSONObject(i);
                    if (conversationRowJson != null)
                        try {
                            ContentValues value = new ContentValues();
                            // newPersistentInstance fills value. A null result means the row is
                            // left out of the insert.
                            ConversationRow row = ConversationRow.newPersistentInstance(value, threadId, previous, otherUser, conversationRowJson, isStale);
                            if (row != null)
                                values.add(value);
                        } catch (Exception e) {
                            if (!"Unexpected VelleviaId 0".equals(e.getMessage())) {
                                if (Logger.LOG)
                                    DebugUtils.throwIllegalStateInCaseOfDebug(e);
                                else
                                    BugHandler.sendException(new Exception("Error while parsing threadId:" + threadId, e));
                            }
                        }
                }

                if (!values.isEmpty()) {
                    insertedOrUpdatedRows = VelleviaApplication.get().getContentResolver()
                            .bulkInsert(Providers.URI_THREAD_CONVERSATION, values.toArray(new ContentValues[0]));

                    // decreaseUnreadCounter runs once for each stored row that is both new and
                    // incoming. Example: three such rows lower the counter by 3, stopping at 0,
                    // and each call sends its own counter broadcast.
                    for (ContentValues contentValue : values) {
                        if (contentValue.getAsBoolean("is_new") && contentValue.getAsBoolean("is_incoming"))
                            decreaseUnreadCounter(threadId);
                    }

                    // Listeners of this thread are notified once, after the counters have been
                    // adjusted.
                    BroadcastMessageHelper.sendBroadcastMessageSingleConversationTableUpdated(threadId);
                } else
                    insertedOrUpdatedRows = 0;
            }
        } else {
            // no data
            new LightContact("", "");
        }
        return insertedOrUpdatedRows;
    }

    public static long getNumberOfRowsForThread(String threadId) {
        // Counts all rows of the thread, hidden and stale ones included. An empty or null id
        // returns 0 without a query.
        if (!CommonUtils.isEmptyOrNull(threadId)) {
            Cursor cursor = VelleviaApplication
                    .get()
                    .getContentResolver()
                    .query(Providers.URI_THREAD_CONVERSATION, new String[] { "COUNT(*)" }, "conversation_id=? ", new String[] { threadId }, null);
            if (cursor != null)
                try {
                    if (cursor.moveToFirst())
                        return cursor.getLong(0);
                } finally {
                    cursor.close();
                }
        }
        return 0;
    }

    public static long getOldestPreviousForThread(String threadId) {
        // Lowest previous value among all rows of the thread. On a thread with no rows, MIN still
        // yields one row holding NULL, so the Long.MAX_VALUE fallback is reached only when no
        // cursor or row comes back. getSingleConversation avoids the empty case by checking the
        // row count first.
        Cursor cursor = VelleviaApplication
                .get()
                .getContentResolver()
                .query(Providers.URI_THREAD_CONVERSATION, new String[] { "MIN(previous)" }, "conversation_id=? ",
                        new String[] { threadId }, null);
        if (cursor != null)
            try {
                if (cursor.moveToFirst())
                    return cursor.getLong(0);
            } finally {
                cursor.close();
            }
        return Long.MAX_VALUE;
    }

    /**
     * @param threadId
     * @return newest sent timestamp of the thread, stale rows included
     */
    public static long getNewestTimestampForThreadIncludingStale(String threadId) {
        // Unlike getNewestTimestampForThread, stale rows count here. Both methods fall back to
        // Long.MAX_VALUE when no cursor or row is returned.
        Cursor cursor = VelleviaApplication
                .get()
                .getContentResolver()
                .query(Providers.URI_THREAD_CONVERSATION, new String[] { "MAX(sent_timestamp)" }, "conversation_id=?",
                        new String[] { threadId }, null);
        if (cursor != null)
            try {
                if (cursor.moveToFirst())
                    return cursor.getLong(0);
            } finally {
                cursor.close();
            }

        return Long.MAX_VALUE;
    }

    /**
     * @param threadId
     * @return newest sent timestamp of the thread, stale rows excluded
     */
    public static long getNewestTimestampForThread(String threadId) {
        // The is_stale = 0 filter leaves stale rows out, so a thread whose rows are all stale
        // yields a single NULL aggregate.
        Cursor cursor = VelleviaApplication
                .get()
                .getContentResolver()
                .query(Providers.URI_THREAD_CONVERSATION, new String[] { "MAX(sent_timestamp)" },
                        "conversation_id=? and is_stale = 0", new String[] { threadId }, null);
        if (cursor != null)
            try {
                if (cursor.moveToFirst())
                    return cursor.getLong(0);
            } finally {
                cursor.close();
            }
        return Long.MAX_VALUE;
    }


    /**
     * Records invitations in three steps. First, rows go into the invited contact table through
     * the provider. Then last_invitation_timestamp is set on local_contact for phone and email
     * entries, and on vellevia_users for the rest. Each of the two table updates runs in its own
     * transaction. Only the count from the first step is returned.
     */
    public static int storeSentInvitations(Set<ContactInfo> invitations) {
        SQLiteDatabase db = DatabaseHandler.getInstance(VelleviaApplication.get()).getWritableDatabase();

        // TreeSets drop duplicate ids and give the update batches a sorted order.
        TreeSet<String> localContactsTableIdsToMarkAsInvited = new TreeSet<String>();
        TreeSet<String> velleviaFriendsTableIdsToMarkAsInvited = new TreeSet<String>();
        // Written to local_contact and vellevia_users. The invited table rows get
        // invitationsSentTimestamp, which is taken separately, so the two values can differ
        // slightly.
        final long invitationTimestamp = System.currentTimeMillis();

        int totalInserts = 0;
        final long start = System.currentTimeMillis();
        try {
            {
                if (Logger.LOG)
                    Logger.Log(DatabaseHandler.class, "storeSentInvitations");

                final ContentValues[] batch = new ContentValues[CONTACT_INFO_INSERT_BATCH_SIZE];
                final ContentValuesPool contentValuesPool = new ContentValuesPool(batch.length);
                int indexInArray = 0;
                final long invitationsSentTimestamp = System.currentTimeMillis();
                Iterator<ContactInfo> iter = invitations.iterator();
                while (iter.hasNext()) {
                    ContactInfo contactInfo = iter.next();
                    contactInfo.setLastTimeInvited(invitationsSentTimestamp);
                    if (contactInfo == null) {
                        if (Logger.LOG)
                            DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected structure!!");
                        continue;
                    }

                    // Phone and Email entries belong to the local contact table, and any other
                    // entry to the friends table. Both are keyed by getFriendDBId, while the
                    // invited table row is keyed by getNetworkId.
                    if (Phone.class.isInstance(contactInfo) || Email.class.isInstance(contactInfo))
                        localContactsTableIdsToMarkAsInvited.add(contactInfo.getFriendDBId());
                    else
                        velleviaFriendsTableIdsToMarkAsInvited.add(contactInfo.getFriendDBId());

                    ContentValues values = contentValuesPool.newObject();
                    values.put("_id", contactInfo.getNetworkId());

                    values.put("last_invitation_timestamp", contactInfo.getLastTimeInvited());

                    batch[indexInArray] = values;
                    indexInArray++;

                    // The same block flush as insertLocalContacts: a full block or the last
                    // element.
                    if (indexInArray == batch.length || !iter.hasNext()) {
                        int insertedRows = VelleviaApplication.get().getContentResolver().bulkInsert(Providers.URI_INVITED_CONTACT_INFO, batch);

                        totalInserts += insertedRows;
                        if (Logger.LOG)
                            Logger.Log(DatabaseHandler.class, "storeSentInvitations", "bulkInsert rows:" + batch.length + " count inserted rows:" + insertedRows);

                        for (int z = 0; z < batch.length; z++) {
                            ContentValues tmp = batch[z];
                            if (tmp != null)
                                contentValuesPool.freeObject(tmp);
                            batch[z] = null;
                        }
                        indexInArray = 0;
                    }
                }
                // Runs in its own transaction after all invited rows are inserted. A failure rolls
                // back only these timestamp updates, and the invited rows already stored remain.
                if (!localContactsTableIdsToMarkAsInvited.isEmpty()) {
                    // ids are bound in batches to keep the number of variables per statement low
                    final int LIMIT_VARIABLE_COUNT_ONE_SQL_QUERY = 255;
                    List<String> ids = new ArrayList<String>();
                    db.beginTransaction();
                    try {
                        for (String id : localContactsTableIdsToMarkAsInvited) {
                            ids.add(id);
                            // Example: 600 ids run as statements with 255, 255 and 90 bound ids.
                            // The last group is sent by the check after the loop.
                            if (ids.size() >= LIMIT_VARIABLE_COUNT_ONE_SQL_QUERY) {
                                StringBuilder updateStmt = new StringBuilder();
                                updateStmt.append("UPDATE ").append("local_contact").append(" SET ");
                                // The timestamp goes into the SQL text as a number literal. Only
                                // the ids are bound.
                                updateStmt.append("last_invitation_timestamp").append("=").append(invitationTimestamp);
                                updateStmt.append(" WHERE ");
                                updateStmt.append("_id").append(" in ");
                                updateStmt.append(" (").append(makePlaceholders(ids.size())).append(") ");
                                SQLiteStatement s = db.compileStatement(updateStmt.toString());
                                s.bindAllArgsAsStrings(ids.toArray(new String[0]));
                                s.executeUpdateDelete();
                                s.close();
                                ids.clear();
                            }
                        }
                        if (ids.size() > 0) {
                            StringBuilder updateStmt = new StringBuilder();
                            updateStmt.append("UPDATE ").append("local_contact").append(" SET ");
                            updateStmt.append("last_invitation_timestamp").append("= ").append(invitationTimestamp);
                            updateStmt.append(" WHERE ");
                            updateStmt.append("_id").append(" in ");
                            updateStmt.append(" (").append(makePlaceholders(ids.size())).append(") ");
                            SQLiteStatement s = db.compileStatement(updateStmt.toString());
                            s.bindAllArgsAsStrings(ids.toArray(new String[0]));
                            s.executeUpdateDelete();
                            s.close();
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
                // The same batching for the friends table, run with execSQL and bind arguments
                // instead of a compiled statement. It has its own transaction, separate from the
                // local contact one.
                if (!velleviaFriendsTableIdsToMarkAsInvited.isEmpty()) {
                    // ids are bound in batches to keep the number of variables per statement low
                    final int LIMIT_VARIABLE_COUNT_ONE_SQL_QUERY = 255;
                    List<String> ids = new ArrayList<String>();
                    db.beginTransaction();
                    try {
                        for (String id : velleviaFriendsTableIdsToMarkAsInvited) {
                            ids.add(id);
                            if (ids.size() >= LIMIT_VARIABLE_COUNT_ONE_SQL_QUERY) {
                                StringBuilder updateStmt = new StringBuilder();
                                updateStmt.append("UPDATE ").append("vellevia_users").append(" SET ");
                                updateStmt.append("last_invitation_timestamp").append("=").append(invitationTimestamp);
                                updateStmt.append(" WHERE ");
                                updateStmt.append("_id").append(" in ");
                                updateStmt.append(" (").append(makePlaceholders(ids.size())).append(") ");
                                db.execSQL(updateStmt.toString(), ids.toArray(new String[0]));
                                ids.clear();
                            }
                        }
                        if (ids.size() > 0) {
                            StringBuilder updateStmt = new StringBuilder();
                            updateStmt.append("UPDATE ").append("vellevia_users").append(" SET ");
                            updateStmt.append("last_invitation_timestamp").append("=").append(invitationTimestamp);
                            updateStmt.append(" WHERE ");
                            updateStmt.append("_id").append(" in ");
                            updateStmt.append(" (").append(makePlaceholders(ids.size())).append(") ");
                            db.execSQL(updateStmt.toString(), ids.toArray(new String[0]));
                            ids.clear();
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            }
        } finally {
            if (Logger.LOG)
                Logger.Log(DatabaseHandler.class, "insertLocalContacts", " count:", invitations.size(), " duration:", System.currentTimeMillis() - start);
        }
        return totalInserts;
    }

    /**
     * Implements ObjectsPool's hooks for ContentValues. A new object starts empty, and reset
     * clears every key, so a reused object carries nothing from an earlier row.
     */
    private static final class ContentValuesPool extends ObjectsPool<ContentValues> {

        public ContentValuesPool(int max) {
            super(max);
        }

        @Override
        protected ContentValues newInstance() {
            return new ContentValues();
        }

        @Override
        protected void reset(ContentValues obj) {
            if (obj != null)
                obj.clear();
        }

    }

    public static Conversation loadConversationByThreadId(Context context, String threadId) {
        // Returns the conversation parsed from the first matching row, or null when it is hidden,
        // absent, or the cursor is null.
        Cursor cursor = VelleviaApplication
                .get()
                .getContentResolver()
                .query(Providers.URI_CONVERSATIONS, null, "is_hidden = 0 and _id = ?", new String[] { threadId }, null);
        if (cursor != null)
            try {
                if (cursor.moveToFirst()) {
                    return Conversation.parseRow(VelleviaApplication.get(), cursor, 0);
                }
            } finally {
                cursor.close();
            }
        return null;
    }

    public static int getNewIncomingPinnattasAndComments(Context context) {
        // Sums new_counter over visible conversations whose counter is positive. It returns 0 when
        // no cursor or row comes back.
        Cursor newIncoming = context.getContentResolver().query(Providers.URI_CONVERSATIONS, new String[] { "SUM(new_counter)" },
                "is_hidden = 0 AND new_counter>0", null, null);
        if (newIncoming != null) {
            try {
                if (newIncoming.moveToFirst()) {
                    return newIncoming.getInt(0);
                }
            } finally {
                newIncoming.close();
            }
        }
        return 0;
    }

    /**
     * Address book contacts are matched on local_id. Other contacts are matched on other_user_id,
     * using the vellevia id for vellevia users and the facebook id otherwise. The most recently
     * updated match wins, hidden conversations included.
     */
    public static String findLatestConversationIdByOtherUserIfAny(Context context, LightContact contact) {
        final String conversationId;
        // conversationId is final and assigned exactly once on every path, including the
        // null-cursor branches, so the compiler checks that each case sets it.
        if (contact.isLocalPhoneContact()) {
            String contactId = String.valueOf(contact.getLocalContactId());
            Cursor cursor = context.getContentResolver().query(Providers.URI_CONVERSATIONS, new String[] { "_id" },
                    "local_id = ?", new String[] { contactId }, "last_update_convs DESC");
            if (cursor != null)
                try {
                    if (cursor.moveToFirst()) {
                        String tmp = cursor.getString(0);
                        conversationId = tmp;
                    } else {
                        conversationId = null;
                    }
                } finally {
                    cursor.close();
                }
            else
                conversationId = null;
        } else {
            Cursor cursor = context
                    .getContentResolver()
                    .query(Providers.URI_CONVERSATIONS,
                            new String[] { "_id" },
                            "other_user_id = ?",
                            new String[] { contact.isVellevia() ? contact.getVelleviaId() : contact.getFacebookId() },
                            "last_update_convs DESC");
            if (cursor != null)
                try {
                    if (cursor.moveToFirst()) {
                        String tmp = cursor.getString(0);
                        conversationId = tmp;
                    } else {
                        conversationId = null;
                    }
                } finally {
                    cursor.close();
                }
            else
                conversationId = null;
        }
        return conversationId;
    }

    public static Cursor getUserConversationsFromDatabase(Context context) {
        // Returns an open cursor over visible conversations, newest update first. It is not closed
        // here.
        Cursor cursor = context.getContentResolver()
                .query(Providers.URI_CONVERSATIONS, null, "is_hidden = 0", null, "last_update_convs DESC");
        return cursor;
    }

    public static Long getMaximumLatestUpdateForUserConversations(Context context) {
        Long result = null;
        // Returns the newest last_update_convs plus one. Example: a newest value of 1500000000000
        // returns 1500000000001. The result is null only when no cursor or row comes back.
        Cursor cursorLastUpdate = context.getContentResolver().query(Providers.URI_CONVERSATIONS, new String[] { "MAX(last_update_convs)" }, null, null,
                null);
        if (cursorLastUpdate != null)
            try {
                if (cursorLastUpdate.moveToFirst()) {
                    return cursorLastUpdate.getLong(0) + 1;
                }
            } finally {
                cursorLastUpdate.close();
            }
        return result;
    }

    public static Long getMinPreviousForUserConversations(Context context) {
        // The lowest previous_convs over all conversations, hidden ones included. The result is
        // null when context is null or no value is read.
        Long result = null;
        if (context != null) {
            Cursor cursor = context.getContentResolver().query(Providers.URI_CONVERSATIONS, new String[] { "MIN(previous_convs)" }, null, null, null);
            if (cursor != null)
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
        }
        return result;
    }

    /**
     *
     * @return true if the oldest stored conversation block has previous <code>0</code>, thus
     *         user has all conversations saved in a local database.
     */
    public static boolean checkIfAllConversationsAreStored(Context context) {
        // Only an exact minimum of 0 counts as complete. A null or any other minimum returns
        // false.
        Long minPreviousForUserConversations = DatabaseHandler.getMinPreviousForUserConversations(context);
        if (minPreviousForUserConversations != null && minPreviousForUserConversations.longValue() == 0)
            return true;
        return false;
    }

}
