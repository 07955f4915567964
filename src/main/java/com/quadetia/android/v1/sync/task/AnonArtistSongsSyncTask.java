package com.quadetia.android.v1.sync.task;

import android.content.Context;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.cowbell.CowbellClient;
import com.quadetia.android.lib.api.cowbell.methods.ArtistGetSongs;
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
 * Synchronization task for retrieving artist information anonymously.
 *
 */
public class AnonArtistSongsSyncTask extends SyncTask<CollectionSyncWriter.Factory> {
    private static final Logger logger = Logger.getLogger(AnonArtistSongsSyncTask.class.getName());

    /**
     * Protected constructor
     *
     * @param artistid ID of artist to retrieve
     */
    protected AnonArtistSongsSyncTask(final long artistid) {
        // The artist id becomes the base task's id.
        super(artistid);
    }

    /**
     * Fetch a page of data from the API.
     *
     * @param page Page Number of the response
     * @param artistid ID of the artist whose songs are fetched
     */
    @Override
    protected JSONObject fetchPage(int page, long artistid) throws Exception {
        logger.finest("AnonArtistSongsSyncTask: Fetching Page [" + page + "]");
        final Context context = ApplicationState.getInstance();
        // parse reads "songs" and "pager" from the result object.
        return new APIRequestHandler<JSONObject>().execute(
                context,
                new CowbellClient.Factory().build(context),
                new ArtistGetSongs(artistid, page)).getJSONObject("result");
    }

    /**
     * CollectionSyncWriter.Factory dependency injection.
     *
     *  Also, register to be notified once the inserter has completed its work.
     */
    @Override
    protected CollectionSyncWriter.Factory instantiateFactory() {
        final CollectionSyncWriter.Factory inserter = new CollectionSyncWriter.Factory();

        // ON_DONE fires once this writer is finished. It counts down the controller's artist-songs
        // latch to release whoever waits on it. The result is only logged.
        inserter.registerCallback(CallbackTask.Callbacks.ON_DONE, new CallbackManager.Callback<Object>() {
            @Override
            public void call(Object args) throws InterruptedException {
                final boolean wasCountedDown = CollectionSyncController.getInstance()
                        .countDownArtistSongsLatch();
                logger.severe(getClass().getSimpleName()
                        + ": ON_DONE callback called, countDownSyncLatch() returned ["
                        + wasCountedDown + "]");
            }
        });
        return inserter;
    }

    /**
     * Parse the response of the anonymous artist songs request.
     *
     * @param page Page number of the parsed data.
     * @param jobj JSONObject containing the parsed data
     * @param inserter CollectionSyncWriter.Factory to insert the parsed data into the DB
     * @return Returns TRUE if there is another page of data
     * @throws Throws an exception to abort the retrieval of anonymous artist song data,
     *                  if an error occurs.
     */
    @Override
    protected boolean parse(int page, JSONObject jobj, CollectionSyncWriter.Factory inserter) throws Exception {
        boolean hasNextPage = false;
        // getJSONArray throws JSONException if "songs" is absent, so a page without that key
        // aborts the task.
        final JSONArray jsonCandidate = jobj.getJSONArray("songs");
        // An empty songs array falls through to the pager check below instead of being treated as
        // success with more pages.
        if (jsonCandidate != null && jsonCandidate.length() != 0) {
            for (int i = 0; i < jsonCandidate.length(); i++) {
                final JSONObject json = jsonCandidate.getJSONObject(i);
                final long songId = json.getLong("songID");
                final String songName = json.getString("songName").trim();

                // albumID is read only for a non-blank albumName. A song with no album keeps
                // albumId 0 and needs no albumID key.
                long albumId = 0;
                final String albumName = json.getString("albumName").trim();
                if (albumName.length() > 0) {
                    albumId = json.getLong("albumID");
                } else {
                    logger.warning("AnonArtistSongsSyncTask: Error parsing song data for id ["
                            + songId + "], no albumName supplied.");
                }

                // artistID is read only for a non-blank artistName, otherwise artistId stays 0.
                long artistId = 0;
                final String artistName = json.getString("artistName").trim();
                if (artistName.length() > 0) {
                    artistId = json.getLong("artistID");
                } else {
                    logger.warning("AnonArtistSongsSyncTask: Error parsing song data for id ["
                            + songId + "], no artistName supplied.");
                }
                // Required keys. Any missing one throws JSONException and stops the page at this
                // song.
                final String coverArtFilename = json.getString("coverArtFilename").trim();
                final boolean isLowBitrateAvailable = json.getBoolean("isLowBitrateAvailable");
                final long flags = json.getLong("flags");

                // Insert into the database
                inserter.insertToSongs(songId, songName, artistId, albumId, isLowBitrateAvailable, flags);
                // Blank-name songs still produce artist and album rows, keyed by id 0 with an
                // empty name.
                inserter.insertToArtists(artistId, artistName);
                inserter.insertToAlbums(albumId, albumName, artistId, coverArtFilename);
            }
            logger.fine("AnonArtistSongsSyncTask: Successfully parsed [" + jsonCandidate.length() + "] entries.");
            // "pager" must be present or this throws. Another page is requested only when
            // hasNextPage is true.
            final JSONObject pager = jobj.getJSONObject("pager");
            hasNextPage = pager != null && pager.getBoolean("hasNextPage");
        } else {
            // No songs but hasNextPage true is treated as a failed sync and aborted, rather than
            // looping on empty pages. No songs and no next page simply ends with false.
            final JSONObject pager = jobj.getJSONObject("pager");
            if (pager != null && pager.getBoolean("hasNextPage")) {
                throw new Exception("AnonArtistSongsSyncTask: No song data for page, but has more == true; sync failed, aborting.");
            }
        }
        return hasNextPage;
    }

    /**
     * AnonArtistSongsSyncTask.Factory creates a new AnonArtistSongsSyncTask
     *      with the supplied artistId
     */
    public static class Factory implements TaskFactory<CollectionSyncWriter.Factory> {
        private final long artistid;

        /**
         * Constructor
         *
         * @param artistid The artistId that the AnonArtistSongsSyncTask will use.
         */
        public Factory(final long artistid) {
            // The id is stored as given and passed unchanged to each task built.
            this.artistid = artistid;
        }

        /**
         * Returns a new AnonArtistSongsSyncTask with the artistId supplied
         * to {@link Factory#Factory(long)}
         */
        @Override
        public AnonArtistSongsSyncTask build() {
            return new AnonArtistSongsSyncTask(artistid);
        }

    }
}
