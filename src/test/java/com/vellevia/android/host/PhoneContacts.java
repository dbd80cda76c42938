/*
 * Gives Robolectric tests an address book backed by an in-memory SQLite database: one data table
 * holds every phone or e-mail row together with its contact's columns, and a contacts view
 * collapses those rows per contact. install registers the provider and must come before add, which
 * inserts a person's rows and notifies the Phone and Email URIs. query maps the four supported URI
 * paths onto the table, the view or a mimetype-filtered subquery; every write through the resolver
 * is refused.
 */
package com.vellevia.android.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's address book under Robolectric, which has no contacts provider: the tables that the
 * contacts app would fill (contacts, and their phone and e-mail data rows), answering the queries
 * that apps make on ContactsContract.Contacts, .Data and the Phone/Email data URIs. A test adds
 * people with {@link #add}, as the user would in the contacts app, and the observers of those URIs
 * are told.
 */
public final class PhoneContacts extends ContentProvider {

	/**
	 * Contact-level columns (names, counters, has_phone_number) sit on every data row, so the
	 * contacts view can read them from any one row of the contact.
	 */
	private static final String COLUMNS = "_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER, data4 TEXT, "
			+ "is_primary INTEGER DEFAULT 0, times_used INTEGER DEFAULT 0, display_name TEXT, display_name_alt TEXT, times_contacted INTEGER DEFAULT 0, "
			+ "last_time_contacted INTEGER DEFAULT 0, contact_last_updated_timestamp INTEGER, has_phone_number INTEGER, starred INTEGER DEFAULT 0, photo_uri TEXT";

	private SQLiteDatabase db;
	/**
	 * Contact ids count from 1 per provider instance and are never reused.
	 */
	private long nextContactId = 1;

	/** Registers the address book for the authority com.android.contacts; call once per test. */
	public static PhoneContacts install() {
		return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so the address book is empty for each new
		// provider.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE data (" + COLUMNS + ")");
		// GROUP BY contact_id yields one row per contact; a contact added with no values has no
		// data rows and so never appears here.
		db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, display_name, display_name_alt, times_contacted, last_time_contacted, "
				+ "contact_last_updated_timestamp, has_phone_number, starred, photo_uri FROM data GROUP BY contact_id");
		return true;
	}

	/** A person with phone numbers and e-mail addresses (values starting with a digit or '+' are phones); returns the contact id. */
	public long add(String displayName, String... phonesAndEmails) {
		long contactId = nextContactId++;
		boolean hasPhone = false;
		for (String value : phonesAndEmails) {
			// Any value without '@' counts as a phone, so add("X", "a@b", "123") sets
			// has_phone_number to 1 on both rows; with no values it stays false.
			hasPhone |= !value.contains("@");
		}
		for (String value : phonesAndEmails) {
			ContentValues row = new ContentValues();
			row.put("contact_id", contactId);
			// The same '@' test picks the mimetype, which decides whether the row shows under
			// /data/phones or /data/emails.
			row.put("mimetype", value.contains("@") ? ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE : ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			row.put("data1", value);
			row.put("data2", value.contains("@") ? ContactsContract.CommonDataKinds.Email.TYPE_HOME : ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			row.put("display_name", displayName);
			row.put("display_name_alt", displayName);
			row.put("has_phone_number", hasPhone ? 1 : 0);
			row.put("contact_last_updated_timestamp", System.currentTimeMillis());
			db.insert("data", null, row);
		}
		// Only the Phone and Email URIs are notified, so an observer of Contacts.CONTENT_URI alone
		// hears nothing.
		RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null);
		RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null);
		return contactId;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String path = uri.getPath();
		String table;
		if ("/contacts".equals(path)) {
			table = "contacts";
		} else if ("/data".equals(path)) {
			table = "data";
		} else if ("/data/phones".equals(path)) {
			// The subquery serves as the table, so the caller's projection, selection and sort
			// apply to phone rows only.
			table = "(SELECT * FROM data WHERE mimetype='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "')";
		} else if ("/data/emails".equals(path)) {
			table = "(SELECT * FROM data WHERE mimetype='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "')";
		} else {
			// Any other path, including a single-item URI with an id, gets a null cursor.
			return null;
		}
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Every write through the resolver is refused, so all rows come from add.
		throw new UnsupportedOperationException("the test fills the address book with add()");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
