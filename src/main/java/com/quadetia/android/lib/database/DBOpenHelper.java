/*
 * Opens one writable SQLite database for the app and shares it, creating the schema on first open
 * and migrating it when the version changes. getDBConnection(Context) builds the inner
 * SQLiteOpenHelper subclass under a class-wide lock. The platform then calls onCreate for a new
 * file, or onUpgrade when the stored version is below DB_VERSION. onUpgrade first migrates
 * offline_songs and seed_artists in place, then drops and recreates the other tables, and both
 * paths end in manageIndexes. The connection and context are static, so every instance hands out
 * the same database, and the no-argument form needs a prior Context call to have stored
 * appContext.
 */
package com.quadetia.android.lib.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages and maintains the database connection
 */
public class DBOpenHelper implements DBConnectionFactory { 
    public static final String TAG = "DBOpenHelper";
    
    /**
     * Passed to SQLiteOpenHelper, which compares it with the version stored in the file. A higher
     * value makes the next open run onUpgrade, while a lower one runs the helper's default
     * onDowngrade, which throws. onCreate runs only for a new file, so schema edits reach existing
     * installs only through a raised version.
     */
    public static final int DB_VERSION = 93;
    /**
     * Resolved by the helper inside the app's database directory, so another name would open a
     * separate, empty database.
     */
    public static final String DB_NAME = "gshark.db";
    
    // SQL statements that set up the database.
    public static final String CREATE_TABLE_SONGS =
        "CREATE TABLE songs (songId INTEGER PRIMARY KEY UNIQUE NOT NULL, "
        + "songName TEXT NOT NULL, "
        + "artistId INTEGER KEY NOT NULL, "
        + "albumId INTEGER KEY NOT NULL, "
        + "isLowBitrateAvailable BOOLEAN NOT NULL, "
        + "flags INTEGER NOT NULL DEFAULT 0 )";
    
    /**
     * _id is the rowid alias, while artistId carries the UNIQUE constraint, so a plain insert of
     * an artistId already present fails. The other _id tables below follow the same pattern for
     * their own ids.
     */
    public static final String CREATE_TABLE_ARTISTS =
        "CREATE TABLE artists (_id INTEGER PRIMARY KEY NOT NULL, "
        + "artistId INTEGER UNIQUE NOT NULL, "
        + "artistName TEXT NOT NULL )";
    
    public static final String CREATE_TABLE_ALBUMS =
        "CREATE TABLE albums (_id INTEGER PRIMARY KEY NOT NULL, "
        + "albumId INTEGER UNIQUE NOT NULL, "
        + "artistId INTEGER KEY NOT NULL, "
        + "albumName TEXT NOT NULL, "
        + "coverArtFilename TEXT NOT NULL)";

   public static final String CREATE_TABLE_FAVORITE_SONGS =
        "CREATE TABLE favorite_songs (_id INTEGER PRIMARY KEY NOT NULL, "
        + "songId INTEGER UNIQUE NOT NULL, "
        + "favoriteAddedTimeMillis INTEGER NOT NULL )";

   /**
    * playlistName is UNIQUE as well as playlistId, so two playlists cannot share a name.
    * isOutOfDate defaults to 1, so a new row counts as out of date until it is written otherwise.
    */
   public static final String CREATE_TABLE_PLAYLISTS =
        "CREATE TABLE playlists (_id INTEGER PRIMARY KEY NOT NULL, "
        + "playlistId INTEGER UNIQUE NOT NULL, "
        + "playlistName TEXT UNIQUE NOT NULL, "
        + "playlistAddedTimeMillis INTEGER NOT NULL DEFAULT 0, "
        + "playlistModifiedTimeMillis INTEGER NOT NULL DEFAULT 0, "
        + "isOutOfDate BOOLEAN NOT NULL DEFAULT 1, "
        + "coverImageFilename TEXT NOT NULL, "
        + "numSongs INTEGER NOT NULL DEFAULT 0, "
        + "numOfflineSongs INTEGER NOT NULL DEFAULT 0 )";
   
   public static final String CREATE_TABLE_TOP_ARTISTS =
        "CREATE TABLE top_artists (_id INTEGER PRIMARY KEY NOT NULL, "
        + "artistId INTEGER UNIQUE NOT NULL, "
        + "playCount INTEGER NOT NULL )";

    /**
     * username is the only column here that may be null.
     */
    public static final String CREATE_TABLE_SUBSCRIBED_PLAYLISTS =
        "CREATE TABLE subscribed_playlists (_id INTEGER PRIMARY KEY NOT NULL, "
        + "playlistId INTEGER UNIQUE NOT NULL, "
        + "playlistName TEXT UNIQUE NOT NULL, "
        + "userId INTEGER NOT NULL,"
        + "username TEXT,"
        + "subscribedPlaylistAddedTimeMillis INTEGER NOT NULL DEFAULT 0, "
        + "subscribedPlaylistModifiedTimeMillis INTEGER NOT NULL DEFAULT 0, "
        + "isOutOfDate BOOLEAN NOT NULL DEFAULT 1, "
        + "numSongs INTEGER NOT NULL DEFAULT 0, "
        + "numOfflineSongs INTEGER NOT NULL DEFAULT 0, "
        + "coverImageFilename TEXT NOT NULL, " 
        + "userImageFilename TEXT NOT NULL )";

   /**
    * Neither songId nor the pair (playlistId, songId) is unique, so one song can occur several
    * times in a playlist, with sort giving the order.
    */
   public static final String CREATE_TABLE_PLAYLIST_SONGS =
        "CREATE TABLE playlist_songs (_id INTEGER PRIMARY KEY NOT NULL, "
        + "playlistId INTEGER KEY NOT NULL, "
        + "songId INTEGER KEY NOT NULL, "
        + "sort NUMERIC NOT NULL, "
        + "playlistSongAddedTimeMillis INTEGER NOT NULL )";

    public static final String CREATE_TABLE_POPULAR_SONGS =
        "CREATE TABLE popular_songs (_id INTEGER PRIMARY KEY NOT NULL, "
        + "songId INTEGER UNIQUE NOT NULL, "
        + "sort NUMERIC NOT NULL )";
    
    public static final String CREATE_TABLE_USERS =
        "CREATE TABLE users (_id INTEGER PRIMARY KEY NOT NULL, "
        + "userId INTEGER UNIQUE NOT NULL, "
        + "userName TEXT NOT NULL,"
        + "followerCount INTEGER NOT NULL, "
        + "userProfileImageFilename TEXT NOT NULL, "
        + "userCoverImageFilename TEXT NOT NULL )";
    
    /**
     * Target shape for upgradeOfflineSongsTable. fileId stays nullable, which matches the later
     * ADD COLUMN: SQLite only accepts a NOT NULL added column when it has a non-null default.
     */
    public static final String CREATE_TABLE_OFFLINE_SONGS =
        "CREATE TABLE offline_songs (_id INTEGER PRIMARY KEY UNIQUE NOT NULL, "
        + "songId INTEGER UNIQUE NOT NULL, "
        + "isDownloaded BOOLEAN NOT NULL DEFAULT 0,"
        + "offlineAddedTimeMillis INTEGER NOT NULL, "
        + "fileId INTEGER )";
    
    public static final String CREATE_TABLE_RECENT_LISTENS =
        "CREATE TABLE recent_listens (_id INTEGER PRIMARY KEY NOT NULL, "
        + "songId INTEGER UNIQUE NOT NULL, "
        + "lastPlayedTimeMillis INTEGER NOT NULL )";
    
    public static final String CREATE_TABLE_LISTEN_AGAIN =
        "CREATE TABLE listen_again (_id INTEGER PRIMARY KEY NOT NULL, "
        + "songId INTEGER UNIQUE NOT NULL, "
        + "score INTEGER NOT NULL )";

    
    /**
     * Uses id rather than _id, with AUTOINCREMENT, so ids from deleted rows are never handed out
     * again. Nothing is unique, so each play gets its own row.
     */
    public static final String CREATE_TABLE_OFFLINE_PLAYS =
        "CREATE TABLE offline_plays (id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "songId INTEGER NOT NULL, "
        + "userId INTEGER NOT NULL, "
        + "isOver30Secs BOOLEAN NOT NULL, "
        + "isCompleted BOOLEAN NOT NULL, "
        + "isInTrial BOOLEAN NOT NULL, "
        + "offlinePlayAddedTimeMillis INTEGER NOT NULL )";
    
    public static final String CREATE_TABLE_BROADCASTS =
        "CREATE TABLE broadcasts (_id INTEGER PRIMARY KEY NOT NULL, "
        + "broadcastId TEXT UNIQUE NOT NULL, "
        + "broadcastName TEXT NOT NULL, "
        + "userId INTEGER NOT NULL, "
        + "playCount INTEGER NOT NULL, "
        + "listenerCount INTEGER NOT NULL, "
        + "followerCount INTEGER NOT NULL, "
        + "songId INTEGER NOT NULL, "
        + "broadcastCoverImageFilename TEXT NOT NULL, "
        + "userName TEXT NOT NULL, "
        + "userImageFilename TEXT NOT NULL, "
        + "genre TEXT NOT NULL )";
    
    /**
     * stationName is UNIQUE here and is also covered by the uniqueStationName index that
     * manageIndexes creates.
     */
    public static final String CREATE_TABLE_USER_STATIONS =
        "CREATE TABLE IF NOT EXISTS user_stations (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
        + "stationId INTEGER UNIQUE NOT NULL, "
        + "stationName TEXT UNIQUE NOT NULL, "
        + "stationAddedTimeMillis INTEGER NOT NULL )";
    
    /**
     * The composite key allows an artist once per station but across many stations. For example,
     * (5, 12) and (6, 12) can coexist, while a second (5, 12) is rejected.
     */
    public static final String CREATE_TABLE_SEED_ARTISTS =
        "CREATE TABLE IF NOT EXISTS seed_artists (stationId INTEGER NOT NULL, "
        + "artistId INTEGER NOT NULL, "
        + "isFixedSeed BOOLEAN NOT NULL DEFAULT 0, "
        + "PRIMARY KEY (stationId, artistId) )";
    
    // Schema of MyMusic
    public static final String CREATE_TABLE_MY_MUSIC =
        "CREATE TABLE my_music (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
        + "songId INTEGER UNIQUE NOT NULL, "
        + "mymusicAddedTimeMillis INTEGER NOT NULL, "
        + "albumId INTEGER, "
        + "artistId INTEGER, "
        + "isFavorite BOOLEAN NOT NULL DEFAULT 0, "
        + "wasAddedFromLibrary BOOLEAN NOT NULL DEFAULT 0);";

    // Schema of Player's cached songs
    public static final String CREATE_TABLE_CACHED_SONGS =
        "CREATE TABLE IF NOT EXISTS player_cached_songs (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
        + "songId INTEGER UNIQUE NOT NULL, "
        + "songName TEXT NOT NULL, "
        + "artistId INTEGER KEY NOT NULL, "
        + "artistName TEXT NOT NULL, "
        + "albumId INTEGER KEY NOT NULL, "
        + "albumName TEXT NOT NULL, "
        + "coverArtFilename TEXT NOT NULL, "
        + "isLowBitrateAvailable BOOLEAN NOT NULL, "
        + "flags INTEGER NOT NULL DEFAULT 0, "
        + "time INTEGER NOT NULL, "
        + "isDownloaded BOOLEAN NOT NULL DEFAULT 0,"
        + "fileId INTEGER NOT NULL )";
    
    private static final Logger logger = Logger.getLogger(DBOpenHelper.class.getName());
    
    private class OpenHelper extends SQLiteOpenHelper {
        private OpenHelper(final Context context) {
            // The null cursor factory gives default cursors, and the file is not opened until
            // getWritableDatabase is called.
            super(context, DB_NAME, null, DB_VERSION);
        }
        
        /**
         * Runs only when the file has no stored version yet, so these plain CREATE TABLE
         * statements meet no existing tables. It creates all nineteen tables declared above.
         */
        @Override
        public void onCreate(final SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_SONGS);
            db.execSQL(CREATE_TABLE_ARTISTS);
            db.execSQL(CREATE_TABLE_ALBUMS);
            db.execSQL(CREATE_TABLE_FAVORITE_SONGS);
            db.execSQL(CREATE_TABLE_PLAYLISTS);
            db.execSQL(CREATE_TABLE_SUBSCRIBED_PLAYLISTS);
            db.execSQL(CREATE_TABLE_PLAYLIST_SONGS);
            db.execSQL(CREATE_TABLE_POPULAR_SONGS);
            db.execSQL(CREATE_TABLE_OFFLINE_SONGS);
            db.execSQL(CREATE_TABLE_RECENT_LISTENS);
            db.execSQL(CREATE_TABLE_LISTEN_AGAIN);
            db.execSQL(CREATE_TABLE_TOP_ARTISTS);
            db.execSQL(CREATE_TABLE_OFFLINE_PLAYS);
            db.execSQL(CREATE_TABLE_USER_STATIONS);
            db.execSQL(CREATE_TABLE_SEED_ARTISTS);
            db.execSQL(CREATE_TABLE_MY_MUSIC);
            db.execSQL(CREATE_TABLE_CACHED_SONGS);
            db.execSQL(CREATE_TABLE_BROADCASTS);
            db.execSQL(CREATE_TABLE_USERS);
            
            // Must follow the user_stations creation, because the unique index is built on that
            // table.
            manageIndexes(db);
        }

        /**
         * newVersion is not read; every upgrade runs the same steps. The migrations must run
         * before the drops, and offline_songs is neither dropped nor recreated, so its rows
         * survive. The helper already wraps this method in a transaction, so a throw rolls back
         * everything and leaves the stored version unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            logger.info("upgrading DB tables");
            
            // Migrate the tables whose data is kept across upgrades
            upgradeOfflineSongsTable(db, oldVersion);
            // seed_artists is not dropped below, so this migration is the only upgrade step that
            // changes an existing seed_artists table.
            upgradeSeedArtistsTable(db);
            
            // All other tables are dropped and recreated
            db.execSQL("DROP TABLE IF EXISTS songs");
            db.execSQL("DROP TABLE IF EXISTS artists");
            db.execSQL("DROP TABLE IF EXISTS albums");
            db.execSQL("DROP TABLE IF EXISTS favorite_songs");
            db.execSQL("DROP TABLE IF EXISTS my_music");
            db.execSQL("DROP TABLE IF EXISTS playlists");
            db.execSQL("DROP TABLE IF EXISTS subscribed_playlists");
            db.execSQL("DROP TABLE IF EXISTS playlists_songs");
            db.execSQL("DROP TABLE IF EXISTS playlist_songs");
            db.execSQL("DROP TABLE IF EXISTS popular_songs");
            db.execSQL("DROP TABLE IF EXISTS recent_listens");
            db.execSQL("DROP TABLE IF EXISTS listen_again");
            db.execSQL("DROP TABLE IF EXISTS top_artists");
            db.execSQL("DROP TABLE IF EXISTS offline_plays");
            db.execSQL("DROP TABLE IF EXISTS broadcasts");
            db.execSQL("DROP TABLE IF EXISTS users");
            // times and songs_seen are dropped but never recreated, so an upgrade removes them.
            db.execSQL("DROP TABLE IF EXISTS times");
            db.execSQL("DROP TABLE IF EXISTS songs_seen");
            
            // These tables declare no foreign keys, so the order of creation does not matter.
            // offline_songs is absent because upgradeOfflineSongsTable has already left it in its
            // current shape.
            db.execSQL(CREATE_TABLE_SONGS);
            db.execSQL(CREATE_TABLE_MY_MUSIC);
            db.execSQL(CREATE_TABLE_ARTISTS);
            db.execSQL(CREATE_TABLE_ALBUMS);
            db.execSQL(CREATE_TABLE_FAVORITE_SONGS);
            db.execSQL(CREATE_TABLE_PLAYLISTS);
            db.execSQL(CREATE_TABLE_SUBSCRIBED_PLAYLISTS);
            db.execSQL(CREATE_TABLE_PLAYLIST_SONGS);
            db.execSQL(CREATE_TABLE_POPULAR_SONGS);
            db.execSQL(CREATE_TABLE_OFFLINE_PLAYS);
            db.execSQL(CREATE_TABLE_RECENT_LISTENS);
            db.execSQL(CREATE_TABLE_LISTEN_AGAIN);
            db.execSQL(CREATE_TABLE_TOP_ARTISTS);
            db.execSQL(CREATE_TABLE_BROADCASTS);
            db.execSQL(CREATE_TABLE_USERS);
            // IF NOT EXISTS leaves an existing user_stations table and its rows in place, since it
            // is not dropped above. The same holds for seed_artists and player_cached_songs.
            db.execSQL(CREATE_TABLE_USER_STATIONS);
            db.execSQL(CREATE_TABLE_SEED_ARTISTS);
            db.execSQL(CREATE_TABLE_CACHED_SONGS);
            
            manageIndexes(db);
        }
	
        /**
         * Drops two index names and ensures a unique index on user_stations.stationName. Creating
         * a unique index fails when existing rows already hold duplicate names. That
         * SQLiteException is swallowed, so the open goes on without the index.
         */
        private void manageIndexes(SQLiteDatabase db) {
            db.execSQL("DROP INDEX IF EXISTS userIdStationName");
            try {
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS uniqueStationName " +
                                "ON user_stations(stationName)");
            } catch(SQLiteException ignore) {}
            
            db.execSQL("DROP INDEX IF EXISTS userIdStationAddedTimeMillis");
        }

        /**
         * Matches on the CREATE text stored in sqlite_master, which SQLite also rewrites when ADD
         * COLUMN runs, so each check sees earlier changes. The "added INTEGER" form is rebuilt:
         * _id, songId and added become offlineAddedTimeMillis, with isDownloaded 0 and fileId
         * null. Otherwise isDownloaded and fileId are each added only when missing.
         */
        private void upgradeOfflineSongsTable(SQLiteDatabase db, int oldVersion) throws SQLiteException {
            // Check the stored schema and migrate columns if necessary
            Cursor origSchema =
                db.rawQuery(
                    "SELECT sql FROM sqlite_master WHERE tbl_name = 'offline_songs'", null);
            origSchema.moveToFirst();
            final String schema = origSchema.getString(0);
            // Closed before any DDL runs on the table it described.
            origSchema.close();
    
            // Update offline_songs if necessary
            if(schema.contains("added INTEGER")) {
                // Copy the old rows into a table with the current schema without
                // resorting to a drop
                db.beginTransaction();
                try {
                    // Renaming keeps the old rows available to copy into the freshly created
                    // table.
                    db.execSQL("ALTER TABLE offline_songs RENAME TO offline_songs_old");
                    db.execSQL(CREATE_TABLE_OFFLINE_SONGS);
                    // SQLite column names ignore case, so songID resolves to the old table's
                    // songId column.
                    db.execSQL("INSERT INTO offline_songs "
                        + "(_id, songId, offlineAddedTimeMillis) "
                        + "SELECT _id, songID, added FROM offline_songs_old");
                    db.execSQL("DROP TABLE offline_songs_old");
                    // Only when all four statements succeed; otherwise endTransaction rolls back
                    // and the original table stays as it was.
                    db.setTransactionSuccessful();
                }
                catch(final SQLiteException e) {
                    logger.log(Level.SEVERE,
                        "SQLException caught upgrading offline_songs table: "
                            + e.getMessage(), e);
                    // Rethrown so the whole upgrade fails and the helper leaves the stored version
                    // unchanged, and the next open runs the upgrade again.
                    throw e;
                } finally {
                    db.endTransaction();
                }
            }
            // Check if column 'isDownloaded' has been added to the table
            else if(!schema.contains("isDownloaded BOOLEAN")) {
                // DEFAULT 0 is required by the NOT NULL, and it makes existing rows read as not
                // downloaded.
                db.execSQL("ALTER TABLE offline_songs ADD COLUMN isDownloaded BOOLEAN NOT NULL DEFAULT 0");
            }
    
            // Add fileId column if necessary
            if (!schema.contains("added INTEGER") && !schema.contains("fileId INTEGER")) {
                // Skipped after the rebuild branch, whose new table already has fileId.
                db.execSQL("ALTER TABLE offline_songs ADD COLUMN fileId INTEGER");
            }
    
            // Removed any corrupted isDownloaded flags in database from before
            if(oldVersion < 77) {
                // For any stored version below 77, every row is removed but the table is kept.
                // This runs after the column changes, so the empty table already has its current
                // shape.
                db.execSQL("DELETE FROM offline_songs");
            }
        }
        
        /**
         * Detects the old form in which stationId alone was the primary key and rebuilds the table
         * with the composite key. Each copied row gets isFixedSeed 1, so an old (5, 12) becomes
         * (5, 12, 1).
         */
        private void upgradeSeedArtistsTable(SQLiteDatabase db) throws SQLiteException {
            // Check if pre-isFixed primaryKey exists from previous version
            Cursor c = db.rawQuery("SELECT sql FROM sqlite_master WHERE tbl_name = 'seed_artists'", null);
            // When no seed_artists table exists, nothing is migrated here, and onUpgrade
            // creates one afterwards.
            if(c.moveToFirst()) {
                final String create = c.getString(0);
                c.close();
                
                // For pre-isFixed version
                if(create.contains("stationId INTEGER PRIMARY KEY")) {
                    db.beginTransaction();
                    try {
                        db.execSQL("ALTER TABLE seed_artists RENAME TO seed_artists_old");
                        db.execSQL(CREATE_TABLE_SEED_ARTISTS);
                        db.execSQL("INSERT INTO seed_artists (stationId, artistId, isFixedSeed) " +
                                "SELECT stationId, artistId, 1 FROM seed_artists_old");
                        db.execSQL("DROP TABLE seed_artists_old");
                        db.setTransactionSuccessful();
                    } catch(SQLiteException e) {
                        logger.log(Level.SEVERE, e.getClass().getSimpleName() + " caught altering seed_artists: " + e.getMessage(), e);
                        throw e;
                    } finally {
                        db.endTransaction();
                    }
                }
            } else {
                // The cursor is closed on the empty branch too, since the other branch closes it
                // only after reading.
                c.close();
            }
        }
        
    }

    // Holds one single DB connection that is shared by all users of this
    // implementation.
    private static SQLiteDatabase connection;
    // The context that last opened the connection, for the no-argument form.
    private static Context appContext;
    
    @Override
    public String getDBName() {
        return DB_NAME;
    }
    
    @Override
    public int getDBVersion() {
        return DB_VERSION;
    }
    
    /**
     * Takes the class lock so two threads cannot both build a helper. It opens again whenever the
     * shared connection is null or has been closed. The application context is stored rather than
     * the argument, so no shorter-lived context is kept.
     */
    public SQLiteDatabase getDBConnection(final Context context) {
        synchronized(this.getClass()) {
            if(connection == null || connection.isOpen() == false) {
                appContext = context.getApplicationContext();
                // getWritableDatabase runs onCreate or onUpgrade synchronously on this thread.
                // Only the database is kept, and the helper object is discarded.
                connection = (new OpenHelper(context)).getWritableDatabase();
            }
            // Every caller receives this same object, so closing it makes the next call reopen the
            // file.
            return connection;
        }
    }

    @Override
    public SQLiteDatabase getDBConnection() {
        // Reuses the context stored by the Context form, so that form must have run at least once
        // before.
        return getDBConnection(appContext);
    }
}
