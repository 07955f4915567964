/*
 * Writes one favorite song, along with its song, artist and album rows, to the local database in a
 * single transaction, run as a scheduler Task. Factory gathers the song's fields into
 * ContentValues, and build wraps them in a writer whose doWork reads them back. doWork refuses to
 * run without a network connection and executes six statements compiled once for the whole class.
 * It then marks the changed tables in the returned DBWriteResult and sets the favorite flag on the
 * shared Song. A failure leaves the transaction uncommitted and propagates the exception.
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
 * This class adds a favorite song to the library database.
 * It takes in content values which contain a songId, songName, 
 * artistId, artistName, albumId, albumName, favoriteAddedTime, myMusicAddedTime, 
 * isLowBitrateAvailable, coverArtFilename and flags.
 * 
 */
public class AddFavoriteSongWriter extends Task<ContentValues, DBWriteResult> {

	/* Share one SQLiteStatement between all instances of this class */
	private static final String INSERT_FAV_TO_FAV_SQL = "INSERT OR IGNORE INTO " + 
														"favorite_songs" + 
														" (_id, songId, favoriteAddedTimeMillis)" +
														" VALUES (NULL, ?, ?)";
	/**
	 * Compiled once in the static block and reused by every writer, so each doWork clears the
	 * bindings before binding fresh arguments.
	 */
	private static final SQLiteStatement favToFavStatement;
	
	/**
	 * Arguments 3-4 and 5-6 come in pairs: the first of each pair is tested and the second stored,
	 * so an id bound as 0 is written as NULL.
	 */
	private static final String INSERT_FAV_TO_MM_SQL = "INSERT OR IGNORE INTO " + 
														"my_music" + 
														" (songId, mymusicAddedTimeMillis, albumId, artistId, isFavorite)" +
														" VALUES (?, ?, case when ? > 0 then ? else NULL end, case when ? > 0 then ? else NULL end, 1)";
	private static final SQLiteStatement favToMMStatement;
	
	/**
	 * Sets the flag on a my_music row that already existed, the case in which the INSERT before it
	 * is ignored.
	 */
	private static final String UPDATE_MM_SQL = "UPDATE OR IGNORE " + 
												"my_music" + 
												" SET isFavorite = 1 WHERE songId = ?";
	private static final SQLiteStatement updateMMStatement;
	
	private static final String INSERT_SONGS_SQL = "INSERT OR IGNORE INTO " + 
													"songs" + 
													" (songId, songName, artistId, albumId, isLowBitrateAvailable, flags)" +
													" VALUES (?, ?, ?, ?, ?, ?)";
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
		// Runs once on class load and needs ApplicationState to be available; an exception here
		// surfaces as ExceptionInInitializerError and leaves the class unusable.
		final DBOpenHelper dbOpener = new DBOpenHelper();
        final SQLiteDatabase db = dbOpener.getDBConnection(ApplicationState.getInstance());
        
        favToFavStatement = db.compileStatement(INSERT_FAV_TO_FAV_SQL);
        favToMMStatement = db.compileStatement(INSERT_FAV_TO_MM_SQL);
        updateMMStatement = db.compileStatement(UPDATE_MM_SQL);
        songsStatement = db.compileStatement(INSERT_SONGS_SQL);
        albumsStatement = db.compileStatement(INSERT_ALBUMS_SQL);
        artistsStatement = db.compileStatement(INSERT_ARTISTS_SQL);
	}

	private AddFavoriteSongWriter(final ContentValues values) {
		super(values);
	}

	@Override
	public DBWriteResult doWork(final ContentValues value) throws Exception {
		
		/* Check that we have content values and a network connection */
		if (value == null) {
			// Both checks run before any connection or transaction is opened, so a rejected call
			// writes nothing.
			throw new NullPointerException("AddLibrarySongWriter was not provided with any content values.");
		} else if(!NetworkState.isConnectedOrConnecting()) {
			throw new Exception("Attempted to add a song to the library without " +
					"network connectivity; aborting.");	
		}

		// Declared outside the try so the finally block can end a transaction that was begun.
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
			
			// Every getAsLong here must find its key, since unboxing a missing value, which comes
			// back null, throws NullPointerException.
			favToFavStatement.clearBindings();
			favToFavStatement.bindLong(1, value.getAsLong("songId"));
			favToFavStatement.bindLong(2, value.getAsLong("favoriteAddedTime"));
			favToFavStatement.execute(); 
			
			favToMMStatement.clearBindings();
			favToMMStatement.bindLong(1, value.getAsLong("songId"));
			favToMMStatement.bindLong(2, value.getAsLong("myMusicAddedTime"));
			// An empty albumName binds 0, which the CASE turns into NULL; e.g. albumName Blue with
			// albumId 42 stores 42, while an empty albumName stores NULL whatever the id. The
			// artist pair uses the same rule on artistName.
			favToMMStatement.bindLong(3, value.getAsString("albumName").length() > 0 ? value.getAsLong("albumId") : 0);
			favToMMStatement.bindLong(4, value.getAsString("albumName").length() > 0 ? (long) value.getAsLong("albumId") : 0);
			favToMMStatement.bindLong(5, value.getAsString("artistName").length() > 0 ? value.getAsLong("artistId") : 0);
			favToMMStatement.bindLong(6, value.getAsString("artistName").length() > 0 ? (long) value.getAsLong("artistId") : 0);
			favToMMStatement.execute();
			
			updateMMStatement.clearBindings();
			updateMMStatement.bindLong(1, value.getAsLong("songId"));
			updateMMStatement.execute();
			
			// Ignored inserts leave existing song, artist and album rows unchanged, so the fields
			// given here only fill in rows not yet present.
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
			// bindString rejects null, so coverArtFilename and the name fields must be non-null.
			albumsStatement.bindString(4, value.getAsString("coverArtFilename"));
			albumsStatement.execute();
			
			/*
			 * Flag our transaction as successful,
			 * telling the database to fully commit all 
			 * changes we made.
			 */
			db.setTransactionSuccessful();
			
			// Reached only after every statement succeeded; if any threw, the exception leaves
			// doWork before tables are marked or the Song flag is set.
			result.markTableChanged(DBWriteResult.Tables.FAVORITES, DBWriteResult.Tables.MY_MUSIC, DBWriteResult.Tables.SONGS, DBWriteResult.Tables.ARTISTS, DBWriteResult.Tables.ALBUMS);
			
			//Set the favorite flag on the shared song object
			Song.setFavorite(value.getAsLong("songId"), true);
		} finally {
		
	        /* Safely end this db transaction. If not flagged successful, changes are rolled back */
			if (db != null && db.inTransaction()) {
				// Because this runs in finally, an exception thrown between beginTransaction and
				// setTransactionSuccessful still ends the transaction.
				db.endTransaction();
			}
		}

        return result;
	}
	
	/**
	 * Full implementation of a Factory class for generating AddFavoriteSongWriter Tasks.
	 * For each Task, it also stores the content values used to add a favorite song to the library.
	 */ 
	public static class Factory implements TaskFactory {

		/**
		 * Filled once by a constructor; build passes this same instance to every writer it
		 * creates.
		 */
		private final ContentValues values = new ContentValues();
		
		public Factory(final long songId, 
							final String songName, 
							final long artistId, 
							final String artistName, 
							final long albumId, 
							final String albumName, 
							final long favoriteAddedTime,
							final long myMusicAddedTime,
							final boolean isLowBitrateAvailable,
							final String coverArtFilename,
							final long flags) {
			setValues(songId, songName, artistId, artistName, albumId, albumName, favoriteAddedTime, myMusicAddedTime, isLowBitrateAvailable, coverArtFilename, flags);
		}
		
		/**
		 * favoriteAddedTime is taken as the current time, while myMusicAddedTime comes from the
		 * song.
		 */
		public Factory(final Song song) {
			setValues(song.songId, song.songName, song.artistId, song.artistName, song.albumId, song.albumName, System.currentTimeMillis(), song.getMyMusicTime(), song.isLowBitrateAvailable, song.coverArtFilename, song.flags);
		}
		
		private void setValues(final long songId,
							   final String songName, 
							   final long artistId, 
							   final String artistName, 
							   final long albumId, 
							   final String albumName,
							   final long favoriteAddedTime,
							   final long myMusicAddedTime,
							   final boolean isLowBitrateAvailable,
							   final String coverArtFilename,
							   final long flags) {
			// Trimming turns a whitespace-only album or artist name into an empty string, so
			// doWork stores NULL ids for it in my_music. A null name throws NullPointerException
			// here, and coverArtFilename is stored as given.
			values.put("songId", songId);
			values.put("songName", songName.trim());
			values.put("artistId", artistId);
			values.put("artistName", artistName.trim());
			values.put("albumId", albumId);
			values.put("albumName", albumName.trim());
			values.put("favoriteAddedTime", favoriteAddedTime);
			values.put("myMusicAddedTime", myMusicAddedTime);
			values.put("isLowBitrateAvailable", isLowBitrateAvailable);
			values.put("coverArtFilename", coverArtFilename);
			values.put("flags", flags);
		}
		
		@Override
		public synchronized AddFavoriteSongWriter build() {
			return new AddFavoriteSongWriter(values);
		}
	}
}
