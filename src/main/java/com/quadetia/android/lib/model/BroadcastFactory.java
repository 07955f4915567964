package com.quadetia.android.lib.model;

import android.database.Cursor;

import java.util.List;
import java.util.logging.Logger;

/**
 * A factory class which builds Broadcasts
 */
public class BroadcastFactory {

    private static final Logger logger = Logger.getLogger(BroadcastFactory.class.getName());

    private static final String BROADCAST_ID = "broadcastId";
    private static final String BROADCAST_NAME = "broadcastName";
    private static final String GENRE = "genre";
    private static final String LISTENER_COUNT = "listenerCount";
    private static final String SONG_NAME = "songName";
    private static final String ARTIST_NAME = "artistName";
    private static final String BROADCAST_IMAGE_FILENAME = "broadcastCoverImageFilename";
    private static final String USER_NAME = "userName";
    private static final String USER_IMAGE = "userImageFilename";
    private static final String PLAY_COUNT = "playCount";

    /**
     * Not implemented.
     * @param from a cursor over broadcast rows
     * @return always null
     */
    public List<Broadcast> buildAll(Cursor from) {
        return null;
    }

    /**
     * Constructs a new Broadcast object from the current row of a cursor
     * @param from a cursor whose current row contains the attributes of the
     * broadcast.
     * @return a Broadcast object which was constructed from the cursor, or null if
     * a broadcast could not be constructed.
     */
    public static Broadcast build(Cursor from) {
        Broadcast broadcast = null;
        // For a cursor missing any column, the method logs a warning and returns null, so callers
        // must handle null. The cursor must also sit on a valid row before this call.
        if(!cursorIsValid(from)) {
            logger.warning("BroadcastFactory attempted to build Broadcast out of an invalid cursor");
        } else {
            final String broadcastId = from.getString(from.getColumnIndex(BROADCAST_ID));
            final String broadcastTitle = from.getString(from.getColumnIndex(BROADCAST_NAME));
            final String broadcastGenre = from.getString(from.getColumnIndex(GENRE));
            final String broadcastNowPlayingSong = from.getString(from.getColumnIndex(SONG_NAME));
            final String broadcastNowPlayingArtist = from.getString(from.getColumnIndex(ARTIST_NAME));
            // The background URL field is filled from the cover image filename column.
            final String broadcastBackgroundUrl = from.getString(from.getColumnIndex(BROADCAST_IMAGE_FILENAME));
            final int broadcastNumListeners = from.getInt(from.getColumnIndex(LISTENER_COUNT));

            final String broadcasterName = from.getString(from.getColumnIndex(USER_NAME));
            final String broadcasterImageFilename = from.getString(from.getColumnIndex(USER_IMAGE));

            final int broadcastNumPlays = from.getInt(from.getColumnIndex(PLAY_COUNT));
            // Integer division truncates, and the thresholds are strict. For example, 999 gives
            // "999", 1000 gives "1000", 1500 gives "1k", 1000000 gives "1000k", and 2500000 gives
            // "2m".
            String broadcastNumPlaysString = String.valueOf(broadcastNumPlays);
            if (broadcastNumPlays > 1000000) {
                broadcastNumPlaysString =
                    String.valueOf(broadcastNumPlays / 1000000) + "m";
            } else if (broadcastNumPlays > 1000){
                broadcastNumPlaysString =
                    String.valueOf(broadcastNumPlays / 1000) + "k";
            }

            broadcast = new Broadcast(broadcastId, broadcastTitle, broadcastGenre,
                    broadcastNowPlayingSong, broadcastNowPlayingArtist, broadcastBackgroundUrl,
                    broadcastNumListeners, broadcasterName, broadcasterImageFilename,
                    broadcastNumPlays, broadcastNumPlaysString);
        }
        return broadcast;
    }

    /**
     * Checks whether a cursor containes all the fields necessary to build a broadcast
     * from
     * @param cursor the cursor to check
     * @return true if 'cursor' contains all necessary fields to build a broadcast,
     * false otherwise.
     */
    public static boolean cursorIsValid(Cursor cursor) {
        // Only column presence is checked. Row position and cell values are not checked, so a null
        // cell still reaches getString or getInt.
        return (cursor.getColumnIndex(BROADCAST_ID) != -1
                && cursor.getColumnIndex(BROADCAST_NAME) != -1
                && cursor.getColumnIndex(GENRE) != -1
                && cursor.getColumnIndex(LISTENER_COUNT) != -1
                && cursor.getColumnIndex(SONG_NAME) != -1
                && cursor.getColumnIndex(ARTIST_NAME) != -1
                && cursor.getColumnIndex(BROADCAST_IMAGE_FILENAME) != -1
                && cursor.getColumnIndex(USER_NAME) != -1
                && cursor.getColumnIndex(USER_IMAGE) != -1
                && cursor.getColumnIndex(PLAY_COUNT) != -1);
    }
}
