/*
 * Replaces nothing and inserts listen-again rows from a queued list in one SQLite transaction. The
 * Factory collects a song id, a score and a sort index per row, and build() hands the list to a
 * new task. doWork binds each row to one precompiled statement, commits, and reports LISTEN_AGAIN
 * as changed.
 */
package com.quadetia.android.v1.database.writer;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.scheduler.CallbackTask;
import com.quadetia.android.lib.util.scheduler.CallbackTaskFactory;
import com.quadetia.android.v1.ApplicationState;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ListenAgainSyncWriter extends CallbackTask<List<ContentValues>,DBWriteResult> {
	private static final Logger logger = Logger.getLogger(ListenAgainSyncWriter.class.getName());
	/**
	 * The sort index is written into _id, so a row whose index already exists is skipped by OR
	 * IGNORE rather than overwritten.
	 */
	private final static String INSERT_LISTENAGAIN_SQL = "INSERT OR IGNORE INTO listen_again (_id, songId, score) VALUES (?, ?, ?)";

	/**
	 * Compiled once at class load and reused by every task, which is why each row clears its
	 * bindings first.
	 */
	private final static SQLiteStatement listenAgainStatement;

	static {
		final SQLiteDatabase db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
		listenAgainStatement = db.compileStatement(INSERT_LISTENAGAIN_SQL);
	}

	private ListenAgainSyncWriter(final List<ContentValues> input) {
		super(input);
	}

	@Override
	public DBWriteResult doWork(final List<ContentValues> model) throws Exception {
		SQLiteDatabase db = null;
		DBWriteResult workResult = new DBWriteResult();

		// A null list fails at once with a NullPointerException, and no transaction is opened.
		if (model != null) {
			try {
				db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());
				db.beginTransaction();

				for (ContentValues entry : model) {
					listenAgainStatement.clearBindings();

					// Read as an Integer to match how setValues stores it, then widened to long
					// for binding.
					listenAgainStatement.bindLong(1, entry.getAsInteger("sortIndex"));
					listenAgainStatement.bindLong(2, entry.getAsLong("songId"));
					listenAgainStatement.bindLong(3, entry.getAsLong("score"));

					listenAgainStatement.execute();
				}
				db.setTransactionSuccessful();
				// Reported even for an empty list, which commits an empty transaction.
				workResult.markTableChanged(DBWriteResult.Tables.LISTEN_AGAIN);
				logger.fine("ListenAgainSyncWriter completed successfully with [" + model.size() + "] entries.");
			} catch (Exception e) {
				logger.log(Level.SEVERE, "ListenAgainSyncWriter: Encountered an exception of type [" + e.getClass().getSimpleName() + "], with message [" + e.getMessage()
						+ "] while executing SQLiteStatements; aborting, stack trace follows.", e);
				throw e;
			} finally {
				// Without setTransactionSuccessful this rolls every inserted row back, so a
				// failing row discards the whole batch.
				if (db != null && db.inTransaction()) {
					db.endTransaction();
				}
			}
		} else {
			throw new NullPointerException("ListenAgainSyncWriter was not provided any content values.");
		}
		return workResult;
	}

	public static class Factory extends CallbackTaskFactory {
		private final ArrayList<ContentValues> statements = new ArrayList<ContentValues>();

		/**
		 * Appends one row per call; rows are written in call order.
		 */
		public void insert(final long songId, final long score, final int sortIndex) {
			setValues(songId, score, sortIndex);
		}

		private void setValues(final long songId, final long score, final int sortIndex) {
			final ContentValues values = new ContentValues();

			values.put("songId", songId);
			values.put("score", score);
			values.put("sortIndex", sortIndex);

			statements.add(values);
		}

		@Override
		public synchronized ListenAgainSyncWriter build() {
			ListenAgainSyncWriter newTask = new ListenAgainSyncWriter(statements);
			setTaskCallbacks(newTask);

			return newTask;
		}
	}
}
