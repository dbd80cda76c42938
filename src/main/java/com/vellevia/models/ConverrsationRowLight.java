/*
 * Models one message row of a conversation thread, built from server JSON, from a stored database
 * row (parseRow), or as a parent row that wraps a vellevia. The row's Type is worked out from the
 * JSON by the static getType, or decoded from the stored row_type key, and updateDB hands every
 * field back to DatabaseHandler. The mutators hide, resetNew, onPostMarkAsRead, setHasDialogFalse
 * and setStatus change the in-memory field and also persist it under mId, so mId must be set
 * before they are called. parseRow rebuilds the other contact from the cursor and creates a
 * ConversationRow through the protected all-fields constructor.
 */
package com.vellevia.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.ContactServices;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaConstants;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.sqlite.DatabaseHandler;
import com.vellevia.android.utils.CursorUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Light conversation row built from server JSON, from a database cursor (parseRow) or as a parent
 * row for a vellevia. Identity (equals and hashCode) rests only on mId and trnId, so two rows with
 * equal ids stay equal even when their flags or text differ.
 */
public class ConverrsationRowLight implements Serializable,
        Comparable<ConverrsationRowLight> {
    
    /**
     * parseRow reads the row_type column back through decode, so changing a key changes how rows
     * already stored decode.
     */
    public static enum Type {
        
        UNDEFINED(-1),
        
        VELLEVIA(0),
        
        EMOTICON(1),
        
        TEXT_COMMENT(2),
        
        FEEDBACK(3),
        
        FB_COMMENT(4);
        
        final int key;
        
        private Type(int key) {
            this.key = key;
        }
        
        public int key() {
            return key;
        }
        
        /**
         * Unknown keys throw only in debug builds; otherwise they decode to VELLEVIA. The key -1
         * decodes to UNDEFINED, which isHidden always treats as hidden.
         */
        public static Type decode(int key) {
            
            // A linear scan over all constants; a key matches at most one constant, because every
            // key is distinct.
            Type[] values = values();
            for (Type t : values) {
                if (t.key() == key) {
                    return t;
                }
            }
            
            DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected key for type :" + key);
            return VELLEVIA;
        }
    }
    
    /**
     * isDelivered and isSent compare only against STATUS_DELIVERED, so for an outgoing row NEW,
     * PENDING and UNDEFINED all count as sent.
     */
    public static final short STATUS_UNDEFINED = -1;
    
    public static final short STATUS_NEW = 0;
    public static final short STATUS_PENDING = 1;
    public static final short STATUS_DELIVERED = 2;
    
    private static final long serialVersionUID = -523328041381853138L;
    /**
     * The server type strings that getType maps; MSG_QR maps to EMOTICON, not to a type of its
     * own.
     */
    private static final String SERVER_DEFINED_TYPE_FEEDBACK = "MSG_FEEDBACK";
    private static final String SERVER_DEFINED_TYPE_TEXT = "MSG_TEXT";
    private static final String SERVER_DEFINED_TYPE_QR = "MSG_QR";
    private static final String SERVER_DEFINED_TYPE_FB_COMMENT = "MSG_FB_COMMENT";
    
    /**
     * Precedence: any "vellevia" key wins, then the server "type" string, then the content.
     * Without a type, an emoticon beats text, and neither gives UNDEFINED. An unrecognised server
     * type throws in debug builds and becomes TEXT_COMMENT otherwise.
     */
    public static Type getType(JSONObject jsonObject) {
        // The null fallback makes a missing "type" key skip the server-type branch and fall
        // through to the content test.
        String convType = jsonObject.optString("type", null);
        // Any value stored under "vellevia" counts, whatever its kind, because only its presence
        // is tested.
        boolean isVellevia = jsonObject.opt("vellevia") != null;
        // optString returns an empty string for a missing key, so a missing "em" or "text" counts
        // as absent.
        boolean hasEmoticon = !CommonUtils.isEmptyOrNull(jsonObject.optString("em"));
        boolean hasText = !CommonUtils.isEmptyOrNull(jsonObject.optString("text"));
        
        Type type = null;
        
        if (isVellevia) {
            type = Type.VELLEVIA;
        } else if (!CommonUtils.isEmptyOrNull(convType)) {
            if (convType.equals(SERVER_DEFINED_TYPE_FEEDBACK)) {
                type = Type.FEEDBACK;
            } else if (convType.equals(SERVER_DEFINED_TYPE_TEXT)) {
                type = Type.TEXT_COMMENT;
            } else if (convType.equals(SERVER_DEFINED_TYPE_QR)) {
                type = Type.EMOTICON;
            } else if (convType.equals(SERVER_DEFINED_TYPE_FB_COMMENT)) {
                type = Type.FB_COMMENT;
            } else {
                DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected type of ConversationRow!! " + convType);
                type = Type.TEXT_COMMENT;
            }
        } else {
            // Example: {"em":"a","text":"hi"} with no "type" and no "vellevia" gives EMOTICON;
            // {"text":"hi"} gives TEXT_COMMENT; {} gives UNDEFINED.
            type = hasEmoticon ? Type.EMOTICON : hasText ? Type.TEXT_COMMENT : Type.UNDEFINED;
        }
        
        return type;
    }
    
    /**
     * Passed unchanged to updateDB, and read back from the is_stale column by parseRow.
     */
    private final boolean isStale;
    
    private String mId;
    private String threadId;
    private String trnId;
    private short status = STATUS_UNDEFINED;
    private boolean isIncoming;
    /**
     * Set only by the protected constructor; the other constructors and parseRow leave it null.
     */
    private final JSONObject otherUserJSON;
    private final LightContact otherUser;
    private long timestamp;
    private Date sentDate;
    private boolean isNew = false;
    private boolean hasDialog = false;
    /**
     * Starts true, but the JSON constructor overwrites it with optBoolean("read"), which defaults
     * to false.
     */
    private boolean read = true;
    private boolean hide = false;
    private String action = null;
    private LightVellevia vellevia;
    private String text = "";
    private JSONArray resources;
    private String emoticonId;
    /**
     * Long.MAX_VALUE for both parent-row constructors, and stored as the previous column by
     * updateDB.
     */
    private final long previous;
    private String icon;
    /**
     * Taken from "pId" (default -1) in JSON, or from the vellevia_id column in parseRow; updateDB
     * stores the vellevia's id in its place when a vellevia is present.
     */
    private int velleviaCardId;
    private final Type type;
    private String customDataString = "{}";
    private String card = "";
    
    public final String getIcon() {
        return icon;
    }
    
    public final int getVelleviaCardId() {
        return velleviaCardId;
    }
    
    private Type getConvType() {
        return type;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public Type getType() {
        // The fallbacks apply only when the constructor got a null type. If there is no vellevia
        // and no emoticon id, this returns that same null.
        return type != null ? type
                : getVellevia() != null ? Type.VELLEVIA : getEmoticonId() != null ? Type.EMOTICON : getConvType();
    }
    
    public String getMessageId() {
        return mId;
    }
    
    public File getLocalFileForResource(JSONObject resource) throws JSONException {
        
        // getString throws JSONException when "var", "type" or "url" is missing, so all three keys
        // are required.
        String var = resource.getString("var");
        String type = resource.getString("type");
        String file;
        String url = resource.getString("url");
        // A remote URL gives a local file name derived from "var": for var "abc", type "audio"
        // gives "abc.p4m", and a photo gets the TRANSFORMED prefix and the .p4j extension. A
        // non-http URL is used as the path itself.
        if (url.startsWith("http")) {
            if (type.equals("photo")) {
                file = VelleviaConstants.VELLEVIA_PHOTO_TYPE.TRANSFORMED + "_" + var + ".p4j";
            } else if (type.equals("audio")) {
                file = var + ".p4m";
            } else {
                file = var;
            }
        } else {
            file = url;
        }
        
        // A path that already exists as given is returned as is; any other name is resolved by
        // FileStorageManager for this row.
        if (new File(file).exists()) {
            return new File(file);
        } else {
            return FileStorageManager.getFile(this, file);
        }
    }
    
    public String getCustomDataString() {
        return customDataString;
    }
    
    public void setCustomDataString(String customDataString) {
        // The value is percent-decoded before it is stored, and the card is then parsed again, so
        // the card follows each value set here.
        this.customDataString = Uri.decode(customDataString);
        setCard(parseCard());
    }
    
    public String getText() {
        return text;
    }
    
    public String getCard() {
        return card;
    }
    
    public String getAction() {
        return action;
    }
    
    public void setCard(String card) {
        this.card = card;
    }
    
    /**
     * Returns an empty string when customDataString is not valid JSON or has no "card" key; for
     * {"card":"x"} it returns "x".
     */
    private String parseCard() {
        String card = "";
        try {
            JSONObject o = new JSONObject(customDataString);
            if (o.has("card")) {
                card = o.getString("card");
            }
        } catch (JSONException e) {
            card = "";
        }
        return card;
    }
    
    public JSONArray getResources() {
        return resources;
    }
    
    public void setResources(JSONArray res) {
        this.resources = res;
    }
    
    public String getEmoticonId() {
        return emoticonId;
    }
    
    public final LightVellevia getVellevia() {
        return vellevia;
    }
    
    public boolean hasDialog() {
        return hasDialog;
    }
    
    public String getThreadId() {
        return threadId;
    }
    
    public void setHasDialogFalse() {
        // The in-memory flag and the stored row are both cleared, through the message id.
        hasDialog = false;
        DatabaseHandler.resetHasDialogForMessage(mId);
    }
    
    public final boolean isHidden() {
        // Rows whose type is UNDEFINED count as hidden even when the hide flag is false.
        return hide || type == Type.UNDEFINED;
    }
    
    /**
     * fn, hide the current transaction
     */
    public final void hide() {
        hide = true;
        // Persisted through mId; the in-memory flag is set first.
        DatabaseHandler.hideMessage(mId);
    }
    
    /**
     * created only for patching old values of item
     */
    public final void mergeOld(ConverrsationRowLight oldTransaction) {
        
        // The lock is on the ConversationRow class, not on this instance, and only the isNew and
        // read flags are copied; all other fields keep this row's values.
        synchronized (ConversationRow.class) {
            
            isNew = oldTransaction.isNew;
            read = oldTransaction.read;
        }
    }
    
    public final void onPostMarkAsRead() {
        read = true;
        // Marks the row read in memory and in the database.
        DatabaseHandler.markMessageRead(mId);
    }
    
    public final boolean isUnread() {
        return !read;
    }
    
    public final void resetNew() {
        // Clears the new flag in memory and in the database.
        isNew = false;
        DatabaseHandler.resetNewForMessage(mId);
    }
    
    public final boolean isNew() {
        return isNew;
    }
    
    public final boolean isIncoming() {
        return isIncoming;
    }
    
    public final LightContact getOtherUser() {
        return otherUser;
    }
    
    public final boolean isDelivered() {
        // Incoming rows are never reported as delivered or as sent.
        if (isIncoming()) {
            return false;
        }
        
        return status == STATUS_DELIVERED;
    }
    
    public final boolean isSent() {
        if (isIncoming()) {
            return false;
        }
        
        // For an outgoing row exactly one of isSent and isDelivered is true.
        return status != STATUS_DELIVERED;
    }
    
    public final void setStatus(short status) {
        // The field write and the database update happen under this row's lock, so two setStatus
        // calls on the same row are not interleaved.
        synchronized (this) {
            
            this.status = status;
            
            DatabaseHandler.updateStatusForMessage(mId, this.status);
        }
    }
    
    public final String getTransactionId() {
        return trnId;
    }
    
    public Date getSentDate() {
        return sentDate;
    }
    
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, with a null id counting as 0, so equal rows give
        // equal hash codes.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mId == null) ? 0 : mId.hashCode());
        result = prime * result + ((trnId == null) ? 0 : trnId.hashCode());
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The exact class must match, so a ConversationRow never equals a ConverrsationRowLight
        // even when both ids match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ConverrsationRowLight other = (ConverrsationRowLight) obj;
        if (mId == null) {
            if (other.mId != null) {
                return false;
            }
        } else if (!mId.equals(other.mId)) {
            return false;
        }
        if (trnId == null) {
            if (other.trnId != null) {
                return false;
            }
        } else if (!trnId.equals(other.trnId)) {
            return false;
        }
        return true;
    }
    
    @Override
    public final int compareTo(ConverrsationRowLight another) {
        // Rows sort by transaction id first.
        int comp = getTransactionId().compareTo(another.getTransactionId());
        
        if (comp == 0) {
            comp = getSentDate().compareTo(another.getSentDate());
            // Within one transaction the later sent date sorts first, because the date order is
            // negated; for equal dates, a row with a null message id sorts after the other row.
            // Example: same trnId, this sent at 2000 ms and the other at 1000 ms: the date compare
            // gives a positive value, negated to a negative one, so this row comes first.
            comp = comp != 0 ? -comp : getMessageId() == null ? 1 : another.getMessageId() == null ? -1
                    : getMessageId().compareTo(another.getMessageId());
        }
        
        return comp;
    }
    
    /**
     * constructor for JSON parsing of "not the parent" conversation rows
     * 
     * @param objectId
     * @param previous
     * @param otherUser
     * @param json
     * @throws JSONException
     */
    public ConverrsationRowLight(String objectId, long previous, LightContact otherUser,
            JSONObject json, boolean isStale) throws JSONException {
        
        // Server JSON constructor: "timestamp" is required, and every other key has a default.
        if (Logger.LOG) {
            Logger.Log(getClass(), "constructor", json);
        }

        this.isStale = isStale;

        this.previous = previous;

        // The local hide flag is read first and is ORed with the empty-text rule at the end, so a
        // row hidden locally stays hidden.
        hide = json.optBoolean("localHide", false);

        // The objectId argument becomes the thread id.
        threadId = objectId;
        otherUserJSON = null;
        this.otherUser = otherUser;
        
        // Trimmed, so text made only of whitespace counts as empty for the hide rule below.
        text = json.optString("text", "").trim();
        // getInt throws JSONException when "timestamp" is missing; the value is kept in seconds
        // here.
        timestamp = json.getInt("timestamp");
        
        long sentOnTimestamp = timestamp * 1000L;// timestamps attached to
        // JSON are in seconds
        
        sentDate = new Date(sentOnTimestamp);
        // optString gives an empty string, not null, for a missing "trId" or "mId".
        trnId = json.optString("trId");
        mId = json.optString("mId");
        isIncoming = json.optBoolean("isIncoming", false);
        
        // A JSON row without "read" is unread, because optBoolean defaults to false.
        read = json.optBoolean("read");
        
        isNew = json.optBoolean("new");
        hasDialog = json.optBoolean("hasDialog", false);
        // Stays null when "action" is missing.
        action = json.optString("action", null);
        
        // Must come after mId is set, because setStatus also writes the status to the database
        // under mId; a missing "status" becomes STATUS_UNDEFINED (-1).
        setStatus((short) json.optInt("status", STATUS_UNDEFINED));
        
        JSONObject velleviaJSON = json.optJSONObject("vellevia");
        if (velleviaJSON != null) {
            // Built from the nested object; any other kind of value under "vellevia" leaves
            // vellevia null here, although getType still gives VELLEVIA.
            vellevia = new LightVellevia(velleviaJSON);
            // A vellevia id of 0 is rejected outright, not only in debug builds.
            if (vellevia.getId() == 0) {
                throw new IllegalStateException("Unexpected VelleviaId " + vellevia.getId());
            }
        }
        
        // The default customData has no "card" key, so the card becomes an empty string.
        setCustomDataString(json.optString("customData", "{\"data\":[]}"));
        
        // getJSONArray throws when "resources" is present but is not an array.
        if (json.has("resources")) {
            resources = json.getJSONArray("resources");
        } else {
            resources = null;
        }
        
        emoticonId = json.optString("em");
        icon = json.optString("icon", "{\"data\":[]}");
        // -1 when "pId" is missing.
        velleviaCardId = json.optInt("pId", -1);
        
        // Computed from the raw JSON; getType(json) never returns null, so getType() below returns
        // this value.
        type = getType(json);
        
        if (type == Type.FEEDBACK && !CommonUtils.isEmptyOrNull(text)) {
            // Feedback text loses every tilde, e.g. "~great~" becomes "great".
            text = text.replaceAll("~", "");
        }

        // Text and FB comments with empty text are hidden; e.g. "text":"  " trims to an empty
        // string and hides the row.
        hide = hide || ((getType() == Type.TEXT_COMMENT || getType() == Type.FB_COMMENT) && CommonUtils
                .isEmptyOrNull(getText()));
    }
    
    /**
     * constructor for JSON parsing of "the parent" conversation row
     * 
     * @param transactionId
     * @param vellevia
     * @param customData
     * @param resources
     */
    public ConverrsationRowLight(String transactionId, LightVellevia vellevia, String customData,
            JSONArray resources, boolean isStale) {
        // Parent row for a transaction: no mId, threadId, timestamp or sent date is set.
        this.isStale = isStale;

        this.vellevia = vellevia;
        otherUser = null;
        otherUserJSON = null;
        // With mId null, equality and hashing rest on the transaction id alone.
        this.trnId = transactionId;
        
        this.resources = resources;

        // Also sets the card from the decoded customData.
        setCustomDataString(customData);

        previous = Long.MAX_VALUE;

        // Fixed to VELLEVIA, so the empty-text test below can never hide this row.
        type = Type.VELLEVIA;

        hide = hide || ((getType() == Type.TEXT_COMMENT) && CommonUtils.isEmptyOrNull(getText()));
    }
    
    /**
     * Parent row for the current vellevia: no transaction id, message id or timestamps are set, so
     * all such rows have equal identity.
     */
    public ConverrsationRowLight(LightVellevia vellevia, LightContact otherUser, boolean isStale) {
        // parent for current vellevia

        this.isStale = isStale;

        this.vellevia = vellevia;
        this.otherUser = otherUser;
        this.otherUserJSON = null;
        // Played as sent by otherUser, so it is incoming: the card then shows that sender.
        this.isIncoming = otherUser != null;

        // Same previous value as the other parent constructor.
        this.previous = Long.MAX_VALUE;

        this.type = Type.VELLEVIA;

        // The type is VELLEVIA, so hide stays false here.
        hide = hide || ((getType() == Type.TEXT_COMMENT) && CommonUtils.isEmptyOrNull(getText()));
    }
    
    /**
     * Sets every field as given, with no parsing or defaults; parseRow uses this through
     * ConversationRow.
     */
    protected ConverrsationRowLight(String threadId, String trnId, String mId, short status,
            boolean isIncoming, JSONObject otherUserJSON, LightContact otherUser, long timestamp,
            boolean isNew, boolean hasDialog, boolean read, boolean hide, String action, LightVellevia vellevia,
            String textOrCard, String customDataString, JSONArray resources,
            String emoticonId, long previous, String icon,
            int velleviaCardId, Type type, boolean isStale) {

        this.isStale = isStale;

        this.mId = mId;
        this.threadId = threadId;
        this.trnId = trnId;
        this.status = status;
        this.isIncoming = isIncoming;
        this.otherUserJSON = otherUserJSON;
        this.otherUser = otherUser;

        this.timestamp = timestamp;
        // The timestamp is taken as milliseconds here, as passed from the sent_timestamp column.
        sentDate = new Date(timestamp);

        this.isNew = isNew;
        this.hasDialog = hasDialog;
        this.read = read;
        this.hide = hide;
        this.action = action;

        this.vellevia = vellevia;

        // One value fills both text and card; customDataString below is stored without decoding,
        // and the card is not parsed from it.
        text = textOrCard;
        card = textOrCard;

        this.resources = resources;
        this.emoticonId = emoticonId;

        this.previous = previous;
        this.icon = icon;
        this.velleviaCardId = velleviaCardId;
        this.type = type;

        this.customDataString = customDataString;
    }

    public ContentValues updateDB(ContentValues old) throws JSONException {
        // Pending means new, or outgoing and not delivered; e.g. an outgoing row with
        // STATUS_PENDING that is not new is still pending, because isSent is true.
        boolean isPending = isNew() || isSent();
        // Uses getType(), so a null type field falls back to VELLEVIA or EMOTICON when those
        // fields are set.
        Type type = getType();
        // A null sentDate is stored as the current time, and a null text falls back to the card. A
        // vellevia's id replaces velleviaCardId; without a vellevia the row is stored as not
        // portrait.
        return DatabaseHandler.
                insertOrUpdateThreadConversationRow(
                        old, isPending, mId, threadId, type, status, otherUserJSON,
                        otherUser, sentDate == null ? System.currentTimeMillis() : sentDate.getTime(),
                        previous, isIncoming, hide, isStale, isNew, read, hasDialog,
                        text == null ? card : text,
                        vellevia == null ? velleviaCardId : vellevia.getId(),
                        vellevia == null ? false : vellevia.isPortrait(),
                        trnId, emoticonId, icon, action, customDataString, resources);
    }

    public static ConversationRow parseRow(Context ctx, Cursor c, int position) {
        // Locking the cursor keeps the move and all reads for this row together against other
        // users of the same cursor.
        synchronized (c) {
            c.moveToPosition(position);
            String mId = CursorUtils.getString(c, "_id");
            String conversationId = CursorUtils.getString(c, "conversation_id");

            // Unknown stored row types decode to VELLEVIA in release builds.
            Type type = Type.decode(CursorUtils.getInt(c, "row_type"));

            short status = CursorUtils.getShort(c, "status");

            // Boolean columns are stored as integers, and only the value 1 counts as true.
            boolean isStale = CursorUtils.getInt(c, "is_stale") == 1;

            boolean isIncoming = CursorUtils.getInt(c, "is_incoming") == 1;

            boolean isNew = CursorUtils.getInt(c, "is_new") == 1;
            boolean isRead = CursorUtils.getInt(c, "is_read") == 1;
            boolean hasDialog = CursorUtils.getInt(c, "has_dialog") == 1;
            boolean isHidden = CursorUtils.getInt(c, "is_hidden") == 1;
            
            boolean isPortrait = CursorUtils.getInt(c, "is_portrait") == 1;

            String textContent = CursorUtils.getString(c, "text_content");
            String relatedTransactionId/*trnId*/ = CursorUtils.getString(c, "related_transaction_id");
            String emoticonId = CursorUtils.getString(c, "em");
            String icon = CursorUtils.getString(c, "icon");
            String action = CursorUtils.getString(c, "action");

            // Used both as velleviaCardId and as the id of the rebuilt vellevia.
            int velleviaId = CursorUtils.getInt(c, "vellevia_id");
            String customerData = CursorUtils.getString(c, "customer_data");
            String _resources = CursorUtils.getString(c, "resources");
            JSONArray resources = null;
            // A null column gives null resources; unparseable JSON throws in debug builds and
            // otherwise leaves resources null.
            if (_resources == null) {
                resources = null;
            } else {
                try {
                    resources = new JSONArray(_resources);
                } catch (JSONException e) {
                    DebugUtils.throwIllegalStateInCaseOfDebug(e);
                }
            }
            // Passed on as milliseconds for the sent date.
            long sentOnTimestamp = CursorUtils.getLong(c, "sent_timestamp");
            long previous = CursorUtils.getLong(c, "previous");
            
            String otherUserId = CursorUtils.getString(c, "other_user_id");
            int otherUserProviderDB = CursorUtils.getInt(c, "other_user_provider");
            String otherUserProvider;
            // Codes 2 and 3 are told apart by the id's format, with phone as the fallback. Code 1
            // is facebook, and any other code is vellevia.
            switch (otherUserProviderDB) {
                case 2:
                case 3:
                    if (CommonUtils.isValidEmail(otherUserId)) {
                        otherUserProvider = "email";
                    } else if (CommonUtils.isValidPhone(otherUserId)) {
                        otherUserProvider = "phone";
                    } else {
                        otherUserProvider = "phone";
                        if (Logger.LOG) {
                            DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected");
                        }
                    }
                    break;
                case 1:
                    otherUserProvider = "facebook";
                    break;
                default:
                    otherUserProvider = "vellevia";
            }
            
            LightContact user = null;
            
            // The switch always sets a provider, so in practice only a null otherUserId skips the
            // contact lookup.
            if (otherUserId != null && otherUserProvider != null) {
                // load the contact from DB
                user = ContactServices.loadLightContactFromDB(otherUserProvider, otherUserId, -1L);
                if (user == null) {
                    // not found: build a placeholder contact
                    if ("email".equals(otherUserProvider) &&
                            CommonUtils.isValidEmail(otherUserId)) {
                        user = LightContact.newEmail(otherUserId);
                    } else if ("phone".equals(otherUserProvider) &&
                            CommonUtils.isValidPhone(otherUserId)) {
                        user = LightContact.newPhone(otherUserId);
                    } else if ("facebook".equals(otherUserProvider)) {
                        user = LightContact.newFacebook("Unknown", "", otherUserId, true, new Date(0));
                    } else {
                        // vellevia!
                        user = LightContact.newVellevia("Unknown", null, otherUserId, true, new Date(0),
                                new Date(0), -1, 0, false, false, (String) null);
                    }
                    // The stored first and last names replace the placeholder's "Unknown".
                    user.setFirstName(CursorUtils.getString(c, "other_user_firstname"));
                    user.setLastName(CursorUtils.getString(c, "other_user_lastname"));
                    
                }
            }
            
            if (user != null) {
                user.getDefaultNetowrkId();
            }

            if (user == null) {
                // In release builds the row is still built, with a null other user.
                DebugUtils.throwIllegalStateInCaseOfDebug("Invalid other User");
            }

            LightVellevia vellevia = null;
            // Only VELLEVIA rows get a vellevia, rebuilt from just its id and orientation.
            if (type == Type.VELLEVIA) {
                vellevia = LightVellevia.mockVellevia(velleviaId, isPortrait);
            }

            // otherUserJSON is always null for rows read back from the database.
            return new ConversationRow(conversationId, relatedTransactionId, mId, status, isIncoming, null, user,
                    sentOnTimestamp, isNew, hasDialog, isRead, isHidden, action, vellevia, textContent, customerData, resources,
                    emoticonId, previous, icon, velleviaId, type, isStale);
        }
    }
}
