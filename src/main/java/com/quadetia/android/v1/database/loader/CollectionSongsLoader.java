/*
 * Runs a search over the songs in the my_music table, joined to song, artist, album and offline
 * data, and returns the resulting Cursor for the base loader to deliver. Each run reads the
 * connectivity state, the current search constraint and the sort order, builds the SQL text from
 * them, and binds the constraint to three LIKE placeholders. The base loader calls
 * loadInBackground again whenever a database change broadcast names one of the tables given to its
 * constructor.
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

/** Returns a {@link Cursor} of My Music Songs.
 */
public class CollectionSongsLoader extends DBCursorLoader{

    private static final Logger logger = Logger.getLogger(CollectionSongsLoader.class.getName());

    /**
     * Each constant selects exactly one ORDER BY clause in loadInBackground.
     */
    public enum SortOrder{ DATE_ADDED, ARTIST_NAME, SONG_TITLE }

    private final SortOrder sortOrder;

    /**
     * A change broadcast naming the my-music, favorites or offline table triggers a reload. The
     * sort order is fixed for the loader's lifetime and must not be null, because a Java switch on
     * a null enum throws NullPointerException.
     */
    public CollectionSongsLoader(Context context, SortOrder sortOrder) {
        super(context,
                DBWriteResult.Tables.MY_MUSIC, DBWriteResult.Tables.FAVORITES, DBWriteResult.Tables.OFFLINE);
        this.sortOrder = sortOrder;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor c = null;

        String offlineStatus = "";
        // When offline, the inner join keeps only songs that have an offline_songs row. When
        // online, the left join keeps every song and leaves cs.isDownloaded null where no such row
        // exists.
        if (!NetworkState.isConnectedOrConnecting())
            offlineStatus = "JOIN offline_songs cs ON cs.songId = s.songId\n";
        else
            offlineStatus = "LEFT JOIN offline_songs cs ON cs.songId = s.songId\n";

        String constraint = getSearchConstraint();
        // The search term is bound as a query argument rather than concatenated into the SQL.
        String likeArg = "%" + constraint + "%";
        // Every row starts from my_music, so isMyMusic is the constant 1. For the constraint
        // "love", each placeholder gets "%love%", which matches any song, artist or album name
        // containing it. An empty constraint gives "%%", which matches every non-null name. A % or
        // _ in the constraint acts as a wildcard.
        String myMusicSongsSQL = "SELECT s.songId, s.songName, ar.artistId, ar.artistName,\n" +
                "al.albumId, al.albumName, al.coverArtFilename, s.isLowBitrateAvailable, s.flags,\n" +
                "cs.isDownloaded, 1 isMyMusic, m.isFavorite,\n" +
                "m.mymusicAddedTimeMillis, m._id\n" +
                "FROM my_music m\n" +
                "JOIN songs s ON s.songId = m.songId\n" +
                "JOIN artists ar ON ar.artistId = s.artistID\n" +
                "JOIN albums al ON al.albumId = s.albumID\n" +
                offlineStatus +
                "LEFT JOIN favorite_songs fs ON fs.songId = s.songId\n" +
                "WHERE (s.songName LIKE ?)\n" +
                " OR (ar.artistName LIKE ?)\n" +
                " OR (al.albumName LIKE ?)\n";

        switch (sortOrder) {
            case ARTIST_NAME:
                myMusicSongsSQL += "ORDER BY ar.artistName COLLATE NOCASE ASC"; break;
            case SONG_TITLE:
                myMusicSongsSQL += "ORDER BY s.songName COLLATE NOCASE ASC"; break;
            case DATE_ADDED:
                myMusicSongsSQL += "ORDER BY m.mymusicAddedTimeMillis DESC";
                break;
        }

        try{
            // On SQLiteException this returns null. The base deliverResult ignores a null cursor,
            // so the last delivered cursor stays current.
            c = new DBOpenHelper().getDBConnection(getContext()).rawQuery(myMusicSongsSQL, new String[]{likeArg, likeArg, likeArg});
        } catch (SQLiteException e){
            logger.log(Level.SEVERE, "LibrarySongsLoader: Encountered an SQLiteException with message [" + e.getMessage() + "] for query:\n " + myMusicSongsSQL, e);
        }
        return c;
    }
}
