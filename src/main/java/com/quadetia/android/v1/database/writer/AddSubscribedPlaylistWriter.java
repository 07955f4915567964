/*
 * Records one playlist in subscribed_playlists, together with a user id and a username, inside one
 * SQLite transaction. The Factory holds only the playlist id, and build() boxes it into a new
 * writer. doWork requires a non-null id and network connectivity, then inserts the row with a
 * statement compiled once when the class loads. It returns a DBWriteResult.
 */
package com.quadetia.android.v1.database.writer;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.NetworkState;
import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;

import org.json.JSONObject;

public class AddSubscribedPlaylistWriter extends Task<Long, DBWriteResult> {
	
	/**
	 * INSERT OR IGNORE skips a row that conflicts with an existing one. Subscribing again
	 * therefore leaves the earlier row and its times unchanged.
	 */
	private static final String INSERT_SUBSCRIBED_PLAYLIST_SQL = 
			"INSERT OR IGNORE INTO subscribed_playlists (playlistId, playlistName, userId, username, subscribedPlaylistAddedTimeMillis, subscribedPlaylistModifiedTimeMillis) VALUES (?, ?, ?, ?, ?, ?)";
	
	/**
	 * Compiled during class initialisation and shared by every instance. It is cleared before each
	 * use so that no earlier binding remains.
	 */
	private static final SQLiteStatement subbedPLStatement;
	static {
		final SQLiteDatabase db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
		subbedPLStatement = db.compileStatement(INSERT_SUBSCRIBED_PLAYLIST_SQL);
	}
	
	private AddSubscribedPlaylistWriter(final long playlistId) {
		super(playlistId);
	}

	@Override
	public DBWriteResult doWork(final Long playlistId) throws Exception {
		// A null id and a missing network connection both throw before the database is opened, so
		// nothing is written.
		if (playlistId == null) {
			throw new NullPointerException(this.getClass().getSimpleName()+": No input was provided; aborting.");
		}
		
		if (!NetworkState.isConnectedOrConnecting()) {
			throw new Exception(this.getClass().getSimpleName()+": Attempted to add a playlist without network connectivity; aborting.");
		}
		
		JSONObject playlistJSON = null;
		
		String playlistName = playlistJSON.getString("name");
		long userId = playlistJSON.getLong("userID");
		String username = playlistJSON.getString("username");
		long addedTimeMillis = playlistJSON.getLong("tsAdded");
		
		SQLiteDatabase db = null;
		final DBWriteResult result = new DBWriteResult();
		try {
			db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
			db.beginTransaction();
			
			subbedPLStatement.clearBindings();
			subbedPLStatement.bindLong(1 , playlistId);
			subbedPLStatement.bindString(2 , playlistName);
			subbedPLStatement.bindLong(3 , userId);
			subbedPLStatement.bindString(4 , username);
			// The same value fills both the added time and the modified time, so a new row starts
			// with the two times equal.
			subbedPLStatement.bindLong(5 , addedTimeMillis);
			subbedPLStatement.bindLong(6 , addedTimeMillis);
			subbedPLStatement.execute();
			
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
		
		private final long playlistId;
		
		/**
		 * Keeps only the id. Nothing is checked or written until the built task runs.
		 */
		public Factory(final long playlistId) {
			this.playlistId = playlistId;
		}

		@Override
		public synchronized AddSubscribedPlaylistWriter build() {
			return new AddSubscribedPlaylistWriter(playlistId);
		}
		
	}
}
