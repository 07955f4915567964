/*
 * Loads the listen-again songs with song, artist, album, offline and my-music details, filtered by
 * the search constraint. It returns at most 100 rows in listen_again row-id order. There is no
 * sort choice. A reload follows any change broadcast that names the listen-again, recent-listens,
 * my-music or offline table.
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

/** Returns a {@link Cursor} of Listen Again Songs.
 */
public class ListenAgainSongsLoader extends DBCursorLoader {

    private static final Logger logger = Logger.getLogger(ListenAgainSongsLoader.class.getName());

    public ListenAgainSongsLoader(Context context) {
        super(context,
                DBWriteResult.Tables.LISTEN_AGAIN, DBWriteResult.Tables.RECENT_LISTENS,
                DBWriteResult.Tables.MY_MUSIC, DBWriteResult.Tables.OFFLINE);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor c = null;

        String offlineStatus = "";
        // The offline join is keyed on la.songId. When there is no connection, the inner join
        // removes songs without an offline_songs row.
        if (!NetworkState.isConnectedOrConnecting())
            offlineStatus = "JOIN offline_songs cs ON cs.songId = la.songId\n";
        else
            offlineStatus = "LEFT JOIN offline_songs cs ON cs.songId = la.songId\n";

        String constraint = getSearchConstraint();
        // The search term is bound as a query argument rather than concatenated into the SQL.
        String likeArg = "%" + constraint + "%";
        // With a left join, a missing offline_songs row makes cs.songId NULL. Then "NULL > 0" is
        // not true, so isCached is 0, while a matched songId of 7 gives 1. isMyMusic is derived
        // from mm._id the same way. mm.isFavorite stays null for songs that are not in my_music.
        String listenAgainSongsSQL = "SELECT s.songId, s.songName, ar.artistId, ar.artistName,\n" +
                "al.albumId, al.albumName, al.coverArtFilename, s.isLowBitrateAvailable,\n" +
                "s.flags, CASE WHEN cs.songId > 0 THEN 1 ELSE 0 END isCached,\n" +
                "CASE WHEN mm._id > 0 THEN 1 ELSE 0 END isMyMusic,\n" +
                "mm.isFavorite, la.score, la._id\n" +
                "FROM listen_again la\n" +
                "JOIN songs s ON s.songId = la.songId\n" +
                "JOIN artists ar ON ar.artistId = s.artistId\n" +
                "JOIN albums al ON al.albumId = s.albumId\n" +
                offlineStatus +
                "LEFT JOIN my_music mm ON mm.songId = la.songId\n" +
                "WHERE (s.songName LIKE ?)\n" +
                " OR (ar.artistName LIKE ?)\n" +
                " OR (al.albumName LIKE ?)\n";

        // The LIMIT applies after filtering and ordering, so the result is the first 100 matching
        // rows by la._id. la.score is selected but does not affect the order.
        listenAgainSongsSQL += "ORDER BY la._id ASC LIMIT 100";

        try{
            c = new DBOpenHelper().getDBConnection(getContext()).rawQuery(listenAgainSongsSQL, new String[]{likeArg, likeArg, likeArg});
        } catch (SQLiteException e){
            logger.log(Level.SEVERE, "ListenAgainSongsLoader: Encountered an SQLiteException with message [" + e.getMessage() + "] for query:\n " + listenAgainSongsSQL, e);
        }
        return c;
    }
}
