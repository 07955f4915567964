/*
 * Tests a subscriber who follows another user's playlist. From Subscribed Playlists the user
 * unsubscribes and subscribes again on the playlist's info screen, then unsubscribes from the
 * list's context menu, and the store's subscription set is checked after each step. The static
 * helpers tap and option click a list row built from the adapter and return the screen that the
 * click starts.
 */
package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;
import com.quadetia.android.v1.model.Option;
import com.quadetia.android.v1.service.SyncService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import stubserver.Store;

public class SubscribedPlaylistsTest extends AppTestCase {

    /** Taps the row of the list, and shows the screen that the tap starts. */
    static Activity tap(ListActivity screen, int position) {
        final ListAdapter adapter = screen.getListAdapter();
        // A fresh row from the adapter, so the position need not be laid out in the list.
        final View row = adapter.getView(position, null, screen.getListView());
        // The adapter's own id for the row is passed, as a real tap would pass it.
        screen.getListView().performItemClick(row, position, adapter.getItemId(position));
        // Idling records the started activity before next() reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return Screens.next();
    }

    /** Taps the option of the playlist's info screen that shows the text. */
    static Activity option(ListActivity info, int textId) {
        for (int i = 0; i < info.getListAdapter().getCount(); i++) {
            // Rows are Option items and are matched by text against the string resource. The first
            // match wins.
            if (((Option) info.getListAdapter().getItem(i)).getText().equals(info.getString(textId))) {
                return tap(info, i);
            }
        }
        // Reached only when no option shows the text.
        throw new AssertionError("no option " + info.getString(textId));
    }

    @Test
    public void unsubscribesAndSubscribesToAnotherUsersPlaylist() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Store store = StubServer.start();
        store.addUser("ann", "secret1", "ann@example.com");
        store.subscribe("ann");
        store.addUser("bob", "secret2", "bob@example.com");
        final Store.Playlist bobs = store.addPlaylist("bob", "Bob's Mix", 1001, 1002);
        // The subscription is written straight into the store before sign-in, so the sync brings
        // it onto the device.
        store.user("ann").subscribedPlaylists.add(bobs.id);
        LoginActivityTest.signIn("ann", "secret1");
        Screens.runStarted(SyncService.class);

        final ListActivity subscribed = (ListActivity) Screens.start(new Intent(app, SubscribedPlaylists.class));
        assertTrue(Screens.text(subscribed).contains("Bob's Mix"));
        final ListActivity info = (ListActivity) tap(subscribed, 0);
        // option returns the screen it started, and Screens.result hands its result back to the
        // info screen. Afterwards, the store no longer lists the playlist.
        Screens.result(info, option(info, R.string.unsubscribe_to_playlist));
        assertFalse(store.user("ann").subscribedPlaylists.contains(bobs.id));
        // The same info screen now offers subscribe, which restores the subscription.
        Screens.result(info, option(info, R.string.subscribe_to_playlist));
        assertTrue(store.user("ann").subscribedPlaylists.contains(bobs.id));
        // A newly started list shows the playlist again.
        assertTrue(Screens.text(Screens.start(new Intent(app, SubscribedPlaylists.class))).contains("Bob's Mix"));

        // The first list screen's row is still this playlist, so its context menu unsubscribes it.
        AddToPlaylistTest.contextItem(subscribed, 0, R.string.unsubscribe_to_playlist);
        Screens.result(subscribed, Screens.next());
        assertFalse(store.user("ann").subscribedPlaylists.contains(bobs.id));
        // Once the result is delivered, the row disappears from that same screen.
        assertFalse(Screens.text(subscribed).contains("Bob's Mix"));
    }
}
