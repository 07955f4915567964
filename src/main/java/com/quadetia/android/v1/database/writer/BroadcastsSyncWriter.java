/*
 * Batch-inserts broadcast rows, collected through a Factory, into the broadcasts table using one
 * precompiled INSERT OR IGNORE statement. Callers call insert once per broadcast, which packs the
 * eleven values into a ContentValues and appends it to the factory's list. build() then creates
 * the writer over that list and passes it to setTaskCallbacks. doWork binds and executes the
 * shared statement for each entry inside one transaction, so either all rows are written or, on an
 * exception, none are; the exception is logged and rethrown.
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

public class BroadcastsSyncWriter extends CallbackTask<List<ContentValues>, DBWriteResult> {
    private static final Logger logger = Logger.getLogger(BroadcastsSyncWriter.class.getName());

    /**
     * INSERT OR IGNORE makes SQLite skip a row that breaks a uniqueness or other constraint
     * instead of failing the batch. _id is given as NULL, and the eleven placeholders follow the
     * column order, which the bind indexes in doWork must match.
     */
    private static final String INSERT_BROADCASTS_SQL =
            "INSERT OR IGNORE INTO broadcasts ("
                    + "_id"
                    + ", broadcastId"
                    + ", broadcastName"
                    + ", userId"
                    + ", playCount"
                    + ", listenerCount"
                    + ", followerCount"
                    + ", songId"
                    + ", broadcastCoverImageFilename"
                    + ", userName"
                    + ", userImageFilename"
                    + ", genre"
                    + ") VALUES (NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    // Compiled once and reused by every writer instance.
    private static final SQLiteStatement broadcastsStatement;
    static {
        // Runs once, at class initialisation; the statement is tied to the connection obtained
        // here and is not re-fetched by doWork.
        broadcastsStatement = new DBOpenHelper()
                .getDBConnection(ApplicationState.getInstance())
                .compileStatement(INSERT_BROADCASTS_SQL);
    }

    public static class Factory extends CallbackTaskFactory {
        /**
         * Grows with each insert call and is handed to the writer by build() as this same list
         * object.
         */
        private final ArrayList<ContentValues> statements = new ArrayList<ContentValues>();

        /**
         * Does no validation, so null strings are accepted here and only fail later, when doWork
         * binds them with bindString.
         */
        public void insert(final String broadcastId, final String broadcastName, final long userId,
                           final long playCount, final long listenerCount, final long followerCount,
                           final long songId, final String broadcastCoverImageFilename,
                           final String userName, final String userImageFilename,
                           final String genre) {
            this.setValues(broadcastId, broadcastName, userId, playCount, listenerCount, followerCount,
                    songId, broadcastCoverImageFilename, userName, userImageFilename, genre);
        }

        private void setValues(final String broadcastId, final String broadcastName, final long userId,
                               final long playCount, final long listenerCount, final long followerCount,
                               final long songId, final String broadcastCoverImageFilename,
                               final String userName, final String userImageFilename,
                               final String genre) {
            final ContentValues cv = new ContentValues();

            cv.put("broadcastId", broadcastId);
            cv.put("broadcastName", broadcastName);
            cv.put("userId", userId);
            cv.put("playCount", playCount);
            cv.put("listenerCount", listenerCount);
            cv.put("followerCount", followerCount);
            cv.put("songId", songId);
            cv.put("broadcastCoverImageFilename", broadcastCoverImageFilename);
            cv.put("userName", userName);
            cv.put("userImageFilename", userImageFilename);
            cv.put("genre", genre);

            statements.add(cv);
        }

        @Override
        public synchronized BroadcastsSyncWriter build() {
            final BroadcastsSyncWriter task = new BroadcastsSyncWriter(statements);

            this.setTaskCallbacks(task);

            return task;
        }
    }

    private BroadcastsSyncWriter(final List<ContentValues> statements) {
        super(statements);
    }

    @Override
    public DBWriteResult doWork(List<ContentValues> statements) throws Exception {
        // A null list is rejected before any connection or transaction is opened.
        if (statements == null) {
            throw new NullPointerException(getClass().getSimpleName() + " was not provided any content values.");
        }

        SQLiteDatabase db = null;
        DBWriteResult result = new DBWriteResult();

        try {
            db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());

            db.beginTransaction();

            for (ContentValues values : statements) {
                // Clears the previous entry's values before rebinding, because the static
                // statement is reused for every row and by every writer.
                broadcastsStatement.clearBindings();

                broadcastsStatement.bindString(1, values.getAsString("broadcastId"));
                broadcastsStatement.bindString(2, values.getAsString("broadcastName"));
                // getAsLong returns a boxed Long, so an entry missing one of these keys throws on
                // unboxing and aborts the batch.
                broadcastsStatement.bindLong(3, values.getAsLong("userId"));
                broadcastsStatement.bindLong(4, values.getAsLong("playCount"));
                broadcastsStatement.bindLong(5, values.getAsLong("listenerCount"));
                broadcastsStatement.bindLong(6, values.getAsLong("followerCount"));
                broadcastsStatement.bindLong(7, values.getAsLong("songId"));
                broadcastsStatement.bindString(8, values.getAsString("broadcastCoverImageFilename"));
                broadcastsStatement.bindString(9, values.getAsString("userName"));
                broadcastsStatement.bindString(10, values.getAsString("userImageFilename"));
                broadcastsStatement.bindString(11, values.getAsString("genre"));

                broadcastsStatement.execute();
            }

            db.setTransactionSuccessful();

            result.markTableChanged(DBWriteResult.Tables.BROADCASTS);

            // The count covers entries attempted, including any the OR IGNORE clause skipped.
            logger.fine(getClass().getSimpleName() + ": completed successfully with [" + statements.size() + "] entries.");
        } catch (Exception e) {
            logger.log(Level.SEVERE, getClass().getSimpleName() + ": Encountered an exception of type ["
                    + e.getClass().getSimpleName() + "], with message [" + e.getMessage() + "] while executing"
                    + " SQLiteStatements; aborting, stack trace follows.", e);
            // Rethrown after logging so the caller sees the failure. The finally block then ends
            // the transaction without success and rolls back rows already inserted: with three
            // entries and a failure on the second, the first is undone too.
            throw e;
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }

        return result;
    }
}
