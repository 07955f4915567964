package com.quadetia.android.v1.sync.task;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.CreateNewPlaylist;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.database.writer.PlaylistSyncWriter;
import com.quadetia.android.v1.sync.PlaylistSyncController;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sync task for adding a song to a new playlist.
 *
 */
public class AddSongToNewPlaylistSyncTask extends SyncTask<PlaylistSyncWriter.Factory> {
    private static final Logger logger = Logger.getLogger(AddSongToNewPlaylistSyncTask.class.getName());

    private final long songId;
    private final String playlistName;

    /**
     * Protected constructor
     *
     * @param songId The song id to be added to a new playlist
     * @param playlistName The name for the new playlist that will include the song.
     */
    protected AddSongToNewPlaylistSyncTask(final long songId, final String playlistName) {
        // A new playlist has no id yet, so the base task is given 0 instead of a playlist id.
        super(0L);
        this.songId = songId;
        // The name is trimmed here, not in the Factory, so a null name throws NullPointerException
        // only when build() runs.
        this.playlistName = playlistName.trim();
    }

    /**
     * Creates the playlist, holding the song, on the server.
     *
     * @param page Unused
     * @param id Playlist id, used for logging
     */
    @Override
    protected JSONObject fetchPage(int page, long id) throws Exception {
        logger.finest("Adding song [" + songId + "] to playlist [" + id + "]");
        final List<Long> songs = new ArrayList<Long>();
        songs.add(songId);
        // parse never reads the result.
        return new APIRequestHandler<JSONObject>().execute(ApplicationState.getInstance(),
                new CreateNewPlaylist(playlistName, songs));
    }

    /**
     * Factory for dependency injection of the inserter.
     */
    @Override
    protected PlaylistSyncWriter.Factory instantiateFactory() {
        return new PlaylistSyncWriter.Factory();
    }

    /**
     * Parse the result of adding songs to a new playlist.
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
        // Local rows are not written here; the controller's resync picks up the new playlist.
        // Returning false ends paging after the first page.
        PlaylistSyncController.getInstance().sync();
        return false;
    }

    /**
     * AddSongToNewPlaylistSyncTask.Factory creates a new AddSongToNewPlaylistSyncTask
     *      with the supplied songId and playlistName
     */
    public static class Factory implements TaskFactory {
        private final String playlistName;
        private final long songId;

        /**
         * Constructor
         *
         * @param songId The songId to be added to a new playlist
         * @param playlistName The name of the new playlist
         */
        public Factory(final long songId, final String playlistName) {
            // The name is kept exactly as given; trimming and the null failure happen later, in
            // the task constructor called by build().
            this.playlistName = playlistName;
            this.songId = songId;
        }

        /**
         * Returns a new AddSongToNewPlaylistSyncTask with the songId and playlistName supplied
         * to {@link Factory#Factory(long, String)}
         */
        @Override
        public AddSongToNewPlaylistSyncTask build() {
            // Each call builds a new task from the same stored values.
            return new AddSongToNewPlaylistSyncTask(songId, playlistName);
        }
    }
}
