/*
 * Builds the cursor behind a broadcasts list with one SQL query: each broadcast joined to its song
 * and that song's artist, sorted by listener count, highest first. The constructor hands the
 * broadcasts table to the base loader, and loadInBackground runs the query.
 */
package com.quadetia.android.v1.database.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.v1.database.writer.DBWriteResult;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Returns a {@link Cursor} of the live broadcasts, with the song each one plays, the most
 * listened to first.
 */
public class BroadcastsLoader extends DBCursorLoader {

    private static final Logger logger = Logger.getLogger(BroadcastsLoader.class.getName());

    public BroadcastsLoader(Context context) {
        // Hands the broadcasts table to the base loader along with the context.
        super(context, DBWriteResult.Tables.BROADCASTS);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor c = null;

        // The columns BroadcastFactory builds a Broadcast from.
        final String broadcastsSQL = "SELECT b._id, b.broadcastId, b.broadcastName, b.genre, b.listenerCount,\n" +
                "s.songName, ar.artistName, b.broadcastCoverImageFilename, b.userName,\n" +
                "b.userImageFilename, b.playCount\n" +
                "FROM broadcasts b\n" +
                "JOIN songs s ON s.songId = b.songId\n" +
                "JOIN artists ar ON ar.artistId = s.artistId\n" +
                "ORDER BY b.listenerCount DESC";

        try{
            // The inner joins leave out any broadcast whose song or artist row is missing.
            c = new DBOpenHelper().getDBConnection(getContext()).rawQuery(broadcastsSQL, null);
        } catch (SQLiteException e){
            logger.log(Level.SEVERE, "BroadcastsLoader: Encountered an SQLiteException with message [" + e.getMessage() + "] for query:\n " + broadcastsSQL, e);
        }
        // Null when the query threw, so callers must handle a null cursor.
        return c;
    }
}
