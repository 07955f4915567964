/*
 * Empties the local users table as a scheduled task that takes no input, and returns a result
 * marking USERS as changed.
 */
package com.quadetia.android.v1.database.writer;

import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;

import java.util.logging.Logger;

public class UsersClearWriter extends Task<Void, DBWriteResult> {
	
	private final static Logger logger = Logger.getLogger(UsersClearWriter.class.getName());

	private UsersClearWriter() {
		// The task input is null, so doWork receives null as its Void argument.
		super(null);
	}
	
	@Override
	public DBWriteResult doWork(Void arg) {
        SQLiteDatabase database = null;
        final DBWriteResult dbWriteResult = new DBWriteResult();
        
        try {
            final DBOpenHelper dbHelper = new DBOpenHelper();
            database = dbHelper.getDBConnection(ApplicationState.getInstance());
            database.beginTransaction();
            // Removes every user row inside the transaction; an exception skips the success mark,
            // so endTransaction rolls the delete back and the exception propagates.
            database.execSQL("DELETE FROM users");
            database.setTransactionSuccessful();
            dbWriteResult.markTableChanged(DBWriteResult.Tables.USERS);
        } finally {
            if ((database != null) && database.inTransaction()) {
                database.endTransaction();
            }
        }
        
        // Logged only when the delete committed, since an exception leaves the method before this
        // line.
        logger.fine(getClass().getSimpleName() + ": Cleared users tables.");

        return dbWriteResult;
	}
    
    public static class Factory implements TaskFactory {        
        @Override
        public UsersClearWriter build() {
            return new UsersClearWriter();
        }
    }
	
}
