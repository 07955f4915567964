/*
 * Android service that turns string commands carried in start intents into either a background
 * sync or a queued database writer. onStartCommand hands each intent to handleStartCommand, which
 * drops it when the network is neither connected nor connecting, or when the intent is null or has
 * no CMDNAME extra, and otherwise matches the command string against the CMD constants; unmatched
 * commands do nothing. Sync commands go through static start methods that allow at most one task
 * of each kind at a time, using static fields locked on the class object; each task clears its own
 * field in onPostExecute so a later command can start it again. Edit commands read song,
 * playlist-name or id extras and queue a writer factory on DBController. Bound clients reach the
 * same instance through LocalBinder.
 */
package com.quadetia.android.v1.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.util.NetworkState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.database.DBController;
import com.quadetia.android.v1.database.writer.AddFavoriteSongWriter;
import com.quadetia.android.v1.database.writer.AddLibrarySongWriter;
import com.quadetia.android.v1.database.writer.AddPlaylistWriter;
import com.quadetia.android.v1.database.writer.CollectionClearWriter;
import com.quadetia.android.v1.database.writer.PlaylistsClearWriter;
import com.quadetia.android.v1.database.writer.RecentListensClearWriter;
import com.quadetia.android.v1.database.writer.RemoveFavoriteSongWriter;
import com.quadetia.android.v1.database.writer.RemoveLibrarySongWriter;
import com.quadetia.android.v1.database.writer.RemovePlaylistWriter;

import java.util.ArrayList;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

/**
 * Handles the data population of the app's database.
 */
public class SyncService extends Service {

    private static final Logger logger = Logger.getLogger(SyncService.class.getName());

    public static final String SERVICECMD = "com.quadetia.android.action.SYNC_SERVICE_COMMAND";
    /**
     * Extra key under which the caller puts the command string; handleStartCommand compares its
     * value with equals against each CMD constant below, so spelling and case must match exactly.
     */
    public static final String CMDNAME = "syncServiceCommand";

    //Command switch types
    public static final String CMDFETCH_USER_META_DATA = "fetchUserMetaData";
    public static final String CMDADD_FAVORITE = "addFavorite";
    public static final String CMDREMOVE_FAVORITE = "removeFavorite";

    public static final String CMDSTARTUP_SYNC = "startupSync";
    public static final String CMDCOLLECTION_SYNC = "collectionSync";
    public static final String CMDPLAYLISTS_SYNC = "playlistsSync";
    public static final String CMDPOPULAR_SYNC = "popularSync";
    public static final String CMDBROADCAST_SYNC = "broadcastSync";
    public static final String CMDLOGOUT_SYNC = "logoutSync";

    public static final String CMDADD_LIBRARY_SONG = "addMyMusicSong";
    public static final String CMDREMOVE_LIBRARY_SONG = "removeMyMusicSong";

    public static final String CMDADD_NEW_PLAYLIST = "addNewPlaylist";
    public static final String CMDREMOVE_PLAYLIST = "deletePlaylist";

    public static final String CMDRECENT_LISTENS_SYNC = "recentListensSync";

    public static final String CMDMOBILE_STATUS_SYNC = "mobileStatusSync";

    /**
     * These fields are static, so they are shared by every instance of the service. A non-null
     * value means that kind of task has been executed and its onPostExecute has not run yet; that
     * is the only state the start methods check.
     */
    @GuardedBy("class")private static SyncCollectionTask syncCollectionTask = null;
    @GuardedBy("class")private static SyncPlaylistsTask syncPlaylistTask = null;
    @GuardedBy("class")private static SyncPopularTask syncPopularTask = null;
    @GuardedBy("class")private static SyncRecentListensTask syncRecentListensTask = null;
    @GuardedBy("class")private static SyncBroadcastsTask syncBroadcastsTask = null;
    @GuardedBy("class")private static SyncCurrentUserTask syncCurrentUserTask = null;

    /**
     * Set in onCreate, which runs before onStartCommand; only the logout branch uses it.
     */
    private SharedPreferences prefs;

    private IBinder binder;

    public SyncService() {
        // Created once per service instance, so every onBind call returns the same binder.
        binder = new LocalBinder();
    }

    /**
     * The null check and the execute call sit under the same class lock, so two callers racing
     * here cannot both start a collection task. AsyncTask.execute must run on the main thread,
     * which holds here because onStartCommand is delivered there.
     */
    private static void startSyncCollectionTask() {
        synchronized (SyncService.class) {
            if (syncCollectionTask == null) {
                syncCollectionTask = new SyncCollectionTask();
                syncCollectionTask.execute();
            }
        }
    }

    private static void startSyncPlaylistsTask() {
        synchronized (SyncService.class) {
            if (syncPlaylistTask == null) {
                syncPlaylistTask = new SyncPlaylistsTask();
                syncPlaylistTask.execute();
            }
        }
    }

    private static void startSyncPopularTask() {
        synchronized (SyncService.class) {
            if (syncPopularTask == null) {
                syncPopularTask = new SyncPopularTask();
                syncPopularTask.execute();
            }
        }
    }

    private static void startSyncRecentListensTask() {
        synchronized (SyncService.class) {
            if (syncRecentListensTask == null) {
                syncRecentListensTask = new SyncRecentListensTask();
                syncRecentListensTask.execute();
            }
        }
    }

    private static void startSyncBroadcastsTask() {
        synchronized (SyncService.class) {
            if (syncBroadcastsTask == null) {
                syncBroadcastsTask = new SyncBroadcastsTask();
                syncBroadcastsTask.execute();
            }
        }
    }

    private static void startSyncCurrentUserTask() {
        synchronized (SyncService.class) {
            if (syncCurrentUserTask == null) {
                syncCurrentUserTask = new SyncCurrentUserTask();
                syncCurrentUserTask.execute();
            }
        }
    }

    /**
     * Unlike the other tasks it is not kept in a static field, so every CMDMOBILE_STATUS_SYNC
     * command executes a new instance.
     */
    private class SyncMobileStatusTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

    }

    private static class SyncCollectionTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // isSyncRequired and sync both run on the AsyncTask background thread, so any blocking
            // database or network work they do stays off the main thread.
            if (CollectionSyncController.getInstance().isSyncRequired()) {
                logger.fine(" :: BEGIN LIBRARY SYNC ::");
                CollectionSyncController.getInstance().sync();
            } else {
                logger.fine(" :: NO LIBRARY SYNC REQUIRED ::");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // onPostExecute runs on the main thread after doInBackground returns; clearing the
            // field under the class lock pairs with the check in startSyncCollectionTask, which
            // lets the next collection command start a new task.
            synchronized (SyncService.class) {
                syncCollectionTask = null;
            }
        }
    }

    private static class SyncPlaylistsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (PlaylistSyncController.getInstance().isSyncRequired()) {
                logger.fine(" :: BEGIN PLAYLIST SYNC ::");
                PlaylistSyncController.getInstance().sync();
            } else {
                logger.fine(" :: NO PLAYLIST SYNC REQUIRED ::");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            synchronized (SyncService.class) {
                syncPlaylistTask = null;
            }
        }

    }

    private static class SyncPopularTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (PopularSyncController.getInstance().isSyncRequired()) {
                logger.fine(" :: BEGIN POPULAR SYNC ::");
                PopularSyncController.getInstance().sync();
            } else {
                logger.fine(" :: NO POPULAR SYNC REQUIRED ::");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            synchronized (SyncService.class) {
                syncPopularTask = null;
            }
        }

    }

    /**
     * Unlike the other tasks this one asks no isSyncRequired question, so every recent-listens
     * command that reaches it runs a full sync.
     */
    private static class SyncRecentListensTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            logger.fine(" :: BEGIN RECENT LISTENS SYNC ::");
            RecentListensSyncController.getInstance().sync();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            synchronized (SyncService.class) {
                syncRecentListensTask = null;
            }
        }
    }

    private static class SyncBroadcastsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (BroadcastSyncController.getInstance().isSyncRequired()) {
                logger.fine(" :: BEGIN BROADCAST SYNC ::");
                BroadcastSyncController.getInstance().sync();
            } else {
                logger.fine(" :: NO BROADCAST SYNC REQUIRED ::");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            synchronized (SyncService.class) {
                syncBroadcastsTask = null;
            }
        }
    }

    /**
     * UserSyncController.sync only enqueues its work on the controller's scheduler, so this task
     * finishes and clears its field before the user data has actually been written.
     */
    private static class SyncCurrentUserTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if (UserSyncController.getInstance().isSyncRequired()) {
                logger.fine(" :: BEGIN CURRENT USER SYNC ::");
                UserSyncController.getInstance().sync();
            } else {
                logger.fine(" :: NO CURRENT USER SYNC REQUIRED ::");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            synchronized (SyncService.class) {
                syncCurrentUserTask = null;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStartCommand(intent);
        // With START_STICKY the system may restart the service after killing it and deliver a null
        // intent, which handleStartCommand rejects at its null check.
        return START_STICKY;
    }

    private void handleStartCommand(Intent intent) {
        // This check comes before everything else, so every command is dropped while offline,
        // including logout and the local add and remove edits.
        if (!NetworkState.isConnectedOrConnecting()) {
            SyncService.logger.info("offline or disconnected\u2014ignoring command");
            return;
        }

        // Covers the null intent of a sticky restart as well as intents sent without the CMDNAME
        // extra.
        if (intent == null || !intent.hasExtra(CMDNAME)) {
            SyncService.logger.warning("got a null intent or no command!");
            return;
        }

        String cmd = intent.getStringExtra(CMDNAME);
        SyncService.logger.info("got cmd " + cmd);

        if (CMDMOBILE_STATUS_SYNC.equals(cmd)) {
            // The startup branch below starts the collection, playlist, popular and broadcast
            // tasks but neither the recent-listens nor the current-user task; each start method
            // skips a kind that is already running.
            new SyncMobileStatusTask().execute();
        } else if (CMDSTARTUP_SYNC.equals(cmd)) {
            // Only begin the sync if the background running threads are not already active.
            startSyncCollectionTask();
            startSyncPlaylistsTask();
            startSyncPopularTask();
            startSyncBroadcastsTask();
        } else if (CMDLOGOUT_SYNC.equals(cmd)) {
            // Logout queues clear writers for collection, playlists and recent listens, then
            // resets the sync flags and the songs-since-sync counter to false and 0; commit writes
            // the preferences synchronously on the main thread.
            DBController.getInstance().queueWriter(new CollectionClearWriter.Factory());
            DBController.getInstance().queueWriter(new PlaylistsClearWriter.Factory());
            DBController.getInstance().queueWriter(new RecentListensClearWriter.Factory());

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(getString(R.string.playlistSync), false);
            editor.putBoolean(getString(R.string.librarySync), false);
            editor.putBoolean(getString(R.string.broadcastSync), false);
            editor.putInt(getString(R.string.SongsSinceSync), 0);
            editor.commit();
        } else if (CMDCOLLECTION_SYNC.equals(cmd)) {
            startSyncCollectionTask();
        } else if (CMDPLAYLISTS_SYNC.equals(cmd)) {
            startSyncPlaylistsTask();
        } else if (CMDPOPULAR_SYNC.equals(cmd)) {
            startSyncPopularTask();
        } else if (CMDRECENT_LISTENS_SYNC.equals(cmd)) {
            startSyncRecentListensTask();
        } else if (CMDBROADCAST_SYNC.equals(cmd)) {
            startSyncBroadcastsTask();
        } else if (CMDREMOVE_LIBRARY_SONG.equals(cmd)) {
            // getParcelableExtra returns null when the "songExtra" key is absent, and that null is
            // passed straight to the writer factory; the three song branches below read the extra
            // the same way.
            Song song = intent.getParcelableExtra("songExtra");

            DBController.getInstance().queueWriter(new RemoveLibrarySongWriter.Factory(song));
        } else if (CMDADD_LIBRARY_SONG.equals(cmd)) {
            Song song = intent.getParcelableExtra("songExtra");

            DBController.getInstance().queueWriter(new AddLibrarySongWriter.Factory(song));
        } else if (CMDADD_FAVORITE.equals(cmd)) {
            Song song = intent.getParcelableExtra("songExtra");

            DBController.getInstance().queueWriter(new AddFavoriteSongWriter.Factory(song));
        } else if (CMDREMOVE_FAVORITE.equals(cmd)) {
            Song song = intent.getParcelableExtra("songExtra");

            DBController.getInstance().queueWriter(new RemoveFavoriteSongWriter.Factory(song));
        } else if (CMDADD_NEW_PLAYLIST.equals(cmd)) {
            String playlistName = intent.getStringExtra("playlist_name");
            // Both extras may be null if the sender left them out; they are handed to
            // AddPlaylistWriter.Factory unchanged.
            ArrayList<Song> songList = intent.getParcelableArrayListExtra("songListExtra");

            DBController.getInstance().queueWriter(new AddPlaylistWriter.Factory(playlistName, songList));
        } else if (CMDREMOVE_PLAYLIST.equals(cmd)) {
            // A missing "playlist_id" extra yields 0, which is then passed to the remove writer as
            // an ordinary id.
            long playlistId = intent.getLongExtra("playlist_id", 0);

            DBController.getInstance().queueWriter(new RemovePlaylistWriter.Factory(playlistId));
        } else if (CMDFETCH_USER_META_DATA.equals(cmd)) {
            // The user sync reads the current user itself.
            startSyncCurrentUserTask();
        }
    }

    /**
     * Gives bound clients in the same process a direct reference to the running service.
     */
    public class LocalBinder extends Binder {
        public SyncService getService() {
            return SyncService.this;
        }
    }

}
