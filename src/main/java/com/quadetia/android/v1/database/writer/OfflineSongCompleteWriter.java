/*
 * Records that songs finished downloading for offline use, and stores their song, artist and album
 * rows, in one SQLite transaction. A Factory turns one Song, a list of Songs, or raw fields into
 * ContentValues, trimming names and stamping the current time. doWork runs five precompiled
 * statements per entry and reports OFFLINE, SONGS, ARTISTS and ALBUMS as changed. Any failure
 * rolls back every entry and propagates to the caller.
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

public class OfflineSongCompleteWriter extends Task<List<ContentValues>,DBWriteResult> {
	/**
	 * New rows start already marked downloaded; an existing row makes this a no-op, which the
	 * update below covers.
	 */
	private final static String INSERT_OFFLINE_SQL = "INSERT OR IGNORE INTO offline_songs (songId, isDownloaded, offlineAddedTimeMillis) VALUES (?, 1, ?)";
	/**
	 * Sets the flag on a row that existed before, for example one queued for download earlier with
	 * isDownloaded 0.
	 */
	private final static String UPDATE_OFFLINE_SQL = "UPDATE OR IGNORE offline_songs SET isDownloaded = 1 WHERE songId = ?";
	private final static String INSERT_SONGS_SQL = "INSERT OR IGNORE INTO songs (songId, songName, artistId, albumId, isLowBitrateAvailable, flags) VALUES (?, ?, ?, ?, ?, ?)";
	private final static String INSERT_ARTISTS_SQL = "INSERT OR IGNORE INTO artists (artistId, artistName) VALUES (?, ?)";
	private final static String INSERT_ALBUMS_SQL = "INSERT OR IGNORE INTO albums (albumId, artistId, albumName, coverArtFilename) VALUES (?, ?, ?, ?)";

	/**
	 * Compiled once when the class loads and shared across tasks; each use clears the bindings
	 * left by the previous one.
	 */
	private final static SQLiteStatement offlineStatement;
	private final static SQLiteStatement offlineUpdateStatement;
	private final static SQLiteStatement songsStatement;
	private final static SQLiteStatement albumsStatement;
	private final static SQLiteStatement artistsStatement;

	static {
		final SQLiteDatabase db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
		offlineStatement = db.compileStatement(INSERT_OFFLINE_SQL);
		offlineUpdateStatement = db.compileStatement(UPDATE_OFFLINE_SQL);
		songsStatement = db.compileStatement(INSERT_SONGS_SQL);
		albumsStatement = db.compileStatement(INSERT_ALBUMS_SQL);
		artistsStatement = db.compileStatement(INSERT_ARTISTS_SQL);
	}

	private OfflineSongCompleteWriter(final List<ContentValues> input) {
		super(input);
	}

	@Override
	public DBWriteResult doWork(final List<ContentValues> model) throws Exception {
		SQLiteDatabase db = null;
		DBWriteResult workResult = new DBWriteResult();

		if (model != null) {
			try {
				db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
				db.beginTransaction();

				for (ContentValues entry : model) {
					offlineStatement.clearBindings();

					offlineStatement.bindLong(1, entry.getAsLong("songId"));
					offlineStatement.bindLong(2, entry.getAsLong("offlineAddedTimeMillis"));

					offlineStatement.execute();

					offlineUpdateStatement.clearBindings();

					offlineUpdateStatement.bindLong(1, entry.getAsLong("songId"));

					offlineUpdateStatement.execute();

					songsStatement.clearBindings();

					songsStatement.bindLong(1, entry.getAsLong("songId"));
					songsStatement.bindString(2, entry.getAsString("songName"));
					songsStatement.bindLong(3, entry.getAsLong("artistId"));
					songsStatement.bindLong(4, entry.getAsLong("albumId"));
					// The factory stores this key as a Boolean, so it is read with getAsBoolean
					// and mapped to 1 or 0.
					songsStatement.bindLong(5, entry.getAsBoolean("isLowBitrateAvailable") ? 1 : 0);
					songsStatement.bindLong(6, entry.getAsLong("flags"));

					songsStatement.execute();

					artistsStatement.clearBindings();

					artistsStatement.bindLong(1, entry.getAsLong("artistId"));
					artistsStatement.bindString(2, entry.getAsString("artistName"));

					artistsStatement.execute();

					albumsStatement.clearBindings();

					albumsStatement.bindLong(1, entry.getAsLong("albumId"));
					albumsStatement.bindLong(2, entry.getAsLong("artistId"));
					albumsStatement.bindString(3, entry.getAsString("albumName"));
					albumsStatement.bindString(4, entry.getAsString("coverArtFilename"));

					albumsStatement.execute();

					// Called for every entry, but DBWriteResult keeps each table once. An empty
					// list leaves nothing marked.
					workResult.markTableChanged(DBWriteResult.Tables.OFFLINE, DBWriteResult.Tables.SONGS, DBWriteResult.Tables.ARTISTS, DBWriteResult.Tables.ALBUMS);
				}
				db.setTransactionSuccessful();
			} finally {
				if (db != null && db.inTransaction()) {
					db.endTransaction();
				}
			}
		} else {
			throw new NullPointerException("OfflineSongCompleteWriter was not provided any content values.");
		}
		return workResult;
	}

	public static class Factory implements TaskFactory {
		private final ArrayList<ContentValues> statements = new ArrayList<ContentValues>();

		public Factory(long songId, final String songName, long artistId, final String artistName, long albumId, final String albumName, boolean isLowBitrateAvailable,
				final String coverArtFilename, long flags) {
			setValues(songId, songName, artistId, artistName, albumId, albumName, isLowBitrateAvailable, coverArtFilename, flags);

		}

		public Factory(final Song song) {
			setValues(song.songId, song.songName, song.artistId, song.artistName, song.albumId, song.albumName, song.isLowBitrateAvailable, song.coverArtFilename, song.flags);
		}

		/**
		 * Adds one entry per song in list order; an empty list builds a task that changes nothing.
		 */
		public Factory(final List<Song> songs) {
			for (Song song : songs) {
				setValues(song.songId, song.songName, song.artistId, song.artistName, song.albumId, song.albumName, song.isLowBitrateAvailable, song.coverArtFilename, song.flags);
			}
		}

		private void setValues(long songId, final String songName, long artistId, final String artistName, long albumId, final String albumName, boolean isLowBitrateAvailable,
				final String coverArtFilename, long flags) {
			final ContentValues values = new ContentValues();

			values.put("songId", songId);
			// Song, artist and album names are trimmed before storage, so a null name throws here,
			// when the factory is built.
			values.put("songName", songName.trim());
			values.put("artistId", artistId);
			values.put("artistName", artistName.trim());
			values.put("albumId", albumId);
			values.put("albumName", albumName.trim());
			values.put("isLowBitrateAvailable", isLowBitrateAvailable);
			values.put("coverArtFilename", coverArtFilename);
			values.put("flags", flags);
			// The time is taken when the entry is queued, not when it is written, so songs from
			// one list may get slightly different values.
			values.put("offlineAddedTimeMillis", System.currentTimeMillis());

			statements.add(values);
		}

		@Override
		public synchronized OfflineSongCompleteWriter build() {
			OfflineSongCompleteWriter newTask = new OfflineSongCompleteWriter(statements);

			return newTask;
		}
	}
}
