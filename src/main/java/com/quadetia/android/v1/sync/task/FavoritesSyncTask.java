package com.quadetia.android.v1.sync.task;

import android.content.ContentValues;
import android.content.Context;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.cowbell.CowbellClient;
import com.quadetia.android.lib.api.cowbell.methods.GetFavorites;
import com.quadetia.android.lib.util.CallbackManager;
import android.util.Pair;
import com.quadetia.android.lib.util.scheduler.CallbackTask;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.database.DBController;
import com.quadetia.android.v1.database.writer.CollectionSyncWriter;
import com.quadetia.android.v1.sync.CollectionSyncController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Synchronization task for retrieving the user's favorite songs.
 *
 */
public class FavoritesSyncTask extends SyncTask<CollectionSyncWriter.Factory> {
    private static final Logger logger = Logger.getLogger(FavoritesSyncTask.class.getName());

    private static final int PAGE_SIZE = 500;

    /**
     * Protected constructor
     *
     * @param userid ID of the user whose favorites are retrieved
     */
    protected FavoritesSyncTask(final long userid) {
        // The user id becomes the base task's id and is passed back to fetchPage.
        super(userid);
    }

    /**
     * Fetch a page of data from the API.
     *
     * @param page Page Number of the response
     * @param userid ID of the user whose favorites are requested
     */
    @Override
    protected JSONObject fetchPage(int page, long userid) throws Exception {
        logger.fine("FavoritesSyncTask: Fetching Page [" + page + "]");

        final Context context = ApplicationState.getInstance();
        final APIRequestHandler requestHandler = new APIRequestHandler();
        final CowbellClient client = new CowbellClient.Factory().build(context);
        return (JSONObject) requestHandler.execute(context, client, new GetFavorites(userid));
    }

    /**
     * CollectionSyncWriter.Factory dependency injection.
     *
     *  Also, register to be notified once the inserter has completed its work.
     */
    @Override
    protected CollectionSyncWriter.Factory instantiateFactory() {
        final CollectionSyncWriter.Factory inserter = new CollectionSyncWriter.Factory();
        // Only this injected writer carries the ON_DONE callback that counts down the controller's
        // sync latch. Writers created in parse for later pages do not.
        inserter.registerCallback(CallbackTask.Callbacks.ON_DONE, new CallbackManager.Callback<Pair<CollectionSyncWriter.Statements, ContentValues>>() {
            @Override
            public void call(Pair<CollectionSyncWriter.Statements, ContentValues> args) throws InterruptedException {
                final boolean wasCountedDown = CollectionSyncController.getInstance()
                        .countDownSyncLatch();
                logger.severe(getClass().getSimpleName()
                        + ": ON_DONE callback called, countDownSyncLatch() returned ["
                        + wasCountedDown + "]");
            }
        });
        return inserter;
    }

    /**
     * Parse the response of the favorite songs request.
     *
     * @param page Page number of the parsed data.
     * @param jobj JSONObject sent to parse favorite song data from.
     * @param inserter CollectionSyncWriter.Factory object
     * @return false, no further pages are fetched.
     * @throws Throws an exception to abort the retrieval of favorite song data,
     *                  if an error occurs.
     */
    @Override
    protected boolean parse(int page, JSONObject jobj, CollectionSyncWriter.Factory inserter) throws Exception {
        logger.warning(jobj.toString(2));
        // Always false, so only one page is ever fetched.
        final boolean hasNextPage = false;
        final JSONArray jsonCandidate;
        // "result" comes in two shapes: a bare array of songs, or an object holding them under
        // "Songs". A missing "result" throws JSONException.
        if (jobj.get("result") instanceof JSONArray) {
            jsonCandidate = jobj.getJSONArray("result");
        } else {
            jsonCandidate = jobj.getJSONObject("result").getJSONArray("Songs");
        }

        // Pages after the first get their own writer, which is queued once the page is parsed
        CollectionSyncWriter.Factory tmpInserter = inserter;

        // Page 0 writes into the injected writer, whose completion drives the sync latch. Later
        // pages would use unregistered writers that are queued directly.
        if (page > 0) {
            tmpInserter = new CollectionSyncWriter.Factory();
        }
        for (int i = 0; i < jsonCandidate.length(); i++) {
            final JSONObject json = jsonCandidate.getJSONObject(i);
            final long songId = json.getLong("SongID");
            final String songName = json.getString("Name").trim();

            long favoriteAddedTimeMillis = 0;
            try {
                // A new formatter per song, since SimpleDateFormat is not thread-safe. Single H, m
                // and s accept one- or two-digit fields, and parsing uses the device's default
                // time zone.
                final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd H:m:s");
                // Only ParseException is caught; it leaves the time at 0. A missing "TSFavorited"
                // key throws JSONException and aborts the page.
                favoriteAddedTimeMillis = df.parse(json.getString("TSFavorited")).getTime();
            } catch (final ParseException e) {
                logger.warning("FavoritesSyncTask: Failed to parse favorites timestamp; using default.");
            }

            // AlbumID is read only for a non-blank AlbumName, otherwise albumId stays 0.
            long albumId = 0;
            final String albumName = json.getString("AlbumName").trim();
            if (albumName.length() > 0) {
                albumId = json.getLong("AlbumID");
            } else {
                logger.warning("FavoritesSyncTask: Error parsing song data for id ["
                        + songId + "], no albumName supplied.");
            }

            // ArtistID is read only for a non-blank ArtistName, otherwise artistId stays 0.
            long artistId = 0;
            final String artistName = json.getString("ArtistName").trim();
            if (artistName.length() > 0) {
                artistId = json.getLong("ArtistID");
            } else {
                logger.warning("FavoritesSyncTask: Error parsing song data for id ["
                        + songId + "], no artistName supplied.");
            }
            final String coverArtFilename = json.getString("CoverArtFilename").trim();
            // The value is compared as a string, so only exactly "1" counts as available; anything
            // else is false.
            final boolean isLowBitrateAvailable = json.getString("IsLowBitrateAvailable").equals("1");
            final long flags = json.getLong("Flags");
            tmpInserter.insertToFavorites(songId, artistId, artistName, albumId, albumName, favoriteAddedTimeMillis, favoriteAddedTimeMillis);
            tmpInserter.insertToSongs(songId, songName, artistId, albumId, isLowBitrateAvailable, flags);
            tmpInserter.insertToArtists(artistId, artistName);
            tmpInserter.insertToAlbums(albumId, albumName, artistId, coverArtFilename);
        }

        // Reference comparison: true only when a separate writer was created above, i.e. for page
        // > 0.
        if (tmpInserter != inserter) {
            // Queue the extra writer for this page, then pause for 300ms
            DBController.getInstance().queueWriter(tmpInserter);
            // This blocks the sync thread. An interrupt during the sleep propagates out of parse
            // as InterruptedException.
            Thread.sleep(300);
        }
        logger.fine("FavoritesSyncTask: Successfully parsed [" + jsonCandidate.length() + "] entries.");
        return hasNextPage;
    }

    /**
     * FavoritesSyncTask.Factory creates a new FavoritesSyncTask.
     */
    public static class Factory implements TaskFactory<CollectionSyncWriter.Factory> {
        private final long userId;

        /**
         * Constructor
         *
         * @param userId The userId that the FavoritesSyncTask will use.
         */
        public Factory(final long userId) {
            // The user id is stored as given and used for every task this Factory builds.
            this.userId = userId;
        }

        /**
         * Returns a new FavoritesSyncTask
         */
        @Override
        public FavoritesSyncTask build() {
            return new FavoritesSyncTask(userId);
        }

    }
}
