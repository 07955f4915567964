/*
 * Adds one song to the user's music as a library addition, writing its my_music, song, artist and
 * album rows in one transaction as a scheduler Task. Factory gathers the fields into ContentValues
 * for build. doWork requires a network connection and runs four statements compiled once per
 * class. It then records the changed tables in a DBWriteResult and sets the my_music flag on the
 * shared Song. Unlike the favorite writer, it replaces a conflicting my_music row rather than
 * keeping it.
 */
package com.quadetia.android.v1.database.writer;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.util.NetworkState;
import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;

/**
 * 
 * This class adds a library song to the library database. 
 * It takes in content values which contain a songId, songName, 
 * artistId, artistName, albumId, albumName, isLowBitrateAvailable,
 * coverArtFilename and flags.
 * 
 */
public class AddLibrarySongWriter extends Task<ContentValues, DBWriteResult> {

	/* Share statements here between all instances of this class */
	private static final String INSERT_MY_MUSIC_SQL = "INSERT OR REPLACE INTO " + 
													  "my_music" + 
													  " (songId, mymusicAddedTimeMillis, albumId, artistId, wasAddedFromLibrary, isFavorite)" +
													  " VALUES (?, ?, case when ? > 0 then ? else NULL end, case when ? > 0 then ? else NULL end, 1,(SELECT isFavorite FROM my_music WHERE songId = ?))";
	/**
	 * REPLACE deletes any conflicting row and writes a new one with wasAddedFromLibrary 1. The
	 * last argument's subquery reads isFavorite from the old row before it goes, so a favorite
	 * stays a favorite. A song with no earlier row gets NULL there.
	 */
	private static final SQLiteStatement myMusicStatement;
	
	private static final String INSERT_SONGS_SQL = "INSERT OR IGNORE INTO " + 
													"songs" + 
													" (songId, songName, artistId, albumId, isLowBitrateAvailable, flags)" +
													" VALUES (?, ?, ?, ?, ?, ?)";
	/**
	 * Ignored on conflict, so an existing song, album or artist row keeps its stored fields.
	 */
	private static final SQLiteStatement songsStatement;
	
	private static final String INSERT_ALBUMS_SQL = "INSERT OR IGNORE INTO " + 
													"albums" + 
													" (albumId, artistId, albumName, coverArtFilename)" +
													" VALUES (?, ?, ?, ?)";
	private static final SQLiteStatement albumsStatement;
	
	private static final String INSERT_ARTISTS_SQL = "INSERT OR IGNORE INTO " +
														"artists" + 
														" (artistId, artistName)" +
														" VALUES (?, ?)";
	private static final SQLiteStatement artistsStatement;
	
	static {
		// Compiled once on class load against the application's connection; an exception here
		// surfaces as ExceptionInInitializerError and leaves the class unusable.
		final DBOpenHelper dbOpener = new DBOpenHelper();
        final SQLiteDatabase db = dbOpener.getDBConnection(ApplicationState.getInstance());
        
        myMusicStatement = db.compileStatement(INSERT_MY_MUSIC_SQL);
        songsStatement = db.compileStatement(INSERT_SONGS_SQL);
        albumsStatement = db.compileStatement(INSERT_ALBUMS_SQL);
        artistsStatement = db.compileStatement(INSERT_ARTISTS_SQL);
	}

	private AddLibrarySongWriter(final ContentValues values) {
		super(values);
	}

	@Override
	public DBWriteResult doWork(final ContentValues value) throws Exception {
		/* Check that we have content values and a network connection */
		if (value == null) {
			// Rejected calls throw before a connection or transaction is opened, so nothing is
			// written.
			throw new NullPointerException("AddLibrarySongWriter was not provided with any content values.");
		} else if(!NetworkState.isConnectedOrConnecting()) {
			throw new Exception("Attempted to add a song to the library without " +
					"network connectivity; aborting.");	
		}

		SQLiteDatabase db = null;
		
		DBWriteResult result = new DBWriteResult();
		
		try {
	        /* Obtain a connection to the library database */
			final DBOpenHelper dbOpener = new DBOpenHelper();
			db = dbOpener.getDBConnection(ApplicationState.getInstance());
			
			/*
			 * Begin an exclusive transaction since we're writing
			 * and it lasts for the entire method 
			 */
			db.beginTransaction();

			// Arguments 1 and 7 are both the songId: one keys the new row, the other feeds the
			// isFavorite subquery.
			myMusicStatement.clearBindings();
			myMusicStatement.bindLong(1, value.getAsLong("songId"));
			// The added time is always the time doWork runs, so a replaced row takes the new time.
			myMusicStatement.bindLong(2, System.currentTimeMillis());
			// An empty albumName binds 0, which the CASE turns into NULL; e.g. an empty albumName
			// with albumId 42 stores NULL, while Blue with 42 stores 42. The artist pair works the
			// same way on artistName.
			myMusicStatement.bindLong(3, value.getAsString("albumName").length() > 0 ? value.getAsLong("albumId") : 0);
			myMusicStatement.bindLong(4, value.getAsString("albumName").length() > 0 ? value.getAsLong("albumId") : 0);
			myMusicStatement.bindLong(5, value.getAsString("artistName").length() > 0 ? value.getAsLong("artistId") : 0);
			myMusicStatement.bindLong(6, value.getAsString("artistName").length() > 0 ? value.getAsLong("artistId") : 0);
			myMusicStatement.bindLong(7, value.getAsLong("songId"));
			myMusicStatement.execute();

			// Each shared statement is cleared before binding so no argument from an earlier call
			// remains. A missing key makes getAsLong return null, and the unboxing throws
			// NullPointerException.
			songsStatement.clearBindings();
			songsStatement.bindLong(1, value.getAsLong("songId"));
			songsStatement.bindString(2, value.getAsString("songName"));
			songsStatement.bindLong(3, value.getAsLong("artistId"));
			songsStatement.bindLong(4, value.getAsLong("albumId"));
			songsStatement.bindLong(5, value.getAsBoolean("isLowBitrateAvailable") ? 1 : 0);
			songsStatement.bindLong(6, value.getAsLong("flags"));
			songsStatement.execute();
			
			artistsStatement.clearBindings();
			artistsStatement.bindLong(1, value.getAsLong("artistId"));
			artistsStatement.bindString(2, value.getAsString("artistName"));
			artistsStatement.execute();
			
			albumsStatement.clearBindings();
			albumsStatement.bindLong(1, value.getAsLong("albumId"));
			albumsStatement.bindLong(2, value.getAsLong("artistId"));
			albumsStatement.bindString(3, value.getAsString("albumName"));
			albumsStatement.bindString(4, value.getAsString("coverArtFilename"));
			albumsStatement.execute();
			
			/*
			 * Flag our transaction as successful,
			 * telling the database to fully commit all 
			 * changes we made.
			 */
			db.setTransactionSuccessful();
			
			// Runs only when every statement succeeded and the transaction is flagged; any
			// exception skips it and propagates to the caller.
			result.markTableChanged(DBWriteResult.Tables.MY_MUSIC, DBWriteResult.Tables.SONGS, DBWriteResult.Tables.ARTISTS, DBWriteResult.Tables.ALBUMS);
			
			//Set the my_music flag on the shared song object
			Song.setMyMusic(value.getAsLong("songId"), true);
		} finally {
			/* Safely end this db transaction. If not flagged successful, changes are rolled back */
			if (db != null && db.inTransaction()) {
				// In finally, so a statement that throws still ends the transaction and its
				// partial writes are undone.
				db.endTransaction();
			}
		}
		
        return result;
	}
	
	/**
	 * Full implementation of a Factory class for generating AddLibrarySongWriters Tasks.
	 * For each Task, it also stores the content values used to add or update a song in the library.
	 */ 
	public static class Factory implements TaskFactory {

		/**
		 * Filled once by a constructor and handed, as this same instance, to every writer build
		 * creates.
		 */
		private final ContentValues values = new ContentValues();
		
		public Factory(final long songId, final String songName, final long artistId, final String artistName, 
                final long albumId, final String albumName, final boolean isLowBitrateAvailable, final String coverArtFilename, final long flags) {
			setValues(songId, songName, artistId, artistName, albumId, albumName, isLowBitrateAvailable, coverArtFilename, flags);
		}
		
		/**
		 * Unlike the favorite factory, no timestamps are taken here; doWork stamps my_music with
		 * the time it runs.
		 */
		public Factory(final Song song) {
			setValues(song.songId, song.songName, song.artistId, song.artistName, song.albumId, song.albumName, song.isLowBitrateAvailable, song.coverArtFilename, song.flags);
		}
		
		/**
		 * Trimming turns a whitespace-only album or artist name into an empty string, so doWork
		 * stores NULL ids in my_music for it. A null name throws NullPointerException, and
		 * coverArtFilename is kept untrimmed.
		 */
		private void setValues(final long songId, final String songName, final long artistId, final String artistName, 
                			   final long albumId, final String albumName, final boolean isLowBitrateAvailable, final String coverArtFilename, final long flags) {
			values.put("songId", songId);
			values.put("songName", songName.trim());
			values.put("artistId", artistId);
			values.put("artistName", artistName.trim());
			values.put("albumId", albumId);
			values.put("albumName", albumName.trim());
			values.put("isLowBitrateAvailable", isLowBitrateAvailable);
			values.put("coverArtFilename", coverArtFilename);
			values.put("flags", flags);
		}
		
		@Override
		public synchronized AddLibrarySongWriter build() {
			return new AddLibrarySongWriter(values);
		}
	}
}
