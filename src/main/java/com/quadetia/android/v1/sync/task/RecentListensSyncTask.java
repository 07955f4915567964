/*
 * Syncs the recent listens of one user page by page. fetchPage requests one page for the user and
 * returns the response's result object. parse writes each song with its listen time to the writer
 * and returns the page's hasMore flag, throwing when a page is empty yet claims more. The writer's
 * ON_DONE callback counts down RecentListensSyncController's sync latch.
 */
package com.quadetia.android.v1.sync.task;

import android.content.Context;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.cowbell.CowbellClient;
import com.quadetia.android.lib.api.cowbell.methods.UserGetRecentListens;
import com.quadetia.android.lib.util.CallbackManager;
import com.quadetia.android.lib.util.scheduler.CallbackTask;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.database.writer.RecentListensSyncWriter;
import com.quadetia.android.v1.sync.RecentListensSyncController;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pages through the recent listens of the current user and writes them
 * to the database.
 */
public class RecentListensSyncTask extends SyncTask<RecentListensSyncWriter.Factory> {
    private static final Logger logger = Logger.getLogger(RecentListensSyncTask.class.getName());

    /**
     * Factory passes the user id here as the task input.
     */
    protected RecentListensSyncTask(long input) {
        super(input);
    }

    @Override
    protected JSONObject fetchPage(int page, long input)
            throws Exception {

        logger.fine("RecentListensSyncTask: Fetching Page [" + page + "]");
        
        final Context context = ApplicationState.getInstance();
        // parse reads "songs" and "hasMore" from the result object.
        return new APIRequestHandler<JSONObject>().execute(
                context,
                new CowbellClient.Factory().build(context),
                new UserGetRecentListens(input, page)).getJSONObject("result");
    }

    @Override
    protected RecentListensSyncWriter.Factory instantiateFactory() {
        final RecentListensSyncWriter.Factory factory = new RecentListensSyncWriter.Factory();

        // Counts down the recent-listens sync latch once the writer reports ON_DONE; the returned
        // flag only reaches the log.
        factory.registerCallback(CallbackTask.Callbacks.ON_DONE, new CallbackManager.Callback<Object>() {

            @Override
            public void call(Object result) throws InterruptedException {

                final boolean onZero = RecentListensSyncController.getInstance().countDownSyncLatch();
                logger.log(Level.SEVERE, this.getClass().getSimpleName() + ": ON_DONE callback " +
                       "called, countDownSyncLatch() returned [" + onZero + "]");

            }

        });

        return factory;
    }

    @Override
    protected boolean parse(int page, JSONObject data, RecentListensSyncWriter.Factory writer) throws Exception {

        // Throws if songs is missing; hasMore is read only on the empty path and after all
        // inserts, so a missing hasMore fails the page after its songs are already queued.
        final JSONArray songs = data.getJSONArray("songs");
        boolean returnValue;
        // Worked cases: empty songs with hasMore false returns false and ends cleanly, empty with
        // hasMore true throws, and 20 songs with hasMore true returns true after 20 inserts.
        if (songs == null || songs.length() == 0) {

            returnValue = data.getBoolean("hasMore");
            if (returnValue) {

                throw new Exception("RecentListensSyncTask: No song data for page, but " +
                        "hasMore == true; sync failed, aborting.");

            } else {

                returnValue = false;

            }

        } else {

            for (int index = 0; index < songs.length(); index++) {

                final JSONObject songObj = songs.getJSONObject(index);
                final long songId = songObj.getLong("songID");
                final String songName = songObj.getString("songName").trim();

                long albumId = 0;
                final String albumName = songObj.getString("albumName").trim();
                // An empty album name leaves albumId at 0 without reading albumID.
                if (albumName.length() > 0) {

                    albumId = songObj.getLong("albumID");

                } else {
                    logger.log(Level.WARNING, "RecentListensSyncTask: " +
                            "Error parsing song data for id [" + songId +
                            "], no albumName supplied.");

                }

                long artistId = 0;
                final String artistName = songObj.getString("artistName").trim();
                // Likewise an empty artist name keeps artistId at 0 and artistID is not read.
                if (artistName.length() > 0) {

                    artistId = songObj.getLong("artistID");

                } else {
                    logger.log(Level.WARNING, "RecentListensSyncTask: " +
                            "Error parsing song data for id [" + songId +
                            "], no artistName supplied.");

                }

                // tsAdded is read as a number and stored as the listen's time, with no date-text
                // parsing as in the playlist tasks.
                final long timeAdded = songObj.getLong("tsAdded");
                final String coverArtFilename = songObj.getString("coverArtFilename").trim();
                // isLowBitrateAvailable must be a JSON boolean here, whereas PopularSyncTask reads
                // a number.
                final boolean isLowBitrate = songObj.getBoolean("isLowBitrateAvailable");
                final long flags = songObj.getLong("flags");

                writer.insert(
                        songId,
                        songName,
                        artistId,
                        artistName,
                        albumId,
                        albumName,
                        isLowBitrate,
                        coverArtFilename,
                        flags,
                        timeAdded);

            }

            logger.fine("RecentListensSyncTask: Successfully parsed [" +
                    songs.length() + "] entries.");

            // Read after the loop, so the return reflects this page's own flag.
            returnValue = data.getBoolean("hasMore");

        }

        return returnValue;
    }

    /**
     * Specializes in the creation of recent listen SyncTasks.
     *
     * @see RecentListensSyncTask
     */
    public static class Factory implements TaskFactory<RecentListensSyncWriter.Factory> {

        private final long userId;

        public Factory(long userId) {
            this.userId = userId;
        }

        @Override
        public RecentListensSyncTask build() {
            // Each build gives a new task for the same user id.
            return new RecentListensSyncTask(userId);
        }

    }

}
