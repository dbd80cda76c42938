/*
 * Describes the invited-contact table, which holds one row per _id with the time of the last
 * invitation. addRow copies map values into a MatrixCursor row in FIELDS order. getCreateStatement
 * ignores the version and always builds the same two-column table keyed on _id.
 */
package com.vellevia.android.sqlite;

import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;
import java.util.Map;

public class InvitedContactInfo implements DatabaseTable{

	public static final String TABLE = "invited_contact_info";
	
	public static final String ID = "_id";
	public static final String LAST_INVITATION_TIMESTAMP = "last_invitation_timestamp";

	public static final String[] FIELDS = new String[]{ID, LAST_INVITATION_TIMESTAMP};
	
	/**
	 * Values go in FIELDS order, _id first and then the timestamp. A missing key adds whatever the
	 * map's get returns, null for a HashMap.
	 */
	public static void addRow(MatrixCursor.RowBuilder row, Map<String, Object> valueByColumnName){
		for(String columnName : FIELDS){
			row.add(valueByColumnName.get(columnName));
		}
	}
	
	@Override
	public String getTableName() {
		return InvitedContactInfo.TABLE;
	}
	
	@Override
	public Uri getProviderUri() {
		return Providers.URI_INVITED_CONTACT_INFO;
	}
	
	@Override
	public String getCreateStatement(int databaseVersion) {
		StringBuilder DDL = new StringBuilder();
		DDL.append("create table if not exists ").append(InvitedContactInfo.TABLE).append("(");
		DDL.append(InvitedContactInfo.ID).append(" text not null, ");
		DDL.append(InvitedContactInfo.LAST_INVITATION_TIMESTAMP).append(" number not null, ");
		DDL.append(" primary key(").append(InvitedContactInfo.ID).append(")");
		DDL.append(")");
		return DDL.toString();
	}

	@Override
	public List<String> getUpgradeStatement(int oldVersion, int newVersion) {
		return null;
	}

}
