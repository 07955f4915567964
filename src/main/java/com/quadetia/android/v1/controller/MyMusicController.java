/*
 * Keeps a local SQLite copy of the user's library and favourites in step with the server and
 * serves it to the UI as cursors and Song lists. Imports arrive as JSON chunks: processMyMusicJSON
 * and processFavoritesJSON hand each chunk to a parser on a thread pool, which turns every item
 * into tagged rows. A single-thread writer then applies those rows in one database transaction,
 * using six statements compiled once in the constructor. A shared counter, a volatile state and a
 * barrier track this work: readers wait on the barrier, and completion, cancel or abort release it
 * and fire callbacks. Single-song edits call the server before changing local tables in their own
 * transaction, and static fields hold the last update time and an incomplete flag that
 * isUpdateRequired combines with a library row count.
 */
package com.quadetia.android.v1.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.AddFavoriteSong;
import com.quadetia.android.lib.api.AddLibrarySong;
import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.RemoveFavoriteSongFromMyMusic;
import com.quadetia.android.lib.api.RemoveLibrarySong;
import com.quadetia.android.lib.model.LibSong;
import android.util.Pair;
import com.quadetia.android.lib.util.ThreadBarrier;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.model.SongFactory;
import com.quadetia.android.v1.util.CallbackManager;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MyMusicController singleton provides access to song data stored in the sqlite database. In its
 * current incarnation, this is limited to information related to the user's music library.
 *
 */
public class MyMusicController {
	private static final Logger logger = Logger.getLogger(MyMusicController.class.getName());
	/**
	 * Created eagerly during class initialization, so the constructor's database work runs on
	 * whichever thread first touches the class.
	 */
	private static final MyMusicController instance	= new MyMusicController();
	
	/**
	 * Parsers run here; a cached pool reuses an idle thread or starts a new one, so several chunks
	 * can parse at the same time.
	 */
	ExecutorService parseExecutor		= Executors.newCachedThreadPool();
	/**
	 * Writers run here one at a time, in the order parsers queue them, so no two import
	 * transactions overlap and no two writers bind the shared compiled statements at once.
	 */
	ExecutorService sqliteExecutor 		= Executors.newSingleThreadExecutor();
	
	/**
	 * Dispatches the Callbacks events below to whatever was registered for each one.
	 */
	private CallbackManager<Callbacks>	callbackManager	= new CallbackManager<Callbacks>(Callbacks.class);
	
	/**
	 * Kept in memory only; a new process starts at 0, so isUpdateRequired then reports true for
	 * any positive server time.
	 */
	private static int dbLastUpdatedSeconds = 0;
	/**
	 * Set when any JSON item or chunk is skipped and cleared only by clearIncompleteStatus, so it
	 * carries over from one import to the next until a caller clears it.
	 */
	private static boolean wasLastUpdateIncomplete = false;
	
	/**
	 * Volatile because parser and writer threads read it without a lock to notice CANCELLED or
	 * ABORTED between items.
	 */
	private volatile ACTION_STATE state = ACTION_STATE.NULL;
	/**
	 * While true, checkStatus never reports completion, so a caller grouping several chunks
	 * doesn't get a DONE callback between them; endTransaction takes over that report.
	 */
	private boolean isInTransaction	= false;
	/**
	 * Counts outstanding import work. Each chunk adds one in processMyMusicJSON() or
	 * processFavoritesJSON() and one more when its parser starts. The parser gives one back before
	 * queueing its writer, so the writer gives back the last. A chunk therefore nets to zero only
	 * once its rows are written. cancel() and abort() force the count to zero.
	 */
	private AtomicInteger runningProcessCount	= new AtomicInteger(0);
	/**
	 * Every read method awaits this before querying. The process methods and parsers reset it;
	 * checkStatus, endTransaction, cancel(), abort() and a writer that finds the import stopped
	 * release it.
	 */
	private final ThreadBarrier inProgressBarrier	= new ThreadBarrier("MyMusicController::inProgressBarrier");
	
	/**
	 * Compiled once and shared by the writers and the add methods; each use clears and rebinds
	 * every parameter before executing.
	 */
	private SQLiteStatement favToFavStatement;
	private SQLiteStatement favToMMStatement;
	private SQLiteStatement myMusicStatement;
	private SQLiteStatement songsStatement;
	private SQLiteStatement albumsStatement;
	private SQLiteStatement artistsStatement;
	
	/**
	 * Sort choices for getLibraryCursor and getFavoritesCursor; any other value yields no ORDER BY
	 * clause at all.
	 */
	public static final int SORT_DATE_ADDED		= 0;
	public static final int SORT_ARTIST_NAME	= 1;
	public static final int SORT_SONG_TITLE 	= 2;
	/**
	 * Events sent to callbacks: UPDATE_PARTIAL after each writer finishes, DONE_COMPLETE or
	 * DONE_INCOMPLETE from checkStatus or endTransaction depending on the incomplete flag, and
	 * CANCELLED or ABORTED from cancel() and abort().
	 */
	public static enum Callbacks {
		UPDATE_PARTIAL,
		DONE_COMPLETE,
		DONE_INCOMPLETE,
		CANCELLED,
		ABORTED,
	};
	/**
	 * Import lifecycle: the process methods set RUNNING, checkStatus moves RUNNING to STOPPED on
	 * completion, and cancel() or abort() set their own values, which parsers and writers test;
	 * NULL is only the initial value.
	 */
	private static enum ACTION_STATE {
		NULL,
		STOPPED,
		CANCELLED,
		ABORTED,
		RUNNING,
	}
	/**
	 * Tags each row queued in SQLiteWriter with the compiled statement that writes it.
	 */
	private static enum Statements {
		FAV_TO_FAV,
		FAV_TO_MM,
		MY_MUSIC,
		SONGS,
		ARTISTS,
		ALBUMS
	}
	
	/**
	 * Construct an instance of MyMusicController and create the requisite {@link SQLiteStatement} instances.
	 * 
	 */
	private MyMusicController() {
		SQLiteDatabase db = new DBOpenHelper().getDBConnection();
		favToFavStatement = db.compileStatement(INSERT_FAV_TO_FAV_SQL);
		favToMMStatement = db.compileStatement(INSERT_FAV_TO_MM_SQL);
		myMusicStatement = db.compileStatement(INSERT_MY_MUSIC_SQL);
		songsStatement = db.compileStatement(INSERT_SONGS_SQL);
		albumsStatement = db.compileStatement(INSERT_ALBUMS_SQL);
		artistsStatement = db.compileStatement(INSERT_ARTISTS_SQL);
		// Released at the start so reads made before any import don't block.
		this.inProgressBarrier.release();
	}
	
	public static MyMusicController getInstance() {
		return instance;
	}
	
	/*
	 * CALLBACK MANAGEMENT
	 */
	public synchronized void registerCallback(Callbacks eventName, CallbackManager.Callback callback) {
		this.callbackManager.registerCallback(eventName, callback);
	}
	
	public synchronized void unregisterCallback(Callbacks eventName) {
		this.callbackManager.unregisterCallback(eventName);
	}
	
	/**
	 * Synchronized so state changes order with the other synchronized control methods; unlocked
	 * readers rely on the field being volatile.
	 */
	private synchronized void setState(ACTION_STATE newState) {
		this.state = newState;
	}
	
	/*
	 * CONTROL/TRANSACTION MANAGEMENT
	 */
	public synchronized void beginTransaction() {
		this.isInTransaction = true;
		this.inProgressBarrier.reset();
	}
	
	/**
	 * Reports completion only if no work is outstanding at this moment. Example: begin, one chunk
	 * queued (count 1), end called while it writes; nothing fires and the flag clears, then the
	 * writer drops the count to 0 and its checkStatus, now outside a transaction, fires DONE.
	 * Unlike checkStatus, this path neither tests nor changes state.
	 */
	public synchronized void endTransaction() {
		if (this.isInTransaction && this.runningProcessCount.get() <= 0) {
			this.inProgressBarrier.release();
			this.callbackManager.call(wasLastUpdateIncomplete() ? Callbacks.DONE_INCOMPLETE : Callbacks.DONE_COMPLETE);
		}
		
		// Cleared even when completion wasn't reported here, so the last writer's checkStatus can
		// report it.
		this.isInTransaction = false;
	}
	
	/**
	 * Forces the count to zero and releases readers at once, without waiting for running parsers
	 * or writers; those see CANCELLED at their next check, parsers stopping between items and a
	 * queued writer returning without writing.
	 */
	public synchronized void cancel() {
		this.runningProcessCount.set(0);
		this.inProgressBarrier.release();
		this.setState(ACTION_STATE.CANCELLED);
		this.callbackManager.call(Callbacks.CANCELLED);
	}
	
	/**
	 * Same steps as cancel() with ABORTED; parsers and writers call it on an unexpected error, and
	 * writers that run afterwards see ABORTED and skip their rows.
	 */
	public synchronized void abort() {
		this.runningProcessCount.set(0);
		this.inProgressBarrier.release();
		this.setState(ACTION_STATE.ABORTED);
		this.callbackManager.call(Callbacks.ABORTED);
	}
	
	/**
	 * Reports completion when the count has reached zero or below. Example: with count 1 and
	 * RUNNING, the last writer drops it to 0 and this fires DONE_COMPLETE or DONE_INCOMPLETE. If
	 * cancel() set 0 and a writer then decremented to -1, current is -1 and the count is pulled
	 * back to 0, but state is CANCELLED so nothing fires.
	 */
	private void checkStatus() {
		synchronized (this.runningProcessCount) {
			int current = this.runningProcessCount.get();
			if (current <= 0) {
				// The count changed since it was read, through an update made outside this lock;
				// the check is left to a later call.
				if (!this.runningProcessCount.compareAndSet(current, 0)) {
					return;
				}
				
				synchronized (this) {
					// Re-read under the instance lock, since an increment made without the counter
					// lock can land after the read above.
					if (this.runningProcessCount.get() <= 0 && this.state == ACTION_STATE.RUNNING && !this.isInTransaction) {
						this.inProgressBarrier.release();
						// STOPPED keeps a later call from firing DONE again until a process method
						// sets RUNNING for a new chunk.
						this.setState(ACTION_STATE.STOPPED);
						if (this.wasLastUpdateIncomplete()) {
							this.callbackManager.call(Callbacks.DONE_INCOMPLETE);
						} else {
							this.callbackManager.call(Callbacks.DONE_COMPLETE);
						}
					}
				}
			}
		}
	}
	
	/* 
	 * UPDATE STATUS
	 */
	public static synchronized void setLastUpdatedTime(int lastUpdatedSeconds) {
		// Only stored in this static field; nothing shown here persists it.
		dbLastUpdatedSeconds = lastUpdatedSeconds;
		logger.log(Level.INFO, "Setting dbLastUpatedSeconds to [" + dbLastUpdatedSeconds + "].");
	}
	
	public static synchronized int getLastUpdatedTime() {
		return dbLastUpdatedSeconds;
	}
	
	public static synchronized void setIncompleteStatus() {
		// Set by the process methods and parsers when a chunk or item is skipped; isUpdateRequired
		// and the DONE callbacks read it.
		wasLastUpdateIncomplete = true;
	}
	
	public static synchronized void clearIncompleteStatus() {
		wasLastUpdateIncomplete = false;
	}
	
	public static synchronized boolean wasLastUpdateIncomplete() {
		return wasLastUpdateIncomplete;
	}
	
	/**
	 * True when the server's time is newer, when the last import was marked incomplete, or when
	 * my_music has no row outside favorite_songs. Example: server 1500, stored 1500, flag clear
	 * and three library-only rows gives false; if every my_music song is also a favourite, the
	 * count is 0 and the result is true.
	 */
	public static synchronized boolean isUpdateRequired(int serverLastUpdatedSeconds, long userId) {
		boolean isRequired = false;
		
		if (serverLastUpdatedSeconds > dbLastUpdatedSeconds || wasLastUpdateIncomplete()) {
			isRequired = true;
		}

		//Verify that the library database isn't empty
		SQLiteDatabase db = new DBOpenHelper().getDBConnection();
		// Favourites are excluded because importing or adding a favourite also writes a my_music
		// row for it.
		final String SQL_CHECK_LIBRARY_SIZE = 	"SELECT COUNT(*) FROM my_music mm " +
												"WHERE mm.songId NOT IN (" +
												"SELECT fs.songId FROM favorite_songs fs)";
		final Cursor dbCursor = db.rawQuery(SQL_CHECK_LIBRARY_SIZE, null);
		if (dbCursor != null) {
			dbCursor.moveToFirst();
			if (dbCursor.getInt(0) == 0) {
				isRequired = true;
			}
			dbCursor.close();
		}
		
		logger.log(Level.INFO, "Checking if a MyMusic update is required (" + serverLastUpdatedSeconds + " > " + dbLastUpdatedSeconds + "), " +
				"last update was " + (wasLastUpdateIncomplete() ? "incomplete" : "complete") + "; " +
						"returning " + isRequired + ".");
		logger.finest("Inconsistent update-is-required reports may indicate that the database is " +
					"empty and attempting to re-fetch.");
		
		return isRequired;
	}
	
	/**
	 * Empties only my_music and favorite_songs; songs, artists, albums and offline_songs rows
	 * stay. It touches neither the barrier nor the counter.
	 */
	public void clearDatabase() {
		SQLiteDatabase db = new DBOpenHelper().getDBConnection();
		db.execSQL("DELETE FROM my_music");
		db.execSQL("DELETE FROM favorite_songs");
		logger.fine("Old DB truncated...");
	}
	
	/* 
	 * DATA INSERTION
	 */
	public void processMyMusicJSON(JSONObject jsonInput) {
		this.runningProcessCount.getAndIncrement();
		this.inProgressBarrier.reset();
		this.setState(ACTION_STATE.RUNNING);
		
		try {
			// A missing or non-array songs key lands in the catch: the chunk is dropped, the flag
			// set, its count given back, and checkStatus may then report completion.
			JSONArray songList = jsonInput.getJSONArray("songs");
			MyMusicParser parser = new MyMusicParser();
			parser.setInput(songList);
			parseExecutor.execute(parser);
		} catch (JSONException e) {
			logger.log(Level.WARNING, "Error while parsing my_music JSONArray into smaller chunks, aborting this chunk.", e);
			MyMusicController.setIncompleteStatus();
			this.runningProcessCount.getAndDecrement();
			checkStatus();
		}
	}

	/**
	 * Same flow as processMyMusicJSON, but each item also becomes a favorite_songs row alongside
	 * its my_music, songs, artists and albums rows.
	 */
	public void processFavoritesJSON(JSONObject jsonInput) {
		this.runningProcessCount.getAndIncrement();
		this.inProgressBarrier.reset();
		this.setState(ACTION_STATE.RUNNING);
		
		try {
			JSONArray songList = jsonInput.getJSONArray("songs");
			FavoritesParser parser = new FavoritesParser();
			parser.setInput(songList);
			parseExecutor.execute(parser);
		} catch (JSONException e) {
			logger.log(Level.WARNING, "Error while parsing favorites JSONArray into smaller chunks, aborting this chunk.", e);
			MyMusicController.setIncompleteStatus();
			this.runningProcessCount.getAndDecrement();
			checkStatus();
		}
	}
	
	/*
	 * DATA RETRIEVAL
	 */
	
	/* 
	 * ============MYMUSIC==============
	 */
	public Cursor getLibraryCursor(Context context, int orderBy, boolean isOffline) {
		// Waits for imports to finish, then returns an open cursor over every library song with
		// its artist, album, offline and favourite data; the caller must close it. Returns null
		// when interrupted (the interrupt flag is restored) or after a SQL error, which is only
		// logged at fine level.
		Cursor myMusicCursor = null;
		
		try {
			this.inProgressBarrier.await();
			
			String order = "";
			// Example: SORT_SONG_TITLE sorts by song name ignoring case; an unknown value leaves
			// order empty, so rows come back in no set order.
			switch (orderBy) {
			case MyMusicController.SORT_ARTIST_NAME:
				order = "ORDER BY ar.artistName COLLATE NOCASE ASC";
				break;
			case MyMusicController.SORT_SONG_TITLE:
				order = "ORDER BY s.songName COLLATE NOCASE ASC";
				break;
			case MyMusicController.SORT_DATE_ADDED:
				order = "ORDER BY m.mymusicAddedTimeMillis DESC";
				break;
			default:
				break;
			}
			String joinStatement;
			// The inner join drops songs without an offline_songs row; the left join keeps them
			// with isDownloaded NULL.
			if (isOffline) {
				//Offline songs only (inner-join)
				joinStatement = "JOIN offline_songs cs ON cs.songId = s.songId\n";
			} else {
				//All results (left-join)
				joinStatement = "LEFT JOIN offline_songs cs ON cs.songId = s.songId\n";
			}
			
			// isMyMusic is the constant 1 on every row, and m._id gives the cursor the _id column
			// that Android's CursorAdapter requires.
			final String SQL_GET_MY_MUSIC_SONGS =  
					"SELECT s.songId, s.songName, ar.artistId, ar.artistName,\n" +
					"al.albumId, al.albumName, al.coverArtFilename, s.isLowBitrateAvailable, s.flags,\n" +
					"cs.isDownloaded, 1 isMyMusic, m.isFavorite,\n" +
					"m.mymusicAddedTimeMillis, m._id\n" +
					"FROM my_music m JOIN songs s ON s.songId = m.songId\n"+
					"JOIN artists ar ON ar.artistId = s.artistID\n" +
					"JOIN albums al ON al.albumId = s.albumID\n" +
					joinStatement +
					"LEFT JOIN favorite_songs fs ON fs.songId = s.songId\n" + 
					order;
			
			SQLiteDatabase db = new DBOpenHelper().getDBConnection();
			myMusicCursor = db.rawQuery(SQL_GET_MY_MUSIC_SONGS, null);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			return myMusicCursor;
		} catch (SQLiteException e) {
			logger.fine(e.getMessage());
		}
		
		return myMusicCursor;
	}
	
	/**
	 * One row per artist with a library song, sorted by name ignoring case. With offlineOnly the
	 * query starts from offline_songs, so only artists that have an offline song and also appear
	 * in my_music are listed. Same wait, null and close rules as getLibraryCursor.
	 */
	public Cursor getLibraryArtistsCursor(Context context, boolean offlineOnly) {
		Cursor myMusicArtistCursor = null;
		
		try {
			this.inProgressBarrier.await();
			
			String SQL_GET_MY_MUSIC_ARTISTS;
			if (offlineOnly) {
				SQL_GET_MY_MUSIC_ARTISTS =	"SELECT ar._id AS _id, ar.artistId, ar.artistName\n" +
											"FROM offline_songs cs\n" +
											"JOIN songs s ON s.songId = cs.songId\n" +
											"JOIN artists ar ON ar.artistId = s.artistId\n" +
											"JOIN my_music m ON m.artistId = ar.artistId\n" +
											"GROUP BY ar.artistId\n" +
											"ORDER BY ar.artistName COLLATE NOCASE ASC";
			} else {
				SQL_GET_MY_MUSIC_ARTISTS =	"SELECT ar._id AS _id, ar.artistId, ar.artistName\n" +
											"FROM my_music m\n" +
											"JOIN artists ar ON ar.artistId = m.artistId\n" +
											"GROUP BY ar.artistId\n" +
											"ORDER BY ar.artistName COLLATE NOCASE ASC";
			}
			
			SQLiteDatabase db = new DBOpenHelper().getDBConnection();
			myMusicArtistCursor = db.rawQuery(SQL_GET_MY_MUSIC_ARTISTS, null);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			return myMusicArtistCursor;
		} catch (SQLiteException e) {
			logger.fine(e.getMessage());
		}
		
		return myMusicArtistCursor;
	}
	
	/**
	 * Album counterpart of the artist query: one row per album in my_music, with its artist and
	 * cover file name; offline mode starts from offline_songs in the same way.
	 */
	public Cursor getLibraryAlbumsCursor(Context context, boolean isOffline) {
		Cursor myMusicAlbumCursor = null;
		
		try {
			this.inProgressBarrier.await();
			
			String SQL_GET_MY_MUSIC_ALBUMS;
			if (isOffline) {
				SQL_GET_MY_MUSIC_ALBUMS =	"SELECT al._id AS _id, al.albumId, al.albumName, ar.artistId, ar.artistName,\n" +
											"al.coverArtFilename\n" +
											"FROM offline_songs cs\n" +
											"JOIN songs s ON s.songId = cs.songId\n" +
											"JOIN artists ar ON ar.artistId = s.artistId\n" +
											"JOIN albums al ON al.albumId = s.albumId\n" +
											"JOIN my_music m ON m.albumId = al.albumId\n" +
											"GROUP BY al.albumId\n" + 
											"ORDER BY al.albumName COLLATE NOCASE ASC";
			} else {
				SQL_GET_MY_MUSIC_ALBUMS =	"SELECT al._id AS _id, al.albumId, al.albumName, ar.artistId, ar.artistName,\n" +
											"al.coverArtFilename\n" +
											"FROM my_music m\n" +
											"JOIN artists ar ON ar.artistId = m.artistId\n" +
											"JOIN albums al ON al.albumId = m.albumId\n" +
											"GROUP BY al.albumId\n" +
											"ORDER BY al.albumName COLLATE NOCASE ASC";
			}
			
			SQLiteDatabase db = new DBOpenHelper().getDBConnection();
			myMusicAlbumCursor = db.rawQuery(SQL_GET_MY_MUSIC_ALBUMS, null);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			return myMusicAlbumCursor;
		} catch (SQLiteException e) {
			logger.fine(e.getMessage());
		}
		
		return myMusicAlbumCursor;
	}
	
	/**
	 * Limits the album query to one artist. artistId is a long, so only its decimal text enters
	 * the SQL; for 17 the clause reads WHERE ar.artistId = 17.
	 */
	public Cursor getLibraryArtistAlbumsCursor(Context context, long artistId, boolean isOffline) {
		Cursor myMusicAlbumCursor = null;
		
		try {
			this.inProgressBarrier.await();
			
			String SQL_GET_MY_MUSIC_ALBUMS;
			if (isOffline) {
				SQL_GET_MY_MUSIC_ALBUMS =	"SELECT al._id AS _id, al.albumId, al.albumName, ar.artistId, ar.artistName,\n" +
											"al.coverArtFilename\n" +
											"FROM offline_songs cs\n" +
											"JOIN songs s ON s.songId = cs.songId\n" +
											"JOIN artists ar ON ar.artistId = s.artistId\n" +
											"JOIN albums al ON al.albumId = s.albumId\n" +
											"JOIN my_music m ON m.albumId = al.albumId\n" +
											"WHERE ar.artistId = " + artistId + "\n" +
											"GROUP BY al.albumId\n" + 
											"ORDER BY al.albumName COLLATE NOCASE ASC";
			} else {
				SQL_GET_MY_MUSIC_ALBUMS =	"SELECT al._id AS _id, al.albumId, al.albumName, ar.artistId, ar.artistName,\n" +
											"al.coverArtFilename\n" +
											"FROM my_music m\n" +
											"JOIN artists ar ON ar.artistId = m.artistId\n" +
											"JOIN albums al ON al.albumId = m.albumId\n" +
											"WHERE ar.artistId = " + artistId + "\n" +
											"GROUP BY al.albumId\n" +
											"ORDER BY al.albumName COLLATE NOCASE ASC";
			}
			SQLiteDatabase db = new DBOpenHelper().getDBConnection();
			myMusicAlbumCursor = db.rawQuery(SQL_GET_MY_MUSIC_ALBUMS, null);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			return myMusicAlbumCursor;
		} catch (SQLiteException e) {
			logger.fine(e.getMessage());
		}
		
		return myMusicAlbumCursor;
	}
	
	/**
	 * Unlike the cursor methods, builds Song objects through SongFactory and closes the cursor
	 * itself. Returns null if interrupted; a SQL error isn't caught here and reaches the caller,
	 * since SQLiteException is unchecked.
	 */
	public List<Song> getLibraryAlbumSongsList(Context context, long albumId, boolean isOffline) {
		List<Song> results = null;
		
		try {
			this.inProgressBarrier.await();
			
			String joinStatement;
			if (isOffline) {
				//Offline songs only (inner-join)
				joinStatement = "JOIN offline_songs cs ON cs.songId = s.songId\n";
			} else {
				//All results (left-join)
				joinStatement = "LEFT JOIN offline_songs cs ON cs.songId = s.songId\n";
			}
			
			// isCached folds isDownloaded into 0 or 1: any positive value gives 1, while 0, a
			// negative value or the NULL from an unmatched left join gives 0.
			final String SQL_GET_MY_MUSIC_ALBUM_SONGS =	"SELECT s.songId, s.songName, ar.artistId, ar.artistName, al.albumId, al.albumName,\n" +
														"al.coverArtFilename, s.isLowBitrateAvailable, s.flags,\n" +
														"CASE WHEN cs.isDownloaded > 0 THEN 1 ELSE 0 END isCached, 1 isMyMusic, mm.isFavorite, mm._id\n" +
														"FROM my_music mm\n" +
														"JOIN songs s ON s.songId = mm.songId\n" +
														"JOIN artists ar ON ar.artistId = s.artistID\n" +
														"JOIN albums al ON al.albumId = s.albumID\n" +
														joinStatement +
														"WHERE al.albumId = " + Long.toString(albumId) + "\n" +
														"ORDER BY s.songName COLLATE NOCASE ASC";
			
			SQLiteDatabase db = new DBOpenHelper().getDBConnection();
			final Cursor myMusicCursor = db.rawQuery(SQL_GET_MY_MUSIC_ALBUM_SONGS, null);
			results = new SongFactory().buildAll(myMusicCursor);
			myMusicCursor.close();
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			return results;
		}
		
		return results;
	}
	
	/*
	 * ============FAVORITES===============
	 */
	public Cursor getFavoritesCursor(Context context, long userId, String constraint, int orderBy, boolean offlineOnly) {
		// Favourites whose song, artist or album name contains the constraint, with offline
		// filtering and sort choice as in getLibraryCursor. Returns null when interrupted or after
		// a SQL error, which is logged at severe level; the caller closes the cursor.
		Cursor favoritesCursor = null;
		
		try {
			this.inProgressBarrier.await();
			
			String order = "";
			switch (orderBy) {
			case MyMusicController.SORT_ARTIST_NAME:
				order = "ORDER BY ar.artistName COLLATE NOCASE ASC";
				break;
			case MyMusicController.SORT_SONG_TITLE:
				order = "ORDER BY s.songName COLLATE NOCASE ASC";
				break;
			case MyMusicController.SORT_DATE_ADDED:
				order = "ORDER BY fs.favoriteAddedTimeMillis DESC";
				break;
			default:
				break;
			}
			
			
			final String SQL_GET_FAVORITE_SONGS =  	"SELECT fs.songId, s.songName, ar.artistId, ar.artistName,\n" + 
													"al.albumId, al.albumName, al.coverArtFilename, s.isLowBitrateAvailable, s.flags, cs.isDownloaded, 1 isMyMusic, 1 isFavorite,\n" +
													"fs.favoriteAddedTimeMillis, fs._id\n" +
													"FROM favorite_songs fs JOIN songs s ON s.songId == fs.songId\n"+
													"JOIN artists ar ON ar.artistId == s.artistId\n" +
													"JOIN albums al ON al.albumId == s.albumId\n" +
													(offlineOnly ? 	"JOIN offline_songs cs ON cs.songId = s.songId\n" : 
																	"LEFT JOIN offline_songs cs ON cs.songId = s.songId\n") +
													"WHERE (s.songName LIKE ?)\n" +
													" OR (ar.artistName LIKE ?)\n" +
													" OR (al.albumName LIKE ?)\n" +
													order;
			
			// The filter text is bound as a LIKE pattern rather than concatenated into the SQL
			final String likePattern = "%" + constraint + "%";
			
			SQLiteDatabase db = new DBOpenHelper().getDBConnection();
			// Example: constraint live becomes %live% and matches any of the three names
			// containing it, ignoring ASCII case by SQLite's default; an empty constraint gives
			// %%, which matches every non-null name.
			favoritesCursor = db.rawQuery(SQL_GET_FAVORITE_SONGS, new String[] {likePattern, likePattern, likePattern});
			
			logger.fine("Retrieved favorites cursor; count [" + favoritesCursor.getCount() + "]:");
			logger.finest("{ " + SQL_GET_FAVORITE_SONGS + " }");
			String columns = "";
			// Builds a comma-separated column list for the finest log only; it has no effect on
			// the cursor.
			for (int i = 0; i < favoritesCursor.getColumnCount(); i++) {
				columns += favoritesCursor.getColumnNames()[i];
				columns += ", ";
			}
			logger.finest("{ " + columns + " } ");
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			return null;
		} catch (SQLiteException e) {			
			logger.severe(e.getMessage());
		}
		
		return favoritesCursor;
	}
	
	/**
	 * Returns every favourite, newest first, as Song objects. Null only when interrupted; with no
	 * rows or a SQL error the list is empty, or holds the rows read before the error.
	 */
	public List<Song> getFavoritesList(Context context, long userId) {
		List<Song> results = null;
		
		try {
			this.inProgressBarrier.await();
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			return results;
		}
		
		results = new ArrayList<Song>();
		
		final String SQL_GET_FAVORITE_SONGS =   "SELECT s.songId, s.songName, ar.artistId, ar.artistName,\n" + 
												"al.albumId, al.albumName, al.coverArtFilename, s.isLowBitrateAvailable, s.flags,\n" +
												"fs.favoriteAddedTimeMillis, cs.isDownloaded\n" +
												"FROM favorite_songs fs JOIN songs s ON s.songId = fs.songId\n" +
												"JOIN artists ar ON ar.artistId = s.artistID\n" +
												"JOIN albums al ON al.albumId = s.albumID\n" +
												"LEFT JOIN offline_songs cs ON cs.songId = s.songId\n" +
												"ORDER BY fs.favoriteAddedTimeMillis DESC";
		
		try {
			SQLiteDatabase db = new DBOpenHelper().getDBConnection();
			
			//Load favorite songs
			Song s;
			Cursor cursor = db.rawQuery(SQL_GET_FAVORITE_SONGS, null);
			
			if (cursor.moveToFirst()) {
				logger.fine("Loading favorites from DB");
				do {
					// Song(cursor) reads the cursor's current row; the loop stops when
					// moveToNext() returns false.
					s = new Song(cursor);
					results.add(s);
				} while (cursor.moveToNext());
			}
			
			cursor.close();
		} catch (SQLiteException e) {
			logger.fine(e.getMessage());
		}

		return results;
	}
	

	/*
	 * AUTOFILL FLAGS
	 */
	public static void autofillFlags(List<Song> songs) throws SQLiteException {
		SQLiteDatabase db = new DBOpenHelper().getDBConnection();
		Cursor c;
		
		for (Song s : songs) {
			c = db.rawQuery("SELECT songId, isFavorite FROM my_music WHERE songId = ?", new String[] {new Long(s.songId).toString()});
			
			if (c.moveToFirst()) {
				s.setFavorite(c.getInt(c.getColumnIndex("isFavorite")) > 0);
			} else {
				s.setFavorite(false);
			}
			
			c.close();
		}
	}

	/*
	 *  INSERT / UPDATE / DELETE
	 */
	public void addLibrarySong(Context context, Song song) throws JSONException, IOException, FaultCode, SQLiteException {
		// The server request runs first, so if it throws, nothing local changes. The four inserts
		// then share one transaction; each INSERT OR IGNORE skips a row that conflicts with an
		// existing one, so adding the same song twice keeps the first rows.
		new APIRequestHandler<Void>().execute(context, new AddLibrarySong(song.songId, song.albumId, song.artistId));
		
		SQLiteDatabase db = null;
		try {
			db = new DBOpenHelper().getDBConnection();
			db.beginTransaction();
			
			//Add the song to my music
			myMusicStatement.clearBindings();
			myMusicStatement.bindLong(1, song.songId); 
			myMusicStatement.bindLong(2, System.currentTimeMillis()); 
			// A blank or all-space name binds 0, which the SQL stores as NULL; each ID is bound
			// twice because the CASE reads one copy for the test and the other as the value.
			// Example: album name of spaces with albumId 42 stores albumId NULL.
			myMusicStatement.bindLong(3, song.albumName.trim().length() > 0 ? song.albumId : 0);
			myMusicStatement.bindLong(4, song.albumName.trim().length() > 0 ? song.albumId : 0);
			myMusicStatement.bindLong(5, song.artistName.trim().length() > 0 ? song.artistId : 0);
			myMusicStatement.bindLong(6, song.artistName.trim().length() > 0 ? song.artistId : 0);
			myMusicStatement.execute();
			
			//Add the song into the global library
			songsStatement.clearBindings();
			songsStatement.bindLong(1, song.songId);
			songsStatement.bindString(2, song.songName);
			songsStatement.bindLong(3, song.artistId);
			songsStatement.bindLong(4, song.albumId);
			songsStatement.bindLong(5, song.isLowBitrateAvailable ? 1 : 0);
			songsStatement.bindLong(6, song.flags);
			songsStatement.execute();
			
			//Add the artist into the global library
			artistsStatement.clearBindings();
			artistsStatement.bindLong(1, song.artistId);
			artistsStatement.bindString(2, song.artistName);
			artistsStatement.execute();
			
			//Add the album into the global library
			albumsStatement.clearBindings();
			albumsStatement.bindLong(1, song.albumId);
			albumsStatement.bindLong(2, song.artistId);
			albumsStatement.bindString(3, song.albumName);
			albumsStatement.bindString(4, song.coverArtFilename);
			albumsStatement.execute();

			// Without this, endTransaction in the finally rolls back every insert above.
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			// Rethrown unchanged; the finally still ends the transaction before it leaves.
			throw e;
		} finally {
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
	}
	
	public void addFavoriteSong(Context context, Song song) throws JSONException, IOException, FaultCode, SQLiteException {
		// addLibrarySong makes its own server call and commits its own transaction before the
		// favourite request; if anything after this fails, the library add stays.
		addLibrarySong(context, song);
		
		new APIRequestHandler<Void>().execute(context, new AddFavoriteSong(song.songId));
		
		SQLiteDatabase db = null;
		try {
			db = new DBOpenHelper().getDBConnection();
			db.beginTransaction();
			
			//Add the song to favorites
			favToFavStatement.clearBindings();
			favToFavStatement.bindLong(1, song.songId);
			// Unlike addLibrarySong, both times come from the Song rather than the clock.
			favToFavStatement.bindLong(2, song.getFavoritedTime());
			favToFavStatement.execute();
			
			//Add the song to my music, then
			favToMMStatement.clearBindings();
			favToMMStatement.bindLong(1, song.songId); 
			favToMMStatement.bindLong(2, song.getMyMusicTime()); 
			favToMMStatement.bindLong(3, song.albumName.trim().length() > 0 ? song.albumId : 0);
			favToMMStatement.bindLong(4, song.albumName.trim().length() > 0 ? song.albumId : 0);
			favToMMStatement.bindLong(5, song.artistName.trim().length() > 0 ? song.artistId : 0);
			favToMMStatement.bindLong(6, song.artistName.trim().length() > 0 ? song.artistId : 0);
			
			// Where this row conflicts with an existing my_music row, SQLite's REPLACE deletes the
			// old row first; the statement carries its wasAddedFromLibrary over.
			favToMMStatement.execute();
			
			//Add the song into the global library
			songsStatement.clearBindings();
			songsStatement.bindLong(1, song.songId);
			songsStatement.bindString(2, song.songName);
			songsStatement.bindLong(3, song.artistId);
			songsStatement.bindLong(4, song.albumId);
			songsStatement.bindLong(5, song.isLowBitrateAvailable? 1 : 0);
			songsStatement.bindLong(6, song.flags);
			
			songsStatement.execute();
			
			//Add the artist into the global library
			artistsStatement.clearBindings();
			artistsStatement.bindLong(1, song.artistId);
			artistsStatement.bindString(2, song.artistName);
			artistsStatement.execute();
			
			//Add the album into the global library
			albumsStatement.clearBindings();
			albumsStatement.bindLong(1, song.albumId);
			albumsStatement.bindLong(2, song.artistId);
			albumsStatement.bindString(3, song.albumName);
			albumsStatement.bindString(4, song.coverArtFilename);
			albumsStatement.execute();

			db.setTransactionSuccessful();
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}
	
	public void removeLibrarySong(Context context, LibSong song) throws JSONException, IOException, FaultCode {
		// removeFavoriteSong runs first with its own server call and transaction. While it runs
		// the my_music row still exists, so its songs cleanup keeps the song; the delete below
		// prunes it once my_music no longer holds it.
		removeFavoriteSong(context, song);
		
		new APIRequestHandler<Void>().execute(context, new RemoveLibrarySong(song));
		
		SQLiteDatabase db = null;
		try {
			db = new DBOpenHelper().getDBConnection();
			db.beginTransaction();
			db.execSQL("DELETE FROM my_music WHERE songId = " + song.getSongId());
			// The songs row goes only if no playlist, offline or popular row still names the song;
			// otherwise it stays for those tables.
			db.execSQL(	"DELETE FROM songs WHERE songId = " + song.getSongId() + " " +
						"AND NOT EXISTS (SELECT 1 FROM playlist_songs ps WHERE ps.songID = songs.songId) " +
						"AND NOT EXISTS (SELECT 1 FROM offline_songs os WHERE os.songId = songs.songId) " +
						"AND NOT EXISTS (SELECT 1 FROM popular_songs pops WHERE pops.songId = songs.songId)");
			db.setTransactionSuccessful();
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}
	
	public void removeFavoriteSong(Context context, LibSong song) throws JSONException, IOException, FaultCode {
		SQLiteDatabase db = null;
		try {
			db = new DBOpenHelper().getDBConnection();
			
			//Check the local DB for the wasAddedFromLibrary flag.
			boolean isInLibrary = false;
			// Read before any change so the server request can carry it; true only when a my_music
			// row exists with value 1, while a missing row or 0 gives false.
			final Cursor libraryCursor = db.rawQuery("SELECT wasAddedFromLibrary FROM my_music WHERE songID = ?", new String[] {String.valueOf(song.getSongId())});
	        if (libraryCursor.moveToFirst() && libraryCursor.getInt(0) == 1) {
	        	isInLibrary = true;
	        }
	        libraryCursor.close();
			// The transaction starts after this request, so if it throws, the local tables are
			// untouched.
			new APIRequestHandler<Void>().execute(context,
					new RemoveFavoriteSongFromMyMusic(song.getSongId(), song.getAlbumId(), song.getArtistId(), isInLibrary));
			db.beginTransaction();
			db.execSQL("DELETE FROM favorite_songs WHERE songId = ?", new String[] {String.valueOf(song.getSongId())});
			// The my_music row stays with isFavorite 0; only the favorite_songs row is removed.
			db.execSQL("UPDATE my_music SET isFavorite = 0 WHERE songId = ? ", new String[] {String.valueOf(song.getSongId())});
			// Unlike removeLibrarySong, also requires no my_music row, so a song still in the
			// library keeps its songs row.
			db.execSQL(	"DELETE FROM songs WHERE songId = ? " +
						"AND NOT EXISTS (SELECT 1 FROM my_music mm WHERE mm.songId = songs.songId) " +
						"AND NOT EXISTS (SELECT 1 FROM playlist_songs ps WHERE ps.songId = songs.songId) " +
						"AND NOT EXISTS (SELECT 1 FROM offline_songs os WHERE os.songId = songs.songId) " +
						"AND NOT EXISTS (SELECT 1 FROM popular_songs pops WHERE pops.songId = songs.songId)", 
						new String[] {String.valueOf(song.getSongId())});
			db.setTransactionSuccessful();
		} finally {
			// inTransaction() covers the case where the read or the server call threw before
			// beginTransaction.
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
	}
	
	
	/*
	 * STATEMENTS
	 */
	private static final String INSERT_FAV_TO_FAV_SQL =
		"INSERT OR IGNORE INTO favorite_songs (_id, songId, favoriteAddedTimeMillis) VALUES " +
			"(NULL, ?, ?)";
	/**
	 * Always sets isFavorite to 1, and keeps the wasAddedFromLibrary of a row it replaces. An
	 * album or artist ID of 0 or below is stored as NULL.
	 */
	private static final String INSERT_FAV_TO_MM_SQL = 
		"INSERT OR REPLACE INTO my_music (songId, mymusicAddedTimeMillis, albumId, artistId, isFavorite, wasAddedFromLibrary) VALUES " +
			"(?, ?, case when ? > 0 then ? else NULL end, case when ? > 0 then ? else NULL end, 1, " +
			"(SELECT COUNT(*) FROM my_music WHERE songId = ?1 AND wasAddedFromLibrary = 1))";
	/**
	 * Six parameters: song ID, added time, album ID twice, artist ID twice; each pair feeds one
	 * CASE, so 42 stays 42 and 0 becomes NULL. wasAddedFromLibrary is always 1 and isFavorite
	 * isn't set, and a row that conflicts with an existing one is skipped.
	 */
	private static final String INSERT_MY_MUSIC_SQL =
		"INSERT OR IGNORE INTO my_music (songId, mymusicAddedTimeMillis, albumId, artistId, wasAddedFromLibrary) VALUES " +
			"(?, ?, case when ? > 0 then ? else NULL end, case when ? > 0 then ? else NULL end, 1)";
	/**
	 * Binding order: song ID, name, artist ID, album ID, low-bitrate 0 or 1, flags. When a row
	 * conflicts with an existing one, the existing row stays as it is, so a later import doesn't
	 * refresh its name or flags.
	 */
	private static final String INSERT_SONGS_SQL =
		"INSERT OR IGNORE INTO songs (songId, songName, artistId, albumId, isLowBitrateAvailable, flags) VALUES " +
			"(?, ?, ?, ?, ?, ?)";
	/**
	 * Binding order: album ID, artist ID, album name, cover file name.
	 */
	private static final String INSERT_ALBUMS_SQL =
		"INSERT OR IGNORE INTO albums (albumId, artistId, albumName, coverArtFilename) VALUES " +
			"(?, ?, ?, ?)";
	private static final String INSERT_ARTISTS_SQL = 
		"INSERT OR IGNORE INTO artists (artistId, artistName) VALUES " +
			"(?, ?)";

	
	/*
	 * PARSERS FOR ASYNCHRONOUS JSON PROCESSING
	 */
	
	
	private class FavoritesParser implements Runnable {
		private JSONArray input = null;
		
		public void setInput(JSONArray inputArray) {
			this.input = inputArray;
		}
		
		public void run() {
			// Counted again while this chunk is being parsed, and given back before the writer is
			// queued.
			runningProcessCount.getAndIncrement();
			inProgressBarrier.reset();
			if (input != null) {
				final SQLiteWriter writer = new SQLiteWriter();
				
				for (int i = 0; i < input.length(); i++) {
					// Checked before each item, so a cancel stops parsing between items; rows
					// queued so far still go to the writer, which skips them once it sees
					// CANCELLED.
					if (Thread.currentThread().isInterrupted() || state == ACTION_STATE.CANCELLED) {
						break;
					}
					
					try {
						final JSONObject current = input.getJSONObject(i);
						// SimpleDateFormat parses in the device's default time zone. Both the
						// favorite and its my_music copy keep milliseconds. A ParseException here
						// isn't a JSONException, so it aborts the whole run instead of skipping
						// the item.
						final long tsFavTime = new SimpleDateFormat("yyyy-MM-dd H:m:s").parse(current.getString("tsFavorited")).getTime();
						
						ContentValues favToFavValues = new ContentValues();
						favToFavValues.put("songId", current.getLong("songID"));
						favToFavValues.put("favoriteAddedTimeMillis",  tsFavTime);
						writer.addStatement(new Pair<Statements, ContentValues>(Statements.FAV_TO_FAV, favToFavValues));
						
						ContentValues favToMMValues = new ContentValues();
						favToMMValues.put("songId", current.getLong("songID"));
						favToMMValues.put("myMusicAddedTimeMillis", tsFavTime);
						// Names travel with the IDs so the writer can apply the blank-name rule to
						// the IDs at write time.
						favToMMValues.put("albumName", current.getString("albumName"));
						favToMMValues.put("albumId", current.getLong("albumID"));
						favToMMValues.put("artistName", current.getString("artistName"));
						// Stored as text; the writer reads it back with ContentValues.getAsLong,
						// which converts it to a long.
						favToMMValues.put("artistId", current.getString("artistID"));
						writer.addStatement(new Pair<Statements, ContentValues>(Statements.FAV_TO_MM, favToMMValues));
						
						ContentValues songValues = new ContentValues();
						songValues.put("songId", current.getLong("songID"));
						songValues.put("songName", current.getString("songName"));
						songValues.put("artistId", current.getLong("artistID"));
						songValues.put("albumId", current.getLong("albumID"));
						songValues.put("isLowBitrateAvailable", current.getBoolean("isLowBitrateAvailable") ? 1L : 0L);
						songValues.put("flags", current.getLong("flags"));
						writer.addStatement(new Pair<Statements, ContentValues>(Statements.SONGS, songValues));
						
						ContentValues artistValues = new ContentValues();
						artistValues.put("artistId", current.getLong("artistID"));
						artistValues.put("artistName", current.getString("artistName"));
						writer.addStatement(new Pair<Statements, ContentValues>(Statements.ARTISTS, artistValues));
						
						ContentValues albumValues = new ContentValues();
						albumValues.put("albumId", current.getLong("albumID"));
						albumValues.put("artistId", current.getLong("artistID"));
						albumValues.put("albumName", current.getString("albumName"));
						albumValues.put("coverArtFilename", current.getString("coverArtFilename"));
						writer.addStatement(new Pair<Statements, ContentValues>(Statements.ALBUMS, albumValues));						
					} catch (JSONException e) {
						logger.log(Level.WARNING, "MyMusicController failed to parse a JSONObject; skipping.", e);
						MyMusicController.setIncompleteStatus();
					} catch (Throwable e) {
						logger.log(Level.SEVERE, "MyMusicController encountered an unexpected error while attempting" +
								"to parse a JSONObject; aborting task.", e);
						abort();
						break;
					}
				}
				
				runningProcessCount.getAndDecrement();
				// Queued even when empty or after an error; the writer decides from state whether
				// to write anything.
				sqliteExecutor.execute(writer);
				logger.finer("Logging " + input.length() + " entries to the database...");
			} 
		}
	}
	
	/**
	 * Turns one library chunk into rows: per item a my_music row, then the song, artist and album
	 * rows. Unlike FavoritesParser, it maps blank names to ID 0 while parsing, and an unparseable
	 * added time falls back to 0 rather than aborting.
	 */
	private class MyMusicParser implements Runnable {
		private JSONArray input = null;
		
		public void setInput(JSONArray inputArray) {
			this.input = inputArray;
		}
		
		public void run() {
			// Same count and barrier steps as FavoritesParser.run().
			runningProcessCount.getAndIncrement();
			inProgressBarrier.reset();
			
			if (input != null) {
				final SQLiteWriter writer = new SQLiteWriter();
				
				for (int i = 0; i < input.length(); i++) {
					if (Thread.currentThread().isInterrupted() || state == ACTION_STATE.CANCELLED) {
						break;
					}
					
					try {
						final JSONObject current = input.getJSONObject(i);
						
						ContentValues myMusicValues = new ContentValues();
						myMusicValues.put("songId", current.getLong("songID"));
						// Holds 0 until the parse below replaces it; a missing tsAdded throws
						// JSONException and skips the whole item, since nothing has been queued
						// for it yet.
						myMusicValues.put("myMusicAddedTimeMillis", 0);
						try {
							// Parsed in the device's default time zone; text that fails to parse
							// gives the time 0.
							final SimpleDateFormat df = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
							myMusicValues.put("myMusicAddedTimeMillis", df.parse(current.getString("tsAdded")).getTime());
						} catch (ParseException e) {
							logger.finest("Couldn't parse time stamp; filling with default values.");
							myMusicValues.put("myMusicAddedTimeMillis", 0L);
						}
						// A blank or all-space album name stores album ID 0, which
						// INSERT_MY_MUSIC_SQL writes as NULL; the songs and albums rows below
						// still use the raw ID.
						if (current.getString("albumName").trim().length() > 0) {
							myMusicValues.put("albumId", current.getLong("albumID"));
						} else {
							myMusicValues.put("albumId", 0L);
						}
						if (current.getString("artistName").trim().length() > 0) {
							myMusicValues.put("artistId", current.getLong("artistID"));
						} else {
							myMusicValues.put("artistId", 0L);
						}
						
						writer.addStatement(new Pair<Statements, ContentValues>(Statements.MY_MUSIC, myMusicValues));
						
						ContentValues songValues = new ContentValues();
						songValues.put("songId", current.getLong("songID"));
						songValues.put("songName", current.getString("songName"));
						songValues.put("artistId", current.getLong("artistID"));
						songValues.put("albumId", current.getLong("albumID"));
						songValues.put("isLowBitrateAvailable", current.getBoolean("isLowBitrateAvailable") ? 1L : 0L);
						songValues.put("flags", current.getLong("flags"));
						
						writer.addStatement(new Pair<Statements, ContentValues>(Statements.SONGS, songValues));
						
						ContentValues artistValues = new ContentValues();
						artistValues.put("artistId", current.getLong("artistID"));
						artistValues.put("artistName", current.getString("artistName"));
						
						writer.addStatement(new Pair<Statements, ContentValues>(Statements.ARTISTS, artistValues));
						
	
						ContentValues albumValues = new ContentValues();
						albumValues.put("albumId", current.getLong("albumID"));
						albumValues.put("artistId", current.getLong("artistID"));
						albumValues.put("albumName", current.getString("albumName"));
						albumValues.put("coverArtFilename", current.getString("coverArtFilename"));
						
						writer.addStatement(new Pair<Statements, ContentValues>(Statements.ALBUMS, albumValues));
					} catch (JSONException e) {
						logger.log(Level.WARNING, "MyMusicController failed to parse a JSONObject; skipping.", e);
						MyMusicController.setIncompleteStatus();
					} catch (Throwable e) {
						logger.log(Level.SEVERE, "MyMusicController encountered an unexpected error while attempting" +
								"to parse a JSONObject; aborting thread.", e);
						abort();
						break;
					}
				}
				
				runningProcessCount.getAndDecrement();
				sqliteExecutor.execute(writer);
				logger.finer("Logging " + this.input.length() + " entries to the database...");
			} 
		}
	}
	
	/**
	 * Holds one chunk's rows and writes them in one transaction on the writer thread, then reports
	 * progress and gives back the chunk's last count. Both methods lock the writer, so rows can't
	 * be added while it runs.
	 */
	private class SQLiteWriter implements Runnable {
		private ArrayList<Pair<Statements, ContentValues>> statements 
			= new ArrayList<Pair<Statements, ContentValues>>();
		
		public SQLiteWriter() {}
		
		public synchronized void addStatement(Pair<Statements, ContentValues> statementPair) {
			this.statements.add(statementPair);
		}
		
		public synchronized void run() {
			// A stopped import only releases readers and returns, writing nothing and leaving the
			// count alone, since cancel() and abort() have already set it to zero.
			if (state == ACTION_STATE.CANCELLED || state == ACTION_STATE.ABORTED) {
				inProgressBarrier.release();
				return;
			}
			
			// Counts rows executed by the loop; after an error it shows how far the loop got,
			// though the rolled-back transaction keeps none of them.
			int writeCount = 0;
			SQLiteDatabase db = null;
			
			try { 
				db = new DBOpenHelper().getDBConnection();
				db.beginTransaction();
				
				for (int i = 0; i < this.statements.size(); i++) {
					switch (this.statements.get(i).first) {
						case FAV_TO_FAV:
							favToFavStatement.clearBindings();
							favToFavStatement.bindLong(1, this.statements.get(i).second.getAsLong("songId"));
							favToFavStatement.bindLong(2, this.statements.get(i).second.getAsLong("favoriteAddedTimeMillis"));
							favToFavStatement.execute();
							break;
						case FAV_TO_MM:
							favToMMStatement.clearBindings();
							favToMMStatement.bindLong(1, this.statements.get(i).second.getAsLong("songId"));							
							favToMMStatement.bindLong(2, this.statements.get(i).second.getAsLong("myMusicAddedTimeMillis"));
							// Blank names give ID 0, which the SQL stores as NULL, using the names
							// the parser stored with each row.
							favToMMStatement.bindLong(3, this.statements.get(i).second.getAsString("albumName").trim().length() > 0 ? this.statements.get(i).second.getAsLong("albumId") : 0);
							favToMMStatement.bindLong(4, this.statements.get(i).second.getAsString("albumName").trim().length() > 0 ? this.statements.get(i).second.getAsLong("albumId") : 0);
							favToMMStatement.bindLong(5, this.statements.get(i).second.getAsString("artistName").trim().length() > 0 ? this.statements.get(i).second.getAsLong("artistId") : 0);
							favToMMStatement.bindLong(6, this.statements.get(i).second.getAsString("artistName").trim().length() > 0 ? this.statements.get(i).second.getAsLong("artistId") : 0);
							
							favToMMStatement.execute();
							break;
						case MY_MUSIC:
							myMusicStatement.clearBindings();
							myMusicStatement.bindLong(1, this.statements.get(i).second.getAsLong("songId"));
							myMusicStatement.bindLong(2, this.statements.get(i).second.getAsLong("myMusicAddedTimeMillis"));
							// IDs arrive already mapped to 0 for blank names by MyMusicParser, so
							// they are bound as they are.
							myMusicStatement.bindLong(3, this.statements.get(i).second.getAsLong("albumId"));
							myMusicStatement.bindLong(4, this.statements.get(i).second.getAsLong("albumId"));
							myMusicStatement.bindLong(5, this.statements.get(i).second.getAsLong("artistId"));
							myMusicStatement.bindLong(6, this.statements.get(i).second.getAsLong("artistId"));
							
							myMusicStatement.execute();
							break;
						case SONGS:
							songsStatement.clearBindings();
							songsStatement.bindLong(1, this.statements.get(i).second.getAsLong("songId"));
							songsStatement.bindString(2, this.statements.get(i).second.getAsString("songName"));
							songsStatement.bindLong(3, this.statements.get(i).second.getAsLong("artistId"));
							songsStatement.bindLong(4, this.statements.get(i).second.getAsLong("albumId"));
							songsStatement.bindLong(5, this.statements.get(i).second.getAsLong("isLowBitrateAvailable"));
							songsStatement.bindLong(6, this.statements.get(i).second.getAsLong("flags"));
							
							songsStatement.execute();
							break;
						case ARTISTS:
							artistsStatement.clearBindings();
							artistsStatement.bindLong(1, this.statements.get(i).second.getAsLong("artistId"));
							artistsStatement.bindString(2, this.statements.get(i).second.getAsString("artistName"));
							
							artistsStatement.execute();
							break;
						case ALBUMS:
							albumsStatement.clearBindings();
							albumsStatement.bindLong(1, this.statements.get(i).second.getAsLong("albumId"));
							albumsStatement.bindLong(2, this.statements.get(i).second.getAsLong("artistId"));
							albumsStatement.bindString(3, this.statements.get(i).second.getAsString("albumName"));
							albumsStatement.bindString(4, this.statements.get(i).second.getAsString("coverArtFilename"));
							
							albumsStatement.execute();
							break;
						default:
							break;
					}
					
					writeCount++;
				}
				
				// Reached only when every row executed; any Throwable skips it, so endTransaction
				// rolls back the whole chunk.
				db.setTransactionSuccessful();
			} catch (Throwable e) {
				logger.log(Level.SEVERE, "Error executing SQLite statements; aborting.", e);
				// abort() also makes writers queued after this one skip their rows, and fires
				// ABORTED.
				abort();
			} finally {
				// Read inside the still-open transaction, so the counts include this chunk's
				// uncommitted rows.
				final String SQL_COUNT_MY_MUSIC_SONGS = "SELECT COUNT(*) FROM my_music";
				final Cursor libCursor = db.rawQuery(SQL_COUNT_MY_MUSIC_SONGS, null);
				if (libCursor != null) {
					libCursor.moveToFirst();
					logger.info("Library count: " + libCursor.getInt(0));
					libCursor.close();
				}
				
				final String SQL_COUNT_FAVORITES = "SELECT COUNT(*) FROM favorite_songs";
				final Cursor favCursor = db.rawQuery(SQL_COUNT_FAVORITES, null);
				if (favCursor != null) {
					favCursor.moveToFirst();
					logger.info("Favorites count: " + favCursor.getInt(0));
					favCursor.close();
				}
				
				if (db != null) {
					// Commits if the transaction was marked successful, otherwise rolls back.
					db.endTransaction();
				}
			}
				
			logger.info("Committed " + writeCount + "/" + this.statements.size() + " edits to the database.");
			// Fires after every writer that passed the state check, including one whose
			// transaction rolled back.
			callbackManager.call(Callbacks.UPDATE_PARTIAL);
			// The chunk's last unit of count; checkStatus then decides whether the whole import is
			// finished.
			runningProcessCount.getAndDecrement();
			checkStatus();
		}
	}
}
