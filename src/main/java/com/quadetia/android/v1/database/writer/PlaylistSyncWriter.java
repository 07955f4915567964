/*
 * Replays a recorded list of inserts into six tables (playlists, subscribed_playlists,
 * playlist_songs, songs, artists and albums) in one transaction. Callers fill a Factory by calling
 * its insert methods. Each call appends a Pair of a Statements kind and a ContentValues, and
 * build() hands the list to a new task and attaches the factory's callbacks. doWork walks the list
 * in the order the calls were made and uses each pair's kind to pick which shared compiled
 * statement to bind and run. It commits only if every entry succeeds.
 */
package com.quadetia.android.v1.database.writer;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quadetia.android.lib.database.DBOpenHelper;
import android.util.Pair;
import com.quadetia.android.lib.util.scheduler.CallbackTask;
import com.quadetia.android.lib.util.scheduler.CallbackTaskFactory;
import com.quadetia.android.v1.ApplicationState;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes playlist data using SQLiteStatements. Each set of values is accompanied in a Pair
 * by an enum indicating the type of statement, which selects the SQLiteStatement to execute.
 * 
 */
public class PlaylistSyncWriter extends CallbackTask<ArrayList<Pair<PlaylistSyncWriter.Statements, ContentValues>>, DBWriteResult> {

    /**
     * Every insert here uses OR IGNORE, so an existing row keeps its old values; replaying a sync
     * adds rows that are missing but never updates rows that are already there.
     */
    private static final String INSERT_PLAYLIST_SQL = "INSERT " +
    		"OR IGNORE INTO playlists " +
    		"(playlistId, playlistName, playlistAddedTimeMillis, playlistModifiedTimeMillis, " +
    		"coverImageFilename, numSongs) " +
    		"VALUES (?, ?, ?, ?, ?, ?)";

    private static final String INSERT_SUBSCRIBED_PLAYLIST_SQL = "INSERT " +
    		"OR IGNORE INTO subscribed_playlists " +
    		"(playlistId, playlistName, userId, username, " +
    		"subscribedPlaylistAddedTimeMillis, subscribedPlaylistModifiedTimeMillis, " +
    		"coverImageFilename, userImageFilename) " +
    		"VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    
    /**
     * The sort value is stored as given; nothing here checks that it is unique or in sequence
     * within a playlist.
     */
    private static final String INSERT_PLAYLIST_SONG_SQL = "INSERT " +
    		"OR IGNORE INTO playlist_songs " +
    		"(playlistId, songId, playlistSongAddedTimeMillis, sort) " +
    		"VALUES (?, ?, ?, ?)";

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
     * Compiled once in the static block and shared by all tasks; each use clears and rebinds every
     * parameter.
     */
    private final static SQLiteStatement playlistStatement;
    private final static SQLiteStatement subbedPLStatement;
    private final static SQLiteStatement plSongsStatement;
    private final static SQLiteStatement songsStatement;
    private final static SQLiteStatement albumsStatement;
    private final static SQLiteStatement artistsStatement;
    
    static {
        // Runs when the class first loads, so ApplicationState must already be able to supply a
        // connection by then.
        final SQLiteDatabase db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
        playlistStatement = db.compileStatement(INSERT_PLAYLIST_SQL);
        subbedPLStatement = db.compileStatement(INSERT_SUBSCRIBED_PLAYLIST_SQL);
        plSongsStatement = db.compileStatement(INSERT_PLAYLIST_SONG_SQL);
        songsStatement = db.compileStatement(INSERT_SONGS_SQL);
        albumsStatement = db.compileStatement(INSERT_ALBUMS_SQL);
        artistsStatement = db.compileStatement(INSERT_ARTISTS_SQL);
    }
    
    private static final Logger logger = Logger.getLogger(PlaylistSyncWriter.class.getName());

    /**
     * Private, so tasks are created only through Factory.build().
     */
    private PlaylistSyncWriter(final ArrayList<Pair<Statements, ContentValues>> input) {
        super(input);
    }

    @Override
    public DBWriteResult doWork(final ArrayList<Pair<Statements, ContentValues>> statements) throws Exception {
    	SQLiteDatabase db = null;
        final DBWriteResult result = new DBWriteResult();        
        try {
            db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
            // One transaction covers the whole list, so a failure on any entry rolls back every
            // earlier insert in this run.
            db.beginTransaction();
            for (final Pair<Statements, ContentValues> statement: statements) {
                // Each case reads the keys written by the matching Factory insert method. The
                // switch covers all six Statements constants.
                switch(statement.first) {
                case PLAYLIST_SONGS:
                    plSongsStatement.clearBindings();
                    plSongsStatement.bindLong(1, statement.second.getAsLong("playlistId"));
                    plSongsStatement.bindLong(2, statement.second.getAsLong("songId"));
                    // The factory stores this under the generic key addedTimeMillis, which is
                    // bound here to the playlistSongAddedTimeMillis column; the two playlist cases
                    // map addedTimeMillis and modifiedTimeMillis the same way.
                    plSongsStatement.bindLong(3, statement.second.getAsLong("addedTimeMillis"));
                    plSongsStatement.bindLong(4, statement.second.getAsLong("sort"));
                    plSongsStatement.execute();
                    break;
                case PLAYLISTS:
                    playlistStatement.clearBindings();
                    playlistStatement.bindLong(1, statement.second.getAsLong("playlistId"));
                    playlistStatement.bindString(2, statement.second.getAsString("playlistName"));
                    playlistStatement.bindLong(3, statement.second.getAsLong("addedTimeMillis"));
                    playlistStatement.bindLong(4, statement.second.getAsLong("modifiedTimeMillis"));
                    // bindString does not accept null, so the playlist name and cover image
                    // filename given to insertToPlaylists must be non-null; the same applies to
                    // the string fields of the other kinds.
                    playlistStatement.bindString(5, statement.second.getAsString("coverImageFilename"));
                    // numSongs is stored as an int; getAsLong widens it to a long.
                    playlistStatement.bindLong(6, statement.second.getAsLong("numSongs"));
                    playlistStatement.execute();
                    break;
                case SUBSCRIBED_PLAYLISTS:
                    subbedPLStatement.clearBindings();
                    subbedPLStatement.bindLong(1, statement.second.getAsLong("playlistId"));
                    subbedPLStatement.bindString(2, statement.second.getAsString("playlistName"));
                    subbedPLStatement.bindLong(3, statement.second.getAsLong("userId"));
                    subbedPLStatement.bindString(4, statement.second.getAsString("username"));
                    subbedPLStatement.bindLong(5, statement.second.getAsLong("addedTimeMillis"));
                    subbedPLStatement.bindLong(6, statement.second.getAsLong("modifiedTimeMillis"));
                    subbedPLStatement.bindString(7, statement.second.getAsString("coverImageFilename"));
                    subbedPLStatement.bindString(8, statement.second.getAsString("userImageFilename"));
                    subbedPLStatement.execute();
                    break;
                case SONGS:
                    songsStatement.clearBindings();
                    songsStatement.bindLong(1, statement.second.getAsLong("songId"));
                    songsStatement.bindString(2, statement.second.getAsString("songName"));
                    songsStatement.bindLong(3, statement.second.getAsLong("artistId"));
                    songsStatement.bindLong(4, statement.second.getAsLong("albumId"));
                    // Read with getAsLong because insertToSongs has already turned the boolean
                    // into 1L or 0L.
                    songsStatement.bindLong(5, statement.second.getAsLong("isLowBitrateAvailable"));
                    songsStatement.bindLong(6, statement.second.getAsLong("flags"));
                    songsStatement.execute();
                    break;
                case ARTISTS:
                    artistsStatement.clearBindings();
                    artistsStatement.bindLong(1, statement.second.getAsLong("artistId"));
                    artistsStatement.bindString(2, statement.second.getAsString("artistName"));
                    artistsStatement.execute();
                    break;
                case ALBUMS:
                    albumsStatement.clearBindings();
                    albumsStatement.bindLong(1, statement.second.getAsLong("albumId"));
                    albumsStatement.bindLong(2, statement.second.getAsLong("artistId"));
                    albumsStatement.bindString(3, statement.second.getAsString("albumName"));
                    albumsStatement.bindString(4, statement.second.getAsString("coverArtFilename"));
                    albumsStatement.execute();
                    break;
                }
            }
            
            db.setTransactionSuccessful();
            // The three playlist tables are marked after the commit, even when the list is empty.
            // Songs, artists and albums are not marked, even when entries of those kinds were
            // written.
            result.markTableChanged(DBWriteResult.Tables.PLAYLISTS, DBWriteResult.Tables.SUBSCRIBED_PLAYLISTS,
                    DBWriteResult.Tables.PLAYLIST_SONGS);
            logger.fine("PlaylistSyncWriter: Completed successfully with ["+statements.size()+"] entries.");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "PlaylistSyncWriter: Encountered an exception of type ["+e.getClass().getSimpleName()+"], with message ["+e.getMessage()+"] while executing SQLiteStatements; aborting.", e);
            // Logged and then rethrown, so the caller still sees the failure; the finally block
            // then rolls back.
            throw e;
        } finally {
            // db is null if getting the connection failed; otherwise an unfinished transaction is
            // ended here, which rolls it back.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
        return result;
    }

    /**
     * The different kinds of statements that can be processed by this writer.
     * 
     */
    public static enum Statements {
        PLAYLISTS,
        SUBSCRIBED_PLAYLISTS, 
        PLAYLIST_SONGS,
        SONGS,
        ARTISTS,
        ALBUMS
    }
    
    /**
     * TaskFactory used to build PlaylistSyncWriter task.
     * 
     */
    public static class Factory extends CallbackTaskFactory<DBWriteResult> {
        
        /**
         * Entries in call order; doWork runs them in this same order.
         */
        private final ArrayList<Pair<Statements, ContentValues>> statements;
        
        public Factory() {
            statements = new ArrayList<Pair<Statements,ContentValues>>();
        }
        
        @Override
        public synchronized PlaylistSyncWriter build() {
            // The factory's list is passed to the task, and the callbacks registered on the
            // factory are attached before the task is returned.
            final PlaylistSyncWriter task = new PlaylistSyncWriter(statements);
            setTaskCallbacks(task);
            return task;
        }

        /**
         * The insert methods are synchronized with build(), so calls made from several threads
         * append to the list one at a time.
         */
        public synchronized void insertToPlaylists(final long playlistId,
                                                   final String playlistName,
                                                   final String coverImageFilename,
                                                   final int songCount,
                                                   final long addedTimeMillis,
                                                   final long modifiedTimeMillis) {
            final ContentValues cv = new ContentValues();
            cv.put("playlistId", playlistId);
            cv.put("playlistName", playlistName);
            cv.put("addedTimeMillis", addedTimeMillis);
            cv.put("modifiedTimeMillis", modifiedTimeMillis);
            cv.put("coverImageFilename", coverImageFilename);
            cv.put("numSongs", songCount);
            statements.add(new Pair<Statements, ContentValues>(Statements.PLAYLISTS, cv));
        }
        
        public synchronized void insertToSubscribedPlaylists(final long playlistId,
                                                             final String playlistName,
                                                             final long userId,
                                                             final String userName,
                                                             final long addedTimeMillis,
                                                             final long modifiedTimeMillis,
                                                             final String coverImageFilename,
                                                             final String userImageFilename) {
            final ContentValues cv = new ContentValues();
            cv.put("playlistId", playlistId);
            cv.put("playlistName", playlistName);
            cv.put("userId", userId);
            cv.put("username", userName);
            cv.put("addedTimeMillis", addedTimeMillis);
            cv.put("modifiedTimeMillis", modifiedTimeMillis);
            cv.put("coverImageFilename", coverImageFilename);
            cv.put("userImageFilename", userImageFilename);
            statements.add(new Pair<Statements, ContentValues>(Statements.SUBSCRIBED_PLAYLISTS, cv));
        }
        
        public synchronized void insertSongToPlaylist(final long playlistId,
                                                      final long songId,
                                                      final long addedTimeMillis,
                                                      final long sort) {
            final ContentValues cv = new ContentValues();
            cv.put("playlistId", playlistId);
            cv.put("songId", songId);
            cv.put("addedTimeMillis", addedTimeMillis);
            cv.put("sort", sort);
            statements.add(new Pair<Statements, ContentValues>(Statements.PLAYLIST_SONGS, cv));
        }
        
        public synchronized void insertToSongs(final long songId,
                                               final String songName,
                                               final long artistId,
                                               final long albumId,
                                               final boolean isLowBitrateAvailable,
                                               final long flags) {
            final ContentValues cv = new ContentValues();
            cv.put("songId", songId);
            cv.put("songName", songName);
            cv.put("artistId", artistId);
            cv.put("albumId", albumId);
            cv.put("isLowBitrateAvailable", isLowBitrateAvailable ? 1L : 0L);
            cv.put("flags", flags);
            statements.add(new Pair<Statements, ContentValues>(Statements.SONGS, cv));
        }
        
        public synchronized void insertToArtists(final long artistId,
                                                 final String artistName) {
            final ContentValues cv = new ContentValues();
            cv.put("artistId", artistId);
            cv.put("artistName", artistName);
            statements.add(new Pair<Statements, ContentValues>(Statements.ARTISTS, cv));
        }
        
        /**
         * The parameter order differs from the column order, but values are matched by key name,
         * so the artistId is still bound to the second column.
         */
        public synchronized void insertToAlbums(final long albumId,
                                                final String albumName,
                                                final long artistId,
                                                final String coverArtFilename) {
            final ContentValues cv = new ContentValues();
            cv.put("albumId", albumId);
            cv.put("albumName", albumName);
            cv.put("artistId", artistId);
            cv.put("coverArtFilename", coverArtFilename);
            statements.add(new Pair<Statements, ContentValues>(Statements.ALBUMS, cv));
        }
    }
}
