package com.quadetia.android.v1.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * A factory class which builds Playlists from rows of the playlists or subscribed_playlists table.
 */
public class PlaylistFactory {

    private static final String PLAYLIST_ID = "playlistId";
    private static final String PLAYLIST_NAME = "playlistName";
    private static final String ADDED_TIME = "playlistAddedTimeMillis";
    private static final String MODIFIED_TIME = "playlistModifiedTimeMillis";
    private static final String IS_OUT_OF_DATE = "isOutOfDate";
    private static final String NUM_SONGS = "numSongs";
    private static final String NUM_OFFLINE_SONGS = "numOfflineSongs";
    // Columns of subscribed_playlists rows only
    private static final String USER_ID = "userId";
    private static final String USERNAME = "username";
    private static final String SUBSCRIBED_ADDED_TIME = "subscribedPlaylistAddedTimeMillis";
    private static final String SUBSCRIBED_MODIFIED_TIME = "subscribedPlaylistModifiedTimeMillis";

    /**
     * Builds the playlist of the cursor's current row. A row with a userId column is read as a
     * subscribed playlist.
     */
    public Playlist build(Cursor from) {
        final boolean isSubscribed = from.getColumnIndex(USER_ID) != -1;
        return new Playlist(from.getLong(from.getColumnIndex(PLAYLIST_ID)),
                from.getString(from.getColumnIndex(PLAYLIST_NAME)),
                isSubscribed ? from.getLong(from.getColumnIndex(USER_ID)) : 0L,
                isSubscribed ? from.getString(from.getColumnIndex(USERNAME)) : null,
                from.getLong(from.getColumnIndex(isSubscribed ? SUBSCRIBED_ADDED_TIME : ADDED_TIME)),
                from.getLong(from.getColumnIndex(isSubscribed ? SUBSCRIBED_MODIFIED_TIME : MODIFIED_TIME)),
                from.getInt(from.getColumnIndex(IS_OUT_OF_DATE)) == 1,
                from.getInt(from.getColumnIndex(NUM_SONGS)),
                from.getInt(from.getColumnIndex(NUM_OFFLINE_SONGS)));
    }

    /**
     * Reads every row from the first and leaves the cursor open.
     */
    public List<Playlist> buildAll(Cursor from) {
        final List<Playlist> playlists = new ArrayList<Playlist>();
        if (from.moveToFirst()) {
            do {
                playlists.add(build(from));
            } while (from.moveToNext());
        }
        return playlists;
    }
}
