/*
 * Factory.build returns a writer that takes no input. Its doWork opens a connection, begins a
 * transaction and marks it successful with no statement in between. It then returns a
 * DBWriteResult naming the playlists, subscribed_playlists and playlist_songs tables.
 */
package com.quadetia.android.v1.database.writer;

import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;

import java.util.logging.Logger;

/**
 * <p>
 * Currently deletes nothing; it only runs an empty transaction and
 * marks the playlist tables as changed.
 * </p>
 */
@Deprecated
public class AnonSongsClearWriter extends Task<Void, DBWriteResult> {
	
	private static final Logger logger = Logger.getLogger(AnonSongsClearWriter.class.getName());
	
	private AnonSongsClearWriter() {
		// The input type is Void, so null is the only value it can hold, and doWork never reads
		// it.
		super(null);
	}

	@Override
	public DBWriteResult doWork(final Void input) {
		SQLiteDatabase db = null;
		final DBWriteResult result = new DBWriteResult();
		try {
			db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
			db.beginTransaction();
			
			// Because success is marked directly after beginTransaction, the endTransaction in the
			// finally block commits an empty transaction.
			db.setTransactionSuccessful();
			
			result.markTableChanged(DBWriteResult.Tables.PLAYLISTS, DBWriteResult.Tables.SUBSCRIBED_PLAYLISTS,
					DBWriteResult.Tables.PLAYLIST_SONGS);
		}
		finally {
			if (db != null) {
				if (db.inTransaction()) {
					db.endTransaction();
				}
			}
		}
		
		logger.fine(this.getClass().getSimpleName()+": Cleaned up the tables!");
		
		return result;
	}
	
	public static class Factory implements TaskFactory {
		
		/**
		 * The factory holds no state, so every writer it builds behaves the same.
		 */
		public Factory() {}

		@Override
		public AnonSongsClearWriter build() {
			return new AnonSongsClearWriter();
		}
	}
}
