/*
 * Deletes every row of the offline_songs table inside one transaction. It returns a result that
 * marks the offline table as changed. The Factory builds the task, which takes no input.
 */
package com.quadetia.android.v1.database.writer;

import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;

import java.util.logging.Logger;

/**
 * Clears the offline_songs table.
 * 
 */
public class OfflineSongsClearWriter extends Task<Void, DBWriteResult> {
    private final static Logger logger = Logger.getLogger(OfflineSongsClearWriter.class.getName());

    /**
     * No input is needed, so null is passed as the task input.
     */
    private OfflineSongsClearWriter() {
        super(null);
    }

    @Override
    public DBWriteResult doWork(final Void input) {
        SQLiteDatabase db = null;
        final DBWriteResult result = new DBWriteResult();

        try {
            db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
            db.beginTransaction();

            // Only offline_songs is cleared; rows in songs, artists and albums stay.
            db.execSQL("DELETE FROM offline_songs");

            db.setTransactionSuccessful();
            // Marked only after the delete succeeds; on an exception, the finally block rolls back
            // and no result is returned.
            result.markTableChanged(DBWriteResult.Tables.OFFLINE);
        } finally {
            // endTransaction without a successful mark rolls the delete back.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }

        logger.fine("CollectionClearWriter: Cleared offline_songs table.");
        return result;
    }

    /**
     * TaskFactory used to build OfflineSongsClearWriter task.
     * 
     */
    public static class Factory implements TaskFactory {
        @Override
        public OfflineSongsClearWriter build() {
            return new OfflineSongsClearWriter();
        }
    }
}
