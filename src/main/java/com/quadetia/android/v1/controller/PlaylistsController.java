package com.quadetia.android.v1.controller;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.AppendSongToPlaylist;
import com.quadetia.android.lib.api.CreateNewPlaylist;
import com.quadetia.android.lib.api.DeletePlaylist;
import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.GetPlaylistSongs;
import com.quadetia.android.lib.api.GetSubscribedPlaylists;
import com.quadetia.android.lib.api.GetUserPlaylist;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.model.Playlist;
import com.quadetia.android.v1.model.SongFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The PlaylistsController singleton keeps the user's own and subscribed playlists, and their
 * songs, in the sqlite database in step with the server. Changes go to the server first and are
 * written locally only once it has taken them. Times from the server are unix seconds; the
 * database holds milliseconds.
 */
public class PlaylistsController {
	private static final PlaylistsController instance = new PlaylistsController();
	
	public static final int SORT_DATE_ADDED		= 0;
	public static final int SORT_PLAYLIST_NAME	= 1;
	
	private PlaylistsController() {
	}
	
	public static PlaylistsController getInstance() {
		return instance;
	}
	
	/*
	 * LOADING FROM THE SERVER
	 */
	
	/**
	 * Replaces the stored playlists with the user's playlists on the server. A playlist whose
	 * modified time is unchanged keeps its stored songs; the songs of the others are fetched again
	 * when next used.
	 */
	public void loadUserPlaylists(Context context, long userId) throws JSONException, IOException, FaultCode {
		final GetUserPlaylist.Result result = new APIRequestHandler<GetUserPlaylist.Result>().execute(context, new GetUserPlaylist(userId));
		
		SQLiteDatabase db = null;
		try {
			db = new DBOpenHelper().getDBConnection(context);
			db.beginTransaction();
			// The old rows are read by the inserts' subqueries before REPLACE removes them.
			final Object[] playlistIds = new Object[result.playlists.length()];
			for (int i = 0; i < playlistIds.length; i++) {
				final JSONObject playlist = result.playlists.getJSONObject(i);
				final long playlistId = playlist.getLong("playlistID");
				playlistIds[i] = playlistId;
				final long modifiedTimeMillis = playlist.getLong("tsModified") * 1000;
				db.execSQL(INSERT_PLAYLIST_SQL, new Object[] {playlistId, playlist.getString("name").trim(),
						playlist.getLong("tsAdded") * 1000, modifiedTimeMillis, playlistId, modifiedTimeMillis,
						playlist.getString("coverArtFilename"), playlist.getInt("numSongs"), playlistId});
			}
			db.execSQL("DELETE FROM playlists WHERE playlistId NOT IN (" + placeholders(playlistIds.length) + ")", playlistIds);
			db.execSQL(DELETE_ORPHANED_PLAYLIST_SONGS_SQL);
			db.setTransactionSuccessful();
		} finally {
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Replaces the stored subscribed playlists with those on the server, as loadUserPlaylists does
	 * for the user's own.
	 */
	public void loadSubscribedPlaylists(Context context, long userId) throws JSONException, IOException, FaultCode {
		final JSONArray playlists = new APIRequestHandler<JSONArray>().execute(context, new GetSubscribedPlaylists(userId));
		
		SQLiteDatabase db = null;
		try {
			db = new DBOpenHelper().getDBConnection(context);
			db.beginTransaction();
			final Object[] playlistIds = new Object[playlists.length()];
			for (int i = 0; i < playlistIds.length; i++) {
				final JSONObject playlist = playlists.getJSONObject(i);
				final long playlistId = playlist.getLong("playlistID");
				playlistIds[i] = playlistId;
				final long modifiedTimeMillis = playlist.getLong("tsModified") * 1000;
				db.execSQL(INSERT_SUBSCRIBED_PLAYLIST_SQL, new Object[] {playlistId, playlist.getString("name").trim(),
						playlist.getLong("userID"), playlist.getString("username"),
						playlist.getLong("tsAdded") * 1000, modifiedTimeMillis, playlistId, modifiedTimeMillis,
						playlist.getInt("numSongs"), playlistId, playlist.getString("coverArtFilename")});
			}
			db.execSQL("DELETE FROM subscribed_playlists WHERE playlistId NOT IN (" + placeholders(playlistIds.length) + ")", playlistIds);
			db.execSQL(DELETE_ORPHANED_PLAYLIST_SONGS_SQL);
			db.setTransactionSuccessful();
		} finally {
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Fetches the songs of a user's own or subscribed playlist from the server and stores them in
	 * the server's order; the playlist is then up to date.
	 */
	public void loadPlaylistSongsToDB(Context context, long playlistId) throws JSONException, IOException, FaultCode {
		final GetPlaylistSongs.Result<Song> result = new APIRequestHandler<GetPlaylistSongs.Result<Song>>().execute(context,
				new GetPlaylistSongs<Song>(playlistId, new SongFactory()));
		
		writePlaylistSongs(new DBOpenHelper().getDBConnection(context), playlistId, result.songs,
				result.playlistModifiedTime * 1000L);
	}
	
	/**
	 * Marks every playlist out of date, so that its songs are fetched again when next used.
	 */
	public void refreshUserPlaylistSongs() {
		new DBOpenHelper().getDBConnection().execSQL("UPDATE playlists SET isOutOfDate = 1");
	}
	
	public void refreshSubscribedPlaylistSongs() {
		new DBOpenHelper().getDBConnection().execSQL("UPDATE subscribed_playlists SET isOutOfDate = 1");
	}
	
	public void clearPlaylists(Context context) {
		SQLiteDatabase db = null;
		try {
			db = new DBOpenHelper().getDBConnection(context);
			db.beginTransaction();
			db.execSQL("DELETE FROM playlists");
			db.execSQL("DELETE FROM subscribed_playlists");
			db.execSQL("DELETE FROM playlist_songs");
			db.setTransactionSuccessful();
		} finally {
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
	}
	
	/*
	 * DATA RETRIEVAL
	 */
	
	/**
	 * Columns _id, playlistId, playlistName, then the rest of a playlists row. Offline, only
	 * playlists with an offline song are listed.
	 */
	public Cursor getUserPlaylists(Context context, int sortBy, boolean isOffline) {
		final String SQL_GET_USER_PLAYLISTS =
				"SELECT _id, playlistId, playlistName, playlistAddedTimeMillis, playlistModifiedTimeMillis, isOutOfDate, numSongs, numOfflineSongs\n" +
				"FROM playlists\n" +
				(isOffline ? "WHERE numOfflineSongs > 0\n" : "") +
				(sortBy == SORT_PLAYLIST_NAME ? "ORDER BY playlistName COLLATE NOCASE ASC" : "ORDER BY playlistAddedTimeMillis DESC");
		return new DBOpenHelper().getDBConnection(context).rawQuery(SQL_GET_USER_PLAYLISTS, null);
	}
	
	public Cursor getSubscribedPlaylists(Context context, int sortBy, boolean isOffline) {
		final String SQL_GET_SUBSCRIBED_PLAYLISTS =
				"SELECT _id, playlistId, playlistName, userId, username, subscribedPlaylistAddedTimeMillis,\n" +
				"subscribedPlaylistModifiedTimeMillis, isOutOfDate, numSongs, numOfflineSongs\n" +
				"FROM subscribed_playlists\n" +
				(isOffline ? "WHERE numOfflineSongs > 0\n" : "") +
				(sortBy == SORT_PLAYLIST_NAME ? "ORDER BY playlistName COLLATE NOCASE ASC" : "ORDER BY subscribedPlaylistAddedTimeMillis DESC");
		return new DBOpenHelper().getDBConnection(context).rawQuery(SQL_GET_SUBSCRIBED_PLAYLISTS, null);
	}
	
	/**
	 * The playlist's stored songs in playlist order, with the columns Song(Cursor) reads. Offline,
	 * only songs with an offline copy are listed.
	 */
	public Cursor getPlaylistSongsCursor(Context context, long playlistId, boolean isOffline) {
		final String SQL_GET_PLAYLIST_SONGS =
				"SELECT s.songId, s.songName, ar.artistId, ar.artistName,\n" +
				"al.albumId, al.albumName, al.coverArtFilename, s.isLowBitrateAvailable, s.flags,\n" +
				"cs.isDownloaded,\n" +
				"CASE WHEN mm._id > 0 THEN 1 ELSE 0 END isMyMusic,\n" +
				"mm.isFavorite, ps._id\n" +
				"FROM playlist_songs ps JOIN songs s ON s.songId = ps.songId\n" +
				"JOIN artists ar ON ar.artistId = s.artistId\n" +
				"JOIN albums al ON al.albumId = s.albumId\n" +
				(isOffline ? "JOIN offline_songs cs ON cs.songId = s.songId AND cs.isDownloaded = 1\n" : "LEFT JOIN offline_songs cs ON cs.songId = s.songId\n") +
				"LEFT JOIN my_music mm ON mm.songId = s.songId\n" +
				"WHERE ps.playlistId = ?\n" +
				"ORDER BY ps.sort ASC";
		return new DBOpenHelper().getDBConnection(context).rawQuery(SQL_GET_PLAYLIST_SONGS, new String[] {String.valueOf(playlistId)});
	}
	
	public List<Song> getPlaylistSongsList(Context context, long playlistId) {
		final Cursor cursor = getPlaylistSongsCursor(context, playlistId, false);
		final List<Song> songs = new SongFactory().buildAll(cursor);
		cursor.close();
		return songs;
	}
	
	public boolean hasDBPlaylists() {
		return exists(new DBOpenHelper().getDBConnection(), "SELECT 1 FROM playlists LIMIT 1", null);
	}
	
	public boolean isUserPlaylist(Context context, long playlistId) {
		return exists(new DBOpenHelper().getDBConnection(context), "SELECT 1 FROM playlists WHERE playlistId = ?",
				new String[] {String.valueOf(playlistId)});
	}
	
	public boolean isSubscribedPlaylist(Context context, long playlistId) {
		return exists(new DBOpenHelper().getDBConnection(context), "SELECT 1 FROM subscribed_playlists WHERE playlistId = ?",
				new String[] {String.valueOf(playlistId)});
	}
	
	/**
	 * The ids of the stored playlists that hold the song.
	 */
	public List<Long> getPlaylistsFromSong(long songId) {
		final List<Long> playlistIds = new ArrayList<Long>();
		final Cursor cursor = new DBOpenHelper().getDBConnection().rawQuery(
				"SELECT DISTINCT playlistId FROM playlist_songs WHERE songId = ?", new String[] {String.valueOf(songId)});
		while (cursor.moveToNext()) {
			playlistIds.add(cursor.getLong(0));
		}
		cursor.close();
		return playlistIds;
	}
	
	/*
	 * INSERT / UPDATE / DELETE
	 */
	
	/**
	 * Creates the playlist on the server, then stores it with its songs.
	 * @return the new playlist's id
	 * @throws FaultCode with code 33 when the user already has a playlist of that name
	 */
	public long createNewPlaylist(Context context, String name, List<Song> songs, long userId) throws JSONException, IOException, FaultCode {
		final List<Long> songIds = new ArrayList<Long>();
		for (Song song : songs) {
			songIds.add(song.songId);
		}
		final JSONObject result = new APIRequestHandler<JSONObject>().execute(context, new CreateNewPlaylist(name, songIds));
		final long playlistId = result.getLong("playlistID");
		final long modifiedTimeMillis = result.getLong("playlistModifiedTime") * 1000;
		
		final SQLiteDatabase db = new DBOpenHelper().getDBConnection(context);
		db.execSQL("INSERT OR REPLACE INTO playlists (playlistId, playlistName, playlistAddedTimeMillis, playlistModifiedTimeMillis, coverImageFilename) " +
				"VALUES (?, ?, ?, ?, ?)", new Object[] {playlistId, name, modifiedTimeMillis, modifiedTimeMillis,
						songs.isEmpty() ? "" : songs.get(0).coverArtFilename});
		writePlaylistSongs(db, playlistId, songs, modifiedTimeMillis);
		return playlistId;
	}
	
	/**
	 * Adds the song to the end of the playlist on the server, then to the stored playlist.
	 */
	public void appendSongToPlaylist(Context context, Song song, long playlistId, long userId) throws JSONException, IOException, FaultCode {
		new APIRequestHandler<JSONObject>().execute(context, new AppendSongToPlaylist(playlistId, song.songId));
		
		SQLiteDatabase db = null;
		try {
			db = new DBOpenHelper().getDBConnection(context);
			db.beginTransaction();
			db.execSQL("INSERT INTO playlist_songs (playlistId, songId, sort, playlistSongAddedTimeMillis) " +
					"VALUES (?, ?, (SELECT COUNT(*) FROM playlist_songs WHERE playlistId = ?), ?)",
					new Object[] {playlistId, song.songId, playlistId, System.currentTimeMillis()});
			insertSong(db, song);
			db.execSQL("UPDATE playlists SET numSongs = numSongs + 1 WHERE playlistId = ?", new Object[] {playlistId});
			db.execSQL(UPDATE_NUM_OFFLINE_SONGS_SQL, new Object[] {playlistId, playlistId});
			db.setTransactionSuccessful();
		} finally {
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Stores the songs that the server now holds for the playlist (the caller has replaced them
	 * there), with the modified time the server returned.
	 */
	public void replacePlaylist(Context context, long playlistId, long userId, List<Song> songs, int modifiedTime) {
		writePlaylistSongs(new DBOpenHelper().getDBConnection(context), playlistId, songs, modifiedTime * 1000L);
	}
	
	public void deletePlaylist(Context context, long playlistId, long userId) throws JSONException, IOException, FaultCode {
		new APIRequestHandler<Integer>().execute(context, new DeletePlaylist(playlistId));
		
		SQLiteDatabase db = null;
		try {
			db = new DBOpenHelper().getDBConnection(context);
			db.beginTransaction();
			db.execSQL("DELETE FROM playlists WHERE playlistId = ?", new Object[] {playlistId});
			db.execSQL("DELETE FROM playlist_songs WHERE playlistId = ?", new Object[] {playlistId});
			db.setTransactionSuccessful();
		} finally {
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Stores a playlist the user has just subscribed to on the server. Its songs are fetched when
	 * first used.
	 */
	public void addSubscribedPlaylistToDB(Context context, Playlist playlist) {
		new DBOpenHelper().getDBConnection(context).execSQL(
				"INSERT OR REPLACE INTO subscribed_playlists (playlistId, playlistName, userId, username, " +
				"subscribedPlaylistAddedTimeMillis, subscribedPlaylistModifiedTimeMillis, numSongs, coverImageFilename, userImageFilename) " +
				"VALUES (?, ?, ?, ?, ?, ?, ?, '', '')",
				new Object[] {playlist.getPlaylistId(), playlist.getName(), playlist.getUserId(), playlist.getUsername(),
						System.currentTimeMillis(), playlist.getDateModified(), playlist.getNumSongs()});
	}
	
	public void deleteSubscribedPlaylistFromDB(Context context, long playlistId) {
		SQLiteDatabase db = null;
		try {
			db = new DBOpenHelper().getDBConnection(context);
			db.beginTransaction();
			db.execSQL("DELETE FROM subscribed_playlists WHERE playlistId = ?", new Object[] {playlistId});
			db.execSQL("DELETE FROM playlist_songs WHERE playlistId = ?", new Object[] {playlistId});
			db.setTransactionSuccessful();
		} finally {
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}
	}
	
	/*
	 * HELPERS
	 */
	
	/**
	 * Replaces the stored songs of a playlist, in list order, and marks the playlist (own or
	 * subscribed) up to date as of modifiedTimeMillis.
	 */
	private void writePlaylistSongs(SQLiteDatabase db, long playlistId, List<Song> songs, long modifiedTimeMillis) {
		try {
			db.beginTransaction();
			db.execSQL("DELETE FROM playlist_songs WHERE playlistId = ?", new Object[] {playlistId});
			final long now = System.currentTimeMillis();
			for (int i = 0; i < songs.size(); i++) {
				db.execSQL("INSERT INTO playlist_songs (playlistId, songId, sort, playlistSongAddedTimeMillis) VALUES (?, ?, ?, ?)",
						new Object[] {playlistId, songs.get(i).songId, i, now});
				insertSong(db, songs.get(i));
			}
			db.execSQL("UPDATE playlists SET isOutOfDate = 0, numSongs = ?, playlistModifiedTimeMillis = ? WHERE playlistId = ?",
					new Object[] {songs.size(), modifiedTimeMillis, playlistId});
			db.execSQL("UPDATE subscribed_playlists SET isOutOfDate = 0, numSongs = ?, subscribedPlaylistModifiedTimeMillis = ? WHERE playlistId = ?",
					new Object[] {songs.size(), modifiedTimeMillis, playlistId});
			db.execSQL(UPDATE_NUM_OFFLINE_SONGS_SQL, new Object[] {playlistId, playlistId});
			db.execSQL(UPDATE_NUM_OFFLINE_SUBSCRIBED_SONGS_SQL, new Object[] {playlistId, playlistId});
			db.setTransactionSuccessful();
		} finally {
			if (db.inTransaction()) {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Stores the song, its artist and its album, where they are not stored yet.
	 */
	private static void insertSong(SQLiteDatabase db, Song song) {
		db.execSQL(INSERT_SONGS_SQL, new Object[] {song.songId, song.songName, song.artistId, song.albumId,
				song.isLowBitrateAvailable ? 1 : 0, song.flags});
		db.execSQL(INSERT_ARTISTS_SQL, new Object[] {song.artistId, song.artistName});
		db.execSQL(INSERT_ALBUMS_SQL, new Object[] {song.albumId, song.artistId, song.albumName, song.coverArtFilename});
	}
	
	/**
	 * "?, ?, ?" for 3; empty for 0.
	 */
	private static String placeholders(int count) {
		return TextUtils.join(", ", Collections.nCopies(count, "?"));
	}
	
	private static boolean exists(SQLiteDatabase db, String sql, String[] args) {
		final Cursor cursor = db.rawQuery(sql, args);
		final boolean exists = cursor.moveToFirst();
		cursor.close();
		return exists;
	}
	
	/*
	 * STATEMENTS
	 */
	/**
	 * A stored playlist stays up to date only while its modified time is unchanged. The offline
	 * count is taken from the stored songs.
	 */
	private static final String INSERT_PLAYLIST_SQL =
		"INSERT OR REPLACE INTO playlists (playlistId, playlistName, playlistAddedTimeMillis, playlistModifiedTimeMillis, " +
			"isOutOfDate, coverImageFilename, numSongs, numOfflineSongs) VALUES (?, ?, ?, ?, " +
			"NOT EXISTS (SELECT 1 FROM playlists WHERE playlistId = ? AND playlistModifiedTimeMillis = ? AND isOutOfDate = 0), ?, ?, " +
			"(SELECT COUNT(*) FROM playlist_songs ps JOIN offline_songs cs ON cs.songId = ps.songId WHERE ps.playlistId = ? AND cs.isDownloaded = 1))";
	private static final String INSERT_SUBSCRIBED_PLAYLIST_SQL =
		"INSERT OR REPLACE INTO subscribed_playlists (playlistId, playlistName, userId, username, " +
			"subscribedPlaylistAddedTimeMillis, subscribedPlaylistModifiedTimeMillis, isOutOfDate, numSongs, numOfflineSongs, " +
			"coverImageFilename, userImageFilename) VALUES (?, ?, ?, ?, ?, ?, " +
			"NOT EXISTS (SELECT 1 FROM subscribed_playlists WHERE playlistId = ? AND subscribedPlaylistModifiedTimeMillis = ? AND isOutOfDate = 0), ?, " +
			"(SELECT COUNT(*) FROM playlist_songs ps JOIN offline_songs cs ON cs.songId = ps.songId WHERE ps.playlistId = ? AND cs.isDownloaded = 1), ?, '')";
	private static final String UPDATE_NUM_OFFLINE_SONGS_SQL =
		"UPDATE playlists SET numOfflineSongs = (SELECT COUNT(*) FROM playlist_songs ps JOIN offline_songs cs ON cs.songId = ps.songId " +
			"WHERE ps.playlistId = ? AND cs.isDownloaded = 1) WHERE playlistId = ?";
	private static final String UPDATE_NUM_OFFLINE_SUBSCRIBED_SONGS_SQL =
		"UPDATE subscribed_playlists SET numOfflineSongs = (SELECT COUNT(*) FROM playlist_songs ps JOIN offline_songs cs ON cs.songId = ps.songId " +
			"WHERE ps.playlistId = ? AND cs.isDownloaded = 1) WHERE playlistId = ?";
	/**
	 * Songs of playlists that are neither the user's nor subscribed to any more.
	 */
	private static final String DELETE_ORPHANED_PLAYLIST_SONGS_SQL =
		"DELETE FROM playlist_songs WHERE playlistId NOT IN (SELECT playlistId FROM playlists) " +
			"AND playlistId NOT IN (SELECT playlistId FROM subscribed_playlists)";
	private static final String INSERT_SONGS_SQL =
		"INSERT OR IGNORE INTO songs (songId, songName, artistId, albumId, isLowBitrateAvailable, flags) VALUES " +
			"(?, ?, ?, ?, ?, ?)";
	private static final String INSERT_ALBUMS_SQL =
		"INSERT OR IGNORE INTO albums (albumId, artistId, albumName, coverArtFilename) VALUES " +
			"(?, ?, ?, ?)";
	private static final String INSERT_ARTISTS_SQL = 
		"INSERT OR IGNORE INTO artists (artistId, artistName) VALUES " +
			"(?, ?)";
}
