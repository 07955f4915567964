/*
 * Starts SyncService with each sync command and checks the tables that its controllers fill.
 * signIn starts the stub server, adds the user, registers a receiver that records every
 * database-updated broadcast in changes, and signs in. The static helpers command, awaitLatch,
 * await and rows are also used by the other sync tests. The syncs run off the test thread, so each
 * assertion waits: await idles the main looper and sleeps between polls until a condition holds or
 * about 30 seconds of sleep pass.
 */
package com.quadetia.android.v1.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.quadetia.android.lib.auth.AuthManager;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.database.DBController;
import com.quadetia.android.v1.database.writer.AddPlaylistSongWriter;
import com.quadetia.android.v1.queue.PlaybackRig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import stubserver.Store;
import stubserver.StubServer;

/**
 * The newer sync, as its service runs each command: after the Cowbell sign-in, each sync fills its
 * tables from the stand-in's data, says so with the database-changed broadcast and releases its
 * latch.
 */
public class SyncServiceTest extends AppTestCase {

    /**
     * Imported by the other sync tests so they sign in as the same user.
     */
    static final String USER = "syncer";
    static final String PASSWORD = "secret1";

    private Store store;
    /**
     * Filled only when the main looper runs the receiver, which await does on every poll.
     */
    private final List<Intent> changes = new ArrayList<Intent>();

    @Before
    public void signIn() {
        store = StubServer.start();
        store.addUser(USER, PASSWORD, "syncer@example.com");
        ApplicationState.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.add(intent);
            }
        }, new IntentFilter(DBController.ACTION_DATABASE_UDPATED));
        assertTrue(AuthManager.getCowbellAuthManager().login(ApplicationState.getInstance(), USER, PASSWORD));
    }

    @Test
    public void collectionSyncFillsTheLibraryAndFavourites() throws Exception {
        // Library holds 1001 and 1008, favourites hold 1008 and 1012, so 1008 is in both.
        store.addToLibrary(USER, 1001, 1008);
        store.addFavorites(USER, 1008, 1012);

        command(SyncService.CMDCOLLECTION_SYNC);

        awaitLatch(CollectionSyncController.getInstance(), "userGetSongsInLibrary");
        // 1001 is only in the library (0 1), 1008 is in both (1 1), and 1012 is only a favourite
        // (1 0).
        assertEquals("1001 0 1,1008 1 1,1012 1 0", rows("SELECT songId, isFavorite, wasAddedFromLibrary FROM my_music ORDER BY songId"));
        assertEquals("1008,1012", rows("SELECT songId FROM favorite_songs ORDER BY songId"));
        assertEquals("1001 First Light 101 201 1", rows("SELECT songId, songName, artistId, albumId, isLowBitrateAvailable FROM songs WHERE songId = 1001"));
        awaitChange(DBController.EXTRA_SONGS_TABLE);
    }

    /** A library longer than a page is synced whole (the short catalogue's first song fills the first page). */
    @Test
    public void aLibraryLongerThanAPageIsSyncedWhole() throws Exception {
        for (long id = 2000; id < 2100; id++) {
            // Each of the 100 ids from 2000 to 2099 maps to song 1001's object, so they collapse
            // into one row 1001, and 1002, added last, appears only if a later page is fetched.
            store.songs.put(id, store.songs.get(1001L));
            store.addToLibrary(USER, id);
        }
        store.addToLibrary(USER, 1002);

        command(SyncService.CMDCOLLECTION_SYNC);

        awaitLatch(CollectionSyncController.getInstance(), "userGetSongsInLibrary");
        assertEquals("1001,1002", rows("SELECT songId FROM my_music ORDER BY songId"));
    }

    @Test
    public void popularSyncListsTheMostPlayedFirst() throws Exception {
        // 1017 is played twice and 1003 once.
        store.addListens(USER, 1017, 1017, 1003);

        command(SyncService.CMDPOPULAR_SYNC);

        awaitLatch(PopularSyncController.getInstance(), "popularGetSongs");
        // 1017, with two listens, comes before 1003, with one; 1001 follows among the rest.
        assertEquals("1017,1003,1001", rows("SELECT songId FROM popular_songs ORDER BY sort LIMIT 3"));
        // Every song in the store gets a row, not only the played ones.
        assertEquals(String.valueOf(store.songs.size()), rows("SELECT COUNT(*) FROM popular_songs"));
        awaitChange(DBController.EXTRA_SONGS_TABLE);
    }

    @Test
    public void playlistsSyncFillsThePlaylistsAndTheirSongs() throws Exception {
        final long roadTrip = store.addPlaylist(USER, "Road Trip", 1005, 1002).id;
        store.addUser("other", "secret2", "other@example.com");
        final Store.Playlist jazz = store.addPlaylist("other", "Late Jazz", 1015);
        store.user(USER).subscribedPlaylists.add(jazz.id);

        command(SyncService.CMDPLAYLISTS_SYNC);

        awaitLatch(PlaylistSyncController.getInstance(), "userGetPlaylists");
        assertEquals(roadTrip + " Road Trip 2", rows("SELECT playlistId, playlistName, numSongs FROM playlists"));
        assertEquals(jazz.id + " Late Jazz Test", rows("SELECT playlistId, playlistName, username FROM subscribed_playlists"));
        assertEquals("1005 0,1002 1", rows("SELECT songId, sort FROM playlist_songs WHERE playlistId = " + roadTrip + " ORDER BY sort"));
        awaitChange(DBController.EXTRA_PLAYLISTS_TABLE);
    }

    /** A song added to a playlist is stored in it, and the playlist's songs are said to have changed. */
    @Test
    public void aSongAddedToAPlaylistIsStored() throws Exception {
        // Adds to playlist 7 with no sync, so only the writer's row and its PLAYLIST_SONGS
        // broadcast are checked.
        DBController.getInstance().queueWriter(new AddPlaylistSongWriter.Factory(7, PlaybackRig.song(store, 1003)));

        awaitChange("PLAYLIST_SONGS");
        assertEquals("7 1003 0", rows("SELECT playlistId, songId, sort FROM playlist_songs"));
    }

    @Test
    public void recentListensSyncBuildsListenAgain() throws Exception {
        store.addToLibrary(USER, 1010);
        store.addListens(USER, 1001, 1016, 1001);
        // The collection sync runs first, so library song 1010 is known when listen-again is
        // built.
        command(SyncService.CMDCOLLECTION_SYNC);

        command(SyncService.CMDRECENT_LISTENS_SYNC);

        final RecentListensSyncController recent = RecentListensSyncController.getInstance();
        awaitLatch(recent, "userGetRecentListens");
        assertTrue(recent.awaitListenAgainLatch(60, TimeUnit.SECONDS));
        assertEquals("1001,1016", rows("SELECT songId FROM recent_listens ORDER BY songId"));
        // Song 1001 belongs to artist 101, as the collection test's songs row shows, so its two
        // listens give 101 a count of 2; 1016's single listen gives 104 a count of 1.
        assertEquals("101 2,104 1", rows("SELECT artistId, playCount FROM top_artists ORDER BY artistId"));
        // Listen-again joins the library song 1010 with the listened songs 1001 and 1016.
        assertEquals("1001,1010,1016", rows("SELECT songId FROM listen_again ORDER BY songId"));
        awaitChange("LISTEN_AGAIN");
    }

    @Test
    public void userSyncWritesTheCurrentUser() throws Exception {
        command(SyncService.CMDFETCH_USER_META_DATA);

        final String row = store.user(USER).id + " Test 0";
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row.equals(rows("SELECT userId, userName, followerCount FROM users"));
            }
        });
        awaitChange("USERS");
    }

    /** A song taken out of the favourites stays in the library, with its song row. */
    @Test
    public void unfavouritingKeepsTheSongInTheLibrary() throws Exception {
        store.addFavorites(USER, 1008);
        command(SyncService.CMDCOLLECTION_SYNC);
        awaitLatch(CollectionSyncController.getInstance(), "userGetSongsInLibrary");

        final Intent intent = new Intent(ApplicationState.getInstance(), SyncService.class)
                .putExtra(SyncService.CMDNAME, SyncService.CMDREMOVE_FAVORITE).putExtra("songExtra", PlaybackRig.song(store, 1008));
        Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);

        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows("SELECT songId FROM favorite_songs").isEmpty();
            }
        });
        // 1008 stays in my_music with isFavorite 0, and the join proves its songs row remains.
        assertEquals("1008 0", rows("SELECT s.songId, m.isFavorite FROM my_music m JOIN songs s ON s.songId = m.songId"));
    }

    /** A sync whose server call fails leaves no latch held and asks for the sync again. */
    @Test
    public void aFailedSyncIsRequiredAgain() throws Exception {
        store.addToLibrary(USER, 1001);
        // Resets the server after the library entry is added; the test then expects the sync to
        // end incomplete with my_music empty.
        StubServer.reset();

        command(SyncService.CMDCOLLECTION_SYNC);

        final CollectionSyncController collection = CollectionSyncController.getInstance();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until favourites were requested and the last update is marked incomplete.
                return store.received("getFavorites").size() > 0 && !CollectionSyncController.wasLastUpdateComplete();
            }
        });
        assertFalse(collection.isSyncLatchActive());
        assertTrue(collection.isSyncRequired());
        assertEquals("", rows("SELECT songId FROM my_music"));
    }

    /** Offline, the service drops its commands without asking the server. */
    @Test
    public void offlineCommandsAreDropped() throws Exception {
        ApplicationState.getInstance().switchOffline(true);

        command(SyncService.CMDCOLLECTION_SYNC);

        // Gives any posted work a second of looper time before checking that the store got no
        // calls.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, store.received("userGetSongsInLibrary").size());
        assertEquals(0, store.received("getFavorites").size());
    }

    /** Starts the service with the command, as the screens do, by an explicit intent. */
    static void command(String command) {
        final Intent intent = new Intent(ApplicationState.getInstance(), SyncService.class)
                .putExtra(SyncService.CMDNAME, command);
        Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
    }

    /** Waits until the controller's sync has asked the server for its data and released its latch. */
    public static void awaitLatch(final SyncController<?> controller, final String method) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Until the server has seen the method, a latch that is not yet armed could look
                // released, so polling goes on.
                if (StubServer.start().received(method).isEmpty()) {
                    return false;
                }
                try {
                    return controller.awaitSyncLatch(10, TimeUnit.MILLISECONDS);
                } catch (IllegalStateException e) {
                    return false;
                }
            }
        });
    }

    private void awaitChange(final String table) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent change : changes) {
                    // True once any recorded broadcast sets the table's extra to true.
                    if (change.getBooleanExtra(table, false)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** Runs the main looper, letting its clock move on, until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // 600 polls, each idling 50 ms of looper clock and sleeping 50 ms of real time, give up
        // after about 30 seconds of sleep.
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                // One more idle delivers what followed the condition, such as broadcasts, before
                // the caller asserts.
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                return;
            }
            // Real sleep lets the sync threads progress between polls.
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The rows of the query, their columns joined by spaces and the rows by commas. */
    static String rows(String query) {
        // Opens a connection through a new DBOpenHelper on each call; only the cursor is closed.
        final Cursor cursor = new DBOpenHelper().getDBConnection(ApplicationState.getInstance()).rawQuery(query, null);
        final StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // The first column of the first row gets no prefix, the first column of each later
                // row gets a comma, and other columns get a space; two rows (1005, 202) and (1006,
                // 202) give "1005 202,1006 202", and no rows give "".
                rows.append(i == 0 ? (rows.length() == 0 ? "" : ",") : " ").append(cursor.getString(i));
            }
        }
        cursor.close();
        return rows.toString();
    }
}
