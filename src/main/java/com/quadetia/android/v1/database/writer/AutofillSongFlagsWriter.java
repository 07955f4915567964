/*
 * Sets each given Song's favorite flag from the my_music table and returns a DBWriteResult naming
 * the my_music, favorites and songs tables. Factory holds the list and build() creates the writer.
 * Inside one transaction, doWork queries one my_music row per song and writes the answer into the
 * Song objects of the list it receives. Callers therefore read the flags from those objects rather
 * than from the result.
 */
package com.quadetia.android.v1.database.writer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;

import java.util.List;

public class AutofillSongFlagsWriter extends Task<List<Song>, DBWriteResult> {
    public static class Factory implements TaskFactory  {
        private final List<Song> songs;

        public Factory(List<Song> songs) {
            this.songs = songs;
        }

        @Override
        public AutofillSongFlagsWriter build() {
            return new AutofillSongFlagsWriter(this.songs);
        }
    }

    private AutofillSongFlagsWriter(List<Song> songs) {
        super(songs);
    }

    @Override
    public DBWriteResult doWork(List<Song> songs) throws Exception {
        SQLiteDatabase db = null;
        DBWriteResult result = new DBWriteResult();

        try {
            db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
            db.beginTransaction();

            for (Song song : songs) {
                Cursor cursor = db.rawQuery("SELECT songId, isFavorite FROM my_music WHERE songId = " + song.songId, null);
                // Only the first matching row is read; any stored isFavorite above zero counts as
                // favorite, so 1 or 2 give true and 0 gives false.
                if (cursor.moveToFirst()) {
                    song.setFavorite(cursor.getInt(cursor.getColumnIndex("isFavorite")) > 0);
                } else {
                    // A song with no my_music row is treated as not a favorite, which clears any
                    // flag it already carried.
                    song.setFavorite(false);
                }
                cursor.close();
            }

            db.setTransactionSuccessful();

            result.markTableChanged(DBWriteResult.Tables.MY_MUSIC, DBWriteResult.Tables.FAVORITES, DBWriteResult.Tables.SONGS);
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }

        return result;
    }
}
