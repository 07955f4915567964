/*
 * Loads subscribed playlists from the single subscribed_playlists table, matching the search
 * constraint against playlist names only. When there is no connection, it keeps only playlists
 * that have at least one offline song. Results are ordered by subscription time or by name, and a
 * reload follows any change broadcast that names the playlists or offline table.
 */
package com.quadetia.android.v1.database.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.NetworkState;
import com.quadetia.android.v1.database.writer.DBWriteResult;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Returns a {@link Cursor} of Subscribed Playlists.
 */
public class SubscribedPlaylistsLoader extends DBCursorLoader{

    private static final Logger logger = Logger.getLogger(SubscribedPlaylistsLoader.class.getName());

    public enum SortOrder{ DATE_ADDED, PLAYLIST_NAME }

    private final SortOrder sortOrder;

    public SubscribedPlaylistsLoader(Context context, SortOrder sortOrder) {
        // Only playlist and offline changes trigger a reload. Song, artist and album tables are
        // not involved in this query.
        super(context,
                DBWriteResult.Tables.PLAYLISTS, DBWriteResult.Tables.OFFLINE);
        this.sortOrder = sortOrder;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor c = null;

        String offlineStatus = "";
        // This extra condition is appended after the closing parenthesis of the name filter, so it
        // is ANDed with it. When online, nothing is added and every matching playlist is listed.
        if (!NetworkState.isConnectedOrConnecting())
            offlineStatus = "AND numOfflineSongs > 0\n";

        String constraint = getSearchConstraint().replaceAll("'", "\\'");
        // The search term is bound as a query argument rather than concatenated into the SQL.
        String likeArg = "%" + constraint + "%";
        // There is only one LIKE placeholder, so exactly one argument is bound below. An empty
        // constraint gives "%%", which lists every playlist with a non-null name.
        String playlistsSQL = "SELECT _id, playlistId, " +
                "playlistName, userId, " +
                "username, " +
                "subscribedPlaylistAddedTimeMillis, " +
                "subscribedPlaylistModifiedTimeMillis, " +
                "isOutOfDate, " +
                "numSongs, " +
                "numOfflineSongs\n" +
                "FROM subscribed_playlists\n" +
                "WHERE (" +
                "playlistName LIKE ?)\n" +
                offlineStatus;

        // DATE_ADDED lists the newest subscriptions first. PLAYLIST_NAME sorts alphabetically,
        // ignoring case.
        switch (sortOrder){
            case DATE_ADDED:
                playlistsSQL += "ORDER BY subscribedPlaylistAddedTimeMillis DESC";
                break;
            case PLAYLIST_NAME:
                playlistsSQL += "ORDER BY playlistName COLLATE NOCASE ASC";
                break;
        }

        try{
            // This returns null on SQLiteException, and the base loader then keeps its previous
            // cursor.
            c = new DBOpenHelper().getDBConnection(getContext()).rawQuery(playlistsSQL, new String[]{likeArg});
        } catch (SQLiteException e){
            logger.log(Level.SEVERE, "SubscribedPlaylistsLoader: Encountered an SQLiteException with message [" + e.getMessage() + "] for query:\n " + playlistsSQL, e);
        }
        return c;
    }
}
