/*
 * Loads the songs of one playlist with album, artist, offline and my-music details, limited by the
 * search constraint and ordered by the chosen sort. Unlike the other song loaders, this one
 * applies connectivity in the WHERE clause rather than through the join type. A reload follows any
 * change broadcast that names the playlist-songs, my-music or offline table.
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

/** Returns a {@link Cursor} of songs in the given Playlist.
 */
public class PlaylistSongsLoader extends DBCursorLoader{

    private static final Logger logger = Logger.getLogger(PlaylistSongsLoader.class.getName());

    public enum SortOrder{ DATE_ADDED, ARTIST_NAME, SONG_TITLE }

    private final SortOrder sortOrder;
    /**
     * The id is written into the SQL as a numeric literal, while the search text goes through
     * bound arguments.
     */
    private final long playlistId;

    public PlaylistSongsLoader(final Context context, final SortOrder sortOrder, final long playlistId) {
        super(context,
                DBWriteResult.Tables.PLAYLIST_SONGS, DBWriteResult.Tables.MY_MUSIC, DBWriteResult.Tables.OFFLINE);

        this.playlistId = playlistId;
        this.sortOrder = sortOrder;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor c = null;

        String constraint = getSearchConstraint();
        // The search term is bound as a query argument rather than concatenated into the SQL.
        String likeArg = "%" + constraint + "%";
        // offline_songs is always left joined here, so cs columns are null for songs that are not
        // offline. The offline restriction is added in the WHERE clause instead.
        String playlistSongsSQL = "SELECT s.songId, s.songName, ar.artistId, ar.artistName,\n" +
                "al.albumId, al.albumName, al.coverArtFilename, s.isLowBitrateAvailable, s.flags,\n" +
                "cs.isDownloaded,\n" +
                "CASE WHEN mm._id > 0 THEN 1 ELSE 0 END isMyMusic,\n" +
                "mm.isFavorite, ps._id\n" +
                "FROM playlist_songs ps JOIN songs s ON s.songId = ps.songId\n" +
                "JOIN artists ar ON ar.artistId = s.artistID\n" +
                "JOIN albums al ON al.albumId = s.albumID\n" +
                "LEFT JOIN offline_songs cs ON cs.songId = s.songId\n" +
                "LEFT JOIN my_music mm ON mm.songId = s.songId\n";

        // When offline, only songs that are available offline are listed.
        String whereClause = "";
        // When there is no connection, "cs.songId > 0" drops rows where the left join matched
        // nothing, since NULL > 0 is not true.
        if (!NetworkState.isConnectedOrConnecting()){
            // For playlist 42 this yields "WHERE (playlistId = 42 AND cs.songId > 0)".
            whereClause = "WHERE (playlistId = " + playlistId + " AND cs.songId > 0)\n";
        } else{
            whereClause = "WHERE playlistId = " + playlistId + "\n";
        }

        // The outer parentheses matter because AND binds tighter than OR. Without them, an artist
        // or album match would return rows from any playlist.
        playlistSongsSQL += whereClause +
                "AND ((s.songName LIKE ?)\n" +
                " OR (ar.artistName LIKE ?)\n" +
                " OR (al.albumName LIKE ?))\n";

        switch (sortOrder){
            case ARTIST_NAME:
                playlistSongsSQL += "ORDER BY ar.artistName COLLATE NOCASE ASC"; break;
            case SONG_TITLE:
                playlistSongsSQL += "ORDER BY s.songName COLLATE NOCASE ASC"; break;
            case DATE_ADDED:
                // DATE_ADDED orders by the playlist_songs row id, ascending, rather than by a
                // timestamp.
                playlistSongsSQL += "ORDER BY ps._id ASC";
                break;
        }

        try{
            // Three search placeholders need three arguments. On SQLiteException null is returned.
            c = new DBOpenHelper().getDBConnection(getContext()).rawQuery(playlistSongsSQL, new String[]{likeArg, likeArg, likeArg});
        } catch (SQLiteException e){
            logger.log(Level.SEVERE, "PlaylistSongLoader: Encountered an SQLiteException with message [" + e.getMessage() + "] for query:\n " + playlistSongsSQL, e);
        }
        return c;
    }
}
