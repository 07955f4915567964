/*
 * Empties the playlists, subscribed_playlists and playlist_songs tables in a single transaction
 * and returns a result marking all three as changed. The Factory builds the task, which takes no
 * input.
 */
package com.quadetia.android.v1.database.writer;

import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;

import java.util.logging.Logger;

/**
 * Clears the playlists, subscribed_playlists, and playlist_songs tables.
 * 
 */
public class PlaylistsClearWriter extends Task<Void, DBWriteResult> {
	private final static Logger logger = Logger.getLogger(PlaylistsClearWriter.class.getName());

	/**
	 * The task needs no input, so null is passed.
	 */
	private PlaylistsClearWriter() {
		super(null);
	}

	@Override
	public DBWriteResult doWork(final Void input) {
		SQLiteDatabase db = null;
		final DBWriteResult result = new DBWriteResult();

		try {
			db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
			db.beginTransaction();

			// All three deletes share the transaction, so either all three tables are emptied or,
			// on any exception, none are.
			db.execSQL("DELETE FROM playlists");
			db.execSQL("DELETE FROM subscribed_playlists");
			db.execSQL("DELETE FROM playlist_songs");

			db.setTransactionSuccessful();
			// Marked only after all three deletes succeed; on failure, the exception propagates
			// and no result is returned.
			result.markTableChanged(DBWriteResult.Tables.PLAYLISTS, DBWriteResult.Tables.SUBSCRIBED_PLAYLISTS,
					DBWriteResult.Tables.PLAYLIST_SONGS);
		} finally {
			// Ending without the success mark rolls back any deletes that had already run.
			if (db != null && db.inTransaction()) {
				db.endTransaction();
			}
		}

		logger.fine("PlaylistsClearWriter: Cleared playlists, subscribed_playlists, and playlist_songs tables.");
		return result;
	}

	/**
	 * TaskFactory used to build PlaylistsClearWriter task.
	 * 
	 */
	public static class Factory implements TaskFactory {
		@Override
		public PlaylistsClearWriter build() {
			return new PlaylistsClearWriter();
		}
	}
}
