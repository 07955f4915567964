package com.quadetia.android.v1.sync.task;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.CreateNewPlaylist;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.database.writer.PlaylistSyncWriter;
import com.quadetia.android.v1.sync.PlaylistSyncController;

import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sync task for adding songs to a new playlist.
 *
 */
public class AddSongsToNewPlaylistSyncTask extends SyncTask<PlaylistSyncWriter.Factory> {
    private static final Logger logger = Logger.getLogger(AddSongToNewPlaylistSyncTask.class.getName());

    private final List<Long> songIds;
    private final String playlistName;

    /**
     * Protected constructor
     *
     * @param songIds The song ids to be added to a new playlist
     * @param playlistName The name for the new playlist that will include the songs.
     */
    protected AddSongsToNewPlaylistSyncTask(final List<Long> songIds, final String playlistName) {
        // A new playlist has no id yet, so the base task is given 0.
        super(0L);
        // The list is stored by reference, not copied, so later changes by the caller show up in
        // fetchPage's logging. A null list fails only when fetchPage iterates it.
        this.songIds = songIds;
        // A null name throws NullPointerException here, at build() time, not when the Factory is
        // constructed.
        this.playlistName = playlistName.trim();
    }

    /**
     * Creates the playlist, holding the songs, on the server.
     *
     * @param page Unused
     * @param id Playlist id, used for logging
     */
    @Override
    protected JSONObject fetchPage(int page, long id) throws Exception {
        // One log line per id. An empty list logs nothing, and a null element logs as "null".
        for(Long songId : songIds){
            logger.finest("Adding song [" + songId + "] to playlist [" + id + "]");
        }

        return new APIRequestHandler<JSONObject>().execute(ApplicationState.getInstance(),
                new CreateNewPlaylist(playlistName, songIds));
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
        // The controller's full resync brings in the new playlist and its songs. Returning false
        // stops paging.
        PlaylistSyncController.getInstance().sync();
        return false;
    }

    /**
     * AddSongsToNewPlaylistSyncTask.Factory creates a new AddSongsToNewPlaylistSyncTask
     *      with the supplied songIds and playlistName
     */
    public static class Factory implements TaskFactory {
        private final String playlistName;
        private final List<Long> songIds;

        /**
         * Constructor
         *
         * @param songIds The songIds to be added to a new playlist
         * @param playlistName The name of the new playlist
         */
        public Factory(final List<Long> songIds, final String playlistName) {
            // The Factory and every task it builds share this list reference. Trimming the name is
            // left to the task constructor.
            this.playlistName = playlistName;
            this.songIds = songIds;
        }

        /**
         * Returns a new AddSongsToNewPlaylistSyncTask with the songIds and playlistName supplied
         * to {@link Factory#Factory(List, String)}
         */
        @Override
        public AddSongsToNewPlaylistSyncTask build() {
            return new AddSongsToNewPlaylistSyncTask(songIds, playlistName);
        }
    }

}
