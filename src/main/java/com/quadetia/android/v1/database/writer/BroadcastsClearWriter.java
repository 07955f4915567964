/*
 * Empties the broadcasts table in one transaction and returns a DBWriteResult flagging that table
 * as changed. The Factory takes no arguments, so the writer is built with a null input that doWork
 * ignores. The finally block ends the transaction, committing the delete when
 * setTransactionSuccessful was reached and rolling it back otherwise.
 */
package com.quadetia.android.v1.database.writer;

import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;

import java.util.logging.Logger;

public class BroadcastsClearWriter extends Task<Void, DBWriteResult> {
    private static final Logger logger = Logger.getLogger(BroadcastsClearWriter.class.getName());

    public static class Factory implements TaskFactory {
        @Override
        public BroadcastsClearWriter build() {
            return new BroadcastsClearWriter();
        }
    }

    private BroadcastsClearWriter() {
        super(null);
    }

    @Override
    public DBWriteResult doWork(final Void empty) {
        SQLiteDatabase db = null;
        DBWriteResult result = new DBWriteResult();
        try {
            db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());

            db.beginTransaction();

            db.execSQL("DELETE FROM broadcasts");

            db.setTransactionSuccessful();

            result.markTableChanged(DBWriteResult.Tables.BROADCASTS);
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }

        // Logged only when no exception left the try block.
        logger.fine(getClass().getSimpleName() + ": Cleared broadcasts tables.");

        return result;
    }
}
