package com.quadetia.android.v1.database.writer;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.CreateNewPlaylist;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.util.NetworkState;
import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * <p>
 * Writes one playlist to the playlists table, and its songs in order
 * to playlist_songs, given its name and its songs as a list of
 * {@link Song} objects.
 * </p>
 *
 */
@Deprecated
public class AddPlaylistWriter extends Task<List<Song>, DBWriteResult> {
	
	/**
	 * coverImageFilename takes no NULL: the new playlist is stored with no cover, as a sync stores
	 * one that the server sends no picture for.
	 */
	private static final String INSERT_PLAYLIST_SQL = 
			"INSERT OR IGNORE INTO playlists (playlistId, playlistName, playlistAddedTimeMillis, playlistModifiedTimeMillis, coverImageFilename, numSongs) VALUES (?, ?, ?, ?, '', ?)";
	
	private static final SQLiteStatement playlistStatement;
	static {
		final SQLiteDatabase db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
		playlistStatement = db.compileStatement(INSERT_PLAYLIST_SQL);
	}
	
	/**
	 * Kept apart from the Task input and bound untrimmed. A null name makes bindString throw
	 * inside the transaction.
	 */
	private final String playlistName;

	private AddPlaylistWriter(final String playlistName, final List<Song> songs) {
		super(songs);
		this.playlistName = playlistName;
	}

	@Override
	public DBWriteResult doWork(final List<Song> songs) throws Exception {
		// An empty list is rejected just like a null one, with a NullPointerException in both
		// cases.
		if (songs == null || songs.isEmpty()) {
			throw new NullPointerException(this.getClass().getSimpleName()+": No input was provided; aborting.");
		}
		
		// Throws before any transaction begins if there is no connectivity.
		if (!NetworkState.isConnectedOrConnecting()) {
			throw new Exception(this.getClass().getSimpleName()+": Attempted to add a playlist without network connectivity; aborting.");
		}
		
		final List<Long> songIdArray = new ArrayList<Long>();
		for (Song song : songs) {
			songIdArray.add(song.songId);
		}
		
		JSONObject response = new APIRequestHandler<JSONObject>().execute(ApplicationState.getInstance(),
				new CreateNewPlaylist(playlistName, songIdArray));
		final long playlistId = response.getLong("playlistID");
		// The server sends the time in seconds.
		final long modifiedTimeMillis = response.getLong("playlistModifiedTime") * 1000;
		
		SQLiteDatabase db = null;
		final DBWriteResult result = new DBWriteResult();
		try {
			db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
			db.beginTransaction();
			
			playlistStatement.clearBindings();
			playlistStatement.bindLong(1 , playlistId);
			playlistStatement.bindString(2 , playlistName);
			// Added time and modified time get the same value, so a newly stored playlist starts
			// with them equal.
			playlistStatement.bindLong(3 , modifiedTimeMillis);
			playlistStatement.bindLong(4 , modifiedTimeMillis);
			playlistStatement.bindLong(5 , songs.size());
			playlistStatement.execute();
			
			// Each song's playlist row (at the playlist's end), song, artist and album, in this
			// transaction.
			for (Song song : songs) {
				new AddPlaylistSongWriter.Factory(playlistId, song).build().call();
			}
			
			db.setTransactionSuccessful();
			
			result.markTableChanged(DBWriteResult.Tables.PLAYLISTS, DBWriteResult.Tables.PLAYLIST_SONGS);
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
	
	public static class Factory implements TaskFactory {
		
		private final String playlistName;
		private final List<Song> songs;
		
		/**
		 * Keeps the caller's list reference. Changes made to it before the task runs are what the
		 * writer sees.
		 */
		public Factory(final String playlistName, final List<Song> songs) {
			this.playlistName = playlistName;
			this.songs = songs;
		}

		@Override
		public synchronized AddPlaylistWriter build() {
			return new AddPlaylistWriter(playlistName, songs);
		}
		
	}
}
