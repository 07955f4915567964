package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;
import com.quadetia.android.v1.controller.PlaylistsController;
import com.quadetia.android.v1.queue.QueueService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;
import stubserver.Store;

public class QueueToPlaylistActivityTest extends AppTestCase {

    @Test
    public void savesTheQueueAsANewPlaylist() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Store store = StubServer.start();
        store.addUser("ann", "secret1", "ann@example.com");
        store.subscribe("ann");
        UserManager.getInstance().login(app, "ann", "secret1");
        final ArrayList<Song> songs = new ArrayList<Song>();
        for (long id : new long[] {1003, 1007, 1011}) {
            songs.add(AddToPlaylistTest.song(store, id));
        }
        final ServiceController<QueueService> queue = Robolectric.buildService(QueueService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QueueService.class), queue.get().onBind(null));
        queue.withIntent(new Intent(app, QueueService.class).putExtra("command", "playLast")
                .putParcelableArrayListExtra("songListExtra", songs)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Screens.click(Screens.start(new Intent(app, NowPlaying.class)), R.id.save_button);
        final Activity save = Screens.next();
        Screens.press(AlertDialog.BUTTON_NEUTRAL);
        final Dialog name = AddToPlaylistTest.dialogWith(R.id.playlist_name);
        ((EditText) name.findViewById(R.id.playlist_name)).setText("Queue Mix");
        name.findViewById(R.id.save_playlist).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(save.isFinishing());
        final Store.Playlist held = store.playlists.values().iterator().next();
        assertEquals("Queue Mix", held.name);
        assertEquals(Arrays.asList(1003L, 1007L, 1011L), held.songs);
        final List<Song> stored = PlaylistsController.getInstance().getPlaylistSongsList(app, held.id);
        assertEquals(3, stored.size());
    }
}
