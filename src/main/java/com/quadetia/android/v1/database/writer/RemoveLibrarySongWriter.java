/*
 * Removes a song from the library in one transaction, with network connectivity required. It
 * deletes the my_music and favorite_songs rows, then deletes the songs row if no playlist, offline
 * or popular entry still needs it. On success it clears the LibSong's my-music flag and reports
 * MY_MUSIC, FAVORITES and SONGS as changed.
 */
package com.quadetia.android.v1.database.writer;

import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.model.LibSong;
import com.quadetia.android.lib.util.NetworkState;
import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;

public class RemoveLibrarySongWriter extends Task<LibSong, DBWriteResult> {

    @Override
    public DBWriteResult doWork(LibSong song) throws Exception {
        // The connectivity check comes before the database is opened, so failing it leaves every
        // table as it was.
        if (!NetworkState.isConnectedOrConnecting())
            throw new Exception("RemoveLibrarySongWriter: Attempted to remove a song without network connectivity; aborting.");
        
        SQLiteDatabase db = null;
        final DBWriteResult result = new DBWriteResult();
        try {
            db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
            db.beginTransaction();
            db.execSQL("DELETE FROM my_music WHERE songId = " + song.getSongId());
            db.execSQL("DELETE FROM favorite_songs WHERE songId = " + song.getSongId());
            // This runs after the my_music delete, so it has no my_music condition. The song
            // survives only while playlist_songs, offline_songs or popular_songs still list it;
            // for example, a song present only in my_music and favorite_songs is removed from
            // songs as well.
            db.execSQL("DELETE FROM songs WHERE songId = " + song.getSongId() +
                    " AND NOT EXISTS (SELECT 1 FROM playlist_songs ps WHERE ps.songID = songs.songId)" +
                    " AND NOT EXISTS (SELECT 1 FROM offline_songs os WHERE os.songId = songs.songId)" +
                    " AND NOT EXISTS (SELECT 1 FROM popular_songs pops WHERE pops.songId = songs.songId)");
            db.setTransactionSuccessful();
            result.markTableChanged(DBWriteResult.Tables.MY_MUSIC, DBWriteResult.Tables.FAVORITES, DBWriteResult.Tables.SONGS);
            // This is set only once every statement has succeeded. On an exception the LibSong
            // keeps its flag and the deletes roll back.
            song.setMyMusic(false);
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
        return result;
    }

    private RemoveLibrarySongWriter(LibSong song) {
        super(song);
    }
    
    public static class Factory implements TaskFactory {

        private final LibSong song;

        public Factory(LibSong song) {
            this.song = song;
        }

        @Override
        public RemoveLibrarySongWriter build() {
            return new RemoveLibrarySongWriter(song);
        }

    }

}
