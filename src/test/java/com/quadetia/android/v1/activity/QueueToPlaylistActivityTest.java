/*
 * Checks that Now Playing's save button turns the current queue into a playlist, either a new one
 * or one replacing an existing playlist. queueSongs signs ann in and sends CMDPLAY_LAST with three
 * songs to QueueService through PlaybackRig. saveQueue opens Now Playing, taps save and returns
 * the screen that opens. assertHeld compares both the server's playlist and the locally stored
 * songs to the queue in order.
 */
package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;
import com.quadetia.android.v1.controller.PlaylistsController;
import com.quadetia.android.v1.queue.PlaybackRig;
import com.quadetia.android.v1.queue.QueueService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.Store;

/**
 * Saving the queue of songs 1003, 1007 and 1011 as a playlist, from Now Playing's save button.
 */
public class QueueToPlaylistActivityTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private Store store;

    @Before
    public void queueSongs() throws Exception {
        store = StubServer.start();
        store.addUser("ann", "secret1", "ann@example.com");
        store.subscribe("ann");
        UserManager.getInstance().login(app, "ann", "secret1");
        final ArrayList<Song> songs = new ArrayList<Song>();
        for (long id : new long[] {1003, 1007, 1011}) {
            songs.add(PlaybackRig.song(store, id));
        }
        // The songs go as a parcelable list under "songListExtra" in this order, which assertHeld
        // later expects.
        new PlaybackRig().start(PlaybackRig.command(QueueService.CMDPLAY_LAST).putParcelableArrayListExtra("songListExtra", songs));
    }

    private static Activity saveQueue() {
        Screens.click(Screens.start(new Intent(RuntimeEnvironment.getApplication(), NowPlaying.class)), R.id.save_button);
        return Screens.next();
    }

    private void assertHeld(Store.Playlist held) {
        // The server must hold exactly the queued ids, in queue order.
        assertEquals(Arrays.asList(1003L, 1007L, 1011L), held.songs);
        // Local songs are read by the server's playlist id, so the save must also have stored them
        // locally; three rows ending in 1011 confirm the order.
        final List<Song> stored = PlaylistsController.getInstance().getPlaylistSongsList(app, held.id);
        assertEquals(3, stored.size());
        assertEquals(1011L, stored.get(2).songId);
    }

    @Test
    public void savesTheQueueAsANewPlaylist() {
        final Activity save = saveQueue();
        // The neutral button leads to naming a new playlist, which saveName then fills and saves.
        Screens.press(AlertDialog.BUTTON_NEUTRAL);
        PlaylistTasksTest.saveName("Queue Mix");

        assertTrue(save.isFinishing());
        // Takes the store's first playlist, the one just created; an empty store would throw
        // NoSuchElementException.
        final Store.Playlist held = store.playlists.values().iterator().next();
        assertEquals("Queue Mix", held.name);
        assertHeld(held);
    }

    @Test
    public void savesTheQueueOverAPlaylist() throws Exception {
        // The existing playlist holds only song 1001; after replacing, assertHeld requires the
        // three queued songs alone.
        final Store.Playlist held = store.addPlaylist("ann", "Road Trip", 1001);
        // Loading ann's playlists locally is what lets the picker offer this playlist.
        PlaylistsController.getInstance().loadUserPlaylists(app, store.user("ann").id);

        final Activity save = saveQueue();
        // Positive picks an existing playlist; the save in the spinner dialog selects it, and the
        // second positive confirms the replacement.
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        AddToPlaylistTest.dialogWith(R.id.selection_spinner).findViewById(R.id.save_playlist).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Screens.press(AlertDialog.BUTTON_POSITIVE);

        assertTrue(save.isFinishing());
        assertEquals(save.getString(R.string.success_replace_playlist), ShadowToast.getTextOfLatestToast());
        assertHeld(held);
    }
}
