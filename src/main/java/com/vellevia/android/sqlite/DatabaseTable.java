/*
 * Contract each table class fulfils: table name, provider URI, create SQL and version-upgrade
 * statements.
 */
package com.vellevia.android.sqlite;

import android.net.Uri;

import java.util.List;

public interface DatabaseTable {
	String getTableName();
	Uri getProviderUri();
	String getCreateStatement(int databaseVersion);
	List<String> getUpgradeStatement(int oldVersion, int newVersion);
}
