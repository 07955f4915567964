/*
 * Fetches a user's playlists in one request and queues an insert of each onto the writer,
 * recording each playlist's id with its TSModified value along the way. parse returns false
 * whatever the response holds, and the list of id and timestamp pairs it builds is handed to
 * PlaylistSyncController.prefetchPlaylists once finish has run the base finish step. The writer's
 * ON_DONE callback counts down the controller's sync latch.
 */
package com.quadetia.android.v1.sync.task;

import android.content.ContentValues;
import android.content.Context;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.cowbell.CowbellClient;
import com.quadetia.android.lib.api.cowbell.methods.UserGetPlaylists;
import com.quadetia.android.lib.util.CallbackManager;
import android.util.Pair;
import com.quadetia.android.lib.util.scheduler.CallbackTask;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.database.writer.PlaylistSyncWriter;
import com.quadetia.android.v1.sync.PlaylistSyncController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the playlists of a user and writes them to the database. When the task
 * finishes, the modification timestamps of the playlists are handed to the
 * PlaylistSyncController to prefetch their songs.
 *
 * @see SyncTask
 */
public class PlaylistSyncTask extends SyncTask<PlaylistSyncWriter.Factory> {
    private static final Logger logger = Logger.getLogger(PlaylistSyncTask.class.getName());

    /**
     * Pairs of playlist id and TSModified, filled by parse and read by finish; this class never
     * clears it, so every pair added during the task's life is handed on.
     */
    private final ArrayList<Pair<Long, Long>> timeStamps = new ArrayList<Pair<Long, Long>>();

    /**
     * Factory passes the user id here.
     */
    protected PlaylistSyncTask(long input) {
        super(input);
    }

    @Override
    protected JSONObject fetchPage(int page, long input)
            throws Exception {

        logger.fine("PlaylistSyncTask: Fetching Page [" + page + "]");

        Context context = ApplicationState.getInstance();

        // The page argument is only logged and the request passes 0; the whole response is
        // returned, and parse unwraps result itself.
        return (JSONObject)(new APIRequestHandler()).execute(
                context,
                new CowbellClient.Factory().build(context),
                new UserGetPlaylists(input,0));

    }

    @Override
    protected PlaylistSyncWriter.Factory instantiateFactory() {
        final PlaylistSyncWriter.Factory factory = new PlaylistSyncWriter.Factory();

        // Counts down the controller's sync latch once the writer reports ON_DONE; the returned
        // flag only reaches the log.
        factory.registerCallback(
                CallbackTask.Callbacks.ON_DONE,
                new CallbackManager.Callback<Pair<PlaylistSyncWriter.Statements, ContentValues>>() {

                    @Override
                    public void call(Pair<PlaylistSyncWriter.Statements, ContentValues> result) throws InterruptedException {

                        final boolean onZero = PlaylistSyncController.getInstance().countDownSyncLatch();
                        logger.log(Level.SEVERE, this.getClass().getSimpleName() + ": ON_DONE callback " +
                                "called, countDownSyncLatch() returned [" + onZero + "]");

                    }
                });

        return factory;
    }

    @Override
    protected boolean parse(int page, JSONObject data, PlaylistSyncWriter.Factory writer) throws Exception {

        // getJSONObject and getJSONArray throw when result or Playlists is missing, failing the
        // parse.
        final JSONObject result = data.getJSONObject("result");
        final JSONArray playlists = result.getJSONArray("Playlists");

        // There aren't any playlists to parse..
        if (playlists == null) {

            logger.fine("PlaylistsSyncTask: Playlists array was empty, does the user not have any playlists?");

        } else {

            for (int index = 0; index < playlists.length(); index++) {

                final JSONObject playlistObj = playlists.getJSONObject(index);

                final long playlistId = playlistObj.getLong("PlaylistID");
                final String name = playlistObj.getString("Name").trim();

                // Picture and SongCount are optional and default to an empty string and 0, while
                // PlaylistID, Name and TSModified are required and throw when absent.
                String picture = "";
                if(playlistObj.has("Picture")) {
                    picture = playlistObj.getString("Picture").trim();
                }
                
                long dateAdded = 0;
                try {

                    // Only a malformed TSAdded is caught, leaving dateAdded at 0; a missing
                    // TSAdded key throws JSONException out of parse.
                    final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:m:s");
                    final Date date = format.parse(playlistObj.getString("TSAdded"));
                    dateAdded = date.getTime();

                } catch (ParseException e) {

                    logger.log(Level.WARNING, "PlaylistSyncTask: Failed to parse time added; using default.");

                }

                // TSModified is read as a number, unlike TSAdded, which is parsed from text.
                final long dateModified = playlistObj.getLong("TSModified");
                int songCount = 0;
                if(playlistObj.has("SongCount")) {
                    songCount = playlistObj.getInt("SongCount");
                }

                // Keep the modification timestamp for prefetching the songs of the playlist.
                timeStamps.add(new Pair<Long, Long>(playlistId, dateModified));

                // Insert the current playlist.
                writer.insertToPlaylists(playlistId, name, picture, songCount, dateAdded, dateModified);

            }

            logger.fine("PlaylistSyncTask: Successfully parsed [" +
                    playlists.length() + "] entries.");

        }

        // False regardless of content, unlike the tasks that return hasMore.
        return false;
    }

    /**
     *  Hands the collected playlist timestamps to the controller for prefetching.
     */
    @Override
    protected synchronized void finish(Long input, PlaylistSyncWriter.Factory output) {
        // The base finish runs first; prefetching gets the pairs afterwards, even when no playlist
        // was parsed and the list is empty.
        super.finish(input, output);

        PlaylistSyncController.getInstance().prefetchPlaylists(timeStamps);

    }

    public static class Factory implements TaskFactory<PlaylistSyncWriter.Factory> {

        private final long userId;

        public Factory(long userId) {
            this.userId = userId;
        }

        @Override
        public PlaylistSyncTask build() {
            // Each build gives a new task with an empty timestamp list.
            return new PlaylistSyncTask(userId);
        }

    }

}
