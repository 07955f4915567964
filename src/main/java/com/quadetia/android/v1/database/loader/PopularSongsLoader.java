/*
 * Loads the popular songs with song, artist, album, offline and my-music details, filtered by the
 * search constraint and ordered by popularity rank or by name. Connectivity decides, through the
 * join type, whether only offline-available songs appear. A reload follows any change broadcast
 * that names the popular, my-music or offline table.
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

/** Returns a {@link Cursor} of Popular Songs.
 */
public class PopularSongsLoader extends DBCursorLoader{

    private static final Logger logger = Logger.getLogger(PopularSongsLoader.class.getName());

    /**
     * POPULARITY takes the place of DATE_ADDED used by the other song loaders. It sorts by the
     * stored ps.sort value.
     */
    public enum SortOrder{ POPULARITY, ARTIST_NAME, SONG_TITLE }

    private final SortOrder sortOrder;

    public PopularSongsLoader(Context context, SortOrder sortOrder) {
        super(context,
                DBWriteResult.Tables.POPULAR, DBWriteResult.Tables.MY_MUSIC, DBWriteResult.Tables.OFFLINE);
        this.sortOrder = sortOrder;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor c = null;

        String offlineStatus = "";
        // Offline, the inner join keeps only popular songs with an offline_songs row. Online, all
        // popular songs are kept.
        if (!NetworkState.isConnectedOrConnecting())
            offlineStatus = "JOIN offline_songs cs ON cs.songId = s.songId\n";
        else
            offlineStatus = "LEFT JOIN offline_songs cs ON cs.songId = s.songId\n";

        String constraint = getSearchConstraint();
        // The search term is bound as a query argument rather than concatenated into the SQL.
        String likeArg = "%" + constraint + "%";
        // isCached and isMyMusic are 1 only when the matching left-joined id is positive. A
        // missing row gives NULL, so the value is 0. ps.sort is also returned so the list can show
        // the rank.
        String popularSongsSQL = "SELECT s.songId, s.songName, ar.artistId, ar.artistName,\n" +
                "al.albumId, al.albumName, al.coverArtFilename, s.isLowBitrateAvailable,\n" +
                "s.flags, CASE WHEN cs.songId > 0 THEN 1 ELSE 0 END isCached,\n" +
                "CASE WHEN mm._id > 0 THEN 1 ELSE 0 END isMyMusic,\n" +
                "mm.isFavorite, ps.sort, ps._id\n" +
                "FROM popular_songs ps\n" +
                "JOIN songs s ON s.songId = ps.songId\n" +
                "JOIN artists ar ON ar.artistId = s.artistId\n" +
                "JOIN albums al ON al.albumId = s.albumId\n" +
                offlineStatus +
                "LEFT JOIN my_music mm ON mm.songId = ps.songId\n" +
                "WHERE (s.songName LIKE ?)\n" +
                " OR (ar.artistName LIKE ?)\n" +
                " OR (al.albumName LIKE ?)\n";

        switch (sortOrder){
            case ARTIST_NAME:
                popularSongsSQL += "ORDER BY ar.artistName COLLATE NOCASE ASC"; break;
            case SONG_TITLE:
                popularSongsSQL += "ORDER BY s.songName COLLATE NOCASE ASC"; break;
            case POPULARITY:
                // Ascending order puts the smallest sort value first; for example, a row with sort
                // 1 precedes one with sort 2.
                popularSongsSQL += "ORDER BY ps.sort ASC";
                break;
        }

        try{
            // This returns null on SQLiteException, and the base loader then keeps its previous
            // cursor.
            c = new DBOpenHelper().getDBConnection(getContext()).rawQuery(popularSongsSQL, new String[]{likeArg, likeArg, likeArg});
        } catch (SQLiteException e){
            logger.log(Level.SEVERE, "PopularSongsLoader: Encountered an SQLiteException with message [" + e.getMessage() + "] for query:\n " + popularSongsSQL, e);
        }
        return c;
    }
}
