/*
 * Loads the favorite songs, joined to song, artist, album and offline data, filtered by the search
 * constraint and ordered by the chosen sort, and returns the Cursor to the base loader.
 * Connectivity decides whether only offline-available favorites appear. After a successful query,
 * the row count is logged at FINE, and the SQL and the column names at FINEST. A reload follows
 * any change broadcast that names the my-music, favorites or offline table.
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

/** Returns a {@link Cursor} of Favorite Songs.
 */
public class FavoriteSongsLoader extends DBCursorLoader{

    private static final Logger logger = Logger.getLogger(FavoriteSongsLoader.class.getName());

    public enum SortOrder{ DATE_ADDED, ARTIST_NAME, SONG_TITLE }

    private final SortOrder sortOrder;

    public FavoriteSongsLoader(Context context, SortOrder sortOrder) {
        super(context,
                DBWriteResult.Tables.MY_MUSIC, DBWriteResult.Tables.FAVORITES, DBWriteResult.Tables.OFFLINE);
        this.sortOrder = sortOrder;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor c = null;

        String offlineStatus = "";
        // Offline, the inner join drops favorites with no offline_songs row. Online, the left join
        // keeps them with cs.isDownloaded null.
        if (!NetworkState.isConnectedOrConnecting())
            offlineStatus = "JOIN offline_songs cs ON cs.songId = s.songId\n";
        else
            offlineStatus = "LEFT JOIN offline_songs cs ON cs.songId = s.songId\n";

        String constraint = getSearchConstraint();
        // The search term is bound as a query argument rather than concatenated into the SQL.
        String likeArg = "%" + constraint + "%";
        String favoritesSQL;
        // Rows come from favorite_songs, so isFavorite and isMyMusic are emitted as constant 1,
        // whatever my_music holds. In SQLite "==" means the same as "=".
        favoritesSQL = "SELECT fs.songId, s.songName, ar.artistId, ar.artistName,\n" +
                "al.albumId, al.albumName, al.coverArtFilename, s.isLowBitrateAvailable, s.flags, " +
                "cs.isDownloaded, 1 isMyMusic, 1 isFavorite,\n" +
                "fs.favoriteAddedTimeMillis, fs._id\n" +
                "FROM favorite_songs fs\n" +
                "JOIN songs s ON s.songId == fs.songId\n" +
                "JOIN artists ar ON ar.artistId == s.artistId\n" +
                "JOIN albums al ON al.albumId == s.albumId\n" +
                offlineStatus +
                "WHERE (s.songName LIKE ?)\n" +
                " OR (ar.artistName LIKE ?)\n" +
                " OR (al.albumName LIKE ?)\n";

        // DATE_ADDED lists the most recently favorited songs first, using favoriteAddedTimeMillis.
        // The two name sorts ignore case.
        switch (sortOrder){
            case ARTIST_NAME:
                favoritesSQL += "ORDER BY ar.artistName COLLATE NOCASE ASC"; break;
            case SONG_TITLE:
                favoritesSQL += "ORDER BY s.songName COLLATE NOCASE ASC"; break;
            case DATE_ADDED:
                favoritesSQL += "ORDER BY fs.favoriteAddedTimeMillis DESC"; break;
        }

        try{
            c = new DBOpenHelper().getDBConnection(getContext()).rawQuery(favoritesSQL, new String[]{likeArg, likeArg, likeArg});
            // This runs only when rawQuery returned without throwing. The count is logged at FINE
            // and the full SQL at FINEST.
            logger.fine("Retrieved favorites cursor; count [" + c.getCount() + "]:");
            logger.finest("{ " + favoritesSQL + " }");

            String colListString = "";
            // Builds text such as "{ songId, songName, ..., _id,  } ", with a trailing separator
            // after the last name. It is logged at FINEST.
            for (int i = 0; i < c.getColumnCount(); ++i){
                colListString += c.getColumnNames()[i] + ", ";
            }
            colListString = "{ " + colListString + " } ";

            logger.finest(colListString);
        } catch (SQLiteException e){
            logger.log(Level.SEVERE, "FavoriteSongsLoader encountered an SQLiteException with message [" + e.getMessage() + "] for query:\n " + favoritesSQL, e);
        }
        // This is null if the query threw an SQLiteException. The base loader then keeps its
        // previous cursor.
        return c;
    }
}
