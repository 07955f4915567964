package com.quadetia.android.v1.sync.task;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.AppendSongToPlaylist;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.database.writer.PlaylistSyncWriter;
import com.quadetia.android.v1.sync.PlaylistSyncController;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sync task for adding a song to a playlist.
 *
 */
public class AddSongToPlaylistSyncTask extends SyncTask<PlaylistSyncWriter.Factory> {
    private static final Logger logger = Logger.getLogger(AddSongToPlaylistSyncTask.class.getName());

    private final long songId;

    /**
     * Protected constructor
     *
     * @param songId The song id to be added to the playlist
     * @param playlistId The id of the playlist
     */
    protected AddSongToPlaylistSyncTask(final long songId, final long playlistId) {
        // The playlist id becomes the base task's id, which fetchPage receives.
        super(playlistId);
        this.songId = songId;
    }

    /**
     * Adds the song to the playlist on the server.
     *
     * @param page Unused
     * @param playlistId The playlist id that our song will be added
     */
    @Override
    protected JSONObject fetchPage(int page, long playlistId) throws Exception {
        logger.finest("Adding song [" + songId + "] to playlist [" + playlistId + "]");
        // parse does not read the result.
        return new APIRequestHandler<JSONObject>().execute(ApplicationState.getInstance(),
                new AppendSongToPlaylist(playlistId, songId));
    }

    /**
     * Factory for dependency injection of the inserter.
     */
    @Override
    protected PlaylistSyncWriter.Factory instantiateFactory() {
        return new PlaylistSyncWriter.Factory();
    }

    /**
     * Parse the result of adding songs to a playlist.
     *
     *  There is no need to actually parse and insert the information into
     *  the database, so simply tell the PlaylistSyncController to do a
     *  full resync. We return false so no further pages are fetched.
     * @param page Unused
     * @param jobj Unused
     * @param inserter Unused
     * @return false
     */
    @Override
    protected boolean parse(int page, JSONObject jobj, PlaylistSyncWriter.Factory inserter) throws Exception {
        // The new song reaches the local database through the controller's full resync, not
        // through this writer. Returning false stops paging.
        PlaylistSyncController.getInstance().sync();
        return false;
    }

    /**
     * AddSongToPlaylistSyncTask.Factory creates a new AddSongToPlaylistSyncTask
     *      with the supplied songId and playlistId
     */
    public static class Factory implements TaskFactory {
        private final long playlistId;
        private final long songId;

        /**
         * Constructor
         *
         * @param songId The songId to be added to the playlist
         * @param playlistId The id of the playlist
         */
        public Factory(final long songId, final long playlistId) {
            // Both arguments are longs, so passing them in the wrong order still compiles. Keep
            // (songId, playlistId) the same here and in build().
            this.playlistId = playlistId;
            this.songId = songId;
        }

        /**
         * Returns a new AddSongToPlaylistSyncTask with the songId and playlistId supplied
         * to {@link Factory#Factory(long, long)}
         */
        @Override
        public AddSongToPlaylistSyncTask build() {
            // Each call builds a new task from the same stored ids.
            return new AddSongToPlaylistSyncTask(songId, playlistId);
        }
    }
}
