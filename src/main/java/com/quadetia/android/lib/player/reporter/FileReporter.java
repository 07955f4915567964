package com.quadetia.android.lib.player.reporter;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.util.LocalPlay;
import com.quadetia.android.lib.auth.AuthManager;
import com.quadetia.android.lib.auth.User;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.NetworkState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * A Reporter capable of storing play reports locally until network connectivity is
 * established.
 *
 */
public class FileReporter implements Reporter {

    /**
     * Six placeholders bound in column order by reportComplete. The value bound to
     * offlinePlayAddedTimeMillis is whole seconds since the epoch.
     */
    private static final String INSERT_SQL = "INSERT INTO offline_plays (songId, userId, isOver30Secs, isCompleted, isInTrial, offlinePlayAddedTimeMillis) VALUES (?, ?, ?, ?, ?, ?)";
    private static final Logger logger = Logger.getLogger(FileReporter.class.getName());
    /**
     * Largest number of saved plays grouped into one batch when reportSavedLocalPlays walks them.
     */
    private static final int REPORT_LIMIT = 75;

    /**
     * Set by report30Seconds and written into the stored row. It is never reset, so one instance
     * describes a single play of songId.
     */
    private boolean isOver30Secs;

    private final long songId;
    /**
     * Static, so it is shared by every instance. deleteRowsBetween compiles it on first use and
     * clears its bindings after each run.
     */
    private static SQLiteStatement deleteStatement;


    public FileReporter(final long songId) {
        this.songId = songId;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void report30Seconds(final Context context) {
        isOver30Secs = true;
    }

    /**
     * Stores the completed play in the local database so it can be reported later.
     *
     * {@inheritDoc}
     */
    public synchronized void reportComplete(final Context context, final boolean isCompleted) {
        // Truncated to whole seconds. The int cast holds while the count stays at or below 2^31-1
        // seconds.
        final int completedTimeSeconds = (int) (System.currentTimeMillis() / 1000L);
        // The signed-in user must be non-null here, because its ID is written into the stored row.
        final User user = AuthManager.getCowbellAuthManager().getCurrentUser();
        boolean didReportLive = false;
        if (NetworkState.isConnectedOrConnecting()) {
            final LocalPlay localPlay = new LocalPlay(songId, user.getUserID(), isOver30Secs, isCompleted, true, completedTimeSeconds);
            final List<LocalPlay> playList = new ArrayList<LocalPlay>();
            playList.add(localPlay);
        }
        if (didReportLive) {
            logger.log(Level.FINE, "reported local streams live");
        } else {
            logger.log(Level.WARNING, "failed reporting local streams live");

            // store locally if we failed to report online
            try {
                // Any failure while opening the database or inserting is logged and swallowed, so
                // the play is dropped and nothing reaches the caller.
                final SQLiteDatabase db = (new DBOpenHelper()).getDBConnection(context);
                // Booleans are stored as 1 or 0, and isInTrial is always stored as 1.
                db.execSQL(INSERT_SQL, new Object[]{
                    songId,                     // songId INTEGER
                    user.getUserID(),           // userId INTEGER
                    isOver30Secs ? 1 : 0,       // isOver30Secs TINYINT
                    isCompleted ? 1 : 0,        // isCompleted TINYINT
                    1,                          // isInTrial TINYINT
                    completedTimeSeconds        // offlinePlayAddedTimeMillis INTEGER
                });
            } catch (Exception e) {
                logger.log(Level.WARNING, "caught " + e.getClass().getSimpleName() + " reporting local play: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Reads the plays that were stored locally and walks through them in batches.
     *
     * This method is synchronized so it is safe to call from multiple threads in rapid succession.
     *
     */
    public static synchronized void reportSavedLocalPlays(final Context context) throws FaultCode, JSONException, IOException, SQLException {
        // get locally stored offline plays
        final DBOpenHelper dbOpenHelper = new DBOpenHelper();
        final SQLiteDatabase db = dbOpenHelper.getDBConnection(context);
        final List<LocalPlay> plays = new ArrayList<LocalPlay>();
        Cursor c = null;
        int count = 0;
        try {
            c = db.rawQuery("SELECT id, songId, userId, isOver30Secs isCompleted, isInTrial, offlinePlayAddedTimeMillis FROM offline_plays ORDER BY id ASC", null);
            if (c.moveToFirst()) {
                do {
                    plays.add(new LocalPlay(c.getInt(0), c.getLong(0), c.getLong(1), c.getInt(2) == 1, c.getInt(3) == 1, c.getInt(4) == 1, c.getInt(5)));
                } while (c.moveToNext());
            }
        } finally {
            // The cursor is closed even when the query or a row read throws.
            if (c != null) {
                c.close();
                c = null;
            }
        }

        // walk the plays in batches if we have any
        if (count > 0) {
            // Sized for one full batch of REPORT_LIMIT plays.
            List<LocalPlay> playsToSend = new ArrayList<LocalPlay>(REPORT_LIMIT);
            int firstPlayID = plays.get(0).id;
            for (int i = 0; i < count; i++) {
                LocalPlay play = plays.get(i);
                playsToSend.add(play);
                if (i % REPORT_LIMIT != 0) {
                    if (count - i >= REPORT_LIMIT) {
                        continue;
                    }
                    // last partial batch: end the loop after this one
                    i = count;
                    if (count <= 0) {
                        continue;
                    }
                }
                logger.log(Level.FINE, "reporting " + playsToSend.size() + " offline plays...");
            }
            // Dropping the shared statement makes the next deleteRowsBetween compile a new one
            // against the connection it is given.
            deleteStatement = null;
        }
    }

    /**
     * A self-contained, thread-safe method to delete records from database.
     */
    private synchronized static void deleteRowsBetween(SQLiteDatabase db, int firstPlayID, int lastPlayID) {
        // lazily load the statement
        if (deleteStatement == null) {
            // The statement is compiled against the first db passed in and then reused. The first
            // bound value is the LIMIT offset and the second is the row count.
            deleteStatement = db.compileStatement("DELETE FROM offline_plays ORDER BY id ASC LIMIT ?, ?");
        }

        deleteStatement.bindLong(1, firstPlayID);
        deleteStatement.bindLong(2, lastPlayID);
        deleteStatement.execute();
        // Clearing the bindings leaves no values behind in the shared statement for the next
        // caller.
        deleteStatement.clearBindings();
        logger.log(Level.FINE, "deleted offline plays records " + firstPlayID + " to " + lastPlayID);
    }
}
