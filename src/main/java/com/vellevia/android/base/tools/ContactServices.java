/*
 * Imports the Android address book into the local_contact table and builds the cursors that
 * contact pickers and lookups read. The import methods query ContactsContract and pass numbers and
 * addresses through normalizePhoneNumber and normalizeEmail with a per-run HashSet, so a repeated
 * raw value is kept only for the first contact that has it. They then hand PhoneContact sets to
 * DatabaseHandler.insertLocalContacts and store a watermark in VelleviaSharedPreferences.
 * generateLocalQuery and generateNonLocalQuery build selects over local_contact and
 * vellevia_users, which queryAllContacts joins with UNION and merges with getDynamicCursor's row,
 * and queryDatabase picks the flags for each USER_ENUM_MODE. The shared state is
 * lastContactListMaxId, used by the content observer, and the LOADED_CONTACTS cache.
 */
package com.vellevia.android.base.tools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.LruCache;
import android.util.Patterns;
import android.util.SparseArray;

import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.scheduling.Scheduler;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.exceptions.CheckWhetherProcessShouldBeInterrupted;
import com.vellevia.android.exceptions.InterruptDueToFutureCallException;
import com.vellevia.android.exceptions.NoChangesFoundException;
import com.vellevia.android.sqlite.DatabaseHandler;
import com.vellevia.android.sqlite.LocalContactsTable;
import com.vellevia.android.sqlite.VelleviaFriendsTable;
import com.vellevia.android.sqlite.Providers;
import com.vellevia.android.utils.CursorUtils;
import com.vellevia.models.ContactInfo;
import com.vellevia.models.ContactInfoWithConversationId;
import com.vellevia.models.Email;
import com.vellevia.models.LightContact;
import com.vellevia.models.Phone;
import com.vellevia.models.PhoneContact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Holds only static members, so every caller shares the observer state and the contact cache
 * below. The nested UserProfile and Query classes only carry values between methods.
 */
public class ContactServices {

    /**
     * Used by splitNames, which replaces this pair with SINGLE_SPACE until none is left.
     * replaceAll reads it as a regex, and two literal spaces match only themselves.
     */
    private static final String DOUBLE_SPACE = "  ";

    private static final String SINGLE_SPACE = " ";

    /**
     * normalizePhoneNumber strips this from the country code before the starts-with test and
     * prepends it to numbers that already carry the country code or start with "00".
     */
    private static final char PLUS = '+';

    /**
     * Regex alternation of the separators removed from a number before normalization: hyphen, dot,
     * slash, both parentheses and space. Example: "(06) 12-34.56" becomes "06123456". Letters and
     * other characters are left in place.
     */
    private static final String REG_TO_REPLACE_TO_NORMALIZE_PHONE_NUMBER = "-|\\.|/|\\(|\\)| ";

    /**
     * Used with Pattern.matches, so the whole address has to match one alternative. An address
     * that matches is treated as an automated sender and normalizeEmail drops it. No
     * case-insensitive flag is set, so the match is case-sensitive on the address as given.
     */
    private static final String REPLY_MAIL_PATTERN = ".*@group.calendar.google.com|member@linkedin.com|.*@reply.linkedin.com|.*@reply.facebook.com|.*@facebookmail.com|"
            + "no-reply@.*|noreply@.*|do-not-reply@.*|contact@.*|service@.*|support@.*|info@.*|.*@.*craigslist.*|.*@reply.*|jira@.*";

    /**
     * Not final, but PHONE_NUMBER_COLUMN reads it once while the class is initialized. Changing it
     * later alters only the branches in insertAddressBookToLocalDatabase that test it, not the
     * column that is read.
     */
    private static boolean USE_NORMALIZE_PHONE = false;

    /**
     * Sort order for getRecentlyContactedFriends: starred contacts first, then the most often
     * contacted, then the most recently contacted. The first totalUsers rows in this order are the
     * ones kept.
     */
    private static final String GET_RECENTLY_SORT = "starred DESC, times_contacted DESC, last_time_contacted DESC";

    /**
     * With USE_NORMALIZE_PHONE false this is Phone.NUMBER, the raw number as typed, which is why
     * insertAddressBookToLocalDatabase normalizes it itself. Both phone projections and the column
     * lookup in that method use this name.
     */
    private static final String PHONE_NUMBER_COLUMN = USE_NORMALIZE_PHONE ? ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
            : ContactsContract.CommonDataKinds.Phone.NUMBER;

    /**
     * Minimum interval between friend-list refreshes in insertAndUpdateVelleviaUser: one day.
     */
    private static final long MAX_UPDATE_FRIENDS_LIMIT = DateUtils.DAY_IN_MILLIS;

    /**
     * Highest contact id seen by the content observer's task. It starts at 0, so the first
     * notification after startup runs onChanged whenever any contact has a positive id. It is read
     * and written only inside that task.
     */
    private static long lastContactListMaxId = 0;

    /**
     * Shared array that splitNames returns for null or empty input. Every such caller gets this
     * same instance, so writing into the returned array would change later results.
     */
    private static final String[] EMPTY_NAMES = new String[] {
            "", ""
    };

    /**
     * Honeycomb and later use DISPLAY_NAME_PRIMARY. The same name is used in CONTACTS_PROJECTION,
     * in getContactByDisplayName's LIKE and ORDER BY, and for the column lookup in
     * newInsertAddressBookToLocalDatabase, so the selection and the reads refer to one column.
     */
    @SuppressLint("InlinedApi")
    private static final String CONTACTS_DISPLAY_NAME_COLUMN_NAME = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
            : ContactsContract.Contacts.DISPLAY_NAME;

	/**
	 * Only the id and display name, used by getContactByDisplayName. Emails and phones are fetched
	 * per contact afterwards through getEmails and getPhones.
	 */
	@SuppressLint("InlinedApi")
    private static final String[] CONTACTS_PROJECTION = new String[] {

        ContactsContract.Contacts._ID, CONTACTS_DISPLAY_NAME_COLUMN_NAME

    };

    /**
     * Columns for the Email data query of insertAddressBookToLocalDatabase before API 18, and for
     * getContactByMail. Readers find columns with getColumnIndex, so the order of entries does not
     * matter.
     */
    static final String[] EMAIL_PROJECTION = {
            ContactsContract.CommonDataKinds.StructuredName.LAST_TIME_CONTACTED,
            ContactsContract.CommonDataKinds.StructuredName.TIMES_CONTACTED,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Email.DATA,
            ContactsContract.CommonDataKinds.Email.CONTACT_ID
    };

    /**
     * Phone counterpart of EMAIL_PROJECTION. Its number column follows PHONE_NUMBER_COLUMN.
     */
    static final String[] PHONE_PROJECTION = {
            ContactsContract.CommonDataKinds.StructuredName.LAST_TIME_CONTACTED,
            ContactsContract.CommonDataKinds.StructuredName.TIMES_CONTACTED,
            ContactsContract.Contacts.DISPLAY_NAME,
            PHONE_NUMBER_COLUMN,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID
    };

    /**
     * Contacts-table columns for newInsertAddressBookToLocalDatabase before API 18.
     * HAS_PHONE_NUMBER decides whether the per-contact phone query runs at all.
     */
    static final String[] CONTACT_PROJECTION = {
            ContactsContract.Contacts.HAS_PHONE_NUMBER,
            ContactsContract.CommonDataKinds.StructuredName.LAST_TIME_CONTACTED,
            ContactsContract.CommonDataKinds.StructuredName.TIMES_CONTACTED,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts._ID
    };

    /**
     * API 18 and later counterparts of the three projections above, each adding
     * CONTACT_LAST_UPDATED_TIMESTAMP. The import loops store that value through
     * setLastTimeUpdated, and the selection compares it with the watermark using ">?".
     */
    static final String[] EMAIL_PROJECTION_API18 = {
            ContactsContract.CommonDataKinds.StructuredName.LAST_TIME_CONTACTED,
            ContactsContract.CommonDataKinds.StructuredName.TIMES_CONTACTED,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Email.DATA,
            ContactsContract.CommonDataKinds.Email.CONTACT_ID,
            ContactsContract.CommonDataKinds.Email.CONTACT_LAST_UPDATED_TIMESTAMP,
    };

    static final String[] PHONE_PROJECTION_API18 = {
            ContactsContract.CommonDataKinds.StructuredName.LAST_TIME_CONTACTED,
            ContactsContract.CommonDataKinds.StructuredName.TIMES_CONTACTED,
            ContactsContract.Contacts.DISPLAY_NAME,
            PHONE_NUMBER_COLUMN,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP,
    };

    static final String[] CONTACTS_PROJECTION_API18 = {
            ContactsContract.Contacts.HAS_PHONE_NUMBER,
            ContactsContract.CommonDataKinds.StructuredName.LAST_TIME_CONTACTED,
            ContactsContract.CommonDataKinds.StructuredName.TIMES_CONTACTED,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts._ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP,
    };

    /**
     * DATA1 holds the address or number and DATA2 its type. getPhones reads the type to keep only
     * personal numbers, and getEmailsWithType passes it on into Email.
     */
    static final String[] GET_EMAILS_PROJECTION = {
            ContactsContract.CommonDataKinds.Email.DATA1,
            ContactsContract.CommonDataKinds.Email.DATA2,
    };

    static final String[] GET_PHONES_PROJECTION = {
            ContactsContract.CommonDataKinds.Phone.DATA1,
            ContactsContract.CommonDataKinds.Phone.DATA2,
    };

    /**
     * Adds TIMES_USED on API 18 and later. getPhonesWithType and getEmailsWithType read it as the
     * usage count and use 0 on older devices, where this projection is not requested.
     */
    static final String[] GET_EMAILS_PROJECTION18 = {
            ContactsContract.CommonDataKinds.Email.DATA1,
            ContactsContract.CommonDataKinds.Email.DATA2,
            ContactsContract.CommonDataKinds.Email.TIMES_USED
    };

    static final String[] GET_PHONES_PROJECTION18 = {
            ContactsContract.CommonDataKinds.Phone.DATA1,
            ContactsContract.CommonDataKinds.Phone.DATA2,
            ContactsContract.CommonDataKinds.Phone.TIMES_USED
    };

    /**
     * Attaches one observer to both the Email and the Phone data URIs, so a change to either kind
     * of row reaches the same onChange. The observer gets a Handler created on the calling thread,
     * so this has to run on a thread that has a Looper. No reference to the observer is kept, and
     * each call registers one more observer.
     */
    public static final void listenToContactsChangeEvents(Context ctx, final Runnable onChanged) {
        // listen to changes to contact list
        ContentObserver o = new ContentObserver(new Handler()) {
            @Override
            public boolean deliverSelfNotifications() {
                // Returning true also sends changes made by this process to onChange.
                return true;
            }

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // get the max id
                Scheduler.schedule(this, new Runnable() {
                    @Override
                    public void run() {
                        synchronized (this) {
                            Context ctx = VelleviaApplication.get();
                            int currentContactListMaxId = ContactServices.getMaxContactId(ctx);
                            // onChanged runs when a contact id above the stored maximum exists, or
                            // when the last upload attempt is more than ten minutes old. Example:
                            // stored 120, current 120, last attempt 15 minutes ago, so it runs
                            // because 15 is more than 10. With current 125 it runs whatever the
                            // time.
                            boolean shouldUpdate = currentContactListMaxId > lastContactListMaxId
                                    || System.currentTimeMillis() - VelleviaSharedPreferences.lastContactListUploadAttempt(ctx) > DateUtils.MINUTE_IN_MILLIS * 10;
                            if (shouldUpdate) {
                                // The new maximum is stored before onChanged runs, so later
                                // notifications compare against it. A deletion can bring
                                // getMaxContactId below the stored value, and then only the
                                // ten-minute rule lets onChanged run.
                                lastContactListMaxId = currentContactListMaxId;
                                onChanged.run();
                            }
                        }
                    }
                }, 0);
            }

        };
        // notifyForDescendants is true, so changes reported on URIs below these two content URIs
        // also reach the observer.
        ctx.getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Email.CONTENT_URI, true, o);
        ctx.getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, o);
    }

    /**
     * LRU of up to 50 LightContacts, keyed by provider, network id and local contact id, and
     * filled by loadLightContactFromDB. Every access sits in a synchronized block on this object.
     * Nothing in this class removes entries, so a cached contact stays until the size limit evicts
     * it.
     */
    private static final LruCache<String, LightContact> LOADED_CONTACTS = new LruCache<String, LightContact>(50);

    /**
     * Collects candidate emails, names, phone numbers and a photo for the device owner, filled by
     * getUserProfileOnIcsDevice or getUserProfileOnGingerbreadDevice. Primary values are tracked
     * on their own, but they are also kept in the lists.
     */
    public static class UserProfile {

        private Uri _possible_photo;

        private List<String> _possible_emails = new ArrayList<String>();

        private List<String> _possible_names = new ArrayList<String>();

        private List<String> _possible_phone_numbers = new ArrayList<String>();

        /**
         * Set only through the two-argument adders with is_primary true. A later primary replaces
         * an earlier one, and both stay in the possible list.
         */
        private String _primary_email;

        private String _primary_name;

        private String _primary_phone_number;

        public void addPossibleEmail(String email) {
            addPossibleEmail(email, false);
        }

        /**
         * A primary address is also appended to the list, so possibleEmails holds every non-null
         * address passed in, duplicates included. Null is ignored and does not clear an earlier
         * primary.
         */
        public void addPossibleEmail(String email, boolean is_primary) {
            if (email != null) {
                if (is_primary) {
                    _primary_email = email;
                    _possible_emails.add(email);
                } else {
                    _possible_emails.add(email);
                }
            }
        }

        /**
         * Null names are dropped. Duplicates are kept in the order they arrive.
         */
        public void addPossibleName(String name) {
            if (name != null) {
                _possible_names.add(name);
            }
        }

        /**
         * The one-argument form never touches _primary_phone_number.
         * getUserProfileOnGingerbreadDevice uses it for the line number.
         */
        public void addPossiblePhoneNumber(String phone_number) {
            if (phone_number != null) {
                _possible_phone_numbers.add(phone_number);
            }
        }

        /**
         * Same rules as addPossibleEmail: a primary number is recorded and also listed, and null
         * changes nothing.
         */
        public void addPossiblePhoneNumber(String phone_number, boolean is_primary) {
            if (phone_number != null) {
                if (is_primary) {
                    _primary_phone_number = phone_number;
                    _possible_phone_numbers.add(phone_number);
                } else {
                    _possible_phone_numbers.add(phone_number);
                }
            }
        }

        /**
         * The last non-null photo passed in wins, and null keeps the current one.
         */
        public void addPossiblePhoto(Uri photo) {
            if (photo != null) {
                _possible_photo = photo;
            }
        }

        /**
         * The getters hand out the internal lists rather than copies, so a caller that changes a
         * list changes this profile.
         */
        public List<String> possibleEmails() {
            return _possible_emails;
        }

        public List<String> possibleNames() {
            return _possible_names;
        }

        public List<String> possiblePhoneNumbers() {
            return _possible_phone_numbers;
        }

        public Uri possiblePhoto() {
            return _possible_photo;
        }

        public String primaryEmail() {
            return _primary_email;
        }

        public String primaryPhoneNumber() {
            return _primary_phone_number;
        }
    }

    /**
     * Turns the recipients stored in VelleviaSharedPreferences into rows with
     * VelleviaFriendsTable.FIELDS columns, sorted by the comparator below. queryDatabase puts this
     * cursor in front of its result for several modes, so selected people show first.
     */
    public static MatrixCursor getSelectedRecipientsCursor() {
        MatrixCursor toReturn = new MatrixCursor(VelleviaFriendsTable.FIELDS);

        // Orders by last name, then first name, then id. At each step a contact that has the value
        // sorts before one that lacks it. Example: ("Ann", "Bell") comes before ("Bob", "")
        // because only the first has a last name.
        TreeSet<LightContact> selectedRecipients = new TreeSet<LightContact>(new Comparator<LightContact>() {
            @Override
            public int compare(LightContact lhs, LightContact rhs) {
                int comp = 0;
                boolean aHasLName = !CommonUtils.isEmptyOrNull(lhs.getLastName());
                boolean bHasLName = !CommonUtils.isEmptyOrNull(rhs.getLastName());
                if (!aHasLName && bHasLName) {
                    comp = 1;
                } else if (aHasLName && !bHasLName) {
                    comp = -1;
                } else if (aHasLName && bHasLName) {
                    // String.compareTo is case-sensitive and compares UTF-16 units, so "adams"
                    // sorts after "Zed".
                    comp = lhs.getLastName().compareTo(rhs.getLastName());
                }
                if (comp == 0) {
                    boolean aHasFName = !CommonUtils.isEmptyOrNull(lhs.getFirstName());
                    boolean bHasFName = !CommonUtils.isEmptyOrNull(rhs.getFirstName());
                    if (!aHasFName && bHasFName) {
                        return 1;
                    } else if (aHasFName && !bHasFName) {
                        return -1;
                    } else if (aHasFName && bHasFName) {
                        comp = lhs.getFirstName().compareTo(rhs.getFirstName());
                    }
                }

                // Reached only when the names tie. Two contacts that also tie on id, or that both
                // lack an id, compare as 0.
                if (comp == 0) {
                    boolean aHasId = !CommonUtils.isEmptyOrNull(lhs.getId());
                    boolean bHasId = !CommonUtils.isEmptyOrNull(rhs.getId());
                    if (!aHasId && bHasId) {
                        return 1;
                    } else if (aHasId && !bHasId) {
                        return -1;
                    } else if (aHasId && bHasId) {
                        return lhs.getId().compareTo(rhs.getId());
                    }
                }

                return comp;
            }
        });
        // The TreeSet uses the comparator for equality. addAll therefore drops a recipient that
        // equals one already added, so two stored recipients with the same names and the same id,
        // or the same names and no id, give one row.
        selectedRecipients.addAll(VelleviaSharedPreferences.getRecipients());
        for (LightContact contact : selectedRecipients) {
            Map<String, Object> valueByColumnName = new HashMap<String, Object>();
            valueByColumnName.put("_id", contact.getId());
            valueByColumnName.put("user_firstname", contact.getFirstName());
            valueByColumnName.put("user_lastname", contact.getLastName());
            // Gender becomes 0 for null or "male" and 1 for any other value.
            valueByColumnName.put("userGender", contact.getGender() == null || contact.getGender().equals("male") ? 0 : 1);
            // Uses the same integer codes that generateNonLocalQuery filters on. A dynamic contact
            // maps to 3 whatever its provider name.
            valueByColumnName.put("provider", convertProviderToDatabaseProvider(contact.getProvider(), contact.isDynamic()));
            // -1 marks an unknown date. vellevia_join below uses the same marker.
            valueByColumnName.put("dobInMillis", contact.getDateOfBirth() == null ? -1L : contact.getDateOfBirth().getTime());
            valueByColumnName.put("dateOdBirth", "");
            // vellevia_id stays empty unless the contact is a Vellevia user.
            valueByColumnName.put("vellevia_id", contact.isVellevia() ? contact.getVelleviaId() : "");
            valueByColumnName.put("vellevia_join", contact.getVelleviaJoin() == null ? -1L : contact.getVelleviaJoin().getTime());
            // The boolean statuses are stored as 1 or 0, matching the blocked = 0 filter in the
            // SQL builders.
            valueByColumnName.put("blocked", contact.getBlockedStatus() ? 1 : 0);
            valueByColumnName.put("muted", contact.getMutedStatus() ? 1 : 0);
            valueByColumnName.put("defaultNetworkId", contact.getDefaultNetowrkId());
            valueByColumnName.put("local_id", contact.getLocalContactId());
            valueByColumnName.put("pinnata_top_user", contact.getTop());
            // VelleviaFriendsTable.addRow receives the values keyed by column name and fills the
            // new row from them.
            MatrixCursor.RowBuilder rowBuilder = toReturn.newRow();
            VelleviaFriendsTable.addRow(rowBuilder, valueByColumnName);
        }
        return toReturn;
    }

    /**
     * Maps a provider name to the integer stored in the provider column: 0 for vellevia, 1 for
     * facebook, 2 for contactList, phone or email, and 3 for dynamic. isDynamic takes priority
     * over the name. Unknown names go through DebugUtils.throwIllegalStateInCaseOfDebug and
     * otherwise fall back to 3.
     */
    private static int convertProviderToDatabaseProvider(String provider, boolean isDynamic) {
        int databaseProvider = 3;
        // Dynamic is tested first, so a dynamic contact whose provider is "facebook" still maps to
        // 3.
        if (isDynamic || "dynamic".equals(provider)) {
            databaseProvider = 3;
        } else if ("contactList".equals(provider)) {
            databaseProvider = 2;
        } else if ("facebook".equals(provider)) {
            databaseProvider = 1;
        } else if ("vellevia".equals(provider)) {
            databaseProvider = 0;
        } else if ("phone".equals(provider) || "email".equals(provider)) {
            databaseProvider = 2;
        } else {
            DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected provider:" + provider);
        }
        return databaseProvider;
    }

    /**
     * Gives at most one synthetic row, for a keyword that passes CommonUtils.isValidEmail or,
     * failing that, isValidPhone. The address book is searched for that value to take a name and
     * local id. A blank keyword, or one that is neither email nor phone, gives an empty cursor
     * that still has the friend-table columns. The row uses provider 3, the dynamic code of
     * convertProviderToDatabaseProvider.
     */
    public static MatrixCursor getDynamicCursor(Context ctx, String keyword) {

        MatrixCursor toReturn = new MatrixCursor(VelleviaFriendsTable.FIELDS);

        if (keyword != null && keyword.trim().length() > 0) {
            if (CommonUtils.isValidEmail(keyword)) {
                String normalizedEmail = normalizeEmail(keyword, null);
                if (normalizedEmail == null) {
                    normalizedEmail = keyword.toLowerCase(VelleviaConstants.getLocale());
                }
                LightContact contact = LightContact.newEmail(normalizedEmail);
                PhoneContact phoneContact = ContactServices.getContactByMail(ctx, normalizedEmail);
                boolean isLocalContact = false;
                if (phoneContact != null) {
                    contact.setFirstName(phoneContact.getName());
                    contact.setLocalContactId(phoneContact.getContactListId());
                    isLocalContact = true;
                }
                Map<String, Object> valueByColumnName = new HashMap<String, Object>();
                // A matched address-book contact is identified by its local id. Otherwise the id
                // is the hashCode of the contact's default network id widened to long, and it can
                // be negative.
                valueByColumnName.put("_id", isLocalContact ? contact.getLocalContactId() : (long) contact.getDefaultNetowrkId().hashCode());
                valueByColumnName.put("user_firstname", contact.getFirstName());
                valueByColumnName.put("user_lastname", contact.getLastName());
                valueByColumnName.put("userGender", contact.getGender() == null || contact.getGender().equals("male") ? 0 : 1);
                valueByColumnName.put("provider", 3);
                valueByColumnName.put("dobInMillis", -1);
                valueByColumnName.put("dateOdBirth", "");
                valueByColumnName.put("vellevia_id", "");
                valueByColumnName.put("vellevia_join", -1);
                valueByColumnName.put("blocked", 0);
                valueByColumnName.put("muted", 0);
                // defaultNetworkId carries the normalized value, so selecting this row later
                // points at the typed address even when no address-book contact exists.
                valueByColumnName.put("defaultNetworkId", normalizedEmail);
                valueByColumnName.put("local_id", isLocalContact ? contact.getLocalContactId() : -1L);
                valueByColumnName.put("pinnata_top_user", 0);
                valueByColumnName.put("is_vellevia", 0);
                MatrixCursor.RowBuilder rowBuilder = toReturn.newRow();
                VelleviaFriendsTable.addRow(rowBuilder, valueByColumnName);
            } else if (CommonUtils.isValidPhone(keyword)) {
                // With no cache, this returns "" when the normalized number fails
                // CommonUtils.isValidPhone, and that value is then used for the lookup and the
                // row.
                String normalizedPhone = normalizePhoneNumber(VelleviaSharedPreferences.getPhoneInternationalCode(ctx), keyword, null);
                LightContact contact = LightContact.newPhone(normalizedPhone);
                PhoneContact phoneContact = getContactByPhone(ctx, normalizedPhone);
                boolean isLocalContact = false;
                if (phoneContact != null) {
                    contact.setFirstName(phoneContact.getName());
                    contact.setLocalContactId(phoneContact.getContactListId());
                    isLocalContact = true;
                }
                Map<String, Object> valueByColumnName = new HashMap<String, Object>();
                valueByColumnName.put("_id", isLocalContact ? contact.getLocalContactId() : (long) contact.getDefaultNetowrkId().hashCode());
                valueByColumnName.put("user_firstname", contact.getFirstName());
                valueByColumnName.put("user_lastname", contact.getLastName());
                valueByColumnName.put("userGender", contact.getGender() == null || contact.getGender().equals("male") ? 0 : 1);
                valueByColumnName.put("provider", 3);
                valueByColumnName.put("dobInMillis", -1);
                valueByColumnName.put("dateOdBirth", "");
                valueByColumnName.put("vellevia_id", "");
                valueByColumnName.put("vellevia_join", -1);
                valueByColumnName.put("blocked", 0);
                valueByColumnName.put("muted", 0);
                valueByColumnName.put("defaultNetworkId", normalizedPhone);
                valueByColumnName.put("local_id", isLocalContact ? contact.getLocalContactId() : -1L);
                valueByColumnName.put("pinnata_top_user", 0);
                valueByColumnName.put("is_vellevia", 0);
                MatrixCursor.RowBuilder rowBuilder = toReturn.newRow();
                VelleviaFriendsTable.addRow(rowBuilder, valueByColumnName);
            }
        }

        return toReturn;
    }

    /**
     * Returns the contact's URI only when ContactsContract reports a photo stream for it, and null
     * when there is none or anything throws. The contact id is appended to Contacts.CONTENT_URI
     * with ContentUris.withAppendedId.
     */
    public static Uri getContactPhotoUri(long id) {
        Uri uri = null;
        try {
            Context context = VelleviaApplication.get();
            ContentResolver cr = context.getContentResolver();
            uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            boolean res = uri != null && ContactsContract.Contacts.openContactPhotoInputStream(cr, uri) != null;
            if (!res) {
                uri = null;
            }
        } catch (Exception e) {
            // Errors go to DebugUtils.throwIllegalStateInCaseOfDebug only when Logger.LOG is set.
            // Otherwise they are swallowed and the method returns null.
            if (Logger.LOG) {
                DebugUtils.throwIllegalStateInCaseOfDebug(e);
            }
            uri = null;
        }
        return uri;
    }

    /**
     * Looks up birthday Event rows for one address-book contact and reads DATA1 from the first
     * row. The value goes only to the log, and only when Logger.LOG is set.
     */
    public static void getDateOfBirth(long localContactId) {
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Event.DATA1, ContactsContract.CommonDataKinds.Event.TYPE,
                ContactsContract.Data.MIMETYPE
        };
        // The event type and MIME type are written into the SQL text and only the contact id is
        // bound, so selectionArgs holds exactly one value.
        String where = ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY + " and "
                + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "'" + " and "
                + ContactsContract.Data.CONTACT_ID + " = ?";
        String[] selectionArgs = new String[] {
                Long.toString(localContactId)
        };
        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME;

        ContentResolver cr = VelleviaApplication.get().getContentResolver();
        Cursor birthdayCur = cr.query(ContactsContract.Data.CONTENT_URI, projection, where, selectionArgs, sortOrder);

        String dateOfBirth;
        if (birthdayCur != null) {
            if (birthdayCur.getCount() > 0) {
                // A contact may have multiple Events (e.g. birthday, anniversary)
                // For the purposes of this application, use the first one and ignore the rest
                if (birthdayCur.moveToFirst()) {
                    dateOfBirth = birthdayCur.getString(birthdayCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.DATA1));
                    if (Logger.LOG)
                        Logger.Log(ContactServices.class, "getDateOfBirth", "localContactId:", localContactId, " dateOfBirth:", dateOfBirth);
                }
            }
            birthdayCur.close();
        }
    }

    /**
     * Splits a display name at the first space: the first token is the first name and everything
     * after it the last name. Runs of spaces are collapsed first. Example: "Anna  Maria  Rossi"
     * gives ["Anna", "Maria Rossi"]. A leading space gives an empty first name, and only the space
     * character separates, not tabs.
     */
    public static final String[] splitNames(String _name) {
        String[] toReturn;
        if (_name == null || _name.length() == 0)
            toReturn = EMPTY_NAMES;
        else {
            String name = _name;
            // One replaceAll pass is not enough for long runs. Three spaces become two after the
            // first pass, because the matches do not overlap, and one after the second.
            while (name.contains(DOUBLE_SPACE)) {
                name = name.replaceAll(DOUBLE_SPACE, SINGLE_SPACE);
            }
            int firstSpaceIdx = name.indexOf(SINGLE_SPACE);
            String firstName, lastName;
            if (firstSpaceIdx < 0) {
                firstName = name;
                lastName = "";
            } else {
                firstName = name.substring(0, firstSpaceIdx);
                lastName = name.substring(firstSpaceIdx + 1);
            }
            toReturn = new String[] {
                    firstName, lastName
            };
        }
        return toReturn;
    }

    /**
     * Returns null for null input, a null country code, a raw number of five characters or fewer,
     * or recursion deeper than one. Otherwise the separators are stripped and the country prefix
     * is settled. Example with "+33": "06 12 34 56 78" becomes "0612345678", the leading 0 is
     * dropped, and the recursive call returns "+33612345678".
     */
    private static final String normalizePhoneNumber(String phoneNumber, final String countryCode, final int depth) {
        String toReturn = null;
        // The length test uses the raw string before stripping, and depth <= 1 allows a single
        // level of recursion.
        if (phoneNumber != null && countryCode != null && phoneNumber.length() > 5 && depth <= 1) {
            toReturn = phoneNumber.replaceAll(REG_TO_REPLACE_TO_NORMALIZE_PHONE_NUMBER, "");
            if (toReturn.length() == 0) {
                toReturn = "";
            } else if (toReturn.startsWith(countryCode.replace(PLUS, ' ').trim())) {
                toReturn = PLUS + toReturn;
            } else if (toReturn.charAt(0) != PLUS) {
                if (toReturn.indexOf("00") == 0) {
                    // If we found the international prefix + country code it's ok anyway
                    toReturn = toReturn.replaceFirst("00", Character.toString(PLUS));
                } else if (toReturn.indexOf("0") == 0) {
                    // Only one leading 0 is dropped, since "00" was handled above, and the rest is
                    // normalized again. At depth 1 it has to be longer than five characters.
                    // Example: "012345" leaves "12345" and the result is null.
                    toReturn = toReturn.replaceFirst("0", "");
                    toReturn = normalizePhoneNumber(toReturn, countryCode, depth + 1);
                } else {
                    // The country code is prepended exactly as stored, so a code without '+' gives
                    // a result without '+'.
                    toReturn = String.format("%s%s", countryCode, toReturn);
                }
            }
        }
        return toReturn;
    }

    /**
     * Note the argument order, which is the reverse of the private overload. The result is null
     * when cached already holds the raw number, which callers use to skip repeats. It is "" when
     * both cached and the number are null or the normalized form fails CommonUtils.isValidPhone,
     * and otherwise the normalized number.
     */
    public static final String normalizePhoneNumber(String countryCode, String phoneNumber, HashSet<String> cached) {
        String toReturn = "";
        if (cached == null && phoneNumber == null) {
            toReturn = "";
        } else if (cached == null || !cached.contains(phoneNumber)) {
            if (cached != null) {
                // The cache stores the raw input, not the normalized result. Example: "06 12 34 56
                // 78" and "0612345678" both pass, because they differ as strings.
                cached.add(phoneNumber);
            }
            toReturn = normalizePhoneNumber(phoneNumber, countryCode, 0);
            if (!CommonUtils.isValidPhone(toReturn)) {
                toReturn = "";
            }
        } else {
            toReturn = null;
        }
        return toReturn;
    }

    /**
     * Whole-string match through Pattern.matches, which compiles REPLY_MAIL_PATTERN again on each
     * call. A null email makes Pattern.matches throw.
     */
    public static final boolean isReplyMail(String email) {
        return Pattern.matches(REPLY_MAIL_PATTERN, email);
    }

    /**
     * Returns "" for null or empty input. It returns null when the address is not a valid email,
     * matches isReplyMail, or is already in cached. Otherwise it returns the address lower-cased
     * with VelleviaConstants.getLocale(). Only accepted addresses are added to cached, and in
     * their original case, so the mixed-case and lower-case spellings of one address each pass
     * once.
     */
    private static final String normalizeEmail(String email, HashSet<String> cached) {
        String toReturn = null;
        if (email != null && email.length() != 0) {
            if (cached == null || !cached.contains(email)) {
                if (CommonUtils.isValidEmail(email) && !isReplyMail(email)) {
                    if (cached != null) {
                        cached.add(email);
                    }
                    toReturn = email.toLowerCase(VelleviaConstants.getLocale());
                }
            }
        } else {
            toReturn = "";
        }
        return toReturn;
    }

    /**
     * Exact string comparison against the contact's stored phones first, then its emails. A null
     * or empty argument skips its half, and null or empty entries in the contact are ignored.
     */
    static boolean isConactContainsGivenPhoneOrEmail(PhoneContact contact, String normalizedLocalPhone, String normalizedLocalEmail) {
        if (normalizedLocalPhone != null && normalizedLocalPhone.length() > 0 && contact.getPhones() != null) {
            for (String p : contact.getPhones()) {
                if (p != null && p.length() > 0 && p.equals(normalizedLocalPhone)) {
                    return true;
                }
            }
        }
        if (normalizedLocalEmail != null && normalizedLocalEmail.length() > 0 && contact.getEmails() != null) {
            for (String p : contact.getEmails()) {
                if (p != null && p.length() > 0 && p.equals(normalizedLocalEmail)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Highest contact id that has a phone or email row, or 0 when there are no such rows or a
     * query throws. Each query sorts by contact id descending, so its first row holds that table's
     * maximum.
     */
    public static final int getMaxContactId(Context ctx) {
        try {
            int phonesMaxId = 0;
            int emailsMaxId = 0;
            Cursor phones = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] {
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID
                    }, null, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " desc");
            if (phones != null) {
                try {
                    if (phones.moveToFirst()) {
                        phonesMaxId = phones.getInt(0);
                    }
                } finally {
                    phones.close();
                }
            }

            Cursor emails = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[] {
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID
            }, null, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " desc");
            if (emails != null) {
                try {
                    if (emails.moveToFirst()) {
                        emailsMaxId = emails.getInt(0);
                    }
                } finally {
                    emails.close();
                }
            }
            // The larger of the two maxima is returned, so a new contact that has only an email or
            // only a phone still raises the value.
            return Math.max(phonesMaxId, emailsMaxId);
        } catch (Exception e) {
            if (Logger.LOG) {
                DebugUtils.throwIllegalStateInCaseOfDebug(e);
            }
            return 0;
        }
    }

   /**
    * Incremental import from the Contacts table, reading one contact row at a time and fetching
    * its phones and emails. The watermark comes from preferences or, the first time, from the
    * local table. Contacts edited after it are read in ascending edit time, filtered, and inserted
    * in batches of up to 1000. Before API 18 there is no timestamp filter, so all contacts are
    * read on each call and 0 is stored as the watermark. Returns the sum of
    * DatabaseHandler.insertLocalContacts results.
    */
   public static final int newInsertAddressBookToLocalDatabase(Context ctx, CheckWhetherProcessShouldBeInterrupted checkWhetherProcessShouldBeInterrupted) {
        long start = System.currentTimeMillis();  
       int toReturn = 0;
        try {
            long latestUpdate = VelleviaSharedPreferences.getAddressbookLatestUpdateTimestamp();
            if (latestUpdate == 0) { // first time we retrieved Address book
                latestUpdate = DatabaseHandler.getLocalContactLatestUpdatedTimestamp();
            }
            long dbLatestUpdate = 0;
            boolean shouldRetrieveContacts = true;
            // The peek query sorts by last-updated time descending, so the first row holds the
            // newest edit across all contacts. Example: watermark 1000 and newest 1500 means
            // import, while newest 1000 skips the import and stores 1000 again. With no contacts
            // at all the import runs and 0 is stored.
            if (!CommonUtils.isOlderThanAPI18()) {
                // check whether the contact list had changed
                Cursor countNewerContacts = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                        new String[] {
                            ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP
                        },
                        null, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP + " desc");
                if (countNewerContacts != null) {
                    try {
                        if (countNewerContacts.moveToFirst()) {
                            dbLatestUpdate = countNewerContacts.getLong(0);
                            shouldRetrieveContacts = dbLatestUpdate > latestUpdate;
                        }
                    } finally {
                        countNewerContacts.close();
                    }
                }
            }
            if (shouldRetrieveContacts) {
                // retrieve contact list
                // First of all set emails and phones to insert
                String phonePrefix = VelleviaSharedPreferences.getPhoneInternationalCode(ctx);
                int countryCodeAsInteger = VelleviaSharedPreferences.getPhoneInternationalCodeAsInteger(ctx);
                // The owner's own number and address, normalized the same way as contact values,
                // so that a contact holding either can be excluded below.
                String normalizedLocalPhone = normalizePhoneNumber(phonePrefix, CommonUtils.nullToEmpty(VelleviaSharedPreferences.getPhone(ctx)), null);
                String normalizedLocalEmail = normalizeEmail(CommonUtils.nullToEmpty(VelleviaSharedPreferences.getEmail(ctx)), null);

                String whereClause = null;
                List<String> whereClauseParameters = new ArrayList<String>();

                String sortOrder = null;
                if (!CommonUtils.isOlderThanAPI18()) {
                    // The comparison is strict, so a contact last edited exactly at the watermark
                    // is not read again. Ascending order makes earlier edits come first.
                    whereClause = ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP + ">? ";
                    whereClauseParameters.add(String.valueOf(latestUpdate));
                    sortOrder = ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP + " asc";
                }
                Cursor contacts = ctx.getContentResolver().query(
                        ContactsContract.Contacts.CONTENT_URI,
                        CommonUtils.isOlderThanAPI18() ? CONTACT_PROJECTION : CONTACTS_PROJECTION_API18,
                        whereClause,
                        whereClauseParameters.toArray(new String[] {}),
                        sortOrder);
                if (contacts != null) {
                    try {
                        if (contacts.moveToFirst()) {
                            // Column positions are looked up once, from the first row, and reused
                            // for every row of the cursor.
                            final int DISPLAY_NAME_COLUMN_IDX = contacts.getColumnIndex(CONTACTS_DISPLAY_NAME_COLUMN_NAME);
                            final int CONTACT_ID_COLUMN_IDX = contacts.getColumnIndex(ContactsContract.Contacts._ID);
                            final int TIMES_CONTACTED_COLUMN_IDX = contacts.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.TIMES_CONTACTED);
                            final int LAST_TIME_CONTACTED_COLUMN_IDX = contacts.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.LAST_TIME_CONTACTED);
                            final int LAST_UPDATE_TIMESTAMP_COLUMN_IDX = CommonUtils.isOlderThanAPI18() ? -1 : contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP);
                            final int HAS_PHONE_IDX = contacts.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
                            // the number of contacts we add to memory before calling DatabaseHandler.insertLocalContacts
                            PhoneContact[] batchOfPhoneContacts = new PhoneContact[1000];
                            // Index of the next free slot in the batch. It goes back to 0 after
                            // each flush.
                            int currentContactCurrentIndex = 0;
                            // These caches are shared by every contact in this run. A number
                            // already kept for an earlier contact is left out by getPhones,
                            // and an address already kept is left out by getEmails. The
                            // first contact in cursor order therefore keeps a shared value.
                            final HashSet<String> cachedPhones = new HashSet<String>();
                            final HashSet<String> cachedEmails = new HashSet<String>();
                            do {
                                try {
                                    if (checkWhetherProcessShouldBeInterrupted != null) {
                                        // Checked once per contact. An interruption ends the
                                        // run through the per-contact catch without saving the
                                        // watermark.
                                        checkWhetherProcessShouldBeInterrupted.check();
                                    }
                                    // An address-book contact counts as having phones only when
                                    // HAS_PHONE_NUMBER is exactly 1.
                                    long contactListId = contacts.getLong(CONTACT_ID_COLUMN_IDX);
                                    String displayName = contacts.getString(DISPLAY_NAME_COLUMN_IDX);
                                    long timesContacted = contacts.getLong(TIMES_CONTACTED_COLUMN_IDX);
                                    long lastTimeContacted = contacts.getLong(LAST_TIME_CONTACTED_COLUMN_IDX);
                                    long lastTimeUpdated = LAST_UPDATE_TIMESTAMP_COLUMN_IDX == -1 ? 0 : contacts.getLong(LAST_UPDATE_TIMESTAMP_COLUMN_IDX);
                                    boolean hasPhones = contacts.getInt(HAS_PHONE_IDX) == 1;

                                    PhoneContact currentContact = new PhoneContact();
                                    currentContact.setName(displayName);
                                    currentContact.setContactListId(contactListId);
                                    currentContact.setLastTimeContacted(lastTimeContacted);
                                    currentContact.setTimesContacted(timesContacted);
                                    currentContact.setLastTimeUpdated(lastTimeUpdated);
                                    boolean isExcluded = currentContact.getName() == null || currentContact.getName().trim().length() == 0
                                            || (currentContact.getName().contains("<") && currentContact.getName().contains("@") && currentContact.getName().contains(">"))
                                            || CommonUtils.isValidEmail(currentContact.getName()) || CommonUtils.isValidPhone(currentContact.getName());
                                    // go for emails and phones
                                    List<String> phones = null;
                                    if (!isExcluded) {
                                        // The phone query runs only when the contact reports a
                                        // number. getPhones and getEmails drop values already kept
                                        // for an earlier contact in this run.
                                        phones = hasPhones ? getPhones(phonePrefix, contactListId, cachedPhones) : Collections.EMPTY_LIST;
                                        List<String> emails = getEmails(contactListId, cachedEmails);
                                        // A contact left with no phones and no emails is excluded.
                                        // This includes one whose values were all claimed earlier
                                        // through the shared caches. Example: two contacts with
                                        // only the same mobile number, where the second ends up
                                        // excluded.
                                        isExcluded = phones.isEmpty() && emails.isEmpty();
                                        if (!isExcluded) {
                                            if (hasPhones) {
                                                for (String phone : phones) {
                                                    currentContact.addPhone(phone);
                                                    // Excludes a contact when a number equals its
                                                    // display name or the owner's number. The loop stops
                                                    // at the first hit, so later numbers are not added
                                                    // and the email loop is skipped.
                                                    isExcluded = isExcluded || phone.equals(displayName) || (normalizedLocalPhone != null && phone.equals(normalizedLocalPhone));
                                                    if (isExcluded) {
                                                        break;
                                                    }
                                                }
                                            }
                                            if (!isExcluded) {
                                                for (String email : emails) {
                                                    currentContact.addEmail(email);
                                                    // Same rule for addresses: a match with the display
                                                    // name or the owner's address excludes the contact
                                                    // and stops adding.
                                                    isExcluded = isExcluded || email.equals(displayName) || (normalizedLocalEmail != null && email.equals(normalizedLocalEmail));
                                                    if (isExcluded) {
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (isExcluded) {
                                        currentContact.markAsExcluded();
                                    }
                                    batchOfPhoneContacts[currentContactCurrentIndex++] = currentContact;
                                    // The batch is written when it is full or the cursor is on its
                                    // last row. The TreeSet relies on PhoneContact's natural
                                    // ordering for order and equality.
                                    if (currentContactCurrentIndex >= batchOfPhoneContacts.length || contacts.isLast()) {
                                        // add them all
                                        toReturn += DatabaseHandler.insertLocalContacts(countryCodeAsInteger,
                                                new TreeSet<PhoneContact>(Arrays.asList(batchOfPhoneContacts).subList(0, currentContactCurrentIndex)));
                                        // Slots are set to null so that written contacts are no
                                        // longer referenced by the batch array.
                                        for (int i = 0; i < batchOfPhoneContacts.length; i++) {
                                            batchOfPhoneContacts[i] = null;
                                        }
                                        currentContactCurrentIndex = 0;
                                    }
                                } catch (Exception e) {
                                    // An interruption ends the run without saving the watermark.
                                    // Any other failure on one contact is reported and the loop
                                    // moves on to the next.
                                    if (e instanceof InterruptDueToFutureCallException) {
                                        return toReturn;
                                    }
                                    if (Logger.LOG) {
                                        Logger.report(ContactServices.class, "newInsertAddressBookToLocalDatabase", e,
                                                "error while parsing specific contact");
                                    } else {
                                        BugHandler.sendException(new IllegalStateException("error while parsing specific contact", e));
                                    }
                                }
                            } while (contacts.moveToNext() && !contacts.isAfterLast());
                            DatabaseHandler.markResolvedLocalContacts(Collections.EMPTY_SET);
                        }
                    } finally {
                        contacts.close();
                    }
                }
                // Stores the peek value, not a maximum seen while importing. An interruption
                // returns earlier through the catch, so only a completed pass, or a null contacts
                // cursor, reaches this point.
                VelleviaSharedPreferences.setAddressbookLatestUpdateTimestamp(dbLatestUpdate);
            }
        } finally {
            if (Logger.LOG) {
                Logger.Log(ContactServices.class, "newInsertAddressBookToLocalDatabase", " took: ", System.currentTimeMillis() - start);
            }
            // This second timing log runs without Logger.LOG when the package name equals the
            // given test package.
            if ("com.vellevia.android.apitest".equals(ctx.getPackageName()))
                Logger.Log(ContactServices.class, "newInsertAddressBookToLocalDatabase", " took: ", System.currentTimeMillis() - start);
        }
       return toReturn;
   }

    /**
     * Data-table import: phone rows and then email rows are merged by contact id into a
     * SparseArray. Excluded ids are gathered in a set. When local_contact already has rows, only
     * contacts whose hash key changed are written. The watermark comes from
     * DatabaseHandler.getLocalContactLatestUpdatedTimestamp, not from the preference that
     * newInsertAddressBookToLocalDatabase reads. Returns the insertLocalContacts result, which
     * stays 0 when the run ends early.
     */
    public static final int insertAddressBookToLocalDatabase(Context ctx, CheckWhetherProcessShouldBeInterrupted checkWhetherProcessShouldBeInterrupted) {
        int toReturn = 0;
        long start = System.currentTimeMillis();
        try {
            long latestUpdate = 0;
            if (latestUpdate == 0) {
                latestUpdate = DatabaseHandler.getLocalContactLatestUpdatedTimestamp();
            }
            long dbLatestUpdate = 0;
            boolean shouldRetrieveContacts = true;
            if (!CommonUtils.isOlderThanAPI18()) {
                // check whether the contact list had changed
                Cursor countNewerContacts = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                        new String[] {
                            ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP
                        },
                        null, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP + " desc");
                if (countNewerContacts != null) {
                    try {
                        if (countNewerContacts.moveToFirst()) {
                            dbLatestUpdate = countNewerContacts.getLong(0);
                            shouldRetrieveContacts = dbLatestUpdate > latestUpdate;
                        }
                    } finally {
                        countNewerContacts.close();
                    }
                }
            }
            // When nothing is newer, or a watermark exists, the country code stored on a local
            // contact with phones is compared with the current one. A difference forces a full
            // reload from watermark 0. Example: stored 33 and current 39 re-reads every contact,
            // so numbers get the new prefix. The row compared is the first the provider returns,
            // as no order is given.
            if (!shouldRetrieveContacts || latestUpdate > 0) {
                // reload everything when the stored country code differs from the current one
                Cursor cursorLocalContactSyncTimestamp = ctx.getContentResolver().query(Providers.URI_LOCAL_CONTACTS,
                        new String[] {
                            "country_code"
                        },
                        "phones is not null and phones!=''", null, null);
                if (cursorLocalContactSyncTimestamp != null) {
                    try {
                        if (cursorLocalContactSyncTimestamp.moveToFirst()) {
                            int currentCountryCode = VelleviaSharedPreferences.getPhoneInternationalCodeAsInteger(ctx);
                            int storedCountryCode = cursorLocalContactSyncTimestamp.getInt(0);
                            if (currentCountryCode != storedCountryCode) {
                                shouldRetrieveContacts = true;
                                latestUpdate = 0;
                            }
                        }
                    } finally {
                        cursorLocalContactSyncTimestamp.close();
                    }
                }
            }
            if (shouldRetrieveContacts) {
                String countryCode = VelleviaSharedPreferences.getPhoneInternationalCode(ctx);
                int countryCodeAsInteger = VelleviaSharedPreferences.getPhoneInternationalCodeAsInteger(ctx);
                // Contacts keyed by int contact id, built from both passes. Excluded ids are kept
                // apart so that later rows for the same contact are skipped.
                SparseArray<PhoneContact> contactByLocalContactId = new SparseArray<PhoneContact>();
                // Raw-value cache shared by all phone rows and then cleared for the email pass. A
                // repeated raw number is kept only for the first row in contact-id order.
                HashSet<String> CACHED = new HashSet<String>();
                String normalizedLocalPhone = normalizePhoneNumber(countryCode, CommonUtils.nullToEmpty(VelleviaSharedPreferences.getPhone(ctx)), null);
                String normalizedLocalEmail = normalizeEmail(CommonUtils.nullToEmpty(VelleviaSharedPreferences.getEmail(ctx)), null);
                HashSet<Integer> excludedContactIds = new HashSet<Integer>();
                long s1 = System.currentTimeMillis();
                // go for phones
                try {
                    // With USE_NORMALIZE_PHONE false this gives the watermark condition on API 18
                    // and later and an empty selection before it, so all phone rows are read on
                    // older devices.
                    String whereClause = "";
                    if (USE_NORMALIZE_PHONE) {
                        whereClause = whereClause + ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " is not null ";
                    }
                    if (USE_NORMALIZE_PHONE && !CommonUtils.isOlderThanAPI18()) {
                        whereClause = whereClause + " and ";
                    }
                    if (!CommonUtils.isOlderThanAPI18()) {
                        whereClause = whereClause + ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP + ">? ";
                    }
                    // Bind arguments are given only when the selection has the "?". Sorting by
                    // contact id puts one contact's rows next to each other, although merging goes
                    // through the SparseArray.
                    Cursor phones = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            CommonUtils.isOlderThanAPI18() ? PHONE_PROJECTION : PHONE_PROJECTION_API18,
                            whereClause,
                            CommonUtils.isOlderThanAPI18() ? null : new String[] {
                                Long.toString(latestUpdate)
                            },
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                    if (phones != null) {
                        try {
                            if (phones.moveToFirst()) {
                                final int DISPLAY_NAME_COLUMN_IDX = phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                                final int NUMBER_COLUMN_IDX = phones.getColumnIndex(PHONE_NUMBER_COLUMN);
                                final int CONTACT_ID_COLUMN_IDX = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                                final int TIMES_CONTACTED_COLUMN_IDX = phones.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.TIMES_CONTACTED);
                                final int LAST_TIME_CONTACTED_COLUMN_IDX = phones.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.LAST_TIME_CONTACTED);
                                final int LAST_UPDATE_TIMESTAMP_COLUMN_IDX = CommonUtils.isOlderThanAPI18() ? -1 : phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP);
                                // moveToNext sits at the end of the loop body, outside the per-row
                                // try, so a row that throws is skipped rather than read again.
                                while (!phones.isAfterLast()) {
                                    try {
                                        if (checkWhetherProcessShouldBeInterrupted != null) {
                                            checkWhetherProcessShouldBeInterrupted.check();
                                        }
                                        String displayName = phones.getString(DISPLAY_NAME_COLUMN_IDX);
                                        long timesContacted = phones.getLong(TIMES_CONTACTED_COLUMN_IDX);
                                        long lastTimeContacted = phones.getLong(LAST_TIME_CONTACTED_COLUMN_IDX);
                                        long lastTimeUpdated = LAST_UPDATE_TIMESTAMP_COLUMN_IDX == -1 ? 0 : phones.getLong(LAST_UPDATE_TIMESTAMP_COLUMN_IDX);
                                        // Rows without a display name are skipped before the
                                        // number is read.
                                        if (!CommonUtils.isEmptyOrNull(displayName)) {
                                            String phoneNumber = phones.getString(NUMBER_COLUMN_IDX);
                                            // The length test uses the raw number. Normalization
                                            // then returns null for a repeated raw string, which
                                            // makes the empty check below skip it, or "" when the
                                            // number is invalid.
                                            if (!CommonUtils.isEmptyOrNull(phoneNumber) && phoneNumber.length() > 5) {
                                                if (!USE_NORMALIZE_PHONE) {
                                                    phoneNumber = normalizePhoneNumber(countryCode, phoneNumber, CACHED);
                                                }
                                                if (!CommonUtils.isEmptyOrNull(phoneNumber)) {
                                                    int contactListId = phones.getInt(CONTACT_ID_COLUMN_IDX);
                                                    // A contact is created on its first accepted row.
                                                    // Each later row overwrites the contacted and
                                                    // updated fields, so the values of the last row win.
                                                    if (!excludedContactIds.contains(contactListId)) {
                                                        PhoneContact currentContact = contactByLocalContactId.get(contactListId);
                                                        if (currentContact == null) {
                                                            currentContact = new PhoneContact();
                                                            currentContact.setName(displayName);
                                                            currentContact.setContactListId(contactListId);
                                                        }
                                                        currentContact.setLastTimeContacted(lastTimeContacted);
                                                        currentContact.setTimesContacted(timesContacted);
                                                        currentContact.setLastTimeUpdated(lastTimeUpdated);
                                                        currentContact.addPhone(phoneNumber);
                                                        // A number equal to the name or to the owner's
                                                        // number excludes the contact id. If an earlier row
                                                        // already put the contact in the array, it stays
                                                        // there and is marked excluded in the final loop.
                                                        if (phoneNumber.equals(currentContact.getName())) {
                                                            excludedContactIds.add(contactListId);
                                                        } else if (normalizedLocalPhone != null && phoneNumber.equals(normalizedLocalPhone)) {
                                                            excludedContactIds.add(contactListId);
                                                        } else {
                                                            contactByLocalContactId.put(contactListId, currentContact);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // An interruption returns here before anything has been
                                        // inserted or the watermark stored, so the next run starts
                                        // from the same point.
                                        if (e instanceof InterruptDueToFutureCallException) {
                                            return toReturn;
                                        }
                                        // Exceptions that BugHandler.isExcluded accepts are only
                                        // logged. Otherwise debug builds go through
                                        // throwIllegalStateInCaseOfDebug and release builds report
                                        // to BugHandler.
                                        if (BugHandler.isExcluded(e)) {
                                            Logger.report(ContactServices.class, "getContacts", e, "error while parsing specific contact");
                                        } else if (Logger.LOG) {
                                            DebugUtils.throwIllegalStateInCaseOfDebug("error while parsing specific contact", e);
                                        } else {
                                            BugHandler.sendException(new IllegalStateException("error while parsing specific contact", e));
                                        }
                                    }
                                    phones.moveToNext();
                                }
                            }
                        } catch (Exception e) {
                            // Catches failures outside the per-row handling, such as the column
                            // lookups. Interruptions are not sent to BugHandler, and the email
                            // pass still runs afterwards.
                            if (Logger.LOG) {
                                Logger.report(ContactServices.class, "getContacts", e);
                                DebugUtils.throwIllegalStateInCaseOfDebug(e);
                            }
                            if (!(e instanceof InterruptDueToFutureCallException)) {
                                BugHandler.sendException(e);
                            }
                        } finally {
                            phones.close();
                        }
                    }
                } finally {
                    if (Logger.LOG) {
                        Logger.Log(ContactServices.class, "getContacts", "retrieve contacts with phones took: ", System.currentTimeMillis() - s1);
                    }
                }
                // go for emails
                CACHED.clear();
                Cursor emails = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        CommonUtils.isOlderThanAPI18() ? EMAIL_PROJECTION : EMAIL_PROJECTION_API18,
                        CommonUtils.isOlderThanAPI18() ? null : ContactsContract.CommonDataKinds.Email.CONTACT_LAST_UPDATED_TIMESTAMP + ">?",
                        CommonUtils.isOlderThanAPI18() ? null : new String[] {
                            Long.toString(latestUpdate)
                        },
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID);
                if (emails != null) {
                    try {
                        if (emails.moveToFirst()) {
                            final int DISPLAY_NAME_COLUMN_IDX = emails.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                            final int EMAIL_COLUMN_IDX = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                            final int CONTACT_ID_COLUMN_IDX = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
                            final int TIMES_CONTACTED_COLUMN_IDX = emails.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.TIMES_CONTACTED);
                            final int LAST_TIME_CONTACTED_COLUMN_IDX = emails.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.LAST_TIME_CONTACTED);
                            final int LAST_UPDATE_TIMESTAMP_COLUMN_IDX = CommonUtils.isOlderThanAPI18() ? -1 : emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_LAST_UPDATED_TIMESTAMP);
                            while (!emails.isAfterLast()) {
                                // This check is outside the per-row try, so an interruption
                                // reaches the outer catch, which returns before anything is
                                // inserted.
                                if (checkWhetherProcessShouldBeInterrupted != null) {
                                    checkWhetherProcessShouldBeInterrupted.check();
                                }
                                try {
                                    String displayName = CommonUtils.nullToEmpty(emails.getString(DISPLAY_NAME_COLUMN_IDX));
                                    String email = emails.getString(EMAIL_COLUMN_IDX);
                                    long timesContacted = emails.getLong(TIMES_CONTACTED_COLUMN_IDX);
                                    long lastTimeContacted = emails.getLong(LAST_TIME_CONTACTED_COLUMN_IDX);
                                    long lastTimeUpdated = LAST_UPDATE_TIMESTAMP_COLUMN_IDX == -1 ? 0 : emails.getLong(LAST_UPDATE_TIMESTAMP_COLUMN_IDX);
                                    if (!CommonUtils.isEmptyOrNull(displayName)) {
                                        // Returns null for an invalid address, an automated-sender
                                        // address or a repeat, which the empty check then skips.
                                        // Kept addresses are lower-cased.
                                        email = normalizeEmail(email, CACHED);
                                        if (!CommonUtils.isEmptyOrNull(email)) {
                                            int contactListId = emails.getInt(CONTACT_ID_COLUMN_IDX);
                                            if (!excludedContactIds.contains(contactListId)) {
                                                PhoneContact currentContact = contactByLocalContactId.get(contactListId);
                                                if (currentContact == null) {
                                                    currentContact = new PhoneContact();
                                                    currentContact.setName(displayName);
                                                    currentContact.setContactListId(contactListId);
                                                }
                                                currentContact.setLastTimeContacted(lastTimeContacted);
                                                currentContact.setTimesContacted(timesContacted);
                                                currentContact.setLastTimeUpdated(lastTimeUpdated);
                                                currentContact.addEmail(email);
                                                if (email.equals(currentContact.getName())
                                                        || (CommonUtils.containsIgnoreCase(displayName, email) && CommonUtils.containsIgnoreCase(email, displayName))) {
                                                    excludedContactIds.add(contactListId);
                                                } else if (normalizedLocalEmail != null && email.equals(normalizedLocalEmail)) {
                                                    excludedContactIds.add(contactListId);
                                                } else {
                                                    contactByLocalContactId.put(contactListId, currentContact);
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    if (Logger.LOG) {
                                        Logger.report(ContactServices.class, "getContacts", e, "error while parsing specific contact");
                                    } else {
                                        BugHandler.sendException(new IllegalStateException("error while parsing specific contact", e));
                                    }
                                }
                                emails.moveToNext();
                            }
                        }
                    } catch (Exception e) {
                        if (e instanceof InterruptDueToFutureCallException) {
                            return toReturn;
                        }
                        BugHandler.sendException(e);
                    } finally {
                        emails.close();
                    }
                }
                // Cleared after the email pass so that the cache does not carry over beyond it.
                CACHED.clear();
                TreeSet<PhoneContact> contactsToInsert = new TreeSet<PhoneContact>();
                boolean shouldCheckEachOne = false;
                // Row count of local_contact. When the table is empty every contact is written
                // without a hash comparison.
                Cursor c = ctx.getContentResolver().query(Providers.URI_LOCAL_CONTACTS, new String[] {
                    "count(*)"
                }, null, null, null);
                if (c != null) {
                    try {
                        int count = c.moveToFirst() ? c.getInt(0) : 0;
                        shouldCheckEachOne = count > 0;
                    } finally {
                        c.close();
                    }
                }
                // Every collected contact is considered. Excluded ones are marked but still go to
                // the database.
                for (int i = 0; i < contactByLocalContactId.size(); i++) {
                    PhoneContact pc = contactByLocalContactId.valueAt(i);
                    if (excludedContactIds.contains(pc.getContactListId())) {
                        pc.markAsExcluded();
                    } else if (pc.getName() == null || pc.getName().trim().length() == 0
                            || (pc.getEmails() == null && pc.getPhones() == null)
                            || (pc.getName().contains("<") && pc.getName().contains("@") && pc.getName().contains(">"))
                            || CommonUtils.isValidEmail(pc.getName()) || CommonUtils.isValidPhone(pc.getName())) {
                        pc.markAsExcluded();
                    }
                    if (!shouldCheckEachOne) {
                        contactsToInsert.add(pc);
                    } else {
                        // only replace contacts whose hash key has changed
                        boolean shouldReplace = true;
                        // One query per contact. A contact is written when no stored row exists or
                        // the stored and computed hash keys differ, and skipped when both are null
                        // or equal.
                        c = ctx.getContentResolver().query(Providers.URI_LOCAL_CONTACTS, new String[] {
                            "hash_key"
                        }, "_id=? ", new String[] {
                            String.valueOf(pc.getContactListId())
                        }, null);
                        if (c != null) {
                            try {
                                if (c.getCount() > 0) {
                                    c.moveToFirst();
                                    String dbHashKey = c.getString(c.getColumnIndex("hash_key"));
                                    String hashKey = pc.calculateHashKey();
                                    if (dbHashKey == null && hashKey == null) {
                                        shouldReplace = false;
                                    } else if (dbHashKey != null && hashKey != null && dbHashKey.equals(hashKey)) {
                                        shouldReplace = false;
                                    }
                                }
                            } finally {
                                c.close();
                            }
                        }
                        if (shouldReplace) {
                            contactsToInsert.add(pc);
                        }
                    }
                }
                // toReturn takes the insert count here, so the earlier early returns give 0.
                toReturn = DatabaseHandler.insertLocalContacts(countryCodeAsInteger, contactsToInsert);
                DatabaseHandler.markResolvedLocalContacts(Collections.EMPTY_SET);
                long s = System.currentTimeMillis();
                int originalSize = contactByLocalContactId.size();
                for (Integer contactListId : excludedContactIds) {
                    contactByLocalContactId.remove(contactListId);
                }
                if (Logger.LOG) {
                    Logger.Log(ContactServices.class, "getContacts", "Remove ", excludedContactIds.size(), " excluded out of ",
                            originalSize, " contacts took: ", System.currentTimeMillis() - s, "ms");
                }
                // Like the other import, this stores the peek value from the Contacts table as the
                // watermark.
                VelleviaSharedPreferences.setAddressbookLatestUpdateTimestamp(dbLatestUpdate);
            }
        } finally {
            if (Logger.LOG) {
                Logger.Log(ContactServices.class, "getContacts", " getContacts took: ", System.currentTimeMillis() - start);
            }
            if ("com.vellevia.android.apitest".equals(ctx.getPackageName()))
                Logger.Log(ContactServices.class, "getContacts", " getContacts took: ", System.currentTimeMillis() - start);
        }
        return toReturn;
    }

    /**
     * Runs the Data-table import, then reads every local_contact row with a non-null hash_key,
     * ordered by _id. Phones and emails already returned for an earlier row are removed from later
     * ones, and a row with nothing left is dropped. Unlike the import, this loop calls check()
     * without a null test, so checkWhetherProcessShouldBeInterrupted must not be null here.
     */
    public static final ArrayList<PhoneContact> getContacts(Context ctx, 
            CheckWhetherProcessShouldBeInterrupted checkWhetherProcessShouldBeInterrupted) throws NoChangesFoundException,
            InterruptDueToFutureCallException {
        insertAddressBookToLocalDatabase(ctx, checkWhetherProcessShouldBeInterrupted);
        HashSet<String> retrievedEmails = new HashSet<String>();
        HashSet<String> retrievedPhones = new HashSet<String>();
        ArrayList<PhoneContact> toReturn = new ArrayList<PhoneContact>();
        long startLoading = System.currentTimeMillis();
        Cursor c = queryLocalContactTable();
        if (c != null) {
            try {
                if (c.moveToFirst() && !c.isAfterLast()) {
                    toReturn.clear();
                    do {
                        checkWhetherProcessShouldBeInterrupted.check();
                        PhoneContact pc = PhoneContact.fromLocalContactTableCursor(c);
                        if (pc.getPhones() != null) {
                            // The lists returned by the getters are changed in place. Example: row
                            // 1 with [A, B] and row 2 with [B, C] leave row 2 with [C].
                            pc.getPhones().removeAll(retrievedPhones);
                            retrievedPhones.addAll(pc.getPhones());
                        }
                        if (pc.getEmails() != null) {
                            pc.getEmails().removeAll(retrievedEmails);
                            retrievedEmails.addAll(pc.getEmails());
                        }
                        if (!CommonUtils.isEmptyOrNull(pc.getPhones()) || !CommonUtils.isEmptyOrNull(pc.getEmails())) {
                            toReturn.add(pc);
                        }
                    } while (c.moveToNext() && !c.isAfterLast());
                }
            } finally {
                c.close();
            }
        }
        if (Logger.LOG) {
            Logger.Log(ContactServices.class, "getContacts", " loading took: ", System.currentTimeMillis() - startLoading, " ms");
        }
        return toReturn;
    }

    /**
     * Display name tried in the order DISPLAY_NAME, DISPLAY_NAME_ALTERNATIVE, DISPLAY_NAME, and
     * the first non-empty one is split with splitNames. The result is null when no contact has the
     * id. When every name is empty, splitNames("") returns the shared EMPTY_NAMES.
     */
    public static String[] getFirstAndLastNameBId(Context ctx, long id) {
        String[] toReturn;
        try {
            Cursor contacts = ctx.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[] {
                            ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE, ContactsContract.Contacts.DISPLAY_NAME,
                    },
                    ContactsContract.Contacts._ID + "=?", new String[] {
                        String.valueOf(id)
                    }, null);
            if (contacts != null) {
                contacts.moveToFirst();
            }
            try {
                final int[] DISPLAY_NAME_COLUMN_IDX = new int[] {
                        contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME), contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE),
                        contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
                };
                String displayName = null;
                if (!contacts.isAfterLast()) {
                    for (int displayNameColumnIndex : DISPLAY_NAME_COLUMN_IDX) {
                        displayName = CommonUtils.nullToEmpty(contacts.getString(displayNameColumnIndex));
                        if (!CommonUtils.isEmptyOrNull(displayName)) {
                            break;
                        }
                    }
                    toReturn = splitNames(displayName);
                } else {
                    toReturn = null;
                }
            } finally {
                contacts.close();
            }
        } catch (Exception e) {
            BugHandler.sendException(e);
            // A thrown exception, including the one from a null cursor at getColumnIndex, is
            // reported and gives a two-element array of nulls.
            toReturn = new String[2];
        }
        return toReturn;
    }

    /**
     * Without a cache no number is treated as a repeat, so every personal number is returned.
     */
    private static List<String> getPhones(String countryCode, long contactId) {
        return getPhones(countryCode, contactId, null);
    }

    /**
     * Normalized personal numbers (Phone.isPersonalType) of one contact. A number already in
     * cached is left out, and one that fails validation comes back as "". No rows or any
     * failure return the immutable empty list.
     */
    private static List<String> getPhones(String countryCode, long contactId, HashSet<String> cached) {
        List<String> toReturn;
        try {
            Context ctx = VelleviaApplication.get();
            ContentResolver cr = ctx.getContentResolver();
            Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, GET_PHONES_PROJECTION,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] {
                            Long.toString(contactId)
                    }, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                        final int PHONE_IDX = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1);
                        final int TYPE_IDX = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA2);
                        toReturn = new ArrayList<String>();
                        do {
                        	int type = cursor.getInt(TYPE_IDX); 
                        	if(Phone.isPersonalType(type)){ 
                        		String originalPhoneNumber = cursor.getString(PHONE_IDX);
                                if (!CommonUtils.isEmptyOrNull(originalPhoneNumber)) {
                                    String phoneNumber = normalizePhoneNumber(countryCode, originalPhoneNumber, cached);
                                    // phoneNumber is null when the number has already been retrieved
                                    if (phoneNumber != null) {
                                        toReturn.add(phoneNumber);
                                    }
                                }
                        	}
                        } while (cursor.moveToNext() && !cursor.isAfterLast());
                        // The return sits inside the try, so the finally block closes the cursor
                        // before the list reaches the caller.
                        return toReturn;
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            if (Logger.LOG) {
                Logger.report(ContactServices.class, "getPhones", e);
            } else {
                BugHandler.sendException(e);
            }
        }
        toReturn = Collections.emptyList();
        return toReturn;
    }

    /**
     * An empty set for null or non-address-book contacts. Otherwise each email and phone from
     * getContactInfo is paired with the conversation id and status whose other_user_id equals its
     * network id, or with null when there is none.
     */
    public static TreeSet<ContactInfoWithConversationId> getContactInfoWithConversation(LightContact contact, Context context) {
        TreeSet<ContactInfoWithConversationId> toReturn;
        if (contact == null || !contact.isLocalPhoneContact()) {
            toReturn = new TreeSet<ContactInfoWithConversationId>();
        } else {
            toReturn = new TreeSet<ContactInfoWithConversationId>();
            TreeSet<ContactInfo> contactInfos = getContactInfo(contact, context, false, false);
            Map<String, String> threadByNetworkId = new HashMap<String, String>();
            Map<String, String> statusByNetworkId = new HashMap<String, String>();

            Cursor cursor = context.getContentResolver().query(
                    Providers.URI_CONVERSATIONS,
                    new String[] {
                            "_id", "status",
                            "other_user_id",
                    },
                    "local_id=?",
                    new String[] {
                        Long.toString(contact.getLocalContactId())
                    },
                    null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            String threadId = cursor.getString(0);
                            String networkId = cursor.getString(2);
                            String status = cursor.getString(1);
                            // Conversations are keyed by network id, so if two rows share one, the
                            // later row's thread and status replace the earlier ones.
                            threadByNetworkId.put(networkId, threadId);
                            statusByNetworkId.put(networkId, status);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }

            for (ContactInfo ci : contactInfos) {
                toReturn.add(new ContactInfoWithConversationId(ci, threadByNetworkId.get(ci.getNetworkId()),
                        statusByNetworkId.get(ci.getNetworkId())));
            }
        }

        return toReturn;
    }

    /**
     * Collects the contact's emails and then its phones as ContactInfo entries unless excluded.
     * Each entry gets the last invitation time from the invited-contact table, matched on network
     * id. Entries with no stored invitation keep their default value.
     */
    public static TreeSet<ContactInfo> getContactInfo(LightContact contact, Context context, boolean excludePhone, boolean excludeEmail) {
        String countryCode = VelleviaSharedPreferences.getPhoneInternationalCode(context);
        TreeSet<ContactInfo> emailsPhones = new TreeSet<ContactInfo>();
        if (!excludeEmail) {
            getEmailsWithType(contact, emailsPhones);
        }
        if (!excludePhone) {
            getPhonesWithType(contact, emailsPhones, countryCode);
        }
        // get the past invitation timestamp
        Map<String, ContactInfo> contactById = new HashMap<String, ContactInfo>();
        List<String> ids = new ArrayList<String>();
        // Entries that share a network id leave only the last one in contactById, so only that
        // entry gets the timestamp.
        for (ContactInfo c : emailsPhones) {
            ids.add(c.getNetworkId());
            contactById.put(c.getNetworkId(), c);
        }
        if (ids.size() > 0) {
            String[] fields = new String[] {
                    "_id", "last_invitation_timestamp"
            };
            // The IN list gets one generated placeholder per id, and the ids are bound in the same
            // order.
            Cursor lastTimeInvitedCursor = context.getContentResolver().query(
                    Providers.URI_INVITED_CONTACT_INFO,
                    fields,
                    "_id in (" + DatabaseHandler.makePlaceholders(ids.size()) + ")",
                    ids.toArray(new String[] {}), null);
            try {
                if (lastTimeInvitedCursor.moveToFirst() && !lastTimeInvitedCursor.isAfterLast()) {
                    do {
                        String id = lastTimeInvitedCursor.getString(0);
                        long lastTimeInvited = lastTimeInvitedCursor.getLong(1);
                        ContactInfo contactInfo = contactById.get(id);
                        if (contactInfo != null) {
                            contactInfo.setLastTimeInvited(lastTimeInvited);
                        }
                    } while (lastTimeInvitedCursor.moveToNext() && !lastTimeInvitedCursor.isAfterLast());
                    return emailsPhones;
                } else {
                    return emailsPhones;
                }
            } finally {
                lastTimeInvitedCursor.close();
            }
        } else {
            return emailsPhones;
        }
    }

    /**
     * Adds the personal-type numbers of the contact's address-book entry as Phone entries with
     * type, usage count and the contact's db id. Numbers are normalized without a cache. Errors
     * are reported, and entries added before the failure stay in emailsPhones.
     */
    private static void getPhonesWithType(LightContact contact, TreeSet<ContactInfo> emailsPhones, String countryCode) {
        try {
            String friendDbId = contact.getDbId();
            Context ctx = VelleviaApplication.get();
            ContentResolver cr = ctx.getContentResolver();
            Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    CommonUtils.isOlderThanAPI18() ? GET_PHONES_PROJECTION : GET_PHONES_PROJECTION18,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? ", new String[] {
                        String.valueOf(contact.getLocalContactId())
                    }, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                        final int PHONE_IDX = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1);
                        final int PHONE_TYPE = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA2);
                        final int PHONE_USED = CommonUtils.isOlderThanAPI18() ? -1 : cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TIMES_USED);
                        do {
                            String originalPhoneNumber = cursor.getString(PHONE_IDX);
                            int typePhoneNumber = cursor.getInt(PHONE_TYPE);
                            if (Phone.isPersonalType(typePhoneNumber) && !CommonUtils.isEmptyOrNull(originalPhoneNumber)) {
                                String phoneNumber = normalizePhoneNumber(countryCode, originalPhoneNumber, null);
                                int uses = 0;
                                if (PHONE_USED >= 0) {
                                    uses = cursor.getInt(PHONE_USED);
                                }
                                // A number that fails validation comes back as "" and is skipped
                                // here.
                                if (phoneNumber != null && !CommonUtils.isEmptyOrNull(phoneNumber)) {
                                    Phone toAdd = new Phone(phoneNumber, typePhoneNumber, uses, friendDbId);
                                    // contains uses the TreeSet's ordering, so an entry that
                                    // equals one already present is not added again.
                                    if (!emailsPhones.contains(toAdd)) { // just in case duplicate are found we arbitrarly ignore one of them
                                        emailsPhones.add(toAdd);
                                    }
                                }
                            }
                        } while (cursor.moveToNext() && !cursor.isAfterLast());
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            if (Logger.LOG) {
                Logger.report(ContactServices.class, "getPhones", e);
            } else {
                BugHandler.sendException(e);
            }
        }
    }

    /**
     * Adds the contact's addresses as Email entries. There is no type filter, unlike phones.
     * normalizeEmail without a cache drops invalid and automated-sender addresses and lowercases
     * the rest.
     */
    private static void getEmailsWithType(LightContact contact, TreeSet<ContactInfo> emailsPhones) {
        try {
            String friendDbId = contact.getDbId();
            Context ctx = VelleviaApplication.get();
            ContentResolver cr = ctx.getContentResolver();
            Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    CommonUtils.isOlderThanAPI18() ? GET_EMAILS_PROJECTION : GET_EMAILS_PROJECTION18,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ? ",
                    new String[] {
                        String.valueOf(contact.getLocalContactId())
                    }, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                        final int EMAIL_IDX = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1);
                        final int EMAIL_TYPE = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA2);
                        final int EMAIL_USED = CommonUtils.isOlderThanAPI18() ? -1 : cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TIMES_USED);
                        do {
                            String originalEmail = cursor.getString(EMAIL_IDX);
                            int type = cursor.getInt(EMAIL_TYPE);
                            if (!CommonUtils.isEmptyOrNull(originalEmail)) {
                                String email = normalizeEmail(originalEmail, null);
                                int uses = 0;
                                if (EMAIL_USED >= 0) {
                                    uses = cursor.getInt(EMAIL_USED);
                                }
                                if (!CommonUtils.isEmptyOrNull(email)) {
                                    Email toAdd = new Email(email, type, uses, friendDbId);
                                    if (!emailsPhones.contains(toAdd)) {
                                        emailsPhones.add(toAdd);
                                    }
                                }
                            }
                        } while (cursor.moveToNext() && !cursor.isAfterLast());
                    }
                } finally {
                    cursor.close();
                }
            }

        } catch (Exception e) {
            if (Logger.LOG) {
                Logger.report(ContactServices.class, "getEmails", e);
            } else {
                BugHandler.sendException(e);
            }
        }
    }

    private static List<String> getEmails(long contactId) {
        return getEmails(contactId, null);
    }

    /**
     * Lower-cased, valid, non-automated addresses of one contact, in cursor order. With a cache,
     * addresses already seen in this run are left out. No rows or any failure gives
     * Collections.emptyList().
     */
    private static List<String> getEmails(long contactId, HashSet<String> cached) {
        List<String> toReturn;
        try {
            Context ctx = VelleviaApplication.get();
            ContentResolver cr = ctx.getContentResolver();

            Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, GET_EMAILS_PROJECTION,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[] {
                            Long.toString(contactId)
                    }, null);
            try {
                if (cursor.moveToFirst()) {
                    final int EMAIL_IDX = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1);
                    toReturn = new ArrayList<String>();
                    do {
                        String originalEmail = cursor.getString(EMAIL_IDX);
                        if (!CommonUtils.isEmptyOrNull(originalEmail)) {
                            String email = normalizeEmail(originalEmail, cached);
                            // email can be null because we retrieved this email
                            if (email != null) {
                                toReturn.add(email);
                            }
                        }
                    } while (cursor.moveToNext() && !cursor.isAfterLast());
                    return toReturn;
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            if (Logger.LOG) {
                Logger.report(ContactServices.class, "getEmails", e);
            } else {
                BugHandler.sendException(e);
            }
        }
        toReturn = Collections.emptyList();
        return toReturn;
    }

    /**
     * Case-insensitive substring match on the display name, sorted by lower-cased name. Each
     * contact that still has an email or phone after deduplication becomes a "contactList"
     * LightContact. Returns null for a null keyword and an empty list when nothing matches or a
     * failure occurs. Any % or _ in the keyword act as LIKE wildcards.
     */
    public static List<LightContact> getContactByDisplayName(Context ctx, String keyword) {
        List<LightContact> toReturn;
        if (keyword == null) {
            toReturn = null;
        } else {
            try {
                toReturn = new ArrayList<LightContact>();
                String countryCode = VelleviaSharedPreferences.getPhoneInternationalCode(ctx);
                Cursor cursor = ctx.getContentResolver().query(
                        ContactsContract.Contacts.CONTENT_URI,
                        CONTACTS_PROJECTION,
                        "lower(" + CONTACTS_DISPLAY_NAME_COLUMN_NAME + ") like ?",
                        new String[] {
                            "%" + keyword.toLowerCase() + "%"
                        },
                        "lower(" + CONTACTS_DISPLAY_NAME_COLUMN_NAME + ") asc");
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            final int DISPLAY_NAME_COLUMN_IDX = cursor.getColumnIndex(CONTACTS_DISPLAY_NAME_COLUMN_NAME);
                            final int CONTACT_ID_IDX = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                            List<String> phones;
                            List<String> emails;
                            List<String> foundEmails = new ArrayList<String>();
                            List<String> foundPhones = new ArrayList<String>();
                            while (!cursor.isAfterLast()) {
                                String displayName = CommonUtils.nullToEmpty(cursor.getString(DISPLAY_NAME_COLUMN_IDX));
                                if (!CommonUtils.isEmptyOrNull(displayName)) {
                                    long localContactId = cursor.getLong(CONTACT_ID_IDX);
                                    LightContact contact = new LightContact("contactList", Long.toString(localContactId));
                                    contact.setFirstName(displayName);
                                    contact.setLocalContactId(localContactId);
                                    emails = getEmails(localContactId);
                                    // Addresses and numbers already given to an earlier match are
                                    // removed in place, so in name order the first contact keeps a
                                    // shared value.
                                    emails.removeAll(foundEmails);
                                    for (String email : emails) {
                                        if (!CommonUtils.isEmptyOrNull(email)) {
                                            foundEmails.add(email);
                                            contact.addEmail(email);
                                        }
                                    }
                                    phones = getPhones(countryCode, localContactId);
                                    phones.removeAll(foundPhones);
                                    for (String phone : phones) {
                                        if (!CommonUtils.isEmptyOrNull(phone)) {
                                            foundPhones.add(phone);
                                            contact.addPhone(phone);
                                        }
                                    }
                                    // A default network id is set only when the contact has
                                    // exactly one channel. Example: one number and no address
                                    // gives that number as the id.
                                    if (phones.size() == 1 && emails.isEmpty()) {
                                        contact.setDefaultNetowrkId(phones.get(0));
                                    } else if (phones.isEmpty() && emails.size() == 1) {
                                        contact.setDefaultNetowrkId(emails.get(0));
                                    }
                                    // otherwise we don't know who is the interlocutor
                                    if (!phones.isEmpty() || !emails.isEmpty()) {
                                        toReturn.add(contact);
                                    }
                                }
                                cursor.moveToNext();
                            }
                            return toReturn;
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                if (Logger.LOG) {
                    Logger.report(ContactServices.class, "getContactByDisplayName", e);
                } else {
                    BugHandler.sendException(e);
                }
            }
            toReturn = Collections.emptyList();
        }
        return toReturn;
    }

    public static PhoneContact getContactByMail(Context ctx, String receiver) {
        PhoneContact toReturn;
        if (receiver == null) {
            toReturn = null;
        } else {
            try {
                // lower() on both sides makes the address match case-insensitive, and the first
                // matching row decides the contact.
                Cursor emails = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, EMAIL_PROJECTION,
                        "lower(" + ContactsContract.CommonDataKinds.Email.DATA + ")=?", new String[] {
                            receiver.toLowerCase()
                        }, null);
                if (emails != null) {
                    try {
                        if (emails.moveToFirst()) {
                            // Display-name columns are tried in order until one is non-empty, as
                            // in getFirstAndLastNameBId.
                            final int[] DISPLAY_NAME_COLUMN_IDX = new int[] {
                                    emails.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME),
                                    emails.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE),
                                    emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME),
                            };
                            final int CONTACT_LIST_ID = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);

                            String displayName = null;
                            for (int displayNameColumnIndex : DISPLAY_NAME_COLUMN_IDX) {
                                displayName = CommonUtils.nullToEmpty(emails.getString(displayNameColumnIndex));
                                if (!CommonUtils.isEmptyOrNull(displayName)) {
                                    break;
                                }
                            }
                            toReturn = new PhoneContact();
                            toReturn.setContactListId(emails.getLong(CONTACT_LIST_ID));
                            toReturn.setName(displayName);
                            // The address is stored as the caller passed it, without lowercasing.
                            toReturn.addEmail(receiver);
                        } else {
                            toReturn = null;
                        }
                    } finally {
                        emails.close();
                    }
                } else {
                    toReturn = null;
                }
            } catch (Exception e) {
                if (Logger.LOG) {
                    Logger.report(ContactServices.class, "getContactByMail", e);
                }
                BugHandler.sendException(e);
                toReturn = null;
            }
        }
        return toReturn;
    }

    /**
     * Address-book contact id for an address matched case-insensitively. Returns -1 for no match,
     * a null cursor or an exception, which is reported. A null email throws inside the try and
     * also ends as -1.
     */
    public static long getContactIdByEmail(Context ctx, String email) {
        try {
            Cursor emails = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[] {
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID
                    },
                    "lower(" + ContactsContract.CommonDataKinds.Email.DATA + ")=?", new String[] {
                        email.toLowerCase()
                    }, null);
            if (emails != null) {
                try {
                    if (emails.moveToFirst()) {
                        final int CONTACT_LIST_ID = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
                        return emails.getLong(CONTACT_LIST_ID);
                    } else {
                        return -1;
                    }
                } finally {
                    emails.close();
                }
            } else {
                return -1;
            }
        } catch (Exception e) {
            if (Logger.LOG) {
                Logger.report(ContactServices.class, "getContactByMail", e);
            }
            BugHandler.sendException(e);
            return -1;
        }
    }

    /**
     * Normalizes the number with the stored country code, then lets the contacts provider's
     * PhoneLookup filter find the contact. Returns the first contact id, or -1 when none matches
     * or anything fails.
     */
    public static long getContactIdByPhone(Context ctx, String phoneNumber) {
        try {
            String normalizedPhone = normalizePhoneNumber(VelleviaSharedPreferences.getPhoneInternationalCode(ctx), phoneNumber, null);
            Cursor phones = ctx.getContentResolver().query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(normalizedPhone)),
                    new String[] {
                        ContactsContract.Contacts._ID,
                    }, null,
                    null, null);
            if (phones != null) {
                try {
                    if (phones.moveToFirst()) {
                        final int CONTACT_LIST_ID = phones.getColumnIndex(ContactsContract.Contacts._ID);
                        return phones.getLong(CONTACT_LIST_ID);
                    } else {
                        return -1;// Cannot find caller
                    }
                } finally {
                    phones.close();
                }
            } else {
                return -1;
            }
        } catch (Exception e) {
            if (Logger.LOG) {
                Logger.report(ContactServices.class, "getContactByPhone", e);
            } else {
                BugHandler.sendException(e);
            }
        }
        return -1;
    }

    /**
     * Same PhoneLookup as getContactIdByPhone, but it returns a PhoneContact with the display name
     * and the normalized number. It is null when nothing matches, the name is empty or a failure
     * occurs.
     */
    public static PhoneContact getContactByPhone(Context ctx, String phoneNumber) {

        try {
            String normalizedPhone = normalizePhoneNumber(VelleviaSharedPreferences.getPhoneInternationalCode(ctx), phoneNumber, null);
            Cursor phones = ctx.getContentResolver().query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(normalizedPhone)),
                    new String[] {
                            ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID,
                    }, null,
                    null, null);
            if (phones != null) {
                try {
                    PhoneContact toReturn;
                    if (phones.moveToFirst()) {

                        final int DISPLAY_NAME_COLUMN_IDX = phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                        final int CONTACT_LIST_ID = phones.getColumnIndex(ContactsContract.Contacts._ID);

                        String displayName = CommonUtils.nullToEmpty(phones.getString(DISPLAY_NAME_COLUMN_IDX));
                        if (CommonUtils.isEmptyOrNull(displayName)) {
                            // Couldn't resolve display name
                            toReturn = null;
                        } else {
                            toReturn = new PhoneContact();
                            toReturn.setContactListId(phones.getLong(CONTACT_LIST_ID));
                            toReturn.setName(displayName);
                            toReturn.addPhone(normalizedPhone);
                        }
                    } else {
                        toReturn = null; // Cannot find caller
                    }
                    return toReturn;
                } finally {
                    phones.close();
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            if (Logger.LOG) {
                Logger.report(ContactServices.class, "getContactByPhone", e);
            } else {
                BugHandler.sendException(e);
            }
        }
        return null;
    }

    /**
     * Reads the display name for an address-book id into a PhoneContact without phones or emails.
     * It is null when no contact has that id, the name is empty or anything fails.
     */
    public static PhoneContact getContactByLocalContactId(Context ctx, long localContactId) {
        try {
            Cursor phones = ctx.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[] {
                            ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID,
                    }, ContactsContract.Contacts._ID + "=?",
                    new String[] {
                            String.valueOf(localContactId)
                    }, null);
            if (phones != null) {
                try {
                    PhoneContact toReturn;
                    if (phones.moveToFirst()) {
                        final int DISPLAY_NAME_COLUMN_IDX = phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                        final int CONTACT_LIST_ID = phones.getColumnIndex(ContactsContract.Contacts._ID);

                        String displayName = CommonUtils.nullToEmpty(phones.getString(DISPLAY_NAME_COLUMN_IDX));
                        if (CommonUtils.isEmptyOrNull(displayName)) {
                            // Couldn't resolve display name
                            toReturn = null;
                        } else {
                            toReturn = new PhoneContact();
                            toReturn.setContactListId(phones.getLong(CONTACT_LIST_ID));
                            toReturn.setName(displayName);
                        }
                    } else {
                        toReturn = null; // Cannot find the contact
                    }
                    return toReturn;
                } finally {
                    phones.close();
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            if (Logger.LOG) {
                Logger.report(ContactServices.class, "getContactByLocalContactId", e);
            } else {
                BugHandler.sendException(e);
            }
        }
        return null;
    }

    /**
     * SIM country ISO from TelephonyManager, or null when the call throws. The exception is
     * reported.
     */
    public static String getSimCountryISO() {
        String toReturn;
        try {
            TelephonyManager tMgr = (TelephonyManager) VelleviaApplication.get().getSystemService(Context.TELEPHONY_SERVICE);
            toReturn = tMgr.getSimCountryIso();
        } catch (Exception e) {
            if (Logger.LOG) {
                Logger.report(ContactServices.class, "getSimCountryISO", e);
            } else {
                BugHandler.sendException(e);
            }
            toReturn = null;
        }
        return toReturn;
    }

    /**
     * Line number from TelephonyManager, which may itself be null or empty. A failure, such as a
     * missing permission, is reported and gives null.
     */
    public static String getPhoneNumber() {
        String toReturn;
        try {
            TelephonyManager tMgr = (TelephonyManager) VelleviaApplication.get().getSystemService(Context.TELEPHONY_SERVICE);
            toReturn = tMgr.getLine1Number();
            if (Logger.LOG) {
                Logger.Log(ContactServices.class, "getPhoneNumber", toReturn);
            }
        } catch (Exception e) {
            if (Logger.LOG) {
                Logger.report(ContactServices.class, "getPhoneNumber", e);
            } else {
                BugHandler.sendException(e);
            }
            toReturn = null;
        }
        return toReturn;
    }

    /**
     * Prints telephony identifiers, account names and types, and the user profile to standard
     * output. It returns nothing.
     */
    @Deprecated
    public static void getDefaultCountryCodeOld() {
        TelephonyManager tMgr = (TelephonyManager) VelleviaApplication.get().getSystemService(Context.TELEPHONY_SERVICE);
        tMgr.getLine1Number();
        System.out.println("CONTACT Line1Number: " + tMgr.getLine1Number());
        System.out.println("CONTACT SimCountryIso: " + tMgr.getSimCountryIso());
        System.out.println("CONTACT SimOperator: " + tMgr.getSimOperator());
        System.out.println("CONTACT SimOperator: " + tMgr.getSimOperatorName());
        System.out.println("CONTACT SubscriberId: " + tMgr.getSubscriberId());
        System.out.println("CONTACT SimOperator: " + tMgr.getSimSerialNumber());

        AccountManager am = AccountManager.get(VelleviaApplication.get());
        Account[] accounts = am.getAccounts();
        for (Account ac : accounts) {
            String acname = ac.name;
            String actype = ac.type;
            System.out.println("CONTACT Accounts : " + acname + ", " + actype);
        }

        UserProfile userProfile = getUserProfile(VelleviaApplication.get());

        for (String name : userProfile.possibleNames()) {
            System.out.println("CONTACT name: " + name);
        }
        for (String email : userProfile.possibleEmails()) {
            System.out.println("CONTACT email: " + email);
        }
        for (String phone_number : userProfile.possiblePhoneNumbers()) {
            System.out.println("CONTACT phone_number: " + phone_number);
        }
        System.out.println("CONTACT _possible_photo: " + String.valueOf(userProfile.possiblePhoto()));
        System.out.println("CONTACT _primary_email: " + userProfile.primaryEmail());
        System.out.println("CONTACT _primary_name: " + userProfile._primary_name);
        System.out.println("CONTACT _primary_phone_number: " + userProfile.primaryPhoneNumber());

    }

    /**
     * Chooses the profile-contact source on Ice Cream Sandwich and later and the account and
     * telephony source before it.
     */
    public static UserProfile getUserProfile(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? getUserProfileOnIcsDevice(context)
                : getUserProfileOnGingerbreadDevice(context);
    }

    /**
     * Profile for older devices: the names of "com.google" accounts that match
     * Patterns.EMAIL_ADDRESS become possible emails, and the line number, when telephony exists, a
     * possible phone. No names, primary values or photo are set.
     */
    private static UserProfile getUserProfileOnGingerbreadDevice(Context context) {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
        Matcher valid_email_address = emailPattern.matcher("");

        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");

        UserProfile user_profile = new UserProfile();

        // Retrieve all known email addresses.
        for (Account account : accounts) {
            if (valid_email_address.reset(account.name).matches()) {
                user_profile.addPossibleEmail(account.name);
            }
        }

        // Retrieve user number
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            // addPossiblePhoneNumber ignores null, so a device without a known line number adds
            // nothing.
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            user_profile.addPossiblePhoneNumber(telephony.getLine1Number());
        }

        return user_profile;
    }

    /**
     * Reads the data rows of the device owner's profile contact for four MIME types and routes
     * each by type into a UserProfile. Rows are sorted by IS_PRIMARY descending, so primary values
     * arrive first.
     */
    @SuppressLint("InlinedApi")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static UserProfile getUserProfileOnIcsDevice(Context context) {
        // Retrieve all possible user information from the contact book.

        ContentResolver content = context.getContentResolver();

        Cursor cursor = content.query(
                // Retrieves data rows for the device user's 'profile' contact.
                Uri.withAppendedPath(
                        ContactsContract.Profile.CONTENT_URI,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY),

                // Select only email or phone columns or name rows.
                ProfileQuery.PROJECTION,

                // Select rows that contain email addresses or phone numbers or name.
                ContactsContract.Contacts.Data.MIMETYPE + "=?" + " OR "
                        + ContactsContract.Contacts.Data.MIMETYPE + "=?" + " OR "
                        + ContactsContract.Contacts.Data.MIMETYPE + "=?" + " OR "
                        + ContactsContract.Contacts.Data.MIMETYPE + "=?",
                new String[] {
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, },

                // Show primary rows first. Note that there won't be a primary
                // email address if the user hasn't specified one.
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY + " DESC");

        UserProfile user_profile = new UserProfile();

        // The cursor starts before its first row, so moveToNext visits every row, including the
        // first.
        while (cursor.moveToNext() && !cursor.isAfterLast()) {
            String mimeType = cursor.getString(ProfileQuery.MIME_TYPE);
            if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                // An address becomes primary when its row's IS_PRIMARY value is above 0.
                user_profile.addPossibleEmail(cursor.getString(ProfileQuery.EMAIL), cursor.getInt(ProfileQuery.IS_PRIMARY_EMAIL) > 0);
            } else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                user_profile.addPossibleName(cursor.getString(ProfileQuery.GIVEN_NAME) + " " + cursor.getString(ProfileQuery.FAMILY_NAME));
            } else if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                user_profile.addPossiblePhoneNumber(cursor.getString(ProfileQuery.PHONE_NUMBER), cursor.getInt(ProfileQuery.IS_PRIMARY_PHONE_NUMBER) > 0);
            } else if (mimeType.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
                user_profile.addPossiblePhoto(Uri.parse(cursor.getString(ProfileQuery.PHOTO)));
            }
        }

        cursor.close();

        return user_profile;
    }

    /**
     * Fills the contact's infos from the address book only when its provider is "contactList" and
     * it has neither emails nor phones. Other contacts are left unchanged. getProvider must not
     * return null.
     */
    public static void retrieveEmailAndPhones(LightContact contact, String countryCode) {
        if (contact.getProvider().equals("contactList") && (!contact.hasEmails() && !contact.hasPhones())) {
            TreeSet<ContactInfo> contactInfos = getContactInfo(contact, VelleviaApplication.get(), false, false);
            contact.setContactInfos(contactInfos);
        }
    }

    /**
     * Modes handled by queryDatabase. SELECT_RECIPIENTS has no case of its own and takes the
     * default branch.
     */
    public static enum USER_ENUM_MODE {
        CONVERSATIONS,
        CONVERSATIONS_EXCLUDING_HIDDEN,
        INVITATION_ALL,
        INVITATION_FB,
        INVITATION_EMAIL,
        INVITATION_PHONE,
        SELECT_RECIPIENTS,
        BLOCKED_MUTED,
        RECENTLY_JOIN,
        BIRTHDAY,
        VELLEVIA_ONLY, RECENTLY_CONTACTED,
    }

    /**
     * Local-only query: facebook and vellevia rows are always excluded, and local rows are
     * excluded only when both phones and emails are.
     */
    private static Cursor queryAllLocalContacts(String keyword,
            boolean excludeSelected,
            boolean excludePhones,
            boolean excludeEmails,
            boolean excludeInvitedLast24Hours) {
        boolean excludeFacebook = true;
        boolean excludeVellevia = true;
        boolean excludeLocalContacts = excludePhones && excludeEmails;
        return queryAllContacts(keyword, excludeSelected, excludeFacebook, excludeVellevia, excludeLocalContacts,
                excludePhones, excludeEmails, excludeInvitedLast24Hours);
    }

    /**
     * Non-local query: facebook rows are included only while the account is connected, and nothing
     * else is filtered.
     */
    private static Cursor queryAllNonLocalContacts(String keyword, boolean excludeSelected,
            boolean excludeLocal) {
        boolean excludeFacebook = !VelleviaSharedPreferences.getFacebookConnected(VelleviaApplication.get());
        boolean excludeVellevia = false;
        boolean excludePhones = false;
        boolean excludeEmails = false;
        boolean excludeInvitedLast24Hours = false;
        return queryAllContacts(keyword, excludeSelected, excludeFacebook, excludeVellevia, excludeLocal,
                excludePhones, excludeEmails, excludeInvitedLast24Hours);
    }

    /**
     * Refreshes the friends table when more than a day has passed since lastUpdateContact.
     * Example: a value of 0 always passes. The update time is stored before the fetch and reset to
     * 0 on IOException or BusinessException, so the next call tries again. Other exceptions
     * propagate.
     */
    public static void insertAndUpdateVelleviaUser(String uId, String accessToken, long lastUpdateContact) {
        if ((System.currentTimeMillis() - lastUpdateContact) > MAX_UPDATE_FRIENDS_LIMIT) {
            try {
                VelleviaSharedPreferences.setLastUserFriendsUpdate(System.currentTimeMillis());
                JSONArray array = InternetFetcerJSON.userFriendsAsJSONObjectWithoutContactList(
                        uId,
                        accessToken).optJSONArray("data");
                if (array != null) {
                    // The whole table is replaced only when the response has a "data" array.
                    // Without one, the current friends stay.
                    DatabaseHandler.deleteFriends();
                    DatabaseHandler.insertFriends(array);
                }
            } catch (IOException e) {
                VelleviaSharedPreferences.setLastUserFriendsUpdate(0);
                if (Logger.LOG) {
                    Logger.report(ContactServices.class, "insertAndUpdateVelleviaUser", e);
                }
            } catch (BusinessException e) {
                VelleviaSharedPreferences.setLastUserFriendsUpdate(0);
                // A BusinessException that asks for it also logs the user out through
                // StaticTools.logout.
                if (e.isEnforceLogout()) {
                    StaticTools.logout(VelleviaApplication.get());
                }
            }
        }
    }

    /**
     * Counts local_contact rows with a non-null hash_key, read straight from the readable SQLite
     * database. Returns 0 when there is no row or the cursor is null.
     */
    public static int queryCountLocalContactTable() {
        StringBuilder localQuery = new StringBuilder();
        StringBuilder whereClauseLocal = new StringBuilder();
        if (whereClauseLocal.length() > 0) {
            whereClauseLocal.append(" and ");
        }
        whereClauseLocal.append("hash_key").append(" is not null ");
        localQuery.append("SELECT count(*) ");
        localQuery.append(" FROM ").append("local_contact");
        if (whereClauseLocal.length() > 0) {
            localQuery.append(" WHERE ").append(whereClauseLocal);
        }
        localQuery.append(" ORDER BY ").append("_id");
        Cursor cursor = DatabaseHandler.getInstance(VelleviaApplication.get()).getReadableDatabase()
                .rawQuery(localQuery.toString(), null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                } else {
                    return 0;
                }
            } finally {
                cursor.close();
            }
        } else {
            return 0;
        }
    }

    /**
     * All columns of local_contact rows with a non-null hash_key, ordered by _id. The caller owns
     * the cursor and has to close it.
     */
    public static Cursor queryLocalContactTable() {
        StringBuilder localQuery = new StringBuilder();
        StringBuilder whereClauseLocal = new StringBuilder();
        if (whereClauseLocal.length() > 0) {
            whereClauseLocal.append(" and ");
        }
        whereClauseLocal.append("hash_key").append(" is not null ");
        localQuery.append("SELECT * ");
        localQuery.append(" FROM ").append("local_contact");
        if (whereClauseLocal.length() > 0) {
            localQuery.append(" WHERE ").append(whereClauseLocal);
        }
        localQuery.append(" ORDER BY ").append("_id");
        return DatabaseHandler.getInstance(VelleviaApplication.get()).getReadableDatabase()
                .rawQuery(localQuery.toString(), null);
    }

    /**
     * SQL text paired with its bound arguments, listed in the order their placeholders appear.
     */
    private static final class Query {

        private final String query;

        private final List<String> parameters;

        public Query(String query, List<String> parameters) {
            this.query = query;
            this.parameters = parameters;
        }
    }

    /**
     * Builds the local_contact select (alias a) for the UNION in queryAllContacts. Its column list
     * follows LocalContactsTable.FIELDS and must line up, position by position, with
     * VelleviaFriendsTable.FIELDS on the other side. Parameters are appended in the order their
     * placeholders appear in the text.
     */
    private static Query generateLocalQuery(
            String keyword,
            boolean excludeHiddenConversations,
            boolean excludeSelected,
            boolean excludeFacebook,
            boolean excludeVellevia,
            boolean excludeLocalContacts,
            boolean excludePhones,
            boolean excludeEmails,
            boolean excludeInvitedLast24Hours,
            boolean includeThreadIfApplicable) {
        List<String> whereClauseParameters = new ArrayList<String>();
        StringBuilder whereClauseLocal = new StringBuilder();
        // Keeps contacts never invited or invited before now minus one day. The threshold is
        // written into the SQL as a number. Example: now 200,000,000 ms gives 113,600,000.
        if (excludeInvitedLast24Hours) {
            if (whereClauseLocal.length() > 0) {
                whereClauseLocal.append(" and ");
            }
            long timestamp24HoursAgo = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
            whereClauseLocal.append("(").append("a").append(".").append("last_invitation_timestamp")
                    .append(" < ").append(timestamp24HoursAgo).append(" ");
            whereClauseLocal.append(" or a.").append("last_invitation_timestamp").append(" is null) ");
        }
        // Without phones, only rows with a non-empty emails column remain. Without emails, only
        // rows with phones remain.
        if (excludePhones) {
            if (whereClauseLocal.length() > 0) {
                whereClauseLocal.append(" and ");
            }
            whereClauseLocal.append(" a.").append("emails").append(" <> '' ");
        }
        if (excludeEmails) {
            if (whereClauseLocal.length() > 0) {
                whereClauseLocal.append(" and ");
            }
            whereClauseLocal.append(" a.").append("phones").append(" <> '' ");
        }
        // Selected recipients with a positive local id are left out. Their ids come from a
        // TreeSet, so the bound values follow string order, which matches the single IN list.
        if (excludeSelected) {
            Set<LightContact> recipients = VelleviaSharedPreferences.getRecipients();
            Set<String> ids = new TreeSet<String>();
            for (LightContact recipient : recipients) {
                if (recipient.getLocalContactId() > 0) {
                    ids.add(String.valueOf(recipient.getLocalContactId()));
                }
            }
            if (ids != null && ids.size() > 0) {
                if (whereClauseLocal.length() > 0) {
                    whereClauseLocal.append(" and ");
                }
                whereClauseLocal.append("a").append(".").append("local_id").append(" not in (")
                        .append(DatabaseHandler.makePlaceholders(ids.size())).append(") ");
                whereClauseParameters.addAll(ids);
            }
        }

        if (whereClauseLocal.length() > 0) {
            whereClauseLocal.append(" and ");
        }
        whereClauseLocal.append("a").append(".").append("hash_key").append(" is not null ");

        if (whereClauseLocal.length() > 0) {
            whereClauseLocal.append(" and ");
        }
        // Local contacts already flagged as Vellevia users are left to the vellevia_users side of
        // the union.
        whereClauseLocal.append("a").append(".").append("is_vellevia").append(" = ").append(0);

        // The keyword is matched, lower-cased, against "first last". Example: "ann b" matches
        // first name "Ann" with last name "Bell".
        if (keyword != null && keyword.trim().length() > 0) {
            if (whereClauseLocal.length() > 0) {
                whereClauseLocal.append(" and ");
            }
            whereClauseLocal.append(" lower(a").append(".").append("user_firstname").append("||' '||a").append(".")
                    .append("user_lastname").append(") like ? ");
            whereClauseParameters.add("%" + keyword.toLowerCase() + "%");
        }

        // b exists only when conversations are joined, so the hidden filter depends on
        // includeThreadIfApplicable.
        if (excludeHiddenConversations && includeThreadIfApplicable) {
            if (whereClauseLocal.length() > 0) {
                whereClauseLocal.append(" and ");
            }
            whereClauseLocal.append("b").append(".").append("is_hidden").append("=").append(0);
        }

        StringBuilder localQuery = new StringBuilder();
        // DISTINCT removes identical output rows.
        localQuery.append("SELECT DISTINCT ");
        {
            boolean isFirst = true;
            for (String column : LocalContactsTable.FIELDS) {
                if (!isFirst) {
                    localQuery.append(",");
                }
                // _id and local_id are qualified with alias a because the joined
                // conversations_table b has columns with those names too. The aliases keep the
                // output names unchanged for the UNION.
                if ("_id".equals(column) || "local_id".equals(column)) {
                    localQuery.append("a").append(".").append(column).append(" as ").append(column);
                } else {
                    localQuery.append(column);
                }
                isFirst = false;
            }

            // With the join, each local contact gets aggregates over its conversations: the
            // highest conversation id, the latest update with 0 for none, and the largest status
            // with '' for none. GROUP BY a._id below gives one row per contact.
            if (includeThreadIfApplicable) {
                if (!isFirst) {
                    localQuery.append(",");
                }
                localQuery.append("MAX(").append("b").append(".").append("_id").append(") as ")
                        .append("conversations_table__id");

                isFirst = false;

                if (!isFirst) {
                    localQuery.append(",");
                }
                localQuery.append("MAX(IFNULL(").append("b").append(".").append("last_update_convs").append(", 0)) as ")
                        .append("conversations_table_last_update_convs");
                isFirst = false;

                if (!isFirst) {
                    localQuery.append(",");
                }
                localQuery.append("MAX(IFNULL(").append("b").append(".").append("status").append(", '')) ")
                        .append(" as ").append("conversations_table_status");

            }
        }
        localQuery.append(" FROM ").append("local_contact").append(" a");
        if (includeThreadIfApplicable) {
            // A LEFT JOIN keeps contacts that have no conversation, and their b values are null
            // before IFNULL.
            localQuery.append(" LEFT JOIN ").append("conversations_table").append(" b ON a.").append("local_id").append("=b.").append("local_id");
        }

        if (whereClauseLocal.length() > 0) {
            localQuery.append(" WHERE ").append(whereClauseLocal);
        }

        if (includeThreadIfApplicable) {
            localQuery.append(" GROUP BY a.").append("_id");
        }

        return new Query(localQuery.toString(), whereClauseParameters);
    }

    /**
     * Builds the vellevia_users select (alias c) for the UNION. Its column list follows
     * VelleviaFriendsTable.FIELDS, and its parameters come first in the combined list.
     */
    private static Query generateNonLocalQuery(
            String keyword,
            boolean excludeHiddenConversations,
            boolean excludeSelected,
            boolean excludeFacebook,
            boolean excludeVellevia,
            boolean excludeLocalContacts,
            boolean excludePhones,
            boolean excludeEmails,
            boolean excludeInvitedLast24Hours,
            boolean onlyRecentlyJoined,
            boolean includeThreadIfApplicable) {
        List<String> whereClauseParameters = new ArrayList<String>();
        StringBuilder whereClauseNonLocal = new StringBuilder();
        // The recently-joined filter is only set for queryVelleviaRecentlyJoinedOnly.
        if (onlyRecentlyJoined) {
            if (whereClauseNonLocal.length() > 0) {
                whereClauseNonLocal.append(" and ");
            }
            Calendar cal = Calendar.getInstance();
            // "Recently joined" means a vellevia_join later than the same local time 30 days ago.
            // Calendar takes care of month lengths.
            cal.add(Calendar.DATE, -30);
            long long30DaysBefore = cal.getTimeInMillis();
            whereClauseNonLocal.append("vellevia_join").append(" > ").append(long30DaysBefore).append(" ");
        }
        // Same one-day invitation threshold as the local side, without an alias because
        // vellevia_users is the only table with that column here.
        if (excludeInvitedLast24Hours) {
            if (whereClauseNonLocal.length() > 0) {
                whereClauseNonLocal.append(" and ");
            }
            long timestamp24HoursAgo = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
            whereClauseNonLocal.append("(").append("last_invitation_timestamp").append(" < ").append(timestamp24HoursAgo)
                    .append(" ");
            whereClauseNonLocal.append(" or ").append("last_invitation_timestamp").append(" is null) ");
        }
        // Recipients are matched on their network id against c._id, unlike the local side, which
        // uses the local id.
        if (excludeSelected) {
            Set<LightContact> recipients = VelleviaSharedPreferences.getRecipients();
            Set<String> ids = new TreeSet<String>();
            for (LightContact recipient : recipients) {
                if (recipient.getId() != null) {
                    ids.add(recipient.getId());
                }
            }
            if (ids != null && ids.size() > 0) {
                if (whereClauseNonLocal.length() > 0) {
                    whereClauseNonLocal.append(" and ");
                }
                whereClauseNonLocal.append("c").append(".").append("_id").append(" not in (")
                        .append(DatabaseHandler.makePlaceholders(ids.size())).append(") ");
                whereClauseParameters.addAll(ids);
            }
        }

        if (whereClauseNonLocal.length() > 0) {
            whereClauseNonLocal.append(" and ");
        }
        // Blocked users are always left out, and the 0 is bound as a parameter.
        whereClauseNonLocal.append("blocked").append(" = ? ");
        whereClauseParameters.add(String.valueOf(0));

        if (excludeFacebook) {
            if (whereClauseNonLocal.length() > 0) {
                whereClauseNonLocal.append(" and ");
            }
            // Provider codes come from convertProviderToDatabaseProvider: 1 is facebook and 0 is
            // vellevia.
            whereClauseNonLocal.append("provider").append(" != ? ");
            whereClauseParameters.add(String.valueOf(1));
        }
        if (excludeVellevia) {
            if (whereClauseNonLocal.length() > 0) {
                whereClauseNonLocal.append(" and ");
            }
            whereClauseNonLocal.append("provider").append(" != ? ");
            whereClauseParameters.add(String.valueOf(0));
        }
        // Same "first last" substring match as the local query.
        if (keyword != null && keyword.length() > 0) {
            if (whereClauseNonLocal.length() > 0) {
                whereClauseNonLocal.append(" and ");
            }
            whereClauseNonLocal.append(" lower(").append("user_firstname").append("||' '||")
                    .append("user_lastname").append(") like ? ");
            whereClauseParameters.add("%" + keyword.toLowerCase() + "%");
        }
        if (excludeHiddenConversations && includeThreadIfApplicable) {
            if (whereClauseNonLocal.length() > 0) {
                whereClauseNonLocal.append(" and ");
            }
            whereClauseNonLocal.append("b").append(".").append("is_hidden").append("=").append(0);
        }
        StringBuilder nonLocalQuery = new StringBuilder();
        nonLocalQuery.append("SELECT ");
        {
            boolean isFirst = true;
            for (String column : VelleviaFriendsTable.FIELDS) {
                if (!isFirst) {
                    nonLocalQuery.append(",");
                }
                // Qualified for the same reason as on the local side, since conversations_table
                // also has these columns.
                if ("_id".equals(column) || "local_id".equals(column)) {
                    nonLocalQuery.append("c").append(".").append(column).append(" as ").append(column);
                } else {
                    nonLocalQuery.append(column);
                }
                isFirst = false;
            }

            // There is no GROUP BY here, unlike the local side, so the b columns come straight
            // from each joined conversation row.
            if (includeThreadIfApplicable) {
                if (!isFirst) {
                    nonLocalQuery.append(",");
                }
                nonLocalQuery.append("b").append(".").append("_id").append(" as ")
                        .append("conversations_table__id");
                isFirst = false;

                if (!isFirst) {
                    nonLocalQuery.append(",");
                }
                nonLocalQuery.append("IFNULL(").append("b").append(".").append("last_update_convs").append(", 0)")
                        .append(" as ")
                        .append("conversations_table_last_update_convs");
                isFirst = false;

                if (!isFirst) {
                    nonLocalQuery.append(",");
                }
                nonLocalQuery.append("b").append(".").append("status").append(" as ")
                        .append("conversations_table_status");
            }
        }

        nonLocalQuery.append(" FROM ").append("vellevia_users").append(" c ");
        if (includeThreadIfApplicable) {
            // Vellevia users are joined to conversations by other_user_id, while local contacts
            // use local_id.
            nonLocalQuery.append(" LEFT JOIN ").append("conversations_table").append(" b ON c.").append("_id").append("=b.").append("other_user_id");
        }

        if (whereClauseNonLocal.length() > 0) {
            nonLocalQuery.append(" WHERE ").append(whereClauseNonLocal);
        }
        return new Query(nonLocalQuery.toString(), whereClauseParameters);
    }

    /**
     * Convenience form: no conversation join, no hidden or recently-joined filter, and the typed
     * email or phone row kept.
     */
    private static Cursor queryAllContacts(
            String keyword,
            boolean excludeSelected,
            boolean excludeFacebook,
            boolean excludeVellevia,
            boolean excludeLocalContacts,
            boolean excludePhones,
            boolean excludeEmails,
            boolean excludeInvitedLast24Hours) {
        boolean excludeDynamic = false;
        boolean includeThreadIfApplicable = false;
        boolean excludeHidden = false;// Not used if includeThreadIfApplicable is false
        boolean onlyRecentlyJoined = false;
        return queryAllContacts(keyword, excludeHidden, excludeSelected, excludeFacebook, excludeVellevia, excludeLocalContacts, excludePhones,
                excludeEmails, excludeInvitedLast24Hours, excludeDynamic, includeThreadIfApplicable, onlyRecentlyJoined);
    }

    /**
     * When facebook, vellevia and local rows are all excluded, only the typed email or phone row
     * is returned. Otherwise the vellevia_users select is included when vellevia or facebook rows
     * are wanted, and the local_contact select when phones or emails are wanted. The result is
     * ordered and, unless excludeDynamic is set, merged after the dynamic row.
     */
    private static Cursor queryAllContacts(
            String keyword,
            boolean excludeHiddenConversations,
            boolean excludeSelected,
            boolean excludeFacebook,
            boolean excludeVellevia,
            boolean excludeLocalContacts,
            boolean excludePhones,
            boolean excludeEmails,
            boolean excludeInvitedLast24Hours,
            boolean excludeDynamic,
            boolean includeThreadIfApplicable,
            boolean onlyRecentlyJoined) {
        Cursor unionCursor;
        if (excludeFacebook && excludeVellevia && excludeLocalContacts) {
            unionCursor = new MergeCursor(new Cursor[] {
                getDynamicCursor(VelleviaApplication.get(), keyword)
            });
        } else {
            String temp_order_by;
            if (includeThreadIfApplicable) {
                // With conversations joined, the most recent conversation comes first. Otherwise
                // top users come first, then Vellevia users, then by name.
                temp_order_by = "conversations_table_last_update_convs" + " desc, "
                        + "user_lastname" + " ASC, "
                        + "user_firstname" + " ASC, "
                        + "provider" + " DESC";
            } else {
                temp_order_by = "pinnata_top_user" + " DESC, "
                        + "is_vellevia" + " DESC, "
                        + "user_lastname" + ", "
                        + "user_firstname" + "," + "_id" + " ASC";
            }
            final String orderBy = temp_order_by;
            ArrayList<Query> queries = new ArrayList<Query>();
            // The non-local select is added first, so its parameters come first in the combined
            // list.
            if (!excludeVellevia || !excludeFacebook) {
                queries.add(generateNonLocalQuery(keyword, excludeHiddenConversations, excludeSelected, excludeFacebook, excludeVellevia,
                        excludeLocalContacts, excludePhones, excludeEmails, excludeInvitedLast24Hours, onlyRecentlyJoined,
                        includeThreadIfApplicable));
            }
            if (!excludePhones || !excludeEmails) {
                queries.add(generateLocalQuery(keyword, excludeHiddenConversations, excludeSelected, excludeFacebook, excludeVellevia,
                        excludeLocalContacts, excludePhones, excludeEmails, excludeInvitedLast24Hours, includeThreadIfApplicable));
            }

            boolean hasUnion = false;
            StringBuilder unionQuery = new StringBuilder();
            List<String> parameters = new ArrayList<String>();

            // Parameters are concatenated in the same order as the selects. Example: keyword "an"
            // with no selected recipients gives ["0", "%an%"] from vellevia_users, then ["%an%"]
            // from local_contact.
            for (Query query : queries) {
                if (unionQuery.length() > 0) {
                    hasUnion = true;
                    unionQuery.append(" UNION ");
                }

                unionQuery.append(query.query);
                parameters.addAll(query.parameters);
            }

            // With two selects, the UNION is wrapped in SELECT * FROM (...), so ORDER BY applies
            // to the combined rows by column name. UNION also removes identical rows across the
            // two sides.
            if (hasUnion) {
                String tmp = "SELECT * FROM (" + unionQuery.toString() + ") ";
                unionQuery.setLength(0);
                unionQuery.append(tmp);
            }

            unionQuery.append(" order by ");
            unionQuery.append(orderBy);

            unionCursor = DatabaseHandler.getInstance(VelleviaApplication.get()).getReadableDatabase()
                    .rawQuery(unionQuery.toString(), parameters.toArray(new String[] {}));
            if (Logger.LOG) {
                Logger.Log(ContactServices.class, "queryAllContacts", " Query:", unionQuery.toString());
            }
            // The dynamic row is placed before the database rows, so a typed email or phone shows
            // first.
            if (!excludeDynamic) {
                unionCursor = new MergeCursor(new Cursor[] {
                        getDynamicCursor(VelleviaApplication.get(), keyword), unionCursor
                });
            }
        }
        return unionCursor;
    }

    /**
     * Birthday list. It returns null when every source is excluded, after the debug check.
     * Otherwise it matches dateOdBirth against stringCurrentDate for unblocked, non-selected
     * vellevia_users rows. queryDatabase's BIRTHDAY case passes excludeLocalContacts true.
     */
    private static Cursor queryAllContactsWithBirthday(
            String keyword,
            String stringCurrentDate,
            boolean excludeSelected,
            boolean excludeFacebook,
            boolean excludeVellevia,
            boolean excludeLocalContacts) {
        Cursor toReturn;
        if (excludeFacebook && excludeVellevia && excludeLocalContacts) {
            DebugUtils.throwIllegalStateInCaseOfDebug("This is a very stupid use of this method!!");
            toReturn = null;
        } else {
            List<String> whereClauseParameters = new ArrayList<String>();
            StringBuilder whereClauseNonLocal = new StringBuilder();
            if (!excludeFacebook || !excludeVellevia) {
                if (excludeSelected) {
                    Set<LightContact> recipients = VelleviaSharedPreferences.getRecipients();
                    Set<String> ids = new TreeSet<String>();
                    for (LightContact recipient : recipients) {
                        if (recipient.getId() != null) {
                            ids.add(recipient.getId());
                        }
                    }
                    if (ids != null && ids.size() > 0) {
                        if (whereClauseNonLocal.length() > 0) {
                            whereClauseNonLocal.append(" and ");
                        }
                        whereClauseNonLocal.append("_id").append(" not in (")
                                .append(DatabaseHandler.makePlaceholders(ids.size())).append(") ");
                        whereClauseParameters.addAll(ids);
                    }
                }

                if (whereClauseNonLocal.length() > 0) {
                    whereClauseNonLocal.append(" and ");
                }
                whereClauseNonLocal.append("blocked").append(" = ? ");
                whereClauseParameters.add(String.valueOf(0));

                if (whereClauseNonLocal.length() > 0) {
                    whereClauseNonLocal.append(" and ");
                }
                // The date is bound to a LIKE, so any % or _ in it act as wildcards. queryDatabase
                // passes CommonUtils.toDayMonthString of today.
                whereClauseNonLocal.append("dateOdBirth").append(" like ? ");
                whereClauseParameters.add(stringCurrentDate);

                if (excludeFacebook) {
                    if (whereClauseNonLocal.length() > 0) {
                        whereClauseNonLocal.append(" and ");
                    }
                    whereClauseNonLocal.append("provider").append(" != ? ");
                    whereClauseParameters.add(String.valueOf(1));
                }
                if (excludeVellevia) {
                    if (whereClauseNonLocal.length() > 0) {
                        whereClauseNonLocal.append(" and ");
                    }
                    whereClauseNonLocal.append("provider").append(" != ? ");
                    whereClauseParameters.add(String.valueOf(0));
                }
                if (keyword != null && keyword.length() > 0) {
                    if (whereClauseNonLocal.length() > 0) {
                        whereClauseNonLocal.append(" and ");
                    }
                    whereClauseNonLocal.append(" lower(").append("user_firstname").append("||' '||")
                            .append("user_lastname").append(") like ? ");
                    whereClauseParameters.add("%" + keyword.toLowerCase() + "%");
                }
            }
            // With local contacts excluded, vellevia_users is queried directly through
            // SQLiteDatabase.query with the non-local where clause.
            if (excludeLocalContacts) {
                toReturn = DatabaseHandler.getInstance(VelleviaApplication.get()).getReadableDatabase()
                        .query("vellevia_users", VelleviaFriendsTable.FIELDS, whereClauseNonLocal.toString(),
                                whereClauseParameters
                                        .toArray(new String[] {}), null, null, "pinnata_top_user" + ", "
                                        + "is_vellevia" + " desc, " + "user_lastname" + ", "
                                        + "user_firstname"
                                        + " ASC");
            } else {
                StringBuilder localQuery = new StringBuilder();
                StringBuilder whereClauseLocal = new StringBuilder();
                if (excludeSelected) {
                    Set<LightContact> recipients = VelleviaSharedPreferences.getRecipients();
                    Set<String> ids = new TreeSet<String>();
                    for (LightContact recipient : recipients) {
                        if (recipient.getLocalContactId() > 0) {
                            ids.add(String.valueOf(recipient.getLocalContactId()));
                        }
                    }
                    if (ids != null && ids.size() > 0) {
                        if (whereClauseLocal.length() > 0) {
                            whereClauseLocal.append(" and ");
                        }
                        whereClauseLocal.append("a").append(".").append("local_id").append(" not in (")
                                .append(DatabaseHandler.makePlaceholders(ids.size())).append(") ");
                        whereClauseParameters.addAll(ids);
                    }
                }
                if (whereClauseLocal.length() > 0) {
                    whereClauseLocal.append(" and ");
                }
                whereClauseLocal.append("hash_key").append(" is not null ");

                if (whereClauseLocal.length() > 0) {
                    whereClauseLocal.append(" and ");
                }
                whereClauseLocal.append("is_vellevia").append(" = ").append(0);
                if (keyword != null && keyword.trim().length() > 0) {
                    if (whereClauseLocal.length() > 0) {
                        whereClauseLocal.append(" and ");
                    }
                    whereClauseNonLocal.append(" lower(").append("user_firstname").append("||' '||")
                            .append("user_lastname").append(") like ? ");
                    whereClauseParameters.add("%" + keyword.toLowerCase() + "%");
                }

                localQuery.append("SELECT ");
                {
                    boolean isFirst = true;
                    for (String column : LocalContactsTable.FIELDS) {
                        if (!isFirst) {
                            localQuery.append(",");
                        }
                        localQuery.append(column);
                        isFirst = false;
                    }
                }
                localQuery.append(" FROM ").append("local_contact").append(" a");

                if (whereClauseLocal.length() > 0) {
                    localQuery.append(" WHERE ").append(whereClauseLocal);
                }
                if (excludeFacebook && excludeVellevia) {
                    localQuery.append(" ORDER BY ")
                            .append("pinnata_top_user" + ", "
                                    + "is_vellevia" + " desc, " + "user_lastname"
                                    + ", "
                                    + "user_firstname" + " ASC");
                    toReturn = DatabaseHandler.getInstance(VelleviaApplication.get()).getReadableDatabase()
                            .rawQuery(localQuery.toString(), whereClauseParameters
                                    .toArray(new String[] {}));
                } else {
                    StringBuilder unionQuery = new StringBuilder();
                    unionQuery.append("SELECT ");
                    {
                        boolean isFirst = true;
                        for (String column : VelleviaFriendsTable.FIELDS) {
                            if (!isFirst) {
                                unionQuery.append(",");
                            }
                            unionQuery.append(column);
                            isFirst = false;
                        }
                    }

                    unionQuery.append(" FROM ").append("vellevia_users");

                    if (whereClauseNonLocal.length() > 0) {
                        unionQuery.append(" WHERE ").append(whereClauseNonLocal);
                    }

                    unionQuery.append(" UNION ");
                    unionQuery.append(localQuery);

                    unionQuery
                            .append(" ORDER BY ")
                            .append("pinnata_top_user" + ", "
                                    + "is_vellevia" + " desc, " + "user_lastname"
                                    + ", "
                                    + "user_firstname" + " ASC");
                    toReturn = DatabaseHandler.getInstance(VelleviaApplication.get()).getReadableDatabase()
                            .rawQuery(unionQuery.toString(), whereClauseParameters
                                    .toArray(new String[] {}));
                }
            }
        }
        return toReturn;
    }

    /**
     * Facebook friends only, with provider != 0 filtering out vellevia rows. No local select is
     * added, and the typed email or phone row is still merged in.
     */
    public static Cursor queryFacebookOnly(String keyword, boolean excludeSelected, boolean excludeInvitedLast24Hours) {
        boolean excludeFacebook = false;
        boolean excludeVellevia = true;
        boolean excludeLocal = true;
        boolean excludePhones = true;
        boolean excludeEmails = true;
        return queryAllContacts(keyword, excludeSelected, excludeFacebook, excludeVellevia, excludeLocal, excludePhones, excludeEmails,
                excludeInvitedLast24Hours);
    }

    /**
     * Vellevia users who joined within the last 30 days and are not selected or blocked. No
     * conversation join, and the dynamic row is kept.
     */
    public static Cursor queryVelleviaRecentlyJoinedOnly(String keyword) {
        boolean excludeHidden = false;
        boolean excludeSelected = true;
        boolean excludeFacebook = true;
        boolean excludeVellevia = false;
        boolean excludeLocal = true;
        boolean excludePhones = true;
        boolean excludeEmails = true;
        boolean excludeInvitedLast24Hours = false;
        return queryAllContacts(keyword, excludeHidden, excludeSelected, excludeFacebook, excludeVellevia, excludeLocal, excludePhones, excludeEmails,
                excludeInvitedLast24Hours, false, false, true);
    }

    /**
     * All unblocked, non-selected vellevia users plus the dynamic row for the keyword.
     */
    public static Cursor queryVelleviaOnly(String keyword) {
        boolean excludeSelected = true;
        boolean excludeFacebook = true;
        boolean excludeVellevia = false;
        boolean excludeLocal = true;
        boolean excludePhones = true;
        boolean excludeEmails = true;
        boolean excludeInvitedLast24Hours = false;
        return queryAllContacts(keyword, excludeSelected, excludeFacebook, excludeVellevia, excludeLocal, excludePhones, excludeEmails,
                excludeInvitedLast24Hours);
    }

    /**
     * True when local_contact has at least one row of any kind. The count is read through the
     * provider under the alias _count.
     */
    public static boolean hasLocalContactInDatabase() {
        long start = System.currentTimeMillis();
        Cursor cursor = VelleviaApplication.get().getContentResolver()
                .query(Providers.URI_LOCAL_CONTACTS,
                        new String[] { "count(*) _count" }, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int count = CursorUtils.getInt(cursor, "_count");
                return count > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (Logger.LOG) {
            Logger.Log(ContactServices.class, "hasLocalContactInDatabase", "DB TIME:",
                    System.currentTimeMillis() - start, "ms");
        }
        return false;
    }

    /**
     * Turns a mode and an optional keyword into one cursor that the caller owns. A blank keyword
     * becomes null first, so it filters nothing and creates no dynamic row.
     */
    public static Cursor queryDatabase(USER_ENUM_MODE setUserModeData, String keyword) {
		if (keyword != null && keyword.trim().length() == 0) {
			keyword = null;
		}
        Cursor toReturn;
		boolean hasLocalContactInDatabase = hasLocalContactInDatabase();
		switch (setUserModeData) {
            case CONVERSATIONS:
            // Conversation lists include vellevia users, facebook rows only when connected, and
            // local contacts only when the table has rows. The thread join is on. Hidden
            // conversations are filtered only in CONVERSATIONS_EXCLUDING_HIDDEN.
            case CONVERSATIONS_EXCLUDING_HIDDEN: {
                boolean excludeFacebook = !VelleviaSharedPreferences.getFacebookConnected(VelleviaApplication.get());
                boolean excludePhone = !hasLocalContactInDatabase;
                boolean excludeEmail = !hasLocalContactInDatabase;
                boolean excludeLocal = !hasLocalContactInDatabase;
                boolean excludeSelected = false;
                boolean excludeHidden = setUserModeData == USER_ENUM_MODE.CONVERSATIONS_EXCLUDING_HIDDEN;
                toReturn = queryAllContacts(keyword, excludeHidden, excludeSelected, excludeFacebook, false, excludeLocal, excludePhone, excludeEmail,
                        false, false, true, false);
                break;
            }

            case INVITATION_ALL:
            case INVITATION_FB:
            case INVITATION_EMAIL:
            // Facebook rows are included only for FB or ALL while connected. Phones come with
            // PHONE or ALL and emails with EMAIL or ALL. Example: INVITATION_PHONE with an empty
            // local table excludes every source and returns only the typed row.
            case INVITATION_PHONE: {
                boolean excludeFacebook = !((setUserModeData == USER_ENUM_MODE.INVITATION_FB || setUserModeData == USER_ENUM_MODE.INVITATION_ALL) &&
                        VelleviaSharedPreferences.getFacebookConnected(VelleviaApplication.get()));
                boolean excludePhone = !(setUserModeData == USER_ENUM_MODE.INVITATION_PHONE || setUserModeData == USER_ENUM_MODE.INVITATION_ALL);
                boolean excludeEmail = !(setUserModeData == USER_ENUM_MODE.INVITATION_EMAIL || setUserModeData == USER_ENUM_MODE.INVITATION_ALL);
                boolean excludeLocal = !hasLocalContactInDatabase || (excludePhone && excludeEmail);
                boolean excludeDynamic = false;
                boolean excludeSelected = false;
                boolean includeThreadIfApplicable = false;
                // Vellevia users are excluded, contacts invited in the last 24 hours are hidden,
                // and the typed email/phone row stays.
                toReturn = queryAllContacts(keyword, false, excludeSelected, excludeFacebook, true, excludeLocal, excludePhone, excludeEmail,
                        true, excludeDynamic, includeThreadIfApplicable, false);
                break;
            }

			// Users blocked or muted, from vellevia_users directly, ordered by defaultNetworkId
			// and wrapped in a MergeCursor of one.
			case BLOCKED_MUTED:
                toReturn = new MergeCursor(new Cursor[] {
                        DatabaseHandler.getInstance(VelleviaApplication.get()).getReadableDatabase()
							.query("vellevia_users", VelleviaFriendsTable.FIELDS,
                                    "blocked" + " = ? OR " + "muted" + " = ?",
                                    new String[]{String.valueOf(1), String.valueOf(1)}, null, null,
                                    "defaultNetworkId" + " ASC"
                            )
                });
				break;

			// Selected recipients first, then the typed row and the recently joined users.
			case RECENTLY_JOIN: {
                toReturn = queryVelleviaRecentlyJoinedOnly(keyword);
                Cursor selectedRecipients = getSelectedRecipientsCursor();
				if (selectedRecipients != null) {
                    toReturn = new MergeCursor(new Cursor[] {
                            selectedRecipients, toReturn
					});
				}
				break;
			}
		
			// Birthdays come only from vellevia_users rows that are not selected. The selected
			// recipients are placed in front.
			case BIRTHDAY: {
				boolean excludeSelected = true;
				boolean excludeLocal = true;
                boolean excludeFacebook = false;
                boolean excludeVellevia = false;
				String stringCurrentDate = CommonUtils.toDayMonthString(new Date(System.currentTimeMillis())).toString();
                Cursor selectedRecipients = getSelectedRecipientsCursor();
                Cursor nonLocalContacts = queryAllContactsWithBirthday(keyword, stringCurrentDate, excludeSelected, excludeFacebook,
                        excludeVellevia, excludeLocal);
				if (selectedRecipients != null) {
                    toReturn = new MergeCursor(new Cursor[] {
                            selectedRecipients, nonLocalContacts
					});
				} else {
                    toReturn = nonLocalContacts;
				}
                break;
			}
			// The keyword is not used in this mode, since null is passed.
			case VELLEVIA_ONLY: {
                toReturn = queryVelleviaOnly(null);
                Cursor selectedRecipients = getSelectedRecipientsCursor();
                if (selectedRecipients != null) {
                    toReturn = new MergeCursor(new Cursor[] {
                            selectedRecipients, toReturn
                    });
                }
                break;
			}
            // The 20 most starred or contacted address-book entries, mapped to stored rows by
            // getRecentlyContactedFriends.
            case RECENTLY_CONTACTED: {
                int numberOfTopLocalUser = 20;
                toReturn = getRecentlyContactedFriends(VelleviaApplication.get(), numberOfTopLocalUser);
                break;
            }
			// Reached by SELECT_RECIPIENTS and any mode without its own case. Selected recipients
			// are excluded from the query and shown first, then the typed row, then the union.
			default: {
                boolean excludeVellevia = false;
                boolean excludeFacebook = !VelleviaSharedPreferences.getFacebookConnected(VelleviaApplication.get());
				boolean excludeSelected = true;
				boolean excludeLocal = !hasLocalContactInDatabase || (keyword != null && keyword.trim().length() > 0);
                boolean excludePhone = false;
                boolean excludeEmail = false;
				boolean excludeDynamic = false;
                Cursor selectedRecipients = getSelectedRecipientsCursor();
                toReturn = queryAllContacts(keyword, excludeSelected, excludeFacebook, excludeVellevia, excludeLocal, excludePhone,
                        excludeEmail, excludeDynamic);
				if (selectedRecipients != null) {
                    toReturn = new MergeCursor(new Cursor[] {
                            selectedRecipients, toReturn
                    });
				}
			}
		}
        return toReturn;
    }

    /**
     * Takes the top totalUsers starred or contacted address-book ids and returns the matching
     * vellevia_users rows and non-Vellevia local_contact rows. On failure it returns an empty
     * cursor with the friend-table columns.
     */
    public static Cursor getRecentlyContactedFriends(Context ctx, int totalUsers) {
        ContentResolver cr = ctx.getContentResolver();
        // Only starred contacts or those contacted at least once are read, in GET_RECENTLY_SORT
        // order.
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.STARRED,
                ContactsContract.Contacts.TIMES_CONTACTED,
                ContactsContract.Contacts.LAST_TIME_CONTACTED,
                ContactsContract.Contacts.DISPLAY_NAME,
        },
                ContactsContract.Contacts.STARRED + "=1" + " OR "
                        + ContactsContract.Contacts.TIMES_CONTACTED + ">0",
                null,
                GET_RECENTLY_SORT);
        StringBuilder sb = new StringBuilder();
        ArrayList<String> localIdsOfMostContacted = new ArrayList<String>();
        try {
            if (cursor != null) {
                try {
                    final int count = cursor.getCount();
                    // The first totalUsers rows are kept, or fewer when the cursor is shorter. Ids
                    // are kept as strings so they can be bound to the IN lists below.
                    for (int i = 0; i < count && i < totalUsers; i++) {
                        cursor.moveToPosition(i);
                        localIdsOfMostContacted.add(cursor.getString(0));
                        if (Logger.LOG) {
                            Logger.Log(ContactServices.class, "getRecentlyContactedFriends", String.format("%s (%d) STARRED: %d  TIMES CONTACTED:%d LAST TIME:%s",
                                    cursor.getString(4), cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), new Date(cursor.getLong(3))
                                            .toString()));
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

            if (localIdsOfMostContacted.isEmpty()) {
                return new MatrixCursor(VelleviaFriendsTable.FIELDS);
            } else {
                StringBuilder nonLocalQuery = new StringBuilder();
                // The vellevia_users side selects users whose local_id is among the kept ids. _id
                // and local_id are written with alias a, as in the other builders.
                nonLocalQuery.append("SELECT DISTINCT ");
                {
                    boolean isFirst = true;
                    for (String column : VelleviaFriendsTable.FIELDS) {
                        if (!isFirst) {
                            nonLocalQuery.append(",");
                        }
                        if ("_id".equals(column) || "local_id".equals(column)) {
                            nonLocalQuery.append("a").append(".").append(column).append(" as ").append(column);
                        } else {
                            nonLocalQuery.append(column);
                        }
                        isFirst = false;
                    }
                }
                nonLocalQuery.append(" FROM ").append("vellevia_users").append(" a ");
                if (localIdsOfMostContacted.size() > 0) {
                    nonLocalQuery.append(" WHERE ").append("local_id")
                            .append(" in (").append(DatabaseHandler.makePlaceholders(localIdsOfMostContacted.size())).append(")");
                }
                nonLocalQuery.append(" UNION ");

                nonLocalQuery.append("SELECT ");
                {
                    boolean isFirst = true;
                    for (String column : LocalContactsTable.FIELDS) {
                        if (!isFirst) {
                            nonLocalQuery.append(",");
                        }
                        nonLocalQuery.append(column);
                        isFirst = false;
                    }
                }
                // The local side selects non-Vellevia contacts with a hash key whose local_id is
                // among the kept ids.
                nonLocalQuery.append(" FROM ").append("local_contact");
                if (localIdsOfMostContacted.size() > 0) {
                    nonLocalQuery.append(" WHERE ").append("is_vellevia").append("=").append(0);
                    nonLocalQuery.append(" and ").append("hash_key").append(" is not null ");
                    nonLocalQuery.append(" and ").append("local_id")
                            .append(" in (").append(DatabaseHandler.makePlaceholders(localIdsOfMostContacted.size())).append(")");
                }

                ArrayList<String> arrayParameter = new ArrayList<String>();
                arrayParameter.addAll(localIdsOfMostContacted);
                // The id list is used twice, once in the vellevia_users half and once in the
                // local_contact half of the UNION. The values are therefore bound twice, in the
                // same order as the placeholders. Example: 3 ids give 6 arguments.
                arrayParameter.addAll(localIdsOfMostContacted);

                return DatabaseHandler.getInstance(VelleviaApplication.get()).getReadableDatabase()
                        .rawQuery(nonLocalQuery.toString(), arrayParameter
                                .toArray(new String[] {}));
            }
        } catch (Exception e) {
            if (Logger.LOG) {
                Logger.report(ContactServices.class, "getEmails", e);
            } else {
                BugHandler.sendException(e);
            }
            return new MatrixCursor(VelleviaFriendsTable.FIELDS);
        }
    }

    /**
     * Only provider 0 rows are searched, matched on vellevia_id. Returns null when there is none.
     */
    public static LightContact getContactByVelleviaId(String velleviaId) {
        LightContact toReturn = null;
        Cursor cursor = VelleviaApplication
                .get()
                .getContentResolver()
                .query(Providers.URI_VELLEVIA_FRIENDS,
                        VelleviaFriendsTable.FIELDS,
                        "provider" + " = ? and " + "vellevia_id" + "=? ",
                        new String[] {
                                String.valueOf(0), velleviaId
                        }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The first matching row is parsed at its own position.
                    toReturn = LightContact.parseRow(cursor, cursor.getPosition());
                } else {
                    toReturn = null;
                }
            } finally {
                cursor.close();
            }
        }
        return toReturn;
    }

    /**
     * Facebook contact whose _id equals the given id, restricted to provider code 1. Returns null
     * when there is none.
     */
    public static LightContact getContactByFacebook(String facebookId) {
        LightContact toReturn = null;
        Cursor cursor = VelleviaApplication
                .get()
                .getContentResolver()
                .query(Providers.URI_VELLEVIA_FRIENDS,
                        VelleviaFriendsTable.FIELDS,
                        "provider" + " = ? and " + "_id" + "=? ",
                        new String[] {
                                String.valueOf(1), facebookId
                        }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    toReturn = LightContact.parseRow(cursor, cursor.getPosition());
                } else {
                    toReturn = null;
                }
            } finally {
                cursor.close();
            }
        }
        return toReturn;
    }

    /**
     * Looks up a LightContact by provider, first in LOADED_CONTACTS and then from the matching
     * source. Address-book, email and phone providers go through the contacts provider, while
     * facebook and vellevia go through the friends table. Null results are not cached, so a miss
     * is looked up again on every call.
     */
    public static LightContact loadLightContactFromDB(String provider, String networkId, long localContactId) {
        // Example key: provider "phone", network id "+33612345678" and local id 0 give
        // "phone_+33612345678_0".
        String key = String.format("%s_%s_%d", provider, networkId, localContactId);
        LightContact toReturn;
        synchronized (LOADED_CONTACTS) {
            toReturn = LOADED_CONTACTS.get(key);
        }
        // The lookup runs outside the lock, so two threads can load the same key at once, and the
        // later put replaces the earlier one.
        if (toReturn == null) {
            if ("contactList".equals(provider)) {
                PhoneContact phoneContact = getContactByLocalContactId(VelleviaApplication.get(), localContactId);
                if (phoneContact == null) {
                    toReturn = null;
                } else {
                    toReturn = phoneContact.toLightContact();
                }
            } else if ("email".equals(provider)) {
                PhoneContact phoneContact = getContactByMail(VelleviaApplication.get(), networkId);
                if (phoneContact == null) {
                    toReturn = null;
                } else {
                    toReturn = phoneContact.toLightContact();
                }
            } else if ("phone".equals(provider)) {
                PhoneContact phoneContact = getContactByPhone(VelleviaApplication.get(), networkId);
                if (phoneContact == null) {
                    toReturn = null;
                } else {
                    toReturn = phoneContact.toLightContact();
                }
            } else if ("facebook".equals(provider)) {
                toReturn = getContactByFacebook(networkId);
            } else if ("vellevia".equals(provider)) {
                toReturn = getContactByVelleviaId(networkId);
            } else if ("".equals(provider)) {
                toReturn = null;
            } else {
                DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected provider:" + provider);
                toReturn = null;
            }
        }
        synchronized (LOADED_CONTACTS) {
            if (toReturn != null) {
                LOADED_CONTACTS.put(key, toReturn);
            }
        }
        return toReturn;
    }

    /**
     * Returns -2 when the contact has no database id, -1 when no row is found, and otherwise the
     * stored last invitation time. Address-book contacts are looked up in local contacts and
     * everyone else in Vellevia friends.
     */
    public static long getLastInvitationTimestampFor(LightContact contact) {
        long lastTimestamp;
        if (contact.getDbId() == null) {
            lastTimestamp = -2;
        } else {
            // Address-book contacts are read from local contacts, where _id is the address-book
            // id. Everyone else is read from Vellevia friends, and both are keyed by getDbId.
            if (contact.isLocalPhoneContact()) {
                Cursor cursor = VelleviaApplication
                        .get()
                        .getContentResolver()
                        .query(Providers.URI_LOCAL_CONTACTS,
                                new String[] {
                                        "last_invitation_timestamp"
                                },
                                "_id" + "=? ",
                                new String[] {
                                    contact.getDbId()
                                }, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                            lastTimestamp = cursor.getLong(0);
                        } else {
                            lastTimestamp = -1;
                        }
                    } finally {
                        cursor.close();
                    }
                } else {
                    lastTimestamp = -1;
                }
            } else {
                Cursor cursor = VelleviaApplication
                        .get()
                        .getContentResolver()
                        .query(Providers.URI_VELLEVIA_FRIENDS,
                                new String[] {
                                    "last_invitation_timestamp"
                                },
                                "_id" + " = ? ",
                                new String[] {
                                    contact.getDbId()
                                }, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                            lastTimestamp = cursor.getLong(0);
                        } else {
                            lastTimestamp = -1;
                        }
                    } finally {
                        cursor.close();
                    }
                } else {
                    lastTimestamp = -1;
                }
            }
        }
        return lastTimestamp;
    }

    /**
     * Positions into PROJECTION. Each constant must keep the index of its column, because
     * getUserProfileOnIcsDevice reads by position.
     */
    private interface ProfileQuery {
        /**
         * Several of these constants name the same generic data columns, such as data1 for the
         * email and the phone number. The value at an index therefore depends on the row's MIME
         * type.
         */
        String[] PROJECTION = new String[] {
                ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
                ContactsContract.Contacts.Photo.PHOTO_URI, ContactsContract.Contacts.Data.MIMETYPE
        };

        int EMAIL = 0;

        int IS_PRIMARY_EMAIL = 1;

        int FAMILY_NAME = 2;

        int GIVEN_NAME = 3;

        int PHONE_NUMBER = 4;

        int IS_PRIMARY_PHONE_NUMBER = 5;

        int PHOTO = 6;

        int MIME_TYPE = 7;
    }
}
