/*
 * Syncs the popular songs list in one request, with no user or id input, and hands each song to
 * the writer with a running sort index. fetchPage returns the whole response, and parse reads
 * result.Songs and returns false whatever it holds. The writer's ON_DONE callback counts down
 * PopularSyncController's sync latch.
 */
package com.quadetia.android.v1.sync.task;

import android.content.Context;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.cowbell.CowbellClient;
import com.quadetia.android.lib.api.cowbell.methods.PopularGetSongs;
import com.quadetia.android.lib.util.CallbackManager;
import com.quadetia.android.lib.util.scheduler.CallbackTask;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.database.writer.PopularSyncWriter;
import com.quadetia.android.v1.sync.PopularSyncController;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @see SyncTask
 */
public class PopularSyncTask extends SyncTask<PopularSyncWriter.Factory> {

    private static final Logger logger = Logger.getLogger(PopularSyncTask.class.getName());

    /**
     * Gives each inserted song its order in the list: 0 for the first song parsed by this task,
     * then 1, 2 and so on across every parse call.
     */
    private final AtomicLong sortIndex = new AtomicLong(0);

    /**
     * Passes 0 as the task input; fetchPage ignores it.
     */
    protected PopularSyncTask() {
        super(0L);
    }

    @Override
    protected JSONObject fetchPage(int page, long ignored) throws Exception {

        logger.fine("PopularSyncTask: Fetching Page [" + page + "]");

        Context context = ApplicationState.getInstance();

        // PopularGetSongs takes no page or id, so every call requests the same list.
        return (JSONObject)(new APIRequestHandler()).execute(
                context,
                new CowbellClient.Factory().build(context),
                new PopularGetSongs());

    }

    @Override
    protected PopularSyncWriter.Factory instantiateFactory() {
        final PopularSyncWriter.Factory factory = new PopularSyncWriter.Factory();
        // Counts down the popular sync latch once the writer reports ON_DONE; the returned flag
        // only reaches the log.
        factory.registerCallback(CallbackTask.Callbacks.ON_DONE, new CallbackManager.Callback<Object>() {
            @Override
            public void call(Object result) throws InterruptedException {
                final boolean onZero = PopularSyncController.getInstance().countDownSyncLatch();
                logger.log(Level.SEVERE, this.getClass().getSimpleName() + ": ON_DONE callback " +
                        "called, countDownSyncLatch() returned [" + onZero + "]");
            }
        });
        return factory;
    }

    @Override
    protected boolean parse(int page, JSONObject data, PopularSyncWriter.Factory writer)
            throws Exception {

        logger.warning(data.toString(2));
        
    	// Throws when result or Songs is missing; an empty Songs array inserts nothing and still
    	// returns false.
    	final JSONArray songs = data.getJSONObject("result").getJSONArray("Songs");
        
    	
        for (int index = 0; index < songs.length(); index++) {

            final JSONObject songObj = songs.getJSONObject(index);

            final long songId = songObj.getLong("SongID");
            final String songName = songObj.getString("Name").trim();

            long albumId = 0;
            final String albumName = songObj.getString("AlbumName").trim();
            // An empty album name leaves albumId at 0 without reading AlbumID.
            if (albumName.length() > 0) {

                albumId = songObj.getLong("AlbumID");

            } else {
                logger.log(Level.WARNING, "PopularSyncTask: " +
                        "Error parsing song data for id [" + songId +
                        "], no albumName supplied.");

            }

            long artistId = 0;
            final String artistName = songObj.getString("ArtistName").trim();
            // Likewise an empty artist name keeps artistId at 0 and ArtistID is not read.
            if (artistName.length() > 0) {

                artistId = songObj.getLong("ArtistID");

            } else {
                logger.log(Level.WARNING, "PopularSyncTask: " +
                        "Error parsing song data for id [" + songId +
                        "], no artistName supplied.");

            }

            // Taken in parse order, so the server's order of Songs becomes the stored sort; a
            // freshly built task starts again at 0.
            final long sort = sortIndex.getAndIncrement();
            final String coverArtFilename = songObj.getString("CoverArtFilename").trim();
            // IsLowBitrateAvailable arrives as a number here: 0 gives false, and 1 or any other
            // nonzero value gives true.
            final boolean isLowBitrate = songObj.getLong("IsLowBitrateAvailable") != 0;
            final long flags = songObj.getLong("Flags");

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
                    sort);

        }

        logger.fine("PopularSyncTask: Successfully parsed [" +
                songs.length() + "] entries.");

        // Always false, unlike the hasMore-driven tasks.
        return false;
    }

    /**
     * Factory class specializing in the generation
     * of PopularSyncTasks.
     *
     * @see PopularSyncTask
     */
    public static class Factory implements TaskFactory<PopularSyncWriter.Factory> {

        @Override
        public PopularSyncTask build() {
            return new PopularSyncTask();
        }

    }

}
