/*
 * Queues rows for a collection sync and writes them to SQLite as one all-or-nothing transaction.
 * Callers fill a Factory through its insertTo methods; each call appends a tag and its
 * ContentValues to a shared list, and build() hands that list to a new task. doWork then replays
 * the list in order, using the tag to pick which precompiled statement to bind and execute. Only
 * after the transaction commits does it set the in-memory favourite and My Music flags on Song,
 * and it reports five tables as changed.
 */
package com.quadetia.android.v1.database.writer;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.model.Song;
import android.util.Pair;
import com.quadetia.android.lib.util.scheduler.CallbackTask;
import com.quadetia.android.lib.util.scheduler.CallbackTaskFactory;
import com.quadetia.android.v1.ApplicationState;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CollectionSyncWriter extends CallbackTask<ArrayList<Pair<CollectionSyncWriter.Statements,ContentValues>>,DBWriteResult> {
	private static final Logger logger = Logger.getLogger(CollectionSyncWriter.class.getName());

	/**
	 * Each constant selects one branch in doWork; FAV_TO_FAV and FAV_TO_MM are always queued
	 * together, in that order, by insertToFavorites.
	 */
	public static enum Statements {FAV_TO_FAV , FAV_TO_MM, MY_MUSIC, SONGS, ARTISTS, ALBUMS}

	private final static String INSERT_SONGS_SQL = "INSERT OR IGNORE INTO songs (songId, songName, artistId, albumId, isLowBitrateAvailable, flags) VALUES (?, ?, ?, ?, ?, ?)";
	private final static String INSERT_ARTISTS_SQL = "INSERT OR IGNORE INTO artists (artistId, artistName) VALUES (?, ?)";
	private final static String INSERT_ALBUMS_SQL = "INSERT OR IGNORE INTO albums (albumId, artistId, albumName, coverArtFilename) VALUES (?, ?, ?, ?)";
	private final static String INSERT_FAV_TO_FAV_SQL = "INSERT OR IGNORE INTO favorite_songs (_id, songId, favoriteAddedTimeMillis) VALUES (NULL, ?, ?)";
	/**
	 * Each CASE takes the same id twice, so ids of 0 or less are stored as NULL; isFavorite is
	 * fixed at 1, and an existing row makes the insert a no-op.
	 */
	private final static String INSERT_FAV_TO_MM_SQL = "INSERT OR IGNORE INTO my_music (songId, mymusicAddedTimeMillis, albumId, artistId, isFavorite) VALUES (?, ?, case when ? > 0 then ? else NULL end, case when ? > 0 then ? else NULL end, 1)";
	private final static String UPDATE_MM_SQL = "UPDATE OR IGNORE my_music SET isFavorite = 1 WHERE songId = ?";
	/**
	 * REPLACE deletes the old row and inserts a new one, so the subquery reads the old isFavorite
	 * first and carries it over; a song with no earlier row gets NULL.
	 */
	private final static String INSERT_MY_MUSIC_SQL = "INSERT OR REPLACE INTO my_music (songId, mymusicAddedTimeMillis, albumId, artistId, wasAddedFromLibrary, isFavorite) VALUES (?, ?, case when ? > 0 then ? else NULL end, case when ? > 0 then ? else NULL end, 1,(SELECT isFavorite FROM my_music WHERE songId = ?))";

	/**
	 * Compiled once when the class loads and shared by every task, so bindings from the previous
	 * run remain until each branch calls clearBindings.
	 */
	private final static SQLiteStatement favToFavStatement;
	private final static SQLiteStatement favToMMStatement;
	private final static SQLiteStatement updateMMStatement;
	private final static SQLiteStatement myMusicStatement;
	private final static SQLiteStatement songsStatement;
	private final static SQLiteStatement albumsStatement;
	private final static SQLiteStatement artistsStatement;

	static {
		// Loading this class needs ApplicationState.getInstance() to already return a usable
		// context, or no statement can be compiled.
		final SQLiteDatabase db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
		favToFavStatement = db.compileStatement(INSERT_FAV_TO_FAV_SQL);
		favToMMStatement = db.compileStatement(INSERT_FAV_TO_MM_SQL);
		updateMMStatement = db.compileStatement(UPDATE_MM_SQL);
		myMusicStatement = db.compileStatement(INSERT_MY_MUSIC_SQL);
		songsStatement = db.compileStatement(INSERT_SONGS_SQL);
		albumsStatement = db.compileStatement(INSERT_ALBUMS_SQL);
		artistsStatement = db.compileStatement(INSERT_ARTISTS_SQL);
	}

	private CollectionSyncWriter(final ArrayList<Pair<Statements,ContentValues>> input) {
		super(input);
	}

	@Override
	public DBWriteResult doWork(final ArrayList<Pair<Statements,ContentValues>> model) throws Exception {
		SQLiteDatabase db = null;
		DBWriteResult workResult = new DBWriteResult();
		// Filled during the loop but applied to Song only after commit, so a rolled-back batch
		// leaves no in-memory flags set.
		final ArrayList<Long> favoriteSongIds = new ArrayList<Long>();
		final ArrayList<Long> myMusicSongIds = new ArrayList<Long>();
		try {
			db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
			// Begun before the first execute so that all the statement runs belong to this
			// transaction.
			db.beginTransaction();

			for (Pair<Statements,ContentValues> entry : model) {
				switch (entry.first) {
				case FAV_TO_FAV:
					favToFavStatement.clearBindings();

					favToFavStatement.bindLong(1, entry.second.getAsLong("songId"));
					favToFavStatement.bindLong(2, entry.second.getAsLong("favoriteAddedTimeMillis"));

					favToFavStatement.execute();

					// Recorded per entry; the in-memory flag is set only after the batch
					// commits.
					favoriteSongIds.add(entry.second.getAsLong("songId"));

					break;
				case FAV_TO_MM:
					favToMMStatement.clearBindings();

					favToMMStatement.bindLong(1, entry.second.getAsLong("songId"));
					favToMMStatement.bindLong(2, entry.second.getAsLong("myMusicAddedTimeMillis"));

					// A blank album name counts as no album: for example albumName "  " with
					// albumId 42 binds 0 twice, and the CASE stores NULL. A missing albumName
					// would throw on trim and roll back the whole batch.
					favToMMStatement.bindLong(3, (entry.second.getAsString("albumName").trim().length() > 0 ? entry.second.getAsLong("albumId") : 0));
					favToMMStatement.bindLong(4, (entry.second.getAsString("albumName").trim().length() > 0 ? entry.second.getAsLong("albumId") : 0));

					favToMMStatement.bindLong(5, (entry.second.getAsString("artistName").trim().length() > 0 ? entry.second.getAsLong("artistId") : 0));
					favToMMStatement.bindLong(6, (entry.second.getAsString("artistName").trim().length() > 0 ? entry.second.getAsLong("artistId") : 0));

					favToMMStatement.execute();

					// Runs after the insert because when a my_music row already exists the insert
					// is ignored, and this update is what sets isFavorite on it.
					updateMMStatement.clearBindings();

					updateMMStatement.bindLong(1, entry.second.getAsLong("songId"));

					updateMMStatement.execute();

					break;
				case MY_MUSIC:
					myMusicStatement.clearBindings();

					myMusicStatement.bindLong(1, entry.second.getAsLong("songId"));
					myMusicStatement.bindLong(2, entry.second.getAsLong("myMusicAddedTimeMillis"));

					// Unlike FAV_TO_MM, no name check is made here; only the CASE in the SQL turns
					// an id of 0 or less into NULL.
					myMusicStatement.bindLong(3, entry.second.getAsLong("albumId"));
					myMusicStatement.bindLong(4, entry.second.getAsLong("albumId"));

					myMusicStatement.bindLong(5, entry.second.getAsLong("artistId"));
					myMusicStatement.bindLong(6, entry.second.getAsLong("artistId"));

					// subquery based on songId to propagate isFavorite
					myMusicStatement.bindLong(7, entry.second.getAsLong("songId"));

					myMusicStatement.execute();

					myMusicSongIds.add(entry.second.getAsLong("songId"));

					break;
				case SONGS:
					songsStatement.clearBindings();

					// getAsLong on a missing key returns null, and unboxing it for bindLong
					// throws, so every SONGS entry must carry all six keys.
					songsStatement.bindLong(1, entry.second.getAsLong("songId"));
					songsStatement.bindString(2, entry.second.getAsString("songName"));
					songsStatement.bindLong(3, entry.second.getAsLong("artistId"));
					songsStatement.bindLong(4, entry.second.getAsLong("albumId"));
					songsStatement.bindLong(5, entry.second.getAsLong("isLowBitrateAvailable"));
					songsStatement.bindLong(6, entry.second.getAsLong("flags"));

					songsStatement.execute();
					break;
				case ARTISTS:
					artistsStatement.clearBindings();

					artistsStatement.bindLong(1, entry.second.getAsLong("artistId"));
					artistsStatement.bindString(2, entry.second.getAsString("artistName"));

					artistsStatement.execute();
					break;
				case ALBUMS:
					albumsStatement.clearBindings();

					albumsStatement.bindLong(1, entry.second.getAsLong("albumId"));
					albumsStatement.bindLong(2, entry.second.getAsLong("artistId"));
					albumsStatement.bindString(3, entry.second.getAsString("albumName"));
					albumsStatement.bindString(4, entry.second.getAsString("coverArtFilename"));

					albumsStatement.execute();
					break;
				}
			}
			// Marks the transaction for commit; the commit itself happens in endTransaction in the
			// finally block.
			db.setTransactionSuccessful();
			// All five tables are reported even when the batch held no entries for some of them,
			// or no entries at all.
			workResult.markTableChanged(DBWriteResult.Tables.FAVORITES, DBWriteResult.Tables.MY_MUSIC, DBWriteResult.Tables.SONGS, DBWriteResult.Tables.ARTISTS, DBWriteResult.Tables.ALBUMS);
			logger.fine("CollectionSyncWriter completed successfully with [" + model.size() + "] entries.");
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"CollectionSyncWriter: Encountered an exception of type [" + e.getClass().getSimpleName() + "], with message [" + e.getMessage() + "] while executing SQLiteStatements; aborting, stack trace follows.", e);
			// Rethrown after logging so the task fails; the finally block still runs first and
			// rolls the work back.
			throw e;
		} finally {
			// endTransaction commits only if setTransactionSuccessful was reached, and otherwise
			// discards every write in this batch.
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
		// Reached only when no exception escaped, meaning the transaction has committed.
		for (Long songId : favoriteSongIds) {
			Song.setFavorite(songId, true);
		}
		for (Long songId : myMusicSongIds) {
			Song.setMyMusic(songId, true);
		}
		return workResult;
	}

	/**
	 * Collects queued writes under its own lock so that build() sees the entries added up to that
	 * point.
	 */
	public static class Factory extends CallbackTaskFactory<DBWriteResult> {
		private final ArrayList<Pair<Statements,ContentValues>> statements = new ArrayList<Pair<Statements,ContentValues>>();

		@Override
		public synchronized CollectionSyncWriter build() {
			CollectionSyncWriter newTask = new CollectionSyncWriter(statements);
			setTaskCallbacks(newTask);

			return newTask;
		}
		
		public synchronized void insertToSongs(final long songId, final String songName, final long artistId, final long albumId, final boolean isLowBitrateAvailable, final long flags) {
			final ContentValues cv = new ContentValues();

			cv.put("songId", songId);
			cv.put("songName", songName);
			cv.put("artistId", artistId);
			cv.put("albumId", albumId);
			// Stored as a long because the SONGS branch reads this key with getAsLong.
			cv.put("isLowBitrateAvailable", isLowBitrateAvailable ? 1L : 0L);
			cv.put("flags", flags);

			statements.add(new Pair<Statements, ContentValues>(Statements.SONGS, cv));
		}

		public synchronized void insertToArtists(final long artistId, final String artistName) {
			final ContentValues cv = new ContentValues();

			cv.put("artistId", artistId);
			cv.put("artistName", artistName);

			statements.add(new Pair<Statements, ContentValues>(Statements.ARTISTS, cv));
		}

		public synchronized void insertToAlbums(final long albumId, final String albumName, final long artistId, final String coverArtFilename) {
			final ContentValues cv = new ContentValues();

			cv.put("albumId", albumId);
			cv.put("albumName", albumName);
			cv.put("artistId", artistId);
			cv.put("coverArtFilename", coverArtFilename);

			statements.add(new Pair<Statements, ContentValues>(Statements.ALBUMS, cv));
		}

		/**
		 * Queues two entries that share one ContentValues: one for favorite_songs and one for
		 * my_music. The names decide whether the album and artist ids are kept.
		 */
		public synchronized void insertToFavorites(final long songId, final long artistId, final String artistName, final long albumId, final String albumName, final long favoriteAddedTimeMillis, final long myMusicAddedTimeMillis) {
			final ContentValues cv = new ContentValues();

			cv.put("songId", songId);
			cv.put("artistId", artistId);
			cv.put("artistName", artistName);
			cv.put("albumId", albumId);
			cv.put("albumName", albumName);
			cv.put("favoriteAddedTimeMillis", favoriteAddedTimeMillis);
			cv.put("myMusicAddedTimeMillis", myMusicAddedTimeMillis);

			statements.add(new Pair<Statements, ContentValues>(Statements.FAV_TO_FAV, cv));
			statements.add(new Pair<Statements, ContentValues>(Statements.FAV_TO_MM, cv));
		}

		public synchronized void insertToMyMusic(final long songId, final long artistId, final String artistName, final long albumId, final String albumName, final long myMusicAddedTimeMillis) {
			final ContentValues cv = new ContentValues();

			cv.put("songId", songId);
			cv.put("artistId", artistId);
			cv.put("artistName", artistName);
			cv.put("albumId", albumId);
			cv.put("albumName", albumName);
			cv.put("myMusicAddedTimeMillis", myMusicAddedTimeMillis);

			statements.add(new Pair<Statements, ContentValues>(Statements.MY_MUSIC, cv));
		}
	}
}
