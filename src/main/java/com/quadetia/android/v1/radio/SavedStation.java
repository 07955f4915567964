package com.quadetia.android.v1.radio;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.quadetia.android.lib.api.LoggedInUser;
import com.quadetia.android.lib.database.DBOpenHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Radio station class for a station stored in the local database.
 */
public class SavedStation extends Station {

    private static final Logger logger = Logger.getLogger(SavedStation.class.getName());
    /**
     * Shared by all instances and created on first use. SimpleDateFormat is not thread-safe, so
     * every use holds the SavedStation class lock.
     */
    private static DateFormat dateFormat;

    // See java.text.SimpleDateFormat javadoc
    public static final String DATE_FORMAT = "MM/dd/yyyy";

    public static final String STATION_ID_COL = "stationId";
    public static final String STATION_NAME_COL = "stationName";
    public static final String DATE_CREATED_COL = "stationAddedTimeMillis";

    /**
     * OR IGNORE skips a row that breaks a table constraint instead of failing the statement, so
     * the surrounding transaction goes on.
     */
    private static final String INSERT_SEEDS_SQL =
            "INSERT OR IGNORE INTO seed_artists (artistId, stationId) VALUES (?, ?)";

    private static final String SELECT_SEEDS_SQL =
            "SELECT artistId FROM seed_artists WHERE stationId = ?";

    private static final String SELECT_STATION_SQL =
            "SELECT stationName, stationAddedTimeMillis FROM user_stations WHERE stationId = ?";

    public final long stationId;
    public final String stationName;
    public final long dateCreated;

    /**
     * Loads a station from the database.
     *
     * @param db the database
     * @param stationId the station ID
     * @throws SQLiteException if reading from the db fails
     */
    public SavedStation(SQLiteDatabase db, long stationId) throws SQLiteException {
        this.stationId = stationId;
        // The ID is bound as a string because rawQuery only takes String arguments.
        Cursor c = db.rawQuery(SELECT_STATION_SQL, new String[] { Long.toString(stationId) });
        // Only the first row is used. A missing station closes the cursor and then throws
        // SQLiteDoneException.
        if (c.moveToFirst()) {
            stationName = c.getString(0);
            dateCreated = c.getLong(1);
        } else {
            c.close();
            throw new SQLiteDoneException("no station for stationId " + stationId + " exists");
        }
        c.close();
    }

    /**
     * Creates a station with the given ID and seeds without reading
     * the database. The name is empty and the creation date is 0.
     *
     * @param stationId the station ID
     * @param oldSeeds the seeds for the station
     */
    SavedStation(long stationId, Set<Long> oldSeeds) {
        this.stationId = stationId;
        stationName = "";
        dateCreated = 0;
        this.setInitialSeeds(oldSeeds);
    }

    /**
     * @param cursor the cursor to load this station from.
     */
    public SavedStation(Cursor cursor) {
        // The cursor must be on a row and have all three columns, otherwise getColumnIndexOrThrow
        // throws. Seeds stay empty until loadSeedsFromDb runs.
        this.stationId = cursor.getLong(cursor.getColumnIndexOrThrow(STATION_ID_COL));
        this.stationName =
                cursor.getString(cursor.getColumnIndexOrThrow(STATION_NAME_COL));
        this.dateCreated = cursor.getLong(cursor
                .getColumnIndexOrThrow(DATE_CREATED_COL));
    }

    /**
     * Used by createNew. The station starts with exactly one seed, the artist just added.
     */
    private SavedStation(long stationId, String stationName, long artistId, long dateCreated) {
        this.stationId = stationId;
        this.stationName = stationName;
        this.dateCreated = dateCreated;
        Set<Long> seedArtistIds = new HashSet<Long>();
        seedArtistIds.add(artistId);
        this.setInitialSeeds(seedArtistIds);
    }

    @Override
    public String getStationName(Context context) {
        return stationName;
    }

    /**
     * Loads the seed artists for this station from the database and
     * sets them using this station's setInitialSeeds() method.
     *
     * @param db the database
     * @throws SQLiteException if reading from the db fails
     */
    public void loadSeedsFromDb(SQLiteDatabase db) throws SQLiteException {
        // setInitialSeeds adds to the current seeds and does not replace them. Calling this twice
        // merges the results, and a station with no seed rows keeps whatever seeds it had.
        Set<Long> initialSeeds = new HashSet<Long>();
        Cursor c = db.rawQuery(SELECT_SEEDS_SQL, new String[] { Long.toString(stationId) });
        if (c.moveToFirst()) {
            do {
                initialSeeds.add(c.getLong(0));
            } while (c.moveToNext());
        }
        c.close();
        this.setInitialSeeds(initialSeeds);
    }

    @Override
    public boolean canAddSeeds() {
        return true;
    }

    @Override
    public String toString() {
        return stationName;
    }

    @Override
    public float getSecondaryArtistWeightModifier() {
        return 0.75f;
    }

    @Override
    public int[] getSeedArtistWeightRange() {
        return new int[] { 110, 130 };
    }

    @Override
    public int getNumMaxRecentArtists() {
        return 15;
    }

    /**
     * Example: a dateCreated of 0, from the ID-and-seeds constructor, formats as the epoch in the
     * default time zone. That is 01/01/1970 in UTC and 12/31/1969 west of it.
     */
    public String getDateFormatted() {
        synchronized (SavedStation.class) {
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat(DATE_FORMAT);
            }
            return dateFormat.format(new Date(dateCreated));
        }
    }

    /**
     * Creates a new station in the database, or reuses the existing
     * station with the same name, adds the seed artist to it and
     * returns it.
     *
     * @param stationName the name of the new station
     * @param seedArtistId the initial artist seed of the station
     * @param user the currently logged in user
     * @return the new station
     * @throws SQLiteException if writing to the database fails
     */
    static SavedStation createNew(String stationName, long seedArtistId, LoggedInUser user)
            throws SQLiteException {
        SQLiteDatabase db = null;

        // Used when the table has no stations.
        long stationId = 1L;
        long dateCreated = System.currentTimeMillis();

        try {
            db = new DBOpenHelper().getDBConnection();
            db.beginTransaction();

            // Try to get the largest ID from the local db. If the db
            // is empty, the hardcoded stationId of 1 will be used.
            SQLiteStatement stmt = db.compileStatement(
                    "select MAX(stationId) from user_stations");
            try {
                // A new ID is one above the current maximum, so a maximum of 7 gives 8. After the
                // highest station is deleted, its ID is handed out again.
                stationId = stmt.simpleQueryForLong() + 1;
            } catch (SQLiteDoneException sqlde) {
                // ignored, just use a stationId of 1
            } finally {
                stmt.close();
            }

            try {
                db.execSQL("INSERT INTO user_stations (stationId, stationName, stationAddedTimeMillis)"
                        + " VALUES (?, ?, ?)", new Object[] { stationId, stationName,
                        dateCreated });
            } catch (SQLiteConstraintException e) {
                // station name isn't unique, so use the id of the existing station
                Cursor c = db.rawQuery("SELECT stationId FROM user_stations WHERE stationName = ?",
                        new String[] { stationName });
                // No station has this name, so the constraint error had another cause and is
                // rethrown. The transaction then ends without being marked successful.
                if (c.moveToFirst()) {
                    stationId = c.getLong(0);
                    c.close();
                } else {
                    c.close();
                    throw e;
                }
            }

            // The seed is stored as fixed (isFixedSeed 1), so saveSeedArtistIds never deletes it.
            db.execSQL("INSERT OR IGNORE INTO seed_artists (stationId, artistId, isFixedSeed)"
                    + " VALUES (?, ?, 1)", new Long[] { stationId, seedArtistId });

            // Without this call, endTransaction rolls back both inserts.
            db.setTransactionSuccessful();

        } finally {
            if (db != null) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
        }

        // Even when an existing station was reused, the returned object holds only this seed and
        // the time taken above. Call loadSeedsFromDb to get its other seeds.
        return new SavedStation(stationId, stationName, seedArtistId, dateCreated);
    }

    /**
     * Replaces the non-fixed seed artists of the station in the
     * database with the given ones.
     *
     * @param stationId the station ID
     * @param artistIds the seed artists to save
     *
     * @throws SQLiteException if saving to the db fails
     */
    static void saveSeedArtistIds(long stationId, List<Long> artistIds) throws SQLiteException {
        DBOpenHelper helper = new DBOpenHelper();
        SQLiteDatabase db = helper.getDBConnection();
        SQLiteStatement stmt = db.compileStatement(INSERT_SEEDS_SQL);

        // This tracks artists already inserted, so an artist repeated in the list is written once.
        Set<Long> saved = new HashSet<Long>();

        try {
            // begin transaction
            db.beginTransaction();
            // Only non-fixed seeds are removed. Example: fixed seed A with the list [B, C, B]
            // leaves rows A, B and C.
            db.execSQL(
                    "DELETE FROM seed_artists WHERE stationId = ? AND isFixedSeed = 0",
                    new Long[] { stationId });
            for (long artistId : artistIds) {
                if (!saved.contains(artistId)) {
                    // The parameter order follows INSERT_SEEDS_SQL: artistId first, then
                    // stationId.
                    stmt.bindLong(1, artistId);
                    stmt.bindLong(2, stationId);
                    stmt.execute();
                    // Bindings are cleared before the statement is reused for the next artist.
                    stmt.clearBindings();
                    saved.add(artistId);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            // An exception at any point rolls back the delete as well as the inserts.
            stmt.close();
            db.endTransaction();
        }
    }

    /**
     * Deletes the station and its seed artists from the database.
     *
     * @param stationId the ID of the station to delete
     */
    public static void delete(long stationId) throws SQLiteException {
        SQLiteDatabase db = null;
        try {
            db = new DBOpenHelper().getDBConnection();
            db.beginTransaction();
            // Both deletes run in one transaction, so the station row and its seeds go together or
            // not at all.
            db.execSQL(
                    "DELETE FROM user_stations where stationId = ?", new Long[] { stationId });
            db.execSQL(
                    "DELETE FROM seed_artists where stationId = ?", new Long[] { stationId });
            db.setTransactionSuccessful();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /** The possible criteria for ordering the stations in a cursor. */
    public enum OrderBy {
        DATE_CREATED, STATION_NAME
    };

    /**
     * Get a cursor for the user's stations. The cursor will be
     * ordered by the criteria in orderBy.
     *
     * @param context the Context
     * @param userId the ID of the user
     * @param orderBy the criteria by which to order the stations
     * @return a cursor for the user's stations
     */
    public static Cursor getStationsCursor(Context context, long userId, OrderBy orderBy)
            throws SQLiteException {
        String query =
                "SELECT _id, stationId, stationName, stationAddedTimeMillis FROM user_stations";

        // A null orderBy matches neither branch, and the rows come back in no set order.
        if (OrderBy.DATE_CREATED.equals(orderBy)) {
            query += " ORDER BY stationAddedTimeMillis DESC";
        } else if (OrderBy.STATION_NAME.equals(orderBy)) {
            // NOCASE ignores case for ASCII letters only.
            query += " ORDER BY stationName COLLATE NOCASE ASC";
        }

        SQLiteDatabase db = new DBOpenHelper().getDBConnection();
        // The caller owns the returned cursor and must close it.
        return db.rawQuery(query, new String[] {});
    }

    public static final String STATION_ID_EXTRA = "stationId";
    public static final String STATION_NAME_EXTRA = "stationName";
    public static final String STATION_STARTED_EXTRA = "stationStarted";
}
