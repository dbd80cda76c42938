/*
 * Holds one entry of the device contact list: a name, a list id, sorted sets of phone numbers and
 * emails, and contact timestamps. Instances are built from a local table cursor or from JSON,
 * written back to JSON, or converted to a LightContact. Identity rests on the list id plus the
 * phone and email sets. equals and hashCode compare those fields, and calculateHashKey caches a
 * hash of the two sets so contact lists can be matched by key. Marking a contact excluded blanks
 * its hash key and its joined phone and email strings, and compareTo orders contacts by last
 * update time.
 */
package com.vellevia.models;

import android.database.Cursor;

import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.utils.CursorUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact from the local contact list with its phones and emails, identified by its contact list id.
 */
public class PhoneContact implements Serializable, Comparable<PhoneContact> {

    private static final long serialVersionUID = 177999821927513934L;

    /**
     * The three contact statistics only grow, because their setters keep the larger of the old and
     * new value. Setting 100 and then 50 leaves 100.
     */
    private long lastTimeUpdated = 0;
    private long lastTimeContacted = 0;
    private long timesContacted = 0;

    /**
     * -1 marks a contact with no list id; fromJSONObject uses the same default.
     */
    private long contactListId = -1;

    private String name;

    /**
     * Both sets stay null until a first non-empty value is added or a factory fills them. TreeSet
     * keeps entries sorted and drops duplicates.
     */
    private TreeSet<String> phones;
    private TreeSet<String> emails;

    /**
     * One-way flag set by markAsExcluded. It is not written to JSON and takes no part in equals or
     * hashCode.
     */
    private boolean isExcluded = false;


    /**
     * Cached result of calculateHashKey; cleared whenever a phone or email is added, so the next
     * call recomputes it.
     */
    private String hashKey = null;


    public long getLastTimeContacted() {
        return lastTimeContacted;
    }

    public long getTimesContacted() {
        return timesContacted;
    }

    public void setLastTimeContacted(long lastTimeContacted) {
        this.lastTimeContacted = Math.max(this.lastTimeContacted, lastTimeContacted);
    }

    public void setTimesContacted(long timesContacted) {
        this.timesContacted = Math.max(this.timesContacted, timesContacted);
    }

    public void setLastTimeUpdated(long lastTimeUpdated) {
        this.lastTimeUpdated = Math.max(this.lastTimeUpdated, lastTimeUpdated);
    }

    public long getLastTimeUpdated() {
        return lastTimeUpdated;
    }

    public long getContactListId() {
        return contactListId;
    }

    public void setContactListId(long contactListId) {
        this.contactListId = contactListId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TreeSet<String> getPhones() {
        return phones;
    }

    public TreeSet<String> getEmails() {
        return emails;
    }

    /**
     * Null or empty numbers are ignored, and so are null or empty emails in addEmail.
     */
    public void addPhone(final String phone) {
        if (phone != null && phone.length() != 0) {
            if (phones == null) {
                phones = new TreeSet<String>();
            }
            this.hashKey = null;
            phones.add(phone);
        }
    }

    public void addEmail(final String email) {
        if (email != null && email.length() != 0) {
            if (emails == null) {
                emails = new TreeSet<String>();
            }
            this.hashKey = null;
            emails.add(email);
        }
    }

    @Override
    public String toString() {
        final StringBuilder tmp = new StringBuilder();
        tmp.append(name).append(", ");
        if (phones != null && !phones.isEmpty()) {
            tmp.append("phones: [");
            for (String phone : phones) {
                tmp.append(phone).append(",");
            }
            tmp.append("], ");
        }
        if (emails != null && !emails.isEmpty()) {
            tmp.append("emails: [");
            for (String email : emails) {
                tmp.append(email).append(",");
            }
            tmp.append("] ");
        }
        return tmp.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (contactListId ^ (contactListId >>> 32));
        result = prime * result + (emails == null ? 0 : emails.hashCode());
        result = prime * result + (phones == null ? 0 : phones.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Two contacts are equal only when they share a class and a list id and have the same
        // email set and the same phone set. A null set differs from any non-null one, even an
        // empty one. Comparing size plus containsAll amounts to set equality, so {a,b} and {b,a}
        // match.
        boolean isEqual = false;
        if (obj != null) {
            if (this == obj) {
                isEqual = true;
            } else {
                try {
                    if (getClass() == obj.getClass()) {
                        final PhoneContact other = (PhoneContact) obj;
                        if (contactListId != other.contactListId) {
                            // Not even the same contact
                        } else if (emails == null && other.emails != null) {
                            // Newly added Emails
                        } else if (emails != null && other.emails == null) {
                            // Removed Emails
                        } else if (emails != null && (emails.size() != other.emails.size() || !emails.containsAll(other.emails))) {
                            // Newly added, removed or changed Emails
                        } else if (phones == null && other.phones != null) {
                            // New phones
                        } else if (phones != null && other.phones == null) {
                            // Removed Phones
                        } else if (phones != null && (phones.size() != other.phones.size() || !phones.containsAll(other.phones))) {
                            // Removed, added or changed phones
                        } else {
                            isEqual = true;
                        }
                    }
                } catch (Exception e) {
                    if (Logger.LOG) {
                        Logger.report(getClass(), "equals", e);
                    }
                    BugHandler.sendException(new IllegalStateException("UNEXPECTED CASE WHEN CHECKING EQUALS", e));
                    isEqual = true;
                }
            }
        }

        return isEqual;
    }

    /**
     * Create the object from a {@link org.json.JSONObject} instance.
     * 
     * @param json the source for the object.
     * @return the correctly parsed {@link PhoneContact}.
     */
    public static PhoneContact fromJSONObject(JSONObject json) {
        // A missing name becomes an empty string via optString, a missing id becomes -1, and
        // absent arrays leave the sets null. Timestamps and the exclusion flag are not read.
        final PhoneContact pc = new PhoneContact();
        pc.setName(json.optString("name"));
        pc.setContactListId(json.optLong("contactListId", -1));
        final JSONArray phones = json.optJSONArray("phones");
        if (phones != null) {
            pc.phones = new TreeSet<String>();
            for (int i = 0; i < phones.length(); i++) {
                final String phone = phones.optString(i);
                if (phone != null) {
                    pc.phones.add(phone);
                }
            }
        }
        final JSONArray emails = json.optJSONArray("emails");
        if (emails != null) {
            pc.emails = new TreeSet<String>();
            for (int i = 0; i < emails.length(); i++) {
                final String email = emails.optString(i);
                if (email != null) {
                    pc.emails.add(email);
                }
            }
        }
        return pc;
    }

    /**
     * The name is skipped when null and the id is always written. Phones and emails are written
     * only when non-empty, so an empty set comes back as null after fromJSONObject. Timestamps and
     * the exclusion flag are not written.
     */
    public JSONObject toJSONObject() throws JSONException {
        final JSONObject contact = new JSONObject();
        contact.putOpt("name", name);
        contact.putOpt("contactListId", contactListId);
        if (phones != null && phones.size() > 0) {
        	contact.putOpt("phones", toJSONArray(phones));
        }
        if (emails != null && emails.size() > 0) {
            contact.putOpt("emails", toJSONArray(emails));
        }
        return contact;
    }

    /**
     * Convert this instance to a {@link LightContact} instance with the same name, id and phones/emails.
     * @return the new instance of {@link LightContact}.
     */
    public LightContact toLightContact() {
        // Splits at the first space: Ann Marie Smith gives first name Ann and last name Marie
        // Smith. A name with no space, or one starting with a space, goes whole into the first
        // name. A null name throws NullPointerException.
        final int indexOfSplit = name.indexOf(' ');
        String firstName = name;
        String lastName = "";
        if (indexOfSplit > 0) {
            firstName = name.substring(0, indexOfSplit);
            lastName = name.substring(indexOfSplit+1);
        }
        // The list id is passed as a string alongside the literal contactList.
        final LightContact contact = new LightContact(firstName, lastName, null, "contactList", Long.toString(contactListId), null, null, null, null, null, null);
        if (emails != null) {
            for (String email : emails) {
                contact.addEmail(email);
            }
        }
        if (phones != null) {
            for (String phone : phones) {
                contact.addPhone(phone);
            }
        }
        return contact;
    }

    private JSONArray toJSONArray(TreeSet<String> list) {
        final JSONArray array = new JSONArray();
        for (String entry: list) {
            array.put(entry);
        }
        return array;
    }

    /**
     * @return the hashKey for this {@link PhoneContact}. This key will help to match two lists of
     *         contacts, without needing 2 objects to compare...
     */
    public synchronized String calculateHashKey() {
        String key;
        if (isExcluded) {
            key = "";
        } else {
            if (hashKey == null) {
                final StringBuilder hashSource = new StringBuilder();
                if (phones != null) {
                    hashSource.append(phones);
                }
                if (emails != null) {
                    hashSource.append(emails);
                }
                hashKey = DataHandler.hashPassword(hashSource.toString());
            }
            key = hashKey;
        }
        return key;
    }

    /**
     * Joins phones with commas and no spaces, so {111,222} gives 111,222, the form toStringSet
     * splits. Excluded contacts, or contacts with no phones, give an empty string.
     */
    public String getPhonesAsString() {
        final String phonesString;
        if (!isExcluded && phones != null && !phones.isEmpty()) {
            final StringBuilder phonesAsString = new StringBuilder();
            boolean isFirst = true;
            for (String phone : phones) {
                if (!isFirst) {
                    phonesAsString.append(",");
                }
                phonesAsString.append(phone);
                isFirst = false;
            }
            phonesString = phonesAsString.toString();
        } else {
            phonesString = "";
        }
        return phonesString;
    }

    /**
     * Same format and rules as getPhonesAsString, applied to emails.
     */
    public String getEmailsAsString() {
        final String emailsString;
        if (!isExcluded && emails != null && !emails.isEmpty()) {
            final StringBuilder emailsAsString = new StringBuilder();
            boolean isFirst = true;
            for (String email : emails) {
                if (!isFirst) {
                    emailsAsString.append(",");
                }
                emailsAsString.append(email);
                isFirst = false;
            }
            emailsString = emailsAsString.toString();
        } else {
            emailsString = "";
        }
        return emailsString;
    }

    public void markAsExcluded() {
        this.isExcluded = true;
    }

    private static TreeSet<String> toStringSet(String setAsString) {
        // A null or empty column value gives a null set rather than an empty one.
        return setAsString == null || setAsString.length() == 0 ? null : new TreeSet<String>(Arrays.asList(setAsString.split(",")));
    }

    /**
     * Columns are read by name through CursorUtils. display_name is used when that column exists.
     * Otherwise the first and last names are joined with a space and trimmed, so a first name of
     * Ann with a null last name gives Ann, and two nulls give an empty name. The contact
     * statistics stay at 0.
     */
    public static PhoneContact fromLocalContactTableCursor(Cursor c) {
        final PhoneContact p = new PhoneContact();
        p.lastTimeUpdated = CursorUtils.getLong(c, "latest_update");
        p.phones = toStringSet(CursorUtils.getString(c, "phones"));
        p.emails = toStringSet(CursorUtils.getString(c, "emails"));
        if (c.getColumnIndex("display_name") > -1) {
            p.name = CursorUtils.getString(c, "display_name");
        } else {
            String firstName = CursorUtils.getString(c, "user_firstname");
            if (firstName == null) {
                firstName = "";
            }
            String lastName = CursorUtils.getString(c, "user_lastname");
            if (lastName == null) {
                lastName = "";
            }
            p.name = String.format("%s %s", firstName, lastName).trim();
        }
        p.contactListId = CursorUtils.getLong(c, "local_id");
        p.isExcluded = false;
        return p;
    }

    @Override
    public int compareTo(PhoneContact b) {
        int compare = Long.compare(getLastTimeUpdated(), b.getLastTimeUpdated());
        if (compare == 0) {
        	compare = Long.compare(b.getContactListId(), getContactListId());
        }
        return compare;
    }

}
