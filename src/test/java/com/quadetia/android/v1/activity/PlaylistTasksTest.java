/*
 * Exercises the PlaylistTasks activity, started with a task code and an optional parceled
 * playlist, while ann is signed in as a subscriber on the stub server. synced loads the server's
 * playlists into local storage through PlaylistsController and builds the first row as a Playlist,
 * so each task acts on what the lists would show. saveName fills the name dialog and drains the
 * main looper so the save finishes before assertions run. Each test checks both the visible
 * outcome (toast, result code or button state) and that the server or local lists were left
 * unchanged.
 */
package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;
import com.quadetia.android.v1.controller.PlaylistsController;
import com.quadetia.android.v1.model.Playlist;
import com.quadetia.android.v1.model.PlaylistFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.Store;

/**
 * The rules of the playlist operations: what is refused before the server is asked, and what
 * stays unchanged when the server refuses.
 */
public class PlaylistTasksTest extends AppTestCase {

    /**
     * The stub server's store, obtained fresh in signIn before every test.
     */
    private Store store;

    @Before
    public void signIn() throws Exception {
        store = StubServer.start();
        store.addUser("ann", "secret1", "ann@example.com");
        store.subscribe("ann");
        // Login goes straight through UserManager, not the login screen, so no trial prompt
        // appears.
        UserManager.getInstance().login(RuntimeEnvironment.getApplication(), "ann", "secret1");
    }

    /** Types the name into the name dialog on top and saves it. */
    static void saveName(String name) {
        // Takes the most recently shown dialog, so callers must invoke this right after the action
        // that opens the name dialog.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText(name);
        dialog.findViewById(R.id.save_playlist).performClick();
        // Running queued main-looper work lets the save post its toast, result code and finish
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first of the user's own or subscribed playlists, as the lists show it after a sync. */
    private static Playlist synced(boolean subscribed) throws Exception {
        final PlaylistsController controller = PlaylistsController.getInstance();
        final long userId = UserManager.getInstance().getLoggedInUser(RuntimeEnvironment.getApplication()).getUserId();
        final Cursor cursor;
        if (subscribed) {
            // The cursor is read only after the load, so it holds the rows just synced from the
            // server.
            controller.loadSubscribedPlaylists(RuntimeEnvironment.getApplication(), userId);
            cursor = controller.getSubscribedPlaylists(RuntimeEnvironment.getApplication(), 1, false);
        } else {
            controller.loadUserPlaylists(RuntimeEnvironment.getApplication(), userId);
            cursor = controller.getUserPlaylists(RuntimeEnvironment.getApplication(), 1, false);
        }
        // An empty cursor gives null, which run then puts into the intent as the playlist extra.
        final Playlist playlist = cursor.moveToFirst() ? new PlaylistFactory().build(cursor) : null;
        cursor.close();
        return playlist;
    }

    private static Activity run(int task, Playlist playlist) {
        // The playlist travels under "playlist_parcel"; the create test passes null because there
        // is none yet.
        return Screens.start(new Intent(RuntimeEnvironment.getApplication(), PlaylistTasks.class)
                .putExtra(PlaylistTasks.TASK_EXTRA, task).putExtra("playlist_parcel", playlist));
    }

    @Test
    public void aBlankNameIsRefused() {
        final Activity tasks = run(PlaylistTasks.CREATE_NEW_TASK, null);
        // A name of spaces only counts as blank, so it is refused like an empty name.
        saveName("   ");

        assertEquals(tasks.getString(R.string.error_no_playlist_name), ShadowToast.getTextOfLatestToast());
        assertFalse(tasks.isFinishing());
        // No playlistCreateUnique request reached the store, so the check ran before any server
        // call.
        assertTrue(store.received("playlistCreateUnique").isEmpty());
    }

    @Test
    public void renameIsOfferedOnlyForAChangedName() throws Exception {
        store.addPlaylist("ann", "Road Trip");
        run(PlaylistTasks.RENAME_TASK, synced(false));

        final Dialog dialog = ShadowDialog.getLatestDialog();
        final Button save = (Button) dialog.findViewById(R.id.save_playlist);
        // Save starts disabled for the unchanged name. "Road Trip " differs only by trailing space
        // and still counts as unchanged; "Road Trips" enables it.
        assertFalse(save.isEnabled());
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText("Road Trip ");
        assertFalse(save.isEnabled());
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText("Road Trips");
        assertTrue(save.isEnabled());
    }

    @Test
    public void aRenameTheServerRefusesChangesNothing() throws Exception {
        store.addPlaylist("ann", "Road Trip");
        store.addPlaylist("ann", "Night Drive");

        final Activity tasks = run(PlaylistTasks.RENAME_TASK, synced(false));
        // The first synced playlist is renamed to a case variant of the other playlist's name,
        // which the server refuses as a duplicate.
        saveName("road trip");

        assertEquals(PlaylistTasks.RESULT_FAILED, shadowOf(tasks).getResultCode());
        assertEquals(tasks.getString(R.string.error_editing_playlist_dupe_name), ShadowToast.getTextOfLatestToast());
        // The first local row, read by its name column 2, must still be "Night Drive", the
        // playlist whose rename failed.
        final Cursor stored = PlaylistsController.getInstance().getUserPlaylists(RuntimeEnvironment.getApplication(), 1, false);
        stored.moveToFirst();
        assertEquals("Night Drive", stored.getString(2));
        stored.close();
    }

    @Test
    public void aSubscriptionTheServerRefusesIsNotStored() throws Exception {
        store.addPlaylist("ann", "Road Trip");
        final Playlist own = synced(false);

        // The playlist passed is ann's own, and the server refuses the subscription.
        final Activity tasks = run(PlaylistTasks.SUBSCRIBE_TASK, own);

        assertEquals(PlaylistTasks.RESULT_FAILED, shadowOf(tasks).getResultCode());
        assertEquals(tasks.getString(R.string.playlist_subscribe_fail), ShadowToast.getTextOfLatestToast());
        // The refused subscription must not be written to local storage.
        assertFalse(PlaylistsController.getInstance().isSubscribedPlaylist(RuntimeEnvironment.getApplication(), own.getPlaylistId()));
    }
}
