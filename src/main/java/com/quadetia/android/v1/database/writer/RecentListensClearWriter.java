/*
 * Empties both recent_listens and listen_again in one transaction, so the two tables are cleared
 * together or not at all. Only RECENT_LISTENS is reported as changed, and the Factory builds a new
 * task on every call.
 */
package com.quadetia.android.v1.database.writer;

import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;

import java.util.logging.Logger;

public class RecentListensClearWriter extends Task<Void, DBWriteResult> {
	private static final Logger logger = Logger.getLogger(RecentListensClearWriter.class.getName());
	
	@Override
	public DBWriteResult doWork(Void param) {
		SQLiteDatabase db = null;
		final DBWriteResult result = new DBWriteResult();
		try {
			db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
			db.beginTransaction();
			db.execSQL("DELETE FROM recent_listens");
			db.execSQL("DELETE FROM listen_again");
			db.setTransactionSuccessful();
			result.markTableChanged(DBWriteResult.Tables.RECENT_LISTENS);
		} finally {
			// This runs on success and on failure. Without setTransactionSuccessful both deletes
			// roll back, and the exception escapes before the fine-level log line.
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
		logger.fine("RecentListensClearWriter: Cleared recent_listens tables.");
		return result;
	}
	
	private RecentListensClearWriter() {
		super(null);
	}
	
    public static class Factory implements TaskFactory {
    	@Override
		public RecentListensClearWriter build() {
    		return new RecentListensClearWriter();
    	}
    }
}
