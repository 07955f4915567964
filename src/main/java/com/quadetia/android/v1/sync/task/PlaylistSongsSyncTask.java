/*
 * Syncs the songs of one playlist from the server into the local database, page by page. start
 * first fetches the playlist's metadata and compares its tsAdded time with a time kept in shared
 * preferences. It then either queues a clear of the playlist's stored songs or, when the local
 * copy is newer and rows exist, aborts. fetchPage asks for one page of songs, and parse turns each
 * song into playlist, song, artist and album inserts on the writer, then stamps the preferences.
 * The writer's ON_DONE callback counts down one of two PlaylistSyncController latches, chosen by
 * isSync.
 */
package com.quadetia.android.v1.sync.task;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.cowbell.CowbellClient;
import com.quadetia.android.lib.api.cowbell.methods.GetPlaylistByID;
import com.quadetia.android.lib.api.cowbell.methods.PlaylistGetSongs;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.lib.util.CallbackManager;
import android.util.Pair;
import com.quadetia.android.lib.util.scheduler.CallbackTask;
import com.quadetia.android.lib.util.scheduler.TaskFactory;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.database.DBController;
import com.quadetia.android.v1.database.writer.PlaylistSongsClearWriter;
import com.quadetia.android.v1.database.writer.PlaylistSyncWriter;
import com.quadetia.android.v1.sync.PlaylistSyncController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Songs are paged from the head of a playlist. All songs are let go when a playlist
 * is out of date.
 *
 * @see SyncTask
 */
public class PlaylistSongsSyncTask extends SyncTask<PlaylistSyncWriter.Factory> {
    private static final Logger logger = Logger.getLogger(PlaylistSongsSyncTask.class.getName());

    /**
     * Playlist whose songs are synced; parse uses it for every playlist-song row and for the
     * preferences key it stamps.
     */
    private final long playlistId;

    /**
     * Chooses which PlaylistSyncController latch the ON_DONE callback counts down: the sync latch
     * when true, the playlist-songs latch when false.
     */
    private final boolean isSync;

    /**
     * The playlist position given to the next parsed song. It runs on across pages.
     */
    private int nextPosition = 0;

    /**
     * Hands playlistId to the SyncTask constructor and keeps its own copy for parse, whose
     * signature carries no input.
     */
    protected PlaylistSongsSyncTask(long playlistId, boolean isSync) {
        super(playlistId);

        this.playlistId = playlistId;
        this.isSync = isSync;
    }

    /**
     * After SyncTask.start, compares the server timestamp of this playlist with the
     * locally stored one to decide whether the local copies are cleared or the
     * sync is aborted.
     */
    @Override
    protected synchronized void start(Long input) {
        super.start(input);

        final Context context = ApplicationState.getInstance();

        // Read the local timestamp from the preferences.
        final String playlistPreferencesName = context.getString(R.string.preferences_playlists);
        final SharedPreferences playlistPreferences = context.getSharedPreferences(playlistPreferencesName,
                Activity.MODE_PRIVATE);

        // The local modification timestamp.
        final String playlistLastModifiedLabel = context.getString(
                R.string.PREF_PLAYLIST_LAST_MODIFIED_TIMESTAMP,
                input);
        // With no stored value this reads 0, so the abort branch below is reachable only for a
        // server time below 0, and a first sync clears and reloads.
        final long playlistTimeStamp = playlistPreferences.getLong(playlistLastModifiedLabel, 0);

        // The server modification timestamp.
        long serverTimeStamp = 0;
        JSONObject metaData = null;
        try {

            // Any failure here, such as a missing result or tsAdded field or a failed request,
            // lands in the catch and leaves serverTimeStamp at 0.
            metaData = new APIRequestHandler<JSONObject>().execute(context,
                    new CowbellClient.Factory().build(context),
                    new GetPlaylistByID(input)).getJSONObject("result");

            // Single H, m and s letters accept one- or two-digit fields when parsing, and the text
            // is read in the device's default time zone.
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:m:s");
            final Date date = format.parse(metaData.getString("tsAdded"));
            serverTimeStamp = date.getTime();

        } catch (Exception e) {

            // Not fatal: with serverTimeStamp at 0, a playlist with a stored time above 0 goes to
            // the database check, while one with no stored time is cleared.
            logger.log(Level.WARNING, "PlaylistSongsSyncTask: Couldn't parse timestamp for playlistID [" +
                    playlistId + "], continuing.", e);

        }

        logger.log(Level.SEVERE, "PlaylistSongsSyncTask: Server timestamp [" + serverTimeStamp + "], local [" + playlistTimeStamp + "]");

        // If the server copy is older than the local one and songs of this
        // playlist are already stored locally, the sync is aborted.
        if (serverTimeStamp < playlistTimeStamp) {

            // Worked case: server 1000 and local 2000 enter this branch; if the query finds 5 rows
            // the task aborts, and if it finds 0 the sync runs on without queuing a clear.
            Cursor cursor = null;
            int numCursorEntries = 0;
            try {

                // Check to see if we have any songs of this playlist stored locally.
                final SQLiteDatabase db = new DBOpenHelper().getDBConnection(ApplicationState.getInstance());

                // input is a Long, so the concatenated text is a number; only the row count is
                // used, not the selected columns.
                cursor = db.rawQuery("SELECT songId, playlistId FROM playlist_songs WHERE playlistId = " +
                        input, null);

                numCursorEntries = cursor.getCount();

            } catch (Exception e) {

                // A read failure leaves numCursorEntries at 0, so the task is not aborted and the
                // sync goes ahead.
                logger.log(Level.WARNING,
                        "PlaylistSongsSyncTask : Failed to read DB data for playlist [" +
                        input + "]; forcing update.", e);

            } finally {

                // Closed in finally so the cursor is released whether the count succeeded or
                // threw.
                if (cursor != null && !cursor.isClosed()) {

                    cursor.close();

                }

            }

            if (numCursorEntries > 0) {

                // Reached only when the local copy is strictly newer and has rows; equal
                // timestamps take the else branch and clear instead.
                abort();

            }

        } else {

            // The server copy is newer, clear the local songs of this playlist.
            DBController.getInstance().queueWriter(new PlaylistSongsClearWriter.Factory(input));

        }

    }

    /**
     * Returns only the response's result object; a response without result makes getJSONObject
     * throw out of fetchPage.
     */
    @Override
    protected JSONObject fetchPage(int page, long input)
            throws Exception {

		logger.finest("PlaylistSongsSyncTask: Fetching Page [" + page + "]");
		final Context context = ApplicationState.getInstance();
		// parse reads "songs" and "hasMore" from the result object.
		return new APIRequestHandler<JSONObject>().execute(context,
				new CowbellClient.Factory().build(context),
				new PlaylistGetSongs(input, page)).getJSONObject("result");
    }

    @Override
    protected PlaylistSyncWriter.Factory instantiateFactory() {
        // Builds the writer that parse fills; the ON_DONE callback is where this task signals the
        // controller, and which latch it touches depends on isSync.
        final PlaylistSyncWriter.Factory factory = new PlaylistSyncWriter.Factory();

        if (isSync) {

            factory.registerCallback(
                CallbackTask.Callbacks.ON_DONE,
                new CallbackManager.Callback<Pair<PlaylistSyncWriter.Statements, ContentValues>>() {

                    @Override
                    public void call(Pair<PlaylistSyncWriter.Statements, ContentValues> result) throws InterruptedException {

                        // Counts down the controller's sync latch; the returned flag only reaches
                        // the log.
                        final boolean onZero = PlaylistSyncController.getInstance().countDownSyncLatch();
                        logger.log(Level.SEVERE, this.getClass().getSimpleName() + ": ON_DONE callback " +
                                "called, countDownSyncLatch() returned [" + onZero + "]");

                    }

                });

        } else {

            factory.registerCallback(
                CallbackTask.Callbacks.ON_DONE,
                new CallbackManager.Callback<Object>() {

                    @Override
                    public void call(Object result) throws InterruptedException {

                    	// Counts down the playlist-songs latch; the returned flag only reaches the
                    	// log.
                    	final boolean onZero = PlaylistSyncController.getInstance().countDownPlaylistSongsLatch();
                        logger.log(Level.SEVERE, this.getClass().getSimpleName() + ": ON_DONE callback " +
                                "called, countDownSyncLatch() returned [" + onZero + "]");

                    }

                });

        }

        return factory;
    }

    /**
     * Returns the page's hasMore flag when the page has songs, false for null data or an empty
     * last page, and throws when a page is empty yet claims more.
     */
    @Override
    protected boolean parse(int page, JSONObject data, PlaylistSyncWriter.Factory writer) throws Exception {
        boolean returnValue;
        if (data == null) {

            // Just to be safe in the event that a null object is passed here.
            returnValue = false;

        } else {

            // getJSONArray and getBoolean throw when songs or hasMore is missing, failing the
            // page.
            final JSONArray songs = data.getJSONArray("songs");
            returnValue = data.getBoolean("hasMore");

            if (songs == null || songs.length() == 0) {

                if (returnValue) {

                    // An empty page with hasMore true is treated as a broken response rather than
                    // quietly ending the paging.
                    throw new Exception("PlaylistSyncWriter: No song data for page, but " +
                            "hasMore == true; sync failed, aborting.");

                } else {

                    returnValue = false;

                }

            } else {

                // Each song's position in the playlist is taken from nextPosition, which runs on
                // across pages.
                for (int index = 0; index < songs.length(); index++) {

                    // Worked positions: a first page of 3 songs gets 0, 1 and 2, and the next page
                    // starts at 3, because nextPosition is a field of the task rather than a
                    // local.
                    final JSONObject songObj = songs.getJSONObject(index);
                    final long songId = songObj.getLong("songID");
                    final String songName = songObj.getString("songName").trim();

                    long albumId = 0;
                    final String albumName = songObj.getString("albumName").trim();
                    // An empty album name leaves albumId at 0 without reading albumID, and the
                    // song is still inserted with album 0.
                    if (albumName.length() > 0) {

                        albumId = songObj.getLong("albumID");

                    } else {
                        logger.log(Level.WARNING, "PlaylistSongsSyncTask: " +
                                "Error parsing song data for id [" + songId +
                                "], no albumName supplied.");

                    }

                    long artistId = 0;
                    final String artistName = songObj.getString("artistName").trim();
                    // Same rule for artists: an empty name keeps artistId at 0 and artistID is not
                    // read.
                    if (artistName.length() > 0) {

                        artistId = songObj.getLong("artistID");

                    } else {
                        logger.log(Level.WARNING, "PlaylistSongsSyncTask: " +
                                "Error parsing song data for id [" + songId +
                                "], no artistName supplied.");

                    }

                    final String coverArtFilename = songObj.getString("coverArtFilename").trim();
                    final boolean isLowBitrate = songObj.getBoolean("isLowBitrateAvailable");
                    final long flags = songObj.getLong("flags");

                    // Four inserts per song; artist and album rows are sent per song, so an artist
                    // shared by several songs reaches the writer once for each of them.
                    writer.insertSongToPlaylist(playlistId, songId, System.currentTimeMillis(), nextPosition++);
                    writer.insertToSongs(songId, songName, artistId, albumId, isLowBitrate, flags);
                    writer.insertToArtists(artistId, artistName);
                    writer.insertToAlbums(albumId, albumName, artistId, coverArtFilename);

                }

                // The stamp is the device clock at parse time, not the server's tsAdded; start
                // compares the two on the next run.
                final Context context = ApplicationState.getInstance();

                // Save the current data timestamp.
                final String playlistPreferencesName = context.getString(R.string.preferences_playlists);
                final SharedPreferences playlistPreferences = context.getSharedPreferences(playlistPreferencesName,
                        Activity.MODE_PRIVATE);
                final SharedPreferences.Editor prefEdit = playlistPreferences.edit();
                final String playlistLastModifiedLabel = context.getString(
                        R.string.PREF_PLAYLIST_LAST_MODIFIED_TIMESTAMP,
                        playlistId);
                // Rewritten after each non-empty page, so with several pages the last page's time
                // is kept; an empty page writes nothing.
                prefEdit.putLong(playlistLastModifiedLabel, System.currentTimeMillis());
                // commit writes synchronously, so the value logged just below reads back the new
                // stamp.
                prefEdit.commit();
                logger.log(Level.FINE, "PlaylistSongsSyncTask: Saved timestamp to prefs [" +
                        playlistPreferences.getLong(playlistLastModifiedLabel, 0) + "]");

                logger.fine("PlaylistSongsSyncTask: Successfully parsed [" + songs.length() + "] entries.");

            }

        }

        return returnValue;
    }

    /**
     * Factory which specializes in spawning PlaylistSongsSyncTasks.
     *
     * @see PlaylistSongsSyncTask
     */
    public static class Factory implements TaskFactory {
        private final long playlistId;

        private final boolean isSync;

        public Factory(long playlistId, boolean isSync) {
            this.playlistId = playlistId;
            this.isSync = isSync;
        }

        @Override
        public PlaylistSongsSyncTask build() {
            // Each build returns a fresh task, so nextPosition starts again at 0 for every run.
            return new PlaylistSongsSyncTask(playlistId, isSync);
        }
    }

}
