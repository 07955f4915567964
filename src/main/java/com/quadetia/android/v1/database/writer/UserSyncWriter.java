/*
 * Writes user records into the local users table as a callback task. Callers queue users through
 * Factory.insert, which stores the id, name, follower count and two image filenames as
 * ContentValues. build gives the collected list to a new writer and attaches the task callbacks.
 * doWork binds each entry into one prepared insert that all instances share and runs them in a
 * single transaction. It then marks USERS changed, or it logs and rethrows so the transaction
 * rolls back.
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

/**
 * Writer that inserts the user information into the user table within a single transaction.
 */
public class UserSyncWriter extends CallbackTask<List<ContentValues>, DBWriteResult> {

    private static final Logger logger = Logger.getLogger(UserSyncWriter.class.getName());
    /**
     * OR IGNORE lets SQLite skip a user row that collides with a uniqueness constraint instead of
     * aborting the batch.
     */
    private static final String INSERT_USER_SQL = "INSERT OR IGNORE INTO users (_id, userId, userName, followerCount, userProfileImageFilename, userCoverImageFilename) VALUES (NULL, ?, ?, ?, ?, ?)";
    /**
     * Shared by every writer; each entry clears the earlier bindings before binding its own
     * values.
     */
    private static final SQLiteStatement userStatement;
    
    static {
    	// Runs once, when the class is first used; an exception here becomes a class
    	// initialization error, and the class can't be used after that.
    	DBOpenHelper dbHelper = new DBOpenHelper();
    	SQLiteDatabase database = dbHelper.getDBConnection(ApplicationState.getInstance());
    	userStatement = database.compileStatement(INSERT_USER_SQL);
    }

    private UserSyncWriter(final List<ContentValues> songs) {
        super(songs);
    }

    @Override
    public DBWriteResult doWork(List<ContentValues> songs) throws Exception {
        SQLiteDatabase database = null;
        DBWriteResult dbWriteResult = new DBWriteResult();

        // A null list fails before the database is touched; an empty list commits an empty
        // transaction and still marks USERS changed.
        if (songs == null) {
            throw new NullPointerException(getClass().getSimpleName()
                    + " was not provided any content values.");
        }
        try {
            DBOpenHelper dbHelper = new DBOpenHelper();
            database = dbHelper.getDBConnection(ApplicationState.getInstance());
            database.beginTransaction();
            for (final ContentValues value : songs) {

                userStatement.clearBindings();
                // Bind positions 1 to 5 follow the column order in INSERT_USER_SQL; the _id column
                // is given as NULL in the SQL itself.
                userStatement.bindLong(1, value.getAsLong("userId"));
                userStatement.bindString(2, value.getAsString("userName"));
                userStatement.bindLong(3, value.getAsLong("followerCount"));
                // bindString rejects null with IllegalArgumentException, so a user without a
                // profile or cover filename makes the whole batch fail and roll back.
                userStatement.bindString(4, value.getAsString("userProfileImageFilename"));
                userStatement.bindString(5, value.getAsString("userCoverImageFilename"));
                userStatement.execute();
            }
            database.setTransactionSuccessful();
            dbWriteResult.markTableChanged(DBWriteResult.Tables.USERS);
            logger.fine(getClass().getSimpleName() + ": completed successfully with ["
                    + songs.size() + "] entries.");
        } catch (final Exception e) {
            logger.log(Level.SEVERE, getClass().getSimpleName()
                    + ": Encountered an exception of type [" + e.getClass().getSimpleName()
                    + "], with message [" + e.getMessage()
                    + "] while executing SQLiteStatements; aborting, stack trace follows.", e);
            // Rethrowing after logging lets the finally block roll back and still passes the
            // original exception to the caller.
            throw e;
        } finally {
            if ((database != null) && database.inTransaction()) {
                database.endTransaction();
            }
        }

        return dbWriteResult;
    }

    public static class Factory extends CallbackTaskFactory {
        /**
         * Holds entries in insert order, and build passes this same list object rather than a copy
         * made here.
         */
        private final ArrayList<ContentValues> statements = new ArrayList<ContentValues>();

        public void insert(final long userId, final String userName, final long followerCount,
                final String profileImageFilename, final String coverImageFilename) {
            setValues(userId, userName, followerCount, profileImageFilename, coverImageFilename);
        }

        private void setValues(final long userId, final String userName, final long followerCount,
                final String profileImageFilename, final String coverImageFilename) {
            final ContentValues value = new ContentValues();
            value.put("userId", userId);
            value.put("userName", userName);
            value.put("followerCount", followerCount);
            value.put("userProfileImageFilename", profileImageFilename);
            value.put("userCoverImageFilename", coverImageFilename);
            statements.add(value);
        }

        @Override
        public synchronized UserSyncWriter build() {
            UserSyncWriter writer = new UserSyncWriter(statements);
            setTaskCallbacks(writer);
            return writer;
        }
    }
}
