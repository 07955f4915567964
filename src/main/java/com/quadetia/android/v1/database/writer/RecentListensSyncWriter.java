/*
 * Stores a batch of recently played songs in one transaction. For each ContentValues map built by
 * the nested Factory, it adds a recent_listens row holding the play time and inserts any missing
 * song, artist and album rows. The four insert statements are compiled once per class load and
 * reused by every task. On success the returned DBWriteResult marks RECENT_LISTENS, SONGS, ARTISTS
 * and ALBUMS as changed; on any exception nothing is committed and the exception is rethrown.
 */
package com.quadetia.android.v1.database.writer;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.scheduler.CallbackTask;
import com.quadetia.android.lib.util.scheduler.CallbackTaskFactory;
import com.quadetia.android.v1.ApplicationState;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RecentListensSyncWriter extends CallbackTask<List<ContentValues>, DBWriteResult> {

    /**
     * _id is given NULL and only songId and lastPlayedTimeMillis are bound. With OR IGNORE a
     * conflicting row is skipped rather than failing the batch.
     */
    private static final String INSERT_RECENTLISTENS_SQL =
        "INSERT OR IGNORE INTO recent_listens (_id, songId, lastPlayedTimeMillis) VALUES (NULL, ?, ?)";
    
    private static final String INSERT_SONGS_SQL =
        "INSERT OR IGNORE INTO songs (songId, songName, artistId, albumId, isLowBitrateAvailable, flags) VALUES (?, ?, ?, ?, ?, ?)";
    
    private static final String INSERT_ARTISTS_SQL =
        "INSERT OR IGNORE INTO artists (artistId, artistName) VALUES (?, ?)";
    
    private static final String INSERT_ALBUMS_SQL =
        "INSERT OR IGNORE INTO albums (albumId, artistId, albumName, coverArtFilename) VALUES (?, ?, ?, ?)";
    
    /**
     * These static statements are shared by all tasks. Each row clears and rebinds every
     * placeholder before execute, so nothing is carried over from the previous row.
     */
    private static final SQLiteStatement recentlistensStatement;
    private static final SQLiteStatement songsStatement;
    private static final SQLiteStatement artistsStatement;
    private static final SQLiteStatement albumsStatement;
    
    private static final Logger logger = Logger.getLogger(RecentListensSyncWriter.class.getName());
	
    static {
    	// This is compiled when the class is first loaded, so the database must be openable
    	// through ApplicationState at that moment.
    	final SQLiteDatabase db =
    	    new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
    	recentlistensStatement = db.compileStatement(INSERT_RECENTLISTENS_SQL);
    	songsStatement = db.compileStatement(INSERT_SONGS_SQL);
    	albumsStatement = db.compileStatement(INSERT_ALBUMS_SQL);
    	artistsStatement = db.compileStatement(INSERT_ARTISTS_SQL);
	}
    @Override
    public DBWriteResult doWork(List<ContentValues> valuesList) throws Exception {
        // A null list throws at once. An empty list commits nothing new but still reports the four
        // tables as changed.
        if (valuesList == null)
            throw new NullPointerException("RecentListensSyncWriter was not provided any content values.");
        
        SQLiteDatabase db = null;
        final DBWriteResult result = new DBWriteResult();
        
        try {
            db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
            db.beginTransaction();
            
            for (final ContentValues values : valuesList) {
            	recentlistensStatement.clearBindings();
            	recentlistensStatement.bindLong(1, values.getAsLong("songId"));
            	// The play time is read from the "timestamp" key, which setValues fills from
            	// lastPlayedTimeMillis. The key names in the two methods must stay in step.
            	recentlistensStatement.bindLong(2, values.getAsLong("timestamp"));
            	recentlistensStatement.execute();
            	
            	// With OR IGNORE, a song, artist or album row that conflicts with a stored one
            	// keeps the stored values, so a listen never rewrites metadata.
            	songsStatement.clearBindings();
            	songsStatement.bindLong(1, values.getAsLong("songId"));
            	songsStatement.bindString(2, values.getAsString("songName"));
            	songsStatement.bindLong(3, values.getAsLong("artistId"));
            	songsStatement.bindLong(4, values.getAsLong("albumId"));
            	// A missing isLowBitrateAvailable key fails on unboxing, and the flag is stored as
            	// 1 or 0.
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
            	// coverArtFilename must not be null, because bindString rejects null and the batch
            	// would roll back.
            	albumsStatement.bindString(4, values.getAsString("coverArtFilename"));
            	albumsStatement.execute();
            }
            
            db.setTransactionSuccessful();
            result.markTableChanged(DBWriteResult.Tables.RECENT_LISTENS, DBWriteResult.Tables.SONGS, DBWriteResult.Tables.ARTISTS, DBWriteResult.Tables.ALBUMS);
            logger.fine("RecentListensSyncWriter completed successfully with [" + valuesList.size() + "] entries.");
        } catch (Exception e) {
            // The exception is logged and rethrown as is, and the finally block then rolls back
            // all rows written so far.
            logger.log(Level.SEVERE, "RecentListensSyncWriter: Encountered an exception of type [" + e.getClass().getSimpleName() + "], with message [" + e.getMessage() + "] while executing SQLiteStatements; aborting, stack trace follows.", e);
            throw e;
        } finally {
            if (db != null && db.inTransaction())
                db.endTransaction();
        }
        return result;
    }
    
    private RecentListensSyncWriter(List<ContentValues> valuesList) {
        super(valuesList);
    }

    public static class Factory extends CallbackTaskFactory {

        /**
         * One map is added per insert call, in call order, until build passes the list to the
         * task.
         */
        private final ArrayList<ContentValues> statements =
            new ArrayList<ContentValues>();
        
        /**
         * Each call appends one row. Inserting the same song twice produces two maps and therefore
         * two recent_listens inserts, subject to OR IGNORE.
         */
        public void insert(long songId, String songName, long artistId, String artistName,
            long albumID, String albumName, boolean isLowBitrateAvailable, String coverArtFilename, long flags, long lastPlayedTimeMillis) {
            setValues(songId, songName, artistId, artistName, albumID, albumName, isLowBitrateAvailable,
                    coverArtFilename, flags, lastPlayedTimeMillis);
        }
        
        private void setValues(long songId, String songName, long artistId, String artistName,
                long albumID, String albumName, boolean isLowBitrateAvailable, String coverArtFilename, long flags,
                long lastPlayedTimeMillis) {
            final ContentValues values = new ContentValues();
            values.put("songId", songId);
            // Names are trimmed here, so songName, artistName and albumName must not be null.
            values.put("songName", songName.trim());
            values.put("artistId", artistId);
            values.put("artistName", artistName.trim());
            values.put("albumId", albumID);
            values.put("albumName", albumName.trim());
            values.put("isLowBitrateAvailable", isLowBitrateAvailable);
            values.put("coverArtFilename", coverArtFilename);
            values.put("flags", flags);
            values.put("timestamp", lastPlayedTimeMillis);
            
            statements.add(values);
        }

        @Override
        public synchronized RecentListensSyncWriter build() {
            final RecentListensSyncWriter task = new RecentListensSyncWriter(statements);
            // The factory's callbacks are attached to the task before it is handed out.
            setTaskCallbacks(task);
            return task;
        }
    }
}
