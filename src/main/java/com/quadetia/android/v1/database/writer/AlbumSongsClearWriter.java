/*
 * Deletes every songs row that belongs to one album, inside a single SQLite transaction, and
 * reports only the songs table as changed. The albums, artists, offline and playlist tables are
 * not touched here. The Factory holds the album id, and build() passes it to a new writer.
 */
package com.quadetia.android.v1.database.writer;

import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.scheduler.Task;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;

import java.util.logging.Logger;

public class AlbumSongsClearWriter extends Task<Long, DBWriteResult> {
	
	private static final Logger logger = Logger.getLogger(AlbumSongsClearWriter.class.getName());
	
	private AlbumSongsClearWriter(final long albumId) {
		super(albumId);
	}

	@Override
	public DBWriteResult doWork(final Long albumId) {
		SQLiteDatabase db = null;
		final DBWriteResult result = new DBWriteResult();
		try {
			db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
			db.beginTransaction();
			
			// An album id with no matching songs deletes nothing, but the songs table is still
			// marked as changed.
			db.execSQL("DELETE FROM songs WHERE albumId = " + albumId);
			
			db.setTransactionSuccessful();
			
			result.markTableChanged(DBWriteResult.Tables.SONGS);
		}
		finally {
			if (db != null) {
				if (db.inTransaction()) {
					db.endTransaction();
				}
			}
		}
		
		// Logged only after the transaction has ended normally; an exception skips this line.
		logger.fine(this.getClass().getSimpleName()+": Cleared songs entries for albumId ["+albumId+"]");
		
		return result;
	}
	
	public static class Factory implements TaskFactory {
		
		private final long albumId;
		
		public Factory(final long albumId) {
			this.albumId = albumId;
		}

		@Override
		public AlbumSongsClearWriter build() {
			return new AlbumSongsClearWriter(albumId);
		}
	}
}
