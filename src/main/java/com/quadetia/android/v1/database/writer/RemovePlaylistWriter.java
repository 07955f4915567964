/*
 * Deletes one playlist and its song rows from the local database as a scheduled task, and returns
 * a result naming the tables that changed. The Factory holds the playlist id, and build creates
 * the task with it. doWork checks network state first, then runs both deletes in one transaction,
 * so either both tables lose the rows or neither does.
 */
package com.quadetia.android.v1.database.writer;

import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.NetworkState;
import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;

/**
 * Remove a playlist writer
 */
public class RemovePlaylistWriter extends Task<Long, DBWriteResult> {

    private RemovePlaylistWriter(final long playlistId) {
        super(playlistId);
    }

    @Override
    public DBWriteResult doWork(final Long playlistId) throws Exception {
        // The check runs before any database access, so an offline attempt deletes nothing and the
        // checked exception goes to the caller.
        if (!NetworkState.isConnectedOrConnecting()) {
            throw new Exception(
                    "RemovePlaylistWriter: Attempted to remove a playlist without network connectivity; aborting.");
        }

        SQLiteDatabase database = null;
        final DBWriteResult dbWriteResult = new DBWriteResult();

        try {
            final DBOpenHelper dbHelper = new DBOpenHelper();
            database = dbHelper.getDBConnection(ApplicationState.getInstance());
            database.beginTransaction();

            /* Remove the playlist and its songs. */
            database.execSQL("DELETE FROM playlists WHERE playlistId = " + playlistId);
            database.execSQL("DELETE FROM playlist_songs WHERE playlistId = " + playlistId);

            // Without this mark, endTransaction in the finally block rolls back both deletes; an
            // exception from either execSQL skips it.
            database.setTransactionSuccessful();
            dbWriteResult.markTableChanged(DBWriteResult.Tables.PLAYLISTS, DBWriteResult.Tables.PLAYLIST_SONGS);
        } finally {
            // The inTransaction test keeps endTransaction from running when getting the connection
            // or beginTransaction failed.
            if ((database != null) && database.inTransaction()) {
                database.endTransaction();
            }
        }
        return dbWriteResult;
    }

    public static class Factory implements TaskFactory {
        private final long playlistId;

        public Factory(final long playlistId) {
            this.playlistId = playlistId;
        }

        @Override
        public RemovePlaylistWriter build() {
            return new RemovePlaylistWriter(playlistId);
        }
    }
}
