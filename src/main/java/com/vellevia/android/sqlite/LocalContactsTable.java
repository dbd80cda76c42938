/*
 * Describes the local contacts table: its column names and the SQL that creates and upgrades it.
 * ALL_COLUMNS lists the stored columns that upgradePatch queries to check the schema. FIELDS is a
 * read projection shaped like VelleviaFriendsTable.FIELDS, so results from the two tables share
 * one column layout. The country_code default is read from shared preferences when the SQL is
 * built, so create and upgrade both need the application instance. upgradePatch works on an open
 * SQLiteDatabase and may drop and rebuild the table, resetting contact upload preferences.
 */
package com.vellevia.android.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;

import java.util.ArrayList;
import java.util.List;

public class LocalContactsTable implements DatabaseTable{

	public static final String TABLE = "local_contact"; 
	public static final String ID = "_id";
	public static final String FIRSTNAME = "user_firstname";
	public static final String LASTNAME = "user_lastname";
	public static final String GENDER = "userGender";
	public static final String DOBINMILLS = "dobInMillis";
	public static final String VELLEVIA_ID = "vellevia_id";
	public static final String VELLEVIA_JOIN = "vellevia_join";
	public static final String STATUS_MUTE = "muted";
	public static final String STATUS_BLOCK = "blocked";
	public static final String DEFAULT_NETWORK_ID = "defaultNetworkId";
	public static final String LOCAL_ID = "local_id";
	public static final String TOP_USER = "pinnata_top_user";
	public static final String IS_VELLEVIA = "is_vellevia";
	public static final String SYNC_TIMESTAMP = "sync_timestamp";
	public static final String HASH_KEY = "hash_key";
	public static final String PHONES = "phones";
	public static final String EMAILS = "emails";
	public static final String LATEST_UPDATE = "latest_update";

	public static final String DOB = "dateOdBirth";

	public static final String LAST_INVITATION_TIMESTAMP = "last_invitation_timestamp";
	public static final String COUNTRY_CODE = "country_code";
	
	public static final String PROVIDER = "provider";
	public static final String INFO_TEXT = "info_text";

	/**
	 * These are the columns upgradePatch selects. A query naming them fails if any one is absent,
	 * and that failure is how a mismatched schema is detected. The provider column that the create
	 * statement adds is not listed.
	 */
	public static final String[] ALL_COLUMNS = new String[]{ID,FIRSTNAME,LASTNAME,GENDER,DOBINMILLS,DOB,VELLEVIA_ID,VELLEVIA_JOIN,STATUS_MUTE,STATUS_BLOCK
		,DEFAULT_NETWORK_ID,LOCAL_ID,TOP_USER,IS_VELLEVIA,SYNC_TIMESTAMP, HASH_KEY, PHONES, EMAILS, LATEST_UPDATE, LAST_INVITATION_TIMESTAMP, COUNTRY_CODE};

	/**
	 * Query projection with the same names in the same order as VelleviaFriendsTable.FIELDS.
	 * provider is fixed at 2, info_text at '' and defaultImage at 0, so rows from both tables have
	 * matching columns.
	 */
	public static final String[] FIELDS = new String[]{
		ID,FIRSTNAME,LASTNAME,GENDER,"2 as provider",DOBINMILLS,DOB,VELLEVIA_ID,VELLEVIA_JOIN,STATUS_BLOCK,STATUS_MUTE
		,DEFAULT_NETWORK_ID,LOCAL_ID,TOP_USER,IS_VELLEVIA, "'' as "+INFO_TEXT, "0 as defaultImage"};
	
	@Override
	public Uri getProviderUri() {
		return Providers.URI_LOCAL_CONTACTS;
	}
	
	@Override
	public String getTableName() {
		return LocalContactsTable.TABLE;
	}
	
	@Override
	public String getCreateStatement(int databaseVersion) {
		StringBuilder DDL = new StringBuilder();
		DDL.append("create table if not exists ").append(LocalContactsTable.TABLE).append("(");
		// _id alone is the key, declared inline, so no separate primary key clause is appended at
		// the end.
		DDL.append(LocalContactsTable.ID).append(" text primary key, ");
		DDL.append(LocalContactsTable.FIRSTNAME).append(" text not null default '', ");
		DDL.append(LocalContactsTable.LASTNAME).append(" text not null default '', ");
		DDL.append(LocalContactsTable.GENDER).append(" integer default ").append(0).append(",");
		// The stored default of 2 matches the literal 2 that FIELDS projects instead of reading
		// this column.
		DDL.append(LocalContactsTable.PROVIDER).append(" integer default ").append(2).append(",");
		
		DDL.append(LocalContactsTable.DOBINMILLS).append(" integer default -1,");
		DDL.append(LocalContactsTable.DOB).append(" text not null default '',");
		DDL.append(LocalContactsTable.VELLEVIA_ID).append(" text not null default '',");
		DDL.append(LocalContactsTable.VELLEVIA_JOIN).append(" integer default -1,");
		DDL.append(LocalContactsTable.STATUS_BLOCK).append(" integer default ").append(0).append(",");
		DDL.append(LocalContactsTable.STATUS_MUTE).append(" integer default ").append(0).append(",");
		
		DDL.append(LocalContactsTable.LOCAL_ID).append(" integer default -1,");
		DDL.append(LocalContactsTable.DEFAULT_NETWORK_ID).append(" text,");
		DDL.append(LocalContactsTable.TOP_USER).append(" integer default -1,");
		DDL.append(LocalContactsTable.SYNC_TIMESTAMP).append(" number default -1,");
		DDL.append(LocalContactsTable.HASH_KEY).append(" text,");
		DDL.append(LocalContactsTable.PHONES).append(" text,");
		DDL.append(LocalContactsTable.EMAILS).append(" text,");
		DDL.append(LocalContactsTable.LATEST_UPDATE).append(" number default 0,");
		
		// The default is written into the SQL as a literal taken from preferences at build time. A
		// stored code of 44 gives "country_code integer default 44,". Later preference changes do
		// not alter the default of an existing table.
		if(databaseVersion>=4) {
			int countryCode = VelleviaSharedPreferences.getPhoneInternationalCodeAsInteger(VelleviaApplication.get());
			DDL.append(LocalContactsTable.COUNTRY_CODE).append(" integer default ").append(countryCode).append(",");
		}
		
		// The two version checks are independent. Version 4 or higher gets both country_code and
		// the timestamp, while version 3 gets only the timestamp.
		if(databaseVersion >=3){
			DDL.append(LocalContactsTable.LAST_INVITATION_TIMESTAMP).append(" number default 0,");
		}
		
		// This is the last column, so it has no trailing comma and closes the column list.
		DDL.append(LocalContactsTable.IS_VELLEVIA).append(" integer default ").append(0);
		DDL.append(")");
		return DDL.toString();
	}
	
	@Override
	public List<String> getUpgradeStatement(int oldVersion, int newVersion){
		List<String> DDL = new ArrayList<String>();
		// Upgrades add columns instead of recreating the table, so existing rows are kept. For
		// example, oldVersion 2 produces both ALTER statements plus the six index statements.
		if(oldVersion<3){
			DDL.add("alter table local_contact ADD last_invitation_timestamp number default 0;");
		}
		if(oldVersion<4) {
			// Same preference-derived literal as in getCreateStatement, so upgraded and new tables
			// get the same default.
			int countryCode = VelleviaSharedPreferences.getPhoneInternationalCodeAsInteger(VelleviaApplication.get());
			DDL.add("alter table local_contact ADD country_code integer default "+countryCode+";");
		}
		
		if(oldVersion<20){
			DDL.add("CREATE INDEX IF NOT EXISTS idx_"+LocalContactsTable.TABLE+"_"+LocalContactsTable.LOCAL_ID+" ON "+LocalContactsTable.TABLE+" ("+LocalContactsTable.LOCAL_ID+");");
			DDL.add("CREATE INDEX IF NOT EXISTS idx_"+LocalContactsTable.TABLE+"_"+LocalContactsTable.COUNTRY_CODE+" ON "+LocalContactsTable.TABLE+" ("+LocalContactsTable.COUNTRY_CODE+");");
			
			DDL.add("CREATE INDEX IF NOT EXISTS idx_"+LocalContactsTable.TABLE+"_"+LocalContactsTable.HASH_KEY+" ON "+LocalContactsTable.TABLE+" ("+LocalContactsTable.HASH_KEY+");");
			DDL.add("CREATE INDEX IF NOT EXISTS idx_"+LocalContactsTable.TABLE+"_"+LocalContactsTable.PHONES+" ON "+LocalContactsTable.TABLE+" ("+LocalContactsTable.PHONES+");");
			DDL.add("CREATE INDEX IF NOT EXISTS idx_"+LocalContactsTable.TABLE+"_"+LocalContactsTable.EMAILS+" ON "+LocalContactsTable.TABLE+" ("+LocalContactsTable.EMAILS+");");
			DDL.add("CREATE INDEX IF NOT EXISTS idx_"+LocalContactsTable.TABLE+"_"+LocalContactsTable.IS_VELLEVIA+" ON "+LocalContactsTable.TABLE+" ("+LocalContactsTable.IS_VELLEVIA+");");
		}
		return DDL;
	}
	
	/**
	 * Probes the table by selecting ALL_COLUMNS. If that query throws, the table is treated as
	 * having the wrong shape: the problem is reported through BugHandler, and the table is dropped
	 * and recreated. Any failure while recreating is passed to
	 * DebugUtils.throwIllegalStateInCaseOfDebug.
	 */
	public void upgradePatch(SQLiteDatabase db){
		Cursor c = null;
		try{
			c = db.query(TABLE, LocalContactsTable.ALL_COLUMNS, null, null, null, null, null);
			if(c!=null){
				c.close();
			}
		}catch(Exception e){
			// the table does not have the expected columns: recreate it
			try{
				BugHandler.sendException(new Exception("Patch for local contacts will be applied!"));
				db.execSQL("DROP TABLE IF EXISTS "+LocalContactsTable.TABLE);
				// Version 32 passes both the >=3 and >=4 checks, so the rebuilt table has every
				// version-gated column.
				db.execSQL(getCreateStatement(32));
				// Dropping the table discarded every stored contact. Resetting the last upload
				// attempt to 0 and marking the list changed records this in preferences.
				VelleviaSharedPreferences.setLastContactListUploadAttempt(VelleviaApplication.get(), 0L);
				VelleviaSharedPreferences.setContactListChanged(VelleviaApplication.get(), true);
			}catch(Exception ex){
				DebugUtils.throwIllegalStateInCaseOfDebug(ex);
			}
		}
		
		// This step runs whether or not the probe succeeded. When country_code already exists,
		// including right after a rebuild, SQLite rejects the ALTER and the exception is only
		// logged, and only when Logger.LOG is set.
		try{
			int countryCode = VelleviaSharedPreferences.getPhoneInternationalCodeAsInteger(VelleviaApplication.get());
			db.execSQL("alter table "+TABLE+" ADD country_code integer default "+countryCode+";");
		} catch(Exception e) {
			if(Logger.LOG) {
				Logger.report(LocalContactsTable.class, "upgradePatch", e);
			}
		}
		
	}
}
