package com.quadetia.android.v1.sync.task;

import android.content.Context;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.cowbell.CowbellClient;
import com.quadetia.android.lib.api.cowbell.methods.AlbumGetSongs;
import com.quadetia.android.lib.util.CallbackManager;
import com.quadetia.android.lib.util.scheduler.CallbackTask;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.database.writer.CollectionSyncWriter;
import com.quadetia.android.v1.sync.CollectionSyncController;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Synchronization task for retrieving album information anonymously.
 *
 */
public class AnonAlbumSongsSyncTask extends SyncTask<CollectionSyncWriter.Factory> {
    private static final Logger logger = Logger.getLogger(AnonAlbumSongsSyncTask.class.getName());

    /**
     * Protected constructor
     *
     * @param albumid ID of album to retrieve
     */
    protected AnonAlbumSongsSyncTask(final long albumid) {
        // The album id becomes the base task's id.
        super(albumid);
    }

    /**
     * Fetch a page of data from the API.
     *
     * @param page Page Number of the response
     * @param albumid ID of the album whose songs are fetched
     */
    @Override
    protected JSONObject fetchPage(int page, long albumid) throws Exception {
        logger.fine("AnonAlbumSongsSyncTask: Fetching Page [" + page + "]");
        final Context context = ApplicationState.getInstance();
        // parse reads "songs" and "pager" from the result object.
        return new APIRequestHandler<JSONObject>().execute(
                context,
                new CowbellClient.Factory().build(context),
                new AlbumGetSongs(albumid, page)).getJSONObject("result");
    }

    /**
     * CollectionSyncWriter.Factory dependency injection.
     *
     *  Also, register to be notified once the inserter has completed its work.
     */
    @Override
    protected CollectionSyncWriter.Factory instantiateFactory() {
        final CollectionSyncWriter.Factory inserter = new CollectionSyncWriter.Factory();

        // ON_DONE fires when this writer has finished. It counts down the controller's album-songs
        // latch so anything waiting on that latch can proceed. The boolean result is only logged.
        inserter.registerCallback(CallbackTask.Callbacks.ON_DONE, new CallbackManager.Callback<Object>() {
            @Override
            public void call(Object args) throws InterruptedException {
                final boolean wasCountedDown = CollectionSyncController.getInstance()
                        .countDownAlbumSongsLatch();
                logger.severe(getClass().getSimpleName()
                        + ": ON_DONE callback called, countDownListenAgainLatch() returned ["
                        + wasCountedDown + "]");
            }
        });
        return inserter;
    }

    /**
     * Parse the response of the anonymous album songs request.
     *
     * @param page Page number of the parsed data.
     * @param jobj JSONObject containing the parsed data
     * @param inserter CollectionSyncWriter.Factory to insert the parsed data into the DB
     * @return Returns TRUE if there is another page of data
     * @throws Throws an exception to abort the retrieval of anonymous album song data,
     *                  if an error occurs.
     */
    @Override
    protected boolean parse(int page, JSONObject jobj, CollectionSyncWriter.Factory inserter) throws Exception {
        logger.severe(jobj.toString(2));
        boolean hasNextPage = false;
        // getJSONArray throws JSONException if "songs" is missing, which aborts the whole page.
        final JSONArray jsonCandidate = jobj.getJSONArray("songs");
        // An empty page takes the else branch, where an empty result is only an error if the pager
        // claims more pages.
        if (jsonCandidate != null && jsonCandidate.length() != 0) {
            for (int i = 0; i < jsonCandidate.length(); i++) {
                final JSONObject json = jsonCandidate.getJSONObject(i);
                final long songId = json.getLong("songID");
                final String songName = json.getString("songName").trim();

                // albumID is read only when albumName is non-blank. Otherwise the id stays 0 and a
                // missing albumID key is tolerated.
                long albumId = 0;
                final String albumName = json.getString("albumName").trim();
                if (albumName.length() > 0) {
                    albumId = json.getLong("albumID");
                } else {
                    logger.warning("AnonAlbumSongsSyncTask: Error parsing song data for id ["
                            + songId + "], no albumName supplied.");
                }

                // Same rule for the artist: artistID is read only when artistName is non-blank,
                // otherwise the id stays 0.
                long artistId = 0;
                final String artistName = json.getString("artistName").trim();
                if (artistName.length() > 0) {
                    artistId = json.getLong("artistID");
                } else {
                    logger.warning("AnonAlbumSongsSyncTask: Error parsing song data for id ["
                            + songId + "], no artistName supplied.");
                }
                // These keys are required. A missing one throws JSONException, which ends parsing
                // of this and all later songs on the page.
                final String coverArtFilename = json.getString("coverArtFilename").trim();
                final boolean isLowBitrateAvailable = json.getBoolean("isLowBitrateAvailable");
                final long flags = json.getLong("flags");

                // Insert into the database
                inserter.insertToSongs(songId, songName, artistId, albumId, isLowBitrateAvailable, flags);
                // With a blank name, the artist and album rows are still inserted, with id 0 and
                // an empty name, because every song writes all three rows.
                inserter.insertToArtists(artistId, artistName);
                inserter.insertToAlbums(albumId, albumName, artistId, coverArtFilename);
            }
            logger.fine("AnonAlbumSongsSyncTask: Successfully parsed [" + jsonCandidate.length() + "] entries.");
            // A missing "pager" throws. hasNextPage is true only when the pager says so, e.g. 50
            // songs parsed with hasNextPage true means another page.
            final JSONObject pager = jobj.getJSONObject("pager");
            hasNextPage = pager != null && pager.getBoolean("hasNextPage");
        } else {
            // Empty page: if the server still reports more pages, throw instead of returning true.
            // Otherwise the task could keep paging over empty results. With no more pages, the
            // empty page ends normally with false.
            final JSONObject pager = jobj.getJSONObject("pager");
            if (pager != null && pager.getBoolean("hasNextPage")) {
                throw new Exception("AnonAlbumSongsSyncTask: No song data for page, but has more == true; sync failed, aborting.");
            }
        }
        return hasNextPage;
    }

    /**
     * AnonAlbumSongsSyncTask.Factory creates a new AnonAlbumSongsSyncTask
     *      with the supplied albumId
     */
    public static class Factory implements TaskFactory<CollectionSyncWriter.Factory> {
        private final long albumid;

        /**
         * Constructor
         *
         * @param albumid The albumId that the AnonAlbumSongsSyncTask will use.
         */
        public Factory(final long albumid) {
            // The id is only stored; validation, if any, happens in the task.
            this.albumid = albumid;
        }

        /**
         * Returns a new AnonAlbumSongsSyncTask with the albumId supplied
         * to {@link Factory#Factory(long)}
         */
        @Override
        public AnonAlbumSongsSyncTask build() {
            return new AnonAlbumSongsSyncTask(albumid);
        }

    }
}
