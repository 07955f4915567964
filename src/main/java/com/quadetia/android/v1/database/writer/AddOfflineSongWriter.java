/*
 * Marks songs as available offline by writing, for each song, one offline_songs row plus the
 * matching songs, artists and albums rows, all inside one SQLite transaction. A caller builds a
 * Factory from explicit fields, one Song or a list of Songs. The factory turns each song into a
 * ContentValues map, trimming the names and stamping the current time, and build() hands that list
 * to a new writer. doWork walks the list, binds each map into four statements compiled once for
 * the class, and returns a DBWriteResult naming the tables it touched. The transaction is marked
 * for commit only after every song has been written without an exception.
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
import java.util.logging.Logger;

/**
 * Each instance carries one list of ContentValues, one map per song. Instances are created only
 * through Factory, because the constructor is private.
 */
public class AddOfflineSongWriter extends Task<List<ContentValues>, DBWriteResult> {
	
	/**
	 * INSERT OR IGNORE skips a row that conflicts with an existing one, for instance on its key,
	 * instead of failing. A repeated add therefore never updates anything: an earlier
	 * offlineAddedTimeMillis, song name, artist name or album name stays as stored.
	 */
	private static final String INSERT_OFFLINE_SQL = 
			"INSERT OR IGNORE INTO offline_songs (songId, offlineAddedTimeMillis) VALUES (?, ?)";
	
	private static final String INSERT_SONGS_SQL = 
			"INSERT OR IGNORE INTO songs (songId, songName, artistId, albumId, isLowBitrateAvailable, flags) VALUES (?, ?, ?, ?, ?, ?)";
	
	private static final String INSERT_ARTISTS_SQL = 
			"INSERT OR IGNORE INTO artists (artistId, artistName) VALUES (?, ?)";
	
	private static final String INSERT_ALBUMS_SQL = 
			"INSERT OR IGNORE INTO albums (albumId, artistId, albumName, coverArtFilename) VALUES (?, ?, ?, ?)";
	
	private static final Logger logger = Logger.getLogger(AddOfflineSongWriter.class.getName());
	
	/**
	 * Compiled once when the class loads and shared by every instance. Each use starts with
	 * clearBindings, so no value from the previous song stays bound.
	 */
	private static final SQLiteStatement offlineStatement;
	private static final SQLiteStatement songsStatement;
	private static final SQLiteStatement albumsStatement;
	private static final SQLiteStatement artistsStatement;
	static {
		// ApplicationState must be ready before the class is first used, because the statements
		// are compiled here during class initialisation. An exception here stops the class from
		// initialising, and later uses then fail with NoClassDefFoundError.
		final SQLiteDatabase db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
		
		offlineStatement = db.compileStatement(INSERT_OFFLINE_SQL);
		songsStatement = db.compileStatement(INSERT_SONGS_SQL);
		albumsStatement = db.compileStatement(INSERT_ALBUMS_SQL);
		artistsStatement = db.compileStatement(INSERT_ARTISTS_SQL);
	}

	private AddOfflineSongWriter(final List<ContentValues> input) {
		super(input);
	}

	@Override
	public DBWriteResult doWork(final List<ContentValues> statements) throws Exception {
		// A null list is refused before any transaction starts. An empty list passes: it commits
		// an empty transaction and returns a result with no table marked, because markTableChanged
		// runs only inside the loop.
		if (statements == null) {
			throw new NullPointerException("AddOfflineSongWriter was not provided any content values.");
		}
		
		SQLiteDatabase db = null;
		final DBWriteResult result = new DBWriteResult();
		try {
			db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
			db.beginTransaction();
			
			for (ContentValues values : statements) {
				offlineStatement.clearBindings();
				// getAsLong returns a boxed Long that bindLong unboxes. A missing key therefore
				// throws NullPointerException, and the transaction ends without being marked
				// successful.
				offlineStatement.bindLong(1 , values.getAsLong("songId"));
				offlineStatement.bindLong(2 , values.getAsLong("offlineAddedTimeMillis"));
				offlineStatement.execute();
				
				songsStatement.clearBindings();
				songsStatement.bindLong(1 , values.getAsLong("songId"));
				// bindString rejects null, so songName must be present. Factory always stores a
				// trimmed, non-null value.
				songsStatement.bindString(2 , values.getAsString("songName"));
				songsStatement.bindLong(3 , values.getAsLong("artistId"));
				songsStatement.bindLong(4 , values.getAsLong("albumId"));
				// The boolean is stored as 1 or 0. A missing key makes getAsBoolean return null,
				// and the unboxing then throws.
				songsStatement.bindLong(5 , values.getAsBoolean("isLowBitrateAvailable") ? 1L : 0L);
				songsStatement.bindLong(6 , values.getAsLong("flags"));
				songsStatement.execute();
				
				artistsStatement.clearBindings();
				artistsStatement.bindLong(1 , values.getAsLong("artistId"));
				artistsStatement.bindString(2 , values.getAsString("artistName"));
				artistsStatement.execute();
				
				albumsStatement.clearBindings();
				albumsStatement.bindLong(1 , values.getAsLong("albumId"));
				// The album row takes its artistId from this song. Because an existing album row
				// is ignored, the first song written for an album decides its artist.
				albumsStatement.bindLong(2 , values.getAsLong("artistId"));
				albumsStatement.bindString(3 , values.getAsString("albumName"));
				// coverArtFilename is not trimmed. A null value is stored as "", as albums takes no NULL.
				final String coverArtFilename = values.getAsString("coverArtFilename");
				albumsStatement.bindString(4 , coverArtFilename != null ? coverArtFilename : "");
				albumsStatement.execute();
				
				// Marked inside the loop, even when every insert was ignored. So all four tables
				// are reported as soon as at least one song has been processed.
				result.markTableChanged(DBWriteResult.Tables.OFFLINE, DBWriteResult.Tables.SONGS,
						DBWriteResult.Tables.ARTISTS, DBWriteResult.Tables.ALBUMS);
			}
			
			// Reached only after every song's four statements have run. Without this call,
			// endTransaction in the finally block would roll back the whole batch.
			db.setTransactionSuccessful();
			
			// The count is the number of maps submitted, including songs whose rows were ignored
			// because they already existed.
			logger.fine(this.getClass().getSimpleName()+": Enqueued ["+statements.size()+"] songs in the DB.");
		}
		finally {
			if (db != null) {
				// inTransaction avoids calling endTransaction when beginTransaction itself failed.
				// An exception from the loop still propagates after the transaction has been
				// ended.
				if (db.inTransaction()) {
					db.endTransaction();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Builds one ContentValues per song when the factory is constructed. The
	 * offlineAddedTimeMillis stored is therefore the time the factory was built, not the time the
	 * task runs.
	 */
	public static class Factory implements TaskFactory {
		
		private final ArrayList<ContentValues> statements;
		
		/**
		 * Populates the contents of this insert by passing in information
		 * about one single song.
		 */
		public Factory(	final long songId, 
				final String songName,
				final long artistId, final String artistName,
				final long albumId, final String albumName, final boolean isLowBitrateAvailable, final String coverArtFilename,
				final long flags) {
			statements = new ArrayList<ContentValues>();
			setValues(songId, songName, artistId, artistName, albumId, albumName, isLowBitrateAvailable, coverArtFilename, flags);
		}
		
		/**
		 * Populates the contents of this insert by passing in a {@link Song}
		 * object for a song which should be taken offline.
		 */
		public Factory(final Song song) {
			statements = new ArrayList<ContentValues>();
			setValues(song.songId, song.songName, song.artistId, song.artistName,
					song.albumId, song.albumName, song.isLowBitrateAvailable, song.coverArtFilename,
					song.flags);
		}
		
		/**
		 * Populates the contents of this insert by passing in a list of
		 * {@link Song} objects for songs which should be taken offline.
		 */
		public Factory(final List<Song> songs) {
			// An empty list leaves statements empty, which doWork accepts. Each song gets its own
			// currentTimeMillis call, so the times within one batch may differ.
			statements = new ArrayList<ContentValues>();
			for (Song song : songs) {
				setValues(song.songId, song.songName, song.artistId, song.artistName,
						song.albumId, song.albumName, song.isLowBitrateAvailable, song.coverArtFilename,
						song.flags);
			}
		}
		
		/**
		 * trim() runs on the three names, so a null songName, artistName or albumName throws
		 * NullPointerException here, before any task exists. coverArtFilename is stored exactly as
		 * given, including null.
		 */
		private void setValues(	final long songId, 
								final String songName,
								final long artistId, final String artistName,
								final long albumId, final String albumName, final boolean isLowBitrateAvailable, final String coverArtFilename,
								final long flags) {
			final ContentValues values = new ContentValues();
			values.put("songId", songId);
			values.put("songName", songName.trim());
			values.put("artistId", artistId);
			values.put("artistName", artistName.trim());
			values.put("albumId", albumId);
			values.put("albumName", albumName.trim());
			values.put("isLowBitrateAvailable", isLowBitrateAvailable);
			values.put("coverArtFilename", coverArtFilename);
			values.put("flags", flags);
			values.put("offlineAddedTimeMillis", System.currentTimeMillis());
			statements.add(values);
		}

		@Override
		public synchronized AddOfflineSongWriter build() {
			return new AddOfflineSongWriter(statements);
		}
		
	}
}
