/*
 * Writes a batch of top-artist entries into the local database as a callback task. Callers add
 * entries through Factory.insert, which trims the name and stores each entry as ContentValues.
 * build hands the factory's list to a new writer and attaches the task callbacks. doWork binds
 * each entry into two prepared inserts that every instance shares, one into top_artists and one
 * into artists, all inside one transaction. It then marks both tables changed, or it logs and
 * rethrows.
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
 * Writer that inserts top artist rows into the top_artists table and their names into the
 * artists table, all within a single transaction.
 */
public class TopArtistsSyncWriter extends CallbackTask<List<ContentValues>, DBWriteResult> {

    private static final Logger logger = Logger.getLogger(TopArtistsSyncWriter.class.getName());
    /**
     * OR IGNORE makes SQLite skip a row that breaks a uniqueness constraint instead of failing the
     * whole batch.
     */
    private static final String INSERT_TOPARTISTS_SQL = "INSERT OR IGNORE INTO top_artists (_id, artistId, playCount) VALUES (NULL, ?, ?)";
    private static final String INSERT_ARTISTS_SQL = "INSERT OR IGNORE INTO artists (artistId, artistName) VALUES (?, ?)";
    /**
     * Compiled once when the class loads and shared by every writer, which is why each use clears
     * the earlier bindings first.
     */
    private static final SQLiteStatement topartistsStatement;
    private static final SQLiteStatement artistsStatement;

    static {

        // Runs once, on first use of the class; an exception here becomes a class initialization
        // error, and the class can't be used after that.
        final DBOpenHelper dbHelper = new DBOpenHelper();
        final SQLiteDatabase database = dbHelper.getDBConnection(ApplicationState.getInstance());
        topartistsStatement = database.compileStatement(INSERT_TOPARTISTS_SQL);
        artistsStatement = database.compileStatement(INSERT_ARTISTS_SQL);
    }

    private TopArtistsSyncWriter(final List<ContentValues> songs) {
        super(songs);
    }

    @Override
    public DBWriteResult doWork(final List<ContentValues> songs) throws Exception {
        
        SQLiteDatabase database = null;
        DBWriteResult dbWriteResult = new DBWriteResult();

        // A null list throws before any transaction starts; an empty list commits an empty
        // transaction and still marks both tables changed.
        if (songs == null) {
            throw new NullPointerException(
                    "TopArtistsSyncWriter was not provided any content values.");
        }
        try {

            final DBOpenHelper dbHelper = new DBOpenHelper();
            database = dbHelper.getDBConnection(ApplicationState.getInstance());
            database.beginTransaction();

            for (final ContentValues value : songs) {
                // getAsLong returns a boxed Long that is unboxed into bindLong, so an entry
                // without artistId or playCount throws and the whole batch rolls back.
                topartistsStatement.clearBindings();
                topartistsStatement.bindLong(1, value.getAsLong("artistId"));
                topartistsStatement.bindLong(2, value.getAsLong("playCount"));
                topartistsStatement.execute();

                artistsStatement.clearBindings();
                // The same artistId goes into both tables, so each top_artists row has a matching
                // artists row unless an artists row for that id already exists and is ignored.
                artistsStatement.bindLong(1, value.getAsLong("artistId"));
                artistsStatement.bindString(2, value.getAsString("artistName"));
                artistsStatement.execute();
            }
            database.setTransactionSuccessful();
            dbWriteResult.markTableChanged(DBWriteResult.Tables.TOP_ARTISTS, DBWriteResult.Tables.ARTISTS);
            logger.fine("TopArtistsSyncWriter completed successfully with [" + songs.size()
                    + "] entries.");
        } catch (final Exception e) {
            logger
                    .log(
                            Level.SEVERE,
                            "TopArtistsSyncWriter: Encountered an exception of type ["
                                    + e.getClass().getSimpleName() + "], with message ["
                                    + e.getMessage()
                                    + "] while executing SQLiteStatements; aborting, stack trace follows.",
                            e);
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
         * Entries are kept in insert order, and build passes this same list object rather than a
         * copy made here.
         */
        private final ArrayList<ContentValues> statements = new ArrayList<ContentValues>();

        public void insert(final long artistId, final String artistName, final long playCount) {
            setValues(artistId, artistName, playCount);
        }

        private void setValues(final long artistId, final String artistName, final long playCount) {
            final ContentValues value = new ContentValues();
            value.put("artistId", artistId);
            // A null artistName throws NullPointerException here, before anything reaches the
            // writer.
            value.put("artistName", artistName.trim());
            value.put("playCount", playCount);
            statements.add(value);
        }

        @Override
        public synchronized TopArtistsSyncWriter build() {
            final TopArtistsSyncWriter writer = new TopArtistsSyncWriter(statements);
            setTaskCallbacks(writer);
            return writer;
        }
    }

}
