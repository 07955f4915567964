/*
 * Contract for supplying an open SQLite database together with its name and schema version.
 */
package com.quadetia.android.lib.database;

import android.database.sqlite.SQLiteDatabase;

public interface DBConnectionFactory {

	public abstract SQLiteDatabase getDBConnection();

	public abstract int getDBVersion();

	public abstract String getDBName();

}
