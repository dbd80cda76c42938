/*
 * Describes the table of users stored as friends: column names, the SQL to create and upgrade it,
 * and the FIELDS read projection. FIELDS lines up column for column with
 * LocalContactsTable.FIELDS. Here is_vellevia is computed from provider, where the local table
 * projects a stored column, so results from both tables can be read with one column layout.
 * Upgrades only add columns and indexes, so existing rows are kept.
 */
package com.vellevia.android.sqlite;

import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VelleviaFriendsTable implements DatabaseTable{

	public static final String TABLE = "vellevia_users";
	public static final String ID = "_id";
	public static final String FIRSTNAME = "user_firstname";
	public static final String LASTNAME = "user_lastname";
	public static final String GENDER = "userGender";
	public static final String DOBINMILLS = "dobInMillis";
	public static final String DOB = "dateOdBirth";
	public static final String VELLEVIA_ID = "vellevia_id";
	public static final String VELLEVIA_JOIN = "vellevia_join";
	public static final String DEFAULT_NETWORK_ID = "defaultNetworkId";
	public static final String STATUS_MUTE = "muted";
	public static final String STATUS_BLOCK = "blocked";
	public static final String LOCAL_ID = "local_id";
	public static final String TOP_USER = "pinnata_top_user";
	public static final String INFO_TEXT = "info_text";
	public static final String LAST_INVITATION_TIMESTAMP = "last_invitation_timestamp";
	public static final String DEFAULT_IMAGE = "defaultImage";
	
	public static final String PROVIDER = "provider";
	
	// alias of the calculated is_vellevia column in FIELDS
	public static final String CALCULATED_FIELD_IS_VELLEVIA = "is_vellevia";
	
	/**
	 * is_vellevia is computed in the query: 1 when provider is 0, otherwise 0. For example,
	 * provider 2 gives 0.
	 */
	public static final String[] FIELDS = new String[]{
		ID,FIRSTNAME,LASTNAME,GENDER,PROVIDER,DOBINMILLS,DOB,VELLEVIA_ID,VELLEVIA_JOIN,STATUS_BLOCK,STATUS_MUTE
		,DEFAULT_NETWORK_ID,LOCAL_ID,TOP_USER, "CASE  WHEN provider= 0 THEN 1 ELSE 0 END as "+CALCULATED_FIELD_IS_VELLEVIA, INFO_TEXT, DEFAULT_IMAGE};
	
	/**
	 * FIELDS entries are SQL expressions, so for the CASE entry the map key looked up is the whole
	 * expression text, not is_vellevia. Each missing key adds whatever the map's get returns.
	 */
	public static void addRow(MatrixCursor.RowBuilder row, Map<String, Object> valueByColumnName){
		for(String columnName : FIELDS){
			row.add(valueByColumnName.get(columnName));
		}
	}
	
	@Override
	public String getTableName() {
		return VelleviaFriendsTable.TABLE;
	}
	
	@Override
	public Uri getProviderUri() {
		return Providers.URI_VELLEVIA_FRIENDS;
	}
	
	@Override
	public String getCreateStatement(int databaseVersion) {
		StringBuilder DDL = new StringBuilder();
		DDL.append("create table if not exists ").append(VelleviaFriendsTable.TABLE).append("(");
		DDL.append(VelleviaFriendsTable.ID).append(" text primary key, ");
		DDL.append(VelleviaFriendsTable.FIRSTNAME).append(" text not null default '', ");
		DDL.append(VelleviaFriendsTable.LASTNAME).append(" text not null default '', ");
		DDL.append(VelleviaFriendsTable.GENDER).append(" integer default ").append(0).append(",");
		// Rows inserted without a provider default to 2, which the FIELDS projection turns into
		// is_vellevia 0.
		DDL.append(VelleviaFriendsTable.PROVIDER).append(" integer default ").append(2).append(",");
		
		DDL.append(VelleviaFriendsTable.DOBINMILLS).append(" integer default -1,");
		DDL.append(VelleviaFriendsTable.DOB).append(" text not null default '',");
		DDL.append(VelleviaFriendsTable.VELLEVIA_ID).append(" text not null default '',");
		DDL.append(VelleviaFriendsTable.VELLEVIA_JOIN).append(" integer default -1,");
		DDL.append(VelleviaFriendsTable.STATUS_BLOCK).append(" integer default ").append(0).append(",");
		DDL.append(VelleviaFriendsTable.STATUS_MUTE).append(" integer default ").append(0).append(",");
		DDL.append(VelleviaFriendsTable.DEFAULT_NETWORK_ID).append(" text,");
		
		DDL.append(VelleviaFriendsTable.LOCAL_ID).append(" integer default -1,");
		DDL.append(VelleviaFriendsTable.TOP_USER).append(" integer default -1,");
		
		// Versions 3 to 23 get last_invitation_timestamp only; version 24 or later also gets
		// defaultImage.
		if(databaseVersion>=3){
			DDL.append(VelleviaFriendsTable.LAST_INVITATION_TIMESTAMP).append(" integer default 0,");
		}
		
		if(databaseVersion>=24){
			DDL.append(VelleviaFriendsTable.DEFAULT_IMAGE).append(" integer default ").append(0).append(",");
		}
		
		// info_text comes last without a comma and closes the list. No key clause follows because
		// _id is declared primary key inline.
		DDL.append(VelleviaFriendsTable.INFO_TEXT).append(" text");
		DDL.append(")");
		return DDL.toString();
	}

	@Override
	public List<String> getUpgradeStatement(int oldVersion, int newVersion) {
		List<String> DDL = new ArrayList<String>();
		// Worked case: oldVersion 2 gives the timestamp ALTER, four index statements and the
		// defaultImage ALTER, six in all. oldVersion 22 gives only the defaultImage ALTER.
		if(oldVersion<3){
			DDL.add("alter table vellevia_users ADD last_invitation_timestamp integer default 0;");
		}
		if(oldVersion<20){
			DDL.add("CREATE INDEX IF NOT EXISTS idx_"+VelleviaFriendsTable.TABLE+"_"+VelleviaFriendsTable.LOCAL_ID+" ON "+VelleviaFriendsTable.TABLE+" ("+VelleviaFriendsTable.LOCAL_ID+");");
			DDL.add("CREATE INDEX IF NOT EXISTS idx_"+VelleviaFriendsTable.TABLE+"_pId ON "+VelleviaFriendsTable.TABLE+" ("+VelleviaFriendsTable.VELLEVIA_ID+");");
			DDL.add("CREATE INDEX IF NOT EXISTS idx_"+VelleviaFriendsTable.TABLE+"_net_id ON "+VelleviaFriendsTable.TABLE+" ("+VelleviaFriendsTable.DEFAULT_NETWORK_ID+");");
			DDL.add("CREATE INDEX IF NOT EXISTS idx_"+VelleviaFriendsTable.TABLE+"_"+VelleviaFriendsTable.PROVIDER+" ON "+VelleviaFriendsTable.TABLE+" ("+VelleviaFriendsTable.PROVIDER+");");
		}
		
		// Adds the column with the same default of 0 that getCreateStatement uses from version 24.
		if(oldVersion<24){
			DDL.add("alter table vellevia_users ADD defaultImage integer default 0;");
		}
		return DDL;
	}
}
