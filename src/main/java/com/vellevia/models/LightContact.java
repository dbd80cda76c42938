/*
 * Models a contact from several sources: the "vellevia" network, Facebook, the device address
 * book, a bare email or phone, or a dynamic entry. It is built from a JSONObject, a streamed
 * JsonReader, a database Cursor row or the static factories. Each path first settles provider, id,
 * default network and local id, then adds emails and phones to a sorted set. While the provider is
 * still empty, the first address added claims both the provider and the id. Identity, ordering,
 * names, initials, colors and profile image URLs are derived from those fields. The nested Filter
 * classes pick contacts for recipient lists, and static helpers turn contacts into JSON text and
 * stream JSON into a JSONObject.
 */
package com.vellevia.models;

import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.util.JsonReader;
import android.util.JsonToken;

import com.vellevia.android.R;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.ContactServices;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaConstants;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.utils.CursorUtils;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable with isDynamic and isSelected marked transient, so both flags come back false after
 * deserialization. Comparable through compareTo, which gives a display order. That order is
 * separate from equals and hashCode, which decide identity.
 */
public class LightContact implements Serializable, Comparable<LightContact> {

    private static final long serialVersionUID = -6258757935161839384L;

    /**
     * Filter codes, matched by decodeFilterForRecipients against each predefined Filter's getCode.
     * FILTER_MODE_BIRTHDAYS holds "birthday" without the trailing s, so incoming codes must use
     * that exact spelling.
     */
    public static final String FILTER_MODE_ALL = "all";

    public static final String FILTER_MODE_VELLEVIA = "vellevia";

    public static final String FILTER_MODE_RECENTLY = "recently";

    public static final String FILTER_MODE_BIRTHDAYS = "birthday";

    private static final String PROFILE_IMAGE_URL_FORMAT_SMALL_VELLEVIA = "%s%s.jpg";

    private static final String PROFILE_IMAGE_URL_FORMAT_LARGE_VELLEVIA = "%s%s.jpg";

    /**
     * The Facebook URL formats take the contact's id as their single argument, filled in by
     * getProfileImageUrl and getProfileImageUrlXLarge.
     */
    private static final String PROFILE_IMAGE_URL_FORMAT_XLARGE_FACEBOOK = "https://graph.facebook.com/%s/picture?type=400&height=400";

    private static final String PROFILE_IMAGE_URL_FORMAT_SMALL_FACEBOOK = "https://graph.facebook.com/%s/picture?type=square";

    private static final String PROFILE_IMAGE_URL_FORMAT_LARGE_FACEBOOK = "https://graph.facebook.com/%s/picture?width=200&height=200";

    /**
     * These key names are shared by the JSONObject constructor, the JsonReader constructor and
     * toJSONObject, so a change here changes what all three read.
     */
    private static final String JSON_KEY_EMAILS = "emails";

    private static final String JSON_KEY_PHONES = "phones";

    /**
     * "contactList" has two roles. As a provider value it marks device address-book contacts. As a
     * key inside the "sn" object its value is added as a phone.
     */
    private static final String JSON_VALUE_CONTACT_LIST = "contactList";

    private static final String JSON_KEY_EMAIL = "email";

    private static final String JSON_KEY_REGISTERED = "registered";

    private static final String JSON_KEY_PHONE = "phone";

    private static final String JSON_KEY_INFO_TEXT = "infoText";

    /**
     * Offset added by mockId to the shared counter. The first call returns 1000001, the next
     * 1000002, and so on.
     */
    private static final int MOCK_BASE = 1000000;

    /**
     * A single SimpleDateFormat shared by the JsonReader constructor and lightContactToJsonObject.
     * Both synchronize on it, because parse and format change its internal state. The pattern ends
     * in a numeric zone offset such as +0200.
     */
    private static final SimpleDateFormat JOIN_DATE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

    public static final String DELETED_USER_ID_PREFIX = "deleted_user";

    // Filters
    public static final Filter FILTER_ALL = new Filter(R.string.v2_filter_name_all, FILTER_MODE_ALL) {
        // Accepts every contact. It is also the filter decodeFilterForRecipients returns when a
        // code matches nothing, since it is element 0 of FILTERS_OTHER.
        @Override
        public boolean accepts(LightContact contact) {
            return true;
        }
    };

    private static final Filter FILTER_VELLEVIA = new Filter(R.string.v2_filter_name_vellevia, FILTER_MODE_VELLEVIA) {
        // Delegates to isVellevia, so the result depends only on the provider string as judged by
        // CommonUtils.isVellevia.
        @Override
        public boolean accepts(LightContact contact) {
            return contact.isVellevia();
        }
    };

    private static final Filter FILTER_RECENTLY_JOINED = new Filter(R.string.v2_filter_name_recently_joined, FILTER_MODE_RECENTLY) {
        {
            // The instance initializer sets the threshold once when the filter is built, so
            // accepts works even before the first beforeFiltering call. THRESHOLD has no field
            // initializer, so nothing later overwrites this value.
            beforeFiltering();
        }

        private long THRESHOLD;

        @Override
        public void beforeFiltering() {
            // Thirty days in milliseconds is 30*24*60*60*1000 = 2,592,000,000. That is more than
            // int can hold, so the long literals keep the product from overflowing. A contact
            // passes when it joined after now minus that span.
            THRESHOLD = System.currentTimeMillis() - 30L * 24L * 60L * 60L * 1000L;
        }

        @Override
        public boolean accepts(LightContact contact) {
            return contact.isRecentlyJoined(THRESHOLD);
        }
    };

    private static final Filter FILTER_BIRTHDAYS = new Filter(R.string.v2_filter_name_birthdays, FILTER_MODE_BIRTHDAYS) {

        // This starts at class-load time. Callers must call beforeFiltering before each pass, or
        // contacts are compared against the day the class was loaded.
        private Date now = new Date(System.currentTimeMillis());

        @Override
        public synchronized void beforeFiltering() {
            // The time is truncated to midnight. isBirthdayToday compares only day of month and
            // month, so neither the year nor the time of day affects which contacts pass.
            now = new Date(System.currentTimeMillis());
            now.setHours(0);
            now.setMinutes(0);
            now.setSeconds(0);
        }

        @Override
        public boolean accepts(LightContact contact) {
            return contact.isBirthdayToday(now);
        }
    };

    /**
     * The order matters: decodeFilterForRecipients falls back to element 0, FILTER_ALL.
     * Arrays.asList returns a fixed-size list, so adding or removing filters here throws.
     */
    public static final List<Filter> FILTERS_OTHER = Arrays.asList(FILTER_ALL, FILTER_VELLEVIA,
            FILTER_RECENTLY_JOINED, FILTER_BIRTHDAYS);

    /**
     * Palette read by getBackgroundColor. Its length, seven, is the modulus that picks an entry,
     * so adding colors changes the color of existing contacts.
     */
    private static final int[] backgroundColors = new int[]{Color.parseColor("#fec708"),
            Color.parseColor("#605ca8"),
            Color.parseColor("#1dccf7"),
            Color.parseColor("#3cb878"),
            Color.parseColor("#f7941d"),
            Color.parseColor("#f26522"),
            Color.parseColor("#db2a2a")};

    private static String user_conversation_id = "0";
    private static String user_conversation_last_udate = "0";

    /**
     * Gives each contact a stable color. Address-book contacts are keyed by their local id, cast
     * from long to int. All others use the hash of their id. Example: a local id of 10 gives
     * abs(10) % 7 = 3, the fourth palette entry.
     */
    public int getBackgroundColor() {
        int uuid;
        if (JSON_VALUE_CONTACT_LIST.equals(provider)) {
            uuid = (int) getLocalContactId();
        } else {
            uuid = getId().hashCode();
        }
        int matchingColor = Math.abs(uuid) % backgroundColors.length;
        return backgroundColors[matchingColor];
    }

    // Local attributes
    private int top = 0;

    /**
     * -1 means no local id. setDefaultNetowrkId and the provider-based constructors replace -1
     * with the hash of the network id. The image URL methods ask the device for a photo only when
     * this value is positive.
     */
    private long localContactId = -1;

    public boolean isDefaultImage() {
        return defaultImage;
    }

    public String getInfoText() {
        return infoText;
    }

    public void setDefaultImage(boolean defaultImage) {
        this.defaultImage = defaultImage;
    }

    /**
     * Set only by newDynamicContact. It selects a separate branch in hashCode and keeps dynamic
     * contacts out of the local-phone shortcut in equals.
     */
    private transient boolean isDynamic = false;

    /**
     * Local selection flag. isSelected also consults VelleviaSharedPreferences, so clearing this
     * flag does not by itself unselect the contact.
     */
    private transient boolean isSelected = false;

    private boolean blocked = false;
    private boolean muted = false;
    private boolean defaultImage = false;

    private String firstName, lastName;
    private String infoText;
    private String provider;
    private String id;
    private String defaultNetwork, defaultNetowrkId;
    private String facebookId;
    private String velleviaId;
    private String velleviaName;
    private String gender;
    private String action;

    /**
     * Conversation fields filled by parseRow from joined conversation columns. The JSONObject
     * constructor sets relatedConversationId from "threadId" through optString, which yields ""
     * rather than null when the key is absent.
     */
    private String relatedConversationId = null;
    private Long relatedConversationLastUpdateTimestamp = null;
    private String relatedConversationStatus = null;

    /**
     * Recomputed from the provider at the end of most constructors: "contactList", "email" or
     * "phone" make it true. newPhone and newEmail also force it true after construction.
     */
    private boolean _isPhoneContact = false;

    /**
     * Null until addPhone or addEmail creates it. As a TreeSet, its order and duplicate removal
     * follow ContactInfo's comparison. getFirstName and getChannels read the entries in that
     * order.
     */
    private TreeSet<ContactInfo> contactInfos;

    private Date dateOfBirth;
    private Date velleviaJoin;

    /**
     * Taken from the row's _id column in parseRow. Each Phone or Email created afterwards receives
     * the dbId current at that moment.
     */
    private String dbId;

    public String getDbId() {
        return dbId;
    }

    public void setDbId(String dbId) {
        this.dbId = dbId;
    }

    public int getTop() {
        return top;
    }

    public long getLocalContactId() {
        return localContactId;
    }

    public void setLocalContactId(long localContactId) {
        this.localContactId = localContactId;
    }

    public boolean isDynamic() {
        return isDynamic;
    }

    /**
     * True when either the local flag or the stored preference selects this contact. compareTo
     * calls this for both contacts it compares.
     */
    public boolean isSelected() {
        return isSelected || VelleviaSharedPreferences.isSelected(this);
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Returns the predefined filter whose code equals filterId. A null or unknown code falls
     * through to FILTER_ALL, because f.getCode().equals(null) is false for each entry.
     */
    public static Filter decodeFilterForRecipients(String filterId) {

        // First try to load a pre defined filter.
        for (Filter f : FILTERS_OTHER) {
            if (f.getCode().equals(filterId)) {
                return f;
            }
        }

        return FILTERS_OTHER.get(0);

    }

    /**
     * Set the default network id of this lightContact. When setting this value
     * the
     * default network of this contact is assumed to be the corresponding to the
     * network id (an id containing '@' is an email, otherwise a phone).
     *
     * @param defaultNetowrkId
     */
    public void setDefaultNetowrkId(String defaultNetowrkId) {
        // Derives defaultNetwork from the current provider, so the provider must already be set.
        // Vellevia wins over Facebook, and any other provider is classed as email if the id
        // contains '@', otherwise as phone.
        this.defaultNetowrkId = defaultNetowrkId;
        // A null id only replaces the stored id. defaultNetwork and localContactId keep their
        // previous values.
        if (defaultNetowrkId != null) {
            if (isVellevia())
                defaultNetwork = "vellevia";
            else if (isFacebook()) {
                defaultNetwork = "facebook";
            } else {
                // Detemine if the id is an email or phone
                defaultNetwork = defaultNetowrkId.contains("@") ? "email" : "phone";
            }

            // Generate a local id if not already configured.
            if (localContactId == -1) {
                // Derives the local id from the string hash, for example "abc".hashCode() = 96354.
                // Hashes can be negative, and the image URL methods skip device photos for
                // non-positive ids.
                localContactId = defaultNetowrkId.hashCode();
            }

        }
    }

    public String getDefaultNetowrkId() {
        return defaultNetowrkId;
    }

    public String getUserConversationId() {
        return relatedConversationId;
    }

    public void setUserConversationId(String userConversationId) {
        this.relatedConversationId = userConversationId;
    }

    public Long getUserConversationLastUpdate() {
        return relatedConversationLastUpdateTimestamp;
    }

    public String getRelatedConversationStatus() {
        return relatedConversationStatus;
    }

    public String getDefaultNetwork() {
        return defaultNetwork;
    }

    public boolean isLocalPhoneContact() {
        return _isPhoneContact;
    }

    /**
     * Reads a contact from a JSONObject in a fixed order: scalar fields, provider, addresses,
     * attributes, "sn", velleviaId, then Facebook fill-in. The provider is settled before
     * addresses are added, so the empty-provider rule in addEmail and addPhone applies only when
     * no provider was given. A JSONException from any getString call is logged and passed to
     * DebugUtils, leaving the fields set so far.
     */
    public LightContact(JSONObject json) {

        try {

            boolean isRegistered = false;
            // The registered flag is used only below, to choose "vellevia" when the JSON names no
            // provider.
            if (json.optBoolean(JSON_KEY_REGISTERED)) {
                isRegistered = true;
            }

            try {
                // optString turns a numeric localId into text, so both "42" and 42 parse to 42.
                // Text that is not a number leaves -1.
                localContactId = Long.parseLong(json.optString("localId", "-1"));
            } catch (Exception e) {
                localContactId = -1;
            }

            defaultImage = json.optBoolean("defaultImage", false);
            this.top = json.optInt("top", 0);
            this.firstName = json.optString("firstName", "");
            this.lastName = json.optString("lastName", "");
            this.infoText = json.optString(JSON_KEY_INFO_TEXT);
            this.relatedConversationId = json.optString("threadId");
            // getString throws when "id" is absent, which jumps to the JSONException handler with
            // only the earlier fields set.
            this.id = json.getString("id");

            // Precedence is "source", then "provider", then "network". Only the first key present
            // is read.
            if (json.has("source"))
                this.provider = json.getString("source");
            else if (json.has("provider"))
                this.provider = json.getString("provider");
            else
                this.provider = json.optString("network");

            // An empty provider becomes "vellevia" for registered contacts. For everyone else it
            // stays "" so that the first email or phone added below can claim it.
            if (CommonUtils.isEmptyOrNull(provider)) {
                if (isRegistered) {
                    this.provider = "vellevia";
                } else {
                    this.provider = "";
                }
            } else {
                // Set default network
                if (!provider.equals(JSON_VALUE_CONTACT_LIST)) {
                    // Non-address-book providers use the provider and id as the default network.
                    // "contactList" contacts get none, so hashCode falls through to its local-id
                    // branch for them.
                    defaultNetwork = provider;
                    defaultNetowrkId = id;
                }
            }
            this.gender = json.optString("gender");
            this.action = json.optString("action");

            JSONArray emailsJSON = json.optJSONArray(JSON_KEY_EMAILS);
            // Each entry must be an object holding an "email" key. Non-object entries are skipped,
            // but an object without the key throws from getString.
            if (emailsJSON != null) {
                for (int i = 0; i < emailsJSON.length(); i++) {
                    JSONObject emailJSON = emailsJSON.optJSONObject(i);
                    if (emailJSON != null) {
                        addEmail(emailJSON.getString(JSON_KEY_EMAIL));
                    }
                }
            }

            JSONArray phonesJSON = json.optJSONArray(JSON_KEY_PHONES);
            if (phonesJSON != null) {
                for (int i = 0; i < phonesJSON.length(); i++) {
                    JSONObject phoneJSON = phonesJSON.optJSONObject(i);
                    if (phoneJSON != null) {
                        addPhone(phoneJSON.getString(JSON_KEY_PHONE));
                    }
                }
            }

            // The single top-level email and phone are added after both arrays. With an empty
            // provider, whichever address comes first in the order emails array, phones array,
            // email, phone becomes the id.
            String email = json.optString(JSON_KEY_EMAIL);
            if (!CommonUtils.isEmptyOrNull(email)) {
                addEmail(email);
            }

            String phone = json.optString(JSON_KEY_PHONE);
            if (!CommonUtils.isEmptyOrNull(phone)) {
                addPhone(phone);
            }


            JSONObject attr = json.optJSONObject("attr");
            if (attr != null) {
                this.blocked = attr.optBoolean("blocked", false);
                this.muted = attr.optBoolean("muted", false);
            }

            // Keys are handled in the order JSONObject iterates them. "email", "phone" and
            // "contactList" add channels. "facebook" turns the contact into a Facebook contact
            // keyed by that value and replaces both id and provider.
            JSONObject socialNetworks = json.optJSONObject("sn");
            if (socialNetworks != null) {
                Iterator<String> keys = socialNetworks.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key != null) {
                        if ("email".equals(key)) {
                            addEmail(socialNetworks.getString(key));
                        } else if ("phone".equals(key)) {
                            addPhone(socialNetworks.getString(key));
                        } else if (JSON_VALUE_CONTACT_LIST.equals(key)) {
                            addPhone(socialNetworks.getString(key));
                        } else if ("facebook".equals(key)) {
                            defaultNetowrkId = socialNetworks.getString(key);
                            defaultNetwork = "facebook";
                            id = defaultNetowrkId;
                            facebookId = id;
                            provider = "facebook";
                        }
                    }
                }
            }

            this.velleviaId = json.optString("velleviaId");
            // A "vellevia" provider with no explicit velleviaId reuses the id, so getVelleviaId
            // and isLocal still work.
            if (CommonUtils.isEmptyOrNull(velleviaId) && isVellevia())
                velleviaId = id;
            // A non-empty velleviaId always forces the provider to "vellevia", which overrides a
            // facebook provider set from "sn" above. The facebook block below then runs only when
            // the contact is still Facebook.
            if (!CommonUtils.isEmptyOrNull(velleviaId)) {
                provider = "vellevia";
            }

            // A Facebook contact not given a Facebook id through "sn" takes its id as the Facebook
            // id and default network id.
            if (CommonUtils.isEmptyOrNull(facebookId) && this.isFacebook()) {
                facebookId = id;
                defaultNetowrkId = id;
                defaultNetwork = "facebook";
                provider = "facebook";
            }

            velleviaName = json.optString("velleviaName");

            String velleviaJoingStr = json.optString("velleviaJoin");
            // The join date is parsed by CommonUtils.parseDate, not by JOIN_DATE_FORMAT, so the
            // accepted text format is whatever that helper allows.
            velleviaJoin = CommonUtils.parseDate(velleviaJoingStr);

            dateOfBirth = CommonUtils.parseDateOfBirth(json);

            // Computed last, because "sn" and velleviaId can still change the provider above. &&
            // binds tighter than ||, so the null check guards only the first test. The other
            // equals calls accept null.
            _isPhoneContact = (provider != null && JSON_VALUE_CONTACT_LIST.equals(provider)
                    || "email".equals(provider) || "phone".equals(provider));

        } catch (JSONException e) {
            // The exception is logged when logging is on, and DebugUtils decides whether to raise
            // it. The partly built contact is still returned to the caller.
            if (Logger.LOG)
                Logger.report(this.getClass(), "constractor", e);

            DebugUtils.throwIllegalStateInCaseOfDebug("Invalid JSON");
        }
    }

    /**
     * Streams one contact object. Unlike the JSONObject path, addresses are collected in pending
     * lists and added only after the provider is settled, so key order in the stream does not
     * decide which address claims the id. Known keys whose value has an unexpected JSON type fall
     * through to the final else and are skipped. An IOException is logged, rethrown to the outer
     * catch and handed to DebugUtils.
     */
    public LightContact(JsonReader reader) {
        try {
            boolean isRegistered = false;
            final List<String> pendingEmails = new ArrayList<String>();
            final List<String> pendingPhones = new ArrayList<String>();
            reader.beginObject();
            try {
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("defaultImage")) {
                        defaultImage = reader.nextBoolean();
                    } else if (name.equals("localId")) {
                        // JsonReader.nextString also returns numeric tokens as text, so localId
                        // may be a string or a number. Anything unparseable leaves -1.
                        try {
                            String _tmpLocalContactId = reader.nextString();
                            localContactId = Long.parseLong(_tmpLocalContactId);
                        } catch (Exception e) {
                            localContactId = -1;
                        }
                    } else if (name.equals("top") && reader.peek() == JsonToken.NUMBER) {
                        top = reader.nextInt();
                    } else if (name.equals(JSON_KEY_REGISTERED)) {
                        // A boolean value sets the registered flag. Any other value is skipped
                        // and leaves the contact unregistered.
                        if (reader.peek() == JsonToken.BOOLEAN) {
                            isRegistered = reader.nextBoolean();
                        } else {
                            reader.skipValue();
                        }
                    } else if (name.equals("firstName") && reader.peek() == JsonToken.STRING) {
                        this.firstName = reader.nextString();
                    } else if (name.equals("lastName") && reader.peek() == JsonToken.STRING) {
                        this.lastName = reader.nextString();
                    } else if (name.equals(JSON_KEY_INFO_TEXT) && reader.peek() == JsonToken.STRING) {
                        this.infoText = reader.nextString();
                    } else if (name.equals("id")) {
                        this.id = reader.nextString();
                    } else if ((name.equals("source") || name.equals("provider") || name.equals("network")) && (reader.peek() == JsonToken.STRING)) {
                        // Any of the three names may set the provider, and a later one in the
                        // stream overwrites an earlier one, unlike the fixed precedence in the
                        // JSONObject constructor.
                        this.provider = reader.nextString();
                        this._isPhoneContact = (this.provider != null && JSON_VALUE_CONTACT_LIST.equals(this.provider) || "email".equals(this.provider) || "phone".equals(this.provider));
                    } else if (name.equals("gender") && reader.peek() == JsonToken.STRING) {
                        this.gender = reader.nextString();
                    } else if (name.equals("action") && reader.peek() == JsonToken.STRING) {
                        this.action = reader.nextString();
                    } else if (name.equals(JSON_KEY_EMAILS)) {
                        // Each array entry is an object. Only its "email" string is kept,
                        // lowercased, and every other key in the entry is skipped. The log line
                        // names the outer key, not the skipped inner key.
                        reader.beginArray();
                        while (reader.hasNext()) {
                            reader.beginObject();
                            while (reader.hasNext()) {
                                if (reader.nextName().equals(JSON_KEY_EMAIL) && (reader.peek() == JsonToken.STRING)) {
                                    pendingEmails.add(reader.nextString().toLowerCase());
                                } else {
                                    if (Logger.LOG)
                                        Logger.Log(this.getClass(), "constructor", "unhandled key:", JSON_KEY_EMAIL, "/", name);
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                        }
                        reader.endArray();
                    } else if (name.equals(JSON_KEY_PHONES)) {
                        // Same shape as the emails array, but phone values are kept unchanged.
                        reader.beginArray();
                        while (reader.hasNext()) {
                            reader.beginObject();
                            while (reader.hasNext()) {
                                if (reader.nextName().equals(JSON_KEY_PHONE) && (reader.peek() == JsonToken.STRING)) {
                                    pendingPhones.add(reader.nextString());
                                } else {
                                    if (Logger.LOG)
                                        Logger.Log(this.getClass(), "constructor", "unhandled key:", JSON_KEY_PHONE, "/", name);
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                        }
                        reader.endArray();
                    } else if (name.equals(JSON_KEY_EMAIL) && (reader.peek() == JsonToken.STRING)) {
                        // A top-level email is queued without lowercasing, unlike entries from the
                        // emails array.
                        pendingEmails.add(reader.nextString());
                    } else if (name.equals(JSON_KEY_PHONE) && (reader.peek() == JsonToken.STRING)) {
                        pendingPhones.add(reader.nextString());
                    } else if (name.equals("velleviaName") && (reader.peek() == JsonToken.STRING)) {
                        this.velleviaName = reader.nextString();
                    } else if (name.equals("velleviaId") && (reader.peek() == JsonToken.STRING)) {
                        this.velleviaId = reader.nextString();
                    } else if (name.equals("velleviaJoin") && (reader.peek() == JsonToken.STRING)) {
                        // An unparseable join date becomes VelleviaConstants.DATE_0 rather than
                        // null. isRecentlyJoined therefore sees a date, and the contact passes
                        // only if that date is after the threshold.
                        final String velleviaJoinRaw = reader.nextString();
                        // SimpleDateFormat keeps mutable parse state, so every use of the shared
                        // JOIN_DATE_FORMAT is synchronized on it. An unparseable value becomes
                        // VelleviaConstants.DATE_0.
                        synchronized (JOIN_DATE_FORMAT) {
                            try {
                                velleviaJoin = JOIN_DATE_FORMAT.parse(velleviaJoinRaw);
                            } catch (ParseException e) {
                                velleviaJoin = VelleviaConstants.DATE_0;
                            }
                        }
                    } else if (name.equals("contactId")) {
                        _isPhoneContact = true;
                        reader.skipValue();
                    } else if (name.equals("dOB") && reader.peek() == JsonToken.STRING) {
                        // Accepts "d-M" and "d-M-yyyy". Example: "25-12" becomes Date(0, 11, 25),
                        // 25 December 1900. "25-12-1990" becomes Date(90, 11, 25). Any other part
                        // count gives null, and an empty string gives null.
                        final String dateOfBirthRaw = reader.nextString();
                        if (CommonUtils.isEmptyOrNull(dateOfBirthRaw)) {
                            dateOfBirth = null;
                        } else {
                            final String[] parts = dateOfBirthRaw.split("-");
                            if (parts.length == 2) {
                                dateOfBirth = new Date(0, Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[0]));
                                dateOfBirth.setHours(0);
                                dateOfBirth.setMinutes(0);
                                dateOfBirth.setSeconds(0);
                            } else if (parts.length == 3) {
                                dateOfBirth = new Date(Integer.parseInt(parts[2]) - 1900, Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[0]));
                                dateOfBirth.setHours(0);
                                dateOfBirth.setMinutes(0);
                                dateOfBirth.setSeconds(0);
                            } else {
                                dateOfBirth = null;
                            }
                        }
                    } else if ("attr".equals(name)) {
                        // Reads every attribute until the object closes. Boolean "muted" and
                        // "blocked" are stored, other booleans are only logged, and values that
                        // are not booleans are skipped.
                        reader.beginObject();
                        boolean value;
                        while (reader.peek() != JsonToken.END_OBJECT) {
                            String attrName = reader.nextName();
                            if (reader.peek() == JsonToken.BOOLEAN) {
                                value = reader.nextBoolean();
                                if ("muted".equals(attrName)) {
                                    muted = value;
                                } else if ("blocked".equals(attrName)) {
                                    blocked = value;
                                } else {
                                    if (Logger.LOG)
                                        Logger.Log(this.getClass(), "constructor", "unhandled key:", name);
                                }
                            } else {
                                reader.skipValue();
                                if (Logger.LOG)
                                    Logger.Log(this.getClass(), "constructor", "unhandled key:", name);
                            }
                        }
                        reader.endObject();
                    } else {
                        if (Logger.LOG)
                            Logger.Log(this.getClass(), "constructor", "unhandled key:", name);
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } catch (IOException ex) {
                if (Logger.LOG)
                    Logger.report(this.getClass(), "constructor", ex);
                throw ex;
            }

            // Same provider resolution as the JSONObject constructor: an empty provider becomes
            // "vellevia" for registered contacts and stays "" otherwise, so a pending address can
            // claim it.
            if (CommonUtils.isEmptyOrNull(this.provider)) {
                if (isRegistered) {
                    this.provider = "vellevia";
                } else {
                    this.provider = "";
                }
            } else {
                // Set default network
                if (!provider.equals(JSON_VALUE_CONTACT_LIST)) {
                    defaultNetwork = provider;
                    defaultNetowrkId = id;
                }

                if (id != null && defaultNetowrkId != null && "vellevia".equals(defaultNetowrkId))
                    velleviaId = id;
            }

            // The queued addresses are added now, emails before phones. With an empty provider,
            // the first queued email, or failing that the first phone, becomes provider and id.
            for (String pendingEmail : pendingEmails) {
                addEmail(pendingEmail);
            }
            for (String pendingPhone : pendingPhones) {
                addPhone(pendingPhone);
            }

            // A registered contact without an explicit velleviaId uses its id as the velleviaId.
            // Any velleviaId then forces the provider to "vellevia".
            if (isRegistered && CommonUtils.isEmptyOrNull(velleviaId)) {
                velleviaId = id;
            }
            if (!CommonUtils.isEmptyOrNull(velleviaId))
                provider = "vellevia";

            // Recomputed last, because the velleviaId rule above may have changed the provider.
            _isPhoneContact = (this.provider != null && JSON_VALUE_CONTACT_LIST.equals(this.provider) || "email".equals(this.provider) || "phone".equals(this.provider));
        } catch (IOException e) {
            if (Logger.LOG)
                Logger.report(this.getClass(), "constractor", e);
            DebugUtils.throwIllegalStateInCaseOfDebug("Invalid JSON");
        }
    }

    /**
     * Sets fields directly and adds no addresses, default network or local id. A null lastName
     * becomes " ", which getFullName trims away. newFacebook, newVellevia and newDynamicContact
     * build on this constructor.
     */
    public LightContact(String firstName, String lastName, String infoText, String provider, String id, String action, String gender, String velleviaName, String velleviaId, Date dateOfBirth, final Date velleviaJoin) {
        this.firstName = firstName;
        this.lastName = (lastName == null ? " " : lastName);
        this.infoText = infoText;
        this.provider = provider;
        this.id = id;

        this.action = action;
        this.gender = gender;
        this.velleviaName = velleviaName;
        this.velleviaId = velleviaId;

        this.dateOfBirth = dateOfBirth;

        this.velleviaJoin = velleviaJoin;

        this._isPhoneContact = (this.provider != null && JSON_VALUE_CONTACT_LIST.equals(this.provider) || "email".equals(this.provider) || "phone".equals(this.provider));
    }

    public LightContact(String provider, String id, String lastName, String firstName, long _localContactId, boolean _blocked, boolean _muted) {
        this.top = 0;

        this.firstName = firstName;
        this.lastName = lastName;
        this.provider = provider;
        this.id = id;

        // Only Vellevia contacts get a velleviaId. contactList contacts get no default network, so
        // their hash falls back to the local-id branch.
        this.velleviaId = CommonUtils.isVellevia(provider) ? id : null;
        // For non-address-book providers the id doubles as the default network id. That makes
        // hashCode use the id-based branch.
        if (!JSON_VALUE_CONTACT_LIST.equals(provider)) {
            defaultNetowrkId = id;
            defaultNetwork = provider;
        }
        this.gender = null;
        this.action = null;
        localContactId = _localContactId;

        blocked = _blocked;
        muted = _muted;

        this._isPhoneContact = (this.provider != null && JSON_VALUE_CONTACT_LIST.equals(this.provider) || "email".equals(this.provider) || "phone".equals(this.provider));
        // Phone or email contacts without a local id get the hash of their network id.
        // "contactList" contacts keep whatever local id was passed, because their default network
        // id stays null.
        if (_isPhoneContact) {
            if (localContactId == -1 && defaultNetowrkId != null) {
                localContactId = defaultNetowrkId.hashCode();
            }
        }
    }

    /**
     * The same as the constructor above, with blocked and muted fixed to false.
     */
    public LightContact(String provider, String id, String lastName, String firstName, long _localContactId) {
        this.top = 0;

        this.firstName = firstName;
        this.lastName = lastName;
        this.provider = provider;
        this.id = id;

        this.velleviaId = CommonUtils.isVellevia(provider) ? id : null;
        if (!JSON_VALUE_CONTACT_LIST.equals(provider)) {
            defaultNetowrkId = id;
            defaultNetwork = provider;
        }
        this.gender = null;
        this.action = null;
        localContactId = _localContactId;

        blocked = false;
        muted = false;

        this._isPhoneContact = (this.provider != null && JSON_VALUE_CONTACT_LIST.equals(this.provider) || "email".equals(this.provider) || "phone".equals(this.provider));
        if (_isPhoneContact) {
            if (localContactId == -1 && defaultNetowrkId != null) {
                localContactId = defaultNetowrkId.hashCode();
            }
        }
    }

    /**
     * Unlike the two constructors above, this one sets the default network even for "contactList",
     * and leaves firstName as "".
     */
    public LightContact(String provider, String id, String lastName) {
        this.top = 0;

        this.firstName = "";
        this.lastName = lastName;
        this.provider = provider;
        this.id = id;

        this.velleviaId = CommonUtils.isVellevia(provider) ? id : null;
        this.defaultNetowrkId = id;
        this.defaultNetwork = provider;
        this.gender = null;
        this.action = null;

        this._isPhoneContact = (this.provider != null && JSON_VALUE_CONTACT_LIST.equals(this.provider) || "email".equals(this.provider) || "phone".equals(this.provider));
        if (_isPhoneContact) {
            if (localContactId == -1 && defaultNetowrkId != null) {
                localContactId = defaultNetowrkId.hashCode();
            }
        }
    }

    /**
     * Minimal constructor used by newPhone, newEmail and the mock factories. The names are null,
     * so getFirstName falls back to the contact's channels or id.
     */
    public LightContact(String provider, String id) {
        this.top = 0;
        this.firstName = null;
        this.lastName = null;
        this.provider = provider;
        this.id = id;

        this.velleviaId = CommonUtils.isVellevia(provider) ? id : null;
        this.defaultNetowrkId = id;
        this.defaultNetwork = provider;
        this.gender = null;
        this.action = null;

        this._isPhoneContact = (this.provider != null && JSON_VALUE_CONTACT_LIST.equals(this.provider) || "email".equals(this.provider) || "phone".equals(this.provider));
        if (_isPhoneContact) {
            if (localContactId == -1 && defaultNetowrkId != null) {
                localContactId = defaultNetowrkId.hashCode();
            }
        }
    }

    /**
     * Normalizes the number with the country code stored in preferences. It returns null for a
     * null input or when normalization yields an empty result. The normalized number is used as
     * id, phone channel and first name.
     */
    public static LightContact newPhone(String phone) {
        if (phone == null)
            return null;
        String countryCode = VelleviaSharedPreferences.getPhoneInternationalCode(VelleviaApplication.get());
        String s = ContactServices.normalizePhoneNumber(countryCode, phone, null);
        if (!CommonUtils.isEmptyOrNull(s)) {
            LightContact contact = new LightContact("phone", s);
            contact.addPhone(s);
            // The counter-based id replaces the hash the constructor assigned. Each contact built
            // here therefore gets a distinct local id above MOCK_BASE.
            contact.setLocalContactId(mockId());
            contact.setFirstName(s);
            contact.setLastName("");
            contact._isPhoneContact = true;
            return contact;
        } else
            return null;
    }

    /**
     * Unlike newPhone, the email is used exactly as given, without normalization or validation.
     */
    public static LightContact newEmail(String email) {
        if (email == null)
            return null;
        LightContact contact = new LightContact("email", email);
        contact.addEmail(email);
        contact.setLocalContactId(mockId());
        contact.setFirstName(email);
        contact.setLastName("");
        contact._isPhoneContact = true;
        return contact;
    }

    /**
     * A local id that is not numeric leaves 0 as the numeric id, and DebugUtils is called only
     * when logging is on. The raw string is still kept as the contact's id.
     */
    public static LightContact newLocalContact(String firstName, String lastName, String localId) {
        long _localId = 0;
        try {
            _localId = Long.parseLong(localId);
        } catch (Exception e) {
            if (Logger.LOG) {
                DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected state! Local Id should be numeric");
            }
        }
        return new LightContact(JSON_VALUE_CONTACT_LIST, localId, lastName, firstName, _localId);
    }

    public static LightContact newFacebook(String firstName, String lastName, String facebookId, boolean isMale, Date dateOfBirth) {
        // Built as a Facebook contact first, so setDefaultNetowrkId labels the network "facebook"
        // and derives a local id from the Facebook id's hash.
        LightContact c = new LightContact(firstName, lastName, null, "facebook", facebookId, null, isMale ? "male" : "female", null, null, dateOfBirth, null);
        c.setDefaultNetowrkId(facebookId);
        return c;
    }

    public static LightContact newVellevia(String firstName, String lastName, String velleviaId, boolean isMale, Date dateOfBirth, final Date velleviaJoin, int localId, int top, boolean blocked, boolean muted, String infoText) {
        // velleviaName is "first last" built with String.format, so null names become the text
        // "null". The given localId then overwrites the hash that setDefaultNetowrkId derived.
        final LightContact contact = new LightContact(firstName, lastName, null, "vellevia", velleviaId, null, isMale ? "male" : "female", String.format("%s %s", firstName, lastName), velleviaId, dateOfBirth, velleviaJoin);
        contact.setDefaultNetowrkId(velleviaId);
        contact.top = top;
        contact.localContactId = localId;
        contact.blocked = blocked;
        contact.muted = muted;
        contact.infoText = infoText;
        return contact;
    }

    public static LightContact newDynamicContact(String firstName, String lastName, String defaultNetworkId, int localId) {
        // The provider is "dynamic", so addEmail and addPhone do not claim the id.
        // setDefaultNetowrkId then classes the id as "email" if it contains '@' and as "phone"
        // otherwise. The channel type is chosen separately by CommonUtils.isValidEmail.
        final LightContact contact = new LightContact(firstName, lastName, null, "dynamic", defaultNetworkId, null, "male", String.format("%s %s", firstName, lastName), null, null, null);
        contact.localContactId = localId;
        contact.isDynamic = true;
        if (CommonUtils.isValidEmail(defaultNetworkId)) {
            contact.addEmail(defaultNetworkId);
            contact.setDefaultNetowrkId(defaultNetworkId);
        } else {
            contact.addPhone(defaultNetworkId);
            contact.setDefaultNetowrkId(defaultNetworkId);
        }
        return contact;
    }

    /**
     * Moves the cursor to position and builds one contact from that row. Names come from
     * "display_name" for address-book rows or from the user name columns otherwise. A provider
     * column routes the row to parseRowParcc. Conversation columns and dbId are applied after the
     * contact is built.
     */
    public static LightContact parseRow(Cursor cursors, int position) {

        try {

            final Cursor cursor = cursors;
            cursor.moveToPosition(position);
            final LightContact contact;

            String firstName;
            String lastName;
            final String _names;
            String relatedConversationId = null;
            Long relatedConversationLastUpdateTimestamp = null;
            String relatedConversationStatus = null;

            if (cursor.getColumnIndex("display_name") > -1) {
                // From local contacts
                _names = CursorUtils.getString(cursor, "display_name");
                // If splitNames returns one part, the whole display name goes into lastName and
                // firstName is "".
                final String[] names = ContactServices.splitNames(_names);
                if (names.length > 1) {
                    firstName = names[0];
                    lastName = names[1];
                } else {
                    firstName = "";
                    lastName = _names;
                }
            } else {
                // From the contacts table
                firstName = CursorUtils.getString(cursor, "user_firstname");
                lastName = CursorUtils.getString(cursor, "user_lastname");
            }

            // Each conversation value is read only when its column is present. Absent columns
            // leave null, which then overwrites any conversation data already on the contact.
            if (cursor.getColumnIndex("conversations_table__id") > 0) {
                relatedConversationId = cursor.getString(cursor.getColumnIndex("conversations_table__id"));
            }
            if (cursor.getColumnIndex("conversations_table_last_update_convs") > 0) {
                relatedConversationLastUpdateTimestamp = cursor.getLong(cursor.getColumnIndex("conversations_table_last_update_convs"));
            }
            if (cursor.getColumnIndex("conversations_table_status") > 0) {
                relatedConversationStatus = CursorUtils.getString(cursor, "conversations_table_status");
            }

            if (cursor.getColumnIndex("provider") > 0) {
                // The contact has a provider column, so it comes from the contacts table
                contact = parseRowParcc(cursor, firstName, lastName);
            } else {
                // The contact has no provider column, so it is a local contact
                long contactId = Long.parseLong(CursorUtils.getString(cursor, "_id"));
                contact = newLocalContact(firstName, lastName, "" + contactId);

            }

            contact.relatedConversationId = relatedConversationId;
            contact.relatedConversationLastUpdateTimestamp = relatedConversationLastUpdateTimestamp;
            contact.relatedConversationStatus = relatedConversationStatus;

            // dbId is set after the factory ran, so it is not passed to the channels the factory
            // already added.
            contact.setDbId(CursorUtils.getString(cursor, "_id"));

            return contact;
        } catch (Exception e) {
            if (Logger.LOG) {
                DebugUtils.throwIllegalStateInCaseOfDebug(e);
            } else {
                BugHandler.sendException(e);
            }
            return null;
        }
    }

    private static LightContact parseRowParcc(Cursor cursor, String firstName, String lastName) {
        final LightContact contact;
        // A gender code of 0 means male. Any other value, including a missing one, gives female. A
        // defaultImage value of 1 suppresses profile image URLs.
        boolean isMale = CursorUtils.getInt(cursor, "userGender") == 0;
        boolean isDefaultImage = 1 == CursorUtils.getInt(cursor, "defaultImage");
        Date dateOfBirth = null;
        try {
            // -1 marks an unknown date of birth, which leaves it null. Read errors are logged and
            // also leave null.
            final long dobInMillis = CursorUtils.getLong(cursor, "dobInMillis");
            if (dobInMillis != -1)
                dateOfBirth = new Date(dobInMillis);
        } catch (Exception e) {
            if (Logger.LOG)
                Logger.report(LightVellevia.class, "parseRow", e);
        }
        final String infoText = cursor.getString(cursor.getColumnIndex("info_text"));
        Date dateOfVelleviaJoin = null;
        try {
            // The join date has no sentinel, so a stored 0 becomes the epoch rather than null.
            dateOfVelleviaJoin = new Date(CursorUtils.getLong(cursor, "vellevia_join"));
        } catch (Exception e) {
            if (Logger.LOG)
                Logger.report(LightVellevia.class, "parseRow", e);
        }
        // The integer provider code selects the factory below. Each branch copies the defaultImage
        // flag afterwards, because the factories do not set it.
        int provider = CursorUtils.getInt(cursor, "provider");
        // Provider codes are 0 Vellevia, 1 Facebook (keyed by _id), 2 local contact and 3 dynamic
        // contact. Any other code returns null.
        switch (provider) {
            case 0: {
                int localId = CursorUtils.getInt(cursor, "local_id");
                int top = CursorUtils.getInt(cursor, "pinnata_top_user");
                boolean blocked = CursorUtils.getInt(cursor, "blocked") == 1;
                boolean muted = CursorUtils.getInt(cursor, "muted") == 1;
                contact = newVellevia(firstName, lastName,
                        CursorUtils.getString(cursor, "vellevia_id"), isMale,
                        dateOfBirth, dateOfVelleviaJoin, localId,
                        top, blocked, muted, infoText);
                contact.setDefaultImage(isDefaultImage);
                break;
            }
            case 1: {
                // Facebook rows take the Facebook id from the row's _id column.
                contact = newFacebook(firstName, lastName, CursorUtils.getString(cursor, "_id"), isMale, dateOfBirth);
                contact.setDefaultImage(isDefaultImage);
                break;
            }
            case 2: {
                int localId = CursorUtils.getInt(cursor, "local_id");
                String defaultNetworkId = CursorUtils.getString(cursor, "defaultNetworkId");
                contact = newLocalContact(firstName, lastName, "" + localId);
                // Address-book rows restore their stored default network id, which
                // setDefaultNetowrkId classes as email or phone.
                contact.setDefaultNetowrkId(defaultNetworkId);
                contact.setDefaultImage(isDefaultImage);
                break;
            }
            case 3: {
                String defaultNetworkId = CursorUtils.getString(cursor, "defaultNetworkId");
                int localId = CursorUtils.getInt(cursor, "local_id");
                contact = newDynamicContact(firstName, lastName, defaultNetworkId, localId);
                contact.setDefaultImage(isDefaultImage);
                break;
            }
            default:
                contact = null;
                if (Logger.LOG)
                    DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected provider: " + provider + " !!");
        }
        return contact;
    }

    /**
     * Takes the uppercased first letters of the first and last names. Example: "john" and "smith"
     * give "JS". With no last name, the second word of the first name is used if splitNames yields
     * two parts. The trim turns "A " into "A" and two blanks into "".
     */
    public String getInitials() {
        char first = ' ';
        char last = ' ';
        if (!CommonUtils.isEmptyOrNull(firstName)) {
            first = Character.toUpperCase(firstName.charAt(0));
        }
        if (!CommonUtils.isEmptyOrNull(lastName)) {
            last = Character.toUpperCase(lastName.charAt(0));
        } else {
            String[] names = ContactServices.splitNames(firstName);
            if (names.length > 1) {
                if (names[1].length() > 0)
                    last = Character.toUpperCase(names[1].charAt(0));
            }
        }
        return String.format("%c%c", first, last).trim();
    }

    public final String getFirstName() {
        // Falls back to the first contact channel in TreeSet order, then to "" for Vellevia
        // contacts or the raw id for others.
        if (!CommonUtils.isEmptyOrNull(firstName)) {
            return firstName;
        } else {
            if (contactInfos != null) {
                final Iterator<ContactInfo> iterator = contactInfos.iterator();
                if (iterator.hasNext()) {
                    final ContactInfo ci = iterator.next();
                    return ci.getNetworkId();
                }
            }
            // Vellevia contacts fall back to "", so their id is never shown as a name. Other
            // contacts show their raw id.
            return isVellevia() ? "" : id;
        }
    }

    public final String getLastName() {
        return lastName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getProvider() {
        return provider;
    }

    public String getVelleviaName() {
        return velleviaName;
    }

    public void setVelleviaId(String velleviaId) {
        this.velleviaId = velleviaId;
    }

    public boolean getBlockedStatus() {
        return blocked;
    }

    public void setBlockedStatus(boolean _blocked) {
        blocked = _blocked;
    }

    public boolean getMutedStatus() {
        return muted;
    }

    public void setMutedStatus(boolean _muted) {
        muted = _muted;
    }

    public boolean isLocal(String localUserVelleviaId) {
        // Requires a non-null velleviaId or id, since getVelleviaId falls back to id.
        return getVelleviaId().equals(localUserVelleviaId);
    }

    public String getFacebookId() {
        // Without an explicit Facebook id, the default network id is returned only when the
        // default network is "facebook". Otherwise the result is null.
        return facebookId == null ? ("facebook".equals(defaultNetwork) ? defaultNetowrkId : null) : facebookId;
    }

    public String getVelleviaId() {
        // Falls back to id, so non-Vellevia contacts also return their id here. merge and isLocal
        // compare these fallback values.
        return velleviaId == null ? id : velleviaId;
    }

    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    public Date getVelleviaJoin() {
        return velleviaJoin;
    }

    public String getGender() {
        return gender;
    }

    public final String getId() {
        return id;
    }

    public static String getVelleviaProfileImageUrl(boolean large, String velleviaId) {
        // The URL is the profile image base URL from StaticTools followed by the id and ".jpg".
        return String.format(PROFILE_IMAGE_URL_FORMAT_SMALL_VELLEVIA, StaticTools.getPlatformInformationBaseUrlProfileImages().get(), velleviaId);
    }

    public final String getProfileImageUrlSmall() {
        return getProfileImageUrl(false);
    }

    public final String getProfileImageUrlLarge() {
        return getProfileImageUrl(true);
    }

    public final String getProfileImageUrlXLarge() {
        // Returns null when the contact is marked as having a default image. Otherwise it tries
        // the Vellevia URL, then the Facebook URL, then the device photo for a positive local id.
        if (isDefaultImage()) {
            return null;
        }

        String toReturn = null;

        if (toReturn == null) {
            if (isVellevia()) {
                toReturn = getVelleviaProfileImageUrl(true, getVelleviaId());
            } else if (isFacebook()) {
                // The Facebook URL is built from getId, not from getFacebookId.
                toReturn = String.format(PROFILE_IMAGE_URL_FORMAT_XLARGE_FACEBOOK,
                        getId());
            } else if (localContactId > 0) {
                // Used only for a positive local id. The device photo URI may be null, in which
                // case the gendered fallback below may apply.
                Uri hiResPhotoUri = ContactServices.getContactPhotoUri(localContactId);
                if (hiResPhotoUri != null) {
                    toReturn = hiResPhotoUri.toString();
                }
            }
        }

        // A bundled gendered placeholder is used only for Vellevia or Facebook contacts that have
        // a gender. Other contacts without a photo get null.
        if (toReturn == null && ((isVellevia() || isFacebook()) && gender != null)) {
            if (isMale()) { // Male Contact
                toReturn = "file:///android_asset/bundled/profile_images/male.jpg";
            } else { // Female Contact
                toReturn = "file:///android_asset/bundled/profile_images/female.jpg";
            }
        }

        return toReturn;
    }

    /**
     * Uses the same source order as getProfileImageUrlXLarge: Vellevia URL, then a Facebook square
     * or 200x200 URL depending on large, then the device photo. It returns null for contacts
     * marked as having a default image.
     */
    private final String getProfileImageUrl(boolean large) {
        if (isDefaultImage()) {
            return null;
        }

        String toReturn = null;

        if (toReturn == null) {
            if (isVellevia()) {
                toReturn = getVelleviaProfileImageUrl(large, getVelleviaId());
            } else if (isFacebook()) {
                toReturn = String.format(large ? PROFILE_IMAGE_URL_FORMAT_LARGE_FACEBOOK
                        : PROFILE_IMAGE_URL_FORMAT_SMALL_FACEBOOK, getId());
            } else if (localContactId > 0) {
                Uri hiResPhotoUri = ContactServices.getContactPhotoUri(localContactId);
                if (hiResPhotoUri != null) {
                    toReturn = hiResPhotoUri.toString();
                }
            }
        }

        // Any non-null gender other than "male" gets the female placeholder, because isMale checks
        // only for "male".
        if (toReturn == null && (isVellevia() || isFacebook())
                && gender != null) {
            if (isMale()) {
                toReturn = "file:///android_asset/bundled/profile_images/male.jpg";
            } else {
                toReturn = "file:///android_asset/bundled/profile_images/female.jpg";
            }
        }

        return toReturn;
    }

    public final boolean isMale() {
        return gender != null && gender.equals("male");
    }

    /**
     * Cached first letter of the full name, computed once by getIndexLetter.
     */
    private String indexLetter;

    public String getIndexLetter() {
        // Computed once under the contact's lock and then reused. A later setFirstName or
        // setLastName does not change it. Example: "anna smith" gives "A", and an empty full name
        // gives "".
        synchronized (this) {
            if (indexLetter == null) {
                indexLetter = (getFullName().length() == 0) ? "" : String
                        .valueOf(Character.toUpperCase(getFullName().charAt(0)));
            }
        }
        return indexLetter;
    }

    public String getFullName() {
        // Uses the raw name fields, not getFirstName's fallback. Two null names give "" after the
        // trim.
        return String.format("%s %s", firstName == null ? "" : firstName, lastName == null ? "" : lastName).trim();
    }

    public String getEventDescription() {
        return "";
    }

    public String getDisplayName() {
        return getFullName();
    }

    /**
     * Facebook Profile Methods
     */
    public boolean isFacebook() {
        return CommonUtils.isFacebook(getProvider());
    }

    /**
     * Contact Profile Methods
     */
    public boolean isVellevia() {
        return CommonUtils.isVellevia(getProvider());
    }

    public boolean hasMultipleChannels() {
        // True only with at least two distinct entries in the channel set.
        return this.contactInfos != null && this.contactInfos.size() > 1;
    }

    public Set<String> getEmails() {
        // Returns a new sorted set of the email network ids, so changing it does not change the
        // contact. With no channels the result is the immutable empty set.
        if (this.contactInfos == null || this.contactInfos.isEmpty()) {
            return Collections.emptySet();
        } else {
            final TreeSet<String> emails = new TreeSet<String>();
            for (final ContactInfo ci : contactInfos) {
                if (Email.class.isInstance(ci)) {
                    emails.add(ci.getNetworkId());
                }
            }
            return emails;
        }
    }

    public boolean hasEmails() {
        // Stops at the first Email entry. False when there are no channels.
        if (this.contactInfos == null || this.contactInfos.isEmpty()) {
            return false;
        } else {
            for (final ContactInfo ci : contactInfos) {
                if (Email.class.isInstance(ci)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setContactInfos(TreeSet<ContactInfo> contactInfos) {
        this.contactInfos = contactInfos;
    }

    public void addPhone(final String phone) {
        // Adds a phone to the lazily created set, where duplicates are dropped by the TreeSet. If
        // no provider is set yet, the contact becomes a "phone" contact with this number as its
        // id.
        if (this.contactInfos == null)
            this.contactInfos = new TreeSet<ContactInfo>();
        Phone ci = new Phone(phone, 12, 0, dbId);
        this.contactInfos.add(ci);
        if (CommonUtils.isEmptyOrNull(this.provider)) {
            this.provider = "phone";
            this.id = phone;
        }
    }

    public void addEmail(final String email) {
        // The same as addPhone, for email. In both methods, only the first address added to a
        // provider-less contact changes provider and id.
        if (this.contactInfos == null)
            this.contactInfos = new TreeSet<ContactInfo>();
        Email ci = new Email(email, 3, 0, dbId);
        this.contactInfos.add(ci);
        if (CommonUtils.isEmptyOrNull(this.provider)) {
            this.provider = "email";
            this.id = email;
        }
    }

    public boolean hasPhones() {
        if (this.contactInfos == null || this.contactInfos.isEmpty()) {
            return false;
        } else {
            for (final ContactInfo ci : contactInfos) {
                if (Phone.class.isInstance(ci)) {
                    return true;
                }
            }
        }
        return false;
    }

    public Set<String> getPhones() {
        // Like getEmails, this returns a new sorted copy, or the immutable empty set when there
        // are no channels.
        if (this.contactInfos == null || this.contactInfos.isEmpty()) {
            return Collections.emptySet();
        } else {
            final TreeSet<String> phones = new TreeSet<String>();
            for (final ContactInfo ci : contactInfos) {
                if (Phone.class.isInstance(ci)) {
                    phones.add(ci.getNetworkId());
                }
            }
            return phones;
        }
    }

    public String[] getChannels() {
        // Lists every channel's network id in the TreeSet's order, or an empty array when no
        // channel was ever added.
        final String[] channels;
        if (this.contactInfos == null) {
            channels = new String[0];
        } else {
            final ContactInfo[] cis = this.contactInfos
                    .toArray(new ContactInfo[0]);
            channels = new String[cis.length];
            for (int i = 0; i < cis.length; i++) {
                channels[i] = cis[i].getNetworkId();
            }
        }
        return channels;
    }

    protected boolean isPhoneContact() {
        return CommonUtils.isPhone(getProvider());
    }

    protected boolean isEmailContact() {
        return getProvider().equals("email");
    }

    public boolean isBirthdayToday(final Date now) {
        // Matches on day of month and month only, so the birth year does not matter. Example: born
        // 25 December 1900 and now 25 December of any year gives true. A null date of birth gives
        // false.
        boolean result = false;
        if (getDateOfBirth() != null) {
            final Date _dateOfBirth = getDateOfBirth();
            if (_dateOfBirth.getDate() == now.getDate()) {
                if (_dateOfBirth.getMonth() == now.getMonth()) {
                    result = true;
                }
            }
        }
        return result;
    }

    public boolean isRecentlyJoined(final long threshold) {
        // The join must be strictly after threshold. A null join date never passes.
        return velleviaJoin != null && (velleviaJoin.getTime() > threshold);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        if (getDefaultNetowrkId() != null && getDefaultNetwork().length() > 0) {
            result = prime + getDefaultNetowrkId().hashCode();
        } else if (isDynamic) {
            result = prime * result + defaultNetwork.hashCode();
            result = prime * result + defaultNetowrkId.hashCode();
            result = prime * result + "dynamic".hashCode();
        } else if (isLocalPhoneContact() && localContactId != -1) {
            result = prime * result + (int) localContactId;
            result = prime * result + JSON_VALUE_CONTACT_LIST.hashCode();
        } else {
            result = prime * result + ((id == null) ? 0 : id.hashCode());
            result = prime * result
                    + ((provider == null) ? 0 : provider.hashCode());
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj == null) {
            result = false;
        } else if (this.hashCode() != obj.hashCode()) {
            result = false;
        } else {
            final LightContact other = (LightContact) obj;
            final boolean isProviderEmpty = CommonUtils.isEmptyOrNull(provider);
            final boolean isOtherProviderEmpty = CommonUtils.isEmptyOrNull(other.provider);
            final boolean isIdEmpty = CommonUtils.isEmptyOrNull(id);
            final boolean isOtherIdEmpty = CommonUtils.isEmptyOrNull(other.id);

            if (isLocalPhoneContact() && other.isLocalPhoneContact() && !isDynamic && !other.isDynamic) {
                result = true;
            } else if ((!isOtherIdEmpty) && (!isIdEmpty)) {
                if (id.equals(other.id)) {
                    if ((!isProviderEmpty) && (!isOtherProviderEmpty)) {
                        if (provider.equals(other.provider)) {
                            result = true;
                        } else {
                            result = false;
                        }
                    } else if (isProviderEmpty && isOtherProviderEmpty) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public int compareTo(LightContact another) {

        // Selected contacts sort before unselected ones. After that come top, then Vellevia
        // contacts before others, then last name, first name and id, all compared
        // case-insensitively.
        final boolean aSelected = isSelected();
        // isSelected also consults VelleviaSharedPreferences, so the ordering can change when the
        // stored selection changes, even though the contact itself does not.
        final boolean bSelected = another.isSelected();

        int comp;
        if (aSelected && !bSelected) {
            comp = -1;
        } else if (!aSelected && bSelected) {
            comp = 1;
        } else {
            // Higher top sorts first. Example: this.top 5 and another.top 2 give 2 - 5 = -3, which
            // places this contact first.
            comp = another.top - top;
            if (comp == 0) {
                if (isVellevia() && !another.isVellevia()) {
                    comp = -1;
                } else if (!isVellevia() && another.isVellevia()) {
                    comp = 1;
                } else {
                    // The name comparison uses CommonUtils.compareIngoreCase. The first name uses
                    // getFirstName's fallback, so nameless contacts sort by channel or id.
                    comp = CommonUtils.compareIngoreCase(getLastName(),
                            another.getLastName());
                    if (comp == 0) {
                        comp = CommonUtils.compareIngoreCase(getFirstName(),
                                another.getFirstName());
                        if (comp == 0) {
                            comp = CommonUtils.compareIngoreCase(id,
                                    another.id);
                        }
                    }
                }
            }
        }

        return comp;

    }

    /**
     * Copies phones/emails to the current {@link LightContact} from the
     * previousContact. The method does nothing if
     * previousContact.getVelleviaId() is different than this.getVelleviaId().
     *
     * @param previousContact the contact to copy phones/emails from.
     */
    public void merge(LightContact previousContact) {
        // The merge happens only when both vellevia ids, each falling back to its contact's id,
        // are non-null and equal. Phones and emails are then added into this contact's set.
        if (getVelleviaId() == null || previousContact.getVelleviaId() == null
                || !getVelleviaId().equals(previousContact.getVelleviaId()))
            return;

        // The previous contact is left unchanged. Duplicate addresses are dropped by the set, and
        // a provider-less contact can have its provider and id claimed by the first copied phone.
        for (String phone : previousContact.getPhones()) {
            addPhone(phone);
        }

        for (String email : previousContact.getEmails()) {
            addEmail(email);
        }
    }

    @Override
    public String toString() {
        final StringBuilder toString = new StringBuilder();
        // Uses getFirstName's fallback, so a nameless contact prints a channel or its id in place
        // of the name.
        toString.append(this.getFirstName()).append(" ")
                .append(this.getLastName()).append(" (")
                .append(this.getProvider()).append(" - ")
                .append(this.getId()).append(") ");
        if (this.contactInfos != null) {
            toString.append("contactInfos: [");
            for (final ContactInfo ci : contactInfos) {
                toString.append(ci).append(",");
            }
            toString.append("]");
        }
        return toString.toString();
    }

    /**
     * One counter shared by mockId and every mock factory, so values increase across all of them
     * within a process.
     */
    private static final AtomicInteger mock = new AtomicInteger();

    private static int mockId() {
        // Each call returns a new value above MOCK_BASE: 1000001 first, then 1000002.
        return MOCK_BASE + mock.incrementAndGet();
    }

    public static LightContact mock() {
        // The counter is appended to each mock id, so mock contacts made in one process do not
        // share ids.
        final LightContact contact = new LightContact("phone", "+301234567" + mock.incrementAndGet());
        contact.setFirstName("Mock User");
        return contact;
    }

    public static LightContact mockEmail() {
        final LightContact contact = new LightContact("email", "mock.user@mail.example" + mock.incrementAndGet());
        contact.setFirstName("Mock Email");
        return contact;
    }

    public static LightContact mockFacebook() {
        final LightContact contact = new LightContact("facebook", "1234567890" + mock.incrementAndGet());
        contact.setFirstName("Mock");
        return contact;
    }

    public static LightContact mockDeletedUser() {
        // Built as an "email" contact whose id starts with DELETED_USER_ID_PREFIX followed by the
        // counter.
        final LightContact contact = new LightContact("email", DELETED_USER_ID_PREFIX + mock.incrementAndGet());
        contact.setFirstName("Deleted User");
        return contact;
    }

    /*
     * This method creates a new json object that contains selected keys from
     * the original light contact.
     */
    public static String lightContactToJsonObject(LightContact contact) {
        // Stays null when a JSONException occurs, so callers receive null rather than partial
        // JSON.
        String contactJsonObject = null;

        JSONObject jsonObject = new JSONObject();

        try {

            // getFirstName applies its fallback, so the output can contain a channel or the id in
            // place of a missing name, and a Vellevia contact's id stands in for a missing
            // velleviaId. org.json drops keys whose value is null.
            jsonObject.put("firstName", contact.getFirstName());
            jsonObject.put("lastName", contact.getLastName());
            jsonObject.put("provider", contact.getProvider());
            jsonObject.put(JSON_KEY_INFO_TEXT, contact.infoText);
            jsonObject.put("id", contact.getId());
            jsonObject.put("action", contact.action);
            jsonObject.put("gender", contact.getGender());
            jsonObject.put("velleviaName", contact.getVelleviaName());
            jsonObject.put("velleviaId", contact.isVellevia() ? contact.getVelleviaId() : contact.velleviaId);

            // The year is left out when the date of birth has no year
            if (contact.getDateOfBirth() != null) {
                // Date year 0 is 1900, the year the "dOB" parser assigns to "d-M" input. Such
                // dates are written without a year, so "25-12" written here reads back the same
                // way.
                if (contact.getDateOfBirth().getYear() == 0) {
                    String formattedDate = new SimpleDateFormat("d-M", VelleviaConstants.getLocale()).format(contact.getDateOfBirth());
                    jsonObject.put(VelleviaConstants.JSON_KEY_DATE_OF_BIRTH[0], formattedDate);
                } else {
                    String formattedDate = new SimpleDateFormat("d-M-yyyy", VelleviaConstants.getLocale()).format(contact.getDateOfBirth());
                    jsonObject.put(VelleviaConstants.JSON_KEY_DATE_OF_BIRTH[0], formattedDate);
                }
            }

            if (contact.getVelleviaJoin() != null) {
                // Writes the join date in the shared ISO-style pattern, under the same lock the
                // JsonReader constructor uses for parsing.
                synchronized (JOIN_DATE_FORMAT) {
                    jsonObject.put("velleviaJoin", JOIN_DATE_FORMAT.format(contact.getVelleviaJoin()));
                }
            }

            contactJsonObject = jsonObject.toString();

        } catch (JSONException e) {
            if (Logger.LOG) {
                DebugUtils.throwIllegalStateInCaseOfDebug(e);
            }
            BugHandler.sendException(e);
        }

        return contactJsonObject;
    }

    /**
     * Copies one streamed contact object into a JSONObject. "source", "provider" and "network" are
     * all stored under "provider". Email and phone arrays become arrays of plain strings, with
     * emails lowercased. Unknown keys are skipped. An IOException is logged and passed to
     * DebugUtils, and whatever was copied so far is returned.
     */
    public static JSONObject toJSONObject(JsonReader reader) {
        JSONObject toReturn = new JSONObject();
        try {
            reader.beginObject();
            try {
                while (reader.hasNext()) {
                    try {
                        String name = reader.nextName();
                        if (name.equals("localId")) {
                            // The localId is stored as text, because nextString also turns numbers
                            // into strings.
                            toReturn.putOpt("localId", reader.nextString());
                        } else if (name.equals("top") && reader.peek() == JsonToken.NUMBER) {
                            toReturn.putOpt("top", reader.nextInt());
                        } else if (name.equals(JSON_KEY_REGISTERED) && reader.peek() == JsonToken.BOOLEAN) {
                            toReturn.putOpt(JSON_KEY_REGISTERED, reader.nextBoolean());
                        } else if (name.equals("firstName") && reader.peek() == JsonToken.STRING) {
                            toReturn.putOpt("firstName", reader.nextString());
                        } else if (name.equals("lastName") && reader.peek() == JsonToken.STRING) {
                            toReturn.putOpt("lastName", reader.nextString());
                        } else if (name.equals(JSON_KEY_INFO_TEXT) && reader.peek() == JsonToken.STRING) {
                            toReturn.putOpt(JSON_KEY_INFO_TEXT, reader.nextString());
                        } else if (name.equals("id")) {
                            toReturn.putOpt("id", reader.nextString());
                        } else if ((name.equals("source") || name.equals("provider") || name.equals("network")) && (reader.peek() == JsonToken.STRING)) {
                            String value = reader.nextString();
                            toReturn.putOpt("provider", value);
                        } else if (name.equals("gender") && reader.peek() == JsonToken.STRING) {
                            toReturn.putOpt("gender", reader.nextString());
                        } else if (name.equals("action") && reader.peek() == JsonToken.STRING) {
                            toReturn.putOpt("action", reader.nextString());
                        } else if (name.equals(JSON_KEY_EMAILS)) {
                            JSONArray __emails = new JSONArray();
                            reader.beginArray();
                            while (reader.hasNext()) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    if (reader.nextName().equals(JSON_KEY_EMAIL) && (reader.peek() == JsonToken.STRING)) {
                                        __emails.put(reader.nextString().toLowerCase());
                                    } else {
                                        if (Logger.LOG)
                                            Logger.Log(LightContact.class, "toJSONObject", "unhandled key:", JSON_KEY_EMAIL, "/", name);
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                            }
                            toReturn.putOpt(JSON_KEY_EMAILS, __emails);
                            reader.endArray();
                        } else if (name.equals(JSON_KEY_PHONES)) {
                            JSONArray __phones = new JSONArray();
                            reader.beginArray();
                            while (reader.hasNext()) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    if (reader.nextName().equals(JSON_KEY_PHONE) && (reader.peek() == JsonToken.STRING)) {
                                        __phones.put(reader.nextString());
                                    } else {
                                        if (Logger.LOG)
                                            Logger.Log(LightContact.class, "toJSONObject", "unhandled key:", JSON_KEY_PHONE, "/", name);
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                            }
                            toReturn.putOpt(JSON_KEY_PHONES, __phones);
                            reader.endArray();
                        } else if (name.equals(JSON_KEY_EMAIL) && (reader.peek() == JsonToken.STRING)) {
                            toReturn.putOpt(JSON_KEY_EMAIL, reader.nextString());
                        } else if (name.equals(JSON_KEY_PHONE) && (reader.peek() == JsonToken.STRING)) {
                            toReturn.putOpt(JSON_KEY_PHONE, reader.nextString());
                        } else if (name.equals("velleviaName") && (reader.peek() == JsonToken.STRING)) {
                            toReturn.putOpt("velleviaName", reader.nextString());
                        } else if (name.equals("velleviaId") && (reader.peek() == JsonToken.STRING)) {
                            toReturn.putOpt("velleviaId", reader.nextString());
                        } else if (name.equals("velleviaJoin") && (reader.peek() == JsonToken.STRING)) {
                            toReturn.putOpt("velleviaJoin", reader.nextString());
                        } else if (name.equals("defaultImage") && reader.peek() == JsonToken.BOOLEAN) {
                            toReturn.putOpt("defaultImage", reader.nextBoolean());
                        } else if (name.equals("localIds") && reader.peek() == JsonToken.BEGIN_ARRAY) {
                            JSONArray __localIds = new JSONArray();
                            reader.beginArray();
                            while (reader.hasNext()) {
                                __localIds.put(reader.nextInt());
                            }
                            reader.endArray();
                            toReturn.putOpt("localIds", __localIds);
                        } else if (name.equals("contactId")) {
                            toReturn.putOpt("contactId", reader.nextString());
                        } else if (name.equals("dOB") && reader.peek() == JsonToken.STRING) {
                            toReturn.putOpt("dOB", reader.nextString());
                        } else if ("attr".equals(name)) {
                            // Keeps every boolean attribute under its own name, not only muted and
                            // blocked. Values that are not booleans are skipped.
                            final JSONObject attributes = new JSONObject();
                            reader.beginObject();
                            while (reader.peek() != JsonToken.END_OBJECT) {
                                String attrName = reader.nextName();
                                if (reader.peek() == JsonToken.BOOLEAN) {
                                    final boolean value = reader.nextBoolean();
                                    attributes.put(attrName, value);
                                } else {
                                    reader.skipValue();
                                    if (Logger.LOG)
                                        Logger.Log(LightContact.class, "toJSONObject", "unhandled key:", name);
                                }
                            }
                            reader.endObject();
                            toReturn.putOpt("attr", attributes);
                        } else {
                            if (Logger.LOG)
                                Logger.Log(LightContact.class, "toJSONObject", "unhandled key:", name);
                            reader.skipValue();
                        }
                    } catch (JSONException e) {
                        if (Logger.LOG) {
                            Logger.report(LightContact.class, "toJSONObject", e);
                            DebugUtils.throwIllegalStateInCaseOfDebug(e);
                        } else
                            BugHandler.sendException(e);
                    }
                }
                reader.endObject();
            } catch (IOException ex) {
                if (Logger.LOG)
                    Logger.report(LightContact.class, "toJSONObject", ex);
                throw ex;
            }
        } catch (IOException e) {
            if (Logger.LOG)
                Logger.report(LightContact.class, "constractor", e);
            DebugUtils.throwIllegalStateInCaseOfDebug("Invalid JSON");
        }
        return toReturn;
    }


    public enum FILTER_MODE_SELECT_RECIPIENTS {
        ALL, VELLEVIA, RECENTLY, BIRTHDAYS
    }

    /**
     * Base for recipient filters. Each one pairs a display-name string resource with a code.
     * Callers should call beforeFiltering once before testing contacts with accepts.
     */
    public static abstract class Filter {

        final int nameResourceId;
        final String code;

        @Override
        public String toString() {
            return "Filter[" + code + " - " + nameResourceId + "]";
        }

        public Filter(int nameResourceId, String code) {
            this.nameResourceId = nameResourceId;
            this.code = code;
        }

        /**
         * A no-op by default. The recently-joined and birthday filters override it to refresh the
         * reference time before a pass.
         */
        public void beforeFiltering() {
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((code == null) ? 0 : code.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Each anonymous filter above is its own class, so two filters sharing a code but made
            // from different classes are not equal.
            if (getClass() != obj.getClass())
                return false;
            Filter other = (Filter) obj;
            if (code == null) {
                if (other.code != null)
                    return false;
            } else if (!code.equals(other.code))
                return false;
            return true;
        }

        public abstract boolean accepts(LightContact contact);

        public String getCode() {
            return code;
        }

        public int getNameResourceId() {
            return nameResourceId;
        }

        public boolean isBirthday() {
            // Identifies the birthday filter by its name resource rather than by class or code.
            return nameResourceId == R.string.v2_filter_name_birthdays;
        }

    }
}
