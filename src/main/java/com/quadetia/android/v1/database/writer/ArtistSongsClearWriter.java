/*
 * Deletes all songs rows for one artistId in a single transaction and reports the songs table as
 * changed. Factory holds the id and build() makes the writer. doWork opens a connection, runs the
 * delete and marks success; the finally block then ends the transaction, so the delete commits, or
 * rolls back if an exception escapes first.
 */
package com.quadetia.android.v1.database.writer;

import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;

import java.util.logging.Logger;

public class ArtistSongsClearWriter extends Task<Long, DBWriteResult> {
    private static final Logger logger = Logger.getLogger(ArtistSongsClearWriter.class.getName());

    public static class Factory implements TaskFactory {
        private final long artistId;

        public Factory(long artistId) {
            this.artistId = artistId;
        }

        @Override
        public ArtistSongsClearWriter build() {
            return new ArtistSongsClearWriter(this.artistId);
        }
    }

    private ArtistSongsClearWriter(long artistId) {
        super(artistId);
    }

    @Override
    public DBWriteResult doWork(Long artistId) {
        SQLiteDatabase db = null;
        DBWriteResult result = new DBWriteResult();
        try {
            db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());

            db.beginTransaction();
            db.execSQL("DELETE FROM songs WHERE artistId = " + artistId);
            db.setTransactionSuccessful();

            result.markTableChanged(DBWriteResult.Tables.SONGS);
        } finally {
            // db stays null if opening the connection threw, and endTransaction is only valid
            // while a transaction is open.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }

        // Only reached after the transaction has committed, because any exception skips this line.
        logger.fine(getClass().getSimpleName() + ": Cleared songs entries for artistId [" + artistId + "]");

        return result;
    }
}
