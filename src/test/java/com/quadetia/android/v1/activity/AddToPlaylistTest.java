/*
 * Drives adding songs to playlists through the screens, then checks both the server's Store and
 * the local PlaylistsController. Other tests reuse two helpers from here. dialogWith finds the
 * newest shown dialog that holds a given view. contextItem opens a list row's context menu without
 * a real long press and selects an item by its title. One test adds two songs from a song list to
 * an existing playlist. The other creates a new playlist from AddToPlaylist, trying a name that is
 * already taken first.
 */
package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;
import com.quadetia.android.v1.controller.PlaylistsController;
import com.quadetia.android.v1.queue.PlaybackRig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.Store;

public class AddToPlaylistTest extends AppTestCase {

    /**
     * The dialog shown last that holds the view. (Robolectric's removeDialog leaves a removed
     * dialog showing.)
     */
    static Dialog dialogWith(int viewId) {
        // getShownDialogs keeps dialogs in the order they were shown, so walking from the end
        // returns the newest match and passes over an older dialog that still reports showing.
        final List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).findViewById(viewId) != null) {
                return dialogs.get(i);
            }
        }
        // Failing here instead of returning null puts the missing view id in the test report.
        throw new AssertionError("no dialog shows " + viewId);
    }

    /** Long-presses the list's row and picks the item of the context menu that the screen builds. */
    public static void contextItem(ListActivity screen, int position, int titleId) {
        // The row is built straight from the adapter, so it need not be laid out in the list on
        // screen.
        final View row = screen.getListAdapter().getView(position, null, screen.getListView());
        // The info carries the row, position and adapter id as a real long press would, and it is
        // set on the menu before onCreateContextMenu runs.
        final ContextMenu.ContextMenuInfo info =
                new AdapterView.AdapterContextMenuInfo(row, position, screen.getListAdapter().getItemId(position));
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        menu.setCurrentMenuInfo(info);
        screen.onCreateContextMenu(menu, screen.getListView(), info);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by the string resource they show, and only the first match is
            // selected.
            if (screen.getString(titleId).equals(menu.getItem(i).getTitle().toString())) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Reached when the screen built no item with that title, for example when it leaves the
        // item out for the current user.
        throw new AssertionError("no context item " + screen.getString(titleId));
    }

    @Test
    public void addsTwoSongsToAPlaylist() throws Exception {
        // A subscribed user with one existing playlist, which loadUserPlaylists loads locally so
        // the add screen can offer it.
        final Store store = StubServer.start();
        store.addUser("ann", "secret1", "ann@example.com");
        store.subscribe("ann");
        UserManager.getInstance().login(RuntimeEnvironment.getApplication(), "ann", "secret1");
        final Store.Playlist held = store.addPlaylist("ann", "Road Trip");
        PlaylistsController.getInstance().loadUserPlaylists(RuntimeEnvironment.getApplication(), store.user("ann").id);

        // Songs 1003 and 1007 from the Store, passed in the list extra that SongListActivity
        // reads.
        final ArrayList<Song> list = new ArrayList<Song>(Arrays.asList(PlaybackRig.song(store, 1003), PlaybackRig.song(store, 1007)));
        final ListActivity songs = (ListActivity) Screens.start(new Intent(RuntimeEnvironment.getApplication(), SongListActivity.class)
                .putParcelableArrayListExtra("songExtra", list));
        // In each round the context item starts AddToPlaylist, its positive button opens the
        // playlist choice, and the save button adds the song; the looper is idled so the success
        // toast is posted before it is read.
        for (int position = 0; position < 2; position++) {
            contextItem(songs, position, R.string.add_to_playlist);
            final Activity add = Screens.next();
            Screens.press(AlertDialog.BUTTON_POSITIVE);
            // The choice dialog is found with dialogWith because the first dialog can still report
            // showing.
            dialogWith(R.id.selection_spinner).findViewById(R.id.save_playlist).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(add.getString(R.string.success_adding_to_playlist), ShadowToast.getTextOfLatestToast());
        }

        // The server holds the songs in the order they were added, and the local list has 1007
        // second, matching that order.
        assertEquals(Arrays.asList(1003L, 1007L), held.songs);
        final List<Song> stored = PlaylistsController.getInstance().getPlaylistSongsList(RuntimeEnvironment.getApplication(), held.id);
        assertEquals(2, stored.size());
        assertEquals(1007L, stored.get(1).songId);
    }

    @Test
    public void addsASongToANewPlaylistAfterATakenName() throws Exception {
        final Store store = StubServer.start();
        store.addUser("ann", "secret1", "ann@example.com");
        store.subscribe("ann");
        UserManager.getInstance().login(RuntimeEnvironment.getApplication(), "ann", "secret1");
        store.addPlaylist("ann", "Road Trip");

        final Activity add = Screens.start(new Intent(RuntimeEnvironment.getApplication(), AddToPlaylist.class)
                .putExtra("songExtra", PlaybackRig.song(store, 1003)));
        // The neutral button leads to naming a new playlist; saveName enters and saves a name.
        Screens.press(AlertDialog.BUTTON_NEUTRAL);
        PlaylistTasksTest.saveName("Road Trip");
        // A taken name gives an error toast that quotes the name, and the screen stays open so
        // another name can be tried.
        assertEquals(add.getString(R.string.error_playlist_name_not_unique, "Road Trip"), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        PlaylistTasksTest.saveName("Night Drive");

        // An accepted name finishes the screen and confirms the save.
        assertTrue(add.isFinishing());
        assertEquals(add.getString(R.string.save_playlist_success), ShadowToast.getTextOfLatestToast());
        // There are now two playlists: the new one holds only 1003 and the existing one stays
        // empty.
        assertEquals(2, store.playlists.size());
        for (Store.Playlist held : store.playlists.values()) {
            assertEquals("Night Drive".equals(held.name) ? Arrays.asList(1003L) : Arrays.asList(), held.songs);
        }
    }
}
