/*
 * Checks that playlist changes made through PlaylistSyncController and the database writers reach
 * both the stub store's playlists and the local tables. signIn creates the user with one playlist
 * holding song 1005, then logs in through both UserManager and AuthManager. The writes finish on
 * other threads, so tests poll with awaitRows, which repeats a query under SyncServiceTest.await
 * until it returns the expected text.
 */
package com.quadetia.android.v1.sync;

import static com.quadetia.android.v1.sync.SyncServiceTest.PASSWORD;
import static com.quadetia.android.v1.sync.SyncServiceTest.USER;
import static com.quadetia.android.v1.sync.SyncServiceTest.await;
import static com.quadetia.android.v1.sync.SyncServiceTest.awaitLatch;
import static com.quadetia.android.v1.sync.SyncServiceTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.auth.AuthManager;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.database.DBController;
import com.quadetia.android.v1.database.writer.AddPlaylistWriter;
import com.quadetia.android.v1.database.writer.RenamePlaylistWriter;
import com.quadetia.android.v1.queue.PlaybackRig;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

import stubserver.Store;
import stubserver.StubServer;

/** Changes to the user's playlists: they reach the stand-in, then the tables by a resync. */
public class PlaylistSyncControllerTest extends AppTestCase {

    private Store store;
    private long roadTrip;

    @Before
    public void signIn() throws Exception {
        store = StubServer.start();
        store.addUser(USER, PASSWORD, "syncer@example.com");
        // The id of the seeded playlist, shared by the tests that change it.
        roadTrip = store.addPlaylist(USER, "Road Trip", 1005).id;
        UserManager.getInstance().login(ApplicationState.getInstance(), USER, PASSWORD);
        assertTrue(AuthManager.getCowbellAuthManager().login(ApplicationState.getInstance(), USER, PASSWORD));
    }

    @Test
    public void addingASongReachesTheServerAndTheTables() throws Exception {
        PlaylistSyncController.getInstance().addSongToPlaylist(1009, roadTrip);

        // The new song is appended after the seeded 1005, so sort order gives 1005,1009.
        awaitRows("SELECT songId FROM playlist_songs WHERE playlistId = " + roadTrip + " ORDER BY sort", "1005,1009");
        assertEquals(Arrays.asList(1005L, 1009L), store.playlists.get(roadTrip).songs);
        // numSongs is updated to 2 along with the songs.
        assertEquals(roadTrip + " 2", rows("SELECT playlistId, numSongs FROM playlists"));
    }

    @Test
    public void renamingReachesTheServerAndTheTables() throws Exception {
        DBController.getInstance().queueWriter(new RenamePlaylistWriter.Factory(roadTrip, "Night Drive"));

        awaitRows("SELECT playlistId, playlistName FROM playlists", roadTrip + " Night Drive");
        assertEquals("Night Drive", store.playlists.get(roadTrip).name);
    }

    /** A new playlist is stored with its songs, in order, and its time in milliseconds. */
    @Test
    public void aNewPlaylistIsStoredWithItsSongs() throws Exception {
        DBController.getInstance().queueWriter(new AddPlaylistWriter.Factory("Mix",
                Arrays.asList(PlaybackRig.song(store, 1007), PlaybackRig.song(store, 1002))));

        awaitRows("SELECT p.playlistName, p.numSongs, ps.songId, ps.sort FROM playlists p JOIN playlist_songs ps"
                + " ON ps.playlistId = p.playlistId ORDER BY ps.sort", "Mix 2 1007 0,Mix 2 1002 1");
        // SQLite yields 1 when the stored time falls within the last minute in milliseconds; a
        // time stored in seconds would be far smaller and yield 0.
        assertEquals("1", rows("SELECT playlistAddedTimeMillis > " + (System.currentTimeMillis() - 60000) + " FROM playlists"));
    }

    /** Once synced, the playlists need a sync again only when the server's changed since. */
    @Test
    public void aSyncIsRequiredWhenTheServersPlaylistsChanged() throws Exception {
        store.addUser("other", "secret2", "other@example.com");
        // Subscribes the user to another user's playlist, so the sync covers subscribed playlists
        // as well as owned ones.
        store.user(USER).subscribedPlaylists.add(store.addPlaylist("other", "Late Jazz", 1015).id);
        final PlaylistSyncController playlists = PlaylistSyncController.getInstance();
        playlists.sync();
        // Waits for the first sync to finish before asserting that no sync is required.
        awaitLatch(playlists, "userGetPlaylists");
        assertFalse(playlists.isSyncRequired());

        // The server keeps its times in seconds: the change comes in the next one.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        store.addPlaylist(USER, "Morning", 1001);

        assertTrue(playlists.isSyncRequired());
    }

    /** A playlist longer than a page keeps its order: the second page's songs follow the first's. */
    @Test
    public void aPlaylistLongerThanAPageKeepsItsOrder() throws Exception {
        // 101 songs: indexes 0 to 99 are 1005 and the last is 1002, so 1002's sort value shows
        // whether the second page was appended after the first.
        final long[] songs = new long[101];
        Arrays.fill(songs, 1005);
        songs[100] = 1002;
        final long mix = store.addPlaylist(USER, "Long Mix", songs).id;
        final PlaylistSyncController playlists = PlaylistSyncController.getInstance();
        playlists.fetchPlaylistSongs(mix);

        assertTrue(playlists.awaitPlaylistSongsLatch(60, TimeUnit.SECONDS));
        assertEquals("100", rows("SELECT sort FROM playlist_songs WHERE songId = 1002"));
    }

    /**
     * Repeats the query through await until its rows, formatted by rows(), equal expected.
     */
    private static void awaitRows(final String query, final String expected) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(rows(query));
            }
        });
    }
}
