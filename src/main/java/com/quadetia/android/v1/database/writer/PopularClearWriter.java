/*
 * Empties the popular_songs table in one transaction and reports the POPULAR table as changed, so
 * whoever reads the returned DBWriteResult can refresh. The task takes no input, and its Factory
 * builds a new instance on every call.
 */
package com.quadetia.android.v1.database.writer;

import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;

import java.util.logging.Logger;

public class PopularClearWriter extends Task<Void, DBWriteResult> {
	private static final Logger logger = Logger.getLogger(PopularClearWriter.class.getName());
	
	@Override
	public DBWriteResult doWork(Void param) {
		SQLiteDatabase db = null;
		final DBWriteResult result = new DBWriteResult();
		try {
			db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
			db.beginTransaction();
			db.execSQL("DELETE FROM popular_songs");
			db.setTransactionSuccessful();
			result.markTableChanged(DBWriteResult.Tables.POPULAR);
		} finally {
			// This runs on success and on failure alike. If execSQL threw,
			// setTransactionSuccessful was skipped, so ending the transaction rolls the delete
			// back and the exception escapes before the log line.
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
		logger.fine("PopularClearWriter: Cleared popular_songs tables.");
		return result;
	}
	
	private PopularClearWriter() {
		super(null);
	}
	
    public static class Factory implements TaskFactory {
    	@Override
		public PopularClearWriter build() {
    		return new PopularClearWriter();
    	}
    }
}
