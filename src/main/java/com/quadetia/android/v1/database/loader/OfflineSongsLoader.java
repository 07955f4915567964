/*
 * Loads the songs that have an offline_songs row, with song, artist, album and my-music details,
 * filtered by the search constraint and ordered by the chosen sort. It has no connectivity check,
 * because every row already starts from offline_songs. A reload follows any change broadcast that
 * names the my-music or offline table.
 */
package com.quadetia.android.v1.database.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.v1.database.writer.DBWriteResult;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Returns a {@link Cursor} of Offline Songs.
 */
public class OfflineSongsLoader extends DBCursorLoader{

    private static final Logger logger = Logger.getLogger(OfflineSongsLoader.class.getName());

    public enum SortOrder{ DATE_ADDED, ARTIST_NAME, SONG_TITLE }

    private final SortOrder sortOrder;

    public OfflineSongsLoader(Context context, SortOrder sortOrder) {
        // Only these two tables trigger a reload. Favorite changes are not observed, even though
        // mm.isFavorite is selected.
        super(context,
                DBWriteResult.Tables.MY_MUSIC, DBWriteResult.Tables.OFFLINE);
        this.sortOrder = sortOrder;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor c = null;

        String constraint = getSearchConstraint();
        // The search term is bound as a query argument rather than concatenated into the SQL.
        String likeArg = "%" + constraint + "%";
        // isMyMusic is 1 only when the left join to my_music found a row with a positive _id.
        // Otherwise mm._id is NULL and the CASE yields 0.
        String offlineSQL = "SELECT s.songId, s.songName, ar.artistId, ar.artistName,\n" +
                "al.albumId, al.albumName, al.coverArtFilename, s.isLowBitrateAvailable, s.flags,\n" +
                "cs.isDownloaded,\n" +
                "CASE WHEN mm._id > 0 THEN 1 ELSE 0 END isMyMusic,\n" +
                "mm.isFavorite, cs.offlineAddedTimeMillis, cs._id\n" +
                "FROM offline_songs cs\n" +
                "JOIN songs s ON s.songId = cs.songId\n" +
                "JOIN artists ar ON ar.artistId = s.artistID\n" +
                "JOIN albums al ON al.albumId = s.albumID\n" +
                "LEFT JOIN my_music mm ON mm.songId = s.songId\n" +
                "WHERE (s.songName LIKE ?)\n" +
                " OR (ar.artistName LIKE ?)\n" +
                " OR (al.albumName LIKE ?)\n";

        // DATE_ADDED puts the most recently added offline songs first, using
        // offlineAddedTimeMillis.
        switch (sortOrder){
            case ARTIST_NAME:
                offlineSQL += "ORDER BY ar.artistName COLLATE NOCASE ASC"; break;
            case SONG_TITLE:
                offlineSQL += "ORDER BY s.songName COLLATE NOCASE ASC"; break;
            case DATE_ADDED:
                offlineSQL += "ORDER BY cs.offlineAddedTimeMillis DESC";
                break;
        }

        try{
            // This returns null on SQLiteException, and the base loader then keeps its previous
            // cursor.
            c = new DBOpenHelper().getDBConnection(getContext()).rawQuery(offlineSQL, new String[]{likeArg, likeArg, likeArg});
        } catch (SQLiteException e){
            logger.log(Level.SEVERE, "OfflineSongsLoader encountered an SQLiteException with message [" + e.getMessage() + "] for query:\n " + offlineSQL, e);
        }
        return c;
    }
}
