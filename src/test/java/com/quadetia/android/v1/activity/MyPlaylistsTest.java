/*
 * Checks My Playlists for a subscriber on the stub server. The tests cover creating, renaming and
 * deleting playlists through the tasks screen, the duplicate-name check, name sorting, and playing
 * a playlist through QueueService. Each test seeds the server first; myPlaylists then signs in
 * from a fresh launch, runs the sign-in's SyncService starts and opens the screen, so the list
 * reflects the seeded playlists. nextQueueCommand is shared with other tests to pull the next
 * QueueService start out of the record of started services.
 */
package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.player.State;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;
import com.quadetia.android.v1.queue.PlaybackRig;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.v1.service.SyncService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.Store;

public class MyPlaylistsTest extends AppTestCase {

    private Store store;

    @Before
    public void addUser() throws Exception {
        store = StubServer.start();
        store.addUser("ann", "secret1", "ann@example.com");
        store.subscribe("ann");
    }

    /** Signs in from the app's start, and opens My Playlists from Home once the sign-in's sync has run. */
    private static Activity myPlaylists() {
        final Activity home = LoginActivityTest.signIn("ann", "secret1");
        // Running the sync first lets the server's playlists reach the app before the screen
        // opens.
        Screens.runStarted(SyncService.class);
        Screens.click(home, R.id.playlists_button);
        return Screens.next();
    }

    /** The next start of QueueService, passing over the starts of other services. */
    static Intent nextQueueCommand() {
        Intent started;
        do {
            // Each pass consumes one recorded start, so starts of other services are dropped for
            // good. A caller must first cause a QueueService start, because once the record runs
            // dry started is null and getComponent throws.
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!QueueService.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    @Test
    public void createsAPlaylist() throws Exception {
        final Activity playlists = myPlaylists();
        assertTrue(playlists instanceof MyPlaylists);
        // An empty list shows the no_playlists text.
        assertTrue(Screens.text(playlists).contains(playlists.getString(R.string.no_playlists)));

        Screens.click(playlists, R.id.new_playlist_button);
        // The new-playlist button opens the tasks screen, and Screens.result hands the saved name
        // back to the list.
        final Activity tasks = Screens.next();
        PlaylistTasksTest.saveName("Road Trip");
        Screens.result(playlists, tasks);

        // The server holds exactly one playlist here, so its first value is the new one.
        assertEquals("Road Trip", store.playlists.values().iterator().next().name);
        assertTrue(Screens.text(playlists).contains("Road Trip"));
    }

    @Test
    public void aTakenNameGetsTheDuplicateNameMessage() throws Exception {
        store.addPlaylist("ann", "Road Trip");
        final Activity playlists = myPlaylists();

        Screens.click(playlists, R.id.new_playlist_button);
        final Activity tasks = Screens.next();
        // Differs from the stored name only in case and is still refused. The server keeps one
        // playlist and the list gains no row.
        PlaylistTasksTest.saveName("road trip");
        Screens.result(playlists, tasks);

        assertEquals(playlists.getString(R.string.error_playlist_name_not_unique, "road trip"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, store.playlists.size());
        assertFalse(Screens.text(playlists).contains("road trip"));
    }

    @Test
    public void renamesAPlaylist() throws Exception {
        // Keeping the returned record lets the test see the rename land on the server's own copy.
        final Store.Playlist held = store.addPlaylist("ann", "Road Trip");
        final Activity playlists = myPlaylists();

        // Row 0 is the only playlist.
        AddToPlaylistTest.contextItem((ListActivity) playlists, 0, R.string.rename_playlist);
        final Activity tasks = Screens.next();
        PlaylistTasksTest.saveName("Night Drive");
        Screens.result(playlists, tasks);

        assertEquals("Night Drive", held.name);
        assertTrue(Screens.text(playlists).contains("Night Drive"));
        assertFalse(Screens.text(playlists).contains("Road Trip"));
    }

    @Test
    public void deletesAPlaylist() throws Exception {
        store.addPlaylist("ann", "Road Trip");
        final Activity playlists = myPlaylists();
        assertTrue(Screens.text(playlists).contains("Road Trip"));

        AddToPlaylistTest.contextItem((ListActivity) playlists, 0, R.string.delete_playlist);
        final Activity tasks = Screens.next();
        // Deleting asks for confirmation, which the positive button gives.
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        Screens.result(playlists, tasks);

        assertTrue(store.playlists.isEmpty());
        assertFalse(Screens.text(playlists).contains("Road Trip"));
    }

    @Test
    public void opensAPlaylistShowsItsSongsAndPlaysIt() throws Exception {
        store.addPlaylist("ann", "Road Trip", 1003, 1007);
        final ListActivity playlists = (ListActivity) myPlaylists();

        final ListActivity info = (ListActivity) SubscribedPlaylistsTest.tap(playlists, 0);
        assertTrue(info instanceof UserPlaylistInfoActivity);
        final String shown = Screens.text(info);
        assertTrue(shown.contains("Road Trip"));
        // The info screen shows the song count through the num_songs plural for 2. It offers
        // renaming but no unsubscribe option.
        assertTrue(shown.contains(info.getResources().getQuantityString(R.plurals.num_songs, 2, 2)));
        assertTrue(shown.contains(info.getString(R.string.rename_playlist)));
        assertFalse(shown.contains(info.getString(R.string.unsubscribe_to_playlist)));

        final Activity songs = SubscribedPlaylistsTest.option(info, R.string.view_playlist_songs);
        assertEquals("Road Trip", songs.getTitle().toString());
        assertTrue(Screens.text(songs).contains(store.songs.get(1007L).name));

        // The rig is built before the click, so it can run the QueueService start that the play
        // button makes.
        final PlaybackRig rig = new PlaybackRig();
        Screens.click(info, R.id.play_now_button);
        final QueueService service = rig.start(nextQueueCommand());
        assertTrue(Screens.next() instanceof NowPlaying);

        assertEquals(State.PLAYING, service.getPlayerState());
        // The queue keeps the playlist's order, 1003 then 1007.
        assertEquals(2, service.getQueue().size());
        assertEquals(1003L, service.getQueue().getItemAtIndex(0).getSong().songId);
        assertEquals(1007L, service.getQueue().getItemAtIndex(1).getSong().songId);
    }

    @Test
    public void sortsByName() throws Exception {
        store.addPlaylist("ann", "Beta");
        store.addPlaylist("ann", "alpha");
        final ListActivity playlists = (ListActivity) myPlaylists();

        Screens.click(playlists, R.id.name_sort_button);

        // Column 2 of the adapter's cursor holds the name. The order ignores case: by plain
        // character codes "Beta" would come first, since 'B' is 66 and 'a' is 97.
        assertEquals("alpha", ((Cursor) playlists.getListAdapter().getItem(0)).getString(2));
        assertEquals("Beta", ((Cursor) playlists.getListAdapter().getItem(1)).getString(2));
        assertTrue(playlists.findViewById(R.id.name_sort_button).isSelected());
        // The choice is saved in the app's preferences as sort value 1.
        assertEquals(1, playlists.getSharedPreferences(playlists.getString(R.string.prefs_name), 0)
                .getInt(playlists.getString(R.string.prefs_my_playlists_sort), 0));
    }

    @Test
    public void aPlaylistsSongsAreFetchedBeforeTheyAreQueued() throws Exception {
        store.addPlaylist("ann", "Road Trip", 1003, 1007);
        final ListActivity playlists = (ListActivity) myPlaylists();

        // Playing a playlist last needs its songs from the server first, and idling the main
        // looper lets that fetch finish before the queue start is read.
        AddToPlaylistTest.contextItem(playlists, 0, R.string.play_last);
        shadowOf(Looper.getMainLooper()).idle();

        final Intent queued = nextQueueCommand();
        assertEquals("playLast", queued.getStringExtra("command"));
        final List<Song> songs = queued.getParcelableArrayListExtra("songListExtra");
        assertEquals(2, songs.size());
        assertEquals(1007L, songs.get(1).songId);
    }
}
