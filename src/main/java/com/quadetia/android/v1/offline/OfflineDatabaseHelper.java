package com.quadetia.android.v1.offline;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.quadetia.android.v1.controller.PlaylistsController;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.v1.database.DBSongLoader;
import com.quadetia.android.lib.model.Song;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class that performs the db operations related to offline caching.
 */
public class OfflineDatabaseHelper {

    private static Logger logger = Logger.getLogger(OfflineDatabaseHelper.class.getName());

    /**
     * Values for getOfflineSongs' sortBy. Any other value adds no ORDER BY, so rows come back in
     * whatever order SQLite picks.
     */
    public static final int SORT_DATE_ADDED = 0;
    public static final int SORT_ARTIST_NAME = 1;
    public static final int SORT_SONG_TITLE = 2;

    /**
     * Gets the list of offline songs and sets them up to be returned by content provider.
     * @return The Cursor containing the offline songs.
     */
	public static Cursor getOfflineSongs(int sortBy) {
		SQLiteDatabase db;
		
        String order = "";
        // An empty order string is safe because the query text already ends with a newline after
        // the last JOIN.
        switch (sortBy) {
            case SORT_DATE_ADDED:
                // Newest first: the most recently added offline song leads.
                order = "ORDER BY cs.offlineAddedTimeMillis DESC";
                break;
            case SORT_ARTIST_NAME:
                // NOCASE keeps names that differ only in letter case next to each other instead of
                // sorting all capitals first.
                order = "ORDER BY ar.artistName COLLATE NOCASE ASC";
                break;
            case SORT_SONG_TITLE:
                order = "ORDER BY s.songName COLLATE NOCASE ASC";
                break;
            default: 
                break;
        }

        // No WHERE clause, so rows still downloading (isDownloaded 0) are listed too. The inner
        // joins drop any offline row whose song, artist or album row is absent. A song not in
        // my_music gets NULL from the LEFT JOIN, and the CASE turns that into 0.
        String offlineSQL = "SELECT s.songId, s.songName, ar.artistId, ar.artistName, al.albumId, al.albumName,\n"+
                "al.coverArtFilename, s.isLowBitrateAvailable, s.flags, cs.isDownloaded,\n" +
                "CASE WHEN mm._id > 0 THEN 1 ELSE 0 END isMyMusic,\n" +
                "mm.isFavorite, cs.offlineAddedTimeMillis, cs._id\n" +
                "FROM offline_songs cs\n" +
                "JOIN songs s ON s.songId = cs.songId\n" +
                "JOIN artists ar ON ar.artistId = s.artistID\n" +
                "JOIN albums al ON al.albumId = s.albumID\n" +
                "LEFT JOIN my_music mm ON mm.songId = s.songId\n" +
                order;

        // The cursor is returned open and the caller must close it. This column list and order
        // must stay in step with getResumableSongs.
        DBOpenHelper dbHelper = new DBOpenHelper();
        db = dbHelper.getDBConnection();
        Cursor cursor =  db.rawQuery(offlineSQL, null);

        return cursor;
	}

    /**
     * Updates the isDownloaded column in the offline_songs table to indicate that the specified
     * Song has started downloading. This does not mean that the file is complete, just that it
     * has started downloading for the first time.
     *
     * @param song The {@link Song} that was downloaded.
     */
    public static void markSongDownloading(Song song) {
        SQLiteDatabase db = null;
        try {
            DBOpenHelper dbHelper = new DBOpenHelper();
            db = dbHelper.getDBConnection();
            DBSongLoader songLoader = new DBSongLoader(db);

            // The song row and the offline_songs row are written in one transaction. If either
            // throws SQLiteException, setTransactionSuccessful is skipped and endTransaction rolls
            // both back.
            db.beginTransaction();

            // The song is stored first so the offline_songs row has a songs row to join to in the
            // queries above.
            songLoader.bind(song.songId, song.songName, true, song.flags,
                    song.artistId, song.artistName, song.albumId, song.albumName, song.coverArtFilename);
            try {
                songLoader.execute();
                songLoader.clearBindings();
            } finally {
                songLoader.close();
            }


            // OR IGNORE leaves a conflicting existing row untouched, keeping its added time,
            // isDownloaded and fileId. isDownloaded is not given, so a new row gets the column
            // default.
            db.execSQL("INSERT OR IGNORE INTO offline_songs " +
                    "(songId, offlineAddedTimeMillis) " +
                    "VALUES (?, ?)", new Object[] { song.songId, System.currentTimeMillis() });

            db.setTransactionSuccessful();

        } catch (SQLiteException e) {
            logger.warning("caught SQLiteException writing to offline_songs "+
                            e.getMessage());
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Updates the FileId of a offline_songs entry. Should only be called AFTER
     * markSongDownloading has been called.
     * @param songId
     * @param fileId
     */
    public static void updateFileId(long songId, long fileId) {
        // Precondition: markSongDownloading (or another insert) has already created the row.
        // Nothing is inserted here.
        logger.info("Adding fileId to songId "+fileId+" "+songId);

        SQLiteDatabase db;
        DBOpenHelper dbHelper = new DBOpenHelper();
        db = dbHelper.getDBConnection();

        Cursor c = db.rawQuery("SELECT COUNT(*) FROM offline_songs WHERE songId = ?\n",
                new String[] { Long.toString(songId) } );

        boolean alreadyInTable = false;
        if (c.moveToFirst()) {
            alreadyInTable = c.getInt(0) > 0;
        }
        c.close();

        // The count only decides whether to log a warning; every row with this songId gets the
        // fileId.
        if (alreadyInTable) {
            db.execSQL("UPDATE offline_songs SET fileId = ? WHERE songId = ?",
                    new Object[] { fileId, songId });
        } else {
            logger.warning("Failed to add fileId to a song. "+fileId+" "+songId);
        }
    }

    /**
     * Marks the specified song as incomplete.
     *
     * @param song The song to mark incomplete.
     */
    public static void markSongIncomplete(Song song) {
        SQLiteDatabase db = null;
        try {
            DBOpenHelper dbHelper = new DBOpenHelper();
            db = dbHelper.getDBConnection();
            DBSongLoader songLoader = new DBSongLoader(db);

            db.beginTransaction();

            songLoader.bind(song.songId, song.songName, true, song.flags,
                    song.artistId, song.artistName, song.albumId, song.albumName, song.coverArtFilename);
            try {
                songLoader.execute();
                songLoader.clearBindings();
            } finally {
                songLoader.close();
            }

            // Unlike markSongDownloading, OR REPLACE deletes a conflicting row and inserts a fresh
            // one. isDownloaded and fileId fall back to their defaults, and the added time becomes
            // now.
            db.execSQL("INSERT OR REPLACE INTO offline_songs " +
                    "(songId, offlineAddedTimeMillis) " +
                    "VALUES (?, ?)", new Object[] { song.songId, System.currentTimeMillis() });

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            logger.warning("caught SQLiteException writing to offline_songs " + e.getMessage());
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }

    }

    /**
     * Marks a {@link Song} as complete by modifying the isDownloaded flag and adding a database entry to
     * offline_songs if it doesn't yet exist.
     *
     * @param song The song that is complete.
     */
    public static void markSongComplete(Song song) {
		SQLiteDatabase db;
        DBOpenHelper dbHelper = new DBOpenHelper();
        db = dbHelper.getDBConnection();

        try {
            // The existence check and the write run in one transaction, so they see the same state
            // on this connection.
            db.beginTransaction();

            // Our song already has a ROW in offline_songs if resuming download
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM offline_songs WHERE songId = ?\n",
                    new String[] { Long.toString(song.songId) } );

            boolean alreadyInTable = false;
            if (c.moveToFirst()) {
                // we have resumable
                if (c.getInt(0) > 0) {
                    alreadyInTable = true;
                }
                c.close();
               
            }

            // exists already, so update
            if (alreadyInTable) {
                // A resumed download only flips isDownloaded; fileId and the original added time
                // are kept.
                db.execSQL("UPDATE offline_songs SET isDownloaded = 1 WHERE songId = ?",
                        new Object[] { song.songId });
            } else {
                // No row yet, so the song data is written before offline_songs refers to it, as in
                // markSongDownloading.
                DBSongLoader songLoader = new DBSongLoader(db);

                songLoader.bind(song.songId, song.songName, true, song.flags, song.artistId, song.artistName, song.albumId, song.albumName, song.coverArtFilename);
                try {
                    songLoader.execute();
                    songLoader.clearBindings();
                } finally {
                    songLoader.close();
                }

                // create the entry in here
                db.execSQL("INSERT OR REPLACE INTO offline_songs " +
                        "(songId, isDownloaded, offlineAddedTimeMillis) " +
                        "VALUES (?, ?, ?)", new Object[] { song.songId, 1, System.currentTimeMillis() });
            }

            db.setTransactionSuccessful();

        } catch (SQLiteException e) {
            logger.warning("caught SQLiteException writing to offline_songs "+
                            e.getMessage());
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }
	
	/**
	 * Removes the specified offline song.
     * @param songId The Id of the song to remove
	 */
	public static void removeSong(long songId) {
        try {
            SQLiteDatabase db;
            DBOpenHelper dbHelper = new DBOpenHelper();
            db = dbHelper.getDBConnection();
            // Only the offline_songs row goes; the songs, artists and albums rows stay.
            db.execSQL("DELETE FROM offline_songs WHERE songId = ?",
                    new Long[] {songId});

            logger.fine("OfflineDBHelper : Offline song was deleted. " + Thread.currentThread().getStackTrace());
        } catch(SQLiteException ex) {
            logger.log(Level.WARNING, "caught SQLiteException deleting song from database: " + ex.getMessage(), ex);
        }
	}

    /**
     * Removes all offline songs.
     */
    public static void removeAllSongs() {
        try {
            SQLiteDatabase db;
            DBOpenHelper dbHelper = new DBOpenHelper();
            db = dbHelper.getDBConnection();
            // Clears downloaded and in-progress rows alike.
            db.execSQL("DELETE FROM offline_songs");

            logger.fine("OfflineDBHelper : Offline song was deleted. " + Thread.currentThread().getStackTrace());
        } catch(SQLiteException ex) {
            logger.log(Level.WARNING, "caught SQLiteException while clearing all songs from the database: " , ex);
        }
    }

	/**
	 * Checks whether the database has any offline songs stored within it.
	 * @return True if there are any, false otherwise
	 */
	public static boolean hasOfflineSongs() {
		SQLiteDatabase db;
        DBOpenHelper dbHelper = new DBOpenHelper();
        db = dbHelper.getDBConnection();

		// Only finished downloads count; rows still downloading or resumable do not. moveToFirst
		// is false on an empty result.
		Cursor cursor = db.rawQuery("SELECT cs.songId FROM offline_songs cs WHERE cs.isDownloaded = 1", null);
		boolean hasSongs = cursor.moveToFirst();
		cursor.close();
		return hasSongs;
	}


    /**
     * Returns a list of Songs that only have row entries in our database, these songs would be the ones
     * that are in the middle of downloading, or simply need to re-download (failed download)
     * @return a list of songs that need to be re-downloaded
     */
    public static List<Song> getResumableSongs() {
		SQLiteDatabase db;
        DBOpenHelper dbHelper = new DBOpenHelper();
        db = dbHelper.getDBConnection();
        
        // Same column list and order as getOfflineSongs, restricted to unfinished rows. Oldest
        // first, so the earliest queued song resumes first.
        String successfulDownloadsSQL = "SELECT s.songId, s.songName, ar.artistId, ar.artistName, al.albumId, al.albumName,\n"+
                "al.coverArtFilename, s.isLowBitrateAvailable, s.flags, cs.isDownloaded,\n" +
                "CASE WHEN mm._id > 0 THEN 1 ELSE 0 END isMyMusic,\n" +
                "mm.isFavorite, cs.offlineAddedTimeMillis, cs._id\n" +
                "FROM offline_songs cs\n" +
                "JOIN songs s ON s.songId = cs.songId\n" +
                "JOIN artists ar ON ar.artistId = s.artistID\n" +
                "JOIN albums al ON al.albumId = s.albumID\n" +
                "LEFT JOIN my_music mm ON mm.songId = s.songId\n" +
                "WHERE cs.isDownloaded = 0\n" +
                "ORDER BY cs.offlineAddedTimeMillis ASC";
        
        Cursor cursor =  db.rawQuery(successfulDownloadsSQL, null);

        // Returns an empty list, never null, when nothing is resumable.
        ArrayList<Song> songs = new ArrayList<Song>();
        if (cursor.moveToFirst()) {
        	logger.fine("Loading favorites from DB");
        	do {
        		Song s = new Song(cursor);
        		songs.add(s);
        	} while (cursor.moveToNext());
        }
        cursor.close();
        return songs;
    }
	
	/**
	 * Updates the numOfflineSongs variable for the given song in the playlists and subscribedplaylists tables
	 * @param songId
	 */
	public static boolean updatePlaylistNumSongsOffline(long songId) {
		SQLiteDatabase db;
		// The count is recomputed from scratch for every playlist holding the song. The result is
		// the same whether the song was just added or removed.
		List<Long> playlistIds = PlaylistsController.getInstance().getPlaylistsFromSong(songId);
        DBOpenHelper dbHelper = new DBOpenHelper();
        db = dbHelper.getDBConnection();
        Cursor cursor;

        long numOfflineSongs;

        for (Long id : playlistIds) {
            // One transaction per playlist: a failure rolls back only that playlist's two updates,
            // and the loop moves on.
            db.beginTransaction();
            try {
                // count all the songs in the playlist that are offline cached
                cursor = db.rawQuery("SELECT COUNT(*) FROM playlist_songs ps" +
                        " JOIN offline_songs cs ON cs.songId = ps.songId" +
                        " WHERE ps.playlistId = ? AND cs.isDownloaded = 1\n",
                        new String[] { Long.toString(id) });

                // Reset each pass, so an empty result writes 0 rather than the previous playlist's
                // count.
                numOfflineSongs = 0;
                if (cursor.moveToFirst()) {
                    numOfflineSongs = cursor.getInt(0);
                    cursor.close();
                }
                // The same count goes to both tables. A table with no row for this playlistId is
                // left unchanged.
                db.execSQL("UPDATE playlists SET numOfflineSongs = ? WHERE playlistId = ?",
                        new Long[] { numOfflineSongs, id });
                db.execSQL("UPDATE subscribed_playlists SET numOfflineSongs = ? WHERE playlistId = ?",
                        new Long[] { numOfflineSongs, id });

                db.setTransactionSuccessful();

            } catch (SQLiteException e) {
                logger.warning(e.getMessage());
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
        }
		// True whenever the song is in at least one playlist, even if an update failed.
		return (playlistIds.size() > 0);
	}
}
