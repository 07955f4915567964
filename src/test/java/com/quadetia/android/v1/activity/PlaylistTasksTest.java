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
import android.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.Store;

public class PlaylistTasksTest extends AppTestCase {

    private Store store;

    @Before
    public void signIn() throws Exception {
        store = StubServer.start();
        store.addUser("ann", "secret1", "ann@example.com");
        store.subscribe("ann");
        UserManager.getInstance().login(RuntimeEnvironment.getApplication(), "ann", "secret1");
    }

    /** Types the name into the name dialog on top and saves it. */
    private static void saveName(String name) {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText(name);
        dialog.findViewById(R.id.save_playlist).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity create(String name) {
        final Activity tasks = Screens.start(new Intent(RuntimeEnvironment.getApplication(), PlaylistTasks.class)
                .putExtra(PlaylistTasks.TASK_EXTRA, PlaylistTasks.CREATE_NEW_TASK));
        saveName(name);
        return tasks;
    }

    private static String storedNames() {
        final Cursor cursor = PlaylistsController.getInstance().getUserPlaylists(RuntimeEnvironment.getApplication(), 1, false);
        final StringBuilder names = new StringBuilder();
        while (cursor.moveToNext()) {
            names.append(cursor.getString(2)).append('\n');
        }
        cursor.close();
        return names.toString();
    }

    @Test
    public void createsAPlaylist() {
        final Activity tasks = create("Road Trip");

        assertTrue(tasks.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tasks).getResultCode());
        assertEquals(1, store.playlists.size());
        final Store.Playlist held = store.playlists.values().iterator().next();
        assertEquals("Road Trip", held.name);
        assertEquals("ann", held.owner.username);
        assertEquals("Road Trip\n", storedNames());
    }

    @Test
    public void aTakenNameGetsTheDuplicateNameMessage() {
        store.addPlaylist("ann", "Road Trip");

        final Activity tasks = create("road trip");

        assertEquals(PlaylistTasks.RESULT_FAILED, shadowOf(tasks).getResultCode());
        assertEquals(tasks.getString(R.string.error_playlist_name_not_unique, "road trip"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, store.playlists.size());
        assertFalse(storedNames().contains("road trip"));
    }

    /** The user's playlists as the lists show them, after a sync. */
    private static Playlist synced(boolean subscribed) throws Exception {
        final PlaylistsController controller = PlaylistsController.getInstance();
        final long userId = UserManager.getInstance().getLoggedInUser(RuntimeEnvironment.getApplication()).getUserId();
        final Cursor cursor;
        if (subscribed) {
            controller.loadSubscribedPlaylists(RuntimeEnvironment.getApplication(), userId);
            cursor = controller.getSubscribedPlaylists(RuntimeEnvironment.getApplication(), 0, false);
        } else {
            controller.loadUserPlaylists(RuntimeEnvironment.getApplication(), userId);
            cursor = controller.getUserPlaylists(RuntimeEnvironment.getApplication(), 0, false);
        }
        final Playlist playlist = cursor.moveToFirst() ? new PlaylistFactory().build(cursor) : null;
        cursor.close();
        return playlist;
    }

    private static Activity run(int task, Playlist playlist) {
        return Screens.start(new Intent(RuntimeEnvironment.getApplication(), PlaylistTasks.class)
                .putExtra(PlaylistTasks.TASK_EXTRA, task).putExtra("playlist_parcel", playlist).putExtra(PlaylistTasks.POSITION_EXTRA, 3));
    }

    @Test
    public void renamesAPlaylist() throws Exception {
        final Store.Playlist held = store.addPlaylist("ann", "Road Trip");

        final Activity tasks = run(PlaylistTasks.RENAME_TASK, synced(false));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final Button save = (Button) dialog.findViewById(R.id.save_playlist);
        assertFalse(save.isEnabled());
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText("Road Trip ");
        assertFalse(save.isEnabled());
        saveName("Night Drive");

        assertEquals("Night Drive", held.name);
        assertEquals("Night Drive\n", storedNames());
        assertEquals(Activity.RESULT_OK, shadowOf(tasks).getResultCode());
        assertEquals("Night Drive", shadowOf(tasks).getResultIntent().getStringExtra(PlaylistTasks.NEW_PLAYLIST_NAME_EXTRA));
        assertEquals(3, shadowOf(tasks).getResultIntent().getIntExtra(PlaylistTasks.POSITION_EXTRA, 0));
    }

    @Test
    public void aRenameTheServerRefusesChangesNothing() throws Exception {
        store.addPlaylist("ann", "Road Trip");
        store.addPlaylist("ann", "Night Drive");

        final Playlist playlist = synced(false);
        final Activity tasks = run(PlaylistTasks.RENAME_TASK, playlist);
        saveName("Road Trip".equals(playlist.getPlaylistName()) ? "night drive" : "road trip");

        assertEquals(PlaylistTasks.RESULT_FAILED, shadowOf(tasks).getResultCode());
        assertEquals(tasks.getString(R.string.error_editing_playlist_dupe_name), ShadowToast.getTextOfLatestToast());
        assertEquals("Night Drive\nRoad Trip\n", storedNames());
    }

    @Test
    public void deletesAPlaylist() throws Exception {
        store.addPlaylist("ann", "Road Trip");

        final Activity tasks = run(PlaylistTasks.DELETE_TASK, synced(false));
        Screens.press(AlertDialog.BUTTON_POSITIVE);

        assertTrue(store.playlists.isEmpty());
        assertEquals("", storedNames());
        assertEquals(Activity.RESULT_OK, shadowOf(tasks).getResultCode());
    }

    @Test
    public void unsubscribesAndSubscribesAgain() throws Exception {
        store.addUser("bob", "secret2", "bob@example.com");
        final Store.Playlist bobs = store.addPlaylist("bob", "Bob's Mix", 1001, 1002);
        store.user("ann").subscribedPlaylists.add(bobs.id);
        final Playlist playlist = synced(true);

        final Activity unsubscribe = run(PlaylistTasks.UNSUBSCRIBE_TASK, playlist);
        assertEquals(Activity.RESULT_OK, shadowOf(unsubscribe).getResultCode());
        assertTrue(store.user("ann").subscribedPlaylists.isEmpty());
        assertFalse(PlaylistsController.getInstance().isSubscribedPlaylist(RuntimeEnvironment.getApplication(), bobs.id));

        final Activity subscribe = run(PlaylistTasks.SUBSCRIBE_TASK, playlist);
        assertEquals(Activity.RESULT_OK, shadowOf(subscribe).getResultCode());
        assertTrue(store.user("ann").subscribedPlaylists.contains(bobs.id));
        assertTrue(PlaylistsController.getInstance().isSubscribedPlaylist(RuntimeEnvironment.getApplication(), bobs.id));
    }
}
