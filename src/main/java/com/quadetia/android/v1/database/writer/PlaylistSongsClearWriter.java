/*
 * Deletes the playlist_songs rows of one playlist inside a transaction. The Factory stores the
 * playlist id, build() passes it to the task as its input, and doWork uses it in the delete. The
 * result marks the three playlist tables as changed.
 */
package com.quadetia.android.v1.database.writer;

import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;

import java.util.logging.Logger;

/**
 * Clears all entries from playlist_songs for a particular playlist
 * 
 */
public class PlaylistSongsClearWriter extends Task<Long, DBWriteResult> {
    private final static Logger logger = Logger.getLogger(PlaylistSongsClearWriter.class.getName());

    /**
     * The primitive id is boxed to the task's Long input.
     */
    private PlaylistSongsClearWriter(final long playlistId) {
        super(playlistId);
    }

    @Override
    public DBWriteResult doWork(final Long playlistId) {
        SQLiteDatabase db = null;
        final DBWriteResult result = new DBWriteResult();

        try {
            db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
            db.beginTransaction();

            // The id is concatenated into the SQL as decimal digits; for example, 42 gives "DELETE
            // FROM playlist_songs WHERE playlistId = 42". Rows in the playlists table are kept.
            db.execSQL("DELETE FROM playlist_songs WHERE playlistId = "+playlistId);

            db.setTransactionSuccessful();
            // All three playlist tables are reported as changed, not only playlist_songs.
            result.markTableChanged(DBWriteResult.Tables.PLAYLISTS, DBWriteResult.Tables.SUBSCRIBED_PLAYLISTS,
                    DBWriteResult.Tables.PLAYLIST_SONGS);
        } finally {
            // endTransaction without the success mark rolls the delete back.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }

        logger.fine("PlaylistSongsClearWriter: Cleared playlist_songs entries for playlistId ["+playlistId+"]");
        return result;
    }

    /**
     * TaskFactory used to build PlaylistSongsClearWriter task.
     * 
     */
    public static class Factory implements TaskFactory {

        /**
         * Every task built by this factory clears the same playlist.
         */
        private final long playlistId;
        
        public Factory(final long playlistId) {
            this.playlistId = playlistId;
        }
        
        @Override
        public PlaylistSongsClearWriter build() {
            return new PlaylistSongsClearWriter(playlistId);
        }
    }
}
