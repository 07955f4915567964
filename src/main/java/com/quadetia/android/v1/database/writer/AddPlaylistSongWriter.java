/*
 * Adds one song to one playlist in the local database inside a single SQLite transaction. It
 * writes a playlist_songs row placed after the playlist's current rows, plus the songs, artists
 * and albums rows that row refers to. A Factory turns either explicit fields or a Song with its
 * playlist id into one trimmed ContentValues map, and build() wraps that map in a writer. doWork
 * refuses to run without network connectivity, binds the map into four statements compiled once
 * for the class, and reports the four tables as changed. AddPlaylistWriter builds one of these
 * writers per song and runs it with call() while its own transaction is open.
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
 * <p>
 * Writes one song for one playlist, storing that playlist-song
 * relationship in the "playlist_songs" table along with the song,
 * its artist and its album.
 * </p>
 * 
 */
@Deprecated
public class AddPlaylistSongWriter extends Task<ContentValues, DBWriteResult> {
	
	/**
	 * INSERT OR IGNORE leaves an existing row with the same key unchanged. The song goes to the end
	 * of the playlist: its sort is the number of songs the playlist holds.
	 */
	private static final String INSERT_PLAYLIST_SONG_SQL = 
			"INSERT OR IGNORE INTO playlist_songs (playlistId, songId, playlistSongAddedTimeMillis, sort) VALUES (?, ?, ?, (SELECT COUNT(*) FROM playlist_songs WHERE playlistId = ?))";
	
	/**
	 * Follows the same OR IGNORE rule as the playlist row. An existing song, artist or album keeps
	 * what is already stored; only missing rows are filled in.
	 */
	private static final String INSERT_SONGS_SQL = 
			"INSERT OR IGNORE INTO songs (songId, songName, artistId, albumId, isLowBitrateAvailable, flags) VALUES (?, ?, ?, ?, ?, ?)";
	
	private static final String INSERT_ARTISTS_SQL = 
			"INSERT OR IGNORE INTO artists (artistId, artistName) VALUES (?, ?)";
	
	private static final String INSERT_ALBUMS_SQL = 
			"INSERT OR IGNORE INTO albums (albumId, artistId, albumName, coverArtFilename) VALUES (?, ?, ?, ?)";
	
	/**
	 * Compiled once at class load and shared by every instance. Each statement is cleared before
	 * binding, so values from an earlier call never carry over.
	 */
	private static final SQLiteStatement plSongsStatement;
	private static final SQLiteStatement songsStatement;
	private static final SQLiteStatement albumsStatement;
	private static final SQLiteStatement artistsStatement;
	static {
		// ApplicationState must be ready when the class first loads. An exception here stops the
		// class from initialising.
		final SQLiteDatabase db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
		plSongsStatement = db.compileStatement(INSERT_PLAYLIST_SONG_SQL);
		songsStatement = db.compileStatement(INSERT_SONGS_SQL);
		albumsStatement = db.compileStatement(INSERT_ALBUMS_SQL);
		artistsStatement = db.compileStatement(INSERT_ARTISTS_SQL);
	}

	private AddPlaylistSongWriter(final ContentValues input) {
		super(input);
	}

	@Override
	public DBWriteResult doWork(final ContentValues values) throws Exception {
		// Checked before the network test and before any transaction, so a null map fails with
		// nothing written.
		if (values == null) {
			throw new NullPointerException("AddLibrarySongWriter was not provided with any content values.");
		}
		
		// If the device is neither connected nor connecting, a plain Exception is thrown before
		// the database is opened, so nothing is written. When AddPlaylistWriter drives this
		// writer, the check repeats for every song.
		if (!NetworkState.isConnectedOrConnecting()) {
			throw new Exception("Attempted to add a song to the library without network connectivity; aborting.");
		}
		
		SQLiteDatabase db = null;
		final DBWriteResult result = new DBWriteResult();
		try {
			db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
			db.beginTransaction();
			
			plSongsStatement.clearBindings();
			// playlistId is bound twice: at position 1 for the row, and at position 4 for the
			// COUNT(*) subquery that sets sort. For example, a playlist that already holds 3 rows
			// gives the new row sort 3.
			plSongsStatement.bindLong(1 , values.getAsLong("playlistId"));
			plSongsStatement.bindLong(2 , values.getAsLong("songId"));
			// The added time is always stored as 0, because Factory collects no timestamp.
			plSongsStatement.bindLong(3 , 0L);
			plSongsStatement.bindLong(4 , values.getAsLong("playlistId"));
			plSongsStatement.execute();
			
			songsStatement.clearBindings();
			songsStatement.bindLong(1 , values.getAsLong("songId"));
			songsStatement.bindString(2 , values.getAsString("songName"));
			songsStatement.bindLong(3 , values.getAsLong("artistId"));
			songsStatement.bindLong(4 , values.getAsLong("albumId"));
			// Stored as 1 or 0. A missing key makes getAsBoolean return null and the unboxing
			// throw NullPointerException; the same happens for any missing getAsLong key above.
			songsStatement.bindLong(5 , values.getAsBoolean("isLowBitrateAvailable") ? 1L : 0L);
			songsStatement.bindLong(6 , values.getAsLong("flags"));
			songsStatement.execute();
			
			artistsStatement.clearBindings();
			artistsStatement.bindLong(1 , values.getAsLong("artistId"));
			artistsStatement.bindString(2 , values.getAsString("artistName"));
			artistsStatement.execute();
			
			albumsStatement.clearBindings();
			albumsStatement.bindLong(1 , values.getAsLong("albumId"));
			// The album takes its artistId from this song. Since the insert is ignored when the
			// album row already exists, the first song written for an album decides its artist.
			albumsStatement.bindLong(2 , values.getAsLong("artistId"));
			albumsStatement.bindString(3 , values.getAsString("albumName"));
			// A null coverArtFilename is stored as "", as albums takes no NULL.
			final String coverArtFilename = values.getAsString("coverArtFilename");
			albumsStatement.bindString(4 , coverArtFilename != null ? coverArtFilename : "");
			albumsStatement.execute();
			
			// Marked successful only after all four statements have run. If any of them throws,
			// the finally block ends the transaction without this mark.
			db.setTransactionSuccessful();
			
			// All four tables are reported even when every insert was ignored.
			result.markTableChanged(DBWriteResult.Tables.PLAYLIST_SONGS, DBWriteResult.Tables.SONGS,
					DBWriteResult.Tables.ARTISTS, DBWriteResult.Tables.ALBUMS);
		}
		finally {
			if (db != null) {
				if (db.inTransaction()) {
					db.endTransaction();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Holds exactly one ContentValues, built at construction time and reused by every build().
	 */
	public static class Factory implements TaskFactory {
		
		private final ContentValues values;
		
		/**
		 * Populates the contents of this insert by passing in information
		 * about the song and its playlist relationship.
		 */
		public Factory(	final long playlistId, final long songId, 
				final String songName,
				final long artistId, final String artistName,
				final long albumId, final String albumName, final boolean isLowBitrateAvailable, final String coverArtFilename,
				final long flags) {
			values = new ContentValues();
			setValues(playlistId, songId, songName, artistId, artistName, albumId, albumName, isLowBitrateAvailable, coverArtFilename, flags);
		}
		
		/**
		 * Populates the contents of this insert by passing in a {@link Song}
		 * object and its associated playlist Id.
		 */
		public Factory(final long playlistId, final Song song) {
			values = new ContentValues();
			setValues(playlistId, song.songId, song.songName, song.artistId, song.artistName,
					song.albumId, song.albumName, song.isLowBitrateAvailable, song.coverArtFilename,
					song.flags);
		}
		
		/**
		 * trim() makes a null songName, artistName or albumName throw NullPointerException when
		 * the factory is constructed. coverArtFilename is kept exactly as given, including null.
		 */
		private void setValues(	final long playlistId, final long songId, 
								final String songName,
								final long artistId, final String artistName,
								final long albumId, final String albumName, final boolean isLowBitrateAvailable, final String coverArtFilename,
								final long flags) {
			values.put("playlistId", playlistId);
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
		public synchronized AddPlaylistSongWriter build() {
			return new AddPlaylistSongWriter(values);
		}
		
	}
}
