/*
 * Unmarks a song as a favorite, all in one transaction. It requires network connectivity, clears
 * isFavorite in my_music, removes the favorite_songs row, and deletes the songs row only when no
 * other listed table still refers to it. After the writes succeed it updates the LibSong passed in
 * and reports MY_MUSIC, FAVORITES and SONGS as changed.
 */
package com.quadetia.android.v1.database.writer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.model.LibSong;
import com.quadetia.android.lib.util.NetworkState;
import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;

public class RemoveFavoriteSongWriter extends Task<LibSong, DBWriteResult> {

	@Override
	public DBWriteResult doWork(LibSong song) throws Exception {
	    // Connectivity is checked before the database is touched, so without a connection the task
	    // fails with nothing changed.
	    if (!NetworkState.isConnectedOrConnecting()) {
	        throw new Exception("Attempted to add a song to the library without network connectivity; aborting.");
	    }

	    //Check if this song was added from the library
        SQLiteDatabase db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
        StringBuilder myMusicQuery = new StringBuilder();
        myMusicQuery.append("SELECT wasAddedFromLibrary ");
        myMusicQuery.append("FROM my_music ");
        myMusicQuery.append("WHERE songID = ").append(song.getSongId());

        Cursor myMusicCursor = db.rawQuery(myMusicQuery.toString(), null);
        if(myMusicCursor.moveToFirst()){
            if(myMusicCursor.getInt(0) == 1){
            }
        }
        myMusicCursor.close();
        
        final DBWriteResult result = new DBWriteResult();
	    try {
	        db.beginTransaction();
	        // A song that has no my_music row matches nothing, so the update is a no-op for it.
	        db.execSQL("UPDATE OR IGNORE my_music SET isFavorite = 0 WHERE songId = " + song.getSongId());
            db.execSQL("DELETE FROM favorite_songs WHERE songId = " + song.getSongId());
            // The songs row is removed only if my_music, playlist_songs, offline_songs and
            // popular_songs all lack the song. Because my_music is only updated above, not deleted
            // from, a song still in the library keeps its songs row.
            db.execSQL("DELETE FROM songs WHERE songId = " + song.getSongId() +
                    " AND NOT EXISTS (SELECT 1 FROM my_music mm WHERE mm.songID = songs.songId)" +
                    " AND NOT EXISTS (SELECT 1 FROM playlist_songs ps WHERE ps.songID = songs.songId)" +
                    " AND NOT EXISTS (SELECT 1 FROM offline_songs os WHERE os.songId = songs.songId)" +
                    " AND NOT EXISTS (SELECT 1 FROM popular_songs pops WHERE pops.songId = songs.songId)");
            db.setTransactionSuccessful();
	        result.markTableChanged(DBWriteResult.Tables.MY_MUSIC, DBWriteResult.Tables.FAVORITES, DBWriteResult.Tables.SONGS);
	        // The in-memory flag changes only after every statement has succeeded. If any
	        // statement throws, the LibSong is left as it was and the transaction rolls back.
	        song.setFavorite(false);
	    } finally {
	        if (db != null && db.inTransaction()) {
	            db.endTransaction();
	        }
	    }
	    return result;
	}

	private RemoveFavoriteSongWriter(LibSong song) {
        super(song);
    }

    public static class Factory implements TaskFactory {

        /**
         * Every task built from this factory acts on, and updates, this same LibSong.
         */
        private final LibSong song;

        public Factory(LibSong song) {
            this.song = song;
        }

        @Override
        public RemoveFavoriteSongWriter build() {
            return new RemoveFavoriteSongWriter(song);
        }

    }
}
