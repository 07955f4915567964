/*
 * Deletes a subscribed playlist from subscribed_playlists, and its rows from playlist_songs, as a
 * scheduled task. The Factory holds the id for build. doWork refuses to run without network, then
 * runs both deletes in one transaction and reports the changed tables through the returned
 * DBWriteResult.
 */
package com.quadetia.android.v1.database.writer;

import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.NetworkState;
import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;

/**
 * Writer that removes a playlist that the user has subscribed to, deleting it from the
 * subscribed_playlists table along with its rows in playlist_songs.
 */
public class RemoveSubscribedPlaylistWriter extends Task<Long, DBWriteResult> {

    private RemoveSubscribedPlaylistWriter(final long playlistId) {
        super(playlistId);
    }

    @Override
    public DBWriteResult doWork(final Long playlistId) throws Exception {
        // The throw happens before the database is opened, so an offline attempt leaves both
        // tables untouched.
        if (!NetworkState.isConnectedOrConnecting()) {
            throw new Exception(
                    "RemoveSubscribedPlaylistWriter: Attempted to remove a playlist without network connectivity; aborting.");
        }

        SQLiteDatabase db = null;
        final DBWriteResult dbWriteResult = new DBWriteResult();

        try {
            final DBOpenHelper dbHelper = new DBOpenHelper();
            db = dbHelper.getDBConnection(ApplicationState.getInstance());

            db.beginTransaction();

            /* Remove the subscribed playlist and its songs. */
            db.execSQL("DELETE FROM subscribed_playlists WHERE playlistId = " + playlistId);
            db
                    .execSQL("DELETE FROM playlist_songs WHERE playlistId = " + playlistId);

            // The transaction commits only if both deletes got this far; otherwise endTransaction
            // in the finally block rolls them back.
            db.setTransactionSuccessful();
            // Callers reading the result see the PLAYLISTS and PLAYLIST_SONGS flags set, the same
            // pair the plain playlist removal sets.
            dbWriteResult.markTableChanged(DBWriteResult.Tables.PLAYLISTS, DBWriteResult.Tables.PLAYLIST_SONGS);
        } finally {
            // Skips endTransaction when getting the connection or beginTransaction failed, since
            // no transaction is open then.
            if ((db != null) && db.inTransaction()) {
                db.endTransaction();
            }
        }
        return dbWriteResult;

    }

    public static class Factory implements TaskFactory {
        private final long playlistId;

        public Factory(final long playlistId) {
            super();
            this.playlistId = playlistId;
        }

        @Override
        public RemoveSubscribedPlaylistWriter build() {
            return new RemoveSubscribedPlaylistWriter(playlistId);
        }
    }
}
