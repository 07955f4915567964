/*
 * Queues songs for offline storage and, in one database transaction, writes each queued song to
 * the offline_songs, songs, artists and albums tables, with its offline row flagged as not yet
 * downloaded. The nested Factory turns its constructor arguments (one song's fields, a Song, or a
 * list of Songs) into one ContentValues per song. build() hands that list to a new task, and
 * doWork reads it back by key name. The four insert statements are compiled once when the class
 * loads and are shared by every run of the task.
 */
package com.quadetia.android.v1.database.writer;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes to the offline_songs, songs, albums and artists tables. The songs written to offline
 * songs will be marked as incomplete (isDownloaded = 0).
 *
 */
public class OfflineSongIncompleteWriter extends Task<List<ContentValues>, DBWriteResult> {

    /**
     * OR REPLACE: when the insert hits a unique constraint on an existing row, that row is
     * replaced, so re-adding a song sets isDownloaded back to 0 and stores the new time.
     */
    private static final String INSERT_OFFLINE_SQL = "INSERT " +
    		"OR REPLACE INTO offline_songs " +
    		"(songId, isDownloaded, offlineAddedTimeMillis) " +
    		"VALUES (?, 0, ?)";

    /**
     * OR IGNORE keeps an existing row as it is, so a song, artist or album already present keeps
     * its stored name and other columns.
     */
    private static final String INSERT_SONGS_SQL = "INSERT " +
    		"OR IGNORE INTO songs " +
    		"(songId, songName, artistId, albumId, isLowBitrateAvailable, flags) " +
    		"VALUES (?, ?, ?, ?, ?, ?)";

    private static final String INSERT_ARTISTS_SQL = "INSERT " +
    		"OR IGNORE INTO artists (artistId, artistName) VALUES (?, ?)";
    
    private static final String INSERT_ALBUMS_SQL = "INSERT " +
    		"OR IGNORE INTO albums " +
    		"(albumId, artistId, albumName, coverArtFilename) " +
    		"VALUES (?, ?, ?, ?)";

    /**
     * Compiled once and reused; each execution in doWork first clears and then rebinds every
     * parameter.
     */
    private final static SQLiteStatement offlineStatement;
    private final static SQLiteStatement songsStatement;
    private final static SQLiteStatement albumsStatement;
    private final static SQLiteStatement artistsStatement;
    
    static {
        // Runs when the class first loads, so ApplicationState.getInstance() must already be able
        // to supply a connection at that point.
        final SQLiteDatabase db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
        offlineStatement = db.compileStatement(INSERT_OFFLINE_SQL);
        songsStatement = db.compileStatement(INSERT_SONGS_SQL);
        albumsStatement = db.compileStatement(INSERT_ALBUMS_SQL);
        artistsStatement = db.compileStatement(INSERT_ARTISTS_SQL);
    }
    
    /**
     * Private, so tasks are created only through Factory.build().
     */
    private OfflineSongIncompleteWriter(final List<ContentValues> cvList) {
        super(cvList);
    }

    
    @Override
    public DBWriteResult doWork(final List<ContentValues> cvList) throws Exception {
        // A null list is rejected before any connection or transaction is opened.
        if (cvList == null) {
            throw new NullPointerException("OfflineSongIncompleteWriter was not provided any "
                    + "content values.");
        }
        
        SQLiteDatabase db = null;
        final DBWriteResult result = new DBWriteResult();
        try {
            db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
            // All rows for all songs go in one transaction, so a failure on any song rolls back
            // every song in the list.
            db.beginTransaction();
            for (final ContentValues cv: cvList) {
                // Clear leftover values from the previous song or the previous run before binding
                // this song's values.
                offlineStatement.clearBindings();
                // getAsLong returns null for a missing key, and unboxing that null throws a
                // NullPointerException, which leaves the transaction uncommitted.
                offlineStatement.bindLong(1, cv.getAsLong("songId"));
                offlineStatement.bindLong(2, cv.getAsLong("offlineAddedTimeMillis"));
                offlineStatement.execute();
                
                songsStatement.clearBindings();
                songsStatement.bindLong(1, cv.getAsLong("songId"));
                songsStatement.bindString(2, cv.getAsString("songName"));
                songsStatement.bindLong(3, cv.getAsLong("artistId"));
                songsStatement.bindLong(4, cv.getAsLong("albumId"));
                // The factory stores this value as a Boolean, so it is read with getAsBoolean and
                // written as 1 or 0.
                songsStatement.bindLong(5, cv.getAsBoolean("isLowBitrateAvailable") ? 1L : 0L);
                songsStatement.bindLong(6, cv.getAsLong("flags"));
                songsStatement.execute();
                
                artistsStatement.clearBindings();
                artistsStatement.bindLong(1, cv.getAsLong("artistId"));
                artistsStatement.bindString(2, cv.getAsString("artistName"));
                artistsStatement.execute();
                
                albumsStatement.clearBindings();
                albumsStatement.bindLong(1, cv.getAsLong("albumId"));
                albumsStatement.bindLong(2, cv.getAsLong("artistId"));
                albumsStatement.bindString(3, cv.getAsString("albumName"));
                // bindString does not accept null, so the song, artist and album names and the
                // cover art filename must all be non-null.
                albumsStatement.bindString(4, cv.getAsString("coverArtFilename"));
                albumsStatement.execute();
                
                // Called once per song with the same four tables; for an empty list, no table is
                // marked and the result reports no change.
                result.markTableChanged(DBWriteResult.Tables.OFFLINE, DBWriteResult.Tables.SONGS,
                        DBWriteResult.Tables.ARTISTS, DBWriteResult.Tables.ALBUMS);
            }
            // Reached only when every song has been written; without this call, endTransaction
            // rolls back.
            db.setTransactionSuccessful();
        } finally {
            // db stays null if getting the connection failed, so the null check keeps the finally
            // block from throwing over the original exception.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
        return result;
    }

    /**
     * TaskFactory used to build OfflineSongIncompleteWriter task.
     *
     */
    public static class Factory implements TaskFactory {

        /**
         * One ContentValues per song, holding the keys that doWork reads.
         */
        private final ArrayList<ContentValues> statements;
        
        /**
         * Constructor
         * 
         * @param songId The id of the offline song to add
         * @param songName The name of the song
         * @param artistId The id of the artist of the song
         * @param artistName The name of the artist of the song
         * @param albumId The id of the album of the song
         * @param albumName The name of the album of the song
         * @param isLowBitrateAvailable Whether or not the low quality version is available
         * @param coverArtFilename The filename of the album cover art
         * @param flags The flags of the song
         */
        public Factory(final long songId,
                       final String songName,
                       final long artistId,
                       final String artistName,
                       final long albumId,
                       final String albumName,
                       final boolean isLowBitrateAvailable,
                       final String coverArtFilename,
                       final long flags) {
            // Builds a list that holds a single song.
            statements = new ArrayList<ContentValues>();
            setValues(songId, songName, artistId, artistName, albumId, albumName,
                      isLowBitrateAvailable, coverArtFilename, flags);
        }
        
        /**
         * Constructor
         * 
         * @param song The song to add
         */
        public Factory(final Song song) {
            statements = new ArrayList<ContentValues>();
            setValues(song.songId, song.songName, song.artistId, song.artistName, song.albumId,
                      song.albumName, song.isLowBitrateAvailable, song.coverArtFilename, 
                      song.flags);
        }
        
        /**
         * Constructor
         * 
         * @param songs A list of songs to add
         */
        public Factory(final List<Song> songs) {
            // Adds one entry per song in list order; an empty list gives a task that commits an
            // empty transaction.
            statements = new ArrayList<ContentValues>();
            for (Song song: songs) {
                setValues(song.songId, song.songName, song.artistId, song.artistName, 
                          song.albumId, song.albumName, song.isLowBitrateAvailable, 
                          song.coverArtFilename, song.flags);
            }
        }
        
        private void setValues(final long songId,
                               final String songName,
                               final long artistId,
                               final String artistName,
                               final long albumId,
                               final String albumName,
                               final boolean isLowBitrateAvailable,
                               final String coverArtFilename,
                               final long flags) {
            final ContentValues cv = new ContentValues();
            cv.put("songId", songId);
            // The song, artist and album names are trimmed, so a null name throws here, while the
            // factory is being built.
            cv.put("songName", songName.trim());
            cv.put("artistId", artistId);
            cv.put("artistName", artistName.trim());
            cv.put("albumId", albumId);
            cv.put("albumName", albumName.trim());
            cv.put("isLowBitrateAvailable", isLowBitrateAvailable);
            // The cover art filename is stored untrimmed.
            cv.put("coverArtFilename", coverArtFilename);
            cv.put("flags", flags);
            // The time is taken when the factory records the song, not when the task runs. With
            // the list constructor, each song gets its own reading, so songs added together can
            // have equal or increasing times.
            cv.put("offlineAddedTimeMillis", System.currentTimeMillis());
            statements.add(cv);
        }
        
        @Override
        public synchronized OfflineSongIncompleteWriter build() {
            return new OfflineSongIncompleteWriter(statements);
        }
    }
}
