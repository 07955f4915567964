/*
 * Deletes the offline_songs row for one song id inside a transaction and reports the OFFLINE table
 * as changed. Unlike the other removals, it performs no connectivity check and leaves the songs
 * table untouched.
 */
package com.quadetia.android.v1.database.writer;

import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;

public class RemoveOfflineSongWriter extends Task<Long, DBWriteResult> {

    @Override
    public DBWriteResult doWork(Long songId) throws Exception {
        SQLiteDatabase db = null;
        final DBWriteResult result = new DBWriteResult();
        try {
            db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
            db.beginTransaction();
            // The Long is concatenated into the SQL, so a null id becomes the text null; songId =
            // null matches no row, and nothing is deleted.
            db.execSQL("DELETE FROM offline_songs WHERE songId = " + songId);
            db.setTransactionSuccessful();
            // This is marked only after the transaction was flagged successful; a thrown exception
            // skips it and rolls the delete back.
            result.markTableChanged(DBWriteResult.Tables.OFFLINE);
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
        return result;
    }

    private RemoveOfflineSongWriter(Long songId) {
        super(songId);
    }
    
    public static class Factory implements TaskFactory {

        /**
         * The boxed id is held until build, so every task built from this factory deletes the same
         * song.
         */
        private final Long songId;

        public Factory(Long song) {
            songId = song;
        }

        @Override
        public RemoveOfflineSongWriter build() {
            return new RemoveOfflineSongWriter(songId);
        }

    }

}
