/*
 * Empties both the my_music and favorite_songs tables in one transaction and returns a
 * DBWriteResult flagging the my_music and favorites tables. Factory takes no arguments, and the
 * writer is built with a null input that doWork ignores.
 */
package com.quadetia.android.v1.database.writer;

import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;

import java.util.logging.Logger;

public class CollectionClearWriter extends Task<Void, DBWriteResult> {
    private static final Logger logger = Logger.getLogger(CollectionClearWriter.class.getName());

    public static class Factory implements TaskFactory {
        @Override
        public CollectionClearWriter build() {
            return new CollectionClearWriter();
        }
    }

    private CollectionClearWriter() {
        super(null);
    }

    @Override
    public DBWriteResult doWork(final Void empty) {
        SQLiteDatabase db = null;
        DBWriteResult result = new DBWriteResult();
        try {
            db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());

            db.beginTransaction();

            // Both deletes share the transaction, so if the second fails the first is rolled back
            // too and neither table is left half cleared.
            db.execSQL("DELETE FROM my_music");
            db.execSQL("DELETE FROM favorite_songs");

            db.setTransactionSuccessful();

            result.markTableChanged(DBWriteResult.Tables.MY_MUSIC, DBWriteResult.Tables.FAVORITES);
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }

        // Reached only after a commit, since any exception skips it.
        logger.fine("CollectionClearWriter: Cleared my_music and favorite_songs tables.");

        return result;
    }
}
