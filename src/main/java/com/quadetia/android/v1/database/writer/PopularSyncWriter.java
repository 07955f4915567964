/*
 * Writes a batch of popular-song rows into popular_songs and into the shared songs, artists and
 * albums tables, all in one transaction. Each row is a ContentValues map built by the nested
 * Factory, which trims names and records a sort position per song; build hands the collected list
 * to a new task with the factory's callbacks attached. doWork binds each map to four insert
 * statements that are compiled once when the class loads and reused for every row. On success all
 * four tables are marked changed; any failure rolls back the whole batch.
 */
package com.quadetia.android.v1.database.writer;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.util.scheduler.CallbackTask;
import com.quadetia.android.lib.util.scheduler.CallbackTaskFactory;
import com.quadetia.android.v1.ApplicationState;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PopularSyncWriter extends CallbackTask<List<ContentValues>, DBWriteResult> {

    /**
     * _id is given NULL and only songId and sort are bound. OR IGNORE makes SQLite skip a
     * conflicting row instead of aborting the transaction.
     */
    private static final String INSERT_POPULAR_SQL =
        "INSERT OR IGNORE INTO popular_songs (_id, songId, sort) VALUES (NULL, ?, ?)";
    
    /**
     * Because of OR IGNORE, a row that conflicts with an existing one leaves the stored row
     * untouched. These inserts therefore add new songs, artists and albums but never update ones
     * already stored.
     */
    private static final String INSERT_SONGS_SQL =
        "INSERT OR IGNORE INTO songs (songId, songName, artistId, albumId, isLowBitrateAvailable, flags) VALUES (?, ?, ?, ?, ?, ?)";
    
    private static final String INSERT_ARTISTS_SQL =
        "INSERT OR IGNORE INTO artists (artistId, artistName) VALUES (?, ?)";
    
    private static final String INSERT_ALBUMS_SQL =
        "INSERT OR IGNORE INTO albums (albumId, artistId, albumName, coverArtFilename) VALUES (?, ?, ?, ?)";
    
    /**
     * These statements are compiled once in the static initializer and shared by every instance.
     * Each use clears and rebinds every placeholder, so no value from the previous row reaches the
     * next.
     */
    private static final SQLiteStatement popularStatement;
    private static final SQLiteStatement songsStatement;
    private static final SQLiteStatement albumsStatement;
    private static final SQLiteStatement artistsStatement;
    
    private static final Logger logger = Logger.getLogger(PopularSyncWriter.class.getName());
    
    static {
    	// This runs when the class is first loaded, so the database must already be openable
    	// through ApplicationState at that point.
    	final SQLiteDatabase db =
    	    new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
    	popularStatement = db.compileStatement(INSERT_POPULAR_SQL);
    	songsStatement = db.compileStatement(INSERT_SONGS_SQL);
    	albumsStatement = db.compileStatement(INSERT_ALBUMS_SQL);
    	artistsStatement = db.compileStatement(INSERT_ARTISTS_SQL);
    }

    @Override
    public DBWriteResult doWork(List<ContentValues> valuesList) throws Exception {
        // A null list fails at once. An empty list still commits an empty transaction and reports
        // all four tables as changed.
        if (valuesList == null)
            throw new NullPointerException("PopularSyncWriter was not provided any content values.");
        
        SQLiteDatabase db = null;
        final DBWriteResult result = new DBWriteResult();
        
        try {
            db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
            db.beginTransaction();
            
            // For each row the popular link is written first, then the song, artist and album
            // rows. All four share the transaction, so they commit or roll back together.
            for (final ContentValues values : valuesList) {
            	
            	popularStatement.clearBindings();
            	// getAsLong returns a Long that is unboxed here, so a missing key throws
            	// NullPointerException and aborts the batch.
            	popularStatement.bindLong(1, values.getAsLong("songId"));
            	popularStatement.bindLong(2, values.getAsLong("sort"));
            	popularStatement.execute();
            	
            	songsStatement.clearBindings();
            	songsStatement.bindLong(1, values.getAsLong("songId"));
            	songsStatement.bindString(2, values.getAsString("songName"));
            	songsStatement.bindLong(3, values.getAsLong("artistId"));
            	songsStatement.bindLong(4, values.getAsLong("albumId"));
            	// The flag is stored as 1 or 0 because SQLite has no boolean type; a missing key
            	// fails on unboxing.
            	songsStatement.bindLong(5, (values.getAsBoolean("isLowBitrateAvailable") ? 1 : 0));
            	songsStatement.bindLong(6, values.getAsLong("flags"));
            	songsStatement.execute();
            	
            	artistsStatement.clearBindings();
            	artistsStatement.bindLong(1, values.getAsLong("artistId"));
            	artistsStatement.bindString(2, values.getAsString("artistName"));
            	artistsStatement.execute();
            	
            	albumsStatement.clearBindings();
            	albumsStatement.bindLong(1, values.getAsLong("albumId"));
            	albumsStatement.bindLong(2, values.getAsLong("artistId"));
            	albumsStatement.bindString(3, values.getAsString("albumName"));
            	// coverArtFilename must not be null, because bindString rejects null and that
            	// would roll back the whole batch.
            	albumsStatement.bindString(4, values.getAsString("coverArtFilename"));
            	albumsStatement.execute();
            }
            
            db.setTransactionSuccessful();
            result.markTableChanged(DBWriteResult.Tables.POPULAR, DBWriteResult.Tables.SONGS, DBWriteResult.Tables.ARTISTS, DBWriteResult.Tables.ALBUMS);
            logger.fine("PopularSyncWriter completed successfully with [" + valuesList.size() + "] entries.");
        } catch (Exception e) {
            // The exception is logged and rethrown unchanged, so the caller still sees the
            // failure. The finally block then ends the transaction without it being marked
            // successful, which discards every row.
            logger.log(Level.SEVERE, "PopularSyncWriter: Encountered an exception of type [" + e.getClass().getSimpleName() +
                    "], with message [" + e.getMessage() + "] while executing SQLiteStatements; aborting, stack trace follows.", e);
            throw e;
        } finally {
            if (db != null && db.inTransaction())
                db.endTransaction();
        }
        return result;
    }
    
    private PopularSyncWriter(List<ContentValues> valuesList) {
        super(valuesList);
    }

    public static class Factory extends CallbackTaskFactory {

        /**
         * Rows collect here, one map per song in insertion order, until build hands the list to
         * the task.
         */
        private final ArrayList<ContentValues> statements =
            new ArrayList<ContentValues>();
        
        public Factory() {}
        
        /**
         * Each song's list index becomes its sort value, so the first song gets sort 0, the second
         * gets 1, and so on.
         */
        public Factory(List<Song> results) {
            for (int i = 0; i < results.size(); i++) {
                Song song = results.get(i);
                setValues(song.songId, song.songName, song.artistId, song.artistName,
                        song.albumId, song.albumName, song.isLowBitrateAvailable, song.coverArtFilename,
                        song.flags, i);
            }
        }
        
        /**
         * Unlike the list constructor, this method takes sort from the caller.
         */
        public void insert(long songId, String songName, long artistId, String artistName,
                long albumID, String albumName, boolean isLowBitrateAvailable, String coverArtFilename, long flags, long sort) {
            setValues(songId, songName, artistId, artistName, albumID, albumName, isLowBitrateAvailable,
                    coverArtFilename, flags, sort);
        }
        
        private void setValues(long songId, String songName, long artistId, String artistName,
                long albumID, String albumName, boolean isLowBitrateAvailable, String coverArtFilename, long flags, long sort) {
            final ContentValues values = new ContentValues();
            values.put("songId", songId);
            // songName, artistName and albumName are trimmed, so they must not be null;
            // coverArtFilename is stored exactly as given.
            values.put("songName", songName.trim());
            values.put("artistId", artistId);
            values.put("artistName", artistName.trim());
            values.put("albumId", albumID);
            values.put("albumName", albumName.trim());
            values.put("isLowBitrateAvailable", isLowBitrateAvailable);
            values.put("coverArtFilename", coverArtFilename);
            values.put("flags", flags);
            values.put("sort", sort);
            
            statements.add(values);
        }

        @Override
        public synchronized PopularSyncWriter build() {
            final PopularSyncWriter task = new PopularSyncWriter(statements);
            // This attaches the factory's callbacks to the new task before it is returned.
            setTaskCallbacks(task);
            return task;
        }
    }
}
