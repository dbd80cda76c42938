/*
 * Describes the conversations SQLite table, which is reached through Providers.URI_CONVERSATIONS.
 * It defines the column names, the FIELDS projection used to fill MatrixCursor rows, and the SQL
 * that builds and upgrades the table. getCreateStatement assembles a create statement whose
 * columns depend on the requested database version. getUpgradeStatement returns an ordered list of
 * statements that either rebuild the table or add indexes. deleteTable clears rows through the
 * application's ContentResolver, not through the database directly.
 */
package com.vellevia.android.sqlite;

import android.database.MatrixCursor;
import android.net.Uri;

import com.vellevia.android.base.VelleviaApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConversationsTable implements DatabaseTable{

	public static final String TABLE = "conversations_table";
	public static final String ID = "_id";
	public static final String HIDDEN = "is_hidden";
	public static final String OTHERUSERID = "other_user_id";
	public static final String OTHERUSER_FIRST_NAME = "other_user_firstname";
	public static final String OTHERUSER_LAST_NAME = "other_user_lastname";
	public static final String LASTUPDATE = "last_update_convs";
	public static final String PREVIOUS = "previous_convs";
	public static final String NEWCOUNTER = "new_counter";
	public static final String UNREADCOUNTER = "unread_counter";
	public static final String OTHERUSER_PROVIDER = "other_user_provider";
	public static final String STATUS = "status";
	
	public static final String LOCAL_ID = "local_id";

	//column aliases used in search conversation results
	public static final String ID_ALIAS_IN_SEARCH_CONVERSATION_RESULT = TABLE
			+ "_" + ID;
	
	/**
	 * Evaluates to conversations_table_status.
	 */
	public static final String STATUS_ALIAS_IN_SEARCH_CONVERSATION_RESULT = TABLE
			+ "_" + STATUS;
	
	public static final String LAST_UPDATE_ALIAS_IN_SEARCH_CONVERSATION_RESULT = TABLE
			+"_"+LASTUPDATE;

	/**
	 * The order here is the order in which addRow fills cursor columns. The two other-user name
	 * columns are not listed, so addRow never writes them.
	 */
	public static final String[] FIELDS = new String[]{
		ID, OTHERUSERID, LOCAL_ID, LASTUPDATE, PREVIOUS, HIDDEN, 
		NEWCOUNTER, UNREADCOUNTER, OTHERUSER_PROVIDER,
		STATUS};
	
	/**
	 * MatrixCursor.RowBuilder.add fills columns left to right, so the cursor must have been
	 * created with FIELDS as its columns in this order. A key missing from the map adds whatever
	 * get returns for it, which is null for a HashMap.
	 */
	public static void addRow(MatrixCursor.RowBuilder row, Map<String, Object> valueByColumnName){
		for(String columnName : FIELDS){
			row.add(valueByColumnName.get(columnName));
		}
	}

	/**
	 * The null selection and null arguments ask the provider to delete every row at this URI.
	 */
	public static void deleteTable(){
		Uri uri = Providers.URI_CONVERSATIONS;
		VelleviaApplication.get().getContentResolver().delete(uri, null, null);
	}

	@Override
	public String getTableName() {
		return ConversationsTable.TABLE;
	}
	
	@Override
	public Uri getProviderUri() {
		return Providers.URI_CONVERSATIONS;
	}
	
	@Override
	public String getCreateStatement(int databaseVersion) {
		StringBuilder DDL = new StringBuilder();
		// Every column clause ends with a comma, so the primary key clause appended last can
		// follow whichever optional columns were added.
		DDL.append("create table if not exists ").append(ConversationsTable.TABLE).append("(");
		DDL.append(ConversationsTable.ID).append(" text not null, ");

		DDL.append(ConversationsTable.HIDDEN).append(" integer default ").append(0).append(",");
		DDL.append(ConversationsTable.OTHERUSERID).append(" text nut null ,");
		
		DDL.append(ConversationsTable.LASTUPDATE).append(" integer default 0, ");
		
		DDL.append(ConversationsTable.PREVIOUS).append(" integer default 0, ");

		// A column is included only when the requested version is at least the one that introduced
		// it. For example, version 15 gets the two counters, the provider and status, but not
		// local_id or the name columns.
		if(databaseVersion >= 7){
			DDL.append(ConversationsTable.NEWCOUNTER).append(" integer default 0, ");
			DDL.append(ConversationsTable.UNREADCOUNTER).append(" integer default 0, ");

		}
		if(databaseVersion>=8){
			DDL.append(ConversationsTable.OTHERUSER_PROVIDER).append(" integer default ").append(0).append(", ");
		}
		
		if(databaseVersion>=15){
			DDL.append(ConversationsTable.STATUS).append(" text default '', ");
		}
		if(databaseVersion>=18){
			DDL.append(ConversationsTable.LOCAL_ID).append(" integer default -1,");
		}
		if(databaseVersion>=22){
			DDL.append(ConversationsTable.OTHERUSER_FIRST_NAME).append(" text default '',");
			DDL.append(ConversationsTable.OTHERUSER_LAST_NAME).append(" text default '',");
		}
		// Composite key: the same _id may appear once for each other_user_id.
		DDL.append(" primary key(").append(ConversationsTable.ID).append(",").append(ConversationsTable.OTHERUSERID).append(")");
		DDL.append(")");
		return DDL.toString();
	}

	@Override
	public List<String> getUpgradeStatement(int oldVersion, int newVersion) {
		List<String> DDL = new ArrayList<String>();
		// A database older than 22 loses its conversation rows, because the table is dropped and
		// rebuilt with every column valid for newVersion instead of being altered.
		if(oldVersion<22){
			DDL.add("DROP TABLE IF EXISTS "+TABLE);
			DDL.add(getCreateStatement(newVersion));
		}
		
		// Worked case: oldVersion 20 yields the drop, the create and these five index statements,
		// seven in all. oldVersion 25 yields only the five indexes, and 27 or later yields an
		// empty list. IF NOT EXISTS makes a repeated index statement harmless.
		if(oldVersion<27){
			DDL.add("CREATE INDEX IF NOT EXISTS idx_"+ConversationsTable.TABLE+"_previous ON "+ConversationsTable.TABLE+" ("+ConversationsTable.PREVIOUS+");");
			DDL.add("CREATE INDEX IF NOT EXISTS idx_"+ConversationsTable.TABLE+"_newcounter ON "+ConversationsTable.TABLE+" ("+ConversationsTable.NEWCOUNTER+");");
			DDL.add("CREATE INDEX IF NOT EXISTS idx_"+ConversationsTable.TABLE+"_hidden ON "+ConversationsTable.TABLE+" ("+ConversationsTable.HIDDEN+");");
			DDL.add("CREATE INDEX IF NOT EXISTS idx_"+ConversationsTable.TABLE+"_localid ON "+ConversationsTable.TABLE+" ("+ConversationsTable.LOCAL_ID+");");
			DDL.add("CREATE INDEX IF NOT EXISTS idx_"+ConversationsTable.TABLE+"_otheruser ON "+ConversationsTable.TABLE+" ("+ConversationsTable.OTHERUSERID+");");
		}
		return DDL;
	}

}
