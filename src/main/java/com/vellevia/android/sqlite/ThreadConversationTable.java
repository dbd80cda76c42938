/*
 * Describes the table of individual conversation rows. Each row is keyed by its own _id, linked to
 * its parent through conversation_id, and carries copies of the other user's details. FIELDS gives
 * the column order that addRow writes into a MatrixCursor row, and ALL_FIELDS names the same
 * columns in a different order. getCreateStatement ignores the version and builds a fixed schema.
 * getUpgradeStatement rebuilds the table for databases older than 32 and always ensures the index
 * on conversation_id.
 */
package com.vellevia.android.sqlite;

import android.database.MatrixCursor;
import android.net.Uri;

import com.vellevia.models.ConverrsationRowLight;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ThreadConversationTable implements DatabaseTable{
	/**
	 * Default stored in vellevia_id when no ID is set.
	 */
	public final static int UNDEFINED_VELLEVIA_ID = -1;
	public static final String TABLE = "conversation_row_table";
	public static final String ID = "_id";
	public static final String CONVERSATION_ID = "conversation_id";
	public static final String RELATED_TRANSACTION_ID = "related_transaction_id";
	public static final String EM_ID = "em";
	public static final String ICON = "icon";
	public static final String ACTION = "action";
	public static final String VELLEVIA_ID = "vellevia_id";
	public static final String TEXT_CONTENT = "text_content";
	public static final String CUSTOMER_DATA = "customer_data";
	public static final String RESOURCES = "resources";
	public static final String TYPE = "row_type";
	public static final String SENT_ON_TIMESTAMP = "sent_timestamp";
	public static final String STATUS = "status";
	public static final String PREVIOUS_BATCH_TIMESTAMP = "previous";
	public static final String IS_NEW = "is_new";
	public static final String IS_READ = "is_read";
	public static final String IS_HIDDEN = "is_hidden";
	public static final String HAS_DIALOG = "has_dialog";
	public static final String OTHERUSERID = "other_user_id";
	public static final String OTHERUSER_FIRST_NAME = "other_user_firstname";
	public static final String OTHERUSER_LAST_NAME = "other_user_lastname";
	public static final String OTHERUSER_PROVIDER = "other_user_provider";
	public static final String OTHERUSER_LOCAL_ID = "local_id";
	public static final String IS_PORTRAIT = "is_portrait";
	public static final String IS_STALE = "is_stale";
	public static final String IS_INCOMING = "is_incoming";
	
	/**
	 * The order here is the order in which addRow fills cursor columns. A MatrixCursor fed by
	 * addRow must be created with these columns in this order.
	 */
	public static final String[] FIELDS = new String[]{ID, CONVERSATION_ID, 
		TYPE, STATUS, IS_HIDDEN, IS_STALE, IS_INCOMING,
		OTHERUSER_LOCAL_ID, OTHERUSER_PROVIDER, OTHERUSERID,
		OTHERUSER_FIRST_NAME, OTHERUSER_LAST_NAME,
		SENT_ON_TIMESTAMP, PREVIOUS_BATCH_TIMESTAMP, IS_NEW,
		IS_READ, HAS_DIALOG, TEXT_CONTENT, RELATED_TRANSACTION_ID,
		EM_ID, ICON, VELLEVIA_ID, CUSTOMER_DATA, RESOURCES, ACTION,
		IS_PORTRAIT};
	
	public static final String[] ALL_FIELDS = new String[]{ID, CONVERSATION_ID, 
		TYPE, STATUS, IS_HIDDEN,OTHERUSER_LOCAL_ID, OTHERUSER_PROVIDER, OTHERUSERID,
		OTHERUSER_FIRST_NAME, OTHERUSER_LAST_NAME, SENT_ON_TIMESTAMP, PREVIOUS_BATCH_TIMESTAMP, 
		IS_STALE, IS_INCOMING, IS_NEW, IS_READ, IS_HIDDEN, HAS_DIALOG, 
		TEXT_CONTENT, VELLEVIA_ID, RELATED_TRANSACTION_ID, EM_ID, ICON, CUSTOMER_DATA, RESOURCES, ACTION, IS_PORTRAIT};
	
	public static final String TRANSIENT_STATUS = "TRANSIENT_STATUS";
	
	/**
	 * Adds one value per FIELDS entry, left to right. A missing key adds whatever the map's get
	 * returns, null for a HashMap.
	 */
	public static void addRow(MatrixCursor.RowBuilder row, Map<String, Object> valueByColumnName){
		for(String columnName : FIELDS){
			row.add(valueByColumnName.get(columnName));
		}
	}
	
	@Override
	public Uri getProviderUri() {
		return Providers.URI_THREAD_CONVERSATION;
	}
	
	@Override
	public String getTableName() {
		return ThreadConversationTable.TABLE;
	}
	
	@Override
	public String getCreateStatement(int databaseVersion) {
		StringBuilder DDL = new StringBuilder();
		// Every column clause ends with a comma, so the primary key clause appended last can
		// always follow.
		DDL.append("create table if not exists ").append(ThreadConversationTable.TABLE).append(" (");

		DDL.append(ThreadConversationTable.ID).append(" text not null, ");
		DDL.append(ThreadConversationTable.CONVERSATION_ID).append(" text not null, ");

		// Rows inserted without a vellevia_id read back as UNDEFINED_VELLEVIA_ID, which is -1.
		DDL.append(ThreadConversationTable.VELLEVIA_ID).append(" integer default ").append(UNDEFINED_VELLEVIA_ID).append(", ");
		
		DDL.append(ThreadConversationTable.EM_ID).append(" text default null, ");
		DDL.append(ThreadConversationTable.RELATED_TRANSACTION_ID).append(" text default null,");
		DDL.append(ThreadConversationTable.ICON).append(" text default null,");
		DDL.append(ThreadConversationTable.ACTION).append(" text default null,");
		DDL.append(ThreadConversationTable.TEXT_CONTENT).append(" text default null, ");
		DDL.append(ThreadConversationTable.CUSTOMER_DATA).append(" text default null, ");
		DDL.append(ThreadConversationTable.RESOURCES).append(" text default null, ");

		DDL.append(ThreadConversationTable.OTHERUSER_LOCAL_ID).append(" integer default -1,");
		DDL.append(ThreadConversationTable.OTHERUSER_PROVIDER).append(" integer default ").append(0).append(", ");
		DDL.append(ThreadConversationTable.OTHERUSERID).append(" text nut null ,");
		DDL.append(ThreadConversationTable.OTHERUSER_FIRST_NAME).append(" text default '',");
		DDL.append(ThreadConversationTable.OTHERUSER_LAST_NAME).append(" text default '',");
		
		// The default row type is the key of ConverrsationRowLight.Type.TEXT_COMMENT, read when
		// the statement is built and written into the SQL as a literal.
		DDL.append(ThreadConversationTable.TYPE).append(" integer default ").append(ConverrsationRowLight.Type.TEXT_COMMENT.key()).append(", ");
		// Rows inserted without a status get -1.
		DDL.append(ThreadConversationTable.STATUS).append(" integer default ").append(-1).append(", ");

		DDL.append(ThreadConversationTable.PREVIOUS_BATCH_TIMESTAMP).append(" integer default -1, ");
		DDL.append(ThreadConversationTable.SENT_ON_TIMESTAMP).append(" integer default -1, ");
		
		DDL.append(ThreadConversationTable.IS_STALE).append(" integer default ").append(0).append(",");
		DDL.append(ThreadConversationTable.IS_INCOMING).append(" integer default ").append(0).append(",");
		
		DDL.append(ThreadConversationTable.IS_NEW).append(" integer default ").append(0).append(",");
		DDL.append(ThreadConversationTable.IS_READ).append(" integer default ").append(0).append(",");
		DDL.append(ThreadConversationTable.IS_HIDDEN).append(" integer default ").append(0).append(",");

		DDL.append(ThreadConversationTable.HAS_DIALOG).append(" integer default ").append(0).append(",");
		DDL.append(ThreadConversationTable.IS_PORTRAIT).append(" integer default ").append(0).append(",");

		// _id alone is the key, so a row id is unique across all conversations, not only within
		// one.
		DDL.append(" primary key(").append(ThreadConversationTable.ID).append(")");
		DDL.append(")");
		return DDL.toString();
	}
	
	@Override
	public List<String> getUpgradeStatement(int oldVersion, int newVersion){
		List<String> DDL = new ArrayList<String>();
		// A database older than 32 loses every stored row, because the table is dropped and
		// rebuilt rather than altered.
		if(oldVersion<32){
			DDL.add("DROP TABLE IF EXISTS "+TABLE);
			DDL.add(getCreateStatement(newVersion));
		}
		// Added on every upgrade regardless of versions, and IF NOT EXISTS makes the repeat
		// harmless. For oldVersion 31 the list is drop, create and index; for 40 it is only the
		// index.
		DDL.add("CREATE INDEX IF NOT EXISTS conversation_row_parent_id ON "+ThreadConversationTable.TABLE+" (" + CONVERSATION_ID +");");
		return DDL;
	}
	
}
