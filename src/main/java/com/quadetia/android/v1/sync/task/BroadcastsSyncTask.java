/*
 * Fetches the combined top broadcasts in a single request and stores each broadcast, together with
 * the song, album and artist of its active track. fetchPage returns the raw response, and parse
 * walks its entries, handing each broadcast row to the BroadcastsSyncWriter built by
 * instantiateFactory. Track rows go through a separate CollectionSyncWriter for each entry, queued
 * on DBController before that entry's broadcast row is inserted. An entry whose JSON is missing a
 * key that is read is skipped and counted, and the remaining entries are still parsed. parse
 * always returns false, so only one page is requested.
 */
package com.quadetia.android.v1.sync.task;

import android.content.Context;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.cowbell.CowbellClient;
import com.quadetia.android.lib.api.cowbell.methods.GetTopBroadcastsCombined;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.database.DBController;
import com.quadetia.android.v1.database.writer.BroadcastsSyncWriter;
import com.quadetia.android.v1.database.writer.CollectionSyncWriter;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronization task for retrieving Broadcasts information.
 *
 */
public class BroadcastsSyncTask extends SyncTask<BroadcastsSyncWriter.Factory> {
    private static final Logger logger = Logger.getLogger(BroadcastsSyncTask.class.getName());

    /**
     * Protected constructor
     *
     */
    protected BroadcastsSyncTask() {
        // No id is needed, because fetchPage ignores the id it is given, so 0 is passed.
        super(0L);
    }

    /**
    * Fetch a page of data from the API. There is never more than one
    * page, so there is no need to pass in the page or userid parameters.
    */
    @Override
    protected JSONObject fetchPage(int page, long userid) throws Exception {
            logger.fine("BroadcastsSyncTask: Fetching Page [" + page + "]");

            final Context context = ApplicationState.getInstance();
            final APIRequestHandler requestHandler = new APIRequestHandler();
            final CowbellClient client = new CowbellClient.Factory().build(context);
            // The whole response is returned unchanged, and parse reads result.all from it.
            return (JSONObject) requestHandler.execute(context, client, new GetTopBroadcastsCombined());
    }

    /**
     * BroadcastsSyncWriter.Factory dependency injection.
     */
    @Override
    protected BroadcastsSyncWriter.Factory instantiateFactory() {
        return new BroadcastsSyncWriter.Factory();
    }

    /**
    * Parse the result
    *
    * @param page Unused
    * @param jobj The page data to parse
    * @param inserter BroadcastsSyncWriter.Factory to insert the parsed broadcasts into the DB
    * @return false, there is never another page
    */
    @Override
    protected boolean parse(int page, JSONObject jobj, BroadcastsSyncWriter.Factory inserter) throws Exception {
        // The entries are stored as an object keyed by name rather than as an array, so the loop
        // below walks them by key.
        final JSONObject jsonAll = jobj.getJSONObject("result").getJSONObject("all");

        if (jsonAll == null || jsonAll.length() == 0) {
            // If the object is null, or empty, then there is nothing to parse
            return false;
        }

        // jsonAll is non-empty here, so names() gives at least one key to loop over.
        final JSONArray keysJsonArray = jsonAll.names();

        // Counts the skipped entries so that the closing log can report how many succeeded.
        int failedAttempts = 0;
        for (int i = 0; i < keysJsonArray.length(); i++) {
            try {
                final JSONObject broadcastEntry = jsonAll.getJSONObject(keysJsonArray.getString(i));
                String metaData = broadcastEntry.getString("sub");
                // When the value contains a colon, only the segment after the first colon is kept:
                // "a:b" gives "b", "a:b:c" also gives "b", and a value with no colon is kept
                // whole.
                String[] split = metaData.split(":");
                if (split.length > 1) {
                    metaData = split[1];
                }
                final String broadcastForeignId = metaData;
                final String broadcastName = broadcastEntry.getString("n");
                // Only the first user in the entry is read, and an empty users array throws
                // JSONException, which skips the entry.
                final JSONObject user = broadcastEntry.getJSONArray("users").getJSONObject(0);

                final JSONObject pageName = user.getJSONObject("pageNameData");

                final long userId = user.getLong("UserID");
                final String userName = user.getString("FName");
                final String userImageFilename = user.getString("Picture");

                final long playCount = pageName.getLong("BroadcastListens");
                final long followersCount = pageName.getLong("FollowedCount");
                final long listenersCount = broadcastEntry.getLong("subscribers_count");

                // Every field of the active track is read from its b object.
                final JSONObject currentTrack = broadcastEntry.getJSONObject("s").getJSONObject("active");
                final long songId = currentTrack.getJSONObject("b").getLong("sID");
                final long albumId = currentTrack.getJSONObject("b").getLong("alID");
                final long artistId = currentTrack.getJSONObject("b").getLong("arID");

                final String songName = currentTrack.getJSONObject("b").getString("sN");
                final String albumName = currentTrack.getJSONObject("b").getString("alN");
                final String artistName = currentTrack.getJSONObject("b").getString("arN");
                final long flags = currentTrack.getJSONObject("b").getLong("f");
                final String coverArtFilename = currentTrack.getJSONObject("b").getString("art");
                String broadcastGenre = "";
                // t may be absent or JSON null, and in either case the genre keeps its default.
                if (broadcastEntry.has("t") && !broadcastEntry.isNull("t")) {
                    final JSONObject genre = broadcastEntry.getJSONObject("t");
                    broadcastGenre = genre.getString("n");
                }
                final String broadcastImageFilename = broadcastEntry.getString("i");

                // A new writer for each entry holds only that entry's rows, so an entry that
                // throws before queueWriter leaves none of its own rows queued.
                final CollectionSyncWriter.Factory collectionInserter = new CollectionSyncWriter.Factory();
                // These statements will take care of adding the entries to the DB
                // before we attempt to add the broadcast entry.
                collectionInserter.insertToSongs(songId, songName, artistId, albumId, true, flags);
                collectionInserter.insertToAlbums(albumId, albumName, artistId, coverArtFilename);
                collectionInserter.insertToArtists(artistId, artistName);
                DBController.getInstance().queueWriter(collectionInserter);
                inserter.insert(broadcastForeignId, broadcastName, userId, playCount,
                            listenersCount, followersCount, songId, broadcastImageFilename,
                            userName, userImageFilename, broadcastGenre);
            } catch (final JSONException e) {
                // Only JSONException is caught, so one malformed entry is skipped, while any other
                // exception aborts the whole parse.
                logger.warning(getClass().getSimpleName()
                            + ": Caught Exception of type [" + e.getClass().getSimpleName()
                            + "] while attempting to parse broadcast entry; skipping.");
                failedAttempts++;
            }
        }
        // Each key counts as one attempt: with 5 keys and 1 failure, this logs 4.
        logger.info("BroadcastsSyncTask: Successfully parsed ["
                + (jsonAll.length() - failedAttempts) + "] entries.");
        // The response holds every broadcast at once, so no further page is requested.
        return false;
    }

    /**
     * BroadcastsSyncTask.Factory creates a new BroadcastsSyncTask.
     */
    public static class Factory implements TaskFactory<BroadcastsSyncWriter.Factory> {

        /**
         * Returns a new BroadcastsSyncTask
         */
        @Override
        public BroadcastsSyncTask build() {
            return new BroadcastsSyncTask();
        }
    }
}
